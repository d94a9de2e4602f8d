/*
 * Shows the flashlight settings screen and hides the entries the device cannot use. Vibration
 * needs a system property set to "yes", the sound effect entry is dropped on a platform flag, and
 * the torch and timeout entries are dropped when GnFlashLightHelper reports no flash. Torch state
 * and timeout index are written straight to GnFlashLightHelper and read back in onStart, so the
 * screen shows stored values each time it appears. A ContentObserver tracks the system vibration
 * switch and enables or disables the vibrate checkbox through a background query.
 */
package com.obtatec.flashlight;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;

public class GnFlashSettingPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	private static final String TAG = "GnFlashSettingPreference";
	private static final String GN_LOCKSCREEN_SETTING_PREF_NAME = "com.android.settings.gnlockscreen_setting";
	private static final String KEY_OPEN_SOUND_EFFECT = "open_sound_effect";
	private static final String KEY_VIBRATE = "open_vibrate";
	private static final String KEY_TORCH = "torch";
	private static final String KEY_TIMEOUT_TORCH = "timeout_close_torch";
	private ListPreference mTimeOutFlash = null;
	private GnFlashLightHelper mhelper;
	private boolean  mHasFlash = false;

	private Context mContext;
	private CheckBoxPreference mOpenSoundEffectView;
	private CheckBoxPreference mOpenVibrateView;
	private VibrationOpenObserver mVibrationObserver;
    private android.app.ActionBar actionBar;
    
    /**
     * Read once per instance; only the exact string "yes" keeps the vibrate checkbox on the
     * screen.
     */
    private boolean mVibrationOpen = SystemProperties.get("ro.gn.haptic.vibrator.prop").equals("yes");
    /**
     * When "yes", the sound effect checkbox is removed in onCreate.
     */
    private boolean mIsVersion4_1 = SystemProperties.get("ro.gn.android.4.1").equals("yes");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mhelper = new GnFlashLightHelper(GnFlashSettingPreference.this);
		// Must come before addPreferencesFromResource so the inflated checkboxes load and store
		// their values in this named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				GN_LOCKSCREEN_SETTING_PREF_NAME);
		getPreferenceManager().setSharedPreferencesMode(
				Context.MODE_WORLD_READABLE);
        actionBar = getActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setIcon(null);
        actionBar.setDisplayUseLogoEnabled(false);
		addPreferencesFromResource(R.xml.gn_flash_settings);
		mTimeOutFlash = (ListPreference) findPreference(KEY_TIMEOUT_TORCH);
		mOpenSoundEffectView = (CheckBoxPreference)findPreference(KEY_OPEN_SOUND_EFFECT);
		mOpenSoundEffectView.setOnPreferenceChangeListener(this);
		mOpenVibrateView = (CheckBoxPreference)findPreference(KEY_VIBRATE);
		mOpenVibrateView.setOnPreferenceChangeListener(this);
		mVibrationObserver = new VibrationOpenObserver();
		mContext = getApplicationContext();
		mHasFlash = mhelper.getIsSupportFlash();
		// Paired with the unregister in onDestroy; the observer's constructor already queued one
		// initial query.
		mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("switch_vibration_enabled"), true, mVibrationObserver);
		
		if (!mVibrationOpen) {
		    getPreferenceScreen().removePreference(mOpenVibrateView);
		}
		
		if(mIsVersion4_1){
		    getPreferenceScreen().removePreference(mOpenSoundEffectView);
		}
		
		if (!mHasFlash) {
			getPreferenceScreen()
					.removePreference(
							findPreference(KEY_TORCH));
			getPreferenceScreen().removePreference(mTimeOutFlash);
			// With no flash hardware the lock screen torch setting is also written false.
			mhelper.setGnLockScreenTorch(false);
		}  else {
			CharSequence[] timeOption  = mTimeOutFlash.getEntries() ;
			// The stored value is used as an index into the entries, so values must be "0", "1",
			// ... in entry order; e.g. value "2" shows the third entry as the summary. A
			// non-numeric or out-of-range value throws here.
			mTimeOutFlash.setSummary(timeOption[Integer.parseInt(mTimeOutFlash.getValue())]);
			mTimeOutFlash.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {						
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.getKey();
					// newValue is the chosen value string; the same index drives both the summary
					// and GnFlashLightHelper.
					int index = Integer.parseInt((String)newValue) ;
					CharSequence[] timeOption  = mTimeOutFlash.getEntries() ;
					mTimeOutFlash.setSummary(timeOption[index]);
					mhelper.setGnFlashTimeout(index);
					// Returning true lets the ListPreference store the new value.
					return true;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads torch and timeout from GnFlashLightHelper on every start, overriding what the
		// preference file holds. When the torch entry was removed for lack of flash,
		// findPreference returns null and this block is skipped.
		boolean isFlashOn = mhelper.isGnLockScreenTorch();
		if (findPreference(KEY_TORCH)!= null && mTimeOutFlash != null) {
			((CheckBoxPreference) findPreference(KEY_TORCH)).setChecked(isFlashOn);
			int timeout = (int) mhelper.getGnFlashTimeout();
			// The stored timeout is treated as an entry index; setValueIndex sets the matching
			// value string, which the next lines read back for the summary.
			mTimeOutFlash.setValueIndex(timeout);
			CharSequence[] timeOption = mTimeOutFlash.getEntries();
			mTimeOutFlash.setSummary(timeOption[Integer.parseInt(mTimeOutFlash.getValue())]);
			// The timeout choice is editable only while the torch is on.
			mTimeOutFlash.setEnabled(isFlashOn);
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the content resolver keeps a reference to the observer after the screen is
        // gone.
        mContext.getContentResolver().unregisterContentObserver(mVibrationObserver);
        // Drops a queued query and cancels a running one, so neither touches the closed screen.
        mVibrationObserver.reset();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow closes the screen; the item is still passed on to the
			// superclass.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false when the key has never been stored.
	 */
	private boolean getPrefParameters(String whichKey) {
		return getPreferenceManager().getSharedPreferences().getBoolean(
				whichKey, false);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String key = preference.getKey();

		if (KEY_TORCH.equals(key)) {
			// By the time this runs the checkbox has already toggled and stored its new state, so
			// the value read here is the new one, pushed to GnFlashLightHelper and to the timeout's
			// enabled state.
			mhelper.setGnLockScreenTorch(getPrefParameters(KEY_TORCH));
			mTimeOutFlash.setEnabled(getPrefParameters(KEY_TORCH));
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		if(key.equals(KEY_OPEN_SOUND_EFFECT)){
			GnLog.d(TAG,"KEY_OPEN_SOUND_EFFECT"+" newValue="+newValue);
			// newValue is a Boolean for a CheckBoxPreference; returning true below lets the
			// checkbox keep it.
			GlobalObject.mIsOpenSoundEffect = (Boolean) newValue;
		}else if(key.equals(KEY_VIBRATE)){
			GnLog.d(TAG,"KEY_VIBRATE"+" newValue="+newValue);
			GlobalObject.mIsOpenVibrate = (Boolean) newValue;
		}
		return true;
	}
	
	   /**
	    * Debounces changes to the vibration switch and reads the setting off the main thread. With
	    * super(null) onChange is called without a handler of its own; mHandler, created on the
	    * thread building the observer (the main thread in onCreate), moves each query back there,
	    * where AsyncTask.execute and the checkbox update run.
	    */
	   private class VibrationOpenObserver extends ContentObserver {
	        private AsyncTask<Object, Object, Integer> mCurTask;
	        private Handler mHandler = new Handler();
	        private Runnable mDoQuery = new Runnable() {
	            @Override
	            public void run() {
	                mCurTask = new VibrationOpenTask().execute();
	            }
	        };

	        public VibrationOpenObserver() {
	            super(null);
	            // Queues one initial query so the checkbox reflects the current setting before any
	            // change arrives.
	            mHandler.post(mDoQuery);
	        }

	        @Override
	        public void onChange(boolean selfChange) {
	            // No query is scheduled once mContext has been cleared.
	            if (mContext != null) {
	                // Removing the pending query before reposting turns a burst of changes into a
	                // single query, 1000 ms after the last one.
	                mHandler.removeCallbacks(mDoQuery);
	                mHandler.postDelayed(mDoQuery, 1000);
	            }
	        }

	        public void reset() {
	            mContext = null;
	            if (mHandler != null) {
	                mHandler.removeCallbacks(mDoQuery);
	                mHandler = null;
	            }
	            if (mCurTask != null) {
	                mCurTask.cancel(true);
	                mCurTask = null;
	            }
	        }

	        private class VibrationOpenTask extends AsyncTask<Object, Object, Integer> {
	            private ContentResolver mCR;

	            public VibrationOpenTask() {
	                mCR = mContext.getContentResolver();
	            }

	            @Override
	            protected Integer doInBackground(Object... params) {
	                // Gives 0 when the setting does not exist.
	                return Settings.System.getInt(mCR,"switch_vibration_enabled", 0);
	            }
	            
	            @Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// Only a stored 1 enables the checkbox; 0 or any other value disables it.
					mOpenVibrateView.setEnabled(result == 1);
				}
	        }
	    }
}
