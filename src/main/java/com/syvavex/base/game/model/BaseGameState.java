package com.syvavex.base.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.SoundEngine.Category;
import com.syvavex.base.SoundEngine.Sound;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.ReconnectionTimer.TimerType;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClient.TableOpMode;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Shared base for a two-seat table game. It tracks turn, scores, clock, status text and
 * reconnection state, and turns incoming actions into dialogs and replies.
 */
public abstract class BaseGameState {
	
	/**
	 * The numeric value is not the seat index. Seats map by index elsewhere: seat 0 and
	 * score/player slot 0 are SOUTH, slot 1 is NORTH, while value is 2 for SOUTH and 1 for NORTH.
	 */
	public enum TableSide {
		SOUTH(2, "SOUTH"),
		NORTH(1, "NORTH");
		
		public final int value;
		public final String str;
		private TableSide(int value, String str) {
			this.value = value;
			this.str = str;
		}
		
		/**
		 * Returns null for any number other than 1 or 2.
		 */
		public static TableSide fromInt(int value) {
			for (int i = 0; i < values().length; i++) {
				TableSide side = values()[i];
				if(side.value == value)
					return side;
			}
			return null;
		} 
		
		/**
		 * Trims and ignores case, so " north " finds NORTH. A null argument throws
		 * NullPointerException, and an unmatched string returns null.
		 */
		public static TableSide fromString(String value) {
			value = value.trim();
			for (int i = 0; i < values().length; i++) {
				TableSide side = values()[i];
				if(side.str.compareToIgnoreCase(value) == 0)
					return side;
			}
			return null;
		} 
		
		/**
		 * @return other side
		 */
		public TableSide reverse() {
			// Anything that is not SOUTH maps to SOUTH, so reverse() is its own inverse for both
			// constants.
			if (this == SOUTH)
				return NORTH;
			else
				return SOUTH;
		}
		
	}
	
	 /**
	  * Numbers are matched by value, not ordinal, and have gaps (there is no 15). Converting an
	  * unlisted number gives null.
	  */
	 public enum Action {
			START(0),
			END(1),
			OFFER_DRAW(2),
			OFFER_TAKEBACK(3),
			DRAW(4),
			RESIGN(5),
			TAKEBACK(6),
			START_PRESSED(7),
			OFFER_ABORT(8),
			ABORT(9),
			OFFER_RESTART(10),
			RESTART(11),
			REFUSED(12),
			BREAK(13),
			CHECK_TIME(14),
			KNOCK(16),
			CONTINUE(17),
			REPEAT(18),
			OFFER_RESCUR(19),
			OFFER_RESDBL(20),
			REVIEW(21),
			TRNID(22),
			SKIP(50),
			DICE(51),
			DICE_FIRST(52),
			DOUBLE_OK(53),
			CONFIRM(54),
			GET_FIRST_MOVE(61),
			MELD(305),
			INIT(400),
			SCORE(401),
			NEXT(402),
			BOGUS(403);

			public final int value;

			private Action(int value) {
				this.value = value;
			}

			/**
			 * Returns null for unknown numbers. Switching on that null in onActionReceived throws
			 * NullPointerException, so callers must filter it first.
			 */
			public static Action fromInt(int value) {
				for (int i = 0; i < values().length; i++) {
					Action action = values()[i];
					if (action.value == value)
						return action;
				}
				return null;
			}
		}
	 
	 /**
	  * SKIP, DICE, DICE_FIRST, CONFIRM, GET_FIRST_MOVE and MELD share their numbers with the
	  * Action constants of the same name. Unlike the other enums, this one has no lookup by
	  * number.
	  */
	 public enum Command {
		INIT_TABLE(521),
		LOAD_DICE(522),
		LOAD_HISTORY(523),
		REPEAT_STATE(524),
		
		SKIP(50),
		DOUBLE_OK(526),
		DOUBLE_NOK(527),
		GET_DICE(528),
		GET_FIRST_DICE(529),
		SHOW_PRICE(530),
		RESCUR(531),
		RESDBL(532),
		LOAD_STATE(533),

		REPEAT_DICE(534),

		DICE(51),
		DICE_FIRST(52),
		CONFIRM(54),
		GET_FIRST_MOVE(61),

