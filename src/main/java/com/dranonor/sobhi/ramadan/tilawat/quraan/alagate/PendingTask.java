package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.os.AsyncTask;

/**
 * A track info lookup. Its result goes to the listener on the main thread, unless the task was
 * cancelled first.
 */
public abstract class PendingTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        void onResult(StreamMetadata metadata);
    }

    private final Listener listener;

    PendingTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onResult(metadata);
    }
}
