package com.zaldebex.ahmed.alagamy;

public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloads are allowed whenever the cache directory can be written.
     */
    public static boolean isDownloadAllowed() {
        return StorageUtils.isStorageAvailable();
    }
}
