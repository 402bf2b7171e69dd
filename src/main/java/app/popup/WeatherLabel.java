/*
 * Fills a label and an icon with a location's current weather. The temperature goes after the
 * prefix, formatted per the isFahrenheit flag. The icon is the drawable named weather_ plus the
 * location's icon code, looked up in this app's package. A missing temperature clears the text and
 * hides the icon. A missing icon code or a failed lookup leaves the icon hidden.
 */
package app.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.FormatUtils;
import net.lanlatra.android.model.Location;

public class WeatherLabel {

	public static final String TAG = WeatherLabel.class.getSimpleName();
	
	public String prefix;
	public TextView label;
	public ImageView icon;
	
	public WeatherLabel(String prefix, TextView label, ImageView icon) {
		this.prefix = prefix;
		this.label = label;
		this.icon = icon;
	}
	
	public void updateWeather(Context context, Location location, boolean isFahrenheit) {
		Double temperature = location.getCurrentWeatherTemp();
		if (temperature != null) {
			label.setText(prefix + FormatUtils.formatTemperature(temperature, isFahrenheit));
			
			String iconId = location.getCurrentWeatherIcon();
			if (iconId != null) {
				// Hidden until the drawable for this code is found, so no earlier image stays.
				icon.setVisibility(View.GONE);
				String resourceName = context.getPackageName() + ":drawable/weather_" + iconId;
				// The drawable is looked up by name; an id of 0 means no such resource.
				int resId = context.getResources().getIdentifier(resourceName, null, null);
				if (resId > 0) {
					try {
						Drawable drawable = context.getResources().getDrawable(resId);
						icon.setImageDrawable(drawable);
						icon.setVisibility(View.VISIBLE);
					} catch (Resources.NotFoundException e) {
						// The icon was hidden before the lookup, so a failed load keeps it hidden
						// and only logs a warning.
						DebugLog.warn(TAG, "could not find weather icon for " + resourceName);
					}
				}
			}
			else {
				icon.setVisibility(View.GONE);
			}
		}
		else {
			label.setText("");
			icon.setVisibility(View.GONE);
		}
	}
	
}
