/*
 * Each task begins copying as soon as it is built, on one shared daemon thread, so uploads finish
 * in the order they were created. A task stays in ACTIVE until its end is posted to the main
 * looper.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Part of the Firebase Storage stand-in (see FirebaseStorage): copies the source into the bucket on
 * a worker thread, and reports progress, then success or failure, to the listeners on the main
 * thread. A listener scoped to an activity is dropped once that activity is destroyed.
 */
public class UploadTask {

    /** Uploads that have not yet reported their end; touched on the main thread only. */
    static final List<UploadTask> ACTIVE = new ArrayList<>();

    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage-upload");
        thread.setDaemon(true);
        return thread;
    });

    final StorageReference reference;
    private final long total;
    private final StorageMetadata metadata;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<OnSuccessListener<? super TaskSnapshot>, Activity> successListeners = new LinkedHashMap<>();
    private final Map<OnProgressListener<? super TaskSnapshot>, Activity> progressListeners = new LinkedHashMap<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    UploadTask(StorageReference reference, Callable<InputStream> source, long total, StorageMetadata metadata) {
        this.reference = reference;
        this.total = total;
        this.metadata = metadata;
        ACTIVE.add(this);
        WORKER.execute(() -> {
            File target = new File(reference.bucket, reference.path);
            target.getParentFile().mkdirs();
            long sent = 0;
            try (InputStream in = source.call(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    TaskSnapshot progress = new TaskSnapshot(sent);
                    mainThread.post(() -> live(progressListeners).forEach(l -> l.onProgress(progress)));
                }
            } catch (Exception e) {
                target.delete();
                mainThread.post(() -> {
                    ACTIVE.remove(this);
                    new ArrayList<>(failureListeners).forEach(l -> l.onFailure(e));
                });
                return;
            }
            TaskSnapshot done = new TaskSnapshot(sent);
            // Listeners added after this runnable has run are never called here. A finished
            // Firebase task, by contrast, calls late listeners at once.
            mainThread.post(() -> {
                ACTIVE.remove(this);
                live(successListeners).forEach(l -> l.onSuccess(done));
            });
        });
    }

    private static <L> List<L> live(Map<L, Activity> listeners) {
        listeners.values().removeIf(activity -> activity != null && activity.isDestroyed());
        return new ArrayList<>(listeners.keySet());
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return addOnSuccessListener(null, listener);
    }

    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.put(listener, activity);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        return addOnProgressListener(null, listener);
    }

    public UploadTask addOnProgressListener(Activity activity, OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.put(listener, activity);
        return this;
    }

    public UploadTask removeOnFailureListener(OnFailureListener listener) {
        failureListeners.remove(listener);
        return this;
    }

    public UploadTask removeOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.remove(listener);
        return this;
    }

    public UploadTask removeOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.remove(listener);
        return this;
    }

    public class TaskSnapshot {

        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
