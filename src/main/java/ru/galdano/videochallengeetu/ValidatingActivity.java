/*
 * Shows a preview image and the result passed in by the caller (a JSON object with a probability),
 * and lets the user fill in a form about the subject. Tapping the button writes the form into one
 * shared annotation object and saves a copy to preferences, so the next opening is prefilled. It
 * then uploads three objects to the Firebase Storage root, one after another: the image, the
 * annotation as JSON, then the video. Each step is started by `onSuccess` of the step before,
 * based on the content type of what just finished. The last step returns the annotation to the
 * caller as `RESULT_OK`. `annotation`, `mProgressDialog` and `currentMessage` are shared across
 * the steps and carried over when the screen is recreated.
 */
package ru.galdano.videochallengeetu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * The activity itself is the success, progress and failure listener for every upload, so a single
 * `onSuccess` must tell the steps apart.
 */
public class ValidatingActivity extends AppCompatActivity implements OnSuccessListener<UploadTask.TaskSnapshot>, OnProgressListener<UploadTask.TaskSnapshot>, OnFailureListener {

    /**
     * The caller passes the image and video URIs and the result JSON under these intent keys.
     * `EXTRAS_KEY_AS_ANSWER` and `EXTRAS_KEY_IMAGE_NAME` are also reused as keys inside the
     * annotation, and `EXTRAS_KEY_SUMMARY` carries the finished annotation back.
     */
    public static final String EXTRAS_KEY_VIDEO_URI = "VideoUri";
    public static final String EXTRAS_KEY_IMAGE_URI = "ImageUri";
    public static final String EXTRAS_KEY_IMAGE_NAME = "ImageName";
    public static final String EXTRAS_KEY_SUMMARY = "Summary";
    public static final String EXTRAS_KEY_AS_ANSWER = "ASAnswer";
    /**
     * A new dialog is built for each upload step and is shown only when that step reports
     * progress.
     */
    private ProgressDialog mProgressDialog = null;
    private StorageReference mStorageRef;

    /**
     * The dialog text for the current step, saved across recreation so a resumed upload shows the
     * right label.
     */
    private String currentMessage = "";

    private static final String PREF_KEY_ANSWER = "prev_answer";

