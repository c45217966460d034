package com.dalleno.CosmicPatrol;

import android.content.Context;

import com.dalleno.board.Point2;

import java.util.Vector;

/**
 * Controller for the board setup screen.
 * 
 * 
 */
public final class SetupBoardController extends Board implements CellSelectListener, SetupListener {
  private BoardView boardView;
  private PlaceCtrlView placeCtrlView;
  /** Back link to parent activity for final dump. */
  private Context context;
  
  public SetupBoardController(Context ctx, GameSettings gs) {
    super(gs, 0);
    context = ctx;
    
    resetShips();
  }
  
  public final void bindViews(BoardView bView, PlaceCtrlView pcView) {
    boardView = bView;
    placeCtrlView = pcView;
    
    boardView.setListener(this);
    boardView.setBoard(this);
    
    placeCtrlView.setController(this);
  }

  /**
   * Cell selection is not handled by the setup controller.
   */
  @Override
  public final boolean selectCell(Point2 p) {
    return false;
  }
  
  /**
   * Place random blades
   */
  @Override
  public final boolean placeRandomly() {
    return super.placeRandomly();
  }
  
  /**
   * This throws before notifying anyone unless exactly 10 ships exist, each in state 1 and fitting
   * on the board. The count matches the 10 ships that GameSettings requires.
   */
  @Override
  public final void createLayout() {
    // The selection is applied first, so the checks below see the final placement.
    applySelection();
    
    //Ensure everything is OK
    if (ships.size() != fleetSize) {
      throw new RuntimeException("Finalizing board with invalid ship count.");
    }
    
    // Any single ship failing either check aborts the whole layout.
    for (Ship s : (Vector<Ship>) ships) {
      if (s.state != 1) {
        throw new RuntimeException("Finalizing board with invalid ships!");
      }
      if (!fitsOnBoard(s)) {
        throw new RuntimeException("Finalizing board with missplaced ships!");
      }
    }
    
    //Good, notify the others:
    notifyListeners();
    
    //Create dump and finish controller/ context...
    String dump = encodeBoard();
    if (context instanceof ActivitySetupBoard) ((ActivitySetupBoard)context).finishWithDump(dump);
    else ((ActSetupBoard)context).finishWithDump(dump);
  }

} //End-of: SetupBoardController
