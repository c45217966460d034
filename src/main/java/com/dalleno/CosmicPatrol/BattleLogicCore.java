package com.dalleno.CosmicPatrol;

import android.os.Handler;
import android.util.Log;

import com.dalleno.bridge.BridgeEndpoint;
import com.dalleno.bridge.EventSource;

import java.util.Random;

/**
 * The core battle logic.
 * 
 * Processes the messages exchanged with the opponent and switches the state.
 */
public abstract class BattleLogicCore {

    /**
     * Taken from the settings in the constructor, so both the logic and the settings use the same
     * generator.
     */
    protected Random random = null;

	/**
	 * To pause logic 
	 * this var is 0 if logic is running, if paused then contain the state we paused
	 */
	protected int pauseState = 0; 
	
	/**
	 * The current state of logic
	 */
	protected int state = BattleConstants.S_GETTING_READY;  
	
	/**
	 * The state chosen when the game starts
	 */
	protected int nextState = BattleConstants.S_AWAIT_USER; 
	
	protected int boardsReadyFlag = 0;

    /**
     * A prefix for log messages
     */
    protected String logPrefix = "unset";
		
	/**
	 * 
	 * Connection id to the router. 
	 * 0 is for "not connected"
	 */
	protected int connectionId = 0; 
	
	/**
	 * The opponent id in the router. 
	 * 0 is "not connected"
	 */
	protected int opponentId = 0; 

	/**
	 * 
	 * When the opponent dump is received, then store it here for further processing.
	 * 
	 * Set to null when processing finished.
	 * 
	 */
	protected String opponentDump = null; 
	
	/**
	 * Pending draw received from the opponent, applied to the own board.
	 */
	protected int pendingDraw = -1; 
	
	/**
	 * The received messages.
	 * They will be buffered here.
	 */
	protected PendingQueue messageQueue = new PendingQueue();
	
	/**
	 * The current game settings.
	 */
	protected GameSettings gameSettings = null;
	
	/**
	 * The error code, only valid if state is set to S_FATAL_ERROR
	 */
	protected int errorCode = 0;
	
	/**
	 * Timer to measure time to make a shoot
	 */
	protected long awaitUserTime = 0;

	/**
	 * Timer to measure time the opponent needs to shoot
	 */
	protected long awaitOpponentTime = 0;

	/**
	 * user & op clock start
	 */
    protected long awaitUserStart = 0;
    /**
     * The start timestamps are set on entering an await state; the elapsed time is added to the
     * matching total on leaving it.
     */
    protected long awaitOpponentStart = 0;

	/**
	 * The handler to the ui-thread from where this logic runs 
	 */
	protected android.os.Handler handler = null; 
	
	/**
	 * The own board contains playing state of own ships
	 */
	protected Board ownBoard; 
	
	/**
	 * The opponent board contains playing state of opponent ships
	 */
	protected Board opBoard;

    /**
     * The router to send and receive messages
     */
    protected EventSource router;
 
    /**
     * The listener attached to the router
     */
    BridgeEndpoint routerListener = new BattleRouterListener(this);

