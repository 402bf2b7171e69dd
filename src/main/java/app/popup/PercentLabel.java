/*
 * Writes a rounded percentage after a fixed prefix into a TextView, or hides the view when there
 * is no value.
 */
package app.popup;

import android.view.View;
import android.widget.TextView;

public class PercentLabel {

	public String prefix;
	public TextView label;
	
	public PercentLabel(String prefix, TextView label) {
		this.prefix = prefix;
		this.label = label;
	}
	
	public void setValue(Double value) {
		if (value != null) {
			// Math.round rounds halves up, so 42.5 shows as 43%.
			label.setText(prefix + (int)Math.round(value) + "%");
		}
		else {
			label.setVisibility(View.GONE);
		}
	}
	
}
