/*
 * Builds station icons and colours from string keys. getIconFromStr either loads a drawable by
 * resource name or tints one of four base station images (horizontal or vertical, red or grey). It
 * tints with a ColorMatrix built by adjustHue and then adjustBrightness. getColorFromStr maps the
 * same colour keys to fixed RGB values. No state is kept between calls, and each tinted icon gets
 * its own matrix and mutated drawable. Name lookups go through readDrawable, which turns a missing
 * resource into an unchecked exception instead of returning null.
 */
package com.blogspot.dordenix.undergroundiap.commons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.blogspot.dordenix.undergroundiap.R;

public final class Painter {
    /**
     * Private, so the class is only used through its static methods.
     */
    private Painter() {}
    
    /**
     * Rotates hue by value degrees, clamped to [-180, 180] by cleanValue and converted to radians,
     * and post-concatenates the rotation onto cm so it acts after whatever cm already does. The
     * three luminance weights add up to 1.0, and the sine coefficients in each colour row cancel
     * out. So every colour row sums to 1 at any angle, which means grey pixels (R = G = B) come
     * out unchanged. At 0 degrees cos is 1 and sin is 0, and the matrix reduces to the identity.
     * At -180 the red-to-red entry becomes 2 * 0.213 - 1 = -0.574.
     */
    public static void adjustHue(ColorMatrix cm, float value) {
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Rows give the red, green, blue and alpha outputs in row-major order, and the fifth
        // column of each row is an additive offset. The offsets are left at 0 here and written
        // later by adjustBrightness. The alpha row passes alpha through unchanged.
        float[] mat = new float[] {lumR + cosVal * (1 - lumR)
                + sinVal * (-lumR),
                lumG + cosVal * (-lumG) + sinVal * (-lumG),
                lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (0.143f),
                lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
                lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
                lumG + cosVal * (-lumG) + sinVal * (lumG),
                lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0,
                0, 1, 0, 0, 0, 0, 0, 1 };
        // postConcat sets cm to rotation * cm. The callers here pass a fresh identity matrix, so
        // cm ends up equal to the rotation itself.
        cm.postConcat(new ColorMatrix(mat));
    }
    
    /**
     * Writes the same additive offset t into the R, G and B translation entries of cm. It
     * overwrites any offsets already there rather than adding to them, and leaves the other matrix
     * entries as they are. It only shifts brightness; no colour channel is scaled.
     */
    public static void adjustBrightness(ColorMatrix cm, float brightness) {
        brightness = brightness + 1;
        // t = (0.5 - 0.5 * (brightness + 1)) * 255, which is -127.5 * brightness. Input 0 gives 0
        // (no change), -0.2 gives +25.5 (lighter), and 0.7 gives -89.25 (darker). Positive input
        // darkens and negative input lightens.
        float t = (-0.5f * brightness + 0.5f) * 255.f;
        // Indices 4, 9 and 14 are the offset column of the red, green and blue rows.
        float[] mtx = cm.getArray();
        mtx[4] = t;
        mtx[9] = t;
        mtx[14] = t;
        // Only the write back through set changes cm. This runs after adjustHue in every caller.
        // If the hue rotation were post-concatenated afterwards, these offsets would be multiplied
        // through the hue matrix instead of added to the final output as they are.
        cm.set(mtx);
    }
    
    /**
     * Clamps pVal into [-pLimit, pLimit]. With a limit of 180, 200 becomes 180, -190 becomes -180,
     * and 45 stays 45.
     */
    private static float cleanValue(float pVal, float pLimit) {
        return Math.min(pLimit, Math.max(-pLimit, pVal));
    }
    
