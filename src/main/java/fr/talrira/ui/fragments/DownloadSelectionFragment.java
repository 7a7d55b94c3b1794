/*
 * Lets the user choose which sources to download before DownloadingFragment starts. The sources
 * are the current main source followed by each zone label. The arguments hold flat arrays of data
 * files (URLS, SIZES) and map files (MAP_URLS, MAP_SIZES, MAP_VERSIONS). For each source they also
 * hold START_ and END_ (a half-open range into the data arrays) and MAP_ (an index into the map
 * arrays), with -1 meaning absent. Each source with something to fetch gets a row showing its size
 * and a switch, and the switch state is saved as UPDATE_ in preferences. Confirm filters the
 * arrays down to the selected sources and opens the downloading dialog with them.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

import java.util.HashMap;
import java.util.Map;

public class DownloadSelectionFragment extends DialogFragment {

    public static final String TAG = "DOWNLOAD_SELECTION_DIALOG";

    public DownloadSelectionFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_SelectDownload);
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
        final View v = inflater.inflate(R.layout.fragment_select_download, container, false);
        // Container the per-source rows are added to, in source order.
        final ViewGroup select = (ViewGroup) v.findViewById(R.id.selection);

        final Bundle args = getArguments();
        final String[] urls = args.getStringArray("URLS");
        final long[] sizes = args.getLongArray("SIZES");
        final long[] mapSizes = args.getLongArray("MAP_SIZES");
        final SideMenu.Zone[] zones = App.Sources.ZONES.get();
        final String main = App.get().getSource();
        // Slot 0 holds the main source and the zone labels follow in zone order. This order sets
        // both the row order and the order of entries in the filtered arrays.
        final String[] sources = new String[zones.length + 1];
        sources[0] = main;
        int id = 0;
        for (SideMenu.Zone zone : zones) {
            final String s = zone.label;
            sources[++id] = s;
        }

        final Resources resources = getResources();
        final int mainColor = App.Colors.MAIN.getColor(main);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only sources that got a row are put here. The confirm handler treats a missing key as
        // "not downloadable" and skips it.
        final Map<String, FrameLayout> switchMap = new HashMap<>(8);

        for (final String source : sources) {
            int start = args.getInt("START_" + source, -1);
            int end = args.getInt("END_" + source, -1);
            int map = args.getInt("MAP_" + source, -1);
            // A row is shown when the data range is non-empty or a map index exists. With START_ 3
            // and END_ 5 the source owns data entries 3 and 4; with both at -1 and no map, the
            // source is left out.
            if (end > start || map != -1) {
                final View inSelect = inflater.inflate(R.layout.select_download, select, false);
                final TextView textView = (TextView) inSelect.findViewById(R.id.name);
                final SideMenu.Zone zone = App.Sources.ZONES.get(source);
                // When the zone lookup returns null, the row takes the global zone name instead of
                // a zone name.
                textView.setText(zone == null ? App.Sources.ZONES.getGlobalZoneName() : zone.name);
                long size = 0;
                // The row size is the sum of the source's slice of SIZES plus its map size. For
                // example, with SIZES [10, 20, 30, 40], start 1, end 3 and MAP_SIZES[0] = 5, the
                // total is 20 + 30 + 5 = 55. This loop advances start itself.
                for (; start < end; ++start) {
                    size += sizes[start];
                }
                if (map != -1) {
                    size += mapSizes[map];
                }

                final TextView sizeView = (TextView) inSelect.findViewById(R.id.size);
                sizeView.setText(Sizes.format(resources, size));

                final FrameLayout download = (FrameLayout) inSelect.findViewById(R.id.download_switch);

                switchMap.put(source, download);
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling flips the selected state. Selected rows show at full opacity
                        // with the switch background tinted in the main color (SRC_ATOP) and the
                        // knob at the right. Unselected rows show at half opacity with the filter
                        // cleared and the knob at the left.
                        final boolean select = !download.isSelected();
                        download.setSelected(select);
                        final Drawable background = download.getBackground();
                        textView.setAlpha(select ? 1.0f : 0.5f);
                        sizeView.setAlpha(select ? 1.0f : 0.5f);
                        background.setColorFilter(select ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                        download.setForegroundGravity(select ? Gravity.RIGHT : Gravity.LEFT);
                        // The choice is saved per source, so the switches start in the same state
                        // the next time this dialog opens.
                        preferences.edit().putBoolean("UPDATE_" + source, select).apply();
                    }
                });

                // The current source is always downloaded and its switch cannot be toggled.
                if (main.equals(source)) {
                    // The click runs once before the listener is removed, which applies the
                    // selected look and stores UPDATE_ as true for the main source; afterwards
                    // taps do nothing.
                    download.performClick();
                    download.setOnClickListener(null);
                    download.setAlpha(0.5f);
                    inSelect.setBackgroundColor(App.Colors.ALTERNATE.getColor(main));
                } else {
                    // An unsaved choice defaults to true, so new sources start selected.
                    // performClick toggles, so this relies on the inflated switch starting
                    // unselected.
                    if (preferences.getBoolean("UPDATE_" + source, true)) {
                        download.performClick();
                    }
                }

                select.addView(inSelect);
            }
        }

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep only the data and map entries of the selected sources.
                final Bundle args = DownloadSelectionFragment.this.getArguments();
                final String[] urls = args.getStringArray("URLS");
                final long[] sizes = args.getLongArray("SIZES");
                // The new arrays must be sized before copying. This first pass counts the data
                // entries of the selected sources, and the next pass fills them.
                int size = 0;
                for (String source : sources) {
                    final FrameLayout download = switchMap.get(source);
                    if (download != null && download.isSelected()) {
                        int start = args.getInt("START_" + source, -1);
                        int end = args.getInt("END_" + source, -1);
                        if (start != -1 && end != -1 && start != end) {
                            size += end - start;
                        }
                    }
                }
                final String[] newUrls = new String[size];
                final long[] newSizes = new long[size];
                int id = 0;
                for (String source : sources) {
                    final FrameLayout download = switchMap.get(source);
                    if (download != null && download.isSelected()) {
                        int start = args.getInt("START_" + source, -1);
                        int end = args.getInt("END_" + source, -1);
                        int toCopy = end - start;
                        if (toCopy > 0 && start != -1 && end != -1) {
                            // Selected slices are packed one after another in source order. For
                            // example, if main owns [0,2), a deselected zone owns [2,5) and a
                            // selected zone owns [5,6), the result holds the entries at indices 0,
                            // 1 and 5.
                            System.arraycopy(urls, start, newUrls, id, toCopy);
                            System.arraycopy(sizes, start, newSizes, id, toCopy);
                            id += toCopy;
                        }
                    }
                }

                // The filtered arrays replace the originals in this fragment's own arguments
                // bundle, which is then handed on. The START_, END_ and MAP_ keys are left
                // unchanged and still refer to the unfiltered positions.
                args.putStringArray("URLS", newUrls);
                args.putLongArray("SIZES", newSizes);

                final String[] mapUrls = args.getStringArray("MAP_URLS");
                final long[] mapSizes = args.getLongArray("MAP_SIZES");
                final int[] versions = args.getIntArray("MAP_VERSIONS");
                // Maps are filtered in the same way: count the selected sources that have a map,
                // then copy URL, size and version together so the three arrays stay aligned by
                // index.
                int mapLength = 0;
                for (String source : sources) {
                    final FrameLayout download = switchMap.get(source);
                    if (download != null && download.isSelected()) {
                        int map = args.getInt("MAP_" + source, -1);
                        if (map != -1) {
                            mapLength++;
                        }
                    }
                }

                final String[] newMapUrls = new String[mapLength];
                final long[] newMapSizes = new long[mapLength];
                final int[] newMapVersions = new int[mapLength];
                id = 0;
                for (String source : sources) {
                    final FrameLayout download = switchMap.get(source);
                    if (download != null && download.isSelected()) {
                        final int map = args.getInt("MAP_" + source, -1);
                        if (map != -1) {
                            newMapUrls[id] = mapUrls[map];
                            newMapSizes[id] = mapSizes[map];
                            newMapVersions[id] = versions[map];
                            ++id;
                        }
                    }
                }

                args.putStringArray("MAP_URLS", newMapUrls);
                args.putLongArray("MAP_SIZES", newMapSizes);
                args.putIntArray("MAP_VERSIONS", newMapVersions);

                final DialogFragment downloadingFragment = new DownloadingFragment();
                // DownloadingFragment receives only the selected entries.
                downloadingFragment.setArguments(args);
                downloadingFragment.show(getFragmentManager(), DownloadingFragment.TAG);
                dismiss();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back and outside touches are ignored, so the user must cancel or confirm.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

}
