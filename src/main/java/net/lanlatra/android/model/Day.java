/*
 * Days of the week numbered 0 for Monday through 6 for Sunday. They can be looked up from that
 * number or from java.util.Calendar's day-of-week constants.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Day {
	MONDAY(0, "Monday"),
	TUESDAY(1, "Tuesday"),
	WEDNESDAY(2, "Wednesday"),
	THURSDAY(3, "Thursday"),
	FRIDAY(4, "Friday"),
	SATURDAY(5, "Saturday"),
	SUNDAY(6, "Sunday");

	private final int id;
	private final String label;

	private Day(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * Filled once in the static block from each constant's id; valueOf(int) reads from it.
	 */
	private static Map<Integer,Day> ids_ = new HashMap<Integer, Day>();
	static {
		for (Day d : EnumSet.allOf(Day.class)) {
			ids_.put(d.getId(), d);
		}
	}
	
	public static Day fromCalendarDayOfWeek(int calendarDayOfWeek) {
		// Shifts Calendar's Sunday=1..Saturday=7 to this enum's Monday-first numbering.
		// Calendar.MONDAY (2) gives (2-1+6)%7 = 0, which is MONDAY; Calendar.SUNDAY (1) gives 6,
		// which is SUNDAY.
		return Day.valueOf((calendarDayOfWeek - Calendar.SUNDAY + 6) % 7);
	}
	
	/**
	 * Returns null for an id outside 0..6, since the map lookup yields null for absent keys.
	 */
	public static Day valueOf(int id) {
		Day day = null;
		try {
			day = ids_.get(id);
		} catch (Exception e) {
			DebugLog.error(LOG_TAG, id + " is unrecognized value for Day");
		}

		return day;
	}

	private static final String LOG_TAG = Day.class.getSimpleName();
}
