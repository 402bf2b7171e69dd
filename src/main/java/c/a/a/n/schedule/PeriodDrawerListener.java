/*
 * Callbacks a PeriodDrawer uses to report temperatures, close itself and label periods.
 */
package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

public interface PeriodDrawerListener {
    public void setTemp(double temp, Period period);
    public void closeDrawer();
    public String getPeriodLabel(Period period);
}
