/*
 * Drives FlashLightActivity under Robolectric with launcher and turn_on intents, touches on the
 * control strip, SOS clicks, lifecycle steps and the options menu. Each test then checks the
 * drawables shown, the camera's flash mode and release state, the Secure keys the activity writes
 * and the GlobalObject flags. TestCamera routes camera open and startPreview through static
 * switches, so a test can read the camera the activity opened or make either call throw. setUp
 * clears those switches and the vibrator before every test. It also records each MediaPlayer
 * created, so the click sound's state can be read afterwards.
 */
package com.obtatec.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Registering TestCamera here sends every Camera.open and startPreview made in these tests through
 * its switches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashLightActivityTest.TestCamera.class)
public class FlashLightActivityTest {

    /** Keeps the camera that the activity opened, or fails to open one or start its preview when asked. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Last camera handed out by open; it stays null while the activity has opened none, which
         * the launch test relies on.
         */
        static Camera opened;
        /**
         * When true, open throws instead of returning a camera, so the activity's connection
         * failure path runs.
         */
        static boolean broken;
        /**
         * When true, the camera opens but starting its preview throws.
         */
        static boolean noPreview;

        @Implementation
        protected static Camera open() {
            if (broken) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Keeps the camera returned to the activity so tests can read its parameters and
            // whether it was released.
            return opened = ShadowCamera.open();
        }

        @Implementation
        protected void startPreview() {
            if (noPreview) {
                throw new RuntimeException("startPreview failed");
            }
            super.startPreview();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // These switches are static and outlive a test, so each is reset here; clearing the
        // vibrator lets the lifecycle test see it created and then dropped.
        TestCamera.opened = null;
        TestCamera.broken = false;
        TestCamera.noPreview = false;
        GlobalObject.mLinearVibrator = null;
        // Every media source reports a 1000 ms length with no preparation delay, so the activity's
        // click player can be created without decoding real sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Shadows are appended in creation order, so the last entry is always the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private FlashLightActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(FlashLightActivity.class, launcher).setup().get();
    }

    private void release(FlashLightActivity activity, float y) {
        // A lone ACTION_UP at x 10 and the given y, with no down before it; the tests rely on the
        // lift position alone to choose on or off.
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0);
        activity.findViewById(R.id.control).dispatchTouchEvent(up);
        // Advances the main looper by 100 ms so work posted by the release within that time has
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void releaseUpper(FlashLightActivity activity) {
        // A y of 1 lies in the upper half of any control taller than two pixels.
        release(activity, 1);
    }

    private void releaseLower(FlashLightActivity activity) {
        // One pixel above the control's bottom edge, inside its lower half.
        release(activity, activity.findViewById(R.id.control).getHeight() - 1);
    }

    private int shown(FlashLightActivity activity, int id) {
        // Yields the resource id the background drawable was created from, telling the on and off
        // drawables apart.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private long secure(String key) {
        // Returns -1 for a key never written, so an unset setting is told apart from 0 and 1.
        return Settings.Secure.getLong(context.getContentResolver(), key, -1);
    }

