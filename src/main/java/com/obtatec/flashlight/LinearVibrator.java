/*
 * Plays the flashlight open and close haptic effects through a vibrateEx(byte[]) method on
 * Vibrator, found by reflection. One instance is kept in GlobalObject.mLinearVibrator; getInstance
 * creates it on first use, and reload re-reads the data into that same instance. Effect data comes
 * from text files of comma or space separated integers, read first from external storage and
 * otherwise from the app's assets, then narrowed to bytes. Each vibrate call returns false instead
 * of throwing when the interface or data is missing or the call fails.
 */
package com.obtatec.flashlight;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 线性马达振动
 */
@SuppressWarnings("JavadocReference")
public class LinearVibrator {

    private static final String TAG = "LinearVibrator";
    private static final boolean DEBUG = true;
    /**
     * Relative path used both under the external storage directory and inside assets.
     */
    public static final String mFileOpen = "gn_haptic/GNFlashLight/open.htxt"; // 开启闪光灯的震动效果对应的haptic文件名
    public static final String mFileClose = "gn_haptic/GNFlashLight/close.htxt"; // 关闭闪光灯的震动效果对应的haptic文件名

    private byte[] mDataForOpen; // 开启闪光灯的震动效果原始数据
    private byte[] mDataForClose; // 关闭闪光灯的震动效果原始数据
    /**
     * Computed once in the constructor; when false the effect data is never loaded, so both data
     * arrays stay null.
     */
    private boolean mbVibrateInterfaceAvalible; // 硬件是否支持线性马达和该马达定制的接口
    private Vibrator mVibrator; // 普通马达
    private AssetManager mAssetManager;

    // 构造
    private LinearVibrator(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mAssetManager = context.getAssets();

        // Must be known before loading, since data is loaded only when the interface exists.
        mbVibrateInterfaceAvalible = isVibrateInterfaceAvaliable();
        if (DEBUG) {
            Log.d(TAG, "LinearVibrator() mbVibrateInterfaceAvalible=" + mbVibrateInterfaceAvalible);
        }

        if (mbVibrateInterfaceAvalible) {
        	createOpenData();
        	createCloseData();
        }
    }
    
    public static void reload() {
        if (GlobalObject.mLinearVibrator != null) {
            if (DEBUG) {
                Log.d(TAG, "reload");
            }
            final LinearVibrator self = GlobalObject.mLinearVibrator;
            // Rechecks the interface instead of using the stored flag, then replaces both arrays;
            // if the files are now unreadable the arrays become null and vibration returns false.
            if (self.isVibrateInterfaceAvaliable()) {
            	self.createOpenData();
            	self.createCloseData();
            }
        }
    }

    /**
     * 创建开启闪光灯对应的马达震动原始数据
     */
    private void createOpenData() {
        mDataForOpen = readHapticFile(mFileOpen);
        if (DEBUG) {
            Log.d(TAG, "createOpenData() mDataForOpen=" + mDataForOpen);
        }
    }
    
    /**
     * 创建关闭闪光灯对应的马达震动原始数据
     */
    private void createCloseData() {
        mDataForClose = readHapticFile(mFileClose);
        if (DEBUG) {
            Log.d(TAG, "createCloseData() mDataForClose=" + mDataForClose);
        }
    }

    public static LinearVibrator getInstance(Context context) {
        // Created on the first call; later calls ignore their context and return the same
        // instance.
        if (GlobalObject.mLinearVibrator == null) {
        	GlobalObject.mLinearVibrator = new LinearVibrator(context);
        }
        return GlobalObject.mLinearVibrator;
    }

    /**
     *
     * 是否可用
     */
    public boolean isAvaliable() {
        return mbVibrateInterfaceAvalible;
    }

    /**
     * 开启闪光灯时的震动
     */
    public boolean vibrateForOpen() {
        return vibrate(mDataForOpen);
    }

    /**
     * 关闭闪光灯时的震动
     */
    public boolean vibrateForClose() {
        return vibrate(mDataForClose);
    }

