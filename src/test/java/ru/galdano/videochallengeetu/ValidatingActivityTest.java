/*
 * Robolectric tests that launch ValidatingActivity with an intent carrying a real JPEG, a video
 * file and an answer string, then drive its views and check what it shows, what it returns and
 * what lands in storage. The Firebase Auth and Storage classes are local stubs steered by system
 * properties set in setUp: storage writes into a per-test temporary folder and the signed-in email
 * is fixed. A typical test builds the screen, fills and submits the form, pumps the main looper
 * until the uploads settle, then compares the bucket files with the result intent's summary JSON.
 */
package ru.galdano.videochallengeetu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValidatingActivityTest.ReadingMediaStore.class)
public class ValidatingActivityTest {

    /** Robolectric's own shadow makes a bitmap of any URI; this one lets getBitmap read the file. */
    @Implements(MediaStore.Images.Media.class)
    public static class ReadingMediaStore {
    }

    /**
     * A probability of 0.9 is above the one-half threshold, so it gives the green alive verdict;
     * the second case in the first test uses exactly 0.5.
     */
    private static final String ALIVE = "{\"probability\": 0.9}";
    private static final String EMAIL = "annotator@example.com";

    /**
     * Each test gets a fresh folder, so the bucket starts empty. The system properties outlive a
     * test, but setUp overwrites both of them every time.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File image;
    private File video;
    private File bucket;

    @Before
    public void setUp() throws Exception {
        // The name has two dots on purpose. Later asserts expect the annotation as img_01.json,
        // which is the name up to the first dot, and the image itself stored under its full name.
        image = folder.newFile("img_01.v2.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x4 bitmap compressed to JPEG at quality 90 gives a file that really decodes as an
            // image, unlike the empty clip.mp4.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        video = folder.newFile("clip.mp4");
        // The 200,000 bytes exceed the stub's 64 KiB copy buffer, so the video upload reports four
        // progress steps (65,536 × 3 = 196,608, then 3,392) before the final 100 percent checked
        // later.
        Files.write(video.toPath(), new byte[200_000]);
        bucket = folder.newFolder("bucket");
        // This must be set before any activity starts, because FirebaseStorage.getInstance reads
        // the property on every call.
        System.setProperty("firebase.storage.dir", bucket.getPath());
        System.setProperty("firebase.auth.email", EMAIL);
    }

    /**
     * setup() takes the activity through create, start and resume. The answer string is passed
     * unparsed, so tests can feed it invalid JSON.
     */
    private ActivityController<ValidatingActivity> start(File image, String asAnswer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidatingActivity.class)
                .putExtra(ValidatingActivity.EXTRAS_KEY_IMAGE_URI, Uri.fromFile(image).toString())
                .putExtra(ValidatingActivity.EXTRAS_KEY_VIDEO_URI, Uri.fromFile(video).toString())
                .putExtra(ValidatingActivity.EXTRAS_KEY_AS_ANSWER, asAnswer);
        return Robolectric.buildActivity(ValidatingActivity.class, intent).setup();
    }

    /**
     * Unchecking the toggle marks the system's answer as wrong. This shows the pattern field and
     * makes answer_is_correct false in the annotation.
     */
    private static void submit(Activity activity, String pattern) {
        ((ToggleButton) activity.findViewById(R.id.toggleButton_AnswerIsRight)).setChecked(false);
        ((EditText) activity.findViewById(R.id.editText_pattern)).setText(pattern);
        activity.findViewById(R.id.fab).performClick();
    }

    /** Lets the uploads run until none is left in the bucket. */
    private static void awaitUploads() throws InterruptedException {
        // Idling the main looper is required: the stub removes a finished task from its active
        // list only in a runnable posted there. That runnable also runs the success listeners
        // right after the removal, so an upload started from a success callback keeps the list
        // non-empty between steps. The cap is about 1000 × 5 ms, roughly five seconds.
        for (int i = 0; i < 1000 && !FirebaseStorage.getInstance().getReference().getActiveUploadTasks().isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private byte[] stored(String name) throws Exception {
        return Files.readAllBytes(new File(bucket, name).toPath());
    }

    private static JSONObject summary(Activity activity) throws Exception {
        // Checking RESULT_OK first turns a cancelled or unfinished screen into a clear failure
        // rather than a null result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(ValidatingActivity.EXTRAS_KEY_SUMMARY));
    }

    private static void assertVerdict(Activity activity, int color, String text) {
        // The app bar and the toolbar must both carry the verdict color as a ColorDrawable; any
        // other background type fails the cast.
        int expected = activity.getResources().getColor(color);
        assertEquals(expected, ((ColorDrawable) activity.findViewById(R.id.app_bar).getBackground()).getColor());
        assertEquals(expected, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(text, ((TextView) activity.findViewById(R.id.textView_SystemResult)).getText().toString());
    }

    @Test
    public void verdictIsGreenAndAliveAboveOneHalfElseRedAndFake() {
        Activity alive = start(image, ALIVE).get();
        assertVerdict(alive, R.color.green_result, alive.getString(R.string.human_is_alive, 0.9));
        Activity fake = start(image, "{\"probability\": 0.5}").get();
        assertVerdict(fake, R.color.red_result, fake.getString(R.string.human_is_fake, 0.5));
    }

    @Test
    public void unreadableImageOrAnswerThatIsNotJsonCancels() {
        // There are two bad launches: an image file that does not exist, and an answer that is not
        // JSON. Each must end the screen with RESULT_CANCELED.
        for (Activity activity : new Activity[] {
                start(new File(folder.getRoot(), "missing.jpg"), ALIVE).get(), start(image, "not json").get()}) {
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void patternFieldShowsOnlyWhenTheAnswerIsMarkedWrong() {
        Activity activity = start(image, ALIVE).get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButton_AnswerIsRight);
        // The sequence true, false, true checks both directions, including that a right answer
        // hides the fields as INVISIBLE rather than GONE.
        for (boolean right : new boolean[] {true, false, true}) {
            toggle.setChecked(right);
            int visibility = right ? View.INVISIBLE : View.VISIBLE;
            assertEquals(visibility, activity.findViewById(R.id.editText_pattern).getVisibility());
            assertEquals(visibility, activity.findViewById(R.id.textView3).getVisibility());
        }
    }

    @Test
    public void submittedAnswerComesBackInTheNextScreen() {
        Activity first = start(image, ALIVE).get();
        int[] boxes = {R.id.checkBox_Beard, R.id.checkBox_Mustache, R.id.checkBox_longHair,
                R.id.checkBox_sunglasses, R.id.checkBox_glasses, R.id.checkBox_cloth, R.id.checkBox_headwear};
        ((Spinner) first.findViewById(R.id.spinner_sex)).setSelection(1);
        ((Spinner) first.findViewById(R.id.spinner_attackType)).setSelection(3);
        // Stepping by 2 checks indices 0, 2, 4 and 6 (beard, long hair, glasses, headwear) and
        // leaves the other three unchecked, so the next screen must restore each box individually.
        for (int i = 0; i < boxes.length; i += 2) {
            ((CheckBox) first.findViewById(boxes[i])).setChecked(true);
        }
        // The uploads are not awaited, so the second launch must already see the chosen sex,
        // attack type and boxes.
        first.findViewById(R.id.fab).performClick();

        Activity next = start(image, ALIVE).get();
        assertEquals(1, ((Spinner) next.findViewById(R.id.spinner_sex)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) next.findViewById(R.id.spinner_attackType)).getSelectedItemPosition());
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(i % 2 == 0, ((CheckBox) next.findViewById(boxes[i])).isChecked());
        }
    }

    @Test
    public void submitUploadsImageAnnotationAndVideoThenFinishesOk() throws Exception {
        Activity activity = start(image, ALIVE).get();
        submit(activity, "glare");
        awaitUploads();

        JSONObject annotation = new JSONObject(new String(stored("img_01.json"), UTF_8));
        // Comparing toString output means the stored annotation and the returned summary must
        // match key for key, in the same order.
        assertEquals(summary(activity).toString(), annotation.toString());
        assertEquals(0.9, annotation.getJSONObject("ASAnswer").getDouble("probability"), 0);
        assertEquals("clip.mp4", annotation.getString("VideoName"));
        assertFalse(annotation.getBoolean("answer_is_correct"));
        assertEquals("glare", annotation.getString("pattern"));
        assertEquals(EMAIL, annotation.getString("email"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), stored("img_01.v2.jpg"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored("clip.mp4"));

        // The last dialog still says uploading_video at 100, which shows the video upload reported
        // full progress.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.uploading_video), shadowOf(dialog).getMessage().toString());
        assertEquals(100, dialog.getProgress());
    }

    @Test
    public void failedAnnotationOrVideoUploadStopsTheChainAndSaysSo() throws Exception {
        // Without the video file, putFile's stream fails to open, so the video upload fails.
        assertTrue(video.delete());
        // A subdirectory makes img_01.json a directory, so the stub cannot open it for writing.
        // The first shot therefore fails at the annotation, while img_02 writes its annotation and
        // then fails at the video.
        assertTrue(new File(bucket, "img_01.json/taken").mkdirs());
        File second = new File(folder.getRoot(), "img_02.jpg");
        Files.copy(image.toPath(), second.toPath());
        File[] shots = {image, second}; // the annotation fails, then the video
        for (int i = 0; i < shots.length; i++) {
            Activity activity = start(shots[i], ALIVE).get();
            submit(activity, "glare");
            awaitUploads();
            assertFalse(activity.isFinishing());
            // Each failed round adds exactly one toast and leaves the screen open.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.something_went_wrong)));
        }
        assertTrue(new File(bucket, "img_02.json").isFile());
        // The stub deletes the target after a failed copy, so no partial clip remains.
        assertFalse(new File(bucket, "clip.mp4").exists());
    }

    @Test
    public void screenRecreatedDuringUploadsFinishesTheChain() throws Exception {
        ActivityController<ValidatingActivity> controller = start(image, ALIVE);
        Activity old = controller.get();
        submit(old, "glare");
        // Recreating mid-upload destroys the old activity. The chain must still complete, and the
        // new instance must set the result.
        controller.recreate();
        awaitUploads();

        JSONObject summary = summary(controller.get());
        assertEquals("glare", summary.getString("pattern"));
        assertEquals(EMAIL, summary.getString("email"));
        assertEquals(summary.toString(), new JSONObject(new String(stored("img_01.json"), UTF_8)).toString());
        assertFalse(old.isFinishing());
    }
}
