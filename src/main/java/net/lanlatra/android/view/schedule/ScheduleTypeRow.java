/*
 * Compound row for picking a schedule type. The constructor inflates the row layout, reads the
 * row's type and icon from its XML attributes, and sets an HTML description chosen by the type,
 * with bold words. onInterceptTouchEvent passes each touch to the row's own onTouchEvent but
 * returns false, so the children still receive it.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.ResourceIds;

import net.lanlatra.android.model.ScheduleType;

public class ScheduleTypeRow extends RelativeLayout {

    public ImageView icon;
    public TextView description;
    /**
     * Fixed at construction from the XML attribute; getType returns it.
     */
    public ScheduleType type;

    public ScheduleTypeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        View view = LayoutInflater.from(context).inflate(R.layout.schedule_type_row, this);
        icon = view.findViewById(R.id.icon);
        description = view.findViewById(R.id.description);

        // Read type and icon from the XML.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                ResourceIds.scheduleTypeRow);
        // Index 1 is the type and index 0 the icon in the ResourceIds.scheduleTypeRow attribute
        // array; an absent type reads as 0.
        int typeInt = styledAttrs.getInt(1, 0);
        Drawable iconResource = styledAttrs.getDrawable(0);
        styledAttrs.recycle();

        // Create the desired states.
        type = ScheduleType.valueOf(typeInt);
        icon.setImageDrawable(iconResource);

        String text;
        // Any type other than the three named ones gets the fallback text.
        switch (type) {
        case WEEKDAY_WEEKEND:
            text = "People in my home typically have one schedule during the <b>week</b> and " +
                 "another for the <b>weekend</b>.";
            break;
        case WEEKDAY_SATURDAY_SUNDAY:
            text = "Our schedule is the same during the <b>week</b> and different for " +
                 "<b>Saturdays</b> and <b>Sundays</b>.";
            break;
        case SEVEN_DAY:
            text = "People in my home typically have the same schedule <b>all week long</b>.";
            break;
        default:
            text = "My home doesn't fit these categories.";
        }

        // Html.fromHtml turns the b tags into bold spans.
        description.setText(Html.fromHtml(text));
    }

    public ScheduleType getType() {
        return type;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Let the row react to the touch without taking it away from its children.
        onTouchEvent(ev);
        return false;
    }

}