    private boolean startedPlayer() {
        // False when no player was created; otherwise true only if the newest player is STARTED.
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void launchShowsTheTorchOffAndReadsTheSoundAndVibrateFlags() {
        // The sound flag is stored as false before launch to show the activity reads it; the
        // vibrate flag is left unset and is expected to come out true.
        context.getSharedPreferences("com.android.settings.gnlockscreen_setting", Context.MODE_PRIVATE)
                .edit().putBoolean("open_sound_effect", false).commit();
        FlashLightActivity activity = launch();

        View thumb = activity.findViewById(R.id.thumbImage);
        View control = activity.findViewById(R.id.control);
        assertNotNull(activity.findViewById(R.id.trace));
        // At rest the thumb sits at the bottom of the control, the off position.
        assertEquals(control.getHeight(), thumb.getBottom());
        assertEquals(R.drawable.gn_flash_light_off, shown(activity, R.id.flash));
        assertEquals(R.drawable.gn_flash_sos_off, shown(activity, R.id.sos_button));
        // Launching alone opens no camera.
        assertNull(TestCamera.opened);
        assertFalse(GlobalObject.mIsOpenSoundEffect);
        assertTrue(GlobalObject.mIsOpenVibrate);
    }

    @Test
    public void releaseInTheUpperHalfTurnsTheTorchOn() {
        FlashLightActivity activity = launch();
        releaseUpper(activity);

        // Switching on moves the thumb to the top of the control.
        assertEquals(0, activity.findViewById(R.id.thumbImage).getTop());
        assertEquals(R.drawable.gn_flash_light_on, shown(activity, R.id.flash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TestCamera.opened.getParameters().getFlashMode());
        // The torch state is mirrored into this Secure key as 1 when on and 0 when off.
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));
    }

