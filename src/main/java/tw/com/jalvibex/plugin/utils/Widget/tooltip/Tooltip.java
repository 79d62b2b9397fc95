/*
 * Shows a hint bubble against an anchor view, using settings gathered by the fluent Builder.
 * show() stacks an optional arrow glyph above a padded, coloured text label in a vertical layout,
 * wraps it in a content-sized PopupWindow, and either centres it in the anchor's window or drops
 * it below the anchor. Tapping the bubble dismisses it. The anchor must be set before show() and
 * must be attached to a window for anything to appear.
 */
package tw.com.jalvibex.plugin.utils.Widget.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * An operation hint: a coloured text bubble shown at (below, or centred on) an anchor view,
 * with an arrow pointing at it; a tap dismisses it.
 */
public class Tooltip {

    private final Builder builder;
    /**
     * Replaced on each show(); the click listener dismisses whichever popup is current at the time
     * of the tap.
     */
    private PopupWindow popup;

    private Tooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        if (builder.showArrow) {
            TextView arrow = new TextView(context);
            arrow.setText("\u25B2");
            arrow.setTextColor(builder.arrowColor);
            content.addView(arrow);
        }
        TextView text = new TextView(context);
        text.setText(builder.textRes);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        // Eight dp converted to pixels and truncated; at density 2.0 this is 16.
        int pad = (int) TooltipUtils.dpToPx(8);
        text.setPadding(pad, pad, pad, pad);
        content.addView(text);

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.modal);
        popup.setFocusable(builder.modal);
        content.setOnClickListener(v -> popup.dismiss());
        View anchor = builder.anchorView;
        // A missing window token means the anchor is not attached yet, so nothing is shown.
        if (anchor.getWindowToken() == null) return;
        // Only exactly Gravity.CENTER centres the popup; every other value, including the default
        // BOTTOM, drops it below the anchor.
        if (builder.gravity == Gravity.CENTER) {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            // margin is passed straight through as a pixel offset and truncated, so 12.7 becomes
            // 12.
            popup.showAsDropDown(anchor, 0, (int) builder.margin);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY;
        private int arrowColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private float margin;
        private boolean modal;
        private boolean showArrow = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View view) { anchorView = view; return this; }
        public Builder text(int res) { textRes = res; return this; }
        public Builder gravity(int value) { gravity = value; return this; }
        public Builder backgroundColor(int color) { backgroundColor = color; return this; }
        public Builder arrowColor(int color) { arrowColor = color; return this; }
        public Builder textColor(int color) { textColor = color; return this; }
        public Builder margin(float value) { margin = value; return this; }
        public Builder modal(boolean value) { modal = value; return this; }
        public Builder showArrow(boolean value) { showArrow = value; return this; }

        /**
         * The tooltip keeps this builder itself rather than a copy, so setters called after
         * build() affect later show() calls.
         */
        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
