/*
 * Builds a clickable button in code from a bold text label and an optional pointer image, laid out
 * in a row or a column. The ButtonStyle picks a colour state list for the label, a background
 * drawable and a pointer drawable. Both children copy the layout's drawable state, so those state
 * lists follow touches anywhere on the button. pointerHeight records the pointer's intrinsic
 * height for getPointerHeight to report.
 */
package net.lanlatra.android.widget;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupButton extends LinearLayout {

    public int pointerHeight;

    public static enum ButtonStyle {HEATING_RED, COOLING_BLUE, ON_TEAL, OFF_GREY};

    public PopupButton(Context context, int orientation, String title, int width, int height, ButtonStyle style, boolean includePointer) {
        // Same as the full constructor with a pointer margin of 0.
        this(context, orientation, title, width, height, style, includePointer, 0);
    }

    /**
     * The pointer's left margin is a gap in horizontal layout and a rightward offset in vertical
     * layout.
     */
    public PopupButton(Context context, int orientation, String title, int width, int height, ButtonStyle style, boolean includePointer, int pointerLeftMargin) {
        super(context);

        // Any orientation value other than VERTICAL gives a horizontal row.
        if (orientation == VERTICAL) {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        setClickable(true);

        ColorStateList textColor;
        Drawable button;
        Drawable buttonPointer;

        switch (style) {
            // The heating and cooling styles use a downward pointer in both orientations. Only the
            // teal and grey styles switch to a right-pointing pointer in a horizontal row.
            case HEATING_RED:
                textColor = getResources().getColorStateList(R.drawable.popup_button_label_heating_red);
                button = getResources().getDrawable(R.drawable.popup_button_background_heating_red);
                buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_down_heating_red);

                break;
            case COOLING_BLUE:
                textColor = getResources().getColorStateList(R.drawable.popup_button_label_cooling_blue);
                button = getResources().getDrawable(R.drawable.popup_button_background_cooling_blue);
                buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_down_cooling_blue);
                break;
            case ON_TEAL:
                textColor = getResources().getColorStateList(R.drawable.popup_button_label_on_teal);
                button = getResources().getDrawable(R.drawable.popup_button_background_on_teal);

                if (orientation == VERTICAL) {
                    buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_down_on_teal);
                } else {
                    buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_right_on_teal);
                }
                break;
            default:
            case OFF_GREY:
                textColor = getResources().getColorStateList(R.drawable.popup_button_label_off_grey);
                button = getResources().getDrawable(R.drawable.popup_button_background_off_grey);

                if (orientation == VERTICAL) {
                    buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_down_off_grey);
                } else {
                    buttonPointer = getResources().getDrawable(R.drawable.popup_pointer_right_off_grey);
                }
                break;
        }

        TextView label = new TextView(context);
        // Copying the parent's state lets the label's colour state list and background react when
        // the clickable layout is pressed.
        label.setDuplicateParentStateEnabled(true);
        label.setText(title);
        // The dimension is already in pixels, so the size is set in pixel units after being
        // truncated to a whole pixel.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) context.getResources().getDimension(R.dimen.popup_button_text));
        label.setTypeface(null, Typeface.BOLD);
        label.setShadowLayer(1, 0f, 1f, getResources().getColor(R.color.white));
        label.setGravity(Gravity.CENTER);
        label.setTextColor(textColor);
        label.setBackgroundDrawable(button);
        // The label takes exactly the width and height passed in, in pixels.
        addView(label, new LinearLayout.LayoutParams(width, height));

        if (includePointer) {
            ImageView pointerView = new ImageView(context);
            pointerView.setBackgroundDrawable(buttonPointer);
            pointerView.setDuplicateParentStateEnabled(true);
            LayoutParams pointerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pointerParams.setMargins(pointerLeftMargin, 0, 0, 0);

            addView(pointerView, pointerParams);
            // pointerHeight is set only for a vertical pointer. It stays 0 for horizontal buttons
            // and for buttons without a pointer.
            if (orientation == VERTICAL) {
                pointerHeight = buttonPointer.getIntrinsicHeight();
            }
        }
    }

    public PopupButton(Context context, AttributeSet attrs) {
        // This XML constructor adds no children and leaves pointerHeight at 0.
        super(context, attrs);
    }

    public int getPointerHeight() {
        return pointerHeight;
    }
}
