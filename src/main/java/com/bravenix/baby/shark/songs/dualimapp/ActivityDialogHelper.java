/*
 * Base for one-shot background jobs that hand a single Object result to a listener. Subclasses
 * supply only doInBackground and the parameter type.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.os.AsyncTask;

/**
 * A background lookup behind an activity's dialog. The result of doInBackground goes to the
 * listener on the main thread; a cancelled task never reports and drops the listener.
 */
public abstract class ActivityDialogHelper<Params> extends AsyncTask<Params, Void, Object> {
    /**
     * Set once in the constructor and cleared on cancel, after which no result can reach it.
     */
    private ActivityDialogHelperListener listener;

    public ActivityDialogHelper(ActivityDialogHelperListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled() && this.listener != null) {
            this.listener.handleResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        this.listener = null;
    }

    public interface ActivityDialogHelperListener {
        void handleResult(Object result);
    }
}
