/*
 * Reads the theme's custom attributes once into final fields: strings for URLs and labels,
 * booleans for feature switches, and a ResourceReference built from one string attribute.
 * Construction fails with MissingResourceException when any of three required style or drawable
 * attributes is undefined. Those checks run before any field is read. The numeric indices address
 * entries of the styled-attribute array that the first constructor obtains.
 */
package app.support;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.MissingResourceException;

import net.lanlatra.android.MercuryApplication;

import c.a.a.n.setup.ResourceReference;

/**
 * Simple class for accessing the custom attributes of the current theme.
 */
public final class ThemeAttributes {
    /**
     * String attributes are null when the theme leaves them undefined; ServerSwitcher logs an
     * error for a null serverUrl.
     */
    public final String termsUrl;
    public final String privacyPolicyUrl;
    public final String serverUrl;
    public final String analyticsKey;

    public final boolean addThermostatEnabled;
    public final boolean localApi;
    public final boolean awaybotEnabled;
    public final boolean widgetsEnabled;
    public final boolean renameEnabled;
    public final boolean canCreateAccount;
    public final boolean forgotPasswordEnabled;
    public final boolean unitsEnabled;
    public final boolean addFromNetworkEnabled;
    public final boolean rateAppEnabled;
    public final boolean programOffersEnabled;
    public final boolean showBottomImage;
    public final boolean configurationEnabled;
    public final String startApHtml;
    public final String hintLabel;

    public final ResourceReference resourceReference;

    /**
     * Initialize the attributes from a theme object.
     */
    public ThemeAttributes(MercuryApplication app, Resources.Theme theme) {
        // Resolves the attribute set from ResourceIds against the theme and passes the resulting
        // TypedArray to the other constructor.
        this(app, theme.obtainStyledAttributes(ResourceIds.themeAttributes));
    }

    /**
     * Initialize from a set of attributes
     */
    public ThemeAttributes(MercuryApplication app, TypedArray ta) {
        //noinspection ResourceType
        requireResourceId(ta, 0, ResourceType.STYLE, "awayButton");
        //noinspection ResourceType
        requireResourceId(ta, 50, ResourceType.STYLE, "radiusButton");
        //noinspection ResourceType
        requireResourceId(ta, 12, ResourceType.DRAWABLE, "locationsBackground");

        //noinspection ResourceType
        termsUrl = ta.getString(17);
        //noinspection ResourceType
        privacyPolicyUrl = ta.getString(57);
        //noinspection ResourceType
        serverUrl = ta.getString(51);
        //noinspection ResourceType
        analyticsKey = ta.getString(11);

        // These feature switches default to enabled when the theme omits them, while the two below
        // default to disabled.
        addThermostatEnabled = ta.getBoolean(5, true);
        localApi = ta.getBoolean(4, true);
        awaybotEnabled = ta.getBoolean(6, true);
        widgetsEnabled = ta.getBoolean(10, true);
        renameEnabled = ta.getBoolean(54, true);
        canCreateAccount = ta.getBoolean(52, true);
        forgotPasswordEnabled = ta.getBoolean(53, true);
        unitsEnabled = ta.getBoolean(9, true);
        addFromNetworkEnabled = ta.getBoolean(3, true);
        rateAppEnabled = ta.getBoolean(8, true);
        programOffersEnabled = ta.getBoolean(7, true);

        showBottomImage = ta.getBoolean(1, false);
        configurationEnabled = ta.getBoolean(2, false);

        //noinspection ResourceType
        startApHtml = ta.getString(25);
        //noinspection ResourceType
        hintLabel = ta.getString(21);

        //noinspection ResourceType
        resourceReference = ResourceReference.create(ta.getString(18), app);
    }

    /**
     * Check for a required attribute.
     *
     * @throws MissingResourceException if the attribute is not defined.
     */
    public static int requireResourceId(TypedArray ta, int attr, ResourceType type, String styleName) {
        // getResourceId returns the 0 default when the attribute is absent, and 0 is never a valid
        // resource id, so 0 means missing.
        int id = ta.getResourceId(attr, 0);
        if (id == 0) {
            throw new MissingResourceException("Missing " + type + " id " + styleName, "int", "R.styleable.Mercury_" + styleName);
        }
        return id;
    }

    public ResourceReference getResourceReference() {
        return resourceReference;
    }

    /**
     * Type identifier for theme resources.
     */
    public enum ResourceType {
        STYLE, DRAWABLE, STRING;

        @Override
        public String toString() {
            // Lowercase names make the exception text read, for example, "Missing drawable id
            // locationsBackground".
            return name().toLowerCase();
        }
    }
}
