/*
 * Persists notification messages in the "Notification" preferences file under keys built from the
 * index string plus a field suffix, such as "3", "3title" and "3content". The bare index key holds
 * 1 when the message is enabled and -1 when it is disabled. commit writes synchronously before
 * returning.
 */
package com.zaltaza.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

	public static void savePrefs(Context context, LocalPushMessage message) {
		final String index = String.valueOf(message.getIndex());
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"Notification", Context.MODE_APPEND).edit();
		editor.putInt(index, 1);
		editor.putString(index + "title", message.getTitle());
		editor.putString(index + "content", message.getContent());
		editor.putString(index + "date", message.getDate());
		editor.putString(index + "hour", message.getHour());
		editor.putString(index + "min", message.getMin());
		editor.putBoolean(index + "repeat", message.getRepeat());
		editor.commit();
	}

	/**
	 * Only the flag is set to -1 and the other fields stay, so a later savePrefs for this index
	 * re-enables it.
	 */
	public static void canclePrefs(Context context, int index) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"Notification", Context.MODE_APPEND).edit();
		editor.putInt(String.valueOf(index), -1);
		editor.commit();
	}
}
