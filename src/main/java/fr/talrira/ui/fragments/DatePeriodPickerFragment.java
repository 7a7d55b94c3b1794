/*
 * Lets the user pick a date period, through preset buttons or start and end date pickers, and
 * reports it when the dialog closes. Clicks only change mStart and mEnd and dismiss; onDismiss
 * then turns those two fields into a SelectDatePeriodEvent posted on Events.MAIN, tagged with the
 * request key from the arguments. The fields use 0 for an unset bound and -1 in both for a reset,
 * and onSaveInstanceState stores them with the key so a recreated dialog resumes with the same
 * picks.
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
import android.widget.TextView;

import com.uncopt.android.ports.datetimepicker.date.DatePickerDialog;

import fr.talrira.core.Events;
import fr.talrira.core.formatters.Dates;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.EventTextView;

import java.util.Calendar;
import java.util.Date;

public class DatePeriodPickerFragment extends DialogFragment {

    public static final String TAG = "DATE_PERIOD_FACET_DIALOG";

    /**
     * Request key echoed back in the event. Bounds are epoch milliseconds: 0 means unset, -1 in
     * both means reset.
     */
    private String mRequestKey = null;
    private long mStart = 0L;
    private long mEnd = 0L;

    public DatePeriodPickerFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_DatePeriodPicker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // A plain ContextWrapper is unwrapped to its base context, which is cast to Activity for
        // inflating; any other non-Activity context throws.
        if (context instanceof Activity) {
            // inflater is ok as-is.
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from((Activity) baseContext);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        // The bundle must hold REQUEST_KEY; start and end are optional and default to 0, unset.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        mRequestKey = savedInstanceState.getString("REQUEST_KEY");
        mStart = savedInstanceState.getLong("START_TIME", 0L);
        mEnd = savedInstanceState.getLong("END_TIME", 0L);
        final View view = inflater.inflate(R.layout.fragment_period, container, false);

        view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 in both fields makes onDismiss post a period of 0 to 0, whereas cancel posts
                // nothing.
                mStart = mEnd = -1;
                dismiss();
            }
        });

        view.findViewById(R.id.today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bounds equal now; onDismiss posts that as a single-instant period.
                mStart = mEnd = System.currentTimeMillis();
                dismiss();
            }
        });

        view.findViewById(R.id.tomorrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start is midnight of the next day and end one millisecond before the midnight
                // after; e.g. on the 10th this gives 00:00:00.000 to 23:59:59.999 on the 11th.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                mStart = cal.getTimeInMillis();
                mEnd = mStart + 86400000L - 1L;
                dismiss();
            }
        });

        view.findViewById(R.id.this_week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends on the Sunday of the calendar's current week at the current time of day,
                // moved on a week if that is already past, so the end is never before the start.
                mStart = System.currentTimeMillis();
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                if (cal.getTimeInMillis() < mStart) {
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                }
                mEnd = cal.getTimeInMillis();
                dismiss();
            }
        });

        view.findViewById(R.id.this_week_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start is Saturday of the current week at the current time of day, or next week's
                // Saturday if that is past; end is the same time one day later.
                final long now = System.currentTimeMillis();
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                if (cal.getTimeInMillis() < now) {
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                }
                mStart = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                mEnd = cal.getTimeInMillis();
                dismiss();
            }
        });

        final TextView fromTextView = (TextView) view.findViewById(R.id.from_text);
        // Only bounds above 0 are shown; unset or reset ones leave the field's text as laid out.
        if (mStart > 0L) {
            fromTextView.setText(Dates.format2(getResources(), mStart));
        }
        final TextView toTextView = (TextView) view.findViewById(R.id.to_text);
        if (mEnd > 0L) {
            toTextView.setText(Dates.format2(getResources(), mEnd));
        }
        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current bound, or on today when unset. The chosen day
                // keeps the current time of day, since only year, month and day are set.
                Calendar cal = Calendar.getInstance();
                if (mStart > 0L) {
                    cal.setTime(new Date(mStart));
                }
                DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        mStart = cal.getTime().getTime();
                        fromTextView.setText(Dates.format2(getResources(), mStart));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)
                ).show(getChildFragmentManager(), "DATE_PICKER");
            }
        });

        toTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                if (mEnd > 0L) {
                    cal.setTime(new Date(mEnd));
                }
                DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        mEnd = cal.getTime().getTime();
                        toTextView.setText(Dates.format2(getResources(), mEnd));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)
                ).show(getChildFragmentManager(), "DATE_PICKER");
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both bounds makes onDismiss post no event at all.
                mStart = mEnd = 0L;
                dismiss();
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK keeps whatever the fields hold; onDismiss reports it.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated dialog reads the same key and picks back in onCreateView instead of
        // the arguments.
        outState.putString("REQUEST_KEY", mRequestKey);
        outState.putLong("START_TIME", mStart);
        outState.putLong("END_TIME", mEnd);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isAdded()) {
            // Dismissed with its fragment, as when the activity is recreated: the recreated picker
            // keeps the picks from the saved state and posts them when it closes.
        } else if (mStart == -1L && mEnd == -1L) {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, 0L, 0L));
        } else if (mStart > 0L && mEnd > 0L) {
            // Bounds picked in either order are sorted; e.g. start on the 20th and end on the 10th
            // posts the 10th to the 20th.
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, Math.min(mStart, mEnd), Math.max(mStart, mEnd)));
        } else if (mStart > 0L) {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, mStart, 0L));
        } else if (mEnd > 0L) {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, 0L, mEnd));
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Result of the dialog: start and end in epoch milliseconds, 0 for an open side, and the
     * caller's request key returned by getKey.
     */
    public static class SelectDatePeriodEvent implements EventTextView.Event {

        private final String mRequestKey;
        public final long start;
        public final long end;

        public SelectDatePeriodEvent(String requestKey, long start, long end) {
            this.mRequestKey = requestKey;
            this.start = start;
            this.end = end;
        }

        @Override
        public String getKey() {
            return mRequestKey;
        }
    }
}
