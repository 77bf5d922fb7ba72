package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.VideoView;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.utils.MultimediaActivity;
import com.seltario.bloomreeflib.utils.MultimediaLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    @Before
    public void setUp() throws Exception {
        LibState.restart();
    }

    @Test
    public void localVideoGetsPlayIconAndClickOpensPlayer() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // the frame the platform decoder would take from the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(10, 200, 30));
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, frame);

        ImageView view = new ImageView(BaseApplication.getContext());
        new MultimediaLoader().loadMultimediaFull(view, "file://" + clip.getPath());

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        assertEquals(Color.rgb(10, 200, 30), shown.getPixel(2, 2));
        assertNotEquals(Color.rgb(10, 200, 30), shown.getPixel(240, 180));
        view.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MultimediaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getPath(), started.getStringExtra("Path"));
    }

    @Test
    public void playerSetsVideoAndBuffersUntilPrepared() {
        Intent intent = new Intent(BaseApplication.getContext(), MultimediaActivity.class).putExtra("Path", "/sdcard/Download/a.mp4");
        MultimediaActivity activity = Robolectric.buildActivity(MultimediaActivity.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("/sdcard/Download/a.mp4", shadowOf(video).getVideoPath());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
