/*
 * Runs a full-screen torch that drives the camera flash from a vertical slide track and an SOS
 * toggle button. Each touch or click first redraws the thumb and icons with updateView, then
 * queues one command message (what = OPERATE_FLASH, arg1 = the command) on mHandler, which opens
 * or releases the camera. Before queuing, every caller removes pending OPERATE_FLASH messages, so
 * only the newest command is still waiting. SOS blinking is a self-reposting runnable on the same
 * handler. Torch and SOS state are mirrored into system secure settings through
 * GnFlashLightHelper, and onPause always forces the light off.
 */
package com.obtatec.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FlashLightActivity extends Activity implements View.OnTouchListener {
    private static final String TAG = "FlashLightActivity";

    public static final int SOUND_EFFECT_MENU_ID = 11;
    public static final int SETTING_MENU_ID = 12;
    private static final String GN_LOCKSCREEN_SETTING_PREF_NAME = "com.android.settings.gnlockscreen_setting";
    private static final String KEY_OPEN_SOUND_EFFECT = "open_sound_effect";
    private static final String KEY_VIBRATE = "open_vibrate";
    /**
     * Read once at class load; when true, onCreateOptionsMenu hides the settings item.
     */
    private static final boolean gnFlyFlag = SystemProperties.get("ro.gn.oversea.custom").equals("RUSSIA_FLY");
    /**
     * True only when the curlockscreen property reads 404; if the property is missing, the default
     * 403 makes this false.
     */
    private static final boolean gnFlipPhoneNoneSetting = (SystemProperties.getInt("curlockscreen", 403) == 404);
    private ImageView mLight;
    private ImageView mThumb = null;
    private ImageView mTrace = null;
    private RelativeLayout mTrackBackground = null;

    private Context mContext = null;
    View.OnTouchListener mListener = null;
    GnFlashLightHelper mhelper = null;
    private ImageView mSos = null;
    private boolean mIsSos = false;
    private boolean mIsLightOn = false;

    int thumbHeight = 0;
    /**
     * Refreshed from the track height at the start of every touch event.
     */
    int backHeight = 0;

    private Camera mCamera;
    Camera.Parameters mParameters = null;

    private AlertDialog mExceptionDialog = null;
    private boolean mHasPermanentMenuKey;

    /**
     * When true, the click sound is never played, whatever the user preference says.
     */
    private boolean mIsVersion4_1 = SystemProperties.get("ro.gn.android.4.1").equals("yes");

    private boolean mHasFlash = false;
    /**
     * Vibration on slide release also requires this property, an available vibrator and the user
     * preference.
     */
    private boolean mVibrationOpen = SystemProperties.get("ro.gn.haptic.vibrator.prop").equals("yes");

    private enum FlashMode{OpenFlash, CloseFlash, OpenSos, CloseSos}

    /**
     * Created on the thread that builds the activity, the main thread, so camera calls run there.
     * It switches on arg1 rather than on what, because what is always OPERATE_FLASH; that shared
     * value is what lets callers cancel a pending command with a single removeMessages call.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case OPEN_FLASH:
                    Log.v(TAG, "open flash");
                    openFlash();
                    // A release or turn_on during SOS ends it: the sender's removeMessages also
                    // dropped the posted runnable, whose what is 0 as well.
                    if (mIsSos) {
                        mhelper.setGnSosOn(false);
                    }
                    mIsSos = false;
                    // Set even if openFlash failed and showed the error dialog.
                    mIsLightOn = true;
                    break;
                case CLOSE_FLASH:
                    Log.v(TAG, "close flash");
                    closeFlash();
                    // Also sent by onPause, which may interrupt SOS.
                    if (mIsSos) {
                        mhelper.setGnSosOn(false);
                    }
                    mIsSos = false;
                    mIsLightOn = false;
                    break;
                case OPEN_SOS:
                    Log.v(TAG, "open sos");
                    // Starts blinking at once; the runnable then reschedules itself.
                    mHandler.post(mSosRunnable);
                    mIsSos = true;
                    mhelper.setGnSosOn(true);
                    break;
                case CLOSE_SOS:
                    Log.v(TAG, "close sos");
                    // The runnable is removed before closeFlash so it cannot reopen the camera
                    // afterwards.
                    mHandler.removeCallbacks(mSosRunnable);
                    closeFlash();
                    mIsSos = false;
                    mIsLightOn = false;
                    mhelper.setGnSosOn(false);
                    break;
            }
        }
    };

    /**
     * OPERATE_FLASH is the only what value ever sent; the four values after it are arg1 commands
     * for mHandler.
     */
    private static final int OPERATE_FLASH = 0;
    private static final int OPEN_FLASH = 1;
    private static final int CLOSE_FLASH = 2;
    private static final int OPEN_SOS = 3;
    private static final int CLOSE_SOS = 4;

    /**
     * Static, so it is shared across instances; each played click replaces it with a new player.
     */
    private static MediaPlayer mPlayer = null;

    protected static final int SOS_ON = 0;
    protected static final int SOS_OFF = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "on create ");

        mHasPermanentMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        // The title bar is removed only on devices with a hardware menu key.
        if (mHasPermanentMenuKey) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sp = getSharedPreferences(GN_LOCKSCREEN_SETTING_PREF_NAME, Context.MODE_PRIVATE);

        // Both flags default to true when the preference file has no entry.
        GlobalObject.mIsOpenSoundEffect = sp.getBoolean(KEY_OPEN_SOUND_EFFECT, true);
        GlobalObject.mIsOpenVibrate = sp.getBoolean(KEY_VIBRATE, true);

        setContentView(R.layout.main);
        mContext = getApplicationContext();

        mhelper = new GnFlashLightHelper(mContext);

        // Created here so onDestroy always has a player to release.
        mPlayer = MediaPlayer.create(this, R.raw.sound);

        mTrackBackground = (RelativeLayout) findViewById(R.id.control);
        mThumb = (ImageView) findViewById(R.id.thumbImage);
        mTrace = (ImageView) findViewById(R.id.trace);
        mSos = (ImageView) findViewById(R.id.sos_button);
        mLight = (ImageView) findViewById(R.id.flash);

        // Used only to decide whether the settings menu item is shown.
        mHasFlash = mhelper.getIsSupportFlash();

        mTrackBackground.setOnTouchListener(this);
        mSos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A playing click is stopped and a fresh player is created for each press, so
                // rapid presses restart the sound rather than overlap.
                if (!mIsVersion4_1 && GlobalObject.mIsOpenSoundEffect) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                    mPlayer = MediaPlayer.create(mContext, R.raw.sound);
                    mPlayer.start();
                }

                // The toggle depends on mIsSos, which the handler sets, so it reflects the last
                // processed command.
                if (!mIsSos) {
                    updateView(FlashMode.OpenSos);
                    mHandler.removeMessages(OPERATE_FLASH);

                    Message msg = Message.obtain();
                    msg.what = OPERATE_FLASH;
                    msg.arg1 = OPEN_SOS;
                    mHandler.sendMessage(msg);
                } else {
                    updateView(FlashMode.CloseSos);
                    mHandler.removeMessages(OPERATE_FLASH);

                    Message msg = Message.obtain();
                    msg.what = OPERATE_FLASH;
                    msg.arg1 = CLOSE_SOS;
                    mHandler.sendMessage(msg);
                }
            }
        });

        turnOnFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        turnOnFromIntent(intent);
    }

    /**
     * A true "turn_on" extra queues OPEN_FLASH and then removes the extra, so later reads of the
     * same intent see false. The thumb is removed and re-added with layout params aligning its top
     * to the trace view. Unlike the layout() call in updateView, these params are kept across
     * later layout passes.
     */
    private void turnOnFromIntent(Intent intent) {
        if (intent != null) {
            boolean turnOn = intent.getBooleanExtra("turn_on", false);
            if (turnOn) {
                mHandler.removeMessages(OPERATE_FLASH);
                Message msg = Message.obtain();
                msg.what = OPERATE_FLASH;
                msg.arg1 = OPEN_FLASH;
                mHandler.sendMessage(msg);

                intent.removeExtra("turn_on");

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_TOP, R.id.trace);

                mTrackBackground.removeView(mThumb);
                mTrackBackground.addView(mThumb, lp);

                mLight.setBackgroundResource(R.drawable.gn_flash_light_on);
                mSos.setBackgroundResource(R.drawable.gn_flash_sos_off);
            }
        }
    }

    /**
     * Only ACTION_UP acts: a release in the upper half of the track turns the light on, and one in
     * the lower half turns it off. With a 400 px track, y = 150 gives 150 <= 200 and opens the
     * flash, while y = 201 closes it. Returning true for every event consumes ACTION_DOWN, which
     * is needed for the view to receive the later ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        backHeight = mTrackBackground.getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int touchStopY = (int) event.getY();

                // Integer division: a 401 px track still splits at 200.
                if (touchStopY > backHeight / 2) {
                    Log.v(TAG, "touchStopY > (backHeight / 2)   ");

                    LinearVibrator linearVibrator = LinearVibrator.getInstance(mContext);
                    if(mVibrationOpen && linearVibrator.isAvaliable() && GlobalObject.mIsOpenVibrate) {
                        linearVibrator.vibrateForClose();
                    }

                    if (!mIsVersion4_1 && GlobalObject.mIsOpenSoundEffect) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.release();
                        mPlayer = MediaPlayer.create(this, R.raw.sound);
                        mPlayer.start();
                    }

                    // The UI moves before the camera command runs, so the thumb snaps at once even
                    // if the camera is slow.
                    updateView(FlashMode.CloseFlash);
                    mHandler.removeMessages(OPERATE_FLASH);

                    Message msg = Message.obtain();
                    msg.what = OPERATE_FLASH;
                    msg.arg1 = CLOSE_FLASH;
                    mHandler.sendMessage(msg);
                } else if (touchStopY <= backHeight / 2) {
                    Log.v(TAG, "touchStopY <= (backHeight / 2)   ");

                    LinearVibrator linearVibrator = LinearVibrator.getInstance(mContext);
                    if(mVibrationOpen && linearVibrator.isAvaliable() && GlobalObject.mIsOpenVibrate) {
                        linearVibrator.vibrateForOpen();
                    }
                    if (!mIsVersion4_1 && GlobalObject.mIsOpenSoundEffect) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.release();
                        mPlayer = MediaPlayer.create(this, R.raw.sound);
                        mPlayer.start();
                    }

                    updateView(FlashMode.OpenFlash);
                    mHandler.removeMessages(OPERATE_FLASH);

                    Message msg = Message.obtain();
                    msg.what = OPERATE_FLASH;
                    msg.arg1 = OPEN_FLASH;
                    mHandler.sendMessage(msg);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "on start ");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.others.want.camera");
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.w(TAG, "on save Instance state");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Resets the UI to off and queues CLOSE_FLASH, then drops the SOS runnable. Both steps run on
     * the handler's thread, so no blink can follow the close. The camera is released when the
     * queued message runs, after onPause returns.
     */
    @Override
    protected void onPause() {
        updateView(FlashMode.CloseSos);
        mHandler.removeMessages(OPERATE_FLASH);

        Message msg = Message.obtain();
        msg.what = OPERATE_FLASH;
        msg.arg1 = CLOSE_FLASH;
        mHandler.sendMessage(msg);

        mHandler.removeCallbacks(mSosRunnable);
        super.onPause();
        Log.v(TAG, "on pause ");
    }

    @Override
    public void onBackPressed() {
        // At the task root, Back sends the task to the background instead of finishing. onPause
        // has already turned the light off.
        if (isTaskRoot()) {
            moveTaskToBack(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onstop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "on destroy ");
        mPlayer.release();
        // Also clears the shared vibrator reference held in GlobalObject.
        GlobalObject.mLinearVibrator = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        if (gnFlyFlag || gnFlipPhoneNoneSetting) {
            menu.findItem(R.id.menu_settings).setVisible(false);
        }

        // Without flash support the settings item is hidden, whatever the two device flags say.
        if (!mHasFlash) {
            menu.findItem(R.id.menu_settings).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, GnFlashSettingPreference.class));
                break;
            default:
                break;
        }
        // Always delegates to super, including after starting the settings screen.
        return super.onOptionsItemSelected(item);
    }

    private void stopSosMode() {
        mHandler.removeCallbacks(mSosRunnable);
        mSos.setBackgroundResource(R.drawable.gn_flash_sos_off);
        mIsSos = false;
    }

    /**
     * Each run flips mIsLightOn and opens or releases the camera to match, then reposts itself
     * after 200 ms. The light therefore alternates about 200 ms on and 200 ms off until the
     * runnable is removed.
     */
    Runnable mSosRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIsLightOn) {
                mIsLightOn = false;
                closeFlash();
            } else {
                mIsLightOn = true;
                openFlash();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Does nothing while a camera is held. The preview is started before torch mode is set. The
     * helper flag is written only when the mode actually changed. On any exception the UI is shown
     * as off and the error dialog is raised.
     */
    public void openFlash() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
                mCamera.startPreview();
                mParameters = mCamera.getParameters();
                String currFlashMode = mParameters.getFlashMode();
                if (currFlashMode == null || !currFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    Log.d(TAG, "turn on torch");
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(mParameters);
                    mhelper.setGnFlashLightOn(true);
                }
            } catch (Exception e) {
                Log.w(TAG, "Camera open excepton");
                e.printStackTrace();
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                updateView(FlashMode.CloseFlash);
                showExceptionDialog();
            }
        }
    }

    /**
     * A no-op when no camera is held. It reuses the parameters from the last openFlash, and
     * nulling mCamera lets the next openFlash reopen it.
     */
    public void closeFlash() {
        Log.d(TAG, "turn off torch");
        if (mCamera != null) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
            mCamera.release();
            mCamera = null;
            mhelper.setGnFlashLightOn(false);
        }
    }

    /**
     * Moves the thumb with layout() directly: to the top of the track for OpenFlash, and to the
     * bottom otherwise. For a 400 px track and an 80 px thumb, the bottom position spans 320 to
     * 400. A later layout pass can move the thumb back.
     */
    public void updateView(FlashMode mode) {
        switch (mode) {
            case OpenFlash:
                mThumb.layout(mThumb.getLeft(), 0, mThumb.getRight(), mThumb.getHeight());
                mLight.setBackgroundResource(R.drawable.gn_flash_light_on);
                mSos.setBackgroundResource(R.drawable.gn_flash_sos_off);
                break;

            case CloseFlash:
            case CloseSos:
                mThumb.layout(mThumb.getLeft(), mTrackBackground.getHeight() - mThumb.getHeight(),
                        mThumb.getRight(), mTrackBackground.getHeight());
                mLight.setBackgroundResource(R.drawable.gn_flash_light_off);
                mSos.setBackgroundResource(R.drawable.gn_flash_sos_off);
                break;

            case OpenSos:
                mThumb.layout(mThumb.getLeft(), mTrackBackground.getHeight() - mThumb.getHeight(),
                        mThumb.getRight(), mTrackBackground.getHeight());
                mLight.setBackgroundResource(R.drawable.gn_flash_light_on);
                mSos.setBackgroundResource(R.drawable.gn_flash_sos_on);
                break;

            default:
                mThumb.layout(mThumb.getLeft(), mTrackBackground.getHeight() - mThumb.getHeight(),
                        mThumb.getRight(), mTrackBackground.getHeight());
                mLight.setBackgroundResource(R.drawable.gn_flash_light_off);
                mSos.setBackgroundResource(R.drawable.gn_flash_sos_off);
                break;
        }
    }

    /**
     * Built once and reused; the isShowing check keeps repeated camera failures, for example
     * during SOS, from stacking dialogs. Pressing OK finishes the activity.
     */
    private void showExceptionDialog() {
        if (mExceptionDialog == null) {
            mExceptionDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.gn_flash_exception))
                    .setPositiveButton(getString(R.string.gn_flash_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FlashLightActivity.this.finish();
                        }
                    }).create();
        }

        if (!mExceptionDialog.isShowing()) {
            mExceptionDialog.show();
        }
    }
}