	/**
	 * Parses the next buffered message, called on the ui-thread.
	 */
	void parseMessage() {
		// Not null: each offered message posts exactly one parse task, so every poll here has an
		// entry waiting.
		QueueEntry queueEntry = messageQueue.poll(); // always there
		 
        if (Config.debug) Log.d(BattleConstants.tag, logPrefix + "[" + connectionId + "] parse msg! state:" + state + ", kind:" + queueEntry.first + ", msg:" + queueEntry.second);
	
		
		if(queueEntry.first.compareTo(BattleConstants.M_DRAW) == 0){
			
			String body = queueEntry.second;
			
			// op draws!
			if(Math.abs(ownBoard.turns - opBoard.turns) > 1){
				// The boards may be at most one turn apart; a bigger gap means the two sides
				// disagree about the game.
				throw new RuntimeException("Turn difference is too big! my:" + ownBoard.turns + ", op:" + opBoard.turns);
			}
			
			// A draw may arrive while we still wait for the user, so we switch to the opponent's
			// turn before applying it.
			if(state == BattleConstants.S_AWAIT_USER){
				if (Config.debug) Log.d(BattleConstants.tag, "Change state awaitUser to opponent");
				setState(BattleConstants.S_AWAIT_OPPONENT);
			} 
			
			if(state != BattleConstants.S_AWAIT_OPPONENT){
				Log.e(BattleConstants.tag, "Unexpected state on opDraw, state: " + state);
			}
			
			// Between draws pendingDraw is -1; applyPendingDraw resets it, so a second value here
			// means two draws were never applied.
			if(pendingDraw != -1){
				throw new RuntimeException("Got multiple draws from opponent -- should never happen!");
			}else{
				// Integer.decode also accepts hex and octal, e.g. "12" and "0x0C" both give 12; a
				// non-numeric body throws NumberFormatException.
				Integer decodedDraw = Integer.decode(body);
				
				// default is init with -1!
				pendingDraw = decodedDraw != null ? decodedDraw.intValue() : -1;
			}
			
			// A valid cell index is 0 to cellCount - 1.
			if(pendingDraw < 0 || pendingDraw >= ownBoard.cellCount){
				throw new RuntimeException("Got invalid draw from opponent:" + pendingDraw + " -- should never happen!");
			}else{
				resolveDraw(); // final processing 
			}

			
		}else if(queueEntry.first.compareTo(BattleConstants.M_PUSH_DUMP) == 0){
			// opponent sent its own board
			opponentDump = queueEntry.second;
			if(opponentDump != null){
                // With a complete opponent board we only check that the dump matches it; otherwise
                // the dump is loaded.
                if (opBoard.isFleetComplete()) {
                    // Compare to verify
                    if (!opBoard.isSameGame(opponentDump)) {
                        reportError(R.string.BattleErr_opBoardASync);
                    }
               if (state == BattleConstants.S_GETTING_READY) {
                       // still getting ready
                       prepareGame();
				}
			}else{
                    if (!opBoard.loadBoard(opponentDump)) {
                        reportError(R.string.BattleErr_opIncompatible); // failure
                    } else {
                        // success
                        opBoard.side = 1;
                        // A loaded board may already have all ships sunk, which ends the game
                        // without a start.
                        if (opBoard.allShipsSunk()) {
                            setState(BattleConstants.S_FINISHED); // done
                        } else {
                            prepareGame();
                        }
                    }

				}
			// Cleared after processing, as documented on the field.
			opponentDump  = null;
		} // else got none
		
		}else if(queueEntry.first.compareTo(BattleConstants.M_MODIRECT_PUSH_DUMP) == 0){
			// opponent sent our own board
			
			String body = queueEntry.second;

			if(!ownBoard.isFleetComplete()){
                // Our own board is taken from the opponent only while it is incomplete; a complete
                // board is kept as it is.
                if (!ownBoard.loadBoard(body)) {
                    // failed to interpret
                    reportError(R.string.Err_InterpretOwnDump);
                } else {
                    prepareGame();
                }
			}
			
		}else if(queueEntry.first.compareTo(BattleConstants.M_REQUEST_PERMA_DUMP) == 0){
			// opponent requests our board dump
            sendOwnDump();
		}else if(queueEntry.first.compareTo(BattleConstants.M_REQUEST_DUMP) == 0){
			// opponent requests the dump of its board as we know it
			if(connectionId != 0 && opponentId != 0) {
				// The answer is our view of the opponent's board, sent as M_MODIRECT_PUSH_DUMP so
				// the receiver loads it as its own board.
				if (opBoard.isFleetComplete()) {
					String dump = opBoard.encodeBoard();
					if (dump == null) {
						reportError(R.string.Err_SendBoardDump);
					} else {
						// send!
						router.sendMessage(routerListener, opponentId,
                                BattleConstants.M_MODIRECT_PUSH_DUMP, dump);
					}
				} // else -- we don't complete
			} // else not connected!

		}else if(queueEntry.first.compareTo(BattleConstants.M_JUMP) == 0){
			String body = queueEntry.second;
			
			handleJump(body);
		} else if (queueEntry.first.equals(BattleConstants.M_FATAL)) {
            Log.w(BattleConstants.tag, logPrefix + "[" + connectionId + "] got msg 'fatal error'! msg:" + queueEntry.second);
			
			// This error code is excluded in onStateChanged, so a received fatal is not sent back.
			reportError(R.string.BattleErr_opFatal);  
		} else {
            Log.e(BattleConstants.tag, logPrefix + "[" + connectionId + "]parsing invalid message! kind:" + queueEntry.first + ", msg:" + queueEntry.second);
		}
		
	}

