/*
 * Static app-wide flags, loaded from preferences when the activity is created.
 */
package com.obtatec.flashlight;

public class GlobalObject {
    public static LinearVibrator mLinearVibrator = null;
    public static boolean mIsOpenSoundEffect = true;
    public static boolean mIsOpenVibrate = true;
}
