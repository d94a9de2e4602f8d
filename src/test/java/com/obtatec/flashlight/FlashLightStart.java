/*
 * The start: does the launcher's part under Robolectric. It launches FlashLightActivity with the
 * launcher's intent, takes it to resumed and writes a picture of its window under target/. Not a
 * test (surefire's default includes leave it out); run it with mvn -q test -Dtest=FlashLightStart.
 */
package com.obtatec.flashlight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashLightStart {

    @Test
    public void start() throws Exception {
        // The stand-in phone decodes no sound: give the click its length so MediaPlayer.create works.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class, launcher)
                .setup().get();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(picture));
        File file = new File("target/flashlight.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Torch screen: " + file);
    }
}
