package com.mivorio.dev844351.app978841;

/**
 * The download cache as the pages hold it; AudioCacheService implements it. The pages call no member
 * through this type.
 */
public interface AudioCacheApi {
}
