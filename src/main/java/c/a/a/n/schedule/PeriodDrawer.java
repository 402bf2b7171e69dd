/*
 * Shows a drawer for editing the target temperature of one schedule period in heat or cool mode.
 * setPeriod loads a period with its base temperature in Fahrenheit, and the up and down arrows
 * move an offset from that base in steps of the display unit. Each change goes through
 * updateDisplay, which redraws the temperature and cost difference and passes the new value,
 * always in Fahrenheit, to the PeriodDrawerListener. The listener also supplies the period label
 * and is told to close the drawer from the close button.
 */
package c.a.a.n.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.FormatUtils;

import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.widget.CostDifferenceView;
import net.lanlatra.android.widget.TemperatureView;

public class PeriodDrawer extends RelativeLayout {
    public static final String TAG = PeriodDrawer.class.getSimpleName();

    private PeriodDrawerListener listener;
    public ThermostatMode mode;
    public Period period;
    public double step;
    public double minTemp;
    public double maxTemp;
    public boolean fahrenheit;
    public ImageView icon;
    public TextView label;
    public TemperatureView tempView;
    public CostDifferenceView costView;
    public ImageView pointer;
    public Button closeButton;
    public Button upButton;
    public Button downButton;

    /**
     * baseTemp is the selected period's starting temperature and offset the user's change from it,
     * both in the display unit, Fahrenheit or Celsius.
     */
    public double baseTemp;
    public double offset;

    public PeriodDrawer(Context context, PeriodDrawerListener listener, ThermostatMode mode,
                        boolean fahrenheit, double minTemp, double maxTemp)
    {

        super(context);

        this.listener = listener;
        this.mode = mode;

        LayoutInflater inflater = LayoutInflater.from(context);
        View drawerView = inflater.inflate(R.layout.schedule_temp_drawer, this);

        this.icon = drawerView.findViewById(R.id.period_icon);
        this.label = drawerView.findViewById(R.id.period_label);
        this.tempView = drawerView.findViewById(R.id.target_temp);
        this.costView = drawerView.findViewById(R.id.cost_diff_view);

        this.closeButton = drawerView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                PeriodDrawer.this.listener.closeDrawer();
            }
        });

        this.upButton = findViewById(R.id.up_arrow);
        this.upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                increment();
            }
        });
        this.downButton = findViewById(R.id.down_arrow);
        this.downButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                decrement();
            }
        });

        this.pointer = drawerView.findViewById(R.id.pointer);

        this.fahrenheit = fahrenheit;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;

        // Steps are 1 degree in Fahrenheit and 0.5 degree in Celsius; the Fahrenheit bounds are
        // converted so they compare with baseTemp + offset in the same unit, e.g. a 50 F minimum
        // becomes 10 C.
        this.step = 1.0;
        if (!fahrenheit) {
            this.minTemp = FormatUtils.fahrenheitToCelsius(this.minTemp);
            this.maxTemp = FormatUtils.fahrenheitToCelsius(this.maxTemp);

            this.step = 0.5;
        }

        // In heat mode the down arrow is marked selected, in any other mode the up arrow; costView
        // is told which of the two it reports on.
        if (this.mode == ThermostatMode.HEAT) {
            this.upButton.setSelected(false);
            this.downButton.setSelected(true);

            this.costView.setIsHeat(true);
        } else {
            this.upButton.setSelected(true);
            this.downButton.setSelected(false);

            this.costView.setIsHeat(false);
        }
    }

    private void decrement() {
        // Refuses to step once the current value is at or below minTemp; the check uses the value
        // before the step is applied.
        if (this.baseTemp + offset <= minTemp) {
            return;
        }

        this.offset -= this.step;
        updateDisplay();
    }

    private void increment() {
        // Same rule as decrement, against maxTemp.
        if (this.baseTemp + offset >= maxTemp) {
            return;
        }

        this.offset += this.step;
        updateDisplay();
    }

    public final void updateDisplay() {
        double temperature = baseTemp + offset;
        tempView.updateTemperature(temperature, fahrenheit, false);

        // The listener always gets Fahrenheit: in Celsius, base 20 C plus offset 0.5 gives 20.5 C,
        // passed on as 68.9 F.
        if (!fahrenheit) {
            temperature = FormatUtils.celsiusToFahrenheit(temperature);
        }

        listener.setTemp(temperature, period);

        costView.setVisibility(View.VISIBLE);
        // Cost text is driven by the offset alone, not by the absolute temperature.
        costView.updateCostText(offset, fahrenheit);
    }

    public void setPeriod(Period period, double baseTemp) {
        // Reselecting the same period keeps its current offset instead of resetting it.
        if (period == this.period) {
            DebugLog.debug(TAG, "period already selected: " + period);
            return;
        }

        this.period = period;
        boolean heat = mode == ThermostatMode.HEAT;

        this.label.setText(listener.getPeriodLabel(this.period));
        // Icon and colours follow both the period and whether mode is HEAT; label and temperature
        // share one colour.
        switch (this.period) {
            case MORNING:
                icon.setImageDrawable(getResources().getDrawable(heat ? R.drawable.ic_heat_morning : R.drawable.ic_cool_morning));
                label.setTextColor(getResources().getColor(heat ? R.color.heat_morning_label : R.color.cool_morning_label));
                tempView.setColor(getResources().getColor(heat ? R.color.heat_morning_label : R.color.cool_morning_label));
                break;
            case DAY:
                icon.setImageDrawable(getResources().getDrawable(heat ? R.drawable.ic_heat_day : R.drawable.ic_cool_day));
                label.setTextColor(getResources().getColor(heat ? R.color.heat_day_label : R.color.cool_day_label));
                tempView.setColor(getResources().getColor(heat ? R.color.heat_day_label : R.color.cool_day_label));
                break;
            case EVENING:
                icon.setImageDrawable(getResources().getDrawable(heat ? R.drawable.ic_heat_evening : R.drawable.ic_cool_evening));
                label.setTextColor(getResources().getColor(heat ? R.color.heat_evening_label : R.color.cool_evening_label));
                tempView.setColor(getResources().getColor(heat ? R.color.heat_evening_label : R.color.cool_evening_label));
                break;
            case NIGHT:
                icon.setImageDrawable(getResources().getDrawable(heat ? R.drawable.ic_heat_night : R.drawable.ic_cool_night));
                label.setTextColor(getResources().getColor(heat ? R.color.heat_night_label : R.color.cool_night_label));
                tempView.setColor(getResources().getColor(heat ? R.color.heat_night_label : R.color.cool_night_label));
                break;
        }

        // The incoming baseTemp is in Fahrenheit and is stored in the display unit.
        if (this.fahrenheit) {
            this.baseTemp = baseTemp;
        } else {
            this.baseTemp = FormatUtils.fahrenheitToCelsius(baseTemp);
        }

        // Offset resets for each new period; updateDisplay then reports the unchanged base
        // temperature to the listener, and the cost view is hidden again until an arrow is
        // pressed.
        this.offset = 0;

        updateDisplay();
        costView.setVisibility(View.GONE);
    }

    public ImageView getPointer() {
        return this.pointer;
    }
}
