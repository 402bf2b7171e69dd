/*
 * Gson deserializer that reads a JSON integer and looks up the matching HoldMode through
 * HoldMode.getById.
 */
package net.lanlatra.android.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import net.lanlatra.android.model.HoldMode;

public class HoldModeTypeAdapter implements JsonDeserializer<HoldMode> {

	@Override
	public HoldMode deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {

		// The value is read as an int, so a numeric string such as "2" is accepted too.
		return HoldMode.getById(je.getAsJsonPrimitive().getAsInt());
	}

}
