/*
 * Drives the local player's side of a battle on Android: it turns board taps and control-bar
 * presses into shots and jumps, and turns state changes and opponent draws into view, sound,
 * vibration and status updates. setViews must run before any state change, and setRouter must
 * attach a router before taps have any effect. An opponent draw goes through resolveDraw, which
 * starts an own-board animation; OpHitListener posts its end back to onOpHitAnimationDone, which
 * advances the base logic once no animations remain. At the finish, endBattle folds the results
 * into the application's stats and profile and closes the activity after a delay.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.dalleno.board.AnimationEndListener;
import com.dalleno.board.Point2;
import com.dalleno.board.SoundManager;
import com.dalleno.bridge.EventSource;

public final class BattleUserLogic extends BattleLogicCore
	implements BattleControlCallbacks, CellSelectListener 
{
	/**
	 * Source of the player profile and of the cumulative GameResults that endBattle updates.
	 */
	private TheApplication application = null;

	private BoardView ownBoardView;
	private BoardView opBoardView;
	private BattleCtrlView battleCtrl;
	private BattleScoreboardView scoreboard;
	
	/**
	 * Screen position of the latest opponent shot; the same instance is passed to fillPosition and
	 * then to the animation on each draw.
	 */
	protected Point2 hitPoint = new Point2();
	protected Point2 firePoint = new Point2();
	private PlayerProfile userProfile;

	private TextView statusText = null;
	private Vibrator vibrator = null;
	private SoundManager soundManager;
	
	/**
	 * True between onJump and the next onRadar; while set, entering S_AWAIT_USER keeps the own
	 * board in view.
	 */
	private boolean jumpMode = false;
	/**
	 * Opponent-board cell index chosen by selectCell, or -1 for none; onFire shoots only when it
	 * is 0 or more.
	 */
	private int selectedCell = -1;
	/**
	 * Own-board animations started by resolveDraw and not yet reported finished; advanceAfterDraw
	 * waits for this to reach zero.
	 */
	private int pendingAnimations = 0;

	
	/**
	 * View fields start null. setViews must run before any state change, because recordStateTime
	 * uses the views without null checks.
	 */
	public BattleUserLogic(Activity activity, GameSettings settings) {
		super(settings, 0);
		ownBoardView = null;
		opBoardView = null;
		battleCtrl = null;
		scoreboard = null;
		userProfile = null;
		soundManager = null;
		application = (TheApplication) activity.getApplication();
		ownBoard.setLogPrefix("USER");
		opBoard.setLogPrefix("OP");
		logPrefix = "[USER] ";
		// Fetched once here and used by resolveDraw and onFire for hint vibrations.
		vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		this.activity = activity;
	}

	protected final void finalize() {
		if (DebugFlags.checkConsistency) {
			Log.d("BattleUserLogic", "finalize()");
		}
	}
	
	/**
	 * userProfile is set only while a router is attached. selectCell and onFire do nothing
	 * without it.
	 */
	public final void setRouter(EventSource eventSource) {
		// The base call stores the router first, because the branch below tests the resulting
		// router field.
		super.setRouter(eventSource);
		if (router != null) {
			// The opponent view's interactive flag follows animationsEnabled here only if the
			// views already exist; setViews covers the other order.
			userProfile = application.getProfile();
			if (opBoardView != null) {
				opBoardView.setInteractive(userProfile.animationsEnabled);
			}
		} else {
			userProfile = null;
		}
	}

	public final void setViews(
		BattleCtrlView ctrl, 
		BattleScoreboardView scores,
		BoardView ownView, 
		BoardView opView)
	{
		if (DebugFlags.logUserLogic) {
			Log.v("BattleUserLogic", "BattleUserLogic::setViews()");
			Log.v("BattleUserLogic", "  Ctrl: " + ctrl + 
				", visible: " + (ctrl.getVisibility() == View.VISIBLE));
			Log.v("BattleUserLogic", "  Ctrl: " + scores + 
				", visible: " + (scores.getVisibility() == View.VISIBLE));
			Log.v("BattleUserLogic", "  OwnBoardView: " + ownView + 
				", visible: " + (ownView.getVisibility() == View.VISIBLE) +
				", have board: " + ownBoard);
			Log.v("BattleUserLogic", "  OpBoardView:  " + opView + 
				", visible: " + (opView.getVisibility() == View.VISIBLE) +
				", have board: " + opBoard);
		}
		battleCtrl = ctrl;
		scoreboard = scores;
		ownBoardView = ownView;
		opBoardView = opView;
		// Both boards report taps to selectCell; all four views must be non-null, as they are used
		// directly.
		ownBoardView.setListener(this);
		opBoardView.setListener(this);
		ownBoardView.setMode(0);
		opBoardView.setMode(0);
		ownBoardView.setGridType(4);
		opBoardView.setGridType(8);	
	
		ownBoardView.setBoard(ownBoard);
		opBoardView.setBoard(opBoard);
	
		// Apply the "animation" setting. 
		if (userProfile != null) {
			opBoardView.setInteractive(userProfile.animationsEnabled);
		}
	}
		
	public final void setSoundManager(SoundManager manager) {
		soundManager = manager;
	}
	
	
	// Re-applies the profile setting to the opponent board view
	public final void refreshOpBoard() {
		if (opBoardView != null && userProfile != null) {
			opBoardView.setInteractive(userProfile.animationsEnabled);
		}
	}
	
	// --- CellSelectListener ------------------------------------------------
	public final boolean selectCell(Point2 point) {
		// Returns true only when a shootable cell was taken, whether it was fired at once or armed
		// for the fire button.
		boolean done = false;
		if (DebugFlags.checkConsistency) {
			Log.d("BattleUserLogic", "User[" + connectionId + "]select cell() @ " + point);
		}
		// state 2: the user has to make a draw
		if (state == BattleConstants.S_AWAIT_USER && userProfile != null) 
		{

       		// Any earlier selection is dropped first, so an invalid tap leaves nothing for onFire
       		// to shoot.
       		selectedCell = -1;
       		if (!opBoard.isInside(point)) {
       			// not on board
           		battleCtrl.setCanFire(false);
       		} else {
       			int fireIndex = opBoard.cellIndexOf(point);
       			// With nearTags == 1, isShootable ignores near-ship marks; otherwise cells next to
       			// a ship are refused.
       			if (!opBoard.cells[fireIndex].isShootable(gameSettings.nearTags == 1)) 
           		{
           			// already shot, blocked or near-ship-tag
           			battleCtrl.setCanFire(false);
           		} else {
           			// valid
           			selectedCell = fireIndex;
               		// onFire rechecks state, selection and profile, and sees the selectedCell just
               		// set.
               		if (userProfile.animationsEnabled) {
               			onFire();
               		} else {
               			// let the fire button trigger the shot
               			battleCtrl.setCanFire(true);
               		}
               		done = true;
       			}
       		}
		}
		return done;
	}
	
	// --- Process control ---------------------------------------------------
	protected final void reportError(int msgId) {
		endBattle(msgId, 5000);
		super.reportError(msgId);
	}
	
	protected final void onDisconnected() {
		// Disconnects in any other state, such as after the finish, are ignored.
		if (state == BattleConstants.S_AWAIT_USER || state == BattleConstants.S_AWAIT_OPPONENT || state == BattleConstants.S_GETTING_READY) {
			super.onDisconnected();
			if (statusText != null) {
				statusText.setText(R.string.BattleOpponentHasDisconnected);
			}
			endBattle(R.string.BattleOpponentHasDisconnected, 500);
		}
	}

	/**
	 * Gets the incoming state while `state` still holds the one being left, as the log shows; the
	 * base call comes last. The views are used without null checks.
	 */
	protected void recordStateTime(int newState) {
		if (DebugFlags.checkConsistency) {
			Log.d("BattleUserLogic", "[" + Integer.toString(connectionId) + ":user] state change: " + 
				BattleConstants.stateNames[state] + " -> " + BattleConstants.stateNames[newState]);
		}
		// Matches only the step out of S_GETTING_READY, so ship views and the scoreboard are built
		// once.
		if (state == BattleConstants.S_GETTING_READY && newState != BattleConstants.S_GETTING_READY) {
			// Leaving the wait for the opponent's board: prepare all views.
			ownBoardView.buildShipViews();
			opBoardView.buildShipViews();
			scoreboard.updateShips(ownBoard, opBoard);
			updateScoreboard();
		}
		if (newState == BattleConstants.S_GETTING_READY) {
			if (statusText != null) statusText.setText(R.string.BattleAwaitOpponentBoard);
		} else if (newState == BattleConstants.S_AWAIT_USER) {
			// Switches to the opponent board only if the own board is showing; in jump mode the
			// own board stays up so the jump can be placed.
			if (ownBoardView.getVisibility() == View.VISIBLE) {
				if (!jumpMode) toggleBoardView();
				opBoardView.redraw();
			}
			if (statusText != null) statusText.setText(R.string.BattleMakeYourDraw);
			opBoardView.setMode(2);
			battleCtrl.setRadarVisible(true);
		} else if (newState == BattleConstants.S_AWAIT_OPPONENT) {
			Runtime.getRuntime().gc();
			if (opBoardView.getVisibility() == View.VISIBLE) {
				toggleBoardView();
				ownBoardView.redraw();
			}
			if (statusText != null) statusText.setText(R.string.BattleAwaitOpponentsDraw);
		} else if (newState == BattleConstants.S_FATAL_ERROR) {
        	opBoardView.setVisibility(View.INVISIBLE);
        	ownBoardView.setVisibility(View.INVISIBLE);
			if (statusText != null) statusText.setText(R.string.BattleErr_fatal);
		}
		super.recordStateTime(newState);	
	}
	
	protected void onStateChanged() {
		super.onStateChanged();
		// state 4: game over
		if (state == BattleConstants.S_FINISHED) {
			if (statusText != null) statusText.setText(R.string.BattleGameOver);
	
			ownBoardView.setVisibility(View.INVISIBLE);
			opBoardView.clearSelection();
			opBoardView.setVisibility(View.VISIBLE);
			battleCtrl.setMode(8);
			battleCtrl.setRadarVisible(false);
			battleCtrl.setCanFire(false);
			battleCtrl.setConnectionVisible(false);
			// All own ships sunk means a loss; otherwise a win is reported.
			endBattle(
				ownBoard.allShipsSunk() ? R.string.BattleStr_lost : R.string.BattleStr_win, 
				5000
			);
		}
	}
	/**
	 * Package-visible because FinishActivityTask calls finish() on it.
	 */
	Activity activity;
	/**
	 * Shows the reason as a 1500 ms toast unless the id is 0, scores the game only in S_FINISHED,
	 * then sets RESULT_OK and posts FinishActivityTask after delayMs.
	 */
	private void endBattle(int reasonMsgId, int delayMs) {
		if (reasonMsgId != 0) {
			Notifier.showToastForDuration(activity, reasonMsgId, 1500);
		}
		
		if (state == BattleConstants.S_FINISHED) {
			PlayerProfile profile = application.getProfile();
			// merge game results with player profile
			ScoreTracker scoreTracker = opBoard.refreshStats();
			// 10 points per survivor: 3 survivors give 30, and with an accuracyBonus of 25 the
			// gameScore below is 55.
			int survivors = ownBoard.countFreePlacements();
			int bonusPoints = 10*survivors;
			if (DebugFlags.checkConsistency) {
				Log.d("BattleUserLogic", "+ survivor: " + survivors + ", bonus: " + bonusPoints);
			}
			
			GameResults gameStats = application.getStats();
			// The last argument is the win flag, true when every opponent ship is sunk.
			gameStats.merge(scoreTracker, survivors, bonusPoints, scoreTracker.accuracyBonus, opBoard.allShipsSunk());
			
			// game has ended, transfer game result and collectedPoints to account
			int gameScore = scoreTracker.accuracyBonus + bonusPoints;
			// The rank is sampled before addScore; rankIndex changes only when addScore raised it,
			// for example from 2 to 3.
			int rank = profile.rank;
			profile.addScore(scoreTracker, gameScore, opBoard.allShipsSunk(), gameSettings);
			if (rank < profile.rank) {
				gameStats.rankIndex = profile.rank;
			}
		}
		// finish() this activity, after a short delay
		activity.setResult(Activity.RESULT_OK, null);
		handler.postDelayed(new FinishActivityTask(this), delayMs);
	}

	/**
	 * Plays the opponent's pending draw on the own board; the draw is applied here, and the base
	 * logic advances only when the animation reports its end.
	 */
	protected void resolveDraw() {
		battleCtrl.setRadarVisible(false);
		if (ownBoardView.getVisibility() != View.VISIBLE) {
			toggleBoardView();
		}
		ownBoard.fillPosition(pendingDraw, hitPoint);
		// hitShip is read before applyPendingDraw; the status and vibration below call isSunk
		// after it, so they see the board with this shot applied.
		Ship hitShip = ownBoard.cells[pendingDraw].ship;
    	if (hitShip != null) {
       		ownBoardView.animateShipHit(hitPoint, opHitListener);
       		// Each started animation is counted; its OpHitListener callback counts it down.
       		++pendingAnimations;
       	} else {
       		ownBoardView.animateMiss(hitPoint, opHitListener);
       		++pendingAnimations;
       	}
    	if (soundManager != null && userProfile != null) {
    		if (hitShip != null) {
    			soundManager.playEffect(0, userProfile.sfxVolume);
    		} else {
    			soundManager.playEffect(1, userProfile.sfxVolume);
    		}
    	}
		// Apply the draw in the base logic
		super.applyPendingDraw();
		if (statusText != null) {
			if (hitShip != null) {
				statusText.setText((hitShip.isSunk()) ? 
					R.string.Battle_OpDestroyed : 
					R.string.Battle_OpHit
				);
			} else {
				statusText.setText(R.string.Battle_OpMissed);
			}
		}
		if (hitShip != null) {
			if (userProfile != null && userProfile.hintsEnabled) {
				if (hitShip.isSunk()) {
					vibrator.vibrate(300);
				} else {
					vibrator.vibrate(100);
				}
			}
			scoreboard.updateShips(ownBoard, null);
		} else {
			// missed
			final int jumpIndex = ownBoard.getClearShootIndex();
			if (jumpIndex != -1) {
				battleCtrl.setConnectionVisible(true);
			}
		}
	}

	protected void handleJump(String data) {
		super.handleJump(data);
		if (DebugFlags.toastJumps) {
			Toast.makeText(activity, "AI has send a jump msg:\n" + data, Toast.LENGTH_LONG).show();
		}
	}

	// Do we have any animations left?
	public final void onOpHitAnimationDone() {
		// The count never goes below zero; advanceAfterDraw runs whenever it is zero after this
		// step.
		if (pendingAnimations == 0) {
			Log.e("BattleUserLogic", "CB called, but hits are animated!?!");
		} else {
			--pendingAnimations;
		}
		if (DebugFlags.logUserLogic) {
			Log.d("BattleUserLogic", "[" + connectionId + "] op-hit animation done! " + pendingAnimations);
		}
		// All hits animated?
		if (pendingAnimations == 0) {
			super.advanceAfterDraw();
		}
	}

	public final boolean loadOwnBoard(String boardSummary) {
		if (!ownBoard.loadBoard(boardSummary)) {
			return false;
		} else {
			prepareGame();
			return true;
		}
	}
	
	public final boolean trySyncBoards() {
		boolean ok = false;
		if (!areBoardsInSync()) {
			Log.e("BattleUserLogic", "Boards out of sync!");
		} else {
			prepareGame();
			updateScoreboard();
			ok = true;
		}
		return ok;
	}

	// InteractionCallback
	public final void onJump() {
		// Ignored until setViews has run; the radar control shown here leads to onRadar, which
		// completes the jump.
		if (ownBoardView != null) {
			jumpMode = true;
			battleCtrl.setRadarVisible(true);
			ownBoardView.setMode(3);
			if (ownBoardView.getVisibility() != View.VISIBLE) {
				toggleBoardView();
			}
			Log.d("BattleUserLogic", "BattleUserLogic got 'jump' action!");
		}
	}

	/**
	 * The draw is sent before the local result is shown. A miss continues through userHitListener
	 * after its animation; a hit calls onUserHitAnimationDone at once and then updates the
	 * scoreboard, status, powerup icon and vibration.
	 */
	public final void onFire() {
		if (state == BattleConstants.S_AWAIT_USER && selectedCell >= 0 && userProfile != null) {
			if (DebugFlags.checkConsistency) {
				Log.d("BattleUserLogic", "fire received @ " + selectedCell);
			}
			opBoardView.clearTargeting();
			battleCtrl.setCanFire(false);
			battleCtrl.setConnectionVisible(false);
			sendDraw(selectedCell);
    		opBoard.fillPosition(selectedCell, firePoint);
    		
    		if (opBoard.cells[selectedCell].hasNoShip()) {
    			opBoardView.setMode(0);
    			if (statusText != null) statusText.setText(R.string.Battle_MeMissed);
    			opBoardView.animateMiss(firePoint, userHitListener);
    			if (soundManager != null) {
        			soundManager.playEffect(1, userProfile.sfxVolume);
        		}
    		} else {
    			// With no end listener the next line continues at once, so checkOpBoardState runs
    			// before the updates below.
    			opBoardView.animateShipHit(firePoint, null);
    			onUserHitAnimationDone();		// no animation, just continue
    			if (soundManager != null) {
        			soundManager.playEffect(0, userProfile.sfxVolume);
        		}
           		Ship opShip = opBoard.cells[selectedCell].ship;
        		// The ship list is refreshed only when the ship's state is 3; the vibration below
        		// uses the same test.
        		if (opShip.state == 3) {
					scoreboard.updateShips(null, opBoard);
				}
				if (statusText != null) {
					statusText.setText((opShip.isSunk()) ?
						R.string.Battle_MeDestroyed :
						R.string.Battle_MeHit
					);
				}
				updateScoreboard();
				// show the icon of an available powerup
				ScoreTracker scoreStats = opBoard.getStats();
				// At most one icon, by priority: seer (2), then lucky (1), then destroyer (3).
				if (scoreStats.stats.seerCount > 0) {
					opBoardView.showPowerupIcon(2);
				} else if (scoreStats.stats.luckyCount > 0) {
					opBoardView.showPowerupIcon(1);
				} else if (scoreStats.stats.destroyerCount > 0) {
					opBoardView.showPowerupIcon(3);
				}
				if (userProfile.hintsEnabled) {
					if (opShip.state == 3) {
						vibrator.vibrate(300);
					} else {
						vibrator.vibrate(100);
					}
				}
    		}
		}
	}
	
	/**
	 * Each display sums the tracker's value and its stats value: points 40 plus stats.points 15
	 * shows "55".
	 */
	private void updateScoreboard() {
		if (opBoard != null && battleCtrl != null) {		  
			ScoreTracker scoreStats = opBoard.getStats();
			String miniDisplay = "" + (scoreStats.points + scoreStats.stats.points);
			String statsDisplay = "" + (scoreStats.score + scoreStats.stats.score);
			scoreboard.setScores(miniDisplay, statsDisplay);
		}
	}
	
	/**
	 * Ends a pending jump, then always flips the visible board; the log line already needs
	 * ownBoardView.
	 */
	public final void onRadar() {
		// process jump from own board to op board
		Log.d("BattleUserLogic", "radar! jumpMode " + jumpMode + ", mode: " + ownBoardView.getMode());
		if (jumpMode) {
			jumpMode = false;
			ownBoardView.setMode(0);
			// Without a selection the jump is dropped; a failed applyJump shows a toast, and a
			// successful one sends its message if there is one.
			if (ownBoard.hasSelection()) {
				if (!ownBoard.applyJump()) {
					Notifier.showToast(activity, R.string.Battle_JumpDisturbed);
				} else {
					String jumpMessage = ownBoard.consumeJumpMessage();
					if (jumpMessage != null) { 
						sendJump(jumpMessage);
					}
				}
			}
		}
		toggleBoardView();
	}
	
	private void toggleBoardView() {
		// Decided only by the own view; afterwards exactly one board is visible, with control mode
		// 8 for the opponent board and 4 for the own board.
		if (ownBoardView.getVisibility() == View.VISIBLE) {
			opBoardView.setVisibility(View.VISIBLE);
			ownBoardView.setVisibility(View.INVISIBLE);
				battleCtrl.setMode(8);
		} else {
			opBoardView.setVisibility(View.INVISIBLE);
			ownBoardView.setVisibility(View.VISIBLE);
			battleCtrl.setMode(4);
		}
	}
	
	/**
	 * Both listeners post to handler, so the completion methods run on the handler's looper.
	 */
	AnimationEndListener opHitListener = new OpHitListener(this);

	AnimationEndListener userHitListener = new UserHitListener(this);
	public final void onUserHitAnimationDone() {
		if (DebugFlags.checkConsistency) {
			Log.d("BattleUserLogic", "[" + connectionId + "] user-hit animation done!");
		}
		checkOpBoardState();
	}
}
