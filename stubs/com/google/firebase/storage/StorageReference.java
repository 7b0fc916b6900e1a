package com.google.firebase.storage;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** Part of the Firebase Storage stand-in (see FirebaseStorage): an object path in the bucket. */
public class StorageReference {

    final File bucket;
    final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(bucket, path.isEmpty() ? name : path + "/" + name);
    }

    /** Uploads the file of a {@code file:} URI, typed by its extension. */
    public UploadTask putFile(Uri uri) {
        File file = new File(uri.getPath());
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                .build();
        return new UploadTask(this, () -> new FileInputStream(file), file.length(), metadata);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(this, () -> new ByteArrayInputStream(bytes), bytes.length, metadata);
    }

    /** The uploads to this object or below it that have not yet reported their end. */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        for (UploadTask task : UploadTask.ACTIVE) {
            StorageReference target = task.reference;
            if (target.bucket.equals(bucket) && (path.isEmpty() || target.path.equals(path)
                    || target.path.startsWith(path + "/"))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public String toString() {
        return "gs://" + bucket.getName() + "/" + path;
    }
}
