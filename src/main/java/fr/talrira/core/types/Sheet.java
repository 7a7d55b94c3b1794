/*
 * Declares the sheet data model as interfaces only, with no behavior. Sheet.Overview carries a
 * category, description and sticker for lists, while Sheet.Detailed carries the full content:
 * media, contacts, prices, services, languages, social links and opening hours. Opening hours come
 * in three shapes: BusinessHours has a label and a time range, BusinessHours2 uses per-weekday
 * Period start and end pairs, and BusinessHours70 uses per-weekday string arrays. Route reuses
 * Sheet.Picture for its pictures.
 */
package fr.talrira.core.types;

import fr.talrira.core.Locales;

import java.util.LinkedHashMap;
import java.util.Map;

public interface Sheet extends Item, WithDetailedView {

    enum SocialMedia {
        FACEBOOK,
        TWITTER,
        GOOGLE_PLUS,
        INSTAGRAM,
        PINTEREST,
        TRIP_ADVISOR
    }

    /**
     * NONE gives a sheet with no category a value other than null.
     */
    enum Category {
        ACTIVITY, MONUMENT, EVENT, DINING, ACCOMMODATION, SERVICES, ROUTE, CLIPP_CITY, NONE
    }

    interface Overview extends Sheet, Item.Overview {
        Category getCategory();

        String getDescription();

        String getStickerUrl();
    }

    interface GroupCapacity {
        String getDescription();

        int getMaxCapacity();

        int getMeetingsRoomsCapacity();
    }

    interface Picture {
        String getAuthor();

        String getCopyright();

        String getUrl();
    }

    interface Video {

        enum Origin {
            YOUTUBE,
            VIMEO,
            DAILYMOTION;
        }

        Origin getOrigin();

        String getOriginId();

        String getName();

        String getUrl();

    }

    interface Accessibility {
        String getCategory();

        String getValue();
    }

    interface Price {
        String getValue();

        String getDescription();
    }

    interface Service {
        String getCategory();

        String[] getValues();
    }

    interface Logo {
        String getImageUrl();
    }

    interface AcceptedPayment {
        String getName();
    }

    interface BusinessHours {

        String getDescription();

        long getStartTime();

        long getEndTime();

        String getLabel();

    }

    /**
     * Each weekday, plus an everyday list, holds Period entries. Start and end are strings, so
     * their format is set by the implementation, not by this interface.
     */
    interface BusinessHours2 {

        Period[] getMondayPeriods();

        Period[] getTuesdayPeriods();

        Period[] getWednesdayPeriods();

        Period[] getThursdayPeriods();

        Period[] getFridayPeriods();

        Period[] getSaturdayPeriods();

        Period[] getSundayPeriods();

        Period[] getEverydayPeriods();

        String getText();

        long getStartTime();

        long getEndTime();

        interface Period {

            String getStart();

            String getEnd();

        }

    }

    /**
     * Has the same weekday layout as BusinessHours2, but each period is a single string instead of
     * a start and end pair.
     */
    interface BusinessHours70 {

        String[] getMondayPeriods();

        String[] getTuesdayPeriods();

        String[] getWednesdayPeriods();

        String[] getThursdayPeriods();

        String[] getFridayPeriods();

        String[] getSaturdayPeriods();

        String[] getSundayPeriods();

        String[] getEverydayPeriods();

        String getText();

        long getStartTime();

        long getEndTime();

    }

    interface Detailed extends Sheet, Item.Simplifiable {

        String getCatchphrase();

        String getSubtitle();

        float getLatitude();

        float getLongitude();

        String getDescription();

        long getStartTime();

        long getEndTime();

        Picture[] getPictures();

        Video[] getVideos();

        Logo[] getLogos();

        int getRating();

        int getRatingCount();

        Item.LabelRating[] getLabelRatings();

        int[] getFairguestRatings();

        LinkedHashMap<String, Integer> getFairguestExpressions();

        String getAddress();

        String getPhoneNumber();

        String getEmailAddress();

        String getWebsiteUrl();

        String getBookingUrl();

        String getShareUrl();

        boolean canLinkToApp();

        String getAvailabilityCalendarUrl();

        BusinessHours[] getBusinessHours();

        BusinessHours2[] getBusinessHours2();

        BusinessHours70[] getBusinessHours70();

        Price[] getPrices();

        Service[] getServices();

        AcceptedPayment[] getAcceptedPayments();

        Accessibility[] getAccessibilities();

        Locales.Languages[] getSpokenLanguages();

        /**
         * Maps each social network to its link; networks the sheet lacks have no entry.
         */
        Map<Sheet.SocialMedia, String> getSocialMediaLinks();

        Sheet.GroupCapacity getGroupCapacity();

        /**
         * Narrows the Item.Simplifiable return type to Sheet.Overview, so a detailed sheet can be
         * shown in lists.
         */
        Sheet.Overview simplify();

        String[] getAudioUrls();

    }

    /**
     * This rating trio is declared on Sheet itself, so overviews and detailed sheets both expose
     * it, as Route does for routes.
     */
    boolean isFairguestRatingValid();

    float getFairguestRating();

    int getFairguestRatingReviewCount();
}
