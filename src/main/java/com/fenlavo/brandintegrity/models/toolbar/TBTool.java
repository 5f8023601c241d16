/*
 * Describes one toolbar tool: its ToolType, label, enabled and disabled tint, click callback and
 * enabled flag, which TBOptions.setupTBToolItem reads to build the button. Every constructor
 * chains to the six-argument one. The shorter constructors default the label to "", the color to
 * white, the disabled color to the same value as the field initializer, the action to null and
 * enabled to true.
 */
package com.fenlavo.brandintegrity.models.toolbar;

import android.graphics.Color;

import com.fenlavo.emoba.delegates.Callback;

public class TBTool {

    public TBOptions.ToolType type;
    public String buttonText;
    public Integer color;
    /**
     * Every constructor overwrites this initial value with its disabledColor argument, so passing
     * null there leaves disabled tools untinted.
     */
    public Integer disabledColor = Color.parseColor("#6b6c6d");
    public Callback action;
    /**
     * Boxed, but setupTBToolItem unboxes it, so it must not be null.
     */
    public Boolean enabled;


    public TBTool(
            TBOptions.ToolType toolType,
            String buttonText,
            Integer color,
            Integer disabledColor,
            Callback action,
            Boolean enabled
    ) {
        this.type = toolType;
        this.buttonText = buttonText;
        this.color = color;
        this.disabledColor = disabledColor;
        this.action = action;
        this.enabled = enabled;
    }

    public TBTool(
            TBOptions.ToolType toolType
    ) {
        // With an empty label an icon tool shows no text, while a type without a drawable shows an
        // empty label.
        this(toolType, "", Color.parseColor("#ffffff"), Color.parseColor("#6b6c6d"), null, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            String buttonText
    ) {
        this(toolType, buttonText, Color.parseColor("#ffffff"), Color.parseColor("#6b6c6d"), null, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            Integer color,
            Callback action
    ) {
        this(toolType, "", color, Color.parseColor("#6b6c6d"), action, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            String buttonText,
            Callback action
    ) {
        this(toolType, buttonText, Color.parseColor("#ffffff"), Color.parseColor("#6b6c6d"), action, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            Callback action
    ) {
        this(toolType, "", Color.parseColor("#ffffff"), Color.parseColor("#6b6c6d"), action, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            String buttonText,
            Integer color
    ) {
        this(toolType, buttonText, color, Color.parseColor("#6b6c6d"), null, true);
    }

    public TBTool(
            TBOptions.ToolType toolType,
            String buttonText,
            Integer color,
            Callback action
    ) {
        this(toolType, buttonText, color, Color.parseColor("#6b6c6d"), action, true);
    }
}
