package com.obtato.bhs;

/**
 * How AudioService plays a track; extra.PLAYER_TYPE 0 = STREAM.
 */
public enum PlayerType {
    /**
     * Adding a constant before STREAM would change the ordinal extras carry.
     */
    STREAM
}
