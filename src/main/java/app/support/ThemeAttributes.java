package app.support;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.MissingResourceException;

import net.lanlatra.android.MercuryApplication;

import app.support.views.resources.ResourceReference;

/**
 * Simple class for accessing the custom attributes of the current theme.
 */
public final class ThemeAttributes {
    public final String primaryText;
    public final String secondaryText;
    public final String tertiaryText;
    public final String hintText;

    public final boolean useAnimation;
    public final boolean showIcon;
    public final boolean allowDrag;
    public final boolean showTitle;
    public final boolean showLabel;
    public final boolean showDivider;
    public final boolean showBorder;
    public final boolean showShadow;
    public final boolean showBackground;
    public final boolean showHeader;
    public final boolean showFooter;
    public final boolean hideOnStart;
    public final boolean hideOnEnd;
    public final String labelText;
    public final String hintLabel;

    public final ResourceReference resourceReference;

    /**
     * Initialize the attributes from a theme object.
     */
    public ThemeAttributes(MercuryApplication app, Resources.Theme theme) {
        this(app, theme.obtainStyledAttributes(ResourceIds.weatherIcons));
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
        primaryText = ta.getString(17);
        //noinspection ResourceType
        secondaryText = ta.getString(57);
        //noinspection ResourceType
        tertiaryText = ta.getString(51);
        //noinspection ResourceType
        hintText = ta.getString(11);

        useAnimation = ta.getBoolean(5, true);
        showIcon = ta.getBoolean(4, true);
        allowDrag = ta.getBoolean(6, true);
        showTitle = ta.getBoolean(10, true);
        showLabel = ta.getBoolean(54, true);
        showDivider = ta.getBoolean(52, true);
        showBorder = ta.getBoolean(53, true);
        showShadow = ta.getBoolean(9, true);
        showBackground = ta.getBoolean(3, true);
        showHeader = ta.getBoolean(8, true);
        showFooter = ta.getBoolean(7, true);

        hideOnStart = ta.getBoolean(1, false);
        hideOnEnd = ta.getBoolean(2, false);

        //noinspection ResourceType
        labelText = ta.getString(25);
        //noinspection ResourceType
        hintLabel = ta.getString(21);

        ta.getResources();

        //noinspection ResourceType
        resourceReference = ResourceReference.fromName(ta.getString(18), app);
    }

    /**
     * Check for a required attribute.
     *
     * @throws MissingResourceException if the attribute is not defined.
     */
    public static int requireResourceId(TypedArray ta, int attr, ResourceType type, String styleName) {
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
            return name().toLowerCase();
        }
    }
}
