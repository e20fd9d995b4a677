package com.mivorio.dev844351.app978841;

/**
 * The stages of a playlist manager's work. The names are stored in preferences and sent in the
 * managers' broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * These names are stored and broadcast, so add new stages instead of renaming these.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
