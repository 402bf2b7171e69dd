package net.lanlatra.android.appwidget.model;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleLocation implements Comparable<SimpleLocation> {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = SimpleLocation.class.getSimpleName();

	// location attributes
	private String id;
	private String name;
	private boolean isAway;
	
	public SimpleLocation(JSONObject rawLocation) throws JSONException {
		// A null input leaves every field at its default. A missing settings object throws, so
		// the callers skip the entry as malformed.
		if (rawLocation == null) return;
		JSONObject rawSettings = rawLocation.getJSONObject("settings");
		this.id = rawSettings.optString("id");
		// The stored name is the HTML-decoded text, so entities like &amp; become plain
		// characters.
		this.name = Html.fromHtml(rawSettings.optString("name")).toString();
		this.isAway = rawSettings.optBoolean("away");
	}
	
    public synchronized String getId() {
        return id;
    }
    public synchronized String getName() {
        return name;
    }
    public synchronized boolean isAway() {
        return isAway;
    }
    public synchronized void setId(String id) {
        this.id = id;
    }
    public synchronized void setIsAway(boolean isAway) {
        this.isAway = isAway;
    }
    public synchronized void setName(String name) {
        this.name = name;
    }	

	@Override
	public String toString() {
		return "Simple location [" +
			   "id: " + id +
			   ", name: " + name +
			   ", away: " + isAway + "]";
	}

	@Override
	public int compareTo(SimpleLocation another) {
		return this.getName().toLowerCase().compareTo(another.getName().toLowerCase()); 
	}
}
