/*
 * Builds a horizontal row of selectable buttons for one thermostat setting (operating mode, fan
 * mode or hold) and passes each tap to a ControlListener. The constructor counts the choices for
 * the setting and derives every button's width and height from that count and the orientation. It
 * then adds the buttons, interleaves dividers and pads for the shadow and pointer. The button
 * methods mark the thermostat's current value as selected and set the inherited pointerX and
 * pointerHeight. The closing padding and callers of getPointerX depend on those two values, so the
 * button methods must run before the padding is set.
 */
package app.popup;

import RadioThermostat.com.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.lanlatra.android.model.FanMode;
import net.lanlatra.android.model.HoldMode;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus.Setting;
import net.lanlatra.android.widget.PopupButton;

public class ControlPopup extends PopupBase {

	public Thermostat thermostat;
	public ControlListener listener;
	public int buttonWidth;
	public int buttonHeight;
	/**
	 * Number of choices used to size the buttons. Hold always has two (ON and OFF). A setting
	 * other than MODE, FAN or HOLD leaves it at 0 and adds no buttons.
	 */
	public int modeCount;
	
	public ControlPopup(Context context, int orientation, Setting setting, Thermostat thermostat, ControlListener listener, int width, int buttonHeight) {
		super(context, orientation, setting, width);
		this.thermostat = thermostat;
		this.listener = listener;
		
		switch (setting) {
		
		case MODE:
			modeCount = thermostat.getSupportedThermostatModeCount();
			break;
			
		case FAN:
			modeCount = thermostat.getSupportedFanModeCount();
			break;
			
		case HOLD:
			modeCount = 2;
			break;
			
		}
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		if (orientation == LinearLayout.VERTICAL) {
			// The divisor is at least 4, so a short row does not stretch its buttons. For example,
			// width 480, margin 16 and three modes give (480 - 32) / 4 = 112 px per button.
			buttonWidth = (this.width - margin * 2) / ((modeCount > 4)? modeCount : 4);
			this.buttonHeight = (int) getResources().getDimension(R.dimen.popup_button_height);
		}
		else {
			// In landscape the pointer sits at the right end of the row, so its drawable width is
			// taken off before the space is divided.
			Drawable pointer = getResources().getDrawable(R.drawable.pointer_right_normal);
			buttonWidth = (this.width - margin * 2 - pointer.getIntrinsicWidth()) / ((modeCount > 4)? modeCount : 4);
			// The parameter shadows the field, hence this.buttonHeight. The landscape height is
			// the given row height less the landscape margin above and below.
			this.buttonHeight = buttonHeight - (int) context.getResources().getDimension(R.dimen.popup_button_landscape_margin) * 2;
		}
		
		switch (setting) {
		case MODE:
			addModeButtons();
			break;
		case FAN:
			addFanButtons();
			break;
		case HOLD:
			addHoldButtons();
			break;
		}
		
		// Must follow the button methods, because addDividers counts the children already present.
		addDividers();
		
		setClickable(true);
		
		// Right and bottom padding leave room for the shadow. The bottom also reserves
		// pointerHeight, which the button methods set only in portrait, so landscape reserves room
		// for the shadow alone.
		setPadding(0, 0, shadowRadius, pointerHeight + shadowRadius);
		
	}
	
	// insert a divider between each pair of buttons
	public final void addDividers() {
		// count is the number of buttons before any divider exists. Each insert at an odd index
		// pushes the later buttons one place right, so stepping by two lands between every pair.
		// Three buttons get inserts at 1 and 3, giving button, divider, button, divider, button.
		// Zero or one button adds none.
		int count = this.getChildCount();
		RelativeLayout.LayoutParams layoutParams;
		
		for (int i = 1; i < count * 2 - 1; i+=2) {
			RelativeLayout divider = new RelativeLayout(context);
			int dividerWidth = (int) context.getResources().getDimension(R.dimen.popup_divider_width);
			// Each divider is as tall as the buttons it separates.
			layoutParams = new RelativeLayout.LayoutParams(dividerWidth, buttonHeight);
			divider.setLayoutParams(layoutParams);
			divider.setBackgroundColor(context.getResources().getColor(R.color.popup_divider_line));
			addView(divider, i);
		}
	}
	
