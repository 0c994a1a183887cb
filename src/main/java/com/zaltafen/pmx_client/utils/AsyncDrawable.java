package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that an image view shows while a task loads its real bitmap; it remembers
 * that task, so a newer load into the same view can find and cancel it.
 */
public class AsyncDrawable<T extends AsyncTask<?, ?, ?>> extends BitmapDrawable {

    private final WeakReference<T> mWorkerTaskReference;

    public AsyncDrawable(Resources resources, Bitmap placeHolderBitmap, T workerTask) {
        super(resources, placeHolderBitmap);
        // Held weakly so the placeholder does not keep a finished or abandoned task alive;
        // getWorkerTask can then return null.
        mWorkerTaskReference = new WeakReference<T>(workerTask);
    }

    public T getWorkerTask() {
        return mWorkerTaskReference.get();
    }
}
