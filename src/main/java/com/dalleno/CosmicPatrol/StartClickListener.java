/*
 * Click handler that finishes placement on the view, disables its controls, then has the
 * controller create the final layout.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class StartClickListener implements View.OnClickListener {
  final PlaceCtrlView view;

  StartClickListener(PlaceCtrlView pcv) {
    view = pcv;
  }

  @Override
  public final void onClick(View v) {
    if (Config.DEBUG_LOG) Log.d("PlaceCtrlView", "Ctrl <start>");
    // Nothing happens until a controller is set on the view.
    if (view.controller != null) {
      /* Finish placement */
      view.finishPlacement();
      /* Disable controls: */
      view.setControlsEnabled(false);
      /* Store board, return to parent: */
      view.controller.createLayout();
    }
  }
}
