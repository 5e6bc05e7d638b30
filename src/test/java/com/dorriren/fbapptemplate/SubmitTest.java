/*
 * Tests the Submit tab: taking or picking a photo, the crop step, and upload with or without a
 * session. setUp clears any session, starts MainActivity and opens the tab. click() presses a
 * button and returns the activity that press started, or null. photoResource() tells whether the
 * preview still shows the default dog_camera drawable, which means no photo is held. Sessions,
 * dialog answers and request counting come from SocialActionsTest's static helpers.
 */
package com.dorriren.fbapptemplate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.facebook.LoginActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;
import java.nio.file.*;
import java.util.Arrays;
import static com.dorriren.fbapptemplate.SocialActionsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    /**
     * Toast texts the app shows; the tests compare them exactly.
     */
    private static final String NO_PHOTO = "Please select photo for upload";
    private static final String ERROR = "Error while taking photo";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        closeSession();
        activity = TestUtil.startMain();
        activity.findViewById(R.id.btn_tab_submit).performClick();
    }

    @After
    public void tearDown() {
        closeSession();
    }

    /**
     * getNextStartedActivity removes what it returns, so each call sees only the start caused by
     * this press.
     */
    private Intent click(int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * getCreatedFromResId gives the resource id the preview drawable was loaded from, so it
     * differs from dog_camera once a photo file is shown.
     */
    private int photoResource() {
        return shadowOf(activity.<ImageView>findViewById(R.id.iv_photo_for_upload).getDrawable()).getCreatedFromResId();
    }

    /** Upload without a photo asks for one. */
    @Test
    public void uploadWithoutPhotoAsksToSelectOne() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_submit).getVisibility());
        // null means the press started nothing: upload with no photo only shows a toast.
        assertNull(click(R.id.ib_upload));
        assertEquals(NO_PHOTO, ShadowToast.getTextOfLatestToast());
    }

    /** The camera writes a new Pictures file, then the capture goes to a crop; a crop with no bitmap keeps the photo. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the file:// preview
    public void cameraCaptureIsSentToCrop() throws Exception {
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R; // no media scan of file Uris
        Intent capture = click(R.id.ib_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app picks the output file itself: ILoveFunnyDogs under the public Pictures folder,
        // named IMG_, eight digits, _, six digits, _, one or more digits, then .jpg.
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path.matches(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/ILoveFunnyDogs/IMG_\\d{8}_\\d{6}_\\d+\\.jpg"));
        // The capture result carries no data, so the app must remember the file it chose and send
        // that same file to the crop.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(path, crop.getData().getPath());
        // No camera writes the file here, so the test puts a PNG at the path before the crop
        // result arrives.
        Files.copy(Paths.get("stubs/backend/images/photo.png"), Paths.get(path));
        // A crop result with an empty intent has no bitmap, so the app must keep and preview the
        // captured file.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(Files.exists(Paths.get(path)));
        assertNotEquals(R.drawable.dog_camera, photoResource());
    }

    /** No Pictures folder for the camera, or a pick with no file path, shows an error and keeps no photo. */
    @Test
    public void cameraWithoutStorageAndPickWithoutFilePathShowAnError() throws Exception {
        // A link to nothing where the folder goes: it neither exists nor can be made, even as root.
        Path pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath();
        // A link to a missing target does not exist, and the name cannot be made into a folder, so
        // creating the app's folder fails and the camera is not started.
        Files.createSymbolicLink(pictures.resolve("ILoveFunnyDogs"), pictures.resolve("missing"));
        assertNull(click(R.id.ib_camera));
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        // This content Uri resolves to a row whose DATA column is null. The second Uri has no
        // cursor at all. Both leave no file path, and each must show the error.
        Uri uri = Uri.parse("content://cloud/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][] {{null}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        for (Uri picked : new Uri[] {uri, Uri.parse("content://none/1")}) {
            ShadowToast.reset();
            shadowOf(activity).receiveResult(click(R.id.ib_gallery), Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        }
        // Neither failure set a photo, so upload still asks for one.
        click(R.id.ib_upload);
        assertEquals(NO_PHOTO, ShadowToast.getTextOfLatestToast());
    }

    /** A picked photo previews; upload logs in or sends it with a text; failure keeps it. */
    @Test
    public void pickedPhotoUploadLogsInOrSendsAndFailureKeepsIt() throws Exception {
        Intent pick = click(R.id.ib_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The cursor maps the picked content Uri to a real PNG in the cache folder, so the app can
        // decode the preview from that path.
        Path photo = Files.copy(Paths.get("stubs/backend/images/photo.png"), activity.getCacheDir().toPath().resolve("photo.png"));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][] {{photo.toString()}});
        Uri uri = Uri.parse("content://gallery/1");
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        assertEquals(R.drawable.dog_camera, photoResource());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertNotEquals(R.drawable.dog_camera, photoResource());
        // Without a session, upload starts Facebook's LoginActivity before it asks for any text.
        assertEquals(LoginActivity.class.getName(), click(R.id.ib_upload).getComponent().getClassName());
        PausedExecutorService requests = openSession(activity);
        // An empty text is confirmed but not sent; "My dog" sends one request, which fails with an
        // error toast.
        for (String text : new String[] {"", "My dog"}) {
            click(R.id.ib_upload);
            answer(activity, R.string.WRITE_YOUR_COMMENT, text);
            assertSent(activity, requests, !text.isEmpty());
        }
        // A failed upload must leave the photo in place for another try.
        assertNotEquals(R.drawable.dog_camera, photoResource());
        click(R.id.ib_upload);
        // The photo is still held, so upload no longer shows the no-photo toast.
        assertNotEquals(NO_PHOTO, ShadowToast.getTextOfLatestToast());
    }
}
