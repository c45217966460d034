/*
 * Runnable that runs performShutdown on its own thread for NetBridge.shutdown.
 */
package com.dalleno.bridge;

final class ShutdownTask implements Runnable {

    final NetBridge bridge;
    ShutdownTask(NetBridge nb) {
        bridge = nb;
    }

    @Override public final void run() {
        bridge.performShutdown();
    }
}
