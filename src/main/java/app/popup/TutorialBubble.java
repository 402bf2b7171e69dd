/*
 * Builds a white text bubble with an arrow image on its left, right or top, shown over the
 * ShadowLayout shadow. The full constructor creates the text and pointer views and orders them by
 * side. It then measures the bubble with the given specs and uses the measured sizes to slide the
 * pointer along its edge by pointerOffset. getPointerX and getPointerY then report the pointer's
 * centre relative to the bubble from the margins that were set. Measuring must come before
 * setPointerOffset, because the offset checks compare against measured sizes.
 */
package app.popup;

import RadioThermostat.com.R;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TutorialBubble extends ShadowLayout {
	
	public static enum PointerSide {LEFT, RIGHT, UP}
	
	public PointerSide pointerSide;
	public ImageView pointerView;

	/**
	 * Width of the text box before widthRatio scales it.
	 */
	public int defaultWidth = (int) getResources().getDimension(R.dimen.tutorial_width_default);
	
	public TutorialBubble(Context context, String text, PointerSide pointerSide, int width, int height) {
		// The shorter constructors default pointerOffset to 0, which centres the pointer, and
		// widthRatio to 1.0.
		this(context, text, pointerSide, width, height, 0);
	}
	
	public TutorialBubble(Context context, String text, PointerSide pointerSide, int width, int height, int pointerOffset) {
		this(context, text, pointerSide, width, height, pointerOffset, 1.0);
	}
	
	public TutorialBubble(Context context, String text, PointerSide pointerSide, int width, int height, int pointerOffset, double widthRatio) {
		
		super(context);
		this.pointerSide = pointerSide;
		
		// 12 dp in pixels; for example, density 2.0 gives 24 px of padding around the text.
		int margin = (int) (12 * context.getResources().getDisplayMetrics().density);
		
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) context.getResources().getDimension(R.dimen.tutorial_text));
        textView.setTextColor(getResources().getColor(R.color.schedule_text));
        textView.setPadding(margin, margin, margin, margin);
        textView.setBackgroundColor(Color.WHITE);
        
        // For example, defaultWidth 300 and widthRatio 0.8 give a 240 px text box.
        LayoutParams textViewLayout = new LayoutParams((int) (defaultWidth * widthRatio), LayoutParams.WRAP_CONTENT);
        LayoutParams pointerViewLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        pointerView = new ImageView(context);
        pointerView.setDuplicateParentStateEnabled(true);

        // Child order decides where the pointer sits. Added before the text, it lands on the left
        // (horizontal) or the top (vertical); added after, it lands on the right.
        switch (pointerSide) {
        
        case LEFT:
        	setOrientation(LinearLayout.HORIZONTAL);
            pointerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_pointer_left));
        	addView(pointerView, pointerViewLayout);
        	addView(textView, textViewLayout);
            break;
            
        case RIGHT:
        	setOrientation(LinearLayout.HORIZONTAL);
            pointerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_pointer_right));
        	addView(textView, textViewLayout);
        	addView(pointerView, pointerViewLayout);
            break;
            
        case UP:
        	setOrientation(LinearLayout.VERTICAL);
            pointerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_pointer_up));
        	addView(pointerView, pointerViewLayout);
        	addView(textView, textViewLayout);
            break;
            
        }
        
		// Leaves room for the shadow on the left and bottom.
		setPadding(shadowRadius, 0, 0, shadowRadius);
        
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);

		// The arguments go straight to measure, so callers must pass View.MeasureSpec-encoded
		// values; the measured sizes feed setPointerOffset.
		measure(width, height);
        
		setPointerOffset(pointerOffset);
    
	}

	/**
	 * A positive offset counts from the top (or left) and a negative one from the bottom (or
	 * right). The offset applies only when its size is under half the bubble's measured size; zero
	 * or larger offsets centre the pointer. The margin puts the pointer's centre at the offset.
	 * For example, with height 200, a 30 px pointer and offset 50, gravity is TOP and topMargin is
	 * 35; offset -50 gives bottomMargin 35; offset 120 centres the pointer.
	 */
	private void setPointerOffset(int pointerOffset) {
		LayoutParams pointerViewLayout = (LayoutParams)pointerView.getLayoutParams();
		switch (pointerSide) {
        case LEFT:
        case RIGHT:
        	if (pointerOffset > 0 && pointerOffset < getMeasuredHeight() / 2) {
        		setGravity(Gravity.TOP);
        		pointerViewLayout.topMargin = pointerOffset - pointerView.getMeasuredHeight() / 2;
        	}
        	else if (pointerOffset < 0 && -pointerOffset < getMeasuredHeight() / 2) {
        		setGravity(Gravity.BOTTOM);
        		pointerViewLayout.bottomMargin = -pointerOffset - pointerView.getMeasuredHeight() / 2;
        	}
        	else {
        		setGravity(Gravity.CENTER_VERTICAL);
        	}
        	break;
        case UP:
        	if (pointerOffset > 0 && pointerOffset < getMeasuredWidth() / 2) {
        		setGravity(Gravity.LEFT);
        		pointerViewLayout.leftMargin = pointerOffset - pointerView.getMeasuredWidth() / 2;
        	}
        	else if (pointerOffset < 0 && -pointerOffset < getMeasuredWidth() / 2) {
        		setGravity(Gravity.RIGHT);
        		pointerViewLayout.rightMargin = -pointerOffset - pointerView.getMeasuredWidth() / 2;
        	}
        	else {
        		setGravity(Gravity.CENTER_HORIZONTAL);
        	}
        	break;
        }
		// Setting the params back requests a new layout with the changed margins.
		pointerView.setLayoutParams(pointerViewLayout);
	}
	
	/**
	 * Returns 0 for a left pointer and the full measured width for a right one. An UP pointer's x
	 * comes from whichever margin setPointerOffset set. For example, leftMargin 35, left padding 8
	 * and a 30 px pointer give 35 + 8 + 15 = 58.
	 */
	public int getPointerX() {
		LayoutParams pointerViewLayout = (LayoutParams)pointerView.getLayoutParams();
		switch (pointerSide) {
        case LEFT:
            return 0;
        case RIGHT:
            return getMeasuredWidth();
        case UP:
        	if (pointerViewLayout.leftMargin > 0) {
        		return pointerViewLayout.leftMargin + getPaddingLeft() + pointerView.getMeasuredWidth() / 2;
        	}
        	else if (pointerViewLayout.rightMargin > 0) {
        		return getMeasuredWidth() - (pointerViewLayout.rightMargin + pointerView.getMeasuredWidth() / 2);
        	}
        	else {
        		return getPaddingLeft() + getMeasuredWidth() / 2;
        	}
			
		}
		// Every case of the switch returns, so this only satisfies the compiler.
		return 0;
	}
	
	/**
	 * Returns 0 for an UP pointer. For side pointers it works from the top or bottom margin, or
	 * otherwise from the height above the bottom padding. For example, height 200, bottom padding
	 * 8, bottomMargin 35 and a 30 px pointer give 200 - (8 + 35 + 15) = 142; a centred pointer
	 * gives (200 - 8) / 2 = 96.
	 */
	public int getPointerY() {
		LayoutParams pointerViewLayout = (LayoutParams)pointerView.getLayoutParams();
		switch (pointerSide) {
        case UP:
            return 0;
        case LEFT:
        case RIGHT:
        	if (pointerViewLayout.topMargin > 0) {
        		return pointerViewLayout.topMargin + pointerView.getMeasuredHeight() / 2;
        	}
        	else if (pointerViewLayout.bottomMargin > 0) {
        		return getMeasuredHeight() - (getPaddingBottom() + pointerViewLayout.bottomMargin + pointerView.getMeasuredHeight() / 2);
        	}
        	else {
        		return (getMeasuredHeight() - getPaddingBottom()) / 2;
        	}
			
		}
		// Every case of the switch returns, so this only satisfies the compiler.
		return 0;
	}
	
}
