package com.ralmefen.app.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void avatarSurvivesTheTripThroughBase64() {
        // As on upload: the picked photo is cropped to 128x128, then sent as "avatar" text.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        String avatar = ImageUtils.bitmapToBase64(ImageUtils.cropImage(photo, 128, 128));

        Bitmap back = ImageUtils.base64ToBitmap(avatar);
        assertEquals(128, back.getWidth());
        assertEquals(128, back.getHeight());
        assertEquals(Color.RED, back.getPixel(64, 64));

        // A broken "avatar" field from the server gives no picture instead of a crash.
        assertNull(ImageUtils.base64ToBitmap("not an image"));
    }
}