		FISH(601),
		MELD(305),
		OPEN(602),
		;
		
		public final int value;
		private Command(int value) {
			this.value = value;
		}
		
	}
	 
	public enum ScoresType{
        LAST(1),
        FULL(2),
        FULL_REV(3);

        public final int value;

        private ScoresType(int value) {
            this.value = value;
        }

        public static ScoresType fromInt(int value) {
            for (int i = 0; i < values().length; i++) {
            	ScoresType type = values()[i];
                if (type.value == value)
                    return type;
            }
            return null;
        }
    }
	 
	 
	
	/**
	 * Field initializers such as the handler and preferences run before this body. preferences
	 * calls getContext() during construction, so a subclass overriding getContext() would see its
	 * own fields still unset.
	 */
	public BaseGameState(BaseTable table) {
		this.table = table;
		currentTcpConnection = table.getTcpConnection();

		me = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getCurrentPlayer();
		// Any seat other than 1 becomes SOUTH, so mySide is never null after construction.
		mySide = me.getSeat(table) == 1 ? TableSide.NORTH : TableSide.SOUTH;
		clock = new Clock(this,table.getOpt().timePerMove);
		maxPoints = table.getOpt().maxPoints;
		statusMessage = null;
	}
	
	public BaseTable getTable() {
		return table;
	}
	
	protected Context getContext(){
		return BaseApplication.getInstance();
    }
	
	/**
	 * @return my current color
	 */
	public Color getMyColor() {
		return colorForSide(mySide);
	}
	
	/**
	 * @return whose turn is it now
	 */
	public Color getCurrentTurn() {
		return colorForSide(currentTurn);
	}
	
	/**
	 * @return player with specified color
	 */
	public Player getPlayer(Color color) {
	    // When mySide is null, the side is found by comparing against SOUTH's color. Any color
	    // that is not SOUTH's falls to NORTH.
	    TableSide side;

	    if(mySide == null) {
	        side = (colorForSide(TableSide.SOUTH) == color ? TableSide.SOUTH : TableSide.NORTH);
	    } else {
	        side = color == getMyColor() ? mySide : mySide.reverse();
	    }
	    
		// Player slot 0 is SOUTH and slot 1 is NORTH. This matches the score indices below.
		return table.getPlayer(side == TableSide.SOUTH ? 0 : 1);
	}
	
	/**
	 * @return current score for player with specified color
	 */
	public int getScore(Color color) {
		TableSide side;

        if(mySide == null) {
            side = (colorForSide(TableSide.SOUTH) == color ? TableSide.SOUTH : TableSide.NORTH);
        } else {
            side = color == getMyColor() ? mySide : mySide.reverse();
        }
        
        // score[0] is SOUTH and score[1] is NORTH.
        return score[(side == TableSide.SOUTH ? 0 : 1)];
	}
	
	public Clock getClock() {
		return clock;
	}
	
	
	protected void onMyTimeExpired() {
		Log.d("My time expired");
	}
	
	protected void setCurrentTurn(TableSide side) {
		setCurrentTurn(side, true);
	}
	
	/**
	 * Listeners hear of the turn change before the clock restarts, so a listener reading the clock
	 * still sees the previous side's timing.
	 */
	protected void setCurrentTurn(TableSide side, boolean startNewClock) {
		currentTurn = side;
		if (Log.LOG_ENABLED) {
			Log.d("Turn changed, it now " + side + "'s move (" + colorForSide(side) + ")");
		}
		for (OnGameStateChangedListener listener : listeners) {
			listener.onTurnChanged(colorForSide(currentTurn));
		}
		
		clock.startClock(colorForSide(side), startNewClock);
	}
	
	public String getStatusMessage(){
		return statusMessage;
	}
	
	protected void setStatusMessage(String statusMessage) {
		setStatusMessage(statusMessage, StatusLine.DEFAULT_TEXT_SIZE);
	}
		
	/**
	 * The stored message is replaced before listeners are told, so getStatusMessage() inside a
	 * listener returns the new text.
	 */
	protected void setStatusMessage(String statusMessage, float fontSize) {
		Log.d("New status message = "+statusMessage);
		
		this.statusMessage = statusMessage;
		for (OnStatusMessageChangedListener listener : statusListeners) {
			listener.onStatusMessageChanged(statusMessage, fontSize);
		}
		
	}
	
