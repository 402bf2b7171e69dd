/*
 * Paints a soft drop shadow in the shape of its own content beneath its children. The paint
 * carries a shadow layer of shadowRadius, shifted down by shadowOffset, and the view is put on a
 * software layer with that paint. onDraw snapshots the drawing cache once, takes its alpha channel
 * and fills that silhouette with the paint. The bitmap and bounds are kept after the first
 * successful draw and are not rebuilt.
 */
package app.popup;

import RadioThermostat.com.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ShadowLayout extends LinearLayout {

	public int shadowRadius = (int) getResources().getDimension(R.dimen.popup_shadow_radius);
	public int shadowOffset = (int) getResources().getDimension(R.dimen.popup_shadow_offset);
	public int shadowColor = getResources().getColor(R.color.popup_shadow);
	public Paint paint;
	public Bitmap shadowBitmap;
	public Rect bounds;
	
	public ShadowLayout(Context context) {
		super(context);
		
		// Create the paint with which the shadow is drawn
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
        
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);

	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	
        // The drawing cache can be null before the view has been drawn; in that case no shadow is
        // painted on this pass.
        if (shadowBitmap == null && getDrawingCache() != null) {
            shadowBitmap = Bitmap.createBitmap(getDrawingCache());
        }
        
        if (shadowBitmap == null) return;

        if (bounds == null) bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        
        // extractAlpha keeps only opacity, so the children's outline is filled white and the
        // paint's shadow layer spreads around it.
        canvas.drawBitmap(shadowBitmap.extractAlpha(), null, bounds, paint);
        
    }	
	
}
