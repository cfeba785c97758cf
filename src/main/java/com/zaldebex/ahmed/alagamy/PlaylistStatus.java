package com.zaldebex.ahmed.alagamy;

/**
 * Status of the playlist manager's last load, expand or save task; stored by name in its
 * preferences, so renaming a constant breaks a stored status.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
} // enum PlaylistStatus