    /**
     * Built in steps: `onCreate` stores the result and the image and video names, `prepareAnswer`
     * adds the form fields, and the chain uploads it and returns it as the summary.
     */
    private JSONObject annotation = null;
    private JSONObject asAnswer = null;
    Uri imageUri = null;
    Uri videoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validating);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The annotation is completed and saved before any upload starts. A `JSONException` there
        // cancels the whole screen instead of uploading partial data.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    prepareAnswer();
                    upload_results();
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeActivityWithError();
                }
            }
        });

        ToggleButton toggleButton = findViewById(R.id.toggleButton_AnswerIsRight);
        // The pattern field starts hidden, and only the toggle listener below shows it again (when
        // the toggle is off). The listener does not run for the starting state.
        findViewById(R.id.editText_pattern).setVisibility(View.INVISIBLE);
        findViewById(R.id.textView3).setVisibility(View.INVISIBLE);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    //правильный
                    findViewById(R.id.editText_pattern).setVisibility(View.INVISIBLE);
                    findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
                }
                else{
                    //неправильный ответ
                    findViewById(R.id.editText_pattern).setVisibility(View.VISIBLE);
                    findViewById(R.id.textView3).setVisibility(View.VISIBLE);
                }
            }
        });

        Spinner spinner_attack = findViewById(R.id.spinner_attackType);
        // Both spinners default to their first entry; `loadPreviousAnswer` may override them later
        // in `onCreate`.
        spinner_attack.setSelection(0);
        Spinner spinner_sex = findViewById(R.id.spinner_sex);

        spinner_sex.setSelection(0);
        Intent intent = getIntent();
        String asAnswerString = intent.getStringExtra(EXTRAS_KEY_AS_ANSWER);

        // These URIs are used both to read the preview and, through their last path segment, to
        // name the stored objects.
        imageUri = Uri.parse(intent.getStringExtra(EXTRAS_KEY_IMAGE_URI));
        videoUri = Uri.parse(intent.getStringExtra(EXTRAS_KEY_VIDEO_URI));

        try {
            // If the preview cannot be read, the screen closes as cancelled. The return stops the
            // rest of the setup, so `mStorageRef` stays null.
            setDataPreview(MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri));
        } catch (IOException e) {
            e.printStackTrace();
            closeActivityWithError();
            return;
        }

        try {
            // The passed result must parse and contain `probability`; otherwise the
            // `JSONException` below cancels the screen.
            asAnswer = new JSONObject(asAnswerString);
            annotation = new JSONObject();
            annotation.put(EXTRAS_KEY_AS_ANSWER, asAnswer);
            annotation.put(EXTRAS_KEY_IMAGE_NAME, imageUri.getLastPathSegment());
            annotation.put("VideoName", videoUri.getLastPathSegment());

            double prob = asAnswer.getDouble("probability");

            // The threshold is strict: a probability of exactly 0.5 takes the red "fake" branch,
            // while 0.51 turns the bars green. The value is also passed as a format argument to
            // the string.
            if (prob > 0.5) {
                findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.green_result));
                findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.green_result));

                TextView asa = findViewById(R.id.textView_SystemResult);
                asa.setText(getResources().getString(R.string.human_is_alive, prob));
            } else {
                findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.red_result));
                findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.red_result));

                TextView asa = findViewById(R.id.textView_SystemResult);
                asa.setText(getResources().getString(R.string.human_is_fake, prob));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            closeActivityWithError();
            return;
        }

        // Create a storage reference from our app
        mStorageRef = FirebaseStorage.getInstance().getReference();

        try {
            // A failure here is only logged. Fields are filled in order, so any set before the bad
            // key keep their prefilled values.
            loadPreviousAnswer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefills the form from the last annotation saved by `prepareAnswer`, so the key names must
     * match the ones written there. A missing key throws and stops at that field. The `{}` default
     * is never used because of the `contains` check.
     */
    private void loadPreviousAnswer() throws JSONException {
        SharedPreferences sharPref = getPreferences(MODE_PRIVATE);

        if (!sharPref.contains(PREF_KEY_ANSWER)) return;

        String stringAnswer = sharPref.getString(PREF_KEY_ANSWER, "{}");
        JSONObject prevAnswer = new JSONObject(stringAnswer);

        Spinner sex = findViewById(R.id.spinner_sex);
        sex.setSelection(prevAnswer.getInt("sex"));

        CheckBox checkBox;

        checkBox = findViewById(R.id.checkBox_Beard);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("beard"));

        checkBox = findViewById(R.id.checkBox_Mustache);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("mustache"));

        checkBox = findViewById(R.id.checkBox_longHair);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("longHair"));

        checkBox = findViewById(R.id.checkBox_sunglasses);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("sunglasses"));

        checkBox = findViewById(R.id.checkBox_glasses);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("glasses"));

        checkBox = findViewById(R.id.checkBox_cloth);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("cloth"));

        checkBox = findViewById(R.id.checkBox_headwear);
        checkBox.setChecked(prevAnswer.getJSONObject("features").getBoolean("headwear"));

        Spinner attackType = findViewById(R.id.spinner_attackType);
        attackType.setSelection(prevAnswer.getInt("attackType"));
    }


    /**
     * Writes the current form state into the shared annotation, overwriting the keys from any
     * earlier press, and returns that same object. Spinners are stored by position, so reordering
     * their entries changes what both saved and uploaded values mean.
     */
    private JSONObject prepareAnswer() throws JSONException {
        ToggleButton toggleButton = findViewById(R.id.toggleButton_AnswerIsRight);
        annotation.put("answer_is_correct", toggleButton.isChecked());

        Spinner sex = findViewById(R.id.spinner_sex);
        annotation.put("sex", sex.getSelectedItemPosition());

        CheckBox checkBox;

        JSONObject features = new JSONObject();

        checkBox = findViewById(R.id.checkBox_Beard);
        features.put("beard", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_Mustache);
        features.put("mustache", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_longHair);
        features.put("longHair", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_sunglasses);
        features.put("sunglasses", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_glasses);
        features.put("glasses", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_cloth);
        features.put("cloth", checkBox.isChecked());

        checkBox = findViewById(R.id.checkBox_headwear);
        features.put("headwear", checkBox.isChecked());

        annotation.put("features", features);

        Spinner attackType = findViewById(R.id.spinner_attackType);
        annotation.put("attackType", attackType.getSelectedItemPosition());

        EditText pattern = findViewById(R.id.editText_pattern);
        // Stored even while the field is hidden, so a previously typed pattern is sent along.
        annotation.put("pattern", pattern.getText().toString());

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        String user = firebaseAuth.getCurrentUser().getEmail();
        annotation.put("email", user);

        annotation.put("brand", Build.MANUFACTURER);
        annotation.put("model", Build.MODEL);

        // `commit` writes synchronously, so the prefill copy is on disk before the uploads begin,
        // even if they later fail.
        SharedPreferences sharPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edtr = sharPref.edit();

        edtr.putString(PREF_KEY_ANSWER, annotation.toString());
        edtr.commit();

        return annotation;
    }

    private void setDataPreview(Bitmap bitmap) {
        ImageView iv = findViewById(R.id.imageView2);
        iv.setImageBitmap(bitmap);
    }

    /**
     * Hands the original intent back with `RESULT_CANCELED` and closes the screen.
     */
    private void closeActivityWithError() {
        this.setResult(RESULT_CANCELED, getIntent());
        this.finish();
    }

    /**
     * Starts the chain with the image only; the annotation and video steps are triggered from
     * `onSuccess`.
     */
    private void upload_results() {
        Log.d(TAG, "upload_results");

        Log.d(TAG, "FirebaseStorage storage");

        Log.d(TAG, "StorageReference storageRef");

        Log.d(TAG, "upload_image");
        upload_image();
    }

    private void upload_image(){
        // The object is named after the image URI's last path segment and placed at the storage
        // root.
        StorageReference imageRef = mStorageRef.child(imageUri.getLastPathSegment());
        Log.d(TAG, "upload_file");

        // The dialog is configured here but not shown; `onProgress` shows it on the first progress
        // event.
        mProgressDialog = new ProgressDialog(ValidatingActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        currentMessage = getResources().getString(R.string.uploading_image);

        upload_file(imageRef, imageUri);
    }

    private void upload_video(){
        StorageReference videoRef = mStorageRef.child(videoUri.getLastPathSegment());

        mProgressDialog = new ProgressDialog(ValidatingActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        currentMessage = getResources().getString(R.string.uploading_video);

        upload_file(videoRef, videoUri);
    }
    private void upload_annotation() throws JSONException {
        // Serialized with four-space indentation as UTF-8 bytes.
        byte[] b = annotation.toString(4).getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, "upload_annotation: " + annotation.toString(4).getBytes(StandardCharsets.UTF_8));
        // The name is the image name up to its first dot plus `.json`. For example, `img_01.jpg`
        // becomes `img_01.json`, and `a.b.jpg` becomes `a.json`.
        StorageReference annotationRef = mStorageRef.child(imageUri.getLastPathSegment().split("\\.")[0] + ".json");

        mProgressDialog = new ProgressDialog(ValidatingActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        // No progress listener is registered for this step, so its dialog is never shown. The
        // `application/json` content type set below is what `onSuccess` uses to move on to the
        // video.
        currentMessage = getResources().getString(R.string.uploading_annotation);
        // Upload the annotation as JSON next to the image
        UploadTask uploadTask = annotationRef.putBytes(b,
                new StorageMetadata.Builder()
                        .setContentType("application/json")
                        .build());

        // Listen for errors and completion of the upload.
        uploadTask.addOnFailureListener(this).addOnSuccessListener(this);
    }

    /**
     * Only success advances the chain; after a failed upload the form stays open to be sent again.
     */
    private void upload_file(StorageReference storageRef, Uri file){

        // Streams the file from the content URI. The three listener registrations below let
        // `onSuccess`, `onFailure` and `onProgress` drive the chain and the dialog.
        UploadTask uploadTask = storageRef.putFile(file);
        Log.d(TAG, "fileRef.putFile(file);");

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(this).addOnSuccessListener(this).addOnProgressListener(this);
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        // Handle successful uploads on complete
        mProgressDialog.dismiss();
        // Dispatches on the uploaded object's content type: `image` leads to the annotation,
        // `application` to the video, and `video` finishes. Any other type dismisses the dialog
        // and stops the chain without a result.
        String contentType = taskSnapshot.getMetadata().getContentType();
        Log.d(TAG, "Content type: " + contentType);

        if (contentType.startsWith("image")) {// uploaded image
            try {
                upload_annotation();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
            }
        } else if (contentType.startsWith("application")) {// uploaded annotation
            upload_video();
        } else if (contentType.startsWith("video")) {// uploaded video
            succeedFinish();
        }
    }

    /**
     * Shared by all three steps. Tapping the button again runs `prepareAnswer` and restarts the
     * chain from the image, not from the failed step.
     */
    @Override
    public void onFailure(@NonNull Exception exception) {
        Log.d(TAG, "upload failed", exception);
        mProgressDialog.dismiss();
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the full annotation as a string under `EXTRAS_KEY_SUMMARY` with `RESULT_OK`.
     */
    private void succeedFinish(){
        Intent intent = getIntent();
        intent.putExtra(EXTRAS_KEY_SUMMARY, annotation.toString());
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved if setup ended early and `mStorageRef` is null, so
        // `onRestoreInstanceState` then returns at its null check.
        if (mStorageRef != null) {
            outState.putString("reference", mStorageRef.toString());
            outState.putString("annotation", annotation.toString());
            outState.putString("message", currentMessage);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore reference to storage
        String stringRef = savedInstanceState.getString("reference");
        if (stringRef == null) {
            return;
        }

        // Find all UploadTasks under this StorageReference
        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(stringRef);
        // Without active tasks there is nothing to resume, and the freshly built screen stays as
        // it is.
        List<UploadTask> tasks = mStorageRef.getActiveUploadTasks();
        if (tasks.size() > 0) {
            // The upload in progress goes on with a dialog and the annotation that was submitted.
            mProgressDialog = new ProgressDialog(ValidatingActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            // `onCreate` has already run and rebuilt `annotation` from the intent. Replacing it
            // with the saved copy keeps the form fields the user submitted, and if parsing fails
            // the rebuilt one remains.
            currentMessage = savedInstanceState.getString("message");
            try {
                annotation = new JSONObject(savedInstanceState.getString("annotation"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reattach listeners to the running uploads
            for (UploadTask task : tasks) {
                // Success and progress use the overloads scoped to this activity, while failure
                // uses the plain overload, which `onDestroy` removes explicitly.
                task.addOnSuccessListener(this, this);
                task.addOnProgressListener(this, this);
                task.addOnFailureListener(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The uploads outlive the screen, so its listeners come off them here; a recreated screen
        // attaches its own.
        if (mStorageRef != null) {
            for (UploadTask task : mStorageRef.getActiveUploadTasks()) {
                task.removeOnSuccessListener(this);
                task.removeOnProgressListener(this);
                task.removeOnFailureListener(this);
            }
        }
    }

    @Override
    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        // Percent of bytes sent: 512 of 2048 gives 25.0, then 25. If both counts are 0, the double
        // division yields NaN, and the cast turns it into 0.
        double progress = (100.00 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
        mProgressDialog.setProgress((int) progress);
        // The message is refreshed on each event, so a dialog rebuilt after recreation picks up
        // the restored `currentMessage`.
        mProgressDialog.setMessage(currentMessage);
    }
}
