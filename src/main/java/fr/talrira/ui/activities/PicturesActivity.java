package fr.talrira.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AttachDetachZoomImageView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.RobotoBoldCondensedTextView;
import fr.talrira.ui.widgets.RobotoRegularCondensedTextView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

public class PicturesActivity extends AbstractActivity {

    private String[] mUrls = new String[0];
    private String[] mNames = new String[0];
    private String[] mCopyrights = new String[0];
    /**
     * When both mFullId and mItemName are non-null, the submit page and the submit link are
     * enabled.
     */
    private String mFullId = null;
    private String mItemName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (null != intent && intent.hasExtra("URLS")) {
            String[] urls = intent.getStringArrayExtra("URLS");

            // A missing URL array becomes an empty one, so the length checks below never meet
            // null.
            if (null == urls) {
                mUrls = new String[0];
            } else {
                mUrls = urls;
            }

            String[] names = intent.getStringArrayExtra("NAMES");

            if (null == names) {
                // With no names supplied, the array is sized to the URLs so the adapter can index
                // it safely. A null entry means no title is shown.
                mNames = new String[mUrls.length];

                for (int i = 0; i < mNames.length; i++) {
                    mNames[i] = null;
                }
            } else {
                mNames = names;
            }

            String[] copyrights = intent.getStringArrayExtra("COPYRIGHTS");

            if (null == copyrights) {
                mCopyrights = new String[mUrls.length];

                for (int i = 0; i < mCopyrights.length; i++) {
                    mCopyrights[i] = null;
                }
            } else {
                mCopyrights = copyrights;
            }
        } else if (null == savedInstanceState) {
            mUrls = new String[0];
        } else {
            String[] urls = savedInstanceState.getStringArray("URLS");
            String[] names = savedInstanceState.getStringArray("NAMES");
            String[] copyrights = savedInstanceState.getStringArray("COPYRIGHTS");

            mUrls = urls;
            mNames = names;
            mCopyrights = copyrights;
        }

        // Identifiers from the intent win, and both must be present. Otherwise they are read from
        // saved state, where a missing key yields null.
        if (null != intent && intent.hasExtra("FULLID") && intent.hasExtra("REFERENCE")) {
            mFullId = intent.getStringExtra("FULLID");
            mItemName = intent.getStringExtra("REFERENCE");
        } else if (null != savedInstanceState) {
            mFullId = savedInstanceState.getString("FULLID", null);
            mItemName = savedInstanceState.getString("REFERENCE", null);
        }

        // The activity closes when there is nothing to show. Zero URLs with both identifiers set
        // still opens, with a single submit page.
        if (0 == mUrls.length && (null == mFullId || null == mItemName)) {
            finish();
            return;
        }

