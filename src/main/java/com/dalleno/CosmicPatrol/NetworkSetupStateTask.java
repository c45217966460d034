/*
 * Applies the state queued in the setup's nextState field when the task runs.
 */
package com.dalleno.CosmicPatrol;

final class NetworkSetupStateTask implements Runnable {
    
    final ActNetworkSetup setup;
    
    NetworkSetupStateTask(ActNetworkSetup outer) {
        setup = outer;
    }
    
    
    @Override
    public void run() {
        NetState pendingState = setup.nextState;
        // nextState is reset before changeState runs, so a state queued during changeState is kept
        // rather than overwritten.
        setup.nextState = NetState.NEXTSTATE_done;
        setup.changeState(pendingState);
    }
}
