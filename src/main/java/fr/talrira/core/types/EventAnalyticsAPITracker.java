/*
 * Turns item views and user actions into EventAnalytics.AnalyticAction records, each stamped with
 * the current time in milliseconds, and adds them to EventAnalytics.Instance.MANAGER. track
 * records views of sheet, list and planning items, event records login and logout, and the item
 * overload of event goes through postEvent for contact, bookmark and booking actions.
 */
package fr.talrira.core.types;

import android.util.Log;

import fr.talrira.core.AnalyticsTracker;
import fr.talrira.core.App;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventAnalyticsAPITracker implements AnalyticsTracker {

    @Override
    public void track(Item item, Item parent) {
        // Route and coupon sheets are reported under the generic "sheet" type; any other type
        // passes through unchanged, so "planning" stays "planning".
        String type;
        if (item.getType().equalsIgnoreCase("route")) {
            type = "sheet";

        } else if (item.getType().equalsIgnoreCase("sheet_with_coupon")) {
            type = "sheet";

        } else {
            type = item.getType();
        }

        // Only sheet, list and planning types produce a record; any other item type is dropped
        // without logging.
        if (type.equalsIgnoreCase("sheet")
                || type.equalsIgnoreCase("list")
                || type.equalsIgnoreCase("planning")) {

            String action = "VIEW";

            // The original item type, not the normalized one, picks the label, so a route reports
            // "VIEW" while a coupon sheet reports "VOUCHER_VIEW".
            if (item.getType().equalsIgnoreCase("sheet_with_coupon")) {
                action = "VOUCHER_VIEW";

            } else if (item.getType().equalsIgnoreCase("planning")) {
                action = "PLANNING_ACCESS";
            }

            String itemId;

            if (type.equalsIgnoreCase("list")) {
                // Items typed "list" must implement Listing.Detailed, otherwise this cast throws
                // ClassCastException.
                itemId = ((Listing.Detailed) item).getPlaylistId();

            } else {
                // Keeps the text after the last slash, so "a/b/123" gives "123"; with no slash
                // lastIndexOf is -1 and the whole id is kept.
                itemId = item.getFullId().substring(item.getFullId().lastIndexOf("/") + 1);
            }

            EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction(
                    action,
                    "add",
                    type,
                    itemId,
                    new Date().getTime()
            );

            // Three-letter language code of the device's default locale.
            analyticAction.getExtraData().put("website_language", Locale.getDefault().getISO3Language());

            EventAnalytics.Instance.MANAGER.add(analyticAction);
        }
    }

    @Override
    public void event(String parentFullId, App.Analytics.Action action) {
        // Login and logout are both sent under the "LOGIN" label with empty type and id; only the
        // "status" extra tells them apart, and other actions are ignored.
        if (action == App.Analytics.Action.LOGIN || action == App.Analytics.Action.LOGOUT) {
            EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction(
                    "LOGIN",
                    "add",
                    "",
                    "",
                    new Date().getTime()
            );

            analyticAction.getExtraData().put("website_language", Locale.getDefault().getISO3Language());
            analyticAction.getExtraData().put("status", action == App.Analytics.Action.LOGIN ? "LOGIN" : "LOGOUT");

            EventAnalytics.Instance.MANAGER.add(analyticAction);
        }
    }

    @Override
    public void event(Item item, App.Analytics.Action action) {
        postEvent(item.getFullId(), action);
    }

    private void postEvent(String fullId, App.Analytics.Action action) {
        String method = "add";

        String actionLabel = "CONTACT";

        Map<String, String> extraData = null;
        String type = "sheet";

        // Only WEB, CALL and EMAIL attach a "type" extra and keep the "CONTACT" label; the record
        // type is "sheet" in every case.
        switch (action) {
            case WEB:
                extraData = new HashMap<>();
                extraData.put("type", "SHEET_CONTACT_WEBSITE_FORM");
                break;

            case CALL:
                extraData = new HashMap<>();
                extraData.put("type", "SHEET_CONTACT_APPMOBILE_PHONE");
                break;

            case EMAIL:
                extraData = new HashMap<>();
                extraData.put("type", "SHEET_CONTACT_APPMOBILE_MAIL");
                break;

            case BOOKMARK:
            case UNBOOKMARK:
                actionLabel = "SHEET_BOOKMARK";
                // Both bookmark actions share one label, and the method "delete" instead of "add"
                // marks a removal.
                method = action == App.Analytics.Action.BOOKMARK ? "add" : "delete";
                break;

            case BOOK_ONLINE:
                actionLabel = "SHEET_BOOK_URL";
                break;

            default:
                // Unlisted actions are still recorded under their own name, after a warning in the
                // log.
                actionLabel = action.getName();
                Log.w("EventAnalytics", "Unknown action " + action.getName());
        }

        String itemId = fullId.substring(fullId.lastIndexOf("/") + 1);

        EventAnalytics.AnalyticAction analyticAction = new EventAnalytics.AnalyticAction(
                actionLabel,
                method,
                type,
                itemId,
                new Date().getTime()
        );

        if (extraData != null) {
            analyticAction.getExtraData().putAll(extraData);
        }

        EventAnalytics.Instance.MANAGER.add(analyticAction);
    }

}
