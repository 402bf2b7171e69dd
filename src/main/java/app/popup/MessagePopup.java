/*
 * Shows a message as white text on a grey box, with a pointer image aimed at the control it refers
 * to. For the TARGET setting only the text box is added and pointerHeight stays 0. In portrait the
 * pointer sits below the text, shifted so its centre lines up with buttonCenterX. In landscape the
 * pointer sits to the right of the text, and the text is centred vertically. The final padding
 * reserves room for the shadow and, in portrait only, the pointer.
 */
package app.popup;

import RadioThermostat.com.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lanlatra.android.model.ThermostatStatus.Setting;

public class MessagePopup extends PopupBase {

	public String message;
	
	public MessagePopup(Context context, int orientation, Setting setting, int width, int buttonCenterX, String message) {
		super(context, orientation, setting, width);
		this.message = message;
		
		LinearLayout.LayoutParams textViewLayout;
		LinearLayout.LayoutParams imageViewLayout;
		ImageView imageView;
		Drawable pointer = null;
		
		int pointerLeftMargin = 0;
		
		if (setting == Setting.TARGET) {
			textViewLayout = new LinearLayout.LayoutParams(width - margin * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else if (orientation == LinearLayout.VERTICAL) {
			setOrientation(LinearLayout.VERTICAL);
			
			pointer = getResources().getDrawable(R.drawable.pointer_down_message);
			// Positions the pointer's centre at buttonCenterX, measured from the text's left edge.
			// For example, buttonCenterX 200, margin 16 and a 40 px wide pointer give 200 - 16 -
			// 20 = 164, and pointerX below becomes 184.
			pointerLeftMargin = buttonCenterX - margin - pointer.getIntrinsicWidth() / 2;
			
			textViewLayout = new LinearLayout.LayoutParams(width - margin * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			pointerX = (pointerLeftMargin) + pointer.getIntrinsicWidth() / 2;
			
			pointerHeight = pointer.getIntrinsicHeight();
		}
		else {
			setOrientation(LinearLayout.HORIZONTAL);
			
			pointer = getResources().getDrawable(R.drawable.pointer_right_message);
			// The text narrows by the pointer's width so text and pointer fit side by side within
			// the width less both margins.
			textViewLayout = new LinearLayout.LayoutParams(width - margin * 2 - pointer.getIntrinsicWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			setGravity(Gravity.CENTER_VERTICAL);
		}
		
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) context.getResources().getDimension(R.dimen.popup_button_text));
        textView.setTextColor(Color.WHITE);
        textView.setPadding(margin, margin, margin, margin);
        textView.setBackgroundColor(getResources().getColor(R.color.medium_grey));
        addView(textView, textViewLayout);
        
        // pointer is still null for TARGET, so the image view is built only for the other
        // settings.
        if (setting != Setting.TARGET) {
        	imageView = new ImageView(context);
        	imageView.setBackgroundDrawable(pointer);
        	imageView.setDuplicateParentStateEnabled(true);
        	imageViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageViewLayout.setMargins(pointerLeftMargin, 0, 0, 0);
        	addView(imageView, imageViewLayout);
        }
        
		// pointerHeight is nonzero only in the portrait branch, so only there does the bottom
		// padding grow beyond the shadow.
		setPadding(0, 0, shadowRadius, pointerHeight + shadowRadius);
		
	}

	public String getMessage() {
		return message;
	}
	
}