	public BattleLogicCore(GameSettings settings, int ownSide) {
		super();
		this.gameSettings = settings;

        ownBoard = new Board(settings, ownSide);
        // Picks the other side: side 0 gives 1 and side 1 gives 0.
        opBoard = new Board(settings, (ownSide + 1) & 1);

        this.random = settings.random;
		
		// No router yet (connectionId is 0), so this state is stored in pauseState and applied by
		// resume.
		setState(BattleConstants.S_GETTING_READY);
		
		Thread currentThread = Thread.currentThread();
		
		if (Config.debug) Log.d(BattleConstants.tag, "constructor() from thread: " + currentThread.getId());
	} 


    /**
     * Only logs; no cleanup is done here.
     */
    @Override
    protected void finalize() throws Throwable {
        if (Config.debug) Log.d(BattleConstants.tag, "finalize");
    	
    	super.finalize();
    }


    /**
     * Installs a handler to this instance
     * 
     * Saves a reference to the handler of the UI thread.
     * Incoming router events are posted to this handler.
     */
	public final void setHandler(Handler handler){
        if (Config.debug) Log.d(BattleConstants.tag, "setupHandler() : " + handler);

		// Must be set before router events arrive, because the listener posts every event to this
		// handler.
		this.handler  = handler;
	}
	
	/**
	 * 
	 * Connects to the router, or pauses if the router is null.
	 */
	public void setRouter(EventSource router){
        if (Config.debug) Log.d(BattleConstants.tag, logPrefix + "setupRouter() : " + router);
		
		this.router = router;
		
		if(this.router == null){
			// With connectionId at 0, later setState calls are buffered until a router is
			// attached.
			this.connectionId = 0;
			pause(); // stop here
		}else{
			// A non-zero id means connected; resume then applies any buffered state.
			this.connectionId = router.registerComponent(routerListener);
			resume(); // resume now
		}
		
	}
	
	protected void reportError(int errorCode){
		this.errorCode = errorCode;
		setState(BattleConstants.S_FATAL_ERROR);
	}
	
	/**
	 * Pauses the logic by detaching from the router.
	 */
	public final void pause(){
        if (Config.debug) Log.d(BattleConstants.tag, "onPause");

		if(router != null){
			router.unregisterComponent(routerListener);
			// From here on setState buffers into pauseState instead of changing the state.
			connectionId = 0;
		}
	}
	
	/**
	 * resume the game
	 * if paused then restore the paused state
	 * if not paused, then nop
	 */
	public final void resume(){
		Log.i(BattleConstants.tag, logPrefix + "onResume, id: " + connectionId + ", pause state: " + pauseState);
		
        if (router != null && connectionId == 0) {
			connectionId = router.registerComponent(routerListener); // do connect if not connected
        }
		
        if (connectionId != 0 && pauseState != 0) {
            // restore state that was set while paused
            setState(pauseState);
            // setState alone does not check the boards, so getting ready also needs prepareGame to
            // start the game.
            if (pauseState == BattleConstants.S_GETTING_READY) prepareGame();

            pauseState = 0;
			// now in active mode 
		} // else -- not paused
		
	} 
	
	/**
	 * 
	 * @return the connection id to the router.
	 *         returns 0 if not connected to a router!
	 */
	public final int getConnectionId(){
		return connectionId;
	}
	
	/**
	 * @return own board
	 */
	public final Board getOwnBoard(){
		return ownBoard;
	}
	
	public final Board getOpBoard(){
		return opBoard;
	}
	
	/**
	 * 
	 * @return TRUE if the game is "in progress"
	 */
	public final boolean isInGame(){
		
		// Getting ready still counts as in game once any turn has been played, e.g. after a
		// reconnect.
		return ((state ==BattleConstants.S_AWAIT_OPPONENT)
			 || (state ==BattleConstants.S_AWAIT_USER)
			 || (state ==BattleConstants.S_GETTING_READY && (ownBoard.turns > 0 || (opBoard != null && opBoard.turns > 0))));
	}
	

    /**
     * Called when the opponent is connected
     */
	protected void onConnected(){
		// On connection we push our own board dump to the new opponent.
		sendOwnDump();
	}
	
	protected void onDisconnected(){
		// opponentId is already 0 here, so the await states cannot be entered until an opponent
		// connects again.
		setState(BattleConstants.S_GETTING_READY);
	}
	
