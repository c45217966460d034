/*
 * Click handler that asks the placement view's controller to place all ships randomly.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class RandomShipsClickListener implements View.OnClickListener {
  final PlaceCtrlView view;

  RandomShipsClickListener(PlaceCtrlView pcv) {
    view = pcv;
  }

  @Override
  public final void onClick(View v) {
    if (Config.DEBUG_LOG) Log.d("PlaceCtrlView", "Ctrl <rnd>");
    
    // Clicks are ignored while the view has no controller bound.
    if (view.controller != null) {
      /* Random ships: */
      view.controller.placeRandomly();
    }
  }
}
