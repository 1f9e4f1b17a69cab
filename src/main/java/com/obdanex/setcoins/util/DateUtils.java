package com.obdanex.setcoins.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    /**
     * A date such as "2016-01-31" to a short label such as "Jan 31". Text that is not such a date
     * is returned as it is.
     */
    public static String getReadableFormattedDateFromString(String date) {
        try {
            return new SimpleDateFormat("MMM d", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
