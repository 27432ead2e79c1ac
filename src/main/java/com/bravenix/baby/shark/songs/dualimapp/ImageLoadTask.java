/*
 * Built on the main thread with the target view and path, the task opens and decodes the asset in
 * doInBackground and closes the stream on every path. A missing or undecodable file gives null,
 * and onPostExecute then does nothing, so a failed load leaves the view as it was. The view shows
 * the result only if its tag was set to the identical path string.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset image off the main thread, puts it in the BitmapCache and shows it in the
 * ImageView, but only while the view's tag is still that asset path (a recycled view may have
 * moved on to another image).
 */
final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak so a pending task does not keep alive a view whose screen is gone; get() may return
     * null by delivery time.
     */
    private final WeakReference<ImageView> viewRef;
    private final Context context;
    private final String assetPath;

    ImageLoadTask(ImageView view, String assetPath) {
        this.viewRef = new WeakReference<ImageView>(view);
        this.context = view.getContext().getApplicationContext();
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        // Cached before the tag check, so a decode whose view has since been reused still serves
        // the next request for that path.
        BitmapCache.getInstance(context).put(assetPath, drawable);
        ImageView view = viewRef.get();
        if (view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
