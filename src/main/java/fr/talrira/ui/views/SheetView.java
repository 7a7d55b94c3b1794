/*
 * Builds the scrolling detail screen for one Sheet.Detailed. The constructor inflates
 * R.layout.sheet once, and updateLayout then fills or hides each section of that tree from the
 * sheet's data, reusing the same views on later calls. Most sections follow one pattern: find the
 * container, strip the rows an earlier pass appended, then either hide the container for null or
 * empty data or rebuild its rows and wire click listeners. The listeners capture the sheet, the
 * context and the owning ItemFragment; they start activities through intents, post analytics or
 * bus events, or show dialog fragments on the fragment's child FragmentManager. Two named nested
 * classes help: RobotoBoldSpan styles the leading label of price and period rows, and
 * PictureAdapter pages the photos plus a trailing submit-a-picture page.
 */
package fr.talrira.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.CompassActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.CouponFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.SocialLinksFragment;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.DealView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.FlowLayout;
import fr.talrira.ui.widgets.HTML5WebView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RatingBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The inflated contents are the only child of this ScrollView, so getChildAt(0) is always the
 * contents tree. The public updateLayout depends on that, so no other child may be added to this
 * view.
 */
public class SheetView extends ScrollView implements UpdatableView<Sheet.Detailed> {
    /**
     * Pattern with exactly one decimal place, so 7.46 prints as 7.5. DecimalFormat uses the
     * default locale's decimal separator, so the text can read 7,5. Shared by every instance, and
     * only used on the UI thread in this class.
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");
    private int mRequestId = 0;
    /**
     * The steps run in a fixed order. The contents are inflated with attachToRoot false, filled by
     * updateLayout, and only then added as the single child, so later refreshes can find them at
     * index 0. setId gives the view the id that Android needs before setSaveEnabled can save and
     * restore its state, such as the scroll position.
     */
    @SuppressWarnings("deprecation")
    public SheetView(final Context context, Sheet.Detailed sheet, ItemFragment<?> fragment) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // fillViewport stretches short contents to the full height of the ScrollView, so the
        // footer banner does not float in the middle of the screen.
        setFillViewport(true);
        setSaveEnabled(true);
        setId(R.id.sheet);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contents = inflater.inflate(R.layout.sheet, this, false);
        contents.scrollTo(0, 0);
        updateLayout(context, sheet, fragment, contents);
        addView(contents, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Asks the app's package manager for the package. The lookup throws NameNotFoundException when
     * no such package is installed, and that is the only path that returns false. GET_ACTIVITIES
     * only adds activity details to a result that is thrown away.
     */
    private boolean appIsInstalled(String packageName) {
        PackageManager packageManager = App.get().getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the screen with new data by reusing the tree the constructor added. Because of
     * that, every section below has to undo what the previous pass appended before it adds rows
     * again.
     */
    @Override
    public void updateLayout(Context context, Sheet.Detailed sheet, ItemFragment<?> fragment) {
        updateLayout(context, sheet, fragment, getChildAt(0));
    }
    /**
     * Fills the page section by section, from the top banner down to group capacity. Every view
     * lookup assumes the sheet layout holds that id, except where a null check is written. The
     * listeners made here capture the final parameters, so each click acts on the sheet passed to
     * this call, not on a later one.
     */
    private void updateLayout(final Context context, final Sheet.Detailed sheet, final ItemFragment<?> fragment, View contents) {
        sheet.getFullId();
        final String source = sheet.getSource();
        LayoutInflater inflater = LayoutInflater.from(context);

        Resources resources = getResources();

        // Both colors depend on the sheet's source. main tints the banners, chips, buttons, audio
        // bars, deal rows and business-hours arrows. navigationForeground colors the section
        // titles and is passed to the deal and comment row builders.
        int main = App.Colors.MAIN.getColor(source);
        int navigationForeground = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        View top = contents.findViewById(R.id.top_banner);
        View bottom = contents.findViewById(R.id.footer);

        top.setBackgroundColor(main);
        bottom.setBackgroundColor(main);

        TextView title = (TextView)contents.findViewById(R.id.title);
        title.setText(sheet.getName());

        TextView subtitle = (TextView)contents.findViewById(R.id.subtitle);
        // Dates.format can give null, for example when there is nothing to show, and that hides
        // the date line with GONE. Otherwise only the first letter of the text is capitalised.
        String dateText = Dates.format(resources, sheet.getStartTime(), sheet.getEndTime());
        if (dateText == null) {
            subtitle.setVisibility(GONE);
        } else {
            subtitle.setVisibility(VISIBLE);
            subtitle.setText(Text.capitalizeFirstLetter(dateText));
        }

        TextView title_alt = (TextView)contents.findViewById(R.id.title_alt);
        String subtitleText = sheet.getSubtitle();
        // Each optional line here is hidden with GONE only when its value is null, so the layout
        // collapses around it. An empty string still leaves a visible, blank line.
        if (subtitleText == null) {
            title_alt.setVisibility(GONE);
        } else {
            title_alt.setVisibility(VISIBLE);
            title_alt.setText(subtitleText);
        }

        TextView location = (TextView)contents.findViewById(R.id.location);
        String address = sheet.getAddress();
        if (address == null) {
            location.setVisibility(GONE);
        } else {
            location.setVisibility(VISIBLE);
            location.setText(address);
        }

        BookmarkImageView bookmark = (BookmarkImageView)contents.findViewById(R.id.bookmark);
        // The bookmark toggle works on the simplified form of the sheet, not on the detailed
        // object.
        bookmark.setItem(sheet.simplify());

        final ViewGroup appLinkGroup = (ViewGroup)contents.findViewById(R.id.appLink);
        // The app-link row is shown only when the sheet allows it, and its listener is set only in
        // that case. When hidden, a listener left from an earlier pass stays attached but cannot
        // be clicked.
        appLinkGroup.setVisibility(sheet.canLinkToApp() ? View.VISIBLE : View.GONE);
        if (sheet.canLinkToApp()) {
            appLinkGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view3) {
                    String ownPackage = App.get().getPackageName();
                    // The target package name is read from a string resource found by name, in
                    // this app's own package, at click time rather than through a compiled R
                    // constant.
                    String packageName = getResources().getString(getResources().getIdentifier("sheet_app_link_package", "string", ownPackage));
                    if (appIsInstalled(packageName)) {
                        // getIdentifier gives 0 when no resource has that name. 0 sends the click
                        // to the plain launch branch, and any other value opens a deep link.
                        int deepLinkStringId = getResources().getIdentifier("sheet_app_deep_link_prefix", "string", ownPackage);
                        if (deepLinkStringId != 0) {
                            String deepLinkPrefix = getResources().getString(deepLinkStringId);
                            try {
                                // Keeps the text after the last slash of the full id. For example,
                                // "a/b/c" gives "c". An id with no slash has lastIndexOf -1, so
                                // the start index is 0 and the whole id is used.
                                String slugName = sheet.getFullId().substring(sheet.getFullId().lastIndexOf("/") + 1);
                                Intent webAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkPrefix + slugName));
                                getContext().startActivity(webAppIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Opens the installed app through its launcher entry, the same one
                                // a home-screen tap uses.
                                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                                getContext().startActivity(launchIntent);
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // The app is not installed, so the store app is tried first through
                            // the market scheme. If no activity handles that, the same details
                            // page is opened over https in a browser.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            getContext().startActivity(marketIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            getContext().startActivity(marketIntent);
                        }
                    }
                }
            });
        }

        ImageView rating = (ImageView)contents.findViewById(R.id.rating);
        TextView ratingCount = (TextView)contents.findViewById(R.id.rating_count);

        // The older rating row is hidden whenever it exists. The null check on rating covers
        // layouts that do not hold R.id.rating.
        View ratingParent = rating == null ? null : (View) rating.getParent();
        if (ratingParent != null)
            ratingParent.setVisibility(View.GONE);

