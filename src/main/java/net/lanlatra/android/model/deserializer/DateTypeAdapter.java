/*
 * Gson deserializer that turns a JSON number into a Date.
 */
package net.lanlatra.android.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeAdapter implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
		// The number is taken as milliseconds since the epoch, so 0 gives the epoch itself; a
		// non-primitive element makes getAsJsonPrimitive throw.
		return new Date(je.getAsJsonPrimitive().getAsLong());
	}

}