	/**
	 * Adds buttons for the supported fan modes in the order AUTO, ON, CIRCULATE. Each button sends
	 * its mode to the listener and is selected when that mode is the thermostat's current fan
	 * mode.
	 */
	public final void addFanButtons() {
		PopupButton button;
		boolean includePointer;
		
		if (thermostat.isSupportedFanMode(FanMode.AUTO)) {
			// In portrait the pointer goes under AUTO when modeCount is 2 and under ON otherwise.
			// In landscape it goes on ON when modeCount is 2 and on CIRCULATE otherwise.
			includePointer = (modeCount == 2 && orientation == LinearLayout.VERTICAL);
			button = new PopupButton(context, orientation, thermostat.getFanModeDescription(FanMode.AUTO).toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.ON_TEAL, includePointer);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setFanMode(FanMode.AUTO);
				}
			});
			if (thermostat.getFanMode() == FanMode.AUTO) {
				button.setSelected(true);
			}
			addView(button);
			if (includePointer) {
				pointerHeight = button.getPointerHeight();
			}
		}
		
		if (thermostat.isSupportedFanMode(FanMode.ON)) {
			includePointer = (modeCount != 2 && orientation == LinearLayout.VERTICAL || modeCount == 2 && orientation == LinearLayout.HORIZONTAL);
			button = new PopupButton(context, orientation, thermostat.getFanModeDescription(FanMode.ON).toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.ON_TEAL, includePointer);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setFanMode(FanMode.ON);
				}
			});
			if (thermostat.getFanMode() == FanMode.ON) {
				button.setSelected(true);
			}
			addView(button);
			// includePointer can be true here in landscape too, so the orientation test keeps
			// pointerHeight at 0 there.
			if (includePointer && orientation == LinearLayout.VERTICAL) {
				pointerHeight = button.getPointerHeight();
			}
		}
		
		if (thermostat.isSupportedFanMode(FanMode.CIRCULATE)) {
			includePointer = (orientation == LinearLayout.HORIZONTAL);
			// CIRCULATE takes one and a half slots, for example 112 px becomes 168 px.
			button = new PopupButton(context, orientation, thermostat.getFanModeDescription(FanMode.CIRCULATE).toUpperCase(), (int)(buttonWidth * 1.5), buttonHeight, PopupButton.ButtonStyle.ON_TEAL, includePointer);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setFanMode(FanMode.CIRCULATE);
				}
			});
			if (thermostat.getFanMode() == FanMode.CIRCULATE) {
				button.setSelected(true);
			}
			addView(button);
		}
		
		// Centre of the first button when modeCount is 2, otherwise centre of the second; with
		// buttonWidth 112 that is 56 or 168.
		pointerX = (modeCount == 2)? buttonWidth / 2 : (int)(buttonWidth * 1.5);
	}

	/**
	 * Adds an ON and then an OFF hold button, and OFF always carries the pointer. ON is selected
	 * only for PERMANENT_HOLD; any other hold mode selects OFF.
	 */
	public final void addHoldButtons() {
		PopupButton button;
		
		button = new PopupButton(context, orientation, "ON", buttonWidth, buttonHeight, PopupButton.ButtonStyle.ON_TEAL, false);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setHold(true);
			}
		});
		addView(button);
		
		PopupButton holdOffButton = new PopupButton(context, orientation, "OFF", buttonWidth, buttonHeight, PopupButton.ButtonStyle.OFF_GREY, true);
		holdOffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setHold(false);
			}
		});
		addView(holdOffButton);
		
		if (thermostat.getHoldMode() == HoldMode.PERMANENT_HOLD) {
			button.setSelected(true);
		}
		else {
			holdOffButton.setSelected(true);
		}
		
		// The pointer is drawn in both orientations, but its height is reserved only in portrait.
		if (orientation == LinearLayout.VERTICAL) {
			pointerHeight = holdOffButton.getPointerHeight();
		}
		
		// Centre of the second button, OFF; for example 1.5 × 112 = 168.
		pointerX = (int)(buttonWidth * 1.5);
	}
	
	/**
	 * Adds buttons for the supported modes in the order HEAT, COOL, AUTO, EMERGENCY_HEAT, OFF.
	 * Each reports its mode to the listener and is selected when it matches the current mode. In
	 * portrait the pointer hangs under HEAT, or under COOL when HEAT is unsupported; in landscape
	 * it sits on OFF.
	 */
	public final void addModeButtons() {
		PopupButton button;
		int pointerLeftMargin = 0;
		boolean includePointer;

		if (thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)) {
			// offset the pointer according to the number of mode buttons
			if (orientation == LinearLayout.VERTICAL) {
				includePointer = true;
				// With margin 16 this nudges the pointer right by 16 / 3 = 5 px for four modes and
				// by 16 px for five. Other counts leave the nudge at 0.
				if (modeCount == 4) pointerLeftMargin = margin / 3;
				else if (modeCount == 5) pointerLeftMargin = margin;
			}
			else {
				includePointer = false;
			}
			button = new PopupButton(context, orientation, ThermostatMode.HEAT.getLabel().toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.HEATING_RED, includePointer, pointerLeftMargin);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setThermostatMode(ThermostatMode.HEAT);
				}
			});
			if (thermostat.getThermostatMode() == ThermostatMode.HEAT) {
				button.setSelected(true);
			}
			addView(button);
			if (includePointer) {
				pointerHeight = button.getPointerHeight();
			}
		}
		
		if (thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
			// COOL takes the pointer only when HEAT, which would otherwise hold it, is absent;
			// pointerLeftMargin then stays 0.
			if (orientation == LinearLayout.VERTICAL && !thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)) {
				includePointer = true;
			}
			else {
				includePointer = false;
			}
			button = new PopupButton(context, orientation, ThermostatMode.COOL.getLabel().toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.COOLING_BLUE, includePointer);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setThermostatMode(ThermostatMode.COOL);
				}
			});
			if (thermostat.getThermostatMode() == ThermostatMode.COOL) {
				button.setSelected(true);
			}
			addView(button);
			if (includePointer) {
				pointerHeight = button.getPointerHeight();
			}
		}
		
		// AUTO also appears when the thermostat requires server-side auto, even if AUTO is not
		// among its supported modes.
		if (thermostat.isSupportedThermostatMode(ThermostatMode.AUTO) || thermostat.requiresServerAuto()) {
			button = new PopupButton(context, orientation, ThermostatMode.AUTO.getLabel().toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.ON_TEAL, false);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setThermostatMode(ThermostatMode.AUTO);
				}
			});
			if (thermostat.getThermostatMode() == ThermostatMode.AUTO) {
				button.setSelected(true);
			}
			addView(button);
		}
		
		if (thermostat.isSupportedThermostatMode(ThermostatMode.EMERGENCY_HEAT)) {
			button = new PopupButton(context, orientation, ThermostatMode.EMERGENCY_HEAT.getLabel().toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.HEATING_RED, false);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setThermostatMode(ThermostatMode.EMERGENCY_HEAT);
				}
			});
			if (thermostat.getThermostatMode() == ThermostatMode.EMERGENCY_HEAT) {
				button.setSelected(true);
			}
			addView(button);
		}
		
		if (thermostat.isSupportedThermostatMode(ThermostatMode.OFF)) {
			// OFF carries the pointer only in landscape.
			button = new PopupButton(context, orientation, ThermostatMode.OFF.getLabel().toUpperCase(), buttonWidth, buttonHeight, PopupButton.ButtonStyle.OFF_GREY, (orientation == LinearLayout.HORIZONTAL));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setThermostatMode(ThermostatMode.OFF);
				}
			});
			if (thermostat.getThermostatMode() == ThermostatMode.OFF) {
				button.setSelected(true);
			}
			addView(button);
		}
		
		// For example, width 480, margin 16 and five modes in portrait give buttonWidth (480 - 32)
		// / 5 = 89, so pointerX = 44 + 16 = 60.
		pointerX = (buttonWidth / 2) + pointerLeftMargin;
	}
	
}