    /**
     * 震动
     * 
     * @param data 震动数据，数据格式参照硬件提供的haptic 文件
     */
    private boolean vibrate(byte[] data) {
        if (data == null) {
            return false;
        }

        if (!isAvaliable()) {
            return false;
        }

        try {
            // Looked up again on every call; the method takes the raw effect bytes as its only
            // argument.
            Method method = Vibrator.class.getMethod("vibrateEx", new Class[] { byte[].class }); // 大马达
            method.invoke(mVibrator, new Object[] { data });
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                Log.w(TAG, e);
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * 硬件是否支持线性马达和该马达定制的接口
     */
     private boolean isVibrateInterfaceAvaliable() {
        // 判断系统属性是否存在
        String prop = android.os.SystemProperties.get("ro.gn.haptic.vibrator.prop");
        // Any property value other than exactly "yes" means no linear motor.
        if (!prop.equals("yes")) {
            if (DEBUG) {
                Log.d(TAG, "isVibrateInterfaceAvaliable 1");
            }
            return false;

        }

        // 判断vibrate接口是否存在
        try {
            Class<?>[] parameters = new Class[] { byte[].class };
            Method method = Vibrator.class.getMethod("vibrateEx", parameters);
            if (method != null) {
                if(DEBUG) {
                    Log.d(TAG, "isVibrateInterfaceAvaliable 2");
                }
                return true;
            }
        } catch (NoSuchMethodException e) {
            if (DEBUG) {
                Log.w(TAG, e);
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * haptic 文件的内容为文本数据，转换为byte[]到数据
     */
    private byte[] readHapticFile(String fileName) {
        // 1. 先从sdcard读取 haptic
        byte[] data = readHapticFileFromSdCard(fileName);
        // 2. 再从assets下读取
        if (data == null) {
            // Assets are read only when the external copy is absent or unreadable; an existing but
            // empty external file yields an empty array, not null, so it is used.
            data = readHapticFileFromAssets(fileName);
        }
        return data;
    }

    /**
     * haptic 文件的内容为文本数据，转换为byte[]到数据
     */
    private byte[] readHapticFile(BufferedReader br) {
        String str = null;
        ArrayList<Integer> array = new ArrayList<Integer>();
        byte[] data = null;
        try {
            while((str = br.readLine()) != null){
                // Commas become spaces so both separate numbers; e.g. "12, 34,5" becomes "12  34
                // 5", splits into "12", "", "34", "5", and the empty piece is skipped, giving 12,
                // 34, 5.
                str = str.replace(',', ' ');
                String strs[] = str.split(" ");
                for(String s : strs){
                    if( s.isEmpty() ){
                        continue;
                    }
                    // A token that is not a decimal integer throws NumberFormatException, caught
                    // below like an IOException, so data stays null.
                    int i = Integer.parseInt( s );
                    array.add( i );
                }
            }

            // Built only after the whole stream is read, so an IOException mid-read leaves data
            // null.
            data = new byte[array.size()];
            convertIntergeArrayToByteArray(array, data);
        } catch (IOException | NumberFormatException e) {
            if (DEBUG) {
                Log.w(TAG, e);
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 将ArrayList<Integer> 转换为 byte[] 数组
     *
     * @param array
     * @param data
     */
    private void convertIntergeArrayToByteArray(ArrayList<Integer> array, byte[] data) {
        final int size = array.size();
        for (int i = 0; i < size; i++) {
            // byteValue keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0.
            data[i] = array.get(i).byteValue();
        }
    }

    /**
     * Read HapticFile from /sdcard
     */
    private byte[] readHapticFileFromSdCard(String fileName) {
        byte[] data = null;
        // e.g. the external storage directory followed by /gn_haptic/GNFlashLight/open.htxt.
        String f = Environment.getExternalStorageDirectory() + "/" + fileName;
        if(DEBUG) {
            Log.d(TAG, "readHapticFileFromSdCard f=" + f);
        }
        File file = new File(f);
        // A missing file returns null so readHapticFile falls back to assets.
        if(file.exists()){
            try {
                BufferedReader br = new BufferedReader( new FileReader( file ) );
                data = readHapticFile(br);
                br.close();
            } catch (IOException e) {
                if (DEBUG) {
                    Log.w(TAG, e);
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Read HapticFile From / assets
     */
    private byte[] readHapticFileFromAssets(String fileName) {
        byte[] data = null;
        if (DEBUG) {
            Log.d(TAG, "readHapticFileFromAssets fileName=" + fileName);
        }

        BufferedReader br = null;
        try {
            // AssetManager.open throws IOException when the asset is absent, leaving data null.
            br = new BufferedReader(new InputStreamReader(mAssetManager.open(fileName)));
            data = readHapticFile(br);
        } catch (IOException e) {
            if (DEBUG) {
                Log.w(TAG, e);
                e.printStackTrace();
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped asset stream.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.w(TAG, e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return data;
    }


}
