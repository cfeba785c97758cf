package com.zaldebex.ahmed.alagamy;

/**
 * The tags of a track that the track info dialog shows besides its title.
 */
final class TrackMetadata
{
	String artist;
	String album;
	String year;
} // class TrackMetadata
