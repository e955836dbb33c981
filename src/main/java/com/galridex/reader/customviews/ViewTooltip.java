/*
 * A builder that stores settings in fields and reads them only when show is called. Calls chain
 * from on and end with show. Each show builds a new TextView bubble inside a new PopupWindow from
 * the current fields, and returns the popup so the caller can dismiss it.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A short message in a rounded bubble next to a view, built step by step and then shown. */
public class ViewTooltip {

    public enum Position { BOTTOM }

    private final Activity activity;
    private final View anchor;
    /**
     * One drawable holds the colour and the corner radius set by the builder, and it becomes the
     * bubble's background. It starts dark grey.
     */
    private final GradientDrawable background = new GradientDrawable();
    private boolean autoHide;
    /**
     * Milliseconds before an auto-hidden bubble is dismissed; read only when autoHide is true.
     */
    private long duration;
    private boolean clickToHide;
    private Position position = Position.BOTTOM;
    private String text = "";

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
        background.setColor(Color.DKGRAY);
    }

    public static ViewTooltip on(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip color(int color) {
        background.setColor(color);
        return this;
    }

    public ViewTooltip corner(int radius) {
        background.setCornerRadius(radius);
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    /** Shows the bubble under the anchor (the one position there is). */
    public PopupWindow show() {
        TextView bubble = new TextView(activity);
        bubble.setText(text);
        bubble.setTextColor(Color.WHITE);
        // Padding is given in raw pixels.
        bubble.setPadding(24, 16, 24, 16);
        bubble.setBackground(background);
        // The popup wraps the bubble's text size in both directions.
        PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (clickToHide) bubble.setOnClickListener(v -> popup.dismiss());
        // showAsDropDown places the popup below the anchor, aligned to its left edge.
        if (position == Position.BOTTOM) popup.showAsDropDown(anchor);
        // The dismissal is posted on the bubble itself and runs duration milliseconds after show.
        if (autoHide) bubble.postDelayed(popup::dismiss, duration);
        return popup;
    }
}