        setContentView(R.layout.pictures);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys match the saved-state branch above, which is used when the intent has no URLS
        // extra.
        savedInstanceState.putStringArray("URLS", mUrls);
        savedInstanceState.putStringArray("NAMES", mNames);
        savedInstanceState.putStringArray("COPYRIGHTS", mCopyrights);
    }

    /**
     * An image view that loads its bitmap from the web. The request starts in onAttached and is
     * cancelled in onDetached, and results arrive as BitmapEvent on the image event bus.
     */
    private static class ZoomView extends AttachDetachZoomImageView {

        private String mUrl = null;
        /**
         * 0 means no request is pending.
         */
        private int mRequestId = 0;
        private int mW;
        private int mH;

        public ZoomView(Context context, String url, int w, int h) {
            super(context);

            mUrl = url;
            mW = w;
            mH = h;
        }

        @Override
        protected void onAttached() {
            // The guard prevents a second request while one is pending. Because a result sets mUrl
            // to null, a view that already got its result never fetches again.
            if (0 == mRequestId && null != mUrl) {
                // Registering before requesting ensures the result event cannot arrive before this
                // view is subscribed.
                Events.IMAGE.register(this);

                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, mW, mH, false);
            }
        }

        @Override
        protected void onDetached() {
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;

            Events.IMAGE.unregister(this);
        }

        public void onEventMainThread(Requests.BitmapEvent event) {
            // Every registered view receives every bitmap result, so the id comparison drops
            // results that belong to other requests.
            if (event.requestId == mRequestId) {
                mUrl = null;
                mRequestId = 0;

                Events.IMAGE.unregister(this);

                // A loaded bitmap is scaled down to fit the view. On failure the loading animation
                // is removed and the view is left empty.
                if (event.success) {
                    setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    setImageBitmap(event.bitmap);
                } else {
                    setScaleType(ImageView.ScaleType.CENTER);

                    setImageDrawable(null);
                }
            }
        }

    }

    /**
     * This fragment must be hosted by PicturesActivity, because it casts getActivity() and reads
     * the activity's arrays and identifiers directly.
     */
    public static class PicturesFragment extends Fragment {

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            PicturesActivity activity = (PicturesActivity) getActivity();

            final String fullId = activity.mFullId;
            final String itemName = activity.mItemName;
            final boolean addSubmitPage = (null != fullId && null != itemName);

            View view = inflater.inflate(R.layout.fragment_pictures, container, false);

            ViewPager photoPager = (ViewPager) view.findViewById(R.id.photo_pager);

            final String[] urls = activity.mUrls;
            final String[] names = activity.mNames;
            final String[] copyrights = activity.mCopyrights;

            photoPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    // The submit page is added after the last picture. For example, 3 URLs with
                    // both identifiers give a count of 4, and position 3 becomes the
                    // SubmitFragment.
                    if (addSubmitPage && position == urls.length) {
                        Fragment fragment = new SubmitFragment();

                        Bundle arguments = new Bundle();

                        arguments.putString("FULLID", fullId);
                        arguments.putString("REFERENCE", itemName);

                        fragment.setArguments(arguments);

                        return fragment;
                    } else {
                        Fragment fragment = new PictureFragment();

                        Bundle arguments = new Bundle();

                        // When the URL array is empty, the app's default image URL is used instead
                        // of indexing into it.
                        arguments.putString("URL", (urls.length == 0) ? App.Images.DEFAULT.getUrl() : urls[position]);

                        String name = names[position];

                        if (null != name && 0 < name.length()) {
                            arguments.putString("NAME", name);
                        }

                        String copyright = copyrights[position];

                        if (null != copyright && 0 < copyright.length()) {
                            arguments.putString("COPYRIGHT", copyright);
                        }

                        arguments.putString("FULLID", fullId);
                        arguments.putString("REFERENCE", itemName);

                        fragment.setArguments(arguments);

                        return fragment;
                    }
                }

                @Override
                public int getCount() {
                    // One page per URL, plus one for the submit page when it is enabled.
                    return urls.length + (addSubmitPage ? 1 : 0);
                }

            });

            ViewPagerIndicator photoPagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.photo_pager_indicator);

            photoPagerIndicator.setColor(Color.GRAY);

            photoPagerIndicator.attach(photoPager);

            // Desabling indicator because too long to display
            photoPagerIndicator.setVisibility((urls.length > 20) ? View.GONE : View.VISIBLE);

            return view;
        }

    }

    public static class PictureFragment extends Fragment {

        @SuppressWarnings({"deprecation", "unchecked"})
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context context = inflater.getContext();

            Bundle arguments = getArguments();

            final String fullId = arguments.getString("FULLID");
            final String itemName = arguments.getString("REFERENCE");
            final String url = arguments.getString("URL");
            String name = arguments.getString("NAME");
            String copyright = arguments.getString("COPYRIGHT");

            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();

            // Width plus height is passed as both size bounds of the request. For example, a 1080
            // by 1920 screen gives 3000 for each.
            int maxSize = metrics.widthPixels + metrics.heightPixels;

            ZoomView zoomView = new ZoomView(context, url, maxSize, maxSize);
            zoomView.setScaleType(ImageView.ScaleType.CENTER);

            // The animated loading drawable stays in place until ZoomView receives its result.
            Drawable loading = resources.getDrawable(R.drawable.ic_loading_anim);

            try {
                // Reflection sets a 60 frame duration only when the drawable's class declares
                // setFramesDuration(int). Any failure is ignored, and the drawable keeps its
                // default timing.
                Method setFramesDuration = loading.getClass().getDeclaredMethod("setFramesDuration", Integer.TYPE);

                setFramesDuration.invoke(loading, 60);
            } catch (Exception ignored) {
            }

            zoomView.setImageDrawable(loading);
            // setVisible(true, true) restarts the animation from its first frame.
            loading.setVisible(true, true);

            RelativeLayout layout = new RelativeLayout(context);

            layout.addView(zoomView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            if (null != copyright) {
                TextView textView = new RobotoRegularCondensedTextView(context);

                textView.setId(R.id.text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
                textView.setTextColor(Color.BLACK);
                textView.setShadowLayer(metrics.density * 2.0F, 0, 0, Color.WHITE);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(3);

                // Horizontal padding equals the action bar height, and vertical padding is one
                // twelfth of it. For example, 96 px gives 8 px top and bottom.
                int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);

                textView.setPadding(padding, padding / 12, padding, padding / 12);
                textView.setText(copyright);
                textView.setGravity(Gravity.CENTER);
                // The 0x44 alpha makes the light gray band mostly transparent over the picture.
                // The white shadow keeps the black text readable.
                textView.setBackgroundColor(0x44F4F4F4);

                RelativeLayout.LayoutParams report = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                report.setMargins(0, padding, 0, padding);
                report.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                report.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.addView(textView, report);
            }

            if (null != name) {
                TextView textView = new RobotoBoldCondensedTextView(context);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
                textView.setTextColor(Color.BLACK);
                textView.setShadowLayer(metrics.density * 2.0F, 0, 0, Color.WHITE);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(3);

                int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);

                textView.setPadding(padding, padding / 12, padding, padding / 12);
                textView.setText(name);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundColor(0x44F4F4F4);

                RelativeLayout.LayoutParams report = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                report.setMargins(0, padding, 0, padding);
                report.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                report.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.addView(textView, report);
            }

            TextView textView = new RobotoBoldCondensedTextView(context);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
            textView.setTextColor(Color.BLACK);
            textView.setShadowLayer(metrics.density, 0, 0, Color.WHITE);
            textView.setSingleLine();

            // The submit link uses a quarter of the action bar height as padding on all sides.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height) / 4;

            textView.setPadding(padding, padding, padding, padding);

            SpannableString submitPicture = new SpannableString(resources.getString(R.string.submit_picture));

            submitPicture.setSpan(new UnderlineSpan(), 0, submitPicture.length(), 0);
            textView.setText(submitPicture);
            textView.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams report = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            report.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            report.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            layout.addView(textView, report);

            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Connectivity is checked when the link is clicked, not when the page is
                    // built. When offline, a toast appears instead.
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                        Intent intent = new Intent(context, SubmitPictureActivity.class);

                        intent.putExtra("FULLID", fullId);
                        intent.putExtra("REFERENCE", itemName);

                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }

            });

            // The link is built on every page but shown only when both identifiers are set, the
            // same condition that adds the submit page.
            textView.setVisibility((null == fullId || null == itemName) ? View.GONE : View.VISIBLE);

            return layout;
        }

        @Override
        public void onDestroyView() {
            View view = getView();

            if (view instanceof RequestFixedWidthImageView) {
                ((RequestFixedWidthImageView) view).setImageDrawable(null);
            }

            super.onDestroyView();
        }

    }

    /**
     * A full pager page whose whole view acts as the submit control. The click behaves exactly
     * like PictureFragment's submit link, and both identifiers are passed on from the arguments.
     */
    public static class SubmitFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context context = inflater.getContext();

            Bundle arguments = getArguments();

            final String fullId = arguments.getString("FULLID");
            final String itemName = arguments.getString("REFERENCE");

            View view = inflater.inflate(R.layout.submit_picture, container, false);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Starting SubmitPictureActivity requires a connection; when offline the user
                    // gets the internet-required toast.
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                        Intent intent = new Intent(context, SubmitPictureActivity.class);

                        intent.putExtra("FULLID", fullId);
                        intent.putExtra("REFERENCE", itemName);

                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }

            });

            return view;
        }

    }

}
