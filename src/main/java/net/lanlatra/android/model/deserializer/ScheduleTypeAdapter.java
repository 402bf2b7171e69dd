/*
 * Gson deserializer that copies a JSON object into an org.json JSONObject and wraps it in a
 * Schedule.
 */
package net.lanlatra.android.model.deserializer;

import app.support.DebugLog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import net.lanlatra.android.model.Schedule;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTypeAdapter implements JsonDeserializer<Schedule> {

	public static final String tag = "ScheduleTypeAdapter";
	
	@Override
	public Schedule deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {

		// A JSON null yields a null Schedule rather than one built from an empty object.
		if (je.isJsonNull()) {
			return null;
		} else {
			JSONObject scheduleObject = null;
			try {
				// A non-null element that is not an object makes getAsJsonObject throw, and the
				// catch below does not cover that.
				scheduleObject = new JSONObject(je.getAsJsonObject().toString());
			} catch (JSONException e) {
				DebugLog.debug(tag, "schedule unavailable");
			}
			// If the org.json parse failed, the Schedule is built with a null object after only a
			// debug log.
			return new Schedule(scheduleObject);
		}
	}

}
