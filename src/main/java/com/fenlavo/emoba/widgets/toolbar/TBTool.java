/*
 * Describes one toolbar button: an optional drawable icon, button text, enabled and disabled
 * colors, a click action and an optional post-render hook. Every constructor funnels into the
 * six-argument one. The defaults are icon null, text an empty string, color a fixed parsed color,
 * action null and enabled true. TBOptions.setupTBToolItem turns one of these into a view, and it
 * picks the icon or text presentation by whether icon is null.
 */
package com.fenlavo.emoba.widgets.toolbar;

import android.graphics.Color;
import android.support.annotation.DrawableRes;

import com.fenlavo.emoba.delegates.Callback;

public class TBTool {
    public TBOptions.ToolType type;
    public Integer icon;
    public String buttonText;
    public Integer color;
    /**
     * No constructor sets this field; assign it after construction to change the disabled tint.
     */
    public Integer disabledColor = Color.parseColor("#6b6c6d"); // Color to indicate button is disabled
    public Callback action;
    public Boolean enabled;
    /**
     * No constructor sets this either. It receives the tool's ImageView and runs only for tools
     * that have an icon.
     */
    public Callback postToolRenderHandler; //this callback will be called right after tool is drawn

    public TBTool(TBOptions.ToolType type, Callback action) {
        this(type, null, "", Color.parseColor("#ffffff"), action, true);
    }

    public TBTool(TBOptions.ToolType type) {
        this(type, null, "", Color.parseColor("#ffffff"), null, true);
    }

    public TBTool(TBOptions.ToolType type, String buttonText) {
        this(type, null, buttonText, Color.parseColor("#ffffff"), null, true);
    }

    public TBTool(TBOptions.ToolType type, String buttonText, Integer color) {
        this(type, null, buttonText, color, null, true);
    }

    /**
     * The single Integer here is the color, not an icon. The tool therefore renders as a text
     * button with empty text.
     */
    public TBTool(TBOptions.ToolType type, Integer color, Callback action) {
        this(type, null, "", color, action, true);
    }

    public TBTool(TBOptions.ToolType type, String buttonText, Callback action) {
        this(type, null, buttonText, Color.parseColor("#ffffff"), action, true);
    }

    public TBTool(TBOptions.ToolType type, @DrawableRes Integer icon, String buttonText, Integer color) {
        this(type, icon, buttonText, color, null, true);
    }

    public TBTool(TBOptions.ToolType type, @DrawableRes Integer icon, Integer color, Callback action) {
        this(type, icon, "", color, action, true);
    }

    public TBTool(TBOptions.ToolType type, String buttonText, Integer color, Callback action) {
        this(type, null, buttonText, color, action, true);
    }

    public TBTool(TBOptions.ToolType type, @DrawableRes Integer icon, String buttonText, Integer color, Callback action) {
        this(type, icon, buttonText, color, action, true);
    }

    public TBTool(TBOptions.ToolType type, String buttonText, Integer color, Callback action, Boolean enabled) {
        this(type, null, buttonText, color, action, enabled);
    }

    public TBTool(TBOptions.ToolType type, @DrawableRes Integer icon, String buttonText, Integer color, Callback action, Boolean enabled) {
        this.type = type;
        this.icon = icon;
        this.buttonText = buttonText;
        this.color = color;
        this.action = action;
        this.enabled = enabled;
    }
}
