/*
 * Declares the listener AudioCacheMap.setState tells of an entry's new state.
 */
package com.zaldebex.ahmed.alagamy;

/**
 * Implemented by AudioCacheService.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        /**
         * Called only when the state differs; entries added by putJson report nothing.
         */
        void onStatusChanged(String fromUri, CacheItem.State state);
    }
}
