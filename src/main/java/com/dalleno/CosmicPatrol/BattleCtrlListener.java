/*
 * Binds a BattleCtrlView to the StateListener type; the class declares nothing beyond its
 * constructor.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.StateListener;

final class BattleCtrlListener implements StateListener {
    final BattleCtrlView ctrl;

    BattleCtrlListener(BattleCtrlView ctrl) {
        this.ctrl = ctrl;
    }
}
