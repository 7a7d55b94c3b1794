package fr.talrira.core.formatters;

import fr.talrira.core.App;
import fr.talrira.core.R;

public class Times {

    /**
     * duration is in minutes. 45 gives "45 min", 120 gives "2 <hour>" and 90 gives "1 <hour> 30".
     */
    public static String formatDuration(int duration) {
        int hours = duration / 60;
        int minutes = duration % 60;
        
        if (hours == 0) {
            return minutes + " min";
        }
        if (minutes == 0) {
            return hours + " " + App.get().getString(R.string.hour);
        }
        return hours + " " + App.get().getString(R.string.hour) + " " + minutes;
    }

    /**
     * Above 48 hours, the count is whole days (two or more), so 3000 minutes (50 hours)
     * gives "2 <days>". Otherwise minutes round down to a multiple of 15, so 100 gives "1 <hour> 30
     * mins".
     */
    public static String formatDurationRound(int duration) {
        int hours = duration / 60;
        int minutes = duration % 60;

        if (hours == 0) {
            return minutes + " min";
        }
        if (minutes == 0) {
            if (hours > 24 * 2) {
                int days = hours / 24;
                return days + " " + App.get().getString(R.string.days);
            }
            return hours + " " + App.get().getString(R.string.hour);
        }
        if (hours > 24 * 2) {
            int days = hours / 24;
            return days + " " + App.get().getString(R.string.days);
        }
        return hours + " " + App.get().getString(R.string.hour) + " " + (minutes / 15 * 15) + " mins";
    }
}
