/*
 * Reads the tags of a track stored in the app's assets, off the main thread, through the
 * PendingTask base and its Listener. doInBackground takes one AssetFileDescriptor, takes charge of
 * it, and closes it in its finally block whatever the outcome.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset track's tags; StreamMetadata.empty() when it has none or cannot be read. */
public class AssetTagTask extends PendingTask<AssetFileDescriptor> {

    public AssetTagTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length bound the read to this asset's own stretch of the file
            // the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return StreamMetadata.fromTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // These run after the result has been chosen, and any exception here is swallowed, so
            // it never replaces the returned metadata.
            try {
                retriever.release();
                descriptor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
