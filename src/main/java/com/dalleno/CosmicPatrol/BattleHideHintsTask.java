/*
 * A Runnable that calls setConnectionVisible(false) on the battle control view when run.
 */
package com.dalleno.CosmicPatrol;

final class BattleHideHintsTask implements Runnable {
    final BattleCtrlView ctrl;

    BattleHideHintsTask(BattleCtrlView ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public final void run() {
        ctrl.setConnectionVisible(false);
    }
}
