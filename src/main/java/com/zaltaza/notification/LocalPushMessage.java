/*
 * Holds one local notification's data and turns its day, hour and minute strings into an
 * epoch-millisecond trigger time. Tests build it with the nine-argument constructor and hand it to
 * LocalPushManager.saveNotification. BootTest compares each scheduled alarm's trigger time against
 * getPushTimeMillis.
 */
package com.zaltaza.notification;

import java.util.Calendar;

/**
 * One local notification: its index (also the alarm's request code and the notification id), its
 * text, and the day of the month, hour and minute it is due. date, hour and min are kept as the
 * strings Unity passes.
 */
public class LocalPushMessage {

	private int index;
	private String title;
	private String content;
	private String date;
	private String hour;
	private String min;
	private int ring;
	private int small_icon;
	private boolean repeat;

	public LocalPushMessage() {
	}

	public LocalPushMessage(int index, String title, String content, String date, String hour,
			String min, int ring, int small_icon, boolean repeat) {
		this.index = index;
		this.title = title;
		this.content = content;
		this.date = date;
		this.hour = hour;
		this.min = min;
		this.ring = ring;
		this.small_icon = small_icon;
		this.repeat = repeat;
	}

	/**
	 * The moment in the current month and year whose day of the month is date, at hour:min with
	 * seconds zero.
	 */
	public long getPushTimeMillis() {
		// Calendar.getInstance starts from now in the default time zone, so the year and month
		// stay the current ones and only the day, hour, minute, second and millisecond are
		// overwritten.
		Calendar calendar = Calendar.getInstance();
		// Integer.parseInt throws NumberFormatException for a null or non-numeric string. The
		// default Calendar is lenient, so out-of-range values roll over: date "31" in a 30-day
		// month lands on the 1st of the next month.
		calendar.set(Calendar.DATE, Integer.parseInt(date));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		calendar.set(Calendar.MINUTE, Integer.parseInt(min));
		// Zeroing seconds and milliseconds makes equal fields give equal results. For example,
		// date "5", hour "8", min "15" always gives the 5th of this month at 08:15:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public void setRing(int ring) {
		this.ring = ring;
	}

	public int getSmall_icon() {
		return small_icon;
	}

	public void setSmall_icon(int small_icon) {
		this.small_icon = small_icon;
	}

	/**
	 * BootTest expects true to produce an alarm repeating every 24 hours and false a one-shot
	 * alarm.
	 */
	public boolean getRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
