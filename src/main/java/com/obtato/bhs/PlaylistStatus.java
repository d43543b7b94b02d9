package com.obtato.bhs;

/**
 * State of a screen's playlist file, kept by its playlist manager.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have a running, success, error and cancelled state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
