/*
 * Holds what a launcher cell needs for one app: a title, the intent a tap starts, an icon, and
 * flags for filtering and removal. setActivity builds a standard launcher intent from a component,
 * and getPackageName reads the package back from it. loadIcon turns the given icon into a
 * fixed-size bitmap icon cut to a mask's shape.
 */
package com.ixvizo.dlauncher.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * One entry of the dock or of a grid page: an installed app, or a named entry that Home matched to
 * one (or to an ad when none matched).
 */
public class AppEntry {
    public CharSequence title;
    public Intent intent;
    public Drawable icon;
    /** Set when a named entry took this app, so that the pages of other apps leave it out. */
    public boolean filtered;
    public boolean removable;
    public TextView labelView;

    /** The icon as it was first given; loadIcon always starts from it. */
    private Drawable originalIcon;

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Builds the ACTION_MAIN / CATEGORY_LAUNCHER intent for the component and replaces any earlier
     * intent; launchFlags overwrite the flags rather than adding to them.
     */
    public void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }

    /**
     * Replaces icon with the original icon scaled to width by height and cut to the mask's shape,
     * with its bounds set to (0, 0, width, height).
     */
    public void loadIcon(Context context, int width, int height, Bitmap mask) {
        // Kept from the first call, so later calls, for example at a new size, redraw from the
        // unmasked source rather than from an icon already cut and scaled.
        if (originalIcon == null) {
            originalIcon = icon;
        }
        // ARGB_8888 keeps an alpha channel, which the mask step writes into.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect(0, 0, width, height);
        originalIcon.setBounds(bounds);
        originalIcon.draw(canvas);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // DST_IN keeps the icon's pixels only where the mask is opaque and scales them by the
        // mask's alpha, so transparent parts of the mask become transparent in the icon.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // A null source rect stretches the whole mask onto the icon's bounds, whatever the mask's
        // own size.
        canvas.drawBitmap(mask, null, bounds, maskPaint);
        icon = new BitmapDrawable(context.getResources(), bitmap);
        icon.setBounds(bounds);
    }

    /** The package of the intent's component, or "" when there is none. */
    public String getPackageName() {
        // With no intent, or an intent without a component, the result is an empty string rather
        // than null.
        if (intent == null || intent.getComponent() == null) {
            return "";
        }
        return intent.getComponent().getPackageName();
    }
}
