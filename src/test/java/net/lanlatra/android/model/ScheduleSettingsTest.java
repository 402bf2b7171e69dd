/*
 * Checks that schedule settings read from and write back to JSON without loss, and that time
 * edits, deadband adjustments and current-period lookup follow the schedule type. Each mode's JSON
 * is built by mode() from two day strings. Each string holds four (start time, temperature) pairs
 * for the morning, day, evening and night periods.
 */
package net.lanlatra.android.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSettingsTest {
    /**
     * DAY and HOME are compared as exact strings after a round trip, so their number formatting
     * must match what toJson writes. HOME starts day and evening at the night time, 1320, which
     * makes those days home days.
     */
    static final String DAY = "[360,70,480,62,1080,70,1320,62]", HOME = "[360,70,1320,62,1320,62,1320,62]";

    static String mode(double away, int type) {
        // Keys "0" to "4" get DAY and "5" and "6" get HOME; the test below expects Sunday to be a
        // home day and Monday not.
        return "{\"awayTemp\":" + away + ",\"type\":" + type + ",\"supportsVariableNumberOfPeriods\":false,\"schedule\":{\"0\":" + DAY
                + ",\"1\":" + DAY + ",\"2\":" + DAY + ",\"3\":" + DAY + ",\"4\":" + DAY + ",\"5\":" + HOME + ",\"6\":" + HOME + "}}";
    }

    @Test
    public void scheduleJsonReadsAndWritesEachDayAndMode() throws Exception {
        JSONObject in = new JSONObject("{\"HEAT\":" + mode(62, 0) + ",\"COOL\":" + mode(85, 2) + "}");
        Schedule s = new Schedule(in);
        ScheduleSettings heat = s.getScheduleSettings(ThermostatMode.HEAT);
        // COOL is built with type 2, so this asserts that 2 reads as SEVEN_DAY.
        assertEquals(ScheduleType.SEVEN_DAY, s.getScheduleSettings(ThermostatMode.COOL).getType());
        assertEquals(1080, heat.getTime(Day.THURSDAY, Period.EVENING));
        assertEquals(62.0, heat.getTemp(Day.THURSDAY, Period.DAY), 0);
        assertTrue(heat.isHome(Day.SUNDAY) && !heat.isHome(Day.MONDAY) && heat.isSupported());
        assertEquals(85.0, s.getAwayCoolSetpoint(), 0);
        JSONObject out = s.toJson();
        for (String m : new String[] {"HEAT", "COOL"}) {
            for (int d = 0; d < 7; d++) {
                // Days 0 to 4 must come back as DAY and days 5 and 6 as HOME, character for
                // character.
                assertEquals(d < 5 ? DAY : HOME,
                        out.getJSONObject(m).getJSONObject("schedule").getJSONArray("" + d).toString());
            }
            assertEquals(in.getJSONObject(m).getInt("type"), out.getJSONObject(m).getInt("type"));
            assertEquals(in.getJSONObject(m).getDouble("awayTemp"), out.getJSONObject(m).getDouble("awayTemp"), 0);
        }
        // settings read without an away temperature still write their schedule and type
        JSONObject noAway = new JSONObject(mode(62, 0));
        noAway.remove("awayTemp");
        // With "awayTemp" removed, toJson must still work and keep the other keys.
        JSONObject written = new ScheduleSettings(ThermostatMode.HEAT, noAway).toJson();
        assertEquals(DAY, written.getJSONObject("schedule").getJSONArray("0").toString());
        assertEquals(0, written.getInt("type"));
        Schedule heatOnly = new Schedule();
        heatOnly.putScheduleSettings(ThermostatMode.HEAT, heat);
        // A Schedule holding only HEAT must not write a COOL key at all.
        assertFalse(heatOnly.toJson().has("COOL"));
    }

    @Test
    public void timesAreSavedToTheGroupOfTheType() {
        ScheduleSettings s = new ScheduleSettings(ThermostatMode.HEAT, ScheduleType.WEEKDAY_SATURDAY_SUNDAY);
        // home days (day and evening start with night) take the night value for day and evening
        s.setTemps(new double[] {71, 60, 69, 59, 55});
        assertEquals(Arrays.asList(71.0, 60.0, 69.0, 59.0), Arrays.asList(s.getTemp(Day.MONDAY, Period.MORNING),
                s.getTemp(Day.MONDAY, Period.DAY), s.getTemp(Day.MONDAY, Period.EVENING), s.getTemp(Day.MONDAY, Period.NIGHT)));
        // Sunday is a home day here, so its DAY period reads the night value, 59.
        assertEquals(59.0, s.getTemp(Day.SUNDAY, Period.DAY), 0);
        assertEquals(55.0, s.getAwaySetpoint(), 0);
        // For WEEKDAY_SATURDAY_SUNDAY, group 1 is Saturday: Saturday's morning becomes 300 and
        // Sunday keeps its 360.
        s.saveTimes(Arrays.asList(300, 600, 900, 1200), ScheduleType.WEEKDAY_SATURDAY_SUNDAY, 1);
        assertEquals(300, s.getTime(Day.SATURDAY, Period.MORNING));
        assertEquals(360, s.getTime(Day.SUNDAY, Period.MORNING));
        // For WEEKDAY_WEEKEND, group 1 covers the weekend, so Sunday gets 315 while Friday, a
        // weekday, keeps 360.
        s.saveTimes(Arrays.asList(315, 600, 900, 1200), ScheduleType.WEEKDAY_WEEKEND, 1);
        assertEquals(315, s.getTime(Day.SUNDAY, Period.MORNING));
        assertEquals(360, s.getTime(Day.FRIDAY, Period.MORNING));
        // ADVANCED takes the day id as the group, so only Wednesday changes.
        s.saveTimes(Arrays.asList(330, 600, 900, 1200), ScheduleType.ADVANCED, Day.WEDNESDAY.getId());
        assertEquals(330, s.getTime(Day.WEDNESDAY, Period.MORNING));
        assertEquals(360, s.getTime(Day.TUESDAY, Period.MORNING));
    }

    @Test
    public void deadbandPushesHeatDownAndCoolUp() {
        ScheduleSettings heat = new ScheduleSettings(ThermostatMode.HEAT, ScheduleType.SEVEN_DAY);
        ScheduleSettings cool = new ScheduleSettings(ThermostatMode.COOL, ScheduleType.SEVEN_DAY);
        heat.setTemp(77, Day.MONDAY, Period.MORNING);
        cool.adjustTempsForDeadband(heat, 3);
        // Cool must stay at least 3 above heat. Heat Monday morning is 77 and 77 + 3 = 80 exceeds
        // the default 78, so cool is raised to 80.
        assertEquals(80.0, cool.getTemp(Day.MONDAY, Period.MORNING), 0);   // 78 < 77 + 3
        assertEquals(78.0, cool.getTemp(Day.TUESDAY, Period.MORNING), 0);  // already apart
        cool.setTemp(66, Day.FRIDAY, Period.NIGHT);
        cool.setAwaySetpoint(63.0);
        heat.adjustTempsForDeadband(cool, 3);
        // Heat is only lowered when it is within the deadband of cool: 66 - 3 = 63 leaves the
        // default 62 alone.
        assertEquals(62.0, heat.getTemp(Day.FRIDAY, Period.NIGHT), 0);     // 62 <= 66 - 3 stays
        // The away setpoint also obeys the deadband: cool away 63 - 3 = 60 pulls heat away down
        // from 62.
        assertEquals(60.0, heat.getAwaySetpoint(), 0);                     // 62 > 63 - 3
        // A null counterpart must not throw.
        heat.adjustTempsForDeadband(null, 3);
        // before the first start of the day the period is still last night's
        Calendar early = Calendar.getInstance();
        early.set(2024, Calendar.JUNE, 17, 5, 59);
        // At 5:59 the day's first start (360 minutes, 6:00) has not come yet, so the period is
        // NIGHT; at 8:00 (480) DAY has begun.
        assertEquals(Period.NIGHT, heat.getCurrentPeriod(early));
        early.set(Calendar.HOUR_OF_DAY, 8);
        assertEquals(Period.DAY, heat.getCurrentPeriod(early));
    }
}
