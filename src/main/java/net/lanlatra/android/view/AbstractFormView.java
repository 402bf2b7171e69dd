package net.lanlatra.android.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class AbstractFormView extends AbstractConfigure {

	public ProgressBar progressBar;
	public TextView progressMessage;
	public ImageView topImage;
	public ImageView bottomImage;
	public boolean showBottomImage;
	public Handler handler;
	
	/**
	 * The progress bar and message are toggled at once. The bottom image check is posted so that it
	 * runs after layout, when getTop and getBottom hold measured positions.
	 */
	public void setProgressVisibility(final int visibility) {
		progressBar.setVisibility(visibility);
		progressMessage.setVisibility(visibility);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (bottomImage != null) {
					// Hides the bottom image when it would overlap the visible message.
					if (visibility == View.VISIBLE && bottomImage.getTop() < progressMessage.getBottom()) {
						bottomImage.setVisibility(View.GONE);
					} else if (visibility == View.GONE && topImage.getVisibility() == View.VISIBLE) {
						bottomImage.setVisibility(showBottomImage ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Orientations other than landscape or portrait leave the image visibility unchanged.
	 */
	public void updateImageVisibility() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			topImage.setVisibility(View.GONE);
			bottomImage.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			topImage.setVisibility(View.VISIBLE);
			bottomImage.setVisibility(showBottomImage ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the theme flag before any visibility update uses showBottomImage.
		this.showBottomImage = app.getThemeAttributes().showBottomImage;
		handler = new Handler();
    }
}
