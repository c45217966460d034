/*
 * The router's own endpoint: fixed name, kind router and mask 1, with every callback ignored.
 * Because its mask is 1 it cannot be unregistered, and as the sender of router messages it is
 * skipped as their receiver.
 */
package com.dalleno.bridge;

final class RouterComponent implements BridgeEndpoint {
    final EventSource owner;

    RouterComponent(EventSource source) {
        owner = source;
    }

    @Override
    public void onComponentAdded(String compName, String compKind, int compId) {
        //  not implemented
    }

    @Override
    public void onComponentRemoved(int compId) {
        //  not implemented
    }

    @Override
    public void onMessage(int fromCompId, String msgKind, String msg) {
        //  not implemented
    }

    @Override
    public final String getName() {
        return "RouterSI";
    }

    @Override
    public final String getKind() {
        return "router";
    }

    @Override
    public final int getMask() {
        return 1;
    }
}
