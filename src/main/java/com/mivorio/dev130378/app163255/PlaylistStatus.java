package com.mivorio.dev130378.app163255;

/**
 * What a station's playlist manager is doing or last did; it is kept in the manager's
 * preferences under its name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from the cache file within the age limit. */
	FRESH,
	/** The cache file is older than the age limit, so it was not used. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
