package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

/**
 * A service that keeps cache statuses and reports their changes.
 */
public interface ServiceHandle {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
