/*
 * Screen metrics holder with defaults of 320 by 480, unit scales and density, plus a lookup of the
 * platform SDK level.
 */
package com.dalleno.board;

import java.lang.reflect.Field;

public final class ScreenInfo
{
    public int   scale        = -1;
    public int   screenWidth  = 320;
    public int   screenHeight = 480;
    public float scaleX       = 1.0f;
    public float scaleY       = 1.0f;
    public float density      = 1.0f;

    /**
     * Reads Build.VERSION.SDK_INT by reflection, falls back to parsing the string SDK field, and
     * returns -1 if both fail.
     */
    public static int getSdkVersion()
    {
        int version;
        try {
            Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
            version = field.getInt(field);
        } catch (Exception e) {
            try {
                Field field = Class.forName("android.os.Build$VERSION").getField("SDK");
                version = Integer.parseInt((String) field.get(field));
            } catch (Exception ee) {
                version = -1;
            }
        }

        return version;
    }

}
