/*
 * Shows download progress and drives both the data download and the map download through the event
 * buses. When its view is created, it posts an abort and then a start event for each side on
 * Events.MAIN, with a progress callback that updates one shared bar and text. Done and failed
 * events come back to the onEventMainThread handlers. Each handler sets the flag for its side and
 * dismisses the dialog once both flags are set; onDismiss in turn only closes and unregisters when
 * both are set. Cancel posts abort events for both sides.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.ui.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class DownloadingFragment extends DialogFragment {

    public static final String TAG = "DOWNLOADING_DIALOG";
    /**
     * One decimal place is kept for the megabyte figures.
     */
    private static final NumberFormat SIZE_FORMAT = new DecimalFormat("0.0");
    /**
     * Bytes received so far for each URL, summed on every update. It starts with the data URLs at
     * 0, and map URLs are added on their first progress report.
     */
    private Map<String, Long> mMap;
    /**
     * Sum of every expected data and map size, used as the denominator of the percentage.
     */
    private long mTotal;
    /**
     * Set by the data done and failed handlers; a failure counts as an end, the same as success.
     */
    private Boolean mDownloadFinish = false;
    /**
     * Set by the map done and failed handlers.
     */
    private Boolean mDownloadMapFinish = false;

    public DownloadingFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Downloading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        if (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                inflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }
        final View v = inflater.inflate(R.layout.fragment_downloading, container, false);

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both aborts are posted so that neither download keeps running after the dialog
                // closes.
                Events.MAIN.post(Offline.AbortDownloadEvent.INSTANCE);
                Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
                dismiss();
            }
        });

        final Bundle args = getArguments();
        final String[] urls = args.getStringArray("URLS");
        final long[] sizes = args.getLongArray("SIZES");
        final String[] mapUrls = args.getStringArray("MAP_URLS");
        final long[] mapSizes = args.getLongArray("MAP_SIZES");
        final int[] versions = args.getIntArray("MAP_VERSIONS");

        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        for (long size : mapSizes) {
            total += size;
        }

        mTotal = total;

        final TextView progressText = (TextView) v.findViewById(R.id.progress_text);
        progressText.setText(toMegaByteString(0) + " / " + toMegaByteString(mTotal) + "      0 %");

        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);

        mMap = new HashMap<>(urls.length);

        for (String url : urls) {
            mMap.put(url, 0L);
        }

        // The check on MAIN avoids registering twice if the view is created again; DATA is
        // registered together with MAIN.
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
            Events.DATA.register(this); // the failed events come on DATA
        }

        // An abort is posted before each start so any download already in progress on that side is
        // stopped first.
        Events.MAIN.post(Offline.AbortDownloadEvent.INSTANCE);
        Events.MAIN.post(new Offline.DownloadEvent(urls, sizes, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(String url, long downloaded) {
                updateProgressViews(progressText, progressBar, url, downloaded);
            }
        }));
        Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(mapUrls, mapSizes, versions, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(String url, long downloaded) {
                updateProgressViews(progressText, progressBar, url, downloaded);
            }
        }));

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog only goes away once both the data and the map downloads have ended.
        if (mDownloadMapFinish && mDownloadFinish) {
            super.onDismiss(dialog);
            // Unregistering here keeps the done and failed events arriving until both have
            // been seen.
            Events.MAIN.unregister(this);
            Events.DATA.unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Events.MAIN.isRegistered(this)) {
            Events.MAIN.unregister(this);
            Events.DATA.unregister(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The data side has ended. If the map side has also ended, the dialog is dismissed. Otherwise
     * the text is reset to 0, the status switches to the map message, and the map download is
     * aborted and posted again with a fresh callback. The next update recomputes from mMap, which
     * still holds the data bytes.
     */
    public void onEventMainThread(Offline.DownloadDoneEvent event) {
        mDownloadFinish = true;
        if (mDownloadMapFinish) {
            dismiss();
        }
        View v = getView();
        final TextView progressText = (TextView) v.findViewById(R.id.progress_text);
        progressText.setText(toMegaByteString(0) + " / " + toMegaByteString(mTotal) + "      0 %");
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);

        final Bundle args = getArguments();
        final String[] mapUrls = args.getStringArray("MAP_URLS");
        final long[] mapSizes = args.getLongArray("MAP_SIZES");
        final int[] versions = args.getIntArray("MAP_VERSIONS");
        final TextView progressStatus = (TextView) v.findViewById(R.id.progress_status);
        progressStatus.setText(R.string.downloading_offline_map);

        Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(mapUrls, mapSizes, versions, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(String url, long downloaded) {
                updateProgressViews(progressText, progressBar, url, downloaded);
            }
        }));
    }

    /**
     * Progress callbacks may run off the UI thread, so the update is posted to the activity's UI
     * thread. The activity is checked again inside the runnable because the fragment may have been
     * detached by then.
     */
    private void updateProgressViews(final TextView progressText, final ProgressBar progressBar, final String url, final long downloaded) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        mMap.put(url, downloaded);
                        long total = 0;
                        for (Long size : mMap.values()) {
                            total += size;
                        }
                        // The multiplication is done in long before the cast. For example, 1048576
                        // of 4194304 bytes gives 100 * 1048576 / 4194304 = 25, shown as "1.0 MB /
                        // 4.0 MB 25 %".
                        final int progress = (int) (100 * total / mTotal);
                        progressText.setText(toMegaByteString(total) + " / " + toMegaByteString(mTotal) + "      " + progress + " %");
                        progressBar.setProgress(progress);
                    }
                }
            });
        }
    }

    public void onEventMainThread(OfflineMap.DownloadMapFailedEvent event) {
        mDownloadMapFinish = true;
        if (mDownloadFinish) {
            dismiss();
        }
    }

    public void onEventMainThread(OfflineMap.DownloadMapDoneEvent event) {
        mDownloadMapFinish = true;
        if (mDownloadFinish) {
            dismiss();
        }
    }

    public void onEventMainThread(Offline.DownloadFailedEvent event) {
        mDownloadFinish = true;
        if (mDownloadMapFinish) {
            dismiss();
        }
    }

    /**
     * Bytes are divided by 1024 twice as floats. For example, 1572864 gives "1.5", followed by "
     * M" and the localized byte abbreviation.
     */
    private String toMegaByteString(long size) {
        return SIZE_FORMAT.format(size / 1024f / 1024f) + " M" + getResources().getString(R.string.byte_abbrev);
    }

}