	/**
	 * Applies the opponent's pending draw to the own board and advances the state
	 */
	protected void resolveDraw(){
		// Order matters: advanceAfterDraw reads the result of the shot just applied.
		applyPendingDraw();
		advanceAfterDraw();
	}

    /**
     * Apply the pending draw to the own board
     */
    protected final void applyPendingDraw(){
        ownBoard.shoot(pendingDraw);
        pendingDraw = -1;
    }

    protected final void advanceAfterDraw(){
        // After a hit the opponent draws again, so the state stays S_AWAIT_OPPONENT.
        if (ownBoard.allShipsSunk()) {
            // finish
            setState(BattleConstants.S_FINISHED);
        } else if (!ownBoard.lastShotHit()) {
            // it's user's turn
        setState(BattleConstants.S_AWAIT_USER);
        }
        // else opponent draws again
    }

    /**
     * Used after our own shot: a miss passes the turn and a hit keeps it.
     */
    protected final void checkOpBoardState(){
        if (opBoard.allShipsSunk()) {
            setState(BattleConstants.S_FINISHED);
        } else if (!opBoard.lastShotHit()) {
            setState(BattleConstants.S_AWAIT_OPPONENT);
        } else {
            setState(BattleConstants.S_AWAIT_USER);
        }
    }

    /**
     * Checks wether the game can be started (both boards ready!)
     * and start!
     */
    protected final void prepareGame(){
        boolean myBoardDone = ownBoard.isFleetComplete();
        boolean opBoardDone = opBoard.isFleetComplete();
        boolean bothDone = myBoardDone && opBoardDone;

        if (Config.debug) Log.d(BattleConstants.tag,
                logPrefix + "[" + connectionId + "] Getting ready (my,op): " + (myBoardDone ? "!" : "_") + (opBoardDone ? "!" : "_"));

        // In any other state this call only switches back to getting ready; the start needs a
        // later call.
        if (state != BattleConstants.S_GETTING_READY) {
            setState(BattleConstants.S_GETTING_READY);
        } else if (bothDone) {
            if (!ownBoard.isCompatible(opBoard)) {
                reportError(R.string.BattleErr_opIncompatible);
            } else {
                if (Config.debug) Log.i(BattleConstants.tag,
                        logPrefix + "[" + connectionId + "] gettingReady! turn my-board: " + ownBoard.turns + " op-board: " + opBoard.turns);

                // we start if both equal turns, we do start (awaitUser), else start our opponent
                // so this is done symmetric!
                if (ownBoard.turns >= opBoard.turns) {
                    nextState = BattleConstants.S_AWAIT_USER;
                } else {
                    nextState = BattleConstants.S_AWAIT_OPPONENT;
                }
                setState(nextState);
            }
        }
    }

	
	protected void handleJump(String jumpString){
		// Jumps are accepted only in mode one and only with a complete opponent board; anything
		// else throws.
		if (gameSettings.isModeOne()) {
			if (opBoard.isFleetComplete()) {
				opBoard.restoreJump(jumpString);
			} else {
				throw new RuntimeException("Got jump, but OpBoard not ready");
			}
		} else {
			throw new RuntimeException("Invalid game mode for jump");
		}
	}

