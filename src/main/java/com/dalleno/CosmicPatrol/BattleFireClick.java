/*
 * Forwards a fire-button click to the control view's callbacks, logging it first when
 * DebugFlags.LOG is set. The clicked view itself is not inspected.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class BattleFireClick implements View.OnClickListener {
    final BattleCtrlView ctrl;

    BattleFireClick(BattleCtrlView ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public final void onClick(final View v) {
        if (DebugFlags.LOG) {
            Log.d("BattleCtrlView", "btn:fire!");
        }
        ctrl.callbacks.onFire();
    }
}
