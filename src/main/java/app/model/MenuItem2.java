/*
 * Describes one menu entry with a label, visible and enabled flags, and an optional icon.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
    public String label;
    public boolean enabled;
    public boolean visible;
    public Drawable icon;

    /**
     * The argument order is visible before enabled; this form leaves icon null.
     */
    public MenuItem2(String label, boolean visible, boolean enabled) {
        this.label = label;
        this.visible = visible;
        this.enabled = enabled;
    }

    public MenuItem2(String label, boolean visible, boolean enabled, Drawable drawable) {
        this.label = label;
        this.enabled = enabled;
        this.visible = visible;
        this.icon = drawable;
    }
}