    @Test
    public void releaseInTheLowerHalfTurnsTheTorchOff() {
        FlashLightActivity activity = launch();
        releaseUpper(activity);
        releaseLower(activity);

        View control = activity.findViewById(R.id.control);
        assertEquals(control.getHeight(), activity.findViewById(R.id.thumbImage).getBottom());
        assertEquals(R.drawable.gn_flash_light_off, shown(activity, R.id.flash));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, TestCamera.opened.getParameters().getFlashMode());
        // Turning off sets the flash mode off and also releases the camera.
        assertTrue(shadowOf(TestCamera.opened).isReleased());
        assertEquals(0, secure("gnlockscreen.flash.light.enabled"));
    }

    @Test
    public void releaseAndSosPlayTheClick() {
        FlashLightActivity activity = launch();
        // Players made during launch are dropped, so only one started by the release can satisfy
        // the check.
        players.clear();
        releaseUpper(activity);
        assertTrue(startedPlayer());

        ShadowMediaPlayer previous = players.get(players.size() - 1);
        players.clear();
        activity.findViewById(R.id.sos_button).performClick();
        assertTrue(startedPlayer());
        // The SOS click starts a new player, and the player from the release has been released and
        // reached END.
        assertEquals(ShadowMediaPlayer.State.END, previous.getState());
    }

    @Test
    public void noClickWhenTheSoundEffectIsOffOrOnAndroid41() {
        FlashLightActivity activity = launch();
        // The flag is switched off after launch, so the release must create no player at all.
        GlobalObject.mIsOpenSoundEffect = false;
        players.clear();
        releaseUpper(activity);
        assertTrue(players.isEmpty());

        // The property is in place before the second launch, whose SOS click must create no
        // player.
        ShadowSystemProperties.override("ro.gn.android.4.1", "yes");
        activity = launch();
        players.clear();
        activity.findViewById(R.id.sos_button).performClick();
        assertTrue(players.isEmpty());
    }

    @Test
    public void sosBlinksEvery200msUntilPressedAgain() {
        FlashLightActivity activity = launch();
        View sos = activity.findViewById(R.id.sos_button);
        sos.performClick();
        // Runs the first step the SOS click queues, which turns the light on.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.gn_flash_sos_on, shown(activity, R.id.sos_button));
        assertEquals(1, secure("gnlockscreen.flash.sos"));
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));
        // Each further 200 ms toggles the light, so the enabled key reads 0 and then 1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, secure("gnlockscreen.flash.light.enabled"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));

        sos.performClick();
        // The second click stops the blinking; after a full second of looper time both the SOS key
        // and the light key read 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(R.drawable.gn_flash_sos_off, shown(activity, R.id.sos_button));
        assertEquals(0, secure("gnlockscreen.flash.sos"));
        assertEquals(0, secure("gnlockscreen.flash.light.enabled"));
    }

    @Test
    public void turnOnExtraTurnsTheTorchOnAtLaunchAndOnNewIntent() {
        Intent intent = new Intent(context, FlashLightActivity.class).putExtra("turn_on", true);
        ActivityController<FlashLightActivity> controller =
                Robolectric.buildActivity(FlashLightActivity.class, intent).setup();
        // Runs work queued during setup before the light key is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));
        // The extra is consumed: the activity removes it from the intent it was started with.
        assertFalse(intent.hasExtra("turn_on"));

        releaseLower(controller.get());
        assertEquals(0, secure("gnlockscreen.flash.light.enabled"));
        // A new intent carrying the extra switches the torch on again without a relaunch.
        controller.newIntent(new Intent(context, FlashLightActivity.class).putExtra("turn_on", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));
        assertEquals(R.drawable.gn_flash_light_on, shown(controller.get(), R.id.flash));
    }

    @Test
    public void cameraFailureShowsTheErrorDialogWhoseOkFinishes() {
        // With open failing, the upper release must leave the torch drawn off and show the error
        // dialog.
        TestCamera.broken = true;
        FlashLightActivity activity = launch();
        releaseUpper(activity);

        assertEquals(R.drawable.gn_flash_light_off, shown(activity, R.id.flash));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gn_flash_exception), shadowOf(dialog).getMessage().toString());
        // Pressing the dialog's positive button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        TestCamera.broken = false;
        // The camera now opens but its preview fails; the activity must still release it, and a
        // lower release afterwards leaves the torch off.
        TestCamera.noPreview = true;
        activity = launch();
        releaseUpper(activity);
        assertTrue(shadowOf(TestCamera.opened).isReleased());
        releaseLower(activity);
        assertEquals(R.drawable.gn_flash_light_off, shown(activity, R.id.flash));
    }

    @Test
    public void leavingTurnsTheLightOffBackKeepsTheTaskAndDestroyReleases() {
        ActivityController<FlashLightActivity> controller =
                Robolectric.buildActivity(FlashLightActivity.class).setup();
        FlashLightActivity activity = controller.get();
        // SOS is left running so the pause below has something to stop.
        activity.findViewById(R.id.sos_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        // Pausing turns the light off, releases the camera and resets the SOS drawable; the extra
        // second lets any queued blink run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, secure("gnlockscreen.flash.light.enabled"));
        assertTrue(shadowOf(TestCamera.opened).isReleased());
        assertEquals(R.drawable.gn_flash_sos_off, shown(activity, R.id.sos_button));

        controller.resume();
        // Back leaves the activity unfinished, so its task stays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        releaseUpper(activity);
        // The release creates the vibrator held in GlobalObject; destroy must clear it and bring
        // the newest player to END.
        assertNotNull(GlobalObject.mLinearVibrator);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        controller.pause().stop().destroy();
        assertNull(GlobalObject.mLinearVibrator);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void settingsItemShowsOnlyWithFlashSupportAndOpensTheSettings() {
        FlashLightActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Without the Secure flash support key the settings item stays hidden.
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());

        Settings.Secure.putLong(context.getContentResolver(), "gnlockscreen.flash.support", 1);
        activity = launch();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The item starts GnFlashSettingPreference.
        assertEquals(GnFlashSettingPreference.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releaseWithTheHapticPropertyButNoVibrateExDoesNotVibrate() {
        // With this property set, the release creates a vibrator that reports unavailable and
        // whose open and close vibrations both return false, while the torch still turns on.
        ShadowSystemProperties.override("ro.gn.haptic.vibrator.prop", "yes");
        FlashLightActivity activity = launch();
        releaseUpper(activity);

        LinearVibrator vibrator = GlobalObject.mLinearVibrator;
        assertFalse(vibrator.isAvaliable());
        assertFalse(vibrator.vibrateForOpen());
        assertFalse(vibrator.vibrateForClose());
        assertEquals(1, secure("gnlockscreen.flash.light.enabled"));
    }
}
