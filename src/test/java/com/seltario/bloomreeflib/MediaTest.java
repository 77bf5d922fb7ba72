/*
 * Robolectric tests, with native graphics, of how MultimediaLoader shows media in an ImageView and
 * of the two activities it leads to. Local and cached videos get a scaled frame with something
 * drawn over its centre, and a click that starts MultimediaActivity with the file's path.
 * Downloads completed through DownloadManager broadcasts attach to the view that asked for them.
 * Pictures go through Glide and get no click. MultimediaActivity is checked for its video path and
 * its dialog, and PreviewActivity for pinch zoom, pan and tap-to-close.
 */
package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.utils.MultimediaActivity;
import com.seltario.bloomreeflib.utils.MultimediaLoader;
import com.seltario.bloomreeflib.utils.PreviewActivity;
import com.seltario.bloomreeflib.controls.ResizableImageView;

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
        // Drops the DatabaseHelper, DataPoolHelper and GPSTracker singletons so no test sees state
        // left by an earlier test's application.
        LibState.restart();
    }

    @Test
    public void localVideoGetsPlayIconAndClickOpensPlayer() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // A few bytes are enough because the retriever shadow answers from the metadata and frame
        // registered below for this path, not from the file content.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // the frame the platform decoder would take from the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(10, 200, 30));
        // With a duration of 0 and the one frame at time 0, the only frame the retriever can give
        // is this solid green one.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, frame);

        ImageView view = new ImageView(BaseApplication.getContext());
        new MultimediaLoader().loadMultimediaFull(view, "file://" + clip.getPath());

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 320 x 240 frame is shown 480 wide, 1.5 times its width.
        assertEquals(480, shown.getWidth());
        assertEquals(Color.rgb(10, 200, 30), shown.getPixel(2, 2));
        // The corner (2, 2) keeps the frame's green, while (240, 180), the centre if the height
        // also scales by 1.5, is covered by something else.
        assertNotEquals(Color.rgb(10, 200, 30), shown.getPixel(240, 180));
        view.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MultimediaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getPath(), started.getStringExtra("Path"));

        File next = File.createTempFile("next", ".mp4"); // the same view, reused for another clip
        next.deleteOnExit();
        new MultimediaLoader().loadMultimediaFull(view, "file://" + next.getPath());
        view.performClick();
        // After the reload, the click must carry the new path, so the first load's listener must
        // not survive.
        assertEquals(next.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("Path"));
    }

    @Test
    public void cachedClipIsShownWhenItsSizeCannotBeAsked() throws Exception {
        String url = "http://127.0.0.1:1/clip.mp4"; // nothing listens there, as when offline
        // The loader is expected to find a cached copy at Download/<url.hashCode()>.mp4 under
        // external storage; writing it there first lets the click use it after the request to the
        // closed port fails.
        File cached = new File(android.os.Environment.getExternalStorageDirectory(), "Download/" + url.hashCode() + ".mp4");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ImageView view = new ImageView(BaseApplication.getContext());
        new MultimediaLoader().loadMultimediaFull(view, url);
        view.performClick();
        assertEquals(cached.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("Path"));
    }

    @Test
    public void eachFinishedDownloadPlaysInItsOwnView() throws Exception {
        ImageView first = new ImageView(BaseApplication.getContext()), second = new ImageView(BaseApplication.getContext());
        // Each load leaves a DownloadManager request in the shadow, titled after its URL's file
        // name.
        new MultimediaLoader().loadMultimediaFull(first, "http://127.0.0.1:1/first.mp4");
        new MultimediaLoader().loadMultimediaFull(second, "http://127.0.0.1:1/second.mp4");
        DownloadManager downloads = (DownloadManager) BaseApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long[] ids = new long[2];
        // Request ids are not returned to the test, so the first ten ids are probed, and each
        // request is matched to its view by how its title ends.
        for (long id = 0; id < 10; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            if (request != null) ids[shadowOf(request).getTitle().toString().endsWith("first.mp4") ? 0 : 1] = id;
        }
        // Marking a request successful, broadcasting its id and idling the main looper runs the
        // loader's receiver. After second's id (i = 1) only second has a listener; after first's
        // id (i = 0) both do, so each broadcast sets up only its own view.
        for (int i = 1; i >= 0; i--) { // the second finishes first
            shadowOf(shadowOf(downloads).getRequest(ids[i])).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            BaseApplication.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[i]));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(second.hasOnClickListeners());
            assertEquals(i == 0, first.hasOnClickListeners());
        }
    }

    @Test
    public void pictureIsDecodedByGlideIntoTheView() throws Exception {
        File photo = jpeg();
        ImageView view = new ImageView(BaseApplication.getContext());
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(320, 240)); // Glide sizes the load by the view
        new MultimediaLoader().loadMultimediaNoPlaceholder(view, photo.getPath());
        // Glide decodes off the main thread and posts back to the main looper, so the loop sleeps
        // and idles up to 200 times (about 4 seconds) until a Glide drawable appears.
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(view.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
        // A width of 320 matches both the photo and the view's layout width.
        assertEquals(320, view.getDrawable().getIntrinsicWidth());
        assertFalse(view.hasOnClickListeners()); // only other media open the player
    }

    @Test
    public void playerSetsVideoAndBuffersUntilPrepared() {
        Intent intent = new Intent(BaseApplication.getContext(), MultimediaActivity.class).putExtra("Path", "/sdcard/Download/a.mp4");
        // setup takes the activity through create, start and resume, so onCreate has already read
        // the Path extra.
        MultimediaActivity activity = Robolectric.buildActivity(MultimediaActivity.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("/sdcard/Download/a.mp4", shadowOf(video).getVideoPath());
        // A dialog shows until the video reports prepared; calling the listener the shadow
        // captured must dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void previewPinchZoomsAndPansAndOnlyATapCloses() throws Exception {
        File photo = jpeg();
        Intent intent = new Intent(BaseApplication.getContext(), PreviewActivity.class).putExtra("Path", photo.getPath());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ResizableImageView image = preview.findViewById(R.id.imgCapture);
        // Same wait-and-idle loop as for Glide, bounded at about 4 seconds.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue("photo loaded", image.getDrawable() != null);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 300, 100);  // fingers 200 px apart
        // Pointer distance goes from 300 - 100 = 200 to 350 - 50 = 300 px.
        touch(image, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);           // now 300 px: 1.5 times
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // MSCALE_X is the view's base ratio from getImageWidthRatio times the pinch factor 300 /
        // 200 = 1.5.
        assertEquals(1.5f * image.getImageWidthRatio(), m[android.graphics.Matrix.MSCALE_X], 0.001f);
        // Scaling by 1.5 keeps x = 200 in place: 200 = 1.5 * 200 + tx gives tx = -100, assuming
        // the image started untranslated.
        assertEquals(200f - 1.5f * 200f, m[android.graphics.Matrix.MTRANS_X], 0.001f); // about the midpoint x = 200
        // Lifting one finger after a zoom must not count as the closing tap.
        touch(image, MotionEvent.ACTION_POINTER_UP, 50, 100, 350, 100);
        assertFalse(preview.isFinishing());

        touch(image, MotionEvent.ACTION_DOWN, 120, 120); // a pan straight across
        touch(image, MotionEvent.ACTION_MOVE, 220, 120);
        touch(image, MotionEvent.ACTION_UP, 220, 120);
        // A 100 px drag counts as a pan, not a tap, so the activity stays open.
        assertFalse(preview.isFinishing());

        touch(image, MotionEvent.ACTION_DOWN, 120, 120);
        // Down and up at the same point with no move between them is the tap that finishes the
        // activity.
        touch(image, MotionEvent.ACTION_UP, 120, 120);
        assertTrue(preview.isFinishing());
    }

    /**
     * Writes a blank 320 x 240 JPEG at quality 80 to a temp file for the Glide and preview tests.
     */
    private static File jpeg() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return photo;
    }

    /**
     * Builds one MotionEvent from x, y pairs, one pointer per pair with ids 0, 1 and so on, and
     * dispatches it to the view.
     */
    private static void touch(android.view.View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // For pointer down and up, index 1 goes into the action's pointer-index bits, so the event
        // names the second pair's finger as the one that changed.
        int masked = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }
}
