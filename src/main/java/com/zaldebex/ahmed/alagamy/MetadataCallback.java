package com.zaldebex.ahmed.alagamy;

/**
 * Gets a track's metadata, or null when it has none.
 */
interface MetadataCallback
{
	void onMetadata(TrackMetadata tm);
} // interface MetadataCallback
