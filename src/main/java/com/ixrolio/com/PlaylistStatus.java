/*
 * Lists the states of loading, expanding and saving a playlist; saving alone has no cancelled
 * state.
 */
package com.ixrolio.com;

/**
 * The step the playlist manager is at, or how its last step ended.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