        // The rating block is optional in the layout, so it and each view inside it are
        // null-checked. It is shown only when the sheet reports a valid score, and it is hidden
        // again on a later pass if the score becomes invalid.
        View fairguest = contents.findViewById(R.id.fairguest);
        if (fairguest != null) {
            if (sheet.isFairguestRatingValid()) {
                fairguest.setVisibility(View.VISIBLE);
                TextView fairguestRatingTextView = (TextView) fairguest.findViewById(R.id.fairguest_rating);
                if (fairguestRatingTextView != null) {
                    float rate = sheet.getFairguestRating() ;
                    // Scores above 9.95 would round to "10.0" with the one-decimal pattern, so
                    // plain "10" is shown instead. For example, 9.97 shows as 10, while 9.95
                    // itself still goes through the format.
                    if (rate > 9.95f) {
                        fairguestRatingTextView.setText("10");
                    } else {
                        fairguestRatingTextView.setText(FAIRGUEST_RATING_FORMAT.format(rate));
                    }
                    // The five color bands break at .95 so they match the one-decimal value the
                    // user sees. For example, 6.96 shows as 7.0 and takes the third color, while
                    // 6.94 shows as 6.9 and takes the second.
                    if (rate < 3.95) {
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_1));
                    } else if (rate < 6.95) {
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_2));
                    } else if (rate < 7.95) {
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_3));
                    } else if (rate < 8.95) {
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_4));
                    } else {
                        fairguestRatingTextView.setTextColor(resources.getColor(R.color.fairguest_5));
                    }
                }
                TextView fairguestRatingCountTextView = (TextView) fairguest.findViewById(R.id.fairguest_rating_count);
                if (fairguestRatingCountTextView != null) {
                    int count = sheet.getFairguestRatingReviewCount();
                    // getQuantityString picks the plural form from count, and the second count
                    // fills the number into the text. For example, 1 and 12 can use different
                    // wordings.
                    fairguestRatingCountTextView.setText(resources.getQuantityString(R.plurals.number_of_ratings, count, count));
                }

                TextView fairguestRatingProportionTextView = (TextView) fairguest.findViewById(R.id.fairguest_appreciation_proportion);
                if (fairguestRatingProportionTextView != null) {
                    // The share of the three top buckets among all five, rounded to a whole
                    // percent. For example, counts 6, 2, 1, 0, 1 give 9 × 100 / 10 = 90, shown as
                    // "90% " followed by the label.
                    int[] ratings = sheet.getFairguestRatings();
                    int iRatings = ratings[0] + ratings[1] + ratings[2];
                    float fRatings = iRatings * 100.0f / (iRatings + ratings[3] + ratings[4]);
                    fairguestRatingProportionTextView.setText(Math.round(fRatings) + "% " + resources.getString(R.string.fairguest_appreciation_proportion));
                }

                // Going by the view ids they fill, the counts run from the top bucket at index 0
                // down to the bottom bucket at index 4. Indices 0 to 4 are all read, so the array
                // must hold at least five entries.
                int[] ratings = sheet.getFairguestRatings();

                TextView fairguestRating5 = (TextView) fairguest.findViewById(R.id.count_rating_5);
                if (fairguestRating5 != null) {
                    fairguestRating5.setText(String.valueOf(ratings[0]));
                }
                TextView fairguestRating4 = (TextView) fairguest.findViewById(R.id.count_rating_4);
                if (fairguestRating4 != null) {
                    fairguestRating4.setText(String.valueOf(ratings[1]));
                }
                TextView fairguestRating3 = (TextView) fairguest.findViewById(R.id.count_rating_3);
                if (fairguestRating3 != null) {
                    fairguestRating3.setText(String.valueOf(ratings[2]));
                }
                TextView fairguestRating2 = (TextView) fairguest.findViewById(R.id.count_rating_2);
                if (fairguestRating2 != null) {
                    fairguestRating2.setText(String.valueOf(ratings[3]));
                }
                TextView fairguestRating1 = (TextView) fairguest.findViewById(R.id.count_rating_1);
                if (fairguestRating1 != null) {
                    fairguestRating1.setText(String.valueOf(ratings[4]));
                }

                int sum = 0;
                for (int i = 0; i < 5; i++) {
                    sum += ratings[i];
                }

                // With no ratings at all, the sum is raised to 1 so the divisions below give 0 for
                // every bar instead of NaN from 0/0.
                if (sum == 0) {
                    sum += 1;
                }

                RatingBar fairguestRatingBar5 = (RatingBar) fairguest.findViewById(R.id.bar_rating_5);
                if (fairguestRatingBar5 != null && fairguestRating5 != null) {
                    // Each bar takes the text color of its matching count view and a fraction of
                    // the total. For example, counts 6, 2, 1, 0, 1 sum to 10, so the top bar gets
                    // 0.6 and the fourth bar gets 0.
                    fairguestRatingBar5.setValue(fairguestRating5.getCurrentTextColor(), ratings[0] / (float) sum);
                }

                RatingBar fairguestRatingBar4 = (RatingBar) fairguest.findViewById(R.id.bar_rating_4);
                if (fairguestRatingBar4 != null && fairguestRating4 != null) {
                    fairguestRatingBar4.setValue(fairguestRating4.getCurrentTextColor(), ratings[1] / (float) sum);
                }

                RatingBar fairguestRatingBar3 = (RatingBar) fairguest.findViewById(R.id.bar_rating_3);
                if (fairguestRatingBar3 != null && fairguestRating3 != null) {
                    fairguestRatingBar3.setValue(fairguestRating3.getCurrentTextColor(), ratings[2] / (float) sum);
                }

                RatingBar fairguestRatingBar2 = (RatingBar) fairguest.findViewById(R.id.bar_rating_2);
                if (fairguestRatingBar2 != null && fairguestRating2 != null) {
                    fairguestRatingBar2.setValue(fairguestRating2.getCurrentTextColor(), ratings[3] / (float) sum);
                }

                RatingBar fairguestRatingBar1 = (RatingBar) fairguest.findViewById(R.id.bar_rating_1);
                if (fairguestRatingBar1 != null && fairguestRating1 != null) {
                    fairguestRatingBar1.setValue(fairguestRating1.getCurrentTextColor(), ratings[4] / (float) sum);
                }

                FlowLayout expressions = (FlowLayout)fairguest.findViewById(R.id.expressions);
                if (expressions != null) {
                    // Chips from the previous pass are cleared first, so repeated updates do not
                    // pile up duplicates. A null or empty map hides both the chip area and its
                    // label.
                    expressions.removeAllViews();
                    TextView label = (TextView) fairguest.findViewById(R.id.expressions_label);
                    LinkedHashMap<String, Integer> expressionsList = sheet.getFairguestExpressions();
                    if (expressionsList == null || expressionsList.size() == 0) {
                        expressions.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    } else {
                        int marginValue = resources.getDimensionPixelSize(R.dimen.margin_6);
                        // A LinkedHashMap keeps insertion order, so the chips appear in the order
                        // the sheet supplies. Each chip reads "key (count)", for example "key
                        // (12)".
                        for (Map.Entry<String, Integer> expr : expressionsList.entrySet()) {
                            TextView expression = (TextView)inflater.inflate(R.layout.fairguest_expression, expressions, false);
                            expression.setText(expr.getKey() + " (" + expr.getValue() + ")");
                            Drawable background = expression.getBackground();
                            // SRC_ATOP paints the main color only where the background already has
                            // pixels, so the chip keeps its shape and only its color changes.
                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(main, PorterDuff.Mode.SRC_ATOP);
                            background.setColorFilter(colorFilter);
                            // Explicit margin params are built because the flow layout reads
                            // margins from MarginLayoutParams. Each side gets the margin_6
                            // dimension, so neighbouring chips sit two margins apart.
                            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                                    ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                            marginLayoutParams.rightMargin = marginValue;
                            marginLayoutParams.leftMargin = marginValue;
                            marginLayoutParams.bottomMargin = marginValue;
                            marginLayoutParams.topMargin = marginValue;
                            expressions.addView(expression, marginLayoutParams);
                        }
                        expressions.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                fairguest.setVisibility(View.GONE);
            }
        }

        TextView labelRatings = (TextView)contents.findViewById(R.id.label_ratings);
        // Text from an earlier pass is cleared first, so a sheet with no label ratings never shows
        // stale symbols. getLabelRatings must not return null, because its length is read at once.
        labelRatings.setText(null);
        final Item.LabelRating[] labelRatingsArray = sheet.getLabelRatings();

        if (labelRatingsArray.length == 0) {
            labelRatings.setVisibility(View.GONE);
        } else {
            labelRatings.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (Item.LabelRating labelRating : labelRatingsArray) {
                char imageChar = labelRating.getImageChar();
                int ratingLabelRating = labelRating.getRating();
                // Each label repeats its symbol character once per rating point. For example,
                // ratings 3 and 2 with characters a and b build "aaabb". A rating of 0 or below
                // adds nothing.
                for (int j = 0; j < ratingLabelRating; j++) {
                    sb.append(imageChar);
                }
                // The text is set on every pass of the loop, and the last call holds the full
                // string, so the visible result is every label's run joined in order.
                labelRatings.setText(sb.toString());
            }
        }

        // Set by any action that turns out to be available. At the end it decides whether the
        // whole action bar is shown.
        boolean anyActionAvailable = false;

        // Each action exists twice, once in the top banner and once in the footer. Both copies
        // share one listener and always have the same visibility.
        View actionPhoneTop = top.findViewById(R.id.sheet_action_phonecall);
        View actionPhoneBottom = bottom.findViewById(R.id.sheet_action_phonecall);
        final String phoneNumber = sheet.getPhoneNumber();
        if (phoneNumber == null) {
            actionPhoneTop.setVisibility(View.GONE);
            actionPhoneBottom.setVisibility(View.GONE);
        } else {
            anyActionAvailable = true;
            actionPhoneTop.setVisibility(View.VISIBLE);
            actionPhoneBottom.setVisibility(View.VISIBLE);
            OnClickListener clickListener = new OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    // The analytics event is posted before the dial attempt, so it is counted even
                    // if no app can take the call.
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.CALL);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", phoneNumber, null));
                        // The same three flags go on most external intents in this file. The
                        // started activity is kept out of the history stack and is marked to be
                        // cleared when its task is reset.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // Any failure to start the activity, such as a device with no dialer,
                        // falls back to a long toast that shows the number, so the user can still
                        // read it.
                        Toast.makeText(context, phoneNumber, Toast.LENGTH_LONG).show();
                    }
                }
            };
            actionPhoneTop.setOnClickListener(clickListener);
            actionPhoneBottom.setOnClickListener(clickListener);
        }

        View actionEmailTop = top.findViewById(R.id.sheet_action_email);
        View actionEmailBottom = bottom.findViewById(R.id.sheet_action_email);
        final String emailAddress = sheet.getEmailAddress();
        if (emailAddress == null) {
            actionEmailTop.setVisibility(View.GONE);
            actionEmailBottom.setVisibility(View.GONE);
        } else {
            anyActionAvailable = true;
            actionEmailTop.setVisibility(View.VISIBLE);
            actionEmailBottom.setVisibility(View.VISIBLE);
            OnClickListener clickListener = new OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.EMAIL);
                    try {
                        // ACTION_SENDTO with a mailto URI asks for a mail composer rather than any
                        // app that can share text.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, emailAddress, Toast.LENGTH_LONG).show();
                    }
                }
            };
            actionEmailTop.setOnClickListener(clickListener);
            actionEmailBottom.setOnClickListener(clickListener);
        }

        View actionWebTop = top.findViewById(R.id.sheet_action_website);
        View actionWebBottom = bottom.findViewById(R.id.sheet_action_website);
        ImageView actionWebTopImage = (ImageView)actionWebTop.findViewById(R.id.sheet_action_website_icon);
        ImageView actionWebBottomImage = (ImageView)actionWebBottom.findViewById(R.id.sheet_action_website_icon);
        TextView actionWebTopText = (TextView)actionWebTop.findViewById(R.id.sheet_action_website_text);
        TextView actionWebBottomText = (TextView)actionWebBottom.findViewById(R.id.sheet_action_website_text);

        final String websiteUrl = sheet.getWebsiteUrl();
        // getSocialMediaLinks must not return null, because isEmpty is called on it at once. Its
        // emptiness alone picks the branch below: a plain website button, or a more-info button
        // that opens a dialog.
        final Map<Sheet.SocialMedia, String> socialLinks = sheet.getSocialMediaLinks();
        if (socialLinks.isEmpty()) {
            // With no social links, the button appears only when a website exists, and it uses the
            // website icon and label.
            if (websiteUrl == null) {
                actionWebTop.setVisibility(View.GONE);
                actionWebBottom.setVisibility(View.GONE);
            } else {
                anyActionAvailable = true;
                actionWebTopImage.setImageResource(R.drawable.ic_website);
                actionWebBottomImage.setImageResource(R.drawable.ic_website);
                actionWebTopText.setText(R.string.website);
                actionWebBottomText.setText(R.string.website);
                actionWebTop.setVisibility(View.VISIBLE);
                actionWebBottom.setVisibility(View.VISIBLE);
                OnClickListener clickListener = new OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
                        try {
                            // Uri.parse does not check the URL. A value no app can open throws in
                            // startActivity and falls back to a toast showing the URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, websiteUrl, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                actionWebTop.setOnClickListener(clickListener);
                actionWebBottom.setOnClickListener(clickListener);
            }
        } else {
            // With at least one social link, the same button switches to the more-info icon and
            // label and counts as an available action, even without a website.
            anyActionAvailable = true;
            actionWebTopImage.setImageResource(R.drawable.ic_more_info);
            actionWebTop.setVisibility(View.VISIBLE);
            actionWebBottomImage.setImageResource(R.drawable.ic_more_info);
            actionWebBottom.setVisibility(View.VISIBLE);
            actionWebTopText.setText(R.string.more_info);
            actionWebBottomText.setText(R.string.more_info);
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
                    Bundle bundle = new Bundle();
                    // Only entries that exist go into the arguments, under fixed string keys. A
                    // key that is absent means that link does not exist.
                    if (websiteUrl != null) {
                        bundle.putString("WEBSITE", websiteUrl);
                    }
                    String facebookLink = socialLinks.get(Sheet.SocialMedia.FACEBOOK);
                    if (facebookLink != null) {
                        bundle.putString("FACEBOOK", facebookLink);
                    }
                    String twitterLink = socialLinks.get(Sheet.SocialMedia.TWITTER);
                    if (twitterLink != null) {
                        bundle.putString("TWITTER", twitterLink);
                    }
                    String googlePlusLink = socialLinks.get(Sheet.SocialMedia.GOOGLE_PLUS);
                    if (googlePlusLink != null) {
                        bundle.putString("GOOGLE_PLUS", googlePlusLink);
                    }
                    String instagramLink = socialLinks.get(Sheet.SocialMedia.INSTAGRAM);
                    if (instagramLink != null) {
                        bundle.putString("INSTAGRAM", instagramLink);
                    }
                    String pinterestLink = socialLinks.get(Sheet.SocialMedia.PINTEREST);
                    if (pinterestLink != null) {
                        bundle.putString("PINTEREST", pinterestLink);
                    }
                    String tripAdvisorLink = socialLinks.get(Sheet.SocialMedia.TRIP_ADVISOR);
                    if (tripAdvisorLink != null) {
                        bundle.putString("TRIP_ADVISOR", tripAdvisorLink);
                    }
                    // The dialog is shown on the child fragment manager of the fragment given to
                    // updateLayout, under a fixed tag.
                    FragmentManager fragmentManager = fragment.getChildFragmentManager();
                    SocialLinksFragment socialLinksFragment = new SocialLinksFragment();
                    socialLinksFragment.setArguments(bundle);
                    socialLinksFragment.show(fragmentManager, "SOCIAL_LINKS_DIALOG");
                }
            };
            actionWebTop.setOnClickListener(clickListener);
            actionWebBottom.setOnClickListener(clickListener);
        }

        View actionNavigationTop = top.findViewById(R.id.sheet_action_navigation);
        View actionNavigationBottom = bottom.findViewById(R.id.sheet_action_navigation);

        // The map sits in the footer banner. Its first child is cast to MapViewV2, so the layout
        // must put the map there.
        final ViewGroup mapInfo = (ViewGroup)bottom.findViewById(R.id.sheet_map_container);

        final float latitude = sheet.getLatitude();
        final float longitude = sheet.getLongitude();

        // NaN in either coordinate means the sheet has no position. The map and both navigation
        // buttons are then hidden together.
        if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            anyActionAvailable = true;

            actionNavigationTop.setVisibility(View.VISIBLE);
            actionNavigationBottom.setVisibility(View.VISIBLE);
            mapInfo.setVisibility(View.VISIBLE);

            final MapViewV2 map = (MapViewV2)mapInfo.getChildAt(0);

            // A fixed one-item adapter for the sheet's own point. Observer registration is ignored
            // because this data never changes after it is built.
            map.setAdapter(new MapViewV2.MapAdapter<Locations.Coordinates>() {
                @Override
                public void registerDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public int getCount() {
                    return 1;
                }

                @Override
                public Locations.Coordinates getItem(int position) {
                    // Builds a new Coordinates from the captured latitude and longitude on each
                    // call, whatever the position.
                    return new Locations.Coordinates(latitude, longitude);
                }

                @Override
                public Locations.Coordinates getCoordinates(Locations.Coordinates item) {
                    return item;
                }

                @Override
                public Locations.Coordinates getCoordinates(int position) {
                    return getCoordinates(getItem(position));
                }

                @Override
                public AnchoredDrawable getMarkerItemDrawable(Locations.Coordinates item, boolean isItemSelected) {
                    // Anchor (0.5, 1) puts the bottom centre of the pin bitmap on the coordinate,
                    // so the pin's tip marks the spot.
                    return new AnchoredDrawable(MapView.Pin.MARKER.createBitmap(source, 0, null, true), 0.5f, 1f);
                }

                @Override
                public int getMarkerAreaBottomPadding() {
                    return 0;
                }

                @Override
                public int getMarkerHeight() {
                    return 0;
                }
            });

            // Fixed zoom level 15, centred on the sheet's point.
            final float mapZoom = 15f;
            map.setCenterAndZoom(latitude, longitude, mapZoom);
            map.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.COMPASS);
                    // The compass needs the camera, so without that permission the click opens the
                    // permission screen instead. The compass itself is started only once the
                    // permission is granted.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(context, CameraPermissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, CompassActivity.class);
                        // The compass receives the target as float extras "lat" and "lng", with
                        // the sheet's name under "label".
                        intent.putExtra("lat", latitude);
                        intent.putExtra("lng", longitude);
                        intent.putExtra("label", sheet.getName());

                        context.startActivity(intent);
                    }
                }
            });

            OnClickListener onClickListener = new OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.DIRECTIONS);
                    // Builds a directions link whose daddr value is "latitude,longitude", made
                    // from Float.toString. For example, 48.85 and 2.35 give "48.85,2.35" before
                    // URL encoding.
                    Uri uri = new Uri.Builder().scheme("http").authority("maps.google.com").path("maps")
                            .appendQueryParameter("daddr", latitude + "," + longitude).build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(intent);
                }
            };
            actionNavigationTop.setOnClickListener(onClickListener);
            actionNavigationBottom.setOnClickListener(onClickListener);
        } else {
            actionNavigationTop.setVisibility(View.GONE);
            actionNavigationBottom.setVisibility(View.GONE);
            mapInfo.setVisibility(View.GONE);
        }

        View actionsContainer = contents.findViewById(R.id.sheet_actions);
        // The action bar is hidden only when none of phone, email, web or navigation is available.
        actionsContainer.setVisibility(anyActionAvailable ? View.VISIBLE: View.GONE);

        ViewPager photosView = (ViewPager)contents.findViewById(R.id.photo_pager);

        final Sheet.Picture[] pictures = sheet.getPictures();
        // Parallel arrays: index i of each one describes pictures[i]. They are passed separately
        // to the viewer, which then reads them by the same index.
        final String[] pictureUrls = new String[pictures.length];
        final String[] pictureAuthors = new String[pictures.length];
        final String[] pictureCopyrights = new String[pictures.length];

        for (int i = 0; i < pictures.length; ++i) {
            Sheet.Picture picture = pictures[i];
            pictureUrls[i] = picture.getUrl();
            pictureAuthors[i] = picture.getAuthor();
            pictureCopyrights[i] = picture.getCopyright();
        }

        // A new adapter is set on every pass, even with no pictures, because the adapter always
        // adds a submit page.
        photosView.setAdapter(new PictureAdapter(pictureUrls));
        if (pictureUrls.length > 0) {
            photosView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page views forward their clicks to the pager, so this runs for every page.
                    // The page at index pictureUrls.length is the trailing submit page. For
                    // example, with 3 pictures, page 3 submits and pages 0 to 2 open the viewer.
                    if (((ViewPager) v).getCurrentItem() == pictureUrls.length) {
                        // Submitting a picture needs a connection. When offline, a short toast is
                        // shown and no activity is started.
                        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                            Intent intent = new Intent(context, SubmitPictureActivity.class);
                            intent.putExtra("FULLID", sheet.getFullId());
                            intent.putExtra("REFERENCE", sheet.getName());
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_PHOTOS);
                        Intent intent = new Intent(context, PicturesActivity.class);
                        intent.putExtra("URLS", pictureUrls);
                        intent.putExtra("NAMES", pictureAuthors);
                        intent.putExtra("COPYRIGHTS", pictureCopyrights);
                        intent.putExtra("FULLID", sheet.getFullId());
                        intent.putExtra("REFERENCE", sheet.getName());
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            // With no pictures, the only page is the submit page, so every click on the pager goes
            // straight to submission.
            photosView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                        Intent intent = new Intent(context, SubmitPictureActivity.class);
                        intent.putExtra("FULLID", sheet.getFullId());
                        intent.putExtra("REFERENCE", sheet.getName());
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ViewPagerIndicator indicator = (ViewPagerIndicator)contents.findViewById(R.id.photo_pager_indicator);
        // The dot indicator follows the pager's pages, so it also counts the trailing submit page.
        indicator.attach(photosView);

        // One app-wide option hides both the rating prompt and the comments section.
        boolean commentsDisabled = App.Options.COMMENTS_DISABLED.get();

        final View newCommentRatingParent = contents.findViewById(R.id.new_comment_rating);
        final View newCommentRatingLabel = contents.findViewById(R.id.new_comment_rating_text);

        if (commentsDisabled) {
            newCommentRatingParent.setVisibility(View.GONE);
            newCommentRatingLabel.setVisibility(View.GONE);
        } else {
            newCommentRatingParent.setVisibility(VISIBLE);
            final View star1 = newCommentRatingParent.findViewById(R.id.new_comment_rating_1);
            final View star2 = newCommentRatingParent.findViewById(R.id.new_comment_rating_2);
            final View star3 = newCommentRatingParent.findViewById(R.id.new_comment_rating_3);
            final View star4 = newCommentRatingParent.findViewById(R.id.new_comment_rating_4);
            final View star5 = newCommentRatingParent.findViewById(R.id.new_comment_rating_5);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Maps the clicked star to a score from 1 to 5. Any view other than stars 1 to
                    // 4 falls through to 5.
                    int score = view == star1 ? 1 : view == star2 ? 2 : view == star3 ? 3 : view == star4 ? 4 : 5;
                    Bundle bundle = new Bundle();
                    bundle.putString("FULLID", sheet.getFullId());
                    bundle.putString("REFERENCE", sheet.getName());
                    // The chosen star becomes the starting score of the new-comment dialog.
                    bundle.putInt("SCORE", score);
                    FragmentManager fragmentManager = fragment.getChildFragmentManager();
                    NewCommentFragment newCommentFragment = new NewCommentFragment();
                    newCommentFragment.setArguments(bundle);
                    newCommentFragment.show(fragmentManager, "NEW_COMMENT_DIALOG");
                }
            };
            star1.setOnClickListener(listener);
            star2.setOnClickListener(listener);
            star3.setOnClickListener(listener);
            star4.setOnClickListener(listener);
            star5.setOnClickListener(listener);
        }

        ViewGroup deals = (ViewGroup)contents.findViewById(R.id.sheet_deals);
        // Keeps the first child, the section title from the layout, and removes the deal views
        // appended after it by an earlier update. New deal views are then appended again.
        for (int i = deals.getChildCount(); i > 1; --i) {
            deals.removeViewAt(i - 1);
        }
        // getDeals must not return null, because its length is read at once. The section title's
        // color is set only when there are deals to show.
        final Item.Deal[] item_deals = sheet.getDeals();
        if (item_deals.length == 0) {
            deals.setVisibility(View.GONE);
        } else {
            deals.setVisibility(View.VISIBLE);
            TextView titleView = (TextView) deals.findViewById(R.id.sheet_deals_title);
            titleView.setTextColor(navigationForeground);
            for (final Item.Deal deal : item_deals) {
                // DealView builds the row. Only its deal button gets a listener here, so taps
                // elsewhere on the row do nothing.
                View view = DealView.createDealView(deal, inflater, deals, resources, main, navigationForeground);
                View button = view.findViewById(R.id.deal_button);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.VIEW_COUPON_DETAILS);
                        Bundle bundle = new Bundle();
                        // The coupon dialog gets a snapshot of the sheet's name, source, address
                        // and label ratings, plus the tapped deal.
                        CouponFragment.saveToBundle(bundle, sheet.getName(), sheet.getSource(), sheet.getAddress(),
                                sheet.getLabelRatings(), deal);
                        FragmentManager fragmentManager = fragment.getChildFragmentManager();
                        CouponFragment couponFragment = new CouponFragment();
                        couponFragment.setArguments(bundle);
                        couponFragment.show(fragmentManager, "COUPON_DIALOG");
                    }
                });
                deals.addView(view);
            }
        }

        ViewGroup comments = (ViewGroup)contents.findViewById(R.id.sheet_comments);
        // Removes from the second-to-last slot until two children remain. That keeps the first
        // child and the last child from the layout and drops the comment rows between them.
        while(comments.getChildCount() > 2) {
            comments.removeViewAt(comments.getChildCount() - 2);
        }
        final Item.Comment[] item_comments = sheet.getComments();
        // The section is hidden when there are no comments, and also when comments are turned off,
        // even if the sheet has some.
        if (item_comments.length == 0 || commentsDisabled) {
            comments.setVisibility(View.GONE);
        } else {
            comments.setVisibility(View.VISIBLE);
            TextView titleView = (TextView) comments.findViewById(R.id.sheet_comments_title);
            titleView.setTextColor(navigationForeground);
            View addView = comments.findViewById(R.id.sheet_comments_add);
            if (addView != null) {
                // The add and see-all controls are optional in the layout. Their backgrounds are
                // tinted with the main color through SRC_ATOP, keeping their shape.
                addView.getBackground().setColorFilter(new PorterDuffColorFilter(main, PorterDuff.Mode.SRC_ATOP));
            }
            TextView seeAllTextView = (TextView) comments.findViewById(R.id.sheet_comments_all);
            if (seeAllTextView != null) {
                seeAllTextView.getBackground().setColorFilter(new PorterDuffColorFilter(main, PorterDuff.Mode.SRC_ATOP));
            }
            // The counter goes up before the check, so the loop adds at most two comments.
            // commentsAdded reaches 3 only when a third comment exists. For example, 5 comments
            // give 2 rows and a counter of 3, while 2 comments give 2 rows and a counter of 2.
            int commentsAdded = 0;
            for (Item.Comment comment : item_comments) {
                commentsAdded++;
                if (commentsAdded == 3)
                    break;
                // Each row goes in just before the last child, so the kept last child stays at the
                // bottom and the rows keep their order.
                comments.addView(CommentView.createCommentView(sheet.getName(), comment, inflater, comments, resources, main, navigationForeground), comments.getChildCount() - 1);
            }
            if (addView != null) {
                addView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FULLID", sheet.getFullId());
                        bundle.putString("REFERENCE", sheet.getName());
                        // The add button opens the same dialog as the stars, starting at score 5.
                        bundle.putInt("SCORE", 5);
                        FragmentManager fragmentManager = fragment.getChildFragmentManager();
                        NewCommentFragment newCommentFragment = new NewCommentFragment();
                        newCommentFragment.setArguments(bundle);
                        newCommentFragment.show(fragmentManager, "NEW_COMMENT_DIALOG");
                    }
                });
            }
            if (seeAllTextView != null) {
                // The see-all link shows only when a third comment exists, which the counter
                // proves. Its text shows the total. For example, 7 comments give the label
                // followed by " (7)".
                seeAllTextView.setVisibility(commentsAdded < 3 ? View.GONE : View.VISIBLE);
                seeAllTextView.setText(context.getString(R.string.see_all_comments) + " (" + item_comments.length + ")");
                seeAllTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.READ_COMMENTS);
                        Bundle bundle = new Bundle();

                        // The whole comment array goes to the dialog, not just the two shown
                        // inline.
                        AllCommentsFragment.saveToBundle(bundle, sheet.getName(), sheet.getSource(), item_comments);
                        FragmentManager fragmentManager = fragment.getChildFragmentManager();
                        AllCommentsFragment allCommentsFragment = new AllCommentsFragment();
                        allCommentsFragment.setArguments(bundle);
                        allCommentsFragment.show(fragmentManager, "ALL_COMMENTS_DIALOG");
                    }
                });
            }
        }

        View description = contents.findViewById(R.id.sheet_description);
        String text_description = sheet.getDescription();
        String text_catchphrase = sheet.getCatchphrase();
        // The section is hidden only when both the description and the catchphrase are null or
        // empty. If either exists, the section shows, and each part hides on its own.
        if ((text_description == null || text_description.length() == 0) && (text_catchphrase == null || text_catchphrase.length() == 0)) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            TextView description_title = (TextView)description.findViewById(R.id.sheet_description_title);
            TextView description_text = (TextView)description.findViewById(R.id.sheet_description_text);
            if (text_description == null || text_description.length() == 0) {
                description_title.setVisibility(View.GONE);
                description_text.setVisibility(View.GONE);
            } else {
                description_title.setVisibility(View.VISIBLE);
                description_text.setVisibility(View.VISIBLE);
                description_title.setTextColor(navigationForeground);
                description_text.setClickable(true);
                // LinkMovementMethod makes links in the text tappable. The view is also made
                // clickable so it takes the touch events.
                description_text.setMovementMethod(LinkMovementMethod.getInstance());
                // A boolean resource decides whether the description is parsed as HTML or shown as
                // plain text.
                if (resources.getBoolean(R.bool.sheet_text_description_is_html)) {
                    description_text.setText(Html.fromHtml(text_description));
                } else {
                    description_text.setText(text_description);
                }
            }
            TextView catchphrase = (TextView)description.findViewById(R.id.sheet_catchphrase);
            if (text_catchphrase == null || text_catchphrase.length() == 0) {
                catchphrase.setVisibility(View.GONE);
            } else {
                catchphrase.setVisibility(View.VISIBLE);
                catchphrase.setText(text_catchphrase);
            }
        }

        ViewGroup audios = (ViewGroup)contents.findViewById(R.id.sheet_audios);
        // Removes everything but the last child. With one child left, each audio row is inserted
        // at getChildCount() - 1, which puts it before that child, so the kept child stays last.
        for (int i = audios.getChildCount(); i > 1; --i) {
            audios.removeViewAt(i - 2);
        }
        String[] item_audios = sheet.getAudioUrls();
        // The section is shown only when there are audio URLs. getAudioUrls must not return null.
        if (item_audios.length > 0) {
            audios.setVisibility(View.VISIBLE);
            for (final String url : item_audios) {
                View audioView = inflater.inflate(R.layout.audio_description, audios, false);
                final View button = audioView.findViewById(R.id.audio_description_button);
                final MediaSeekBar bar = (MediaSeekBar)audioView.findViewById(R.id.audio_description_bar);
                bar.setColor(main);
                final TextView timeView = (TextView)audioView.findViewById(R.id.audio_description_time);
                audios.addView(audioView, audios.getChildCount() - 1);
                // Each new row starts unselected. The selected state of the button is what tells
                // the listener a track is playing.
                button.setSelected(false);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while selected stops playback. The UI is reset only when
                        // stopPlaying reports success.
                        if (button.isSelected()) {
                            if (Audio.INSTANCE.stopPlaying()) {
                                button.setSelected(false);
                                bar.stop();
                            }
                        } else {
                            // The listener registers itself on the bus before starting playback,
                            // so the duration event for this URL can reach it.
                            if (!Events.MAIN.isRegistered(this)) {
                                Events.MAIN.register(this);
                            }
                            // If playback fails to start, the registration made just above is
                            // removed, so the listener does not wait for an event that will not
                            // come.
                            if (Audio.INSTANCE.startPlaying(url)) {
                                button.setSelected(true);
                            }
                            else if (Events.MAIN.isRegistered(this)) {
                                Events.MAIN.unregister(this);
                            }
                        }
                    }
                    @SuppressWarnings("unused")
                    public void onEventMainThread(Audio.AudioPlayDurationEvent event) {
                        // Unregisters on the first event that arrives, whatever its URL. Only an
                        // event for this row's URL then starts the bar.
                        if (Events.MAIN.isRegistered(this)) {
                            Events.MAIN.unregister(this);
                        }
                        if (event.url.equals(url)) {
                            // The bar is given the track length and the time label. The Runnable
                            // returns the button and bar to their stopped state when the bar
                            // reaches the end.
                            bar.setDuration(event.duration, timeView, new Runnable() {
                                @Override
                                public void run() {
                                    button.setSelected(false);
                                    bar.stop();
                                }
                            });
                            bar.start();
                        }
                    }
                });
            }
            ImageView clickImageView = (ImageView)audios.findViewById(R.id.audio_credits_image);
            TypedValue imageValue = new TypedValue();
            // resolve=true follows resource references. A drawable resource that resolves to @null
            // reports TYPE_NULL, which becomes id 0 and hides the credits image.
            getResources().getValue(R.drawable.audio_credits, imageValue, true);
            int creditsResId = imageValue.type == TypedValue.TYPE_NULL ? 0: imageValue.resourceId;
            if (creditsResId == 0) {
                clickImageView.setVisibility(View.GONE);
            }
            else {
                clickImageView.setImageResource(creditsResId);
                clickImageView.setVisibility(View.VISIBLE);
            }
        } else {
            audios.setVisibility(View.GONE);
        }

        View calendar = contents.findViewById(R.id.sheet_calendar);
        String availabilityCalendarUrl = sheet.getAvailabilityCalendarUrl();
        // The availability calendar shows only for a non-empty URL.
        if (availabilityCalendarUrl == null || availabilityCalendarUrl.length() == 0) {
            calendar.setVisibility(View.GONE);
        } else {
            TextView calendarTitle = (TextView)calendar.findViewById(R.id.sheet_calendar_title);
            calendarTitle.setTextColor(navigationForeground);
            calendar.setVisibility(View.VISIBLE);
            // A new web view is built on every pass. The container is emptied first, so only the
            // newest calendar view stays.
            HTML5WebView webView = new HTML5WebView(context);
            webView.disableZoom();
            webView.loadUrl(availabilityCalendarUrl);
            ViewGroup webViewContainer = (ViewGroup)calendar.findViewById(R.id.sheet_calendar_webview_container);
            webViewContainer.removeAllViews();
            webViewContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ViewGroup services = (ViewGroup)contents.findViewById(R.id.sheet_services);
        // Keeps the first child, the section title, and removes the service rows added by an
        // earlier pass.
        for (int i = services.getChildCount(); i > 1; --i) {
            services.removeViewAt(i - 1);
        }
        final Sheet.Service[] item_services = sheet.getServices();
        if (item_services.length == 0) {
            services.setVisibility(View.GONE);
        } else {
            TextView servicesTitleView = (TextView) services.findViewById(R.id.sheet_services_title);
            servicesTitleView.setTextColor(navigationForeground);
            services.setVisibility(View.VISIBLE);
            for (Sheet.Service service : item_services) {
                View view = inflater.inflate(R.layout.sheet_service, services, false);
                TextView category = (TextView)view.findViewById(R.id.service_category);
                TextView values = (TextView)view.findViewById(R.id.service_values);
                category.setText(service.getCategory());
                // Each service row shows its category and its values joined with ", ". For
                // example, values A and B give "A, B".
                values.setText(TextUtils.join(", ", service.getValues()));
                services.addView(view);
            }
        }

        ViewGroup accessibilities = (ViewGroup)contents.findViewById(R.id.sheet_accessibilities);
        for (int i = accessibilities.getChildCount(); i > 1; --i) {
            accessibilities.removeViewAt(i - 1);
        }
        final Sheet.Accessibility[] item_accessibilities = sheet.getAccessibilities();
        if (item_accessibilities.length == 0) {
            accessibilities.setVisibility(View.GONE);
        } else {
            TextView accessibilitiesTitleView = (TextView) accessibilities.findViewById(R.id.sheet_accessibilities_title);
            accessibilitiesTitleView.setTextColor(navigationForeground);
            accessibilities.setVisibility(View.VISIBLE);
            for (Sheet.Accessibility accessibility : item_accessibilities) {
                View view = inflater.inflate(R.layout.sheet_accessibility, accessibilities, false);
                TextView category = (TextView) view.findViewById(R.id.accessibility_category);
                category.setText(accessibility.getCategory());
                TextView value = (TextView) view.findViewById(R.id.accessibility_value);
                String valueString = accessibility.getValue();
                // A null value hides only the value line. The category still shows.
                if (valueString == null) {
                    value.setVisibility(View.GONE);
                } else {
                    value.setVisibility(View.VISIBLE);
                    value.setText(valueString);
                }
                accessibilities.addView(view);
            }
        }

        ViewGroup prices = (ViewGroup)contents.findViewById(R.id.sheet_prices);
        // Keeps the title child and drops the price rows from the last pass.
        for (int i = prices.getChildCount(); i > 1; --i) {
            prices.removeViewAt(i - 1);
        }
        final Sheet.Price[] item_prices = sheet.getPrices();
        if (item_prices.length == 0) {
            prices.setVisibility(View.GONE);
        } else {
            TextView pricesTitle = (TextView) prices.findViewById(R.id.sheet_prices_title);
            pricesTitle.setTextColor(navigationForeground);
            prices.setVisibility(View.VISIBLE);
            for (Sheet.Price price : item_prices) {
                View view = inflater.inflate(R.layout.sheet_price, services, false);
                TextView textView = (TextView) view.findViewById(R.id.price);

                String priceDescription = price.getDescription();
                // The separator resource has its hyphens turned into spaces, so the label and the
                // value are parted only by spacing.
                String priceDescriptionSeparator = resources.getString(R.string.separator).replace('-', ' ');
                String priceValueString = price.getValue();
                // Spaces in the value become non-breaking spaces, so an amount and its unit stay
                // together on one line when the text wraps.
                String priceValue = priceValueString.replace(' ', '\u00A0');
                SpannableString priceDescriptionValue = new SpannableString(priceDescription + priceDescriptionSeparator + priceValue);

                int priceValueLength = priceValue.length();
                int priceDescriptionValueLength = priceDescriptionValue.length();
                // The bold span covers everything before the value, meaning the description and
                // the separator. For example, a 5-character description, a 3-character separator
                // and a 4-character value give 12 characters, and indices 0 to 7 are bolded.
                int descriptionLength = priceDescriptionValueLength - priceValueLength;
                priceDescriptionValue.setSpan(new RobotoBoldSpan(), 0, descriptionLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(priceDescriptionValue);
                prices.addView(view);
            }
        }

        ViewGroup businessHours = (ViewGroup)contents.findViewById(R.id.sheet_business_hours);
        // Keeps the title child. A flipper or period rows from an earlier pass are removed here.
        for (int i = businessHours.getChildCount(); i > 1; --i) {
            businessHours.removeViewAt(i - 1);
        }
        final Sheet.BusinessHours70[] item_businessHours70 = sheet.getBusinessHours70();
        final Sheet.BusinessHours2[] item_businessHours2 = sheet.getBusinessHours2();
        final Sheet.BusinessHours[] businessHours_ = sheet.getBusinessHours();
        // The section is hidden only when all three formats are null or empty. Otherwise one of
        // the branches below sets it visible.
        if ((businessHours_ == null || businessHours_.length == 0) && (item_businessHours2 == null || item_businessHours2.length == 0) && (item_businessHours70 == null || item_businessHours70.length == 0)) {
            businessHours.setVisibility(View.GONE);
        }
        // Only one format is shown, picked in this order: BusinessHours70 first, then
        // BusinessHours2, then the plain period list. The other formats are ignored.
        if (item_businessHours70 != null && item_businessHours70.length > 0) {
            TextView businessHoursTitle = (TextView) businessHours.findViewById(R.id.sheet_business_hours_title);
            businessHoursTitle.setTextColor(navigationForeground);
            businessHours.setVisibility(View.VISIBLE);
            final ViewFlipper flipper = new ViewFlipper(context);
            // With measureAllChildren false, the flipper takes the size of the page on show, not
            // of its largest page, so pages of different heights do not leave gaps.
            flipper.setMeasureAllChildren(false);
            // c is the page count, used to hide the next arrow on the last page.
            final int c = item_businessHours70.length;
            for (final Sheet.BusinessHours70 businessHour : item_businessHours70) {
                // Each page starts as a ViewStub, so its layout is inflated only when the page is
                // first made visible. The flipper makes its first child visible, which inflates
                // that first page.
                ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours70);
                final ViewStub stub2 = stub;
                final int colorMain = main;
                stub2.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override
                    public void onInflate(ViewStub stub, final View convertView) {
                        // A stub inflates once, so the listener clears itself after use and
                        // releases what it captured.
                        stub2.setOnInflateListener(null);

                        // The inflated view takes the stub's slot in the flipper, so its child
                        // index is the page number, from 0 to c - 1.
                        final int index = flipper.indexOfChild(convertView);

                        final TextView title = (TextView) convertView.findViewById(R.id.title);
                        // A start and end of 0 together mean the hours apply all year. Any other
                        // pair is formatted as a date range.
                        if (businessHour.getStartTime() == 0 && businessHour.getEndTime() == 0)
                            title.setText(R.string.all_year);
                        else
                            title.setText(Dates.format2(context.getResources(), businessHour.getStartTime(), businessHour.getEndTime()));
                        ImageView previous = (ImageView) convertView.findViewById(R.id.previous);
                        previous.setColorFilter(colorMain);

                        // The previous arrow keeps its space but turns invisible on the first
                        // page, so the title does not shift between pages.
                        previous.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
                        previous.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                flipper.showPrevious();
                            }
                        });
                        ImageView next = (ImageView) convertView.findViewById(R.id.next);
                        next.setColorFilter(colorMain);

                        // The next arrow is likewise invisible on the last page, where index
                        // equals c - 1.
                        next.setVisibility(index == c - 1 ? View.INVISIBLE : View.VISIBLE);
                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The next page may still be a stub. Making it visible inflates it
                                // before showNext moves to it. Earlier pages are already inflated,
                                // which is why the previous arrow skips this step.
                                flipper.getChildAt(index+1).setVisibility(View.VISIBLE);
                                flipper.showNext();
                            }
                        });
                        ((View)next.getParent()).setVisibility(View.VISIBLE);

                        TextView text = (TextView) convertView.findViewById(R.id.text);

                        // The optional note for this season is hidden when it is null or empty.
                        String description = businessHour.getText();
                        if (description == null || description.length() == 0) {
                            text.setVisibility(View.GONE);
                        } else {
                            text.setVisibility(View.VISIBLE);
                            text.setText(description);
                        }

                        View monday = convertView.findViewById(R.id.monday);
                        TextView mondayLabel = (TextView) monday.findViewById(R.id.monday_label);
                        mondayLabel.setText(R.string.monday);
                        // A null array hides the whole day row. An empty array still shows the day
                        // label, with empty values.
                        String[] mondayArray = businessHour.getMondayPeriods();
                        if (mondayArray == null) {
                            monday.setVisibility(View.GONE);
                        } else {
                            monday.setVisibility(View.VISIBLE);
                            StringBuilder sb = new StringBuilder();
                            // Periods are joined with tabs, so the row's layout can line them up.
                            // For example, "09:00-12:00" and "14:00-18:00" become the two joined
                            // by one tab.
                            for (int j = 0; j < mondayArray.length; j++) {
                                String s = mondayArray[j];
                                if (j > 0) {
                                    sb.append('\t');
                                }
                                sb.append(s);
                            }
                            TextView mondayTextView = (TextView) monday.findViewById(R.id.monday_values);
                            mondayTextView.setText(sb.toString());
                        }

                        View tuesday = convertView.findViewById(R.id.tuesday);
                        TextView tuesdayLabel = (TextView) tuesday.findViewById(R.id.tuesday_label);
                        tuesdayLabel.setText(R.string.tuesday);
                        String[] tuesdayArray = businessHour.getTuesdayPeriods();
                        if (tuesdayArray == null) {
                            tuesday.setVisibility(View.GONE);
                        } else {
                            tuesday.setVisibility(View.VISIBLE);
                            StringBuilder tuesdaySB = new StringBuilder();
                            for (int j = 0; j < tuesdayArray.length; j++) {
                                String s = tuesdayArray[j];
                                if (j > 0) {
                                    tuesdaySB.append('\t');
                                }
                                tuesdaySB.append(s);
                            }
                            TextView tuesdayTextView = (TextView) tuesday.findViewById(R.id.tuesday_values);
                            tuesdayTextView.setText(tuesdaySB.toString());
                        }

                        View wednesday = convertView.findViewById(R.id.wednesday);
                        TextView wednesdayLabel = (TextView) wednesday.findViewById(R.id.wednesday_label);
                        wednesdayLabel.setText(R.string.wednesday);
                        String[] wednesdayArray = businessHour.getWednesdayPeriods();
                        if (wednesdayArray == null) {
                            wednesday.setVisibility(View.GONE);
                        } else {
                            wednesday.setVisibility(View.VISIBLE);
                            StringBuilder wednesdaySB = new StringBuilder();
                            for (int j = 0; j < wednesdayArray.length; j++) {
                                String s = wednesdayArray[j];
                                if (j > 0) {
                                    wednesdaySB.append('\t');
                                }
                                wednesdaySB.append(s);
                            }
                            TextView wednesdayTextView = (TextView) wednesday.findViewById(R.id.wednesday_values);
                            wednesdayTextView.setText(wednesdaySB.toString());
                        }

                        View thursday = convertView.findViewById(R.id.thursday);
                        TextView thursdayLabel = (TextView) thursday.findViewById(R.id.thursday_label);
                        thursdayLabel.setText(R.string.thursday);
                        String[] thursdayArray = businessHour.getThursdayPeriods();
                        if (thursdayArray == null) {
                            thursday.setVisibility(View.GONE);
                        } else {
                            thursday.setVisibility(View.VISIBLE);
                            StringBuilder thursdaySB = new StringBuilder();
                            for (int j = 0; j < thursdayArray.length; j++) {
                                String s = thursdayArray[j];
                                if (j > 0) {
                                    thursdaySB.append('\t');
                                }
                                thursdaySB.append(s);
                            }
                            TextView thursdayTextView = (TextView) thursday.findViewById(R.id.thursday_values);
                            thursdayTextView.setText(thursdaySB.toString());
                        }

                        View friday = convertView.findViewById(R.id.friday);
                        TextView fridayLabel = (TextView) friday.findViewById(R.id.friday_label);
                        fridayLabel.setText(R.string.friday);
                        String[] fridayArray = businessHour.getFridayPeriods();
                        if (fridayArray == null) {
                            friday.setVisibility(View.GONE);
                        } else {
                            friday.setVisibility(View.VISIBLE);
                            StringBuilder fridaySB = new StringBuilder();
                            for (int j = 0; j < fridayArray.length; j++) {
                                String s = fridayArray[j];
                                if (j > 0) {
                                    fridaySB.append('\t');
                                }
                                fridaySB.append(s);
                            }
                            TextView fridayTextView = (TextView) friday.findViewById(R.id.friday_values);
                            fridayTextView.setText(fridaySB.toString());
                        }

                        View saturday = convertView.findViewById(R.id.saturday);
                        TextView saturdayLabel = (TextView) saturday.findViewById(R.id.saturday_label);
                        saturdayLabel.setText(R.string.saturday);
                        String[] saturdayArray = businessHour.getSaturdayPeriods();
                        if (saturdayArray == null) {
                            saturday.setVisibility(View.GONE);
                        } else {
                            saturday.setVisibility(View.VISIBLE);
                            StringBuilder saturdaySB = new StringBuilder();
                            for (int j = 0; j < saturdayArray.length; j++) {
                                String s = saturdayArray[j];
                                if (j > 0) {
                                    saturdaySB.append('\t');
                                }
                                saturdaySB.append(s);
                            }
                            TextView saturdayTextView = (TextView) saturday.findViewById(R.id.saturday_values);
                            saturdayTextView.setText(saturdaySB.toString());
                        }

                        View sunday = convertView.findViewById(R.id.sunday);
                        TextView sundayLabel = (TextView) sunday.findViewById(R.id.sunday_label);
                        sundayLabel.setText(R.string.sunday);
                        String[] sundayArray = businessHour.getSundayPeriods();
                        if (sundayArray == null) {
                            sunday.setVisibility(View.GONE);
                        } else {
                            sunday.setVisibility(View.VISIBLE);
                            StringBuilder sundaySB = new StringBuilder();
                            for (int j = 0; j < sundayArray.length; j++) {
                                String s = sundayArray[j];
                                if (j > 0) {
                                    sundaySB.append('\t');
                                }
                                sundaySB.append(s);
                            }
                            TextView sundayTextView = (TextView) sunday.findViewById(R.id.sunday_values);
                            sundayTextView.setText(sundaySB.toString());
                        }

                        View everyday = convertView.findViewById(R.id.everyday);
                        TextView everydayLabel = (TextView) everyday.findViewById(R.id.everyday_label);
                        everydayLabel.setText(R.string.everyday);
                        String[] everydayArray = businessHour.getEverydayPeriods();
                        if (everydayArray == null) {
                            everyday.setVisibility(View.GONE);
                        } else {
                            everyday.setVisibility(View.VISIBLE);
                            StringBuilder everydaySB = new StringBuilder();
                            for (int j = 0; j < everydayArray.length; j++) {
                                String s = everydayArray[j];
                                if (j > 0) {
                                    everydaySB.append('\t');
                                }
                                everydaySB.append(s);
                            }
                            TextView everydayTextView = (TextView) everyday.findViewById(R.id.everyday_values);
                            everydayTextView.setText(everydaySB.toString());
                        }
                        // When the season covers a single day, the first visible weekday row is
                        // relabelled with the title's date text. If no day row is visible, the
                        // everyday row is forced visible and takes that label.
                        if (Dates.isSameDay(businessHour.getStartTime(), businessHour.getEndTime())) {
                            if (monday.getVisibility() == View.VISIBLE) {
                                mondayLabel.setText(title.getText());
                            } else if (tuesday.getVisibility() == View.VISIBLE) {
                                tuesdayLabel.setText(title.getText());
                            } else if (wednesday.getVisibility() == View.VISIBLE) {
                                wednesdayLabel.setText(title.getText());
                            } else if (thursday.getVisibility() == View.VISIBLE) {
                                thursdayLabel.setText(title.getText());
                            } else if (friday.getVisibility() == View.VISIBLE) {
                                fridayLabel.setText(title.getText());
                            } else if (saturday.getVisibility() == View.VISIBLE) {
                                saturdayLabel.setText(title.getText());
                            } else if (sunday.getVisibility() == View.VISIBLE) {
                                sundayLabel.setText(title.getText());
                            } else {
                                everyday.setVisibility(View.VISIBLE);
                                everydayLabel.setText(title.getText());
                            }
                            // A lone single-day page hides the whole navigation row, which holds
                            // the arrows, since there is nowhere to flip to.
                            if (c == 1) {
                                ((View)next.getParent()).setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // Pages are added in array order, so the page index matches the array index.
                flipper.addView(stub);
            }
            // The flipper is appended after the title, where the removal loop above will find it
            // on the next pass.
            businessHours.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (item_businessHours2 != null && item_businessHours2.length > 0) {
            // Second format: the same flipper and stub paging as above. Here each day holds Period
            // objects instead of preformatted strings, and this branch does no single-day
            // relabelling.
            TextView businessHoursTitle = (TextView) businessHours.findViewById(R.id.sheet_business_hours_title);
            businessHoursTitle.setTextColor(navigationForeground);
            businessHours.setVisibility(View.VISIBLE);
            final ViewFlipper flipper = new ViewFlipper(context);
            flipper.setMeasureAllChildren(false);
            final int c = item_businessHours2.length;
            for (final Sheet.BusinessHours2 businessHour : item_businessHours2) {
                ViewStub stub = new ViewStub(context, R.layout.sheet_business_hours2);
                final ViewStub stub2 = stub;
                final int colorMain = main;
                stub2.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override
                    public void onInflate(ViewStub stub, final View convertView) {
                        stub2.setOnInflateListener(null);

                        final int index = flipper.indexOfChild(convertView);

                        TextView title = (TextView) convertView.findViewById(R.id.title);
                        if (businessHour.getStartTime() == 0 && businessHour.getEndTime() == 0)
                            title.setText(R.string.all_year);
                        else
                            title.setText(Dates.format2(context.getResources(), businessHour.getStartTime(), businessHour.getEndTime()));
                        ImageView previous = (ImageView) convertView.findViewById(R.id.previous);
                        previous.setColorFilter(colorMain);

                        previous.setVisibility(index == 0 ? View.INVISIBLE: View.VISIBLE);
                        previous.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                flipper.showPrevious();
                            }
                        });
                        ImageView next = (ImageView) convertView.findViewById(R.id.next);
                        next.setColorFilter(colorMain);

                        next.setVisibility(index == c - 1 ? View.INVISIBLE: View.VISIBLE);
                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                flipper.getChildAt(index+1).setVisibility(View.VISIBLE);
                                flipper.showNext();
                            }
                        });

                        TextView text = (TextView) convertView.findViewById(R.id.text);

                        String description = businessHour.getText();
                        if (description == null || description.length() == 0) {
                            text.setVisibility(View.GONE);
                        } else {
                            text.setVisibility(View.VISIBLE);
                            text.setText(description);
                        }

                        View monday = convertView.findViewById(R.id.monday);
                        Sheet.BusinessHours2.Period[] mondayArray = businessHour.getMondayPeriods();
                        if (mondayArray == null) {
                            monday.setVisibility(View.GONE);
                        } else {
                            monday.setVisibility(View.VISIBLE);
                            StringBuilder sb = new StringBuilder();
                            for (int j = 0; j < mondayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = mondayArray[j];
                                if (j > 0) {
                                    sb.append('\t');
                                }
                                // Each period renders as start, a hyphen, then end. Several
                                // periods are separated by tabs, as in the other format.
                                sb.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView mondayTextView = (TextView) monday.findViewById(R.id.monday_values);
                            mondayTextView.setText(sb.toString());
                        }

                        View tuesday = convertView.findViewById(R.id.tuesday);
                        Sheet.BusinessHours2.Period[] tuesdayArray = businessHour.getTuesdayPeriods();
                        if (tuesdayArray == null) {
                            tuesday.setVisibility(View.GONE);
                        } else {
                            tuesday.setVisibility(View.VISIBLE);
                            StringBuilder tuesdaySB = new StringBuilder();
                            for (int j = 0; j < tuesdayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = tuesdayArray[j];
                                if (j > 0) {
                                    tuesdaySB.append('\t');
                                }
                                tuesdaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView tuesdayTextView = (TextView) tuesday.findViewById(R.id.tuesday_values);
                            tuesdayTextView.setText(tuesdaySB.toString());
                        }

                        View wednesday = convertView.findViewById(R.id.wednesday);
                        Sheet.BusinessHours2.Period[] wednesdayArray = businessHour.getWednesdayPeriods();
                        if (wednesdayArray == null) {
                            wednesday.setVisibility(View.GONE);
                        } else {
                            wednesday.setVisibility(View.VISIBLE);
                            StringBuilder wednesdaySB = new StringBuilder();
                            for (int j = 0; j < wednesdayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = wednesdayArray[j];
                                if (j > 0) {
                                    wednesdaySB.append('\t');
                                }
                                wednesdaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView wednesdayTextView = (TextView) wednesday.findViewById(R.id.wednesday_values);
                            wednesdayTextView.setText(wednesdaySB.toString());
                        }

                        View thursday = convertView.findViewById(R.id.thursday);
                        Sheet.BusinessHours2.Period[] thursdayArray = businessHour.getThursdayPeriods();
                        if (thursdayArray == null) {
                            thursday.setVisibility(View.GONE);
                        } else {
                            thursday.setVisibility(View.VISIBLE);
                            StringBuilder thursdaySB = new StringBuilder();
                            for (int j = 0; j < thursdayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = thursdayArray[j];
                                if (j > 0) {
                                    thursdaySB.append('\t');
                                }
                                thursdaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView thursdayTextView = (TextView) thursday.findViewById(R.id.thursday_values);
                            thursdayTextView.setText(thursdaySB.toString());
                        }

                        View friday = convertView.findViewById(R.id.friday);
                        Sheet.BusinessHours2.Period[] fridayArray = businessHour.getFridayPeriods();
                        if (fridayArray == null) {
                            friday.setVisibility(View.GONE);
                        } else {
                            friday.setVisibility(View.VISIBLE);
                            StringBuilder fridaySB = new StringBuilder();
                            for (int j = 0; j < fridayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = fridayArray[j];
                                if (j > 0) {
                                    fridaySB.append('\t');
                                }
                                fridaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView fridayTextView = (TextView) friday.findViewById(R.id.friday_values);
                            fridayTextView.setText(fridaySB.toString());
                        }

                        View saturday = convertView.findViewById(R.id.saturday);
                        Sheet.BusinessHours2.Period[] saturdayArray = businessHour.getSaturdayPeriods();
                        if (saturdayArray == null) {
                            saturday.setVisibility(View.GONE);
                        } else {
                            saturday.setVisibility(View.VISIBLE);
                            StringBuilder saturdaySB = new StringBuilder();
                            for (int j = 0; j < saturdayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = saturdayArray[j];
                                if (j > 0) {
                                    saturdaySB.append('\t');
                                }
                                saturdaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView saturdayTextView = (TextView) saturday.findViewById(R.id.saturday_values);
                            saturdayTextView.setText(saturdaySB.toString());
                        }

                        View sunday = convertView.findViewById(R.id.sunday);
                        Sheet.BusinessHours2.Period[] sundayArray = businessHour.getSundayPeriods();
                        if (sundayArray == null) {
                            sunday.setVisibility(View.GONE);
                        } else {
                            sunday.setVisibility(View.VISIBLE);
                            StringBuilder sundaySB = new StringBuilder();
                            for (int j = 0; j < sundayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = sundayArray[j];
                                if (j > 0) {
                                    sundaySB.append('\t');
                                }
                                sundaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView sundayTextView = (TextView) sunday.findViewById(R.id.sunday_values);
                            sundayTextView.setText(sundaySB.toString());
                        }

                        View everyday = convertView.findViewById(R.id.everyday);
                        Sheet.BusinessHours2.Period[] everydayArray = businessHour.getEverydayPeriods();
                        if (everydayArray == null) {
                            everyday.setVisibility(View.GONE);
                        } else {
                            everyday.setVisibility(View.VISIBLE);
                            StringBuilder everydaySB = new StringBuilder();
                            for (int j = 0; j < everydayArray.length; j++) {
                                Sheet.BusinessHours2.Period s = everydayArray[j];
                                if (j > 0) {
                                    everydaySB.append('\t');
                                }
                                everydaySB.append(s.getStart()).append('-').append(s.getEnd());
                            }
                            TextView everydayTextView = (TextView) everyday.findViewById(R.id.everyday_values);
                            everydayTextView.setText(everydaySB.toString());
                        }
                    }
                });
                flipper.addView(stub);
            }
            businessHours.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (businessHours_ != null && businessHours_.length > 0) {
            // Plain format: one static row per period, with no paging.
            TextView proposalsTitle = (TextView) businessHours.findViewById(R.id.sheet_business_hours_title);
            proposalsTitle.setTextColor(navigationForeground);
            businessHours.setVisibility(View.VISIBLE);
            for (Sheet.BusinessHours period : businessHours_) {
                View view = inflater.inflate(R.layout.sheet_period, businessHours, false);
                TextView periodView = (TextView)view.findViewById(R.id.period);
                final String label = period.getLabel();

                String separator = resources.getString(R.string.separator).replace('-', ' ');
                // A null date range becomes an empty string, so a labelled period then shows only
                // its bold label and separator.
                String dates = Dates.format(resources, period.getStartTime(), period.getEndTime());
                if (dates == null) {
                    dates = "";
                }
                else {
                    dates = Text.capitalizeFirstLetter(dates);
                }
                if (label == null || label.length() == 0) {
                    periodView.setText(dates);
                }
                else {
                    SpannableString labelDescription = new SpannableString(label + separator + dates);
                    // Bolds the label and the separator, everything before the dates. For example,
                    // label "Summer" with a 3-character separator and 10 characters of dates bolds
                    // indices 0 to 8.
                    labelDescription.setSpan(new RobotoBoldSpan(), 0, labelDescription.length() - dates.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    periodView.setText(labelDescription);
                }
                TextView periodDescriptionView = (TextView)view.findViewById(R.id.period_description);
                String periodDescription = period.getDescription();
                // The period's description line is hidden when it is null or empty.
                if (periodDescription == null || periodDescription.length() == 0) {
                    periodDescriptionView.setVisibility(View.GONE);
                }
                else {
                    periodDescriptionView.setVisibility(View.VISIBLE);
                    periodDescriptionView.setText(periodDescription);
                }
                businessHours.addView(view);
            }
        }

        ViewGroup accepted_payments = (ViewGroup)contents.findViewById(R.id.sheet_accepted_payments);
        // The section is a single text view, so it needs no row removal. getAcceptedPayments must
        // not return null.
        Sheet.AcceptedPayment[] acceptedPayments = sheet.getAcceptedPayments();
        if (acceptedPayments.length == 0) {
            accepted_payments.setVisibility(View.GONE);
        } else {
            TextView paymentsTitle = (TextView) accepted_payments.findViewById(R.id.sheet_accepted_payments_title);
            paymentsTitle.setTextColor(navigationForeground);
            accepted_payments.setVisibility(View.VISIBLE);
            TextView paymentsList = (TextView) accepted_payments.findViewById(R.id.sheet_accepted_payments_text);
            List<String> list = new ArrayList<String>(acceptedPayments.length);
            for (Sheet.AcceptedPayment payment : acceptedPayments) {
                list.add(payment.getName());
            }
            // Payment names are joined with ", " into one line, in array order.
            paymentsList.setText(TextUtils.join(", ", list));
        }

        FlowLayout languages = (FlowLayout)contents.findViewById(R.id.sheet_languages);
        // Keeps the first child of the flow layout and drops the flag images from the last pass.
        for (int i = languages.getChildCount(); i > 1; --i) {
            languages.removeViewAt(i - 1);
        }
        Locales.Languages[] item_languages = sheet.getSpokenLanguages();
        if (item_languages.length == 0) {
            languages.setVisibility(View.GONE);
        } else {
            languages.setVisibility(View.VISIBLE);
            // Sizes scale with screen density. At density 2.0, _4 is 8, the width is ceil(47.66) =
            // 48 × 1.5 = 72 px, and the height is ceil(32) = 32 × 1.5 = 48 px.
            float pixelDensity = resources.getDisplayMetrics().density;
            int _4 = Math.round(pixelDensity * 4);
            int flagWidth = (int)(Math.ceil(pixelDensity * 23.83) * 1.5);
            int flagHeight = (int)(Math.ceil(pixelDensity * 16.0f) * 1.5);
            int resPadding = 2;
            for (Locales.Languages language : item_languages) {
                ImageView flagImageView = new ImageView(context);
                flagImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                flagImageView.setImageResource(language.drawableRes);

                flagImageView.setAdjustViewBounds(true);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(flagWidth, flagHeight);
                // The margins are left 9, top 9, right 8 and bottom 9 at density 2.0, a base of _4
                // with one extra pixel on three sides.
                params.setMargins(_4 + 1, _4 + 1, _4, _4 + 1);
                flagImageView.setLayoutParams(params);
                flagImageView.setBackgroundResource(R.drawable.flag_background);
                // The padding is a raw 2 px on every side, not scaled by density, so the frame
                // drawable shows around the flag.
                flagImageView.setPadding(resPadding, resPadding, resPadding, resPadding);

                languages.addView(flagImageView);
            }
        }

        FlowLayout logos = (FlowLayout)contents.findViewById(R.id.sheet_logos);
        // Unlike the other sections, this loop removes every child, since the logo layout holds no
        // title.
        for (int i = logos.getChildCount(); i > 0; --i) {
            logos.removeViewAt(i - 1);
        }
        Sheet.Logo[] item_logos = sheet.getLogos();
        if (item_logos.length == 0) {
            logos.setVisibility(View.GONE);
        } else {
            logos.setVisibility(View.VISIBLE);
            float pixelDensity = resources.getDisplayMetrics().density;
            int _4 = Math.round(pixelDensity * 4);
            float fontSize = resources.getDimension(R.dimen.adaptive_font_size_18);
            for (Sheet.Logo logo : item_logos) {
                String url = logo.getImageUrl();
                // Each logo is a square four times the adaptive 18 font size. For example, a 20 px
                // font gives 80 × 80 px.
                int logoWidth = Math.round(fontSize * 4.0f);
                int logoHeight = Math.round(fontSize * 4.0f);
                RequestFixedWidthImageView logoImageView = new RequestFixedWidthImageView(context);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(logoWidth, logoHeight);
                params.setMargins(_4, _4, _4, _4);
                logoImageView.setLayoutParams(params);
                logos.addView(logoImageView);
                // The image is requested after the view is added. The false flag differs from the
                // true used for photo and video thumbnails.
                logoImageView.setBitmapAsync(url, false);
            }
        }

        final ViewGroup videosParent = (ViewGroup)contents.findViewById(R.id.sheet_videos);
        // Every child is removed. The video container holds only rows built here.
        for (int i = videosParent.getChildCount(); i > 0; --i) {
            videosParent.removeViewAt(i - 1);
        }
        final Sheet.Video[] videos = sheet.getVideos();
        if (videos.length == 0) {
            videosParent.setVisibility(View.GONE);
        } else {
            videosParent.setVisibility(View.VISIBLE);
            for (final Sheet.Video video : videos) {
                final View videoView = inflater.inflate(R.layout.sheet_video, videosParent, false);
                final RequestFixedWidthImageView imageView = (RequestFixedWidthImageView)videoView.findViewById(R.id.sheet_video_thumbnail);
                final TextView descriptionView = (TextView)videoView.findViewById(R.id.sheet_video_name);
                descriptionView.setText(video.getName());
                videoView.setOnClickListener(new OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        try {
                            // The whole row opens the video URL in an external app. On failure, a
                            // toast shows the URL instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, video.getUrl(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                videosParent.addView(videoView);
                // The thumbnail is fetched at the first pre-draw, after layout, so the image view
                // already has its size when the bitmap is requested.
                ViewTreeObserver vto = imageView.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean onPreDraw() {
                        // One-shot listener: it unregisters itself before loading, so later
                        // redraws do not fetch the thumbnail again.
                        videosParent.getViewTreeObserver().removeOnPreDrawListener(this);
                        Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
                            @Override
                            public void onThumbnailUrl(String url) {
                                // Thumbnails resolves the URL of the video's preview image, which
                                // is then loaded into the row's image view.
                                imageView.setBitmapAsync(url, true, videoView, null, 0);
                            }
                        });
                        return true;
                    }
                });
            }
        }

        View booking = contents.findViewById(R.id.sheet_booking);
        final String bookingUrl = sheet.getBookingUrl();
        // Booking shows only for a non-empty URL.
        if (bookingUrl == null || bookingUrl.length() == 0) {
            booking.setVisibility(View.GONE);
        } else {
            booking.setVisibility(View.VISIBLE);
            View button = booking.findViewById(R.id.sheet_book_now);
            // The button is switched to its online state only when it implements
            // ConnectivityDependent.
            if (button instanceof ConnectivityDependent) {
                ((ConnectivityDependent)button).online();
            }
            button.getBackground().setColorFilter(new PorterDuffColorFilter(main, PorterDuff.Mode.SRC_ATOP));
            button.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.BOOK_ONLINE);
                    // When booking needs an account, the booking page is posted on the data bus as
                    // an in-app web overview built for this sheet. Otherwise the URL opens in an
                    // external browser.
                    if (App.Options.BOOKING_NEEDS_ACCOUNT.get()) {
                        Web.Prebuilt prebuilt = Version.CURRENT.createWeb(source, sheet.getFullId(), "reserver", context.getString(R.string.online_booking), bookingUrl, true);
                        Events.DATA.post(new Item.OverviewEvent(prebuilt, sheet));
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(intent);
                    }
                }
            });
        }

        View share = contents.findViewById(R.id.sheet_share);
        // Visibility follows the share URL. The listener is set either way, and a hidden button
        // cannot be tapped.
        share.setVisibility(sheet.getShareUrl() == null ? View.GONE : View.VISIBLE);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // A plain-text share: the subject is the sheet's name and the body is the share
                // URL, read again at click time.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, sheet.getName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, sheet.getShareUrl());
                getContext().startActivity(sendIntent);
            }
        });

        View groupCapacity = contents.findViewById(R.id.sheet_group_capacity);
        Sheet.GroupCapacity groupCapacity_ = sheet.getGroupCapacity();
        // The whole block is hidden for a null capacity. Inside it, each line hides on its own.
        groupCapacity.setVisibility(groupCapacity_ == null ? View.GONE : View.VISIBLE);
        if (groupCapacity_ != null) {
            TextView groupCapacityTitle = (TextView)groupCapacity.findViewById(R.id.sheet_group_capacity_title);
            groupCapacityTitle.setTextColor(navigationForeground);
            groupCapacity.setVisibility(View.VISIBLE);
            TextView groupDescription = (TextView)groupCapacity.findViewById(R.id.sheet_group_capacity_description);
            String descriptionText = groupCapacity_.getDescription();
            groupDescription.setVisibility(descriptionText == null ? View.GONE : View.VISIBLE);
            if (descriptionText != null) {
                groupDescription.setText(descriptionText);
            }

            TextView room = (TextView)groupCapacity.findViewById(R.id.sheet_group_capacity_room);
            // A value of -1 or below means unknown and hides the row's parent line. For example,
            // 40 shows "40 " followed by the people label.
            int mr = groupCapacity_.getMeetingsRoomsCapacity();
            ((View)room.getParent()).setVisibility(mr > -1 ? View.VISIBLE: View.GONE);
            if (mr > -1) {
                room.setText(mr + " " + resources.getString(R.string.people_s));
            }
            TextView max = (TextView)groupCapacity.findViewById(R.id.sheet_group_capacity_max);
            // The same rule holds for the maximum capacity: only values of 0 or more are shown.
            int maxCap = groupCapacity_.getMaxCapacity();
            ((View)max.getParent()).setVisibility(maxCap > -1 ? View.VISIBLE: View.GONE);
            if (maxCap > -1) {
                max.setText(maxCap + " " + resources.getString(R.string.people_s));
            }
        }
    }

    /**
     * Span for the leading label of price and period rows. Because it is a MetricAffectingSpan,
     * the bold typeface is also used when measuring text, so line breaks match the bold glyphs.
     */
    private static class RobotoBoldSpan extends MetricAffectingSpan  {
        /**
         * One opaque color parsed once and shared by every span. It replaces the text view's own
         * color inside the span.
         */
        private static int mColor = Color.parseColor("#ff444444");

        public RobotoBoldSpan() {
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Drawing and measuring both go through apply, so the typeface used for layout matches
            // the one drawn.
            apply(tp);
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            apply(p);
        }

        /**
         * Sets the bold typeface from AssetsTypeface and the fixed color on whichever paint the
         * text system passes in.
         */
        private static void apply(Paint paint) {
            paint.setTypeface(AssetsTypeface.RobotoBold.INSTANCE.getTypeface());
            paint.setColor(mColor);
        }
    }

    /**
     * Pages the sheet's photos and adds one submit page after them. Image views of destroyed pages
     * are kept for reuse by later pages.
     */
    static class PictureAdapter extends PagerAdapter {
        private final String[] mUrls;
        public PictureAdapter(String[] urls) {
            mUrls = urls;
        }
        /**
         * Image views that left the pager wait here for reuse. push and poll both work at the
         * head, so the view most recently destroyed is reused first.
         */
        private LinkedList<RequestFixedWidthImageView> mRecycle = new LinkedList<>();
        @Override
        public int getCount() {
            // One extra page at the end invites the user to submit a picture
            return Math.max(1, mUrls.length + 1);
        }
        @Override
        @SuppressWarnings("ConstantConditions")
        public Object instantiateItem(final ViewGroup container, int position) {
            Context context = container.getContext();
            // With no URLs, getCount gives 1, so position 0 is both the only page and the submit
            // page.
            if (mUrls.length == 0 || position == mUrls.length) {
                final View v = LayoutInflater.from(context).inflate(R.layout.submit_picture, container, false);
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pages do not act on their own. They forward the tap to the ViewPager,
                        // whose own listener in updateLayout decides between viewing and
                        // submitting.
                        container.performClick();
                    }
                });
                return v;
            } else {
                // A recycled view is reused when one is waiting. Otherwise a new view is built.
                RequestFixedWidthImageView recycledImageView = mRecycle.poll();
                if (recycledImageView == null) {
                    recycledImageView = new RequestFixedWidthImageView(context);
                }
                final RequestFixedWidthImageView imageView = recycledImageView;
                ViewTreeObserver vto = recycledImageView.getViewTreeObserver();
                // A null URL in the array falls back to the app's default image, so every picture
                // page shows something.
                final String url = mUrls[position] == null ? App.Images.DEFAULT.getUrl() : mUrls[position];
                // The bitmap is requested at the first pre-draw, after layout, when the view knows
                // its size. The listener then removes itself.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        imageView.setBitmapAsync(url, true, container, null, 0);
                        return true;
                    }
                });
                // The view is added at full size within the pager, and it is the object returned
                // to the pager for this position.
                container.addView(recycledImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recycledImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        container.performClick();
                    }
                });
                return recycledImageView;
            }
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof RequestFixedWidthImageView) {
                RequestFixedWidthImageView imageView = (RequestFixedWidthImageView)object;
                // The drawable is cleared before pooling, so a reused view never shows the
                // previous picture while its new bitmap loads.
                imageView.setImageDrawable(null);
                container.removeView(imageView);
                mRecycle.push(imageView);
            } else if (object instanceof View) {
                container.removeView((View)object);
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing identities tells the
            // pager which view belongs to which page.
            return view == object;
        }
    }
}