    /**
     * Tints the red horizontal station icon: hue rotation first, then the brightness offsets,
     * combined into one ColorMatrixColorFilter. mutate() gives this drawable its own state, so the
     * filter does not carry over to other drawables loaded from the same resource. For example,
     * deltaHue -143 with deltaBrightness 0 rotates the red and adds no offset.
     */
    public static Drawable getHDrawableColor(Activity ctx, float deltaHue,
            float deltaBrightness) {
        Drawable imgDrwbl =
                ctx.getResources().getDrawable(R.drawable.ic_list_station_h_red).mutate();
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, deltaHue);
        adjustBrightness(cm, deltaBrightness);
        ColorMatrixColorFilter color = new ColorMatrixColorFilter(cm);
        imgDrwbl.setColorFilter(color);
        return imgDrwbl;
    }
    
    /**
     * Same steps as getHDrawableColor, starting from the red vertical icon. getIconFromStr passes
     * identical hue and brightness values to both methods for each colour, so H and V icons of one
     * colour match.
     */
    public static Drawable getVDrawableColor(Activity ctx, float deltaHue,
            float deltaBrightness) {
        Drawable imgDrwbl =
                ctx.getResources().getDrawable(R.drawable.ic_list_station_v_red).mutate();
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, deltaHue);
        adjustBrightness(cm, deltaBrightness);
        ColorMatrixColorFilter color = new ColorMatrixColorFilter(cm);
        imgDrwbl.setColorFilter(color);
        return imgDrwbl;
    }
    
    /**
     * Grey horizontal icon with a brightness offset only and no hue step, since a hue rotation
     * leaves grey unchanged anyway. delta 0.7, used for the black keys, gives an offset of -89.25
     * on each colour channel, which darkens the grey.
     */
    public static Drawable getHDrawableMono(Activity ctx, float delta) {
        Drawable imgDrwbl =
                ctx.getResources().getDrawable(R.drawable.ic_list_station_h_grey).mutate();
        ColorMatrix cm = new ColorMatrix();
        adjustBrightness(cm, delta);
        ColorMatrixColorFilter color = new ColorMatrixColorFilter(cm);
        imgDrwbl.setColorFilter(color);
        return imgDrwbl;
    }
    
    /**
     * Vertical counterpart of getHDrawableMono, built with the same matrix.
     */
    public static Drawable getVDrawableMono(Activity ctx, float delta) {
        Drawable imgDrwbl =
                ctx.getResources().getDrawable(R.drawable.ic_list_station_v_grey).mutate();
        ColorMatrix cm = new ColorMatrix();
        adjustBrightness(cm, delta);
        ColorMatrixColorFilter color = new ColorMatrixColorFilter(cm);
        imgDrwbl.setColorFilter(color);
        return imgDrwbl;
    }

    /**
     * Resolves a key to an icon. A null key gives null. Keys shorter than three characters are
     * treated as short resource names. Longer keys are matched against the tint table below and
     * otherwise loaded by name. A name with no drawable makes readDrawable throw, so callers only
     * get null for a null key.
     */
    public static Drawable getIconFromStr(final String key, Activity ctx) {
        if (key == null) { return null; }
        if (key.length() < 3) {
            // Android resource names cannot begin with a digit, so a line key such as 6x is looked
            // up as a6x. Only the nine listed keys get this prefix.
            String drawName = "a" + key;
            if ("1".equals(key) || "2".equals(key) || "3".equals(key)
                    || "4".equals(key) || "5".equals(key) || "6".equals(key)
                    || "6x".equals(key) || "7".equals(key) || "7x"
                            .equals(key)) {
                return Painter.readDrawable(drawName, ctx);
            } else {
                // Any other short key is used as the resource name unchanged.
                return Painter.readDrawable(key, ctx);
            }
        } else {
            // Horizontal keys tint through getHDrawable* and vertical keys through getVDrawable*.
            // Each colour pairs a hue shift in degrees with a brightness value. Following
            // adjustBrightness, -0.4 for cyan adds 51 per channel, and -1.2 for yellow and
            // very_cyan adds 153, lightening them.
            if ("black_h".equals(key)) { // black
                return Painter.getHDrawableMono(ctx, 0.7F);
            } else if ("black_v".equals(key)) {// black
                return Painter.getVDrawableMono(ctx, 0.7F);
            } else if ("ic_list_station_h_blue".equals(key)) { // background
                // blue
                return Painter.getHDrawableColor(ctx, -143, 0.0F);
            } else if ("ic_list_station_h_brown".equals(key)) {// background
                                                               // brown
                return Painter.getHDrawableColor(ctx, 48, -0.2F);
            } else if ("ic_list_station_h_cyan".equals(key)) {// background
                                                              // cyan
                return Painter.getHDrawableColor(ctx, -180, -0.4F);
            } else if ("ic_list_station_h_green".equals(key)) {// background
                                                               // green
                return Painter.getHDrawableColor(ctx, 112, -0.2F);
            } else if ("ic_list_station_h_light_cyan".equals(key)) {// background
                                                                    // cyan
                return Painter.getHDrawableColor(ctx, -180, -0.8F);
            } else if ("ic_list_station_h_light_green".equals(key)) {// background
                                                                     // green
                return Painter.getHDrawableColor(ctx, 112, -0.9F);
            } else if ("ic_list_station_h_orange".equals(key)) {// background
                                                                // orange
                return Painter.getHDrawableColor(ctx, 38, -0.7F);
            } else if ("ic_list_station_h_purple".equals(key)) {// background
                                                                // purple
                return Painter.getHDrawableColor(ctx, -70, 0.0F);
            } else if ("ic_list_station_h_very_cyan".equals(key)) {// background
                                                                   // cyan
                return Painter.getHDrawableColor(ctx, -180, -1.2F);
            } else if ("ic_list_station_h_yellow".equals(key)) {// background
                                                                // yellow
                return Painter.getHDrawableColor(ctx, 60, -1.2F);
            } else if ("ic_list_station_v_blue".equals(key)) { // background
                // blue
                return Painter.getVDrawableColor(ctx, -143, 0.0F);
            } else if ("ic_list_station_v_brown".equals(key)) {// background
                                                               // brown
                return Painter.getVDrawableColor(ctx, 48, -0.2F);
            } else if ("ic_list_station_v_cyan".equals(key)) {// background
                                                              // cyan
                return Painter.getVDrawableColor(ctx, -180, -0.4F);
            } else if ("ic_list_station_v_green".equals(key)) {// background
                                                               // green
                return Painter.getVDrawableColor(ctx, 112, -0.2F);
            } else if ("ic_list_station_v_light_cyan".equals(key)) {// background
                                                                    // cyan
                return Painter.getVDrawableColor(ctx, -180, -0.8F);
            } else if ("ic_list_station_v_light_green".equals(key)) {// background
                                                                     // green
                return Painter.getVDrawableColor(ctx, 112, -0.9F);
            } else if ("ic_list_station_v_orange".equals(key)) {// background
                                                                // orange
                return Painter.getVDrawableColor(ctx, 38, -0.7F);
            } else if ("ic_list_station_v_purple".equals(key)) {// background
                                                                // purple
                return Painter.getVDrawableColor(ctx, -70, 0.0F);
            } else if ("ic_list_station_v_very_cyan".equals(key)) {// background
                                                                   // cyan
                return Painter.getVDrawableColor(ctx, -180, -1.2F);
            } else if ("ic_list_station_v_yellow".equals(key)) {// background
                                                                // yellow
                return Painter.getVDrawableColor(ctx, 60, -1.2F);
            } else if ("rose_h".equals(key)) { // rose 1
                // Rose shifts the red hue by -40 degrees with brightness -0.5, an offset of +63.75
                // per channel.
                return Painter.getHDrawableColor(ctx, -40, -0.5F);
            } else if ("rose_v".equals(key)) { // rose 2
                return Painter.getVDrawableColor(ctx, -40, -0.5F);
            } else {
                // Long keys with no tint entry, including the plain red and grey images such as
                // ic_list_station_h_red, load the untinted resource by name.
                return Painter.readDrawable(key, ctx);
            }
        }
    }
    
    /**
     * Returns a flat colour for the keys getIconFromStr tints, plus the red and grey base keys.
     * The H and V forms of one colour always give the same value. These RGB values are literals,
     * not derived from the tint matrices, so changing a hue or brightness in getIconFromStr does
     * not change them; both must be edited together to keep icon and colour alike.
     */
    public static int getColorFromStr(final String key, Context ctx) {
        if ("black_h".equals(key)) {
            return Color.BLACK; // Black
        } else if ("black_v".equals(key)) {// Black
            return Color.BLACK;
        } else if ("ic_list_station_h_blue".equals(key)) { // background
            // blue
            return Color.rgb(0, 23, 243);
        } else if ("ic_list_station_h_brown".equals(key)) {// background
            // brown
            return Color.rgb(180, 93, 0);
        } else if ("ic_list_station_h_cyan".equals(key)) {// background
                                                          // cyan
            return Color.rgb(0, 160, 158);
        } else if ("ic_list_station_h_green".equals(key)) {// background
                                                           // green
            return Color.rgb(2, 105, 9);
        } else if ("ic_list_station_h_light_cyan".equals(key)) {// background
                                                                // cyan
            return Color.rgb(2, 146, 141);
        } else if ("ic_list_station_h_light_green".equals(key)) {// background
                                                                 // green
            return Color.rgb(2, 173, 26);
        } else if ("ic_list_station_h_orange".equals(key)) {// background
                                                            // orange
            return Color.rgb(255, 147, 6);
        } else if ("ic_list_station_h_purple".equals(key)) {// background
                                                            // purple
            return Color.rgb(188, 6, 255);
        } else if ("ic_list_station_h_very_cyan".equals(key)) {// background
                                                               // cyan
            return Color.rgb(2, 207, 205);
        } else if ("ic_list_station_h_yellow".equals(key)) {// background
                                                            // yellow
            return Color.rgb(207, 190, 2);
        } else if ("ic_list_station_v_blue".equals(key)) { // background
            // blue
            return Color.rgb(0, 23, 243);
        } else if ("ic_list_station_v_brown".equals(key)) {// background
                                                           // brown
            return Color.rgb(180, 93, 0);
        } else if ("ic_list_station_v_cyan".equals(key)) {// background
                                                          // cyan
            return Color.rgb(0, 160, 158);
        } else if ("ic_list_station_v_green".equals(key)) {// background
                                                           // green
            return Color.rgb(2, 105, 9);
        } else if ("ic_list_station_v_light_cyan".equals(key)) {// background
                                                                // cyan
            return Color.rgb(2, 146, 141);
        } else if ("ic_list_station_v_light_green".equals(key)) {// background
                                                                 // green
            return Color.rgb(2, 173, 26);
        } else if ("ic_list_station_v_orange".equals(key)) {// background
                                                            // orange
            return Color.rgb(255, 147, 6);
        } else if ("ic_list_station_v_purple".equals(key)) {// background
                                                            // purple
            return Color.rgb(188, 6, 255);
        } else if ("ic_list_station_v_very_cyan".equals(key)) {// background
                                                               // cyan
            return Color.rgb(2, 207, 205);
        } else if ("ic_list_station_v_yellow".equals(key)) {// background
                                                            // yellow
            return Color.rgb(207, 190, 2);
        } else if ("rose_h".equals(key)) { // rose 1
            return Color.rgb(255, 48, 150);
        } else if ("rose_v".equals(key)) { // rose 2
            return Color.rgb(255, 48, 150);
        } else if ("ic_list_station_v_grey".equals(key)) { // grey 1
            return Color.rgb(141, 141, 141);
        } else if ("ic_list_station_h_grey".equals(key)) { // grey 2
            return Color.rgb(141, 141, 141);
        } else if ("ic_list_station_v_red".equals(key)) { // red 1
            return Color.rgb(255, 0, 0);
        } else if ("ic_list_station_h_red".equals(key)) { // red 2
            return Color.rgb(255, 0, 0);
        } else {
            // Every key not matched above lands here, including null and the short line-number
            // keys, because each check calls equals on the literal rather than on key.
            return UICommons.getNextMapLineColor(ctx);
        }
    }
    
    /**
     * Resolves the name as a drawable in this app's package and loads it. getIdentifier returns 0
     * when no such resource exists, and getDrawable(0) then throws Resources.NotFoundException.
     * That exception is rethrown as a RuntimeException carrying the name, so a bad key fails
     * loudly instead of giving null.
     */
    public static Drawable readDrawable(String resName, Activity ctx) {
        try {
            return ctx.getResources().getDrawable(
                    ctx.getResources().getIdentifier(resName, "drawable",
                            ctx.getPackageName()));
        } catch (Resources.NotFoundException nf) {
            throw new RuntimeException("Resource not found: " + resName, nf);
        }
    }
    
}
