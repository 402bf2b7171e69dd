/*
 * Converts between Celsius and Fahrenheit with half-degree rounding, and turns temperatures,
 * distances and dates into display strings. The formatter fields are single shared instances that
 * are not thread-safe, so each method that uses one directly is synchronized on the class. The
 * date methods set the caller's time zone on the shared formatter right before formatting.
 */
package app.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains static methods for formatting of dates, etc.
 */
public class FormatUtils {
    public static final DecimalFormat wholeDegreeFormat = new DecimalFormat("#####°");
    public static final DecimalFormat degreeFormat = new DecimalFormat("####0.0°");
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    public static final DecimalFormat wholeFormat = new DecimalFormat("#####");
    public static final SimpleDateFormat dateFormatShort = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);
    public static final SimpleDateFormat dateFormatLong = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    // rounding factors, x.0 is metric, x.1 is imperial.
    public static final double[] shortFactors = new double[]{5.4, 3};
    public static final double[] longFactors = new double[]{7.2, 4};


    public static synchronized String formatDegrees(double deg) {
        return degreeFormat.format(deg);
    }

    public static double celsiusToFahrenheit(double celsius) {
        // Doubling before rounding and halving after snaps to 0.5 steps: 21.3 C gives 70.34,
        // doubled 140.68, rounded 141, so 70.5 F.
        return Math.round((celsius * 1.8 + 32) * 2) / 2.0;
    }

    public static double celsiusDeltaToFahrenheit(double celsiusDelta) {
        // A difference has no 32 offset, and 3.6 is 1.8 doubled, so a 2.0 C change gives 7.2,
        // rounded 7, halved 3.5 F.
        return Math.round(celsiusDelta * 3.6) / 2.0;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Same half-degree rounding: 70 F gives 21.11, doubled 42.2, rounded 42, so 21.0 C.
        return Math.round((fahrenheit - 32) * (5.0 / 9) * 2) / 2.0;
    }


    public static int scaleLong(double value, boolean imperial) {
        // Drops the sign and picks the factor by index, 0 for metric and 1 for imperial: 2.5
        // becomes 18 metric or 10 imperial.
        return (int) Math.round(Math.abs(value) * longFactors[imperial ? 1 : 0]);
    }

    public static int scaleShort(double value, boolean imperial) {
        return (int) Math.round(Math.abs(value) * shortFactors[imperial ? 1 : 0]);
    }

    public static synchronized String formatDate(Date date, TimeZone tz) {
        SimpleDateFormat sdf = dateFormatShort;
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    public static synchronized String formatWholeDegrees(double deg) {
        return wholeDegreeFormat.format(deg);
    }

    /**
     * Fahrenheit shows whole degrees and Celsius one decimal. The sign is added separately with a
     * space, and zero gets none, so -3.26 C becomes "- 3.3°".
     */
    public static String formatSignedTemp(double temp, boolean isFahrenheit) {
        String tempString;
        if (isFahrenheit) {
            tempString = FormatUtils.formatWholeDegrees(Math.abs(temp));
        } else {
            tempString = FormatUtils.formatDegrees(Math.abs(temp));
        }
        if (temp > 0.0) {
            return "+ " + tempString;
        } else if (temp < 0.0) {
            return "- " + tempString;
        } else {
            return tempString;
        }
    }

    public static synchronized String formatDistance(double distance, boolean imperial) {
        // Values under 5 miles or 2 kilometers keep one decimal: 4.37 miles shows "4.4 miles",
        // while 12.6 kilometers shows "13 kilometers".
        boolean shouldFormatWholeValue = (distance >= (imperial ? 5 : 2));
        String distanceString = shouldFormatWholeValue ? wholeFormat.format(distance) : decimalFormat.format(distance);
        return distanceString + (imperial ? " miles" : " kilometers");
    }

    public static String formatTemperature(Double fahrenheit, boolean isFahrenheit) {
        if (fahrenheit == null) {
            return null;
        } else {
            // Input is always Fahrenheit, and null yields null. Celsius display converts with the
            // half-degree rounding above.
            return isFahrenheit ? formatWholeDegrees(Math.round(fahrenheit)) : formatDegrees(fahrenheitToCelsius(fahrenheit));
        }
    }

    public static String[] splitTemperature(Double temperature, boolean wholeDegrees, boolean isFahrenheit) {
        // Both slots stay null for null input. Whole-degree mode only rounds, without converting,
        // and leaves the second slot null. Otherwise Fahrenheit is converted to Celsius, the whole
        // part truncates toward zero, and the tenths digit comes from the absolute remainder: 70 F
        // gives "21" and "0", and -2.5 C gives "-2" and "5".
        String[] tempParts = new String[2];
        if (temperature != null) {
            if (wholeDegrees) {
                tempParts[0] = "" + (int) (Math.round(temperature));
                tempParts[1] = null;
            } else {
                if (isFahrenheit) {
                    temperature = FormatUtils.fahrenheitToCelsius(temperature);
                }
                int whole = temperature.intValue();
                int frac = (int) Math.abs((temperature - whole) * 10);
                tempParts[0] = "" + whole;
                tempParts[1] = "" + frac;
            }
        }
        return tempParts;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public static boolean areSameDay(Date date1, Date date2, TimeZone tz) {
        // The calendar recomputes day, month and year in the zone set after setTime, so both
        // instants are compared as days in tz.
        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(date1);
        cal1.setTimeZone(tz);

        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(date2);
        cal2.setTimeZone(tz);
        return isSameDay(cal1, cal2);
    }

    public static synchronized String formatDateLong(Date date, TimeZone tz) {
        SimpleDateFormat sdf = dateFormatLong;
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    public static synchronized String formatTime(Date date, TimeZone tz) {
        SimpleDateFormat sdf = timeFormat;
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }
}
