/*
 * Plain holder for a list item's icon and three text fields; the constructor leaves icon null for
 * the caller to set.
 */
package com.bririlia.daniubiji.api;

import android.graphics.drawable.Drawable;

public class DrawableItem {
    public Drawable icon;
    public String title;
    public String subtitle;
    public String description;

    public DrawableItem(String aTitle, String aSubtitle, String aDescription) {
        title = aTitle;
        subtitle = aSubtitle;
        description = aDescription;
    }
}
