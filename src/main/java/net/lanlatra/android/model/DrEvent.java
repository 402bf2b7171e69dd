/*
 * Holds one demand-response event, with fields marked @Expose for Gson, and builds readable texts
 * for its end time and its start-to-end interval in a given time zone. The two formatted strings
 * are cached and rebuilt only when none is stored or when the requested zone differs from the zone
 * the shared formatters last used. Both getters set the zone on the same two SimpleDateFormat
 * instances, so a call to one getter with a new zone changes the zone the other getter compares
 * against.
 */
package net.lanlatra.android.model;

import app.support.FormatUtils;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DrEvent {
	public enum DrParticipationLevel {
		OptOut, Mandatory
	}

	@Expose
	private DrParticipationLevel level;
	@Expose
	private long startTime;
	@Expose
	private long eventId;
	@Expose
	private long endTime;
	@Expose
	private boolean allowsOptOut;
	@Expose
	private boolean optedOut;
	@Expose
	private boolean preCooling;

	// computed data that is cached for performance reasons
	private String intervalFormatted;
	/**
	 * Holds text of the form "at <time>" or "on <date> at <time>", built by getEndFormatted.
	 */
	private String endFormatted;

	// specify the date formatting for the formatted getters
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d", Locale.US);
	/**
	 * Both formatters use the US locale, so month names and AM/PM stay English whatever the device
	 * locale. Their current time zone also serves as the cache key for the formatted strings.
	 */
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.US);

	private static final String LOG_TAG = DrEvent.class.getSimpleName();

	public boolean allowsOptOut() {
		return allowsOptOut;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Returns text such as "at 3:05 PM" when the end falls on today in the given zone, and
	 * otherwise text such as "on March 2nd at 3:05 PM".
	 */
	public String getEndFormatted(TimeZone timeZone) {
		// Recomputes when nothing is cached or when either formatter's zone ID differs from the
		// requested one.
		if (endFormatted == null
				|| !dateFormatter.getTimeZone().getID().equals(timeZone.getID())
				|| !timeFormatter.getTimeZone().getID().equals(timeZone.getID())) {
			dateFormatter.setTimeZone(timeZone);
			timeFormatter.setTimeZone(timeZone);

			Date date = new Date(endTime);
			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			// Setting the zone after setTime keeps the same instant but makes the calendar's day
			// fields read in that zone.
			cal.setTimeZone(timeZone);

			// get a calendar object of now
			Calendar now = new GregorianCalendar();
			now.setTimeZone(timeZone);

			if (FormatUtils.isSameDay(cal, now)) {
				endFormatted = "at " + timeFormatter.format(date);
			} else {
				endFormatted = "on " + dateFormatter.format(date) + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + " at "+ timeFormatter.format(date);
			}
		}
		return endFormatted;
	}

	public long getEventId() {
		return eventId;
	}

	/**
	 * Builds "March 2nd, 1:00 PM - 5:00 PM" when start and end share a day, or "March 2nd, 11:00
	 * PM - March 3rd, 1:00 AM" when they do not.
	 */
	public String getIntervalFormatted(TimeZone timeZone) {
		if (intervalFormatted == null
				|| !dateFormatter.getTimeZone().getID().equals(timeZone.getID())
				|| !timeFormatter.getTimeZone().getID().equals(timeZone.getID())) {
			dateFormatter.setTimeZone(timeZone);
			timeFormatter.setTimeZone(timeZone);

			// Two dates to start.
			Date startDate = new Date(startTime);
			Date endDate = new Date(endTime);

			// Get calendar objects for both
			Calendar start = new GregorianCalendar();
			start.setTime(startDate);
			start.setTimeZone(timeZone);
			Calendar end = new GregorianCalendar();
			end.setTime(endDate);
			end.setTimeZone(timeZone);

			if (FormatUtils.isSameDay(start, end)) {
				intervalFormatted = dateFormatter.format(startDate) + getDayOfMonthSuffix(start.get(Calendar.DAY_OF_MONTH)) + ", " 
						+ timeFormatter.format(startDate) + " - " 
						+ timeFormatter.format(endDate);
			} else {
				intervalFormatted = dateFormatter.format(startDate) + getDayOfMonthSuffix(start.get(Calendar.DAY_OF_MONTH)) + ", " 
						+ timeFormatter.format(startDate) + " - " 
						+ dateFormatter.format(endDate) + getDayOfMonthSuffix(end.get(Calendar.DAY_OF_MONTH)) + ", " 
						+ timeFormatter.format(endDate);
			}
		}
		return intervalFormatted;
	}

	public DrParticipationLevel getLevel() {
		return level;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean optedOut() {
		return optedOut;
	}

	public boolean preCooling() {
		return preCooling;
	}

	public void setAllowsOptOut(boolean allowsOptOut) {
		this.allowsOptOut = allowsOptOut;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public void setLevel(DrParticipationLevel level) {
		this.level = level;
	}

	public void setOptedOut(boolean optedOut) {
		this.optedOut = optedOut;
	}

	public void setPreCooling(boolean preCooling) {
		this.preCooling = preCooling;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Get the custom day of month suffix for a given number
	 * @param day
	 * @return st, nd, rd, or th
	 */
	private String getDayOfMonthSuffix(int day) {
		// Days out of range get no suffix. Days 11 to 13 take "th" before the last-digit switch,
		// so 11 becomes "11th" rather than "11st", while 21 gets "st", 22 "nd" and 23 "rd".
		if (day < 1 || day > 31) {
			return "";
		} else if (day >= 11 && day <= 13) {
			return "th";
		}

		switch (day % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}
}
