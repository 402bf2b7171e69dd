/*
 * Applies a style span to the first occurrence of a substring in a TextView's current text. If the
 * substring is absent, indexOf gives -1 and the view is left unchanged.
 */
package app.views;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

public class TextHighlighter {

    public static void highlight(StyleSpan style, TextView view, String textToStyle) {
        String beforeText = view.getText().toString();
        Spannable spannable = new SpannableString(view.getText());

        int start = beforeText.indexOf(textToStyle);
        int end = start + textToStyle.length();
        if (start > -1) {
            spannable.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannable);
        }
    }
}
