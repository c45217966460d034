/*
 * On a jump click, hides the connection display, marks the control active and shows the jump hint
 * text, then forwards to onJump. BattleRadarClick later clears that active flag and hides the text
 * again.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class BattleJumpClick implements View.OnClickListener {
    final BattleCtrlView ctrl;

    BattleJumpClick(BattleCtrlView ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public final void onClick(final View v) {
        ctrl.setConnectionVisible(false);
        ctrl.active = true;
        ctrl.scoreboardText.setText(R.string.tBtl_jumpHints);
        ctrl.scoreboardText.setVisibility(View.VISIBLE);

        if (DebugFlags.LOG) {
            Log.d("BattleCtrlView", "btn:jump!");
        }
        ctrl.callbacks.onJump();
    }
}
