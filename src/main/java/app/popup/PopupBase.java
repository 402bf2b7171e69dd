/*
 * Holds what every popup shares: context, setting, orientation, total width and the margin
 * dimension. It also holds pointerX and pointerHeight, which subclasses fill in while adding their
 * views; pointerX is read back through getPointerX.
 */
package app.popup;

import RadioThermostat.com.R;

import android.content.Context;

import net.lanlatra.android.model.ThermostatStatus.Setting;

public abstract class PopupBase extends ShadowLayout {

	public Context context;
	public Setting setting;
	public int orientation;
	public int margin;
	public int width;
	public int pointerX;
	/**
	 * Stays 0 unless a subclass sets it; subclasses add it to their bottom padding.
	 */
	public int pointerHeight = 0;
	
	public PopupBase(Context context, int orientation, Setting setting, int width) {
		super(context);
		this.context = context;
		this.orientation = orientation;
		this.setting = setting;
		this.width = width;

		this.margin = (int) context.getResources().getDimension(R.dimen.margin);
        
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
	}

	public int getPointerX() {
		return pointerX;
	}
	
	public Setting getSetting() {
		return setting;
	}
	
}