    /**
     * Checks the integrity of the game.
     *
     * Some checks:
     *  1. check if both boards ready to start
     *  2. check turn counter difference
     *
     * @return TRUE if boards in a correct state to continue
     *         FALSE if not in a right state
     */
	protected final boolean areBoardsInSync(){

		if(!ownBoard.isFleetComplete() || !opBoard.isFleetComplete()){
			if (Config.debug) Log.d(BattleConstants.tag, "Board(s) not ready! own:" + ownBoard.isFleetComplete() + ", op:" + opBoard.isFleetComplete());

			return false;
		}
		int myTurn = ownBoard.turns;
		int opTurn = opBoard.turns;
		int diff = myTurn - opTurn;

		// boards may differ by one turn at most
		if(diff < -1 || diff > +1){
			Log.e(BattleConstants.tag, "Boards out of sync, turn-diff own-op: " + diff);
			
			return false;
		}
		
		return true;
	}
	
	
	protected final void sendJump(String jumpString){
		router.sendMessage(routerListener, opponentId, BattleConstants.M_JUMP, jumpString);
	}
	
	
	/**
	 * Change the logic state.
     * If not connected, the state is stored and applied on resume.
	 */
	protected final void setState(int newState){
		// While disconnected only the first requested state is kept; later ones are logged and
		// dropped until resume.
		if (connectionId == 0) {
			// currently no router -- remember the state and set it on resume
			if(this.pauseState != 0){
				// ignore -- already stored a state
				Log.e(BattleConstants.tag, logPrefix + "setState in freeze mode called!" + 
						", pause state: " + BattleConstants.stateNames[pauseState] +
						", new state: " + BattleConstants.stateNames[newState] + ". Ignore!");
				
			}else{
                if (Config.debug) Log.d(BattleConstants.tag, logPrefix + "pause on setState, with state: " + BattleConstants.stateNames[newState]);

				this.pauseState = newState;
			}
		} else {
    	
		if (newState == state) {
				if (Config.debug) Log.w(BattleConstants.tag, logPrefix + "[" + connectionId + "] set same state: " + BattleConstants.stateNames[newState]);
			}
    	// The await states need an opponent; S_FINISHED is final and also blocks a later fatal
    	// error.
    	if(opponentId == 0 && (newState == BattleConstants.S_AWAIT_OPPONENT || newState == BattleConstants.S_AWAIT_USER)){
    		Log.w(BattleConstants.tag, logPrefix + "deny state change to " + BattleConstants.stateNames[newState] + ", cause not connected!");
    	}else if(state == BattleConstants.S_FINISHED){
    			// ignore -- final
    		}else{
				// Must run before the assignment, because it compares against the old state.
				recordStateTime(newState);

    			state = newState;
    		// Runs after every accepted change; it sends only in the fatal state.
    		onStateChanged();
    		}
		}
	}

	/**
	 * E.g. entering S_AWAIT_USER at 10000 ms and leaving at 13500 ms adds 3500 to awaitUserTime.
	 */
	protected void recordStateTime(int newState) {
		if (newState != state) {
			if (newState == BattleConstants.S_AWAIT_USER) {
				// starting user clock
				awaitUserStart = System.currentTimeMillis();
			} else if (newState == BattleConstants.S_AWAIT_OPPONENT) {
				// starting opponent clock
				awaitOpponentStart = System.currentTimeMillis();
			}

			if (state == BattleConstants.S_AWAIT_USER && newState != state) {
				// add user clock
				awaitUserTime += System.currentTimeMillis() - awaitUserStart;
			} else if (state == BattleConstants.S_AWAIT_OPPONENT
					&& newState != state) {
				// add opponent clock
				awaitOpponentTime += System.currentTimeMillis()
						- awaitOpponentStart;
			}
		}
	}
	
	/**
	 * Called after a state change; notifies the opponent of a fatal error.
	 */
	protected void onStateChanged(){
    	// Requires both ids to be non-zero; an error caused by the opponent's own fatal message is
    	// not echoed.
    	if(state == BattleConstants.S_FATAL_ERROR 
    	&& connectionId != 0
    	&& opponentId != 0
    	&& errorCode != R.string.BattleErr_opFatal // don't loop
    	){
    		router.sendMessage(routerListener, opponentId, BattleConstants.M_FATAL, String.valueOf(errorCode));
    	}
    }
	
	/**
	 * Send the draw to the opponent
	 */
	protected final void sendDraw(int mapIndex){
        // Our view of the opponent board is marked before the draw is sent.
        opBoard.shoot(mapIndex);
		router.sendMessage(routerListener, opponentId, BattleConstants.M_DRAW, String.valueOf(mapIndex));
	}
	
	
	/**
	 * 
	 * @return TRUE if the request was sent
	 */
	protected final boolean requestDump(){
		
		// Short-circuit: router.send is reached only when both ids are non-zero; the "_" body
		// carries no data.
		return (connectionId != 0 && opponentId != 0 && router.sendMessage(routerListener, opponentId, BattleConstants.M_REQUEST_DUMP, "_"));
	} 
	
	/**
	 * Sends the own board dump to the opponent.
	 */
	private void sendOwnDump(){
    	// Does nothing when not connected or when our fleet is incomplete.
    	if(connectionId != 0 && opponentId != 0){
    		
			if(ownBoard.isFleetComplete()){
				String dump = ownBoard.encodeBoard();
				
				if(dump == null){
					reportError(R.string.Err_SendBoardDump);
				}else{
					// send!
					router.sendMessage(routerListener, opponentId, BattleConstants.M_PUSH_DUMP, dump);
				}
    		} // else -- we don't complete
    	} // else not connected!
	}

	
}