	public boolean isRematch() {
		return rematch;
	}
	
	/**
	 * @return true if you are just watching game
	 */
	public boolean imWatching() {
		return !me.isPlaying(table);
	}
	
	/**
	 * @return true if you are playing game
	 */
	public boolean imPlaying() {
		return me.isPlaying(table);
	}
	
	/**
	 * @return true if it is your move (false if either (it is not your move or if you are watching))
	 */
	public boolean isMyTurn() {
		if (imWatching()) return false;
		return currentTurn == mySide;		
	}
	
	public boolean isGameInProgress() {
		return gameInProgress;
	}
	
	/**
	 * rematch becomes true on both start and finish. onPlayerLeft clears it afterwards, so it must
	 * call this first.
	 */
	protected void setGameInProgress(boolean gameInProgress) { 
		this.gameInProgress = gameInProgress;
		rematch = true;
		if (Log.LOG_ENABLED) {
			if (gameInProgress) {
				Log.d("Game started");
			} else {
				Log.d("Game finished");
			}
		}
		
		if (gameInProgress) {
			if (imWatching()) {
				setStatusMessage("");
			} else {
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
			}
			
			for (OnGameStateChangedListener listener : listeners) {
				listener.onGameStarted();
			}
		}  else {
			if(imPlaying()) {
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". "
						+ getContext().getString(R.string.MB_PRESSNEWGAME));
			} else {
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));
			}
			
			// Sent only when a game ends, not when one starts.
			TCPClientHolder.getTCPClient(currentTcpConnection).sendFingerPid(me.getPid());
			
			for (OnGameStateChangedListener listener : listeners) {
				listener.onGameFinished();
			}
		}
			
	}
	
	public boolean isRoundInProgress() {
		return roundInProgress;
	}
	protected void setRoundInProgress(boolean roundInProgress) {
		this.roundInProgress = roundInProgress;
		if (Log.LOG_ENABLED) {
			if (roundInProgress) {
				Log.d("Round started");
			} else {
				Log.d("Round finished");
			}
		}
				
		if (roundInProgress) {
			for (OnGameStateChangedListener listener : listeners) {
				listener.onRoundStarted();
			}
		} else {
			for (OnGameStateChangedListener listener : listeners) {
				listener.onRoundFinished();
			}
		}
	}
	
	/**
	 * @return true if game is in progress, you are playing, it is your turn and moving is allowed
	 */
	public boolean canMove() {
		// All four conditions must hold. canMove is a separate flag that subclasses toggle within
		// the player's own turn.
		return gameInProgress && imPlaying() && mySide == currentTurn && canMove;
	}

	
	/**
	 * Moves game to correct state and set correct values using specified state string 
	 * (which is usually your previous state from previous session, f.e. before page reload).
	 * @param clientOffset number of seconds in which server's time is in current client in comparison to server's time
	 * @param messageOffset number of seconds to add to settings for given state, in case some time has passed
	 * @param state state string
	 */
	public abstract void loadGame(byte clientOffset, byte messageOffset, int[] timers, String state);
	
	/**
	 * Called whenever scores are received.
	 */

	public abstract void onScoresReceived(int deprecated, int[] values);

	/**
	 * Called when deal is received.
	 * @param playerId player who is dealt
	 * @param data deal data
	 */
	public abstract void onDealReceived(int playerId, String data);
	
	public void onMoveReceived(String moveData){
		
	}
	
	/**
	 * Any move from someone other than me counts as a sign the opponent is back, so the
	 * reconnection timer is dropped.
	 */
	public void onMoveReceived(Player player, String moveData) {
		if (player != null && player.getPid() != me.getPid()) {
			destroyReconnectionTimer();
		}
	}
	
	
	/**
	 * Called when action is received
	 * @param action Action that player players
	 * @param data additional data of action ( for example resign value etc. )
	 */
	public void onActionReceived(Player sender, Action action, byte[] data) {
		
		// Decodes with the platform default charset. The text is shown as-is in the resign dialog
		// below.
		String dataStr = new String(data); // save data in data string
		
		
		// Uses the seat index, not TableSide.value: seat 0 is SOUTH and any other seat is NORTH.
		TableSide side = (sender.getSeat(table) == 0) ? TableSide.SOUTH :  TableSide.NORTH;
		
		if (Log.LOG_ENABLED) {
			Log.d("Action recieved: " + action + " (data = " 
					+ dataStr + ", sender = " + side + ")");
		}
		
		// Any action from another player clears a pending reconnection wait before the action
		// itself is handled.
		if (sender.getPid() != me.getPid()) {
			destroyReconnectionTimer();
		}
		
		switch (action) {
        
		case START_PRESSED:
            if(sender.getPid() == me.getPid()) {                
                waitingForOpponentToStart = true;
                setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
            } else {
                // The notification is shown only when no activity is in front.
                if (BaseActivity.getCurrentActivity() == null) {
                    String msg = sender.getName() + getContext().getString(R.string._pressed_start_);
                    showNotification(msg);
                }
            }
            break;
		// setGameInProgress already sets a status message. The explicit call after it replaces
		// that message for every viewer.
		case START:
			setRoundInProgress(true);
			setGameInProgress(true);
			setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
			clock.startClock(colorForSide(side), true);
			setCurrentTurn(side);
			// Abort auto-reject is reset only when the subclass allows it. Resign auto-reject is
			// always reset at round start.
			if(resetAbortFlagEveryRound())
				autoRejectAborts = false;
			autoRejectResigns = false;
			break;
			
		case CONTINUE:
            if(sender.getPid() == me.getPid()){                
                String msg = getContext().getString(R.string.MB_WAITINGFOR) + " '" +
                             getContext().getString(R.string.MB_CONTINUE)  + "'";                
                setStatusMessage(msg);
            } else {
                if(isContinuePressed()) {
                    String msg = getContext().getString(R.string.please_wait);
                    setStatusMessage(msg);
                } else {
                    String msg = getContext().getString(R.string.MB_PRESS) + " "  + 
                                 "CONTINUE";
                    setStatusMessage(msg);
                }
            }
            break;
		
			
		case OFFER_RESTART:
			if (sender.getPid() != me.getPid()) {
				showNewGameDialog(sender);
			}
			break;
		// There is no break here, so REVIEW runs on into the END/BREAK steps. The condition below
		// is always true at this point.
		case REVIEW:
            destroyReconnectionTimer();
            
            if(action == Action.REVIEW) {
                String msg = "> " + getContext().getString(R.string.PLAY_REVIEW);
                TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
                        .showMessage(msg, table.getTid(), 0);
            } 
            // review also ends the game
		case END:
		case BREAK:
			destroyReconnectionTimer();
			setRoundInProgress(false);
			setGameInProgress(false);
			autoRejectAborts = false;
			autoRejectResigns = false;
			clock.stopClock();
			// Both scores drop to zero on every END, BREAK and REVIEW. Listeners are told after
			// the reset.
			score[0] = score[1] = 0;
			for (OnGameStateChangedListener listener : listeners) {
				listener.onScoreChanged();
			}
			break;
		case REFUSED:
			{
			    String msg = "> " + getContext().getString(R.string.PLAY_REFUSED);
			    TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
                        .showMessage(msg, table.getTid(), 0);
			    for (OnGameStateChangedListener listener : listeners) {
	                listener.onReject();
			    }
	            break;
			}	            		
		// My own abort offers echoed back are ignored. With "don't ask me" set, the offer is
		// refused at once with no dialog.
		case OFFER_ABORT:
			if (sender.getPid() != me.getPid()) {
				if (autoRejectAborts) {
					TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
				} else {
					MessageBuilder msb = new MessageBuilder();
					msb.setTitle(getContext().getString(R.string.MB_OPPREQ));
					msb.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), sender.getName()));
					
					msb.addOption(getContext().getString(R.string.no), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
						}
					});

					msb.addOption(getContext().getString(R.string.yes), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ABORT_OK, sender.getPid(), table.getTid());
						}
					});
					
					// Ticking the box does not answer this offer. It only makes later offers
					// auto-refused until the next END/BREAK, or until START when
					// resetAbortFlagEveryRound() is true.
					msb.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							autoRejectAborts = isChecked;
						}
					});
					
					// Dismissing the dialog counts as a refusal, the same as "no".
					msb.setCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, 
									sender.getPid(), table.getTid());
						}
					});
					
					Messenger.getInstance().postMessage(msb.create(), true);
				}
				
			}
			break;
		case OFFER_RESCUR:
		case OFFER_RESDBL:
			if(sender.getPid() != me.getPid()) {
	            // Shared by both resign offers. The "yes" branch picks the reply from the captured
	            // action.
	            if(autoRejectResigns) {
	                TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
	            } else {
	                MessageBuilder msb = new MessageBuilder();
	                msb.setTitle(getContext().getString(R.string.MB_OPPREQ));
	                String s = String.format(getContext().getString(R.string.MBG_RES_THIS), sender.getName(), dataStr);
	                msb.setMessage(s);

	                msb.addOption(getContext().getString(R.string.no), new OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, sender.getPid(), table.getTid());
	                    }
	                });

	                msb.addOption(getContext().getString(R.string.yes), new OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        TCPClient.PlayCommand cmd = (action == Action.OFFER_RESCUR ? TCPClient.PlayCommand.RESCUR_OK : TCPClient.PlayCommand.RESDBL_OK); //send cmd for resign or double
	                        TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(cmd, sender.getPid(), table.getTid());
	                    }
	                });
	                
	                msb.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        autoRejectResigns = isChecked;
	                    }
	                });
	                
	                msb.setCancelListener(new OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, 
	                                sender.getPid(), table.getTid());
	                    }
	                });
	                Messenger.getInstance().postMessage(msb.create(), true);
	            }
	        }
	        break;
		}
		
	}	

	/**
	 * Called when command is recieved or request has been denied. If command succeeded, 
	 * then implementation must make required meaningful actions in game logic. 
	 * Otherwise this function can show some message that contains the fact 
	 * that request has been denied and impact on game logic of that fact must be minimal.
	 * @param command command that was recieved
	 * @param side that is attached to command (e.g, who makes move, or whom is it reply)
	 * @param data additional data that is attached to command (e.g. scores data) 
	 */
	protected abstract boolean onCommandReceived(Command command, TableSide side, Object data);
	
	/**
	 * Updates status message for showing correct info.
	 * Implemented by any specific game state.
	 **/
	protected abstract void refreshStatusMessage();
	
	/**
	 * Specify whether reject of aborts should be reseted at the beginning of new round.
	 * 
	 * @return true, if abort rejects should be cleaned each round, false otherwise
	 */
	protected boolean resetAbortFlagEveryRound() {
		return true;
	}
	
	/**
	 * Specify whether you should remind opponent player that now it is his turn
	 * Default is TRUE
	 * @return true, if you can urge other player (and he can urge you), false otherwise
	 */
	protected boolean shouldUrgeOtherPlayer() {
		return true;
	}
	
	/**
	 * @return true, if "continue" is pressed by you, false otherwise
	 */
	protected abstract boolean isContinuePressed();
	
	/**
	 * Called whenever table options changed.
	 */
	protected abstract void onTableOptionsChanged();
	
	private static final long URGE_MESSAGE_TIMEOUT = 30000;
	
	protected BaseTable table;
	protected ReconnectionTimer reconnectionTimer;
	
	protected TableSide currentTurn;
	protected boolean roundInProgress;
	protected boolean gameInProgress;
	protected boolean canMove;
	protected int currentTcpConnection;
	
	/**
	 * full table score
	 */
	protected int[] score = new int[2];
	protected int maxPoints; //[max score for this game, set by table option]
	
	protected Player me;
	/**
	 * My seat
	 */
	protected TableSide mySide;
	/**
	 * Opponent's seat
	 */
	protected TableSide myOp;

	protected Handler mainLoopHandler = new Handler(Looper.getMainLooper());

	protected List<OnGameStateChangedListener> listeners = new LinkedList<OnGameStateChangedListener>();
	protected List<OnStatusMessageChangedListener> statusListeners = new LinkedList<OnStatusMessageChangedListener>();
	private boolean autoRejectAborts, autoRejectResigns;
		
	
	protected String statusMessage;
	protected Clock clock;
	
	protected boolean rematch;
	
	protected boolean waitingForOpponentToStart;
	
	private long lastUrge; // time of last user urge
	
	/**
	 * Fired 60 s after the exit dialog appears. It closes the exit-dialog state and may replay a
	 * deferred new-game offer.
	 */
	private Runnable reset = new Runnable() {
		@Override
		public void run() {
			onExitDialogDisappear(false);
		};
	};
	
	private boolean shouldShowNewGameDialog;
	private Player playerWhoProposedNewGame;
	private boolean showingExitDialog;
	
	/**
	 * Created during instance initialization from the application context, before the constructor
	 * body runs.
	 */
	protected SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	
	/**
	 * Called when you accept the opponent's request for new game
	 */
	protected void onRestartAccepted() {
		
	}
	/**
	 * Called when request for new game is refused by you
	 */
	protected void onRestartRefused() {
		
	}

	/**
	 * Called before the state is dropped: stops the clock, the reconnection timer and pending callbacks.
	 */
	public void onShutdown() {
		// The pending reset is removed too, so onExitDialogDisappear cannot fire on a state that
		// has been dropped.
		clock.stopClock();
		if (reconnectionTimer != null) {
			reconnectionTimer.stopTimer();
			reconnectionTimer = null;
		}
		mainLoopHandler.removeCallbacks(reset);
	}

	public ReconnectionTimer getReconnectionTimer() {
		return reconnectionTimer;
	}
	
	/**
	 * Creates reconnection timer if it does not exist and notifies listeners that the opponent lost connection
	 */
	protected void ensureReconnectionTimerExists() {
		// Listeners hear "lost connection" only when the timer is first created. Repeated calls
		// with a live timer notify nobody.
		if (reconnectionTimer == null) {
			reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid(), currentTcpConnection);
			for (OnGameStateChangedListener listener : listeners) {
				listener.onOpponentLostConnection();
			}
		}
	}
	
	/**
	 * Stops reconnection timer and destroys it once it is stopped.
	 */
	protected void destroyReconnectionTimer() {
		// The reference is cleared and "reconnected" is sent only if the timer reports itself
		// stopped after stopTimer(). Otherwise the timer stays.
		if (reconnectionTimer != null) {
			reconnectionTimer.stopTimer();
			if (reconnectionTimer.isStopped()) {
				reconnectionTimer = null;
				for (OnGameStateChangedListener listener : listeners) {
					listener.onOpponentReconnected();
				}
			}
		}
	}
	
	/**
	 * Same as above, but stops waiting only for the given player. The timer survives while others
	 * are still being waited for.
	 */
	protected void destroyReconnectionTimer(int pid) {
		if (reconnectionTimer != null) {
			reconnectionTimer.stopTimer(pid);
			if (reconnectionTimer.isStopped()) {
				reconnectionTimer = null;
				for (OnGameStateChangedListener listener : listeners) {
					listener.onOpponentReconnected();
				}
			}
		}
	}
	
	/**
	 * Called from network when reconnection info is received.
	 */
	public void onReconnectionReceived(DataProvider.GameCommand cmd, Player sender, int type) {
		DataProvider dp = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider();
		switch(cmd) {
		// The clock stops for players and watchers alike. It resumes on R_STOP or PM_WAIT.
		case POSTPONE:
			if (imPlaying()) {
								
				ensureReconnectionTimerExists();
				
				// The type must be set before startTimer so the countdown uses it.
				reconnectionTimer.setType(TimerType.fromValue(type));
				reconnectionTimer.startTimer(sender.getPid());
				SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			} else {
				dp.showMessage("> " + sender.getName()		+ getContext().getString(R.string._has_lost_connection_to_the_game_server_), table.getTid(), 0);		
			}
			
			clock.stopClock();
			break;
		case R_ENABLE:
			
			if (imPlaying()) { 
				ensureReconnectionTimerExists();
				reconnectionTimer.setReady(true);
				reconnectionTimer.stopTimer(sender.getPid());
				
				SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			}
			break;
		case R_WAIT:
			
			if (imPlaying()) {
				ensureReconnectionTimerExists();
				reconnectionTimer.setReady(true);
				// R_WAIT restarts the countdown for this sender: it stops it, then starts it
				// again.
				reconnectionTimer.stopTimer(sender.getPid());
				reconnectionTimer.startTimer(sender.getPid());
				
				SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			}
			break;
		case R_STOP:
				
			if (imPlaying()) { // some other player has returned
				destroyReconnectionTimer(sender.getPid());
				dp.showMessage("> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game), table.getTid(), 0);
			} else {
				dp.showMessage("> " + sender.getName() + getContext().getString(R.string._has_reconnected_to_the_game), table.getTid(), 0);
			}
			// Passing false resumes the current turn's clock instead of starting a fresh one.
			// PM_WAIT below passes true.
			clock.startClock(getCurrentTurn(), false);
			break;
		case PM_REQ:
				
			if (imPlaying()) {
				ensureReconnectionTimerExists();				
				reconnectionTimer.setReady(true);
				reconnectionTimer.setPm(true);
				reconnectionTimer.startTimer(sender.getPid());
				
				SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			}
			break;
		case PM_WAIT:
				
			if (imPlaying()) {
				destroyReconnectionTimer(sender.getPid());
				clock.startClock(getCurrentTurn(), true);
				
				SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			}
			break;
		// This is the only case that allows a null sender. The others call sender methods
		// directly.
		case PM_INFO:
			
			String message;
			if (sender != null) {
				message = sender.getName();
			} else {
				message = getContext().getString(R.string.opponent);
			}
			message += getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game);
			setStatusMessage(message);
			break;
		}
	}
	
	/**
	 * Called when urge message is received.
	 * If it is your turn, shows a reminder in the chat and, when the game table is not visible,
	 * posts a message at most once per <code>URGE_MESSAGE_TIMEOUT</code>.
	 */
	public void onUrgeReceived() {
		if (isMyTurn()) {
			TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
						.showMessage("> " + getContext().getString(R.string.please_move_), table.getTid(), 0);
			SoundEngine.getInstance().playSound(Sound.INFO, Category.OPP_MOVE);
			// lastUrge starts at 0, so the first urge always passes. After that, at most one
			// posted message every 30000 ms (30 s), and only while the table is hidden.
			if (!SoundEngine.getInstance().isGameTableVisible() && lastUrge + URGE_MESSAGE_TIMEOUT < System.currentTimeMillis()) {
				lastUrge  = System.currentTimeMillis();
				MessageBuilder mb = new MessageBuilder();

				mb.setTitle(getContext().getString(R.string.please_move_));
				Messenger.getInstance().postMessage(mb.create(), true);
			}
		}		
	}
	
	/**
	 * Adds onGameStateChanged listener that listens to relative events.
	 * Listener will be added only if it hasn't been added earlier.
	 * @param listener Listener to add 
	 */
	public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
		// Duplicates are found with equals(). Listeners are iterated directly, so one that removes
		// itself from inside a callback causes ConcurrentModificationException.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removes listener from state.
	 * Use of this method is recommended to prevent leaking.
	 * @param listener
	 */
	public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
		listeners.remove(listener);
	}
	
	public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		if (!statusListeners.contains(listener))
			statusListeners.add(listener);
	}
	
	public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		statusListeners.remove(listener);
	}
	
	public void onExitDialogAppear() {
		showingExitDialog = true;
		// Each call posts another reset. removeCallbacks in onExitDialogDisappear clears all of
		// them at once.
		mainLoopHandler.postDelayed(reset, 60*1000);
	}
	
	public void onExitDialogDisappear(boolean keepDialog) {
		// Does nothing unless the exit dialog is marked as showing. This also stops the delayed
		// reset from acting twice.
		if (showingExitDialog) {
			mainLoopHandler.removeCallbacks(reset);
			showingExitDialog = false;
			// A deferred offer is replayed only if the proposer is still playing at this table.
			// Either way the deferral is cleared.
			if (!keepDialog && shouldShowNewGameDialog) {
				if (playerWhoProposedNewGame != null && playerWhoProposedNewGame.isPlaying(table)) {
					showNewGameDialog(playerWhoProposedNewGame);
				}
			}
			shouldShowNewGameDialog = false;
			playerWhoProposedNewGame = null;
		}
	}
	
	/**
	 * While the exit dialog is up, the offer is deferred. Only the latest proposer is kept.
	 */
	protected void showNewGameDialog(final Player player) {
		if(showingExitDialog) {
			shouldShowNewGameDialog = true;
			playerWhoProposedNewGame = player;
			return;
		}
		// The notification is extra. The dialog is still posted below.
		if (BaseActivity.getCurrentActivity() == null) { 
		    String msg = String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName());
		    showNotification(msg);
		}
			
		MessageBuilder msb = new MessageBuilder();
		msb.setTitle(getContext().getString(R.string.MB_OPPREQ));		
		msb.setMessage(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName()));
		msb.addOption(getContext().getString(R.string.no), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // If either seat is empty the reply is dropped, with no message sent and no
			    // refusal hook called.
			    if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
			        return; //player has left the table, no actions are needed
			    
				TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				// On my table, the owner sends BAR for the proposer. A non-owner sends BAR for
				// themselves.
				if (me.isMyTable(table)) {
					if (table.getOwner() != me.getPid()) {
						TCPClientHolder.getTCPClient(currentTcpConnection).sendTableOp(
								me.getPid(), table.getTid(), TableOpMode.BAR);
					} else {
						TCPClientHolder.getTCPClient(currentTcpConnection).sendTableOp(
								player.getPid(), table.getTid(), TableOpMode.BAR);
					}
				}
				onRestartRefused();
			}
		});
		msb.addOption(getContext().getString(R.string.yes), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
                    return; //player has left the table, no actions are needed
			    
				TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.RESTART_OK, player.getPid(), table.getTid());
				onRestartAccepted();
			}
		});
		// Cancelling does exactly what "no" does, including the BAR request and
		// onRestartRefused().
		msb.setCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
                    return; //player has left the table, no actions are needed
			    
				TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(TCPClient.PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				if (me.isMyTable(table)) {
					if (table.getOwner() != me.getPid()) {
						TCPClientHolder.getTCPClient(currentTcpConnection).sendTableOp(
								me.getPid(), table.getTid(), TableOpMode.BAR);
					} else {
						TCPClientHolder.getTCPClient(currentTcpConnection).sendTableOp(
								player.getPid(), table.getTid(), TableOpMode.BAR);
					}
				}
				onRestartRefused();
			}
		});

		Messenger.getInstance().postMessage(msb.create(), true);
	}
	
	protected abstract Color colorForSide(TableSide side);
	
	public int getCurrentTcpConnection() {
        return currentTcpConnection;
    }
	
	public void onPlayerJoined(Player player) {
        if (!table.isAllPlaying() || !imPlaying()) {
            setStatusMessage(getContext().getString(R.string.INVITE_PLAYER));
        } else {
            setStatusMessage(getContext().getString(R.string.PLAY_NO_START));
            if (BaseActivity.getCurrentActivity() == null && player != null
                    && me != null && player.getPid() != me.getPid()) { 
                String msg = player.getName() + getContext().getString(R.string._joined_your_table_);
                showNotification(msg);
            }
        }
	}

    /**
     * Order matters here: setGameInProgress(false) sets rematch to true and writes its own status.
     * Both are then overwritten below.
     */
    public void onPlayerLeft(Player player) {
        setRoundInProgress(false);
        setGameInProgress(false);
        if (imWatching()) {
            setStatusMessage("");
        } else {
            setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT) + " INVITE");
        }
        rematch = false;
    }
    
    protected void showNotification(String msg) {
    	    NotificationService.setNotificationText(BaseApplication.getInstance().getString(R.string.app_name), msg);
    }
    
    public void onGameDelayReceived(boolean allowed) {
    }
    
    /**
    * Enables or disables the UI element for starting a new game.
    * @param allowed true if new game is allowed to start.
    */
    public void onStartButtonVisibility(boolean allowed) {
    
    }
        
    public void onStartOpenGame() {
        
    }
    
    /**
    * Called when the opponent leaves the table.
    */
    public void opponentLeftTable() {
        waitingForOpponentToStart = false;    
    }

    
    public void onScoresReceived(String str) {
        
    }
    
  

}
