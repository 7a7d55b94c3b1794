/*
 * Shows one deal as a dialog: item name, address, star ratings, deal name, validity dates,
 * reference code and HTML description, tinted with colors chosen by the item's source. All data
 * travels through a Bundle. Callers fill the arguments with saveToBundle, onCreateView reads them
 * (or the saved state) back through the bundleTo* helpers into fields, and onSaveInstanceState
 * writes those fields out again under the same keys. onStart uses the stored deal to run a
 * countdown that reposts itself on the view every quarter second, and onStop removes it, so the
 * two share mCallback.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Item.Deal;
import fr.talrira.core.types.Item.LabelRating;
import fr.talrira.ui.R;

import java.util.Date;

public class CouponFragment extends DialogFragment {

    public static final String TAG = "COUPON_DIALOG";

    /**
     * Filled in onCreateView; onStart needs mCoupon, and onSaveInstanceState writes these out only
     * once the deal, ratings, name and source are all non-null.
     */
    private Deal mCoupon = null;
    private LabelRating[] mRatings = null;
    private String mItemName = null;
    private String mSource = null;
    private String mItemAddress = null;

    /**
     * Countdown task posted by onStart and removed by onStop; null while nothing is scheduled.
     */
    private Runnable mCallback = null;

    public CouponFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Coupon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh dialog has no saved state, so its data comes from the arguments, which the
        // caller must have filled with saveToBundle.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        final Deal coupon = mCoupon = bundleToCoupon(savedInstanceState);
        final LabelRating[] ratings = mRatings = bundleToRatings(savedInstanceState);
        final String itemName = mItemName = bundleToItemName(savedInstanceState);
        final String itemAddress = mItemAddress = bundleToItemAddress(savedInstanceState);
        final String source = mSource = bundleToItemSource(savedInstanceState);
        Context context = inflater.getContext();
        // When the inflater's context is only a ContextWrapper, a new inflater is made from its
        // base context cast to Activity; any other context stops view creation with an exception.
        if (context instanceof Activity) {
            // inflater is ok as-is.
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from((Activity) baseContext);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        final Resources resources = getResources();
        // Both tints come from the item's source string: the main color fills the banners and
        // banner image, the contrast color the bar title and deal name.
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int contrasts = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
        final View view = inflater.inflate(R.layout.fragment_coupon, container, false);
        final TextView barTitle = (TextView) view.findViewById(R.id.dialog_bar_title);
        barTitle.setTextColor(contrasts);
        barTitle.setText(R.string.deals);
        final View coupon_container = view.findViewById(R.id.coupon);
        coupon_container.findViewById(R.id.top_banner).setBackgroundColor(mainColor);
        coupon_container.findViewById(R.id.bottom_banner).setBackgroundColor(mainColor);
        ((ImageView) coupon_container.findViewById(R.id.bottom_banner_image)).setColorFilter(mainColor);
        ((TextView) coupon_container.findViewById(R.id.title)).setText(itemName);
        final TextView itemLocation = (TextView) coupon_container.findViewById(R.id.location);
        // The address is optional (its bundle read defaults to null), so the location line is
        // hidden rather than left empty.
        if (itemAddress == null) {
            itemLocation.setVisibility(View.GONE);
        } else {
            itemLocation.setVisibility(View.VISIBLE);
            itemLocation.setText(itemAddress);
        }
        final TextView ratingTextView = (TextView) coupon_container.findViewById(R.id.label_ratings);
        ratingTextView.setText(null);
        // Each rating becomes its image character repeated score times, ratings joined in order;
        // e.g. ratings (A, 3) and (B, 2) give AAABB. An empty array hides the line.
        if (ratings.length == 0) {
            ratingTextView.setVisibility(View.GONE);
        } else {
            ratingTextView.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (Item.LabelRating rating : ratings) {
                char image = rating.getImageChar();
                int star = rating.getRating();
                for (int i = 0; i < star; ++i) {
                    sb.append(image);
                }
                ratingTextView.setText(sb.toString());
            }
        }
        final TextView couponName = (TextView) coupon_container.findViewById(R.id.deal_name);
        couponName.setTextColor(contrasts);
        couponName.setText(coupon.getName());
        final TextView couponDuration = (TextView) coupon_container.findViewById(R.id.deal_period);
        long couponStart = coupon.getStartTime();
        long couponEnd = coupon.getEndTime();
        // A deal starting and ending on the same day shows one date in the valid_on format;
        // otherwise both dates fill valid_from_to.
        if (Dates.isSameDay(couponStart, couponEnd)) {
            couponDuration.setText(String.format(resources.getString(R.string.valid_on),
                    Dates.format(context, new Date(couponStart))));
        } else {
            couponDuration.setText(String.format(resources.getString(R.string.valid_from_to),
                    Dates.format(context, new Date(couponStart)),
                    Dates.format(context, new Date(couponEnd))
            ));
        }
        ((TextView) coupon_container.findViewById(R.id.deal_reference)).setText(coupon.getReferenceCode());
        final TextView couponDescr = (TextView) coupon_container.findViewById(R.id.deal_description);
        // The long description is HTML and is rendered as styled text.
        couponDescr.setText(Html.fromHtml(coupon.getLongDescription()));

        View ok_btn = view.findViewById(R.id.ok);
        // Either button may be absent from the layout, hence the null checks; both only close the
        // dialog.
        if (ok_btn != null) {
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        View back_btn = view.findViewById(R.id.back_button);
        if (back_btn != null) {
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    /**
     * Pads a number below 10 with a leading zero for the countdown fields: 7 gives 07, 42 gives
     * 42.
     */
    private static String twoDigits(int i) {
        final StringBuilder btf = new StringBuilder(2);
        if (i < 10) {
            btf.append(0);
        }
        return btf.append(i).toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having run, since both the view and mCoupon come from it.
        final View view = getView();

        final Deal coupon = mCoupon;
        final View expiredIndicator = view.findViewById(R.id.deal_expired);
        final View remaining = view.findViewById(R.id.deal_countdown);
        final TextView days = (TextView) view.findViewById(R.id.countdown_days);
        final TextView hours = (TextView) view.findViewById(R.id.countdown_hours);
        final TextView mins = (TextView) view.findViewById(R.id.countdown_mins);
        final TextView secs = (TextView) view.findViewById(R.id.countdown_secs);
        // Expiry is 24 hours after the stored end time; with the end at 00:00 of a day, the
        // countdown runs until 00:00 of the next day.
        final long end = coupon.getEndTime() + 86400000 /* = 24*60*60*1000 */;
        final boolean expired = System.currentTimeMillis() >= end;
        // Exactly one of the expired label and the countdown is visible, chosen once here and
        // flipped by the task when time runs out.
        expiredIndicator.setVisibility(!expired ? View.GONE : View.VISIBLE);
        remaining.setVisibility(!expired ? View.VISIBLE : View.GONE);
        mCallback = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now < end) {
                    // Splits the remaining time; e.g. 90061000 ms left gives 90061 s, so 1 day, 25
                    // % 24 = 1 hour, 1501 % 60 = 1 minute and 1 second, shown as 1, 01, 01, 01.
                    int sec_left = (int) ((end - now) / 1000);
                    int day_left = sec_left / 3600 / 24;
                    int hour_left = sec_left / 3600 % 24;
                    int min_left = sec_left / 60 % 60;
                    int sec = sec_left % 60;
                    days.setText(String.valueOf(day_left));
                    hours.setText(twoDigits(hour_left));
                    mins.setText(twoDigits(min_left));
                    secs.setText(twoDigits(sec));
                    // Reposts itself every 250 ms so the seconds stay current; once now reaches
                    // end, the else branch swaps the indicators and posting stops.
                    view.postDelayed(this, 250);
                } else {
                    expiredIndicator.setVisibility(View.VISIBLE);
                    remaining.setVisibility(View.GONE);
                }
            }
        };
        // A deal already expired when the dialog starts never schedules the task.
        if (!expired) {
            view.post(mCallback);
        }
    }

    @Override
    public void onStop() {
        View view = getView();
        // Removing the task ends the reposting loop while the dialog is stopped; onStart builds a
        // new one when it starts again.
        if (view != null & mCallback != null) {
            view.removeCallbacks(mCallback);
            mCallback = null;
        }
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog or pressing back dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Rebuilds the deal as an anonymous Deal returning values read once from the bundle; missing
     * strings come back null and missing times 0.
     */
    private static Deal bundleToCoupon(Bundle savedInstanceState) {
        final String name = savedInstanceState.getString("COUPON_NAME");
        final String shortDescr = savedInstanceState.getString("COUPON_SHORT_DESCR");
        final String longDescr = savedInstanceState.getString("COUPON_LONG_DESCR");
        final String ref = savedInstanceState.getString("COUPON_REFERENCE");
        final long start = savedInstanceState.getLong("COUPON_START_TIME");
        final long end = savedInstanceState.getLong("COUPON_END_TIME");
        return new Deal() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getShortDescription() {
                return shortDescr;
            }

            @Override
            public String getLongDescription() {
                return longDescr;
            }

            @Override
            public String getReferenceCode() {
                return ref;
            }

            @Override
            public long getStartTime() {
                return start;
            }

            @Override
            public long getEndTime() {
                return end;
            }
        };
    }

    /**
     * Ratings sit under 1-based keys RATING_i_SCORE and RATING_i_CHAR, mapped to array index i -
     * 1. A missing count gives an empty array, a missing score 0 and a missing character a space.
     */
    private static LabelRating[] bundleToRatings(Bundle savedInstanceState) {
        final int size = savedInstanceState.getInt("RATING_COUNT");
        LabelRating[] ratings = new LabelRating[size];
        for (int i = 1; i <= size; ++i) {
            final int _i = i;
            final int score = savedInstanceState.getInt("RATING_" + _i + "_SCORE");
            final char img = savedInstanceState.getChar("RATING_" + _i + "_CHAR", ' ');
            ratings[i - 1] = new LabelRating() {

                @Override
                public int getRating() {
                    return score;
                }

                @Override
                public char getImageChar() {
                    return img;
                }
            };
        }
        return ratings;
    }

    private static String bundleToItemName(Bundle savedInstanceState) {
        return savedInstanceState.getString("COUPON_ITEM_NAME");
    }

    private static String bundleToItemSource(Bundle savedInstanceState) {
        return savedInstanceState.getString("COUPON_ITEM_SOURCE");
    }

    private static String bundleToItemAddress(Bundle savedInstanceState) {
        return savedInstanceState.getString("COUPON_ITEM_ADDRESS", null);
    }

    /**
     * Writes everything onCreateView needs under the keys the bundleTo* readers expect, so a key
     * changed here must change there too. The address may be null; coupon and ratings may not, as
     * their members are read directly. E.g. two ratings give RATING_COUNT 2 and keys RATING_1_*
     * and RATING_2_*.
     */
    public static void saveToBundle(Bundle build,
                                    String itemName,
                                    String itemSource,
                                    String itemAddress,
                                    LabelRating[] ratings,
                                    Deal coupon) {
        build.putString("COUPON_NAME", coupon.getName());
        build.putString("COUPON_SHORT_DESCR", coupon.getShortDescription());
        build.putString("COUPON_LONG_DESCR", coupon.getLongDescription());
        build.putString("COUPON_REFERENCE", coupon.getReferenceCode());
        build.putLong("COUPON_START_TIME", coupon.getStartTime());
        build.putLong("COUPON_END_TIME", coupon.getEndTime());
        build.putString("COUPON_ITEM_NAME", itemName);
        build.putString("COUPON_ITEM_SOURCE", itemSource);
        build.putString("COUPON_ITEM_ADDRESS", itemAddress);
        final int rating_size = ratings.length;
        build.putInt("RATING_COUNT", rating_size);
        for (int i = 1; i <= rating_size; ++i) {
            Item.LabelRating rating = ratings[i - 1];
            build.putInt("RATING_" + i + "_SCORE", rating.getRating());
            build.putChar("RATING_" + i + "_CHAR", rating.getImageChar());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Deal coupon = mCoupon;
        final LabelRating[] ratings = mRatings;
        final String itemName = mItemName;
        final String itemSource = mSource;
        final String itemAddress = mItemAddress;
        // Nothing is written before onCreateView fills the fields; of the item strings, only the
        // address may be null.
        if (coupon != null & ratings != null & itemName != null & itemSource != null) {
            saveToBundle(outState,
                    itemName, itemSource, itemAddress, ratings, coupon);
        }
    }
}
