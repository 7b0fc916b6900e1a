package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage, which no registry here serves: a small working replacement whose
 * bucket is the local folder that the system property {@code firebase.storage.dir} names.
 */
public class FirebaseStorage {

    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "storage")));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }

    /** Reads back the {@code gs://bucket/path} form that StorageReference.toString gives. */
    public StorageReference getReferenceFromUrl(String url) {
        String root = getReference().toString();
        if (!url.startsWith(root)) {
            throw new IllegalArgumentException("Not in bucket " + root + ": " + url);
        }
        return new StorageReference(bucket, url.substring(root.length()));
    }
}
