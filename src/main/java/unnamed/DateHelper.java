/*
 * Works on dates counted from the current clock. One method formats the date a given number of
 * days ahead as year-month-day, with a two-digit month and day; the other returns that moment in
 * milliseconds.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class DateHelper {
    public static final DateHelper instance = new DateHelper();

    private DateHelper() {
        new Hashtable();
    }

    public static String formatDateAfterDays(int days) {
        String month = null;
        Date today = new Date();
        // Example: 2 days add 172,800,000 ms.
        long futureTime = today.getTime() + days * 24 * 60 * 60 * 1000L;
        Calendar cal = Calendar.getInstance();
        Date futureDate = new Date(futureTime);
        cal.setTime(futureDate);
        // Calendar.MONTH counts from zero, hence the +1.
        int realMonth = cal.get(Calendar.MONTH) + 1;
        // Zero-pads, so March becomes "03".
        month = realMonth > 9 ? realMonth + "" : "0" + realMonth;
        String date = cal.get(Calendar.DAY_OF_MONTH) > 9 ? cal.get(Calendar.DAY_OF_MONTH) + "" : "0" + cal.get(Calendar.DAY_OF_MONTH);
        return cal.get(Calendar.YEAR) + "-" + month
                + "-" + date;
    }

    public static long timeAfterDays(int days) {
        Date today = new Date();
        // A zero or negative day count returns the current time, not a past one.
        if (days > 0) {
            return today.getTime() + days * 24 * 60 * 60 * 1000L;
        } else {
            return today.getTime();
        }
    }
}
