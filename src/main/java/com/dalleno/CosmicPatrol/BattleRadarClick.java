/*
 * On a radar click, undoes the hint state that BattleJumpClick set, clearing active and hiding the
 * scoreboard text, but only while active is set. It then always forwards to onRadar.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class BattleRadarClick implements View.OnClickListener {
    final BattleCtrlView ctrl;

    BattleRadarClick(BattleCtrlView ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public final void onClick(final View v) {
        if (ctrl.active) {
            ctrl.active = false;
            ctrl.scoreboardText.setVisibility(View.INVISIBLE);
        }
        if (DebugFlags.LOG) {
            Log.d("BattleCtrlView", "btn:radar!");
        }
        ctrl.callbacks.onRadar();
    }
}
