/*
 * Lists the load, expand and save stages of a playlist manager with their outcomes, plus UNKNOWN.
 */
package com.mivorio.dev794332.app934587;

/**
 * What a playlist manager is doing or last did. Stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
