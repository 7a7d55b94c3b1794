/*
 * Converts between "yyyy-MM-dd" strings, epoch milliseconds and Date values, and turns single
 * dates and date ranges into localized labels such as today, tomorrow, this week or from one date
 * until another. Day comparisons go through days(), which formats a timestamp to its local
 * calendar date, parses it back and divides by the length of a day, so any two instants on the
 * same local day give the same number. The private range formatter moves both ends to local
 * midnight and then walks a decision tree against today's day number. The public range overloads
 * only choose advanceOnly and whether the plain or the "_2" string resources are used.
 */
package fr.talrira.core.formatters;

import android.content.Context;
import android.content.res.Resources;

import fr.talrira.core.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Dates {
    
    /**
     * Canonical date string used by every conversion here; it parses and formats in the default
     * time zone, which is what makes days() count local days.
     */
    private static final DateFormat SQL_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Full month name followed by the year, in the default locale.
     */
    private static final DateFormat NO_DAY_FORMAT = new SimpleDateFormat("MMMM yyyy");
    
    /**
     * 24 × 60 × 60 × 1000. Local midnights divided by this give consecutive integers for
     * consecutive days, because the same offset truncation applies to every date in a zone.
     */
    private static final int MILLIS_IN_A_DAY = 86400000;
    
    /**
     * Any failure while parsing gives 0, which the rest of the class treats as "no date".
     */
    public static long longValue(String value) {
        try {
            return SQL_FORMAT.parse(value).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Gives null on failure. Inside this class it is only fed strings made by format(long), so the
     * later getTime() calls do not see null.
     */
    public static Date dateValue(String value) {
        try {
            return SQL_FORMAT.parse(value);
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String format(Date date) {
        return SQL_FORMAT.format(date);
    }
    
    /**
     * 0 is the "no date" value returned by longValue, so it is rejected here instead of being
     * formatted as the epoch day.
     */
    public static String format(long value) {
        if (value == 0) {
            throw new IllegalArgumentException();
        }
        return SQL_FORMAT.format(new Date(value));
    }
    
    /**
     * The month name is built from the pattern above and then has its first character upper-cased,
     * because some locales return month names in lower case.
     */
    public static String formatMonthAndYear(Date dateTime) {
        String str = NO_DAY_FORMAT.format(dateTime);
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    /**
     * Follows the device's medium date setting instead of the app's own pattern resources.
     */
    public static String format(Context context, Date dateTime) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(dateTime);
    }
    
    /**
     * Compares day numbers, not instants: any time later today gives TODAY, any time tomorrow
     * gives TOMORROW, and every other day, past or future, gives the on_date text with the year. A
     * value of 0 or less passes through days() unchanged, so it never matches today.
     */
    public static String format(Resources res, long milliseconds) {
        DateFormat format = getMediumDateFormat(res, true);
        
        long daysFromDate = days(milliseconds);
        // Today's day number: the current time is reduced to its local date string and parsed back
        // to local midnight before dividing.
        long daysFromToday = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;
        
        if (daysFromDate == daysFromToday) {
            return res.getString(R.string.today).toUpperCase();
        }
        if (daysFromDate == daysFromToday + 1) {
            return res.getString(R.string.tomorrow).toUpperCase();
        }
        return res.getString(R.string.on_date, format.format(new Date(milliseconds)));
    }

    /**
     * Same day matching as format(Resources, long), but days other than today and tomorrow come
     * back as the bare date with its year, without the on_date wrapper.
     */
    public static String format2(Resources res, long milliseconds) {
        DateFormat format = getMediumDateFormat(res, true);

        long daysFromDate = days(milliseconds);
        long daysFromToday = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

        if (daysFromDate == daysFromToday) {
            return res.getString(R.string.today).toUpperCase();
        }
        if (daysFromDate == daysFromToday + 1) {
            return res.getString(R.string.tomorrow).toUpperCase();
        }
        return format.format(new Date(milliseconds));
    }

    /**
     * Both values must be positive, because 0 means "no date" and days() would otherwise compare
     * raw values.
     */
    public static boolean isSameDay(long milliseconds1, long milliseconds2) {
        return milliseconds1 > 0 && milliseconds2 > 0 && days(milliseconds1) == days(milliseconds2);
    }

    /**
     * Past start dates are ignored (advanceOnly) and the plain, "from"-style strings are used.
     */
    public static String format(Resources res, long startDate, long endDate) {
        return format(res, startDate, endDate, true);
    }

    /**
     * Same as above but with the "_2" string variants; those variants are paired with the date
     * pattern that includes the year.
     */
    public static String format2(Resources res, long startDate, long endDate) {
        return format(res, startDate, endDate, true, false);
    }

    public static String format(Resources res, long startDate, long endDate, boolean advanceOnly) {
        return  format(res, startDate, endDate, advanceOnly, true);
    }
    
    /**
     * Non-positive values are returned as they are, so callers can test "> 0" for a missing date.
     * For example, an instant at 08:00 and one at 18:30 on the same local day both round-trip to
     * the same midnight and so give the same day number.
     */
    private static long days(long milliseconds) {
        return milliseconds > 0 ? dateValue(format(milliseconds)).getTime() / MILLIS_IN_A_DAY :
                milliseconds;
    }

    /**
     * True only for exactly the first and last day of the current year. The check compares
     * formatted strings, so the time of day is ignored and a full range in any other year does not
     * match.
     */
    private static boolean allYear(long startDate, long endDate) {
        if (startDate > 0 && endDate > 0) {
            String year = format(System.currentTimeMillis()).substring(0, 4);
            return format(startDate).equals(year + "-01-01") && format(endDate).
                    equals(year + "-12-31");
        }
        return false;
    }

    /**
     * Returns null when no branch applies: the start is missing (or in the past with advanceOnly)
     * and the end is missing or before today.
     */
    private static String format(Resources res, long startDate, long endDate, boolean advanceOnly,
            boolean from) {

        // Checked on the raw values, before the time of day is cleared.
        if (allYear(startDate, endDate)) {
            return res.getString(R.string.all_year);
        }

        // Fix hours
        Calendar cal = Calendar.getInstance();
        // Both ends are moved to local 00:00:00.000 because the weekend and week checks below
        // compare raw milliseconds with calendar values built at midnight; without this they could
        // never be equal.
        cal.setTime(new Date(startDate));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        startDate = cal.getTimeInMillis();
        cal.setTime(new Date(endDate));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        endDate = cal.getTimeInMillis();

        long daysFromStart = days(startDate);
        long daysFromEnd = days(endDate);
        long daysFromToday = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

        // The start is used when it exists and is either today or later, or advanceOnly is off. A
        // range that has already started, with advanceOnly set, falls through to the "until"
        // branch below.
        if (daysFromStart > 0 && !(daysFromStart < daysFromToday && advanceOnly)) {
            if (daysFromEnd > 0) {
                // A range starting today is shown as TODAY, as "from today until tomorrow", as
                // this week, or as "from today until <end>".
                if (daysFromStart == daysFromToday) {
                    if (daysFromEnd == daysFromToday) {
                        return res.getString(R.string.today).toUpperCase();
                    }
                    if (daysFromEnd == daysFromToday + 1) {
                        return res.getString(from ? R.string.from_today_until_tomorrow : R.string.from_today_until_tomorrow_2);
                    }
                    if (isThisWeek(startDate, endDate)) {
                        return res.getString(R.string.this_week);
                    }
                    // The "from" strings get the pattern without the year and the "_2" strings get
                    // the one with the year.
                    DateFormat format = getMediumDateFormat(res, !from);
                    return res.getString(from ? R.string.from_today_until_date : R.string.from_today_until_date_2, format.format(new Date(endDate)));
                }
                if (daysFromStart == daysFromToday + 1) {
                    if (daysFromEnd == daysFromToday + 1) {
                        return res.getString(R.string.tomorrow).toUpperCase();
                    }
                    DateFormat format = getMediumDateFormat(res, !from);
                    return res.getString(from ? R.string.from_tomorrow_until_date : R.string.from_tomorrow_until_date_2, format.format(new Date(endDate)));
                }
                DateFormat format = getMediumDateFormat(res, !from);
                // A single day after tomorrow is shown as one date.
                if (daysFromStart == daysFromEnd) {
                    return res.getString(from ? R.string.on_date : R.string.on_date_2, format.format(new Date(startDate)));
                }
                // Builds the current week's first day at midnight, then adds five days. With
                // Monday as the first day, that is Saturday, and the next day is Sunday.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek()); // First day of the week
                calendar.add(Calendar.DATE, 5); // Add five days
                // Matches only when the range runs exactly from that fifth-day-offset date to the
                // one after it within the current week. A later weekend falls through to the plain
                // date range.
                if (startDate == calendar.getTimeInMillis()) {
                    calendar.add(Calendar.DATE, 1); // Add one day
                    if (endDate == calendar.getTimeInMillis()) {
                        return res.getString(R.string.this_weekend);
                    }
                }
                return res.getString(from ? R.string.from_date_until_date : R.string.from_date_until_date_2, format.format(new Date(startDate)), format.format(new Date(endDate)));
            } else {
                if (daysFromStart == daysFromToday) {
                    return res.getString(from ? R.string.from_today : R.string.from_today_2);
                }
                if (daysFromStart == daysFromToday + 1) {
                    return res.getString(from ? R.string.from_tomorrow : R.string.from_tomorrow_2);
                }
                DateFormat format = getMediumDateFormat(res, !from);
                return res.getString(from ? R.string.from_date : R.string.from_date_2, format.format(new Date(startDate)));
            }
        } else if (daysFromEnd > 0 && daysFromEnd >= daysFromToday) {
            if (daysFromEnd == daysFromToday) {
                return res.getString(from ? R.string.until_today : R.string.until_today_2);
            }
            if (daysFromEnd == daysFromToday + 1) {
                return res.getString(from ? R.string.until_tomorrow : R.string.until_tomorrow_2);
            }
            // Reached with a start that has been dropped or is in the past. It still counts as
            // this week when the start is exactly the week's first day and the end is its last
            // day.
            if (isThisWeek(startDate, endDate)) {
                return res.getString(R.string.this_week);
            }
            DateFormat format = getMediumDateFormat(res, !from);
            return res.getString(from ? R.string.until_date : R.string.until_date_2, format.format(new Date(endDate)));
        }
        // Both bounds are unusable, and callers must handle the null result.
        return null;
    }

    /**
     * True when the range ends on the last day of the current week (first day plus six, at
     * midnight) and starts either today or on the week's first day. The start is tested by day
     * number for today and by raw milliseconds for the first day, so it must already be normalized
     * to midnight.
     */
    private static boolean isThisWeek(long startDate, long endDate) {
        long daysFromStart = days(startDate);
        long daysFromToday = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.clear(Calendar.MINUTE);
        now.clear(Calendar.SECOND);
        now.clear(Calendar.MILLISECOND);
        now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek()); // First day of the week
        long startWeek = now.getTimeInMillis();
        now.add(Calendar.DATE, 6);
        long endWeek = now.getTimeInMillis();
        return (daysFromStart == daysFromToday || startDate == startWeek) && endDate == endWeek;
    }

    /**
     * A new formatter is built on every call from a pattern string resource, and the flag chooses
     * the pattern that includes the year.
     */
    private static DateFormat getMediumDateFormat(Resources res, boolean year) {
        return new SimpleDateFormat(res.getString(year ? R.string.medium_date_format_with_year : R.string.medium_date_format));
    }
}
