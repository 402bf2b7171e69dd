/*
 * Custom view with four period buttons for one mode (heat or cool) and a PeriodDrawer that slides
 * in beside them to edit one period's temperature. Each temperature lives in a field and is shown
 * as formatted button text. The drawer reports changes through setTemp, shows or hides the time
 * marker through showTimeLabel and hideTimeLabel, and closes through closeDrawer. While the drawer
 * is open, the DayScheduleHost delegate is told the schedule is not editable, and the side labels
 * are faded out.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import c.a.a.n.schedule.ScheduleEditListener;
import c.a.a.n.schedule.DayScheduleHost;
import c.a.a.n.schedule.PeriodDrawer;
import c.a.a.n.schedule.PeriodDrawerListener;

import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ThermostatMode;

/**
 * Column of four period buttons (morning, day, evening, night) for one mode; tapping one slides in
 * a PeriodDrawer to pick that period's temperature. configure and setDelegate must run before
 * any click, since both read the delegate and the mode.
 */
public class ScheduleAxis extends FrameLayout implements View.OnClickListener, PeriodDrawerListener,
        ScheduleEditListener {

    public Button morningButton;
    public Button dayButton;
    public Button eveningButton;
    public Button nightButton;
    public Button selectedTimeButton;
    public FrameLayout container;
    public DayScheduleHost delegate;
    public PeriodDrawer drawer;
    public ThermostatMode mode;
    public double morningTemp;
    public double dayTemp;
    public double eveningTemp;
    public double nightTemp;
    public boolean useFahrenheit;
    public ImageView timeLine;
    public double minSetpoint;
    public double maxSetpoint;
    public Context context;
    public TextView atHomeLabel;
    public RelativeLayout labels;
    public TextView elevenLabel;

    /**
     * Inflating with this as the root attaches the layout and returns this view, so container is
     * the ScheduleAxis itself. All lookups below search its children.
     */
    public ScheduleAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (FrameLayout) inflater.inflate(R.layout.schedule_axis, this);

        morningButton = container.findViewById(R.id.morning);
        morningButton.setOnClickListener(this);

        dayButton = container.findViewById(R.id.day);
        dayButton.setOnClickListener(this);

        eveningButton = container.findViewById(R.id.evening);
        eveningButton.setOnClickListener(this);

        nightButton = container.findViewById(R.id.night);
        nightButton.setOnClickListener(this);

        selectedTimeButton = container.findViewById(R.id.selected_time);
        timeLine = container.findViewById(R.id.time_line);

        atHomeLabel = container.findViewById(R.id.at_home_label);
        labels = container.findViewById(R.id.labels);
        elevenLabel = container.findViewById(R.id.eleven);
    }

    @Override
    public String getPeriodLabel(Period p) {
        return delegate.getPeriodLabel(p);
    }

    @Override
    public void setTemp(double temp, Period p) {
        switch (p) {
        case MORNING:
            setMorningTemp(temp);
            break;
        case DAY:
            setDayTemp(temp);
            break;
        case EVENING:
            setEveningTemp(temp);
            break;
        case NIGHT:
            setNightTemp(temp);
            break;
        }
    }

    @Override
    public void showTimeLabel(String time, Period p, int width, int top) {

        selectedTimeButton.setVisibility(View.VISIBLE);
        timeLine.setVisibility(View.VISIBLE);

        selectedTimeButton.setText(time);
        // Each period has its own text color, with separate heat and cool sets.
        boolean heat = mode == ThermostatMode.HEAT;
        switch (p) {
        case MORNING:
            selectedTimeButton.setTextColor(getResources().getColor(
                    heat ? R.color.heat_morning_time : R.color.cool_morning_time));
            break;
        case DAY:
            selectedTimeButton.setTextColor(getResources().getColor(
                    heat ? R.color.heat_day_time : R.color.cool_day_time));
            break;
        case EVENING:
            selectedTimeButton.setTextColor(getResources().getColor(
                    heat ? R.color.heat_evening_time : R.color.cool_evening_time));
            break;
        case NIGHT:
            selectedTimeButton.setTextColor(getResources().getColor(
                    heat ? R.color.heat_night_time : R.color.cool_night_time));
            break;
        }

        LayoutParams timeLabelParams = (LayoutParams) selectedTimeButton.getLayoutParams();
        timeLabelParams.topMargin = top - (selectedTimeButton.getHeight() / 2);
        selectedTimeButton.setLayoutParams(timeLabelParams);

        LayoutParams timeLineParams = (LayoutParams) timeLine.getLayoutParams();
        timeLineParams.topMargin = top - (timeLine.getHeight() / 2);
        timeLineParams.width = width;
        timeLine.setLayoutParams(timeLineParams);
    }

    @Override
    public void hideTimeLabel() {
        selectedTimeButton.setVisibility(View.GONE);
        timeLine.setVisibility(View.GONE);

    }

    @Override
    public void closeDrawer() {
        if (drawer != null) {
            delegate.setScheduleEditable(true);
            container.removeView(drawer);
            drawer = null;
            Animation a = new AlphaAnimation(0.0f, 1.0f);
            a.setFillAfter(true);
            a.setDuration(0);
            labels.startAnimation(a);
            if (atHomeLabel.getVisibility() == View.VISIBLE) {
                atHomeLabel.startAnimation(a);
            }
        }
    }

    /**
     * Selects a period in code by reusing onClick, so the drawer opens or its pointer moves
     * exactly as for a tap.
     */
    public void selectPeriod(Period p) {
        switch (p) {
        case MORNING:
            onClick(morningButton);
            break;
        case DAY:
            onClick(dayButton);
            break;
        case EVENING:
            onClick(eveningButton);
            break;
        case NIGHT:
            onClick(nightButton);
            break;
        }
    }

    /**
     * The day button's vertical center in this view's coordinates: parent top + button top + half
     * height. With a parent top of 100, a button top of 60 and a height of 80, the result is 200.
     */
    public int getDayButtonCenterY() {
        return ((LinearLayout) dayButton.getParent()).getTop() + dayButton.getTop()
                + (dayButton.getHeight() / 2);
    }

    public double getDayTemp() {
        return dayTemp;
    }

    @Override
    public int getEndOfDayMinutes() {
        return delegate.getEndOfDayMinutes();
    }

    public double getEveningTemp() {
        return eveningTemp;
    }

    public double getMorningTemp() {
        return morningTemp;
    }

    public double getNightTemp() {
        return nightTemp;
    }

    public void setButtonsEnabled(boolean enabled) {
        morningButton.setEnabled(enabled);
        dayButton.setEnabled(enabled);
        eveningButton.setEnabled(enabled);
        nightButton.setEnabled(enabled);

    }

    public void hideAtHomeLabel() {
        atHomeLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * GONE removes the button from layout, so the remaining buttons in the LinearLayout move to
     * fill the space.
     */
    public void setPeriodButtonHidden(boolean hidden, Period p) {
        switch (p) {
        case MORNING:
            morningButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
            break;
        case DAY:
            dayButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
            break;
        case EVENING:
            eveningButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
            break;
        case NIGHT:
            nightButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
            break;
        }
    }

    public void setAllButtonsHidden(boolean hidden) {
        setPeriodButtonHidden(hidden, Period.MORNING);
        setPeriodButtonHidden(hidden, Period.DAY);
        setPeriodButtonHidden(hidden, Period.EVENING);
        setPeriodButtonHidden(hidden, Period.NIGHT);
    }

    /**
     * setDelegate must run before this, because the end-of-day label below calls the delegate. The
     * setpoint limits reach a drawer only when it is created, so a drawer already open keeps the
     * limits it was built with.
     */
    public void configure(ThermostatMode mode, boolean useFahrenheit, double minSetpoint,
            double maxSetpoint) {
        this.mode = mode;
        this.useFahrenheit = useFahrenheit;
        boolean heating = mode == ThermostatMode.HEAT;
        morningButton.setBackgroundDrawable(getResources().getDrawable(
                heating ? R.drawable.btn_temp_heat_morning : R.drawable.btn_temp_cool_morning));
        dayButton.setBackgroundDrawable(getResources().getDrawable(
                heating ? R.drawable.btn_temp_heat_day : R.drawable.btn_temp_cool_day));
        eveningButton.setBackgroundDrawable(getResources().getDrawable(
                heating ? R.drawable.btn_temp_heat_evening : R.drawable.btn_temp_cool_evening));
        nightButton.setBackgroundDrawable(getResources().getDrawable(
                heating ? R.drawable.btn_temp_heat_night : R.drawable.btn_temp_cool_night));
        // The label is the text "11:" plus the host's end-of-day minutes, with " PM" added only
        // outside portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            elevenLabel.setText("11:" + delegate.getEndOfDayMinutes());
        } else {
            elevenLabel.setText("11:" + delegate.getEndOfDayMinutes() + " PM");
        }
        this.minSetpoint = minSetpoint;
        this.maxSetpoint = maxSetpoint;
    }

    /**
     * The first tap creates the drawer and slides it in. A tap while the drawer is open only moves
     * its pointer to the tapped button. Both paths then load the tapped period's temperature.
     */
    @Override
    public void onClick(View v) {
        if (drawer == null) {
            drawer = new PeriodDrawer(context, this, mode, useFahrenheit, minSetpoint, maxSetpoint);
            container.addView(drawer);
            // Reorders the container so the views other than the drawer draw above it.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (!(child instanceof PeriodDrawer)) {
                    child.bringToFront();
                }
            }
            // Measures the drawer so the pointer's measured height below is known before any
            // layout pass.
            drawer
                    .measure(container.getMeasuredWidth(), container.getMeasuredHeight());
            // Pointer position = tapped button's center - orientation-specific drawer margin -
            // half the pointer height, which lines the pointer's middle up with the button. With a
            // center of 200, a margin of 30 and a 20px pointer, topMargin is 160.
            int topMargin = (((LinearLayout) v.getParent()).getTop()) + v.getTop()
                    + (v.getHeight() / 2);
            final ImageView pointer = drawer.getPointer();
            RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
            topMargin -= (int) (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getResources()
                    .getDimension(R.dimen.schedule_temp_drawer_port_margin) : getResources()
                    .getDimension(R.dimen.schedule_temp_drawer_land_margin));
            topMargin -= (pointer.getMeasuredHeight() / 2);
            lP.topMargin = topMargin;
            pointer.setLayoutParams(lP);
            // The host stays locked until closeDrawer runs.
            delegate.setScheduleEditable(false);
            // Slides the drawer from off-screen left to 20px past its resting place in 300ms. The
            // listener then runs a second 300ms slide from 20 back to 0. The null check covers a
            // drawer closed during the first slide.
            TranslateAnimation anim = new TranslateAnimation(
                    -delegate.getScreenWidth(), 20, 0, 0);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (drawer != null) {
                        TranslateAnimation inbound = new TranslateAnimation(
                                20, 0, 0, 0);
                        inbound.setDuration(300);
                        drawer.startAnimation(inbound);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

            });
            drawer.startAnimation(anim);
            // The labels fade over one second, and fillAfter keeps them hidden until closeDrawer
            // restores them.
            Animation a = new AlphaAnimation(1.0f, 0.0f);
            a.setDuration(1000);
            a.setFillAfter(true);
            labels.startAnimation(a);
            if (atHomeLabel.getVisibility() == View.VISIBLE) {
                atHomeLabel.startAnimation(a);
            }
        } else {
            drawer
                    .measure(container.getMeasuredWidth(), container.getMeasuredHeight());
            // Same target as the first-open path, computed for the newly tapped button.
            int topMargin = (((LinearLayout) v.getParent()).getTop()) + v.getTop()
                    + (v.getHeight() / 2);
            final ImageView pointer = drawer.getPointer();
            topMargin -= (int) (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getResources()
                    .getDimension(R.dimen.schedule_temp_drawer_port_margin) : getResources()
                    .getDimension(R.dimen.schedule_temp_drawer_land_margin));
            topMargin -= (pointer.getMeasuredHeight() / 2);
            // These params still hold the pointer's old margin. The animation moves it by the
            // difference, so going from 160 to 320 slides it 160px down over 500ms.
            RelativeLayout.LayoutParams lP = ((RelativeLayout.LayoutParams) pointer.getLayoutParams());

            
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, topMargin
                    - lP.topMargin);
            anim.setDuration(500);
            final int finalTopMargin = topMargin;
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before the margin is set, so the translation
                    // doesn't stack on the new margin and move the pointer twice.
                    pointer.clearAnimation();
                    RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
                    lP.topMargin = finalTopMargin;
                    pointer.setLayoutParams(lP);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
                
            });
            pointer.startAnimation(anim);
        }
        // A view that is not one of the four buttons leaves the drawer's period unchanged.
        if (v == morningButton) {
            drawer.setPeriod(Period.MORNING, morningTemp);
        } else if (v == dayButton) {
            drawer.setPeriod(Period.DAY, dayTemp);
        } else if (v == eveningButton) {
            drawer.setPeriod(Period.EVENING, eveningTemp);
        } else if (v == nightButton) {
            drawer.setPeriod(Period.NIGHT, nightTemp);
        }

    }

    public void setDayTemp(double dayTemp) {
        this.dayTemp = dayTemp;
        // useFahrenheit comes from configure; set temperatures only after it, or the text uses the
        // default Celsius formatting.
        dayButton.setText(FormatUtils.formatTemperature(dayTemp, useFahrenheit));
    }

    public void setDelegate(DayScheduleHost delegate) {
        // Must be set before configure and before any click, since both use it.
        this.delegate = delegate;
    }

    public void setEveningTemp(double eveningTemp) {
        // The other setters follow the same rule as setDayTemp: the field and the button text
        // change together, with formatting based on useFahrenheit.
        this.eveningTemp = eveningTemp;
        eveningButton.setText(FormatUtils.formatTemperature(eveningTemp, this.useFahrenheit));
    }

    public void setMorningTemp(double morningTemp) {
        this.morningTemp = morningTemp;
        morningButton.setText(FormatUtils.formatTemperature(morningTemp, this.useFahrenheit));
    }

    public void setNightTemp(double nightTemp) {
        this.nightTemp = nightTemp;
        nightButton.setText(FormatUtils.formatTemperature(nightTemp, this.useFahrenheit));
    }

}
