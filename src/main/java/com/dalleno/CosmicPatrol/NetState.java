package com.dalleno.CosmicPatrol;

/**
 * enum with states for the network setup.
 */
enum NetState {
    /**
     * Declaration order fixes ordinal values; reordering changes ordinal() and compareTo().
     */
    STATE_NET_OFF,

    STATE_LISTEN,

    STATE_CONNECTING,

    STATE_PLAY,

    NEXTSTATE_done
}
