/*
 * Reads and writes flash-related values as system-wide Settings.Secure longs under fixed keys.
 * Booleans are stored as 1 or 0 and read back as true for any nonzero value. Writing secure
 * settings requires the WRITE_SECURE_SETTINGS permission, which is granted only to system-level
 * apps.
 */
package com.obtatec.flashlight;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class GnFlashLightHelper {

    private static final String GN_DISABLE_LOCKSCREEN_TORCH_KEY = "gnlockscreen.torch.disabled";
    private static final String GN_TIMEOUT_TORCH_KEY = "gnlockscreen.flash.timeout";
    private static final String GN_LOCKSCREEN_FLASH_KEY = "gnlockscreen.flash.light.enabled";
    private static final String GN_SUPPORT_FLASH_KEY = "gnlockscreen.flash.support";
    private static final String GN_FLASH_SOUND_EFFECT_KEY = "gnlockscreen.flash.sound.effect";
    private static final String GN_FLASH_SOS_KEY = "gnlockscreen.flash.sos";
    private static final String TAG = "GnFlashLightHelper";

    private final ContentResolver mContentResolver;
    private Context mContext = null;

    public boolean mCloseFlash = false;

    public GnFlashLightHelper(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    public void setGnLockScreenTorch(boolean on) {
        setLong(GN_DISABLE_LOCKSCREEN_TORCH_KEY, on ? 1 : 0);
    }

    public boolean isGnLockScreenTorch() {
        return getLong(GN_DISABLE_LOCKSCREEN_TORCH_KEY, 0) != 0;
    }

    /**
     * Writes 1 for true and 0 for false; the activity writes true only when it actually switched
     * the camera to torch mode.
     */
    public void setGnFlashLightOn(boolean on) {
        setLong(GN_LOCKSCREEN_FLASH_KEY, on ? 1 : 0);

    }

    public boolean isGnFlashLightOn() {
        return getLong(GN_LOCKSCREEN_FLASH_KEY, 0) != 0;
    }

    public void setGnSosOn(boolean on) {
        setLong(GN_FLASH_SOS_KEY, on ? 1 : 0);

    }

    public boolean isGnFlashSosOn() {
        return getLong(GN_FLASH_SOS_KEY, 0) != 0;
    }

    /**
     * The int is stored unchanged as a long; an unset key reads back as 0.
     */
    public void setGnFlashTimeout(int timeout) {
        setLong(GN_TIMEOUT_TORCH_KEY, timeout);
    }

    public long getGnFlashTimeout() {
        return getLong(GN_TIMEOUT_TORCH_KEY, 0);
    }

    public void setGnFlashSound(boolean enable) {
        setLong(GN_FLASH_SOUND_EFFECT_KEY, enable ? 1 : 0);
    }

    /**
     * Defaults to 1, so it reads true when the key has never been written, unlike the other flags,
     * which default to false.
     */
    public boolean isGnFlashSound() {
        return getLong(GN_FLASH_SOUND_EFFECT_KEY, 1) != 0;
    }
    
    public void setIsSupportFlash(boolean support) {
        setLong(GN_SUPPORT_FLASH_KEY, support ? 1 : 0);
    }

    public boolean getIsSupportFlash() {
        return getLong(GN_SUPPORT_FLASH_KEY, 0) != 0;
    }

    public boolean getIsOpenSettingVibrate() {
        // Returns true without reading any setting.
        return true;
    }

    /**
     * Returns def when the key is absent.
     */
    private long getLong(String secureSettingKey, long def) {
        return Settings.Secure.getLong(mContentResolver, secureSettingKey, def);
    }

    private void setLong(String secureSettingKey, long val) {
        Settings.Secure.putLong(mContentResolver, secureSettingKey, val);
    }
}
