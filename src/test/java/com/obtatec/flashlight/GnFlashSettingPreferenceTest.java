/*
 * Opens GnFlashSettingPreference under Robolectric and checks how its entries read and write
 * Secure keys, System settings and the shared preference file. It also checks how entries are
 * removed by device property and flash support, and how the vibrate entry follows the system
 * vibration switch. open runs AsyncTask work inline and idles the main looper, so the vibration
 * query has finished before a test looks. click finds an entry by key in the list adapter and
 * clicks its row. The controller is kept in a field so a test can take the screen through destroy.
 */
package com.obtatec.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GnFlashSettingPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Set by each open; the vibrate test uses it to destroy the screen.
     */
    private ActivityController<GnFlashSettingPreference> controller;

    private GnFlashSettingPreference open() {
        // The vibration query runs on the main looper instead of a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(GnFlashSettingPreference.class).setup();
        // Delivers what the inline task posts back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private GnFlashSettingPreference openWithFlash() {
        // With the support key at 1 the torch entries stay in the list.
        Settings.Secure.putLong(resolver, "gnlockscreen.flash.support", 1);
        return open();
    }

    /** Clicks the entry in the settings list, as a tap on its row does. */
    private void click(GnFlashSettingPreference activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Every row whose key matches is clicked, passing its position as both position and id; an
        // unknown key clicks nothing.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (key.equals(((Preference) adapter.getItem(position)).getKey())) {
                list.performItemClick(null, position, position);
            }
        }
        // Lets the click's setting changes and any work they post run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long secure(String key) {
        // -1 marks a key that was never written.
        return Settings.Secure.getLong(resolver, key, -1);
    }

    @Test
    public void torchCheckboxWritesTheSettingAndEnablesTheTimeout() {
        // A stored 1 shows as a checked torch box, and the timeout entry is enabled only while
        // that box is checked.
        Settings.Secure.putLong(resolver, "gnlockscreen.torch.disabled", 1);
        GnFlashSettingPreference activity = openWithFlash();
        CheckBoxPreference torch = (CheckBoxPreference) activity.findPreference("torch");
        Preference timeout = activity.findPreference("timeout_close_torch");
        assertTrue(torch.isChecked());
        assertTrue(timeout.isEnabled());

        click(activity, "torch");
        assertFalse(torch.isChecked());
        assertEquals(0, secure("gnlockscreen.torch.disabled"));
        assertFalse(timeout.isEnabled());

        click(activity, "torch");
        assertEquals(1, secure("gnlockscreen.torch.disabled"));
        assertTrue(timeout.isEnabled());
    }

    @Test
    public void timeoutListShowsAndWritesTheChosenIndex() {
        Settings.Secure.putLong(resolver, "gnlockscreen.torch.disabled", 1);
        // Index 2 is stored, so the summary shows the option at index 2.
        Settings.Secure.putLong(resolver, "gnlockscreen.flash.timeout", 2);
        GnFlashSettingPreference activity = openWithFlash();
        ListPreference timeout = (ListPreference) activity.findPreference("timeout_close_torch");
        CharSequence[] options = context.getResources().getTextArray(R.array.gn_timeout_close_torch_options);
        assertEquals(options[2], timeout.getSummary());

        click(activity, "timeout_close_torch");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing row 3 in the list dialog writes 3 back and moves the summary to option 3.
        dialog.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, secure("gnlockscreen.flash.timeout"));
        assertEquals(options[3], timeout.getSummary());
    }

    @Test
    public void soundEffectCheckboxSetsTheFlagAndLogsUnderBothTags() {
        GnFlashSettingPreference activity = openWithFlash();
        click(activity, "open_sound_effect");

        // Unchecking sets both the global flag and the shared preference to false.
        assertFalse(GlobalObject.mIsOpenSoundEffect);
        assertFalse(context.getSharedPreferences("com.android.settings.gnlockscreen_setting", Context.MODE_PRIVATE)
                .getBoolean("open_sound_effect", true));
        assertFalse(ShadowLog.getLogsForTag("GnFlashSettingPreference").isEmpty());
        // The same change is logged under the class's own tag and under gnFlashLight with a
        // prefixed message.
        assertEquals("--TAG--:GnFlashSettingPreference--:KEY_OPEN_SOUND_EFFECT newValue=false",
                ShadowLog.getLogsForTag("gnFlashLight").get(0).msg);
        // The flag is static, so it is restored for later tests.
        GlobalObject.mIsOpenSoundEffect = true;
    }

    @Test
    public void entriesAreRemovedPerDevice() {
        // With this property both the sound and vibrate entries are removed while the torch entry
        // stays.
        ShadowSystemProperties.override("ro.gn.android.4.1", "yes");
        GnFlashSettingPreference activity = openWithFlash();
        assertNull(activity.findPreference("open_sound_effect"));
        assertNull(activity.findPreference("open_vibrate"));
        assertNotNull(activity.findPreference("torch"));
    }

    @Test
    public void vibrateCheckboxIsEnabledOnlyWhileTheSystemSwitchIsOne() {
        ShadowSystemProperties.override("ro.gn.haptic.vibrator.prop", "yes");
        // A switch value of 1 enables the vibrate entry once the inline query has run.
        Settings.System.putInt(resolver, "switch_vibration_enabled", 1);
        GnFlashSettingPreference activity = open();
        Preference vibrate = activity.findPreference("open_vibrate");
        assertTrue(vibrate.isEnabled());

        click(activity, "open_vibrate");
        assertFalse(GlobalObject.mIsOpenVibrate);
        // Static flag restored after the click cleared it.
        GlobalObject.mIsOpenVibrate = true;

        Settings.System.putInt(resolver, "switch_vibration_enabled", 2);
        // Writing 2 does not disable the entry at once: it is still enabled after 999 ms and
        // disabled at 1000 ms, when the queued query runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(vibrate.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(vibrate.isEnabled());

        // Closed before the query that a change queues: the closed screen is left alone.
        Settings.System.putInt(resolver, "switch_vibration_enabled", 1);
        // Destroying before the 1000 ms delay passes means the switch value of 1 is never applied,
        // so the entry stays disabled.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(vibrate.isEnabled());
    }

    @Test
    public void withoutFlashTheTorchEntriesGoAndTheTorchIsWrittenOff() {
        // Without the support key both torch entries are removed and the torch key is written back
        // to 0 even though 1 was stored.
        Settings.Secure.putLong(resolver, "gnlockscreen.torch.disabled", 1);
        GnFlashSettingPreference activity = open();
        assertNull(activity.findPreference("torch"));
        assertNull(activity.findPreference("timeout_close_torch"));
        assertEquals(0, secure("gnlockscreen.torch.disabled"));
    }

    @Test
    public void upArrowClosesTheScreen() {
        GnFlashSettingPreference activity = open();
        // Clicking the home item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
