package com.google.firebase.storage;

/** Part of the Firebase Storage stand-in (see FirebaseStorage). */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
