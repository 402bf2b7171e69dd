/*
 * Models one location: its settings (name, address, time zone, away flag), its geofence devices
 * keyed by id and its feature set. update fills all of these from a JSON object with "settings"
 * and "fixed" sections and keeps that object, so revertToStoredJson can discard local edits by
 * parsing it again. Settings fields are read and written under the object's lock, while weather,
 * geofence and feature fields are accessed without it. Locations sort by name, ignoring case.
 */
package net.lanlatra.android.model;

import android.text.Html;

import app.support.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Comparable<Location> {
	private String id;
	private String name;
	private String streetAddress;
	private String countryName;
	private String postalCode;
	private String locality;
	private String region;
	private TimeZone timezone;
	private boolean isAway;
	/**
	 * Holds the last object passed to update. It is null until then, and revertToStoredJson does
	 * nothing while it is null.
	 */
	private JSONObject json;

	/**
	 * Weather fields are set only through setters; update does not touch them.
	 */
	private long lastWeatherRefresh = 0;
	private String currentWeatherIcon;
	private Double currentWeatherTemp;

	private Map<String,GeofenceDevice> geofenceDevices;
	private String geofenceDeviceId;

	/**
	 * Starts empty, so hasFeature returns false before any update. It is replaced as a whole only
	 * when the JSON has a features array.
	 */
	private Set<FeatureType> features = new HashSet<FeatureType>();

	private final static String LOG_TAG = Location.class.getSimpleName();

	public synchronized String getCountryName() {
		return countryName;
	}

	public String getCurrentWeatherIcon() {
		return currentWeatherIcon;
	}

	public Double getCurrentWeatherTemp() {
		return currentWeatherTemp;
	}

	public String getGeofenceDeviceId() {
		return geofenceDeviceId;
	}

	public Map<String,GeofenceDevice> getGeofenceDevices() {
		return geofenceDevices;
	}

	/**
	 * Matches the given name against each device's name and returns that entry's key, or null when
	 * none match or no devices are loaded.
	 */
	public String findDuplicateGeofenceDevice(String deviceName){
		if(geofenceDevices != null){
			for(Map.Entry<String, GeofenceDevice> geofence:geofenceDevices.entrySet()){
				// deviceName must be non-null, since equals is called on it.
				if(deviceName.equals(geofence.getValue().getDeviceName())){
					return geofence.getKey();
				}
			}
		}
		return null;
	}

	public synchronized String getId() {
		return id;
	}

	public long getLastWeatherRefresh() {
		return lastWeatherRefresh;
	}

	public synchronized String getLocality() {
		return locality;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized String getPostalCode() {
		return postalCode;
	}

	public synchronized String getRegion() {
		return region;
	}

	public synchronized String getStreetAddress() {
		return streetAddress;
	}

	public synchronized TimeZone getTimeZone() {
		return timezone;
	}

	public boolean hasFeature(FeatureType feature) {
		return this.features.contains(feature);
	}

	public synchronized boolean isAway() {
		return isAway;
	}

	public synchronized void revertToStoredJson() {
		update(json);
	}

	/**
	 * Changes the current away status for the location
	 * @param away
	 */
	public synchronized void setAway(boolean away) {
		this.isAway = away;
	}

	public synchronized void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCurrentWeatherIcon(String currentWeatherIcon) {
		this.currentWeatherIcon = currentWeatherIcon;
	}

	public void setCurrentWeatherTemp(Double currentWeatherTemp) {
		this.currentWeatherTemp = currentWeatherTemp;
	}

	public void setGeofenceDeviceId(String geofenceDeviceId) {
		this.geofenceDeviceId = geofenceDeviceId;
	}

	public void setGeofenceDevices(Map<String, GeofenceDevice> geofenceDevices) {
		this.geofenceDevices = geofenceDevices;
	}

	public synchronized void setId(String id) {
		this.id = id;
	}

	public void setLastWeatherRefresh(long lastWeatherRefresh) {
		this.lastWeatherRefresh = lastWeatherRefresh;
	}

	public synchronized void setLocality(String locality) {
		this.locality = locality;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public synchronized void setRegion(String region) {
		this.region = region;
	}

	public synchronized void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public synchronized void setTimeZone(TimeZone timezone) {
		this.timezone = timezone;
	}

	@Override
	public String toString() {
		// timezone must be set before this is called, because its display name is read directly.
		return "Location [id: " + id + ", name: " + name + ", timeZone: " + timezone.getDisplayName() + ", away: " + isAway +
				", address: " + streetAddress + " " + locality + ", " + region + ", " + countryName + " " + postalCode + "]";
	}

	/**
	 * Parses obj in place. Settings fields are overwritten every time, while address, geofence
	 * devices and features replace current values only when their sections are present. A null obj
	 * leaves the object unchanged. Otherwise obj must contain both a "settings" and a "fixed"
	 * object, because methods are called on them without a null check.
	 */
	public synchronized void update(JSONObject obj) {
		if(obj == null){
			return;
		}

		JSONObject settings = obj.optJSONObject("settings");
		id = settings.optString("id");
		// Names and address parts may hold HTML entities, which Html.fromHtml decodes to plain
		// text, so "A &amp; B" becomes "A & B".
		name = Html.fromHtml(settings.optString("name")).toString();
		isAway = settings.optBoolean("away");

		try {
			// getString throws when the key is absent, so a missing timezone keeps the previous
			// value. An unrecognised ID makes TimeZone.getTimeZone return GMT.
			timezone = TimeZone.getTimeZone(settings.getString("timezone"));
		} catch (JSONException e) {
			DebugLog.debug(LOG_TAG, "timezone unavailable");
		}

		JSONObject address = settings.optJSONObject("address");
		if(address != null){
			streetAddress = Html.fromHtml(address.optString("streetAddress")).toString();
			locality = Html.fromHtml(address.optString("locality")).toString();
			region = Html.fromHtml(address.optString("region")).toString();
			countryName = Html.fromHtml(address.optString("countryName")).toString();
			postalCode = Html.fromHtml(address.optString("postalCode")).toString();
		}

		JSONObject devices = settings.optJSONObject("geofenceDevices");
		if(devices != null){
			// A fresh map replaces the old one, so devices absent from this JSON are dropped, and
			// entries whose value is not an object are skipped.
			geofenceDevices = new HashMap<String,GeofenceDevice>();
			Iterator<String> keys = devices.keys();
			while(keys.hasNext()){
				String key = keys.next();
				JSONObject geofenceDeviceJson = devices.optJSONObject(key);
				if (geofenceDeviceJson != null) {
					GeofenceDevice geofenceDevice = new GeofenceDevice();
					geofenceDevice.updateFromJson(geofenceDeviceJson);
					geofenceDevices.put(key, geofenceDevice);
				}
			}
		}

		JSONObject fixed = obj.optJSONObject("fixed");
		geofenceDeviceId = fixed.optString("geofenceDeviceId");

		JSONArray jsonFeatures = fixed.optJSONArray("features");
		if (jsonFeatures != null) {
			// Names that match no FeatureType are logged and skipped, so the set holds only known
			// features.
			features = new HashSet<FeatureType>();

			for (int i = 0; i < jsonFeatures.length(); i++) {
				String featureName = jsonFeatures.optString(i);
				try {
					FeatureType featureType = FeatureType.valueOf(featureName);
					features.add(featureType);
				} catch (IllegalArgumentException e) {
					DebugLog.error(LOG_TAG, "unknown feature: " + featureName);
				}
			}
		}

		// store the json so it can be restored later
		json = obj;
	}

	@Override
	public int compareTo(Location another) {
		// Orders case-insensitively by name; both names must be non-null.
		return getName().toLowerCase().compareTo(another.getName().toLowerCase());
	}

	/**
	 * Returns true as soon as one thermostat reports a locked demand-response event; an empty list
	 * gives false.
	 */
	public static boolean inLockedDrEvent(List<Thermostat> tstats) {
		boolean inLockedEvent = false;

		// check if any one of the thermostats participating in a locked dr event
		for (Thermostat tstat : tstats) {
			if (tstat.inLockedDrEvent()) {
				inLockedEvent = true;
				break;
			}
		}
		return inLockedEvent;
	}
}
