package net.lanlatra.android.lux;

/**
 * Labels of the Lux setup screens that differ per brand.
 */
public class LuxBrand {
    /**
     * Created once, eagerly. konoLabel is public and mutable, so a change shows for every caller.
     */
    private static final LuxBrand INSTANCE = new LuxBrand();

    public String konoLabel = "KONO thermostat";

    public static LuxBrand getInstance() {
        return INSTANCE;
    }
}
