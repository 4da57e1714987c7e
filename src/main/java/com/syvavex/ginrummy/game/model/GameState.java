/*
 * Tracks the client-side view of a two-player gin rummy table: the four card piles, whose turn it
 * is, the selected melds, the scores and which drag gestures the UI may offer. Server input
 * arrives through loadGame for a full snapshot, onDealReceived for dealt and opened hands,
 * onMoveReceived for single card moves, onActionReceived for round events and onScoresReceived for
 * the score table. Local actions (sendMoveToServer, attachCardToMeld, knock, confirmShow) send to
 * the server and then apply the same move locally through onMoveReceived. Cards whose face is
 * unknown are held as placeholder Card instances that later moves remove or replace.
 * refreshStatusMessage runs after most changes and updates the pass and drag flags as well as the
 * status text, so calling it is part of the state flow, not just display.
 */
package com.syvavex.ginrummy.game.model;

import android.os.Handler;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.GinrummyApplication;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.model.Table;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The local player is treated as BLACK (getMyColor returns it unconditionally), so the black
 * fields and getBlackPlayerSide describe this client's seat and the red ones the opponent.
 */
public class GameState extends BaseGameState {
	/**
	 * Round states as numbered in the server's snapshot; loadGame matches them by val and restores
	 * the pass, move, knock and drag flags for each.
	 */
	public static enum GinState {
		STATE_MOVE_TAKE(0),
		STATE_MOVE_DROP(1),
		STATE_STOP(2),
		STATE_DROP(3),
		STATE_INIT(4),
		STATE_INIT_0(5),
		STATE_INIT_1(6),
		STATE_KNOCK(7),
		STATE_WATCH(8),
		STATE_MOVE_TAKE_2(9),
		STATE_MOVE_TAKE_CL(10),
		STATE_MOVE_TAKE_OP(11),
		STATE_MOVE_DROP_OP(12);
		
		public final int val;
		
		private GinState(int val) {
			this.val = val;
		}
		
		/**
		 * Linear search by val; an unknown number yields null, and the switch in loadGame then
		 * throws, which surfaces as its parse error.
		 */
		public static GinState fromVal(int val) {
			for (GinState gs : GinState.values())
				if (gs.val == val)
					return gs;
			return null;
		}
	}
	private static final int MOVE_DEAL = 2; // my dealt cards
	private static final int MOVE_OPEN = 4; // both hands opened
	private static final int BEST_MELD = -1; // no meld selected, the best one is used
	
	/**
	 * Each char is the pile code used in move strings, where the first character names the source
	 * pile and the second the destination.
	 */
	public static enum PileType {
		SOUTH_CARDS('S'),
		NORTH_CARDS('N'),
		CENTER_CARDS('C'),
		STOCK('P');

		public final char val;

		private PileType(char val) {
			this.val = val;
		}

		/**
		 * Returns null for a char that names no pile.
		 */
		public static PileType fromVal(char val) {
			for (PileType p : PileType.values()) {
				if (p.val == val)
					return p;
			}
			return null;
		}
	};

	/**
	 * Not stored anywhere; getPhase derives SHOW from both hands holding open cards.
	 */
	public static enum Phase {
		PLAY, SHOW
	};

	/**
	 * Posted 30 seconds after confirmShow. It only runs if no CONTINUE acknowledgement from me and
	 * no START removed it, and then asks the TCP client to reconnect while showConfirmed is still
	 * set; exceptions from the reconnect are swallowed.
	 */
	private Runnable continueCheck = new Runnable() {
		
		@Override
		public void run() {
			if (showConfirmed) { // still no response to continue
				try {
					TCPClientHolder.getTCPClient(currentTcpConnection).reconnect();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Built with the no-argument Handler constructor, so the GameState must be created on a thread
	 * with a Looper; it only schedules and cancels continueCheck.
	 */
	private Handler handler;

	/**
	 * Score snapshots are replaced as a whole because Scores is immutable; until the first TRNID,
	 * START_PRESSED, END or score message they are null, and getScore then reports 0.
	 */
	private Scores redPlayerScores;

	private Scores blackPlayerScores;

	private Player redPlayer;

	private Player blackPlayer;

	/**
	 * One Pile per PileType is created in the constructor; later code clears or refills these
	 * piles but never replaces the Pile objects, so references handed out by getPile stay valid.
	 */
	private HashMap<PileType, Pile> piles = new HashMap<PileType, Pile>();
	
	/**
	 * While set, a discard to the stock or center does not pass the turn, and the status shows a
	 * score confirmation prompt.
	 */
	private boolean waitingForScore;
	
	/**
	 * Set once by confirmShow and cleared on START; it gates continueCheck, shouldUrgeOtherPlayer
	 * and isContinuePressed.
	 */
	private boolean showConfirmed = false;
	
	/**
	 * Consumed by refreshStatusMessage: the first refresh on my turn that reaches the pass case
	 * shows the pass prompt and clears this flag.
	 */
	private boolean showPass = true; // has right to pass
	
	/**
	 * Set by each call of the four-argument onMoveReceived; loadGame and START reset it.
	 */
	private boolean moveMade = false;
	
	/**
	 * Deadwood limit passed to Meld.findMeldsLimit: 0 for GIN, 10 for MAX, the upcard's rank for
	 * OKL (an ace gives 0), or the number in loadGame's field 7.
	 */
	private int scoreToKnock = 10;
	
	private boolean myKnock = false; // set when I knocked
	
	private Meld myMeld; // current meld of my hand
	
	private Meld hisMeld; // current meld of the opponent's hand
	
	private int myMeldIndex = BEST_MELD; // index of meld selected for my knock
	
	private int hisMeldIndex = BEST_MELD; // index of meld selected for opp. knock
	
	/**
	 * Cleared once a meld index for my hand is known, through knock or a loaded meld; START and
	 * loadGame set it back to true.
	 */
	private boolean canDropCardsToOpponentsHand = false; // cards may be attached to opponent's melds
	
	private boolean passClicked = false;
	
	/**
	 * Both drag flags are also written by refreshStatusMessage, takeCard, putCard and passClicked;
	 * when both are off, canDragCardToCenter allows dropping a card on the center.
	 */
	private boolean canDragFromCenterCards = false; // allows dragging from center card heaps
	
	private boolean canDragFromDiscard = false; // allows dragging from discard stack
	
	/**
	 * Marks a drawn hand: set by loadGame when exactly 2 cards remain in the stock and no hand is
	 * open, or by an empty MOVE_OPEN deal.
	 */
	private boolean cardTakenWhenTwoCardsLeft = false;
	
	private Card lastOpenCard = null; // last card taken from the center into my hand
	/**
	 * Filled by checkMelds and cleared by undoKnock and START; a non-empty list makes
	 * knockAvailable true and switches the discard prompt to the knock prompt.
	 */
	private List<Card> knockCards = new LinkedList<Card>(); // cards available to knock
	
	private List<OnPositionListener> positionListeners = new LinkedList<OnPositionListener>();
	
	private List<OnScoreChangeListener> scoreListeners = new LinkedList<OnScoreChangeListener>();

	/**
	 * Chooses the black (local) seat: whichever of table seats 0 and 1 belongs to the current
	 * connection's player, falling back to seat 0 for a watcher. The stock then starts with 52
	 * placeholder cards and both melds start empty.
	 */
	public GameState(BaseTable table) {
		super(table);
		for (PileType p : PileType.values())
			piles.put(p, new Pile());
		
		// first player is dealer
		if (TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
				.getCurrentPlayer() != null
				&& table.getPlayer(0) != null
				&& TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
				.getCurrentPlayer().getPid() == table.getPlayer(0).getPid()) {
			blackPlayer = table.getPlayer(0);
			redPlayer = table.getPlayer(1);
		} else if (TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
				.getCurrentPlayer() != null
				&& table.getPlayer(1) != null
				&& TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
				.getCurrentPlayer().getPid() == table.getPlayer(1).getPid()) {
			blackPlayer = table.getPlayer(1);
			redPlayer = table.getPlayer(0);
		} else {
			blackPlayer = table.getPlayer(0);
			redPlayer = table.getPlayer(1);
		}
		
		// A game type without a case here keeps the field default of 10; OKL gets its limit later
		// from the upcard.
		switch(((Table)table).getGameType()) {
			case GIN: scoreToKnock = 0; break;
			case MAX: scoreToKnock = 10; break;
		} 

		List<Card> cards = new ArrayList<Card>(52);
		for (int i = 0; i < 52; i++) {
			cards.add(new Card());
		}
		piles.get(PileType.STOCK).replaceAll(cards);
		myMeld = new Meld();
		hisMeld = new Meld();
		handler = new Handler();
	}

	@Override
	public Table getTable() {
		return (Table) table;
	}

	public Player getNorthPlayer() {
		if (getRedPlayerSide() == TableSide.SOUTH)
			return getBlackPlayer();
		else
			return getRedPlayer();
	}

	public Player getSouthPlayer() {
		if (getRedPlayerSide() == TableSide.SOUTH)
			return getRedPlayer();
		else
			return getBlackPlayer();
	}

	public String getString(int id) {
		return BaseApplication.getInstance().getString(id);
	}

	/**
	 * False for watchers and in SHOW; canMove differs only in returning true in SHOW, so both
	 * players can still attach cards or continue.
	 */
	@Override
	public boolean isMyTurn() {
		if (!imPlaying())
			return false;
		else {
			if (getPhase() == Phase.PLAY) {
				return (currentTurn == this.getBlackPlayerSide());
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean canMove() {
		if (!imPlaying())
			return false;
		else {
			if (getPhase() == Phase.PLAY) {
				return (currentTurn == this.getBlackPlayerSide());
			} else {
				if (getPhase() == Phase.SHOW)
					return true;
				else
					return false;
			}
		}
	}

	public boolean isKnocking() {
		return (canMove() && knockCards.size() > 0);
	}
	
	/**
	 * A card may go to the center only while both drag flags are off, which takeCard sets; a null
	 * card is refused.
	 */
	public boolean canDragCardToCenter(Card card) {
		if (card == null)
			return false; // safety
		return (!canDragFromCenterCards && !canDragFromDiscard);
	}
	
	public Player getBlackPlayer() {
		return blackPlayer;
	}

	public Player getRedPlayer() {
		return redPlayer;
	}
	
	/**
	 * The black (local) player sits NORTH when it is the dealer, table seat 0, and SOUTH
	 * otherwise; the red side, the colour mapping and both hand-pile helpers are derived from
	 * this.
	 */
	private TableSide getBlackPlayerSide() {
		if (blackPlayer == getDealer())
			return TableSide.NORTH;
		else
			return TableSide.SOUTH;
	}

	private TableSide getRedPlayerSide() {
		return this.getBlackPlayerSide().reverse();
	}

	@Override
	protected Color colorForSide(TableSide side) {
		if (side == this.getBlackPlayerSide())
			return Color.BLACK;
		else
			return Color.WHITE;
	}

	@Override
	public Player getPlayer(Color color) {
		if (color == Color.BLACK)
			return blackPlayer;
		else
			return redPlayer;
	}

	@Override
	public int getScore(Color color) {
		if (color == Color.BLACK)
			return (blackPlayerScores != null ? blackPlayerScores.getScoresSum() : 0);
		else
			return (redPlayerScores != null ? redPlayerScores.getScoresSum() : 0);
	}

	/**
	 * Seat 0 is the dealer and seat 1 the pone, whichever of them is local.
	 */
	public Player getDealer() {
		return this.getTable().getPlayer(0);
	}

	public Player getPone() {
		return this.getTable().getPlayer(1);
	}

	@Override
	public Color getMyColor() {
		return Color.BLACK;
	}

	/**
	 * Picks the status text and font size from phase, turn, stock size and hand size; the cases
	 * are tested in order and the first match wins. On my turn in PLAY, and when the opponent
	 * holds more than 10 cards, it also updates the pass, move and drag flags, so a call can
	 * change what the UI permits. Outside a game in progress the message is empty.
	 */
	@Override
	protected void refreshStatusMessage() {
		String text = "";
		float size = 14;
		if (isGameInProgress()) {
			if (getPhase() == Phase.SHOW) {
				if (imWatching()) {
					text = "";
				} else {
					// In SHOW a player who may still attach cards sees either the gin message,
					// when the opponent's best meld is gin, or the attach prompt; otherwise the
					// continue prompt.
					if (this.canDropCardsToOpponentsHand()) {
						if (hisMeld.isGin(getHisPile().getCards()))
							text = getString(R.string.GIN_HAND);
						else
							text = getString(R.string.ATTACH_CARDS);
					} else {
						text = getString(R.string.CONTINUE);
					}
				}
			} else if (getPhase() == Phase.PLAY) {
				if (imWatching()) {
					Player playerToMove = getBlackPlayerSide() == currentTurn ? blackPlayer : redPlayer;
					text = String.format(getString(R.string.WAIT_WATCHER), playerToMove.getName());
				} else if (currentTurn == getBlackPlayerSide()) {
					if (this.waitingForScore) {
						text = getString(R.string.CONF_SC_GAME);
					} else if (getPile(PileType.STOCK).size() == 2 && this.getMyPile().size() == 10) {
						if (cardTakenWhenTwoCardsLeft) {
							text = getString(R.string.DRAWN_HAND);
							size = 11.0f;
						} else
							text = getString(R.string.TIE_GAME);
					} else if (showPass) {
						text = getString(R.string.PASS);
						showPass = false;
						canDragFromCenterCards = true;
						canDragFromDiscard = false;
					} else if (this.getMyPile().size() > 10) {
						if (knockCards.isEmpty())
							text = getString(R.string.DISCARD_CARD);
						else
							text = getString(R.string.KNOCK_CARD);
					} else if (!showPass && getPile(PileType.STOCK).size() == 31 && !moveMade) {
						text = getString(R.string.TAKE_CARD_FROM_CLOSED_STOCK);
						canDragFromCenterCards = false;
						canDragFromDiscard = true;
					} else {
						text = getString(R.string.TAKE_CARD);
						canDragFromCenterCards = true;
						canDragFromDiscard = true;
					} 
				} else {
					// On the opponent's turn, a hand of more than 10 on his side drops my pass
					// offer and sets moveMade.
					if (getPile(PileType.STOCK).size() == 2 && this.getMyPile().size() == 10 && cardTakenWhenTwoCardsLeft) {
						text = getString(R.string.DRAWN_HAND);
					} else if (waitingForScore) {
						text = getString(R.string.WCONF_SC);
					} else {
						text = getString(R.string.WAIT);
						if (getHisPile().size() > 10) {
							showPass = false;
							moveMade = true;
						}
					} 
				}
			}
		}
		setStatusMessage(text, size);
	}

	/**
	 * Turns both drag sources off, the state canDragCardToCenter requires.
	 */
	public void takeCard() {
		canDragFromDiscard = false;
		canDragFromCenterCards = false;
	}
	
	/**
	 * Turns both drag sources on, the opposite of takeCard.
	 */
	public void putCard() {
		canDragFromDiscard = true;
		canDragFromCenterCards = true;
	}
	
	@Override
	public void loadGame(byte status, byte turn, int[] scores, String stateData) {
		Log.i("Load game: status: " + status + ", turn: " + turn
				+ ", moves: " + stateData);
		// reset
		mySide = null;
		myOp = null;
		blackPlayer = null;
		redPlayer = null;
		for (Pile p : piles.values())
			p.clear();
		GinState ginState = null;
		StringTokenizer tokenizer = new StringTokenizer(stateData, ":");
		int tokenIndex = 0; // index of the current token
		boolean opened = false;
		boolean dropped = false;
		// Starts true; it is cleared below only when a meld index for my hand is loaded.
		canDropCardsToOpponentsHand = true;
		parse:
		while (tokenizer.hasMoreTokens()) {
			try {
				switch (tokenIndex) {
				case 0: { // my side
					switch (Integer.parseInt(tokenizer.nextToken())) {
					case 0:
						mySide = TableSide.SOUTH;
						break;
					case 1:
						mySide = TableSide.NORTH;
						break;
					default:
						mySide = null;
						break;
					}
					if (mySide != null) {
						myOp = mySide.reverse();
						blackPlayer = table.getPlayer(mySide == TableSide.SOUTH ? 0 : 1);
						redPlayer = table.getPlayer(myOp == TableSide.SOUTH ? 0 : 1);
					} else {
						blackPlayer = table.getPlayer(1);
						redPlayer = table.getPlayer(0);
					}
				}
					break;
				case 1: { // state
					ginState = GinState.fromVal(Integer.parseInt(tokenizer.nextToken()));
					// Each state restores the flags the prompts depend on; opened feeds the
					// drawn-hand check after parsing, and dropped decides whose index field 10
					// holds.
					switch(ginState) {
						case STATE_MOVE_TAKE:
						case STATE_MOVE_TAKE_2: {
							putCard();
							showPass = false;
							moveMade = true;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_MOVE_TAKE_CL: {
							putCard();
							showPass = false;
							moveMade = false;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_STOP: {
							putCard();
							showPass = false;
							moveMade = false;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_DROP: {
							putCard();
							showPass = false;
							moveMade = true;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							dropped = true;
							break;
						}
						case STATE_INIT_1: {
							putCard();
							showPass = true;
							moveMade = false;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_INIT_0: {
							canDragFromCenterCards = false;
							canDragFromDiscard = true;
							showPass = false;
							moveMade = false;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_INIT: {
							canDragFromCenterCards = true;
							canDragFromDiscard = false;
							showPass = true;
							moveMade = false;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_KNOCK: {
							takeCard();
							showPass = false;
							moveMade = true;
							myKnock = true;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
						case STATE_MOVE_TAKE_OP: {
							putCard();
							showPass = false;
							moveMade = true;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							opened = true;
							break;
						}
						case STATE_MOVE_DROP:
						case STATE_MOVE_DROP_OP: {
							takeCard();
							showPass = false;
							moveMade = true;
							myKnock = false;
							cardTakenWhenTwoCardsLeft = false;
							break;
						}
					}
				}
					break;
				case 2: { // skipped
					tokenizer.nextToken();
				}
					break;
				case 3: { // south cards
					// A watcher or a NORTH player stores this field in SOUTH_CARDS unchanged, as
					// does a SOUTH player whose field has no placeholder; in the remaining cases
					// it goes to NORTH_CARDS.
					List<Card> cards = Card.parseCards(tokenizer.nextToken());
					if (imWatching()) {
						piles.get(PileType.SOUTH_CARDS).replaceAll(cards);
					} else if (mySide == TableSide.SOUTH
							&& !cards.contains(new Card()))
						piles.get(PileType.SOUTH_CARDS).replaceAll(cards);
					else if (mySide == TableSide.NORTH)
						piles.get(PileType.SOUTH_CARDS).replaceAll(cards);
					else
						piles.get(PileType.NORTH_CARDS).replaceAll(cards);
				}
					break;
				case 4: { // skipped
					tokenizer.nextToken();
				}
					break;
				case 5: { // north cards
					// Mirror of the south case: a watcher or a SOUTH player stores this field in
					// NORTH_CARDS, as does a NORTH player with no placeholder in it; otherwise it
					// goes to SOUTH_CARDS.
					List<Card> cards = Card.parseCards(tokenizer.nextToken());
					if (imWatching()) {
						piles.get(PileType.NORTH_CARDS).replaceAll(cards);
					} else if (mySide == TableSide.NORTH
							&& !cards.contains(new Card()))
						piles.get(PileType.NORTH_CARDS).replaceAll(cards);
					else if (mySide == TableSide.SOUTH)
						piles.get(PileType.NORTH_CARDS).replaceAll(cards);
					else
						piles.get(PileType.SOUTH_CARDS).replaceAll(cards);

				}
					break;
				case 6: { // center cards
					piles.get(PileType.CENTER_CARDS).replaceAll(
							Card.parseCards(tokenizer.nextToken()));
				}
					break;
				case 7: { // score to knock
					String t = tokenizer.nextToken().trim();
					if (!TextUtils.isEmpty(t)) {
						scoreToKnock = Integer.parseInt(t);
					}
				}
					break;
				case 8: { // last open card
					String t = tokenizer.nextToken().trim();
					if (!TextUtils.isEmpty(t)) {
						lastOpenCard = Card.fromString(t);
					}
				}
					break;
				case 9: { // skipped
					tokenizer.nextToken();
				}
					break;
				// Relies on field 1 having already set dropped: after STATE_DROP the index belongs
				// to the opponent, otherwise to me, and the other side falls back to BEST_MELD.
				case 10: { // recent meld
					String t = tokenizer.nextToken().trim();
					if (!TextUtils.isEmpty(t)) {
						if (dropped) {
							myMeldIndex = BEST_MELD;
							hisMeldIndex = Integer.parseInt(t);
						} else {
							hisMeldIndex = BEST_MELD;
							myMeldIndex = Integer.parseInt(t);
						}
					}
				}
					break;
				// The upcard field only posts the chat message; the card itself arrives with the
				// center pile.
				case 11: { // upcard
					String t = tokenizer.nextToken().trim();
					if (!TextUtils.isEmpty(t)) {
						showFirstCardInfo(Card.fromString(t));
					}
				}
					break;
				// The labelled break leaves the loop once fields past 11 appear.
				default:
					break parse;
				}
			} catch (Exception e) {
				throw new RuntimeException("Cannot parse" + stateData, e);
			}
			tokenIndex++;
		}
		// fill stock
		int stockSize = 52 - piles.get(PileType.CENTER_CARDS).size()
				- this.getHisPile().size() - this.getMyPile().size();
		if (stockSize == 2 && !opened)
			cardTakenWhenTwoCardsLeft = true;
		for (int i = 0; i < stockSize; i++) {
			piles.get(PileType.STOCK).add(new Card());
		}
		// For STATE_MOVE_TAKE_2 on my turn with a known lastOpenCard, that card is taken into my
		// hand again: a placeholder leaves the stock, the card joins my pile, and a
		// stock-to-my-pile move with that card is sent to the server.
		if (getPhase() == Phase.PLAY
				&& ginState == GinState.STATE_MOVE_TAKE_2
				&& isMyTurn() && lastOpenCard != null) {
			takeCard();
			getPile(PileType.STOCK).remove(new Card());
			getMyPile().add(lastOpenCard);
			StringBuilder mv = new StringBuilder();
			mv.append("P").append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N').append(lastOpenCard.toString());
			TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(
					mv.toString(),
					table.getTid(),
					clock.getElapsedTime(this.colorForSide(getBlackPlayerSide())));
		}
		
		// Melds are only rebuilt once neither hand holds a placeholder. A loaded index picks from
		// the findMeldsLimit results, an index past the end falls back to selectBestMeld, and
		// BEST_MELD uses findBestMeld over all hits.
		if (!getHisPile().containsCard(new Card()) && !getMyPile().containsCard(new Card())) {
			if (myMeldIndex != BEST_MELD) {
				canDropCardsToOpponentsHand = false;
				List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(getMyPile().getCards()), getScoreToKnock(),
						Card.getCardsSum(getMyPile().getCards()));
				if (myMeldIndex < melds.size())
					myMeld = melds.get(myMeldIndex);
				else
					myMeld = Meld.selectBestMeld(melds);
			} else
				myMeld = Meld.findBestMeld(Hit.getAllHits(getMyPile().getCards()));
			
			if (hisMeldIndex != BEST_MELD) {
				List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(getHisPile().getCards()), getScoreToKnock(),
						Card.getCardsSum(getHisPile().getCards()));
				if (hisMeldIndex < melds.size())
					hisMeld = melds.get(hisMeldIndex);
				else
					hisMeld = Meld.selectBestMeld(melds);
			} else
				hisMeld = Meld.findBestMeld(Hit.getAllHits(getHisPile().getCards()));
		}
		
		// In SHOW the turn is forced to my side; in PLAY a turn of 0 maps to NORTH and any other
		// value to SOUTH.
		if (getPhase() == Phase.SHOW)
			setCurrentTurn(getBlackPlayerSide(), true);
		else
			setCurrentTurn(turn == 0 ? TableSide.NORTH : TableSide.SOUTH);
		setGameInProgress(true);
		setRoundInProgress(true);
		// Listeners hear the game start and the current turn before the status is refreshed.
		for (OnGameStateChangedListener l : listeners) {
			l.onGameStarted();
			l.onTurnChanged(getCurrentTurn());
		}
		refreshStatusMessage();
		Log.v(this.toString());
	}

	/**
	 * With opponent set, the move runs from the opponent's pile into mine, otherwise from mine
	 * into his; with red on SOUTH that is 'N' then 'S', or 'S' then 'N'. The move is sent first,
	 * then applied locally with own false, so position listeners are not called for it.
	 */
	public void attachCardToMeld(Card card, boolean opponent) {
		StringBuilder cmd = new StringBuilder();
		if (opponent) {
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'N' : 'S');
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N');
		} else {
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N');
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'N' : 'S');
		}
		cmd.append(card.toString());
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(
				cmd.toString(),
				table.getTid(),
				clock.getElapsedTime(this.colorForSide(getBlackPlayerSide())));
		onMoveReceived(me, cmd.toString(), false, false);
	}
	
	/**
	 * With opponent set, the card moves from the stock ('P') when closed, or the center ('C')
	 * otherwise, into my pile; without it the card moves from my pile onto the stock or center.
	 * Example: red on SOUTH, opponent false, closed false gives 'S', 'C' and the card. It is
	 * applied locally as in attachCardToMeld.
	 */
	public void sendMoveToServer(Card card, boolean opponent,
			boolean closed) {
		StringBuilder cmd = new StringBuilder();
		if (opponent) {
			cmd.append(closed ? 'P' : 'C');
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N');
		} else {
			cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N');
			cmd.append(closed ? 'P' : 'C');
		}
		cmd.append(card.toString());
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(
				cmd.toString(),
				table.getTid(),
				clock.getElapsedTime(this.colorForSide(getBlackPlayerSide())));
		onMoveReceived(me, cmd.toString(), false, false);
	}
	
	// collects cards whose discard leaves a hand that can knock
	public boolean checkMelds() {
		List<Card> cards = new LinkedList<Card>();
		for (int i = 0; i < this.getMyPile().getCards().size(); i++) {
			Card c = this.getMyPile().popFirst();
			this.getMyPile().remove(c);
			List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(getMyPile().getCards()), scoreToKnock,
					Card.getCardsSum(getMyPile().getCards()));
			if (!melds.isEmpty()) {
				cards.add(c);
			}
			this.getMyPile().add(c);
		}
		knockCards.clear();
		knockCards.addAll(cards);
		Log.v("Possible knock cards: " + Card.toString(cards));
		if (!cards.isEmpty())
			refreshStatusMessage();
		return !cards.isEmpty();
	}
	
	/**
	 * With knockCards empty the next refresh shows the discard prompt instead of the knock prompt.
	 */
	public void undoKnock() {
		knockCards.clear();
		refreshStatusMessage();
	}

	public boolean knockAvailable() {
		return !knockCards.isEmpty();
	}

	public boolean knockAvailable(Card card) {
		return knockCards.contains(card);
	}
	
	public void knock(Card card) {
		knock(card, BEST_MELD);
	}

	/**
	 * Sends the meld index as a MELD command and then the discard from my pile to the stock ('P'),
	 * in that order. It then sets myKnock, stops attaching to the opponent's melds and applies the
	 * move locally.
	 */
	public void knock(Card card, int meldIndex) {
		StringBuilder cmd = new StringBuilder();
		cmd.append(getRedPlayerSide() == TableSide.SOUTH ? 'S' : 'N');
		cmd.append('P').append(card.toString());
		TCPClientHolder.getTCPClient(currentTcpConnection).sendCommand(me.getPid(), table.getTid(), Command.MELD.value, String.valueOf(meldIndex));
		TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(cmd.toString(), table.getTid(), clock.getElapsedTime(this.colorForSide(getBlackPlayerSide())));
		myKnock = true;
		canDropCardsToOpponentsHand = false;
		onMoveReceived(me, cmd.toString(), false, false);
	}

	/**
	 * Acts once until START clears showConfirmed: hands the turn to the opponent if it was mine,
	 * sends CONTINUE and schedules continueCheck, which a CONTINUE action from me cancels.
	 */
	public void confirmShow() {
		if (!showConfirmed) {
			showConfirmed = true;
			if (currentTurn == this.getBlackPlayerSide()) {
				this.setCurrentTurn(this.getRedPlayerSide(), true);
			}
			TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(
					TCPClient.PlayCommand.CONTINUE, me.getPid(),
					table.getTid());
			refreshStatusMessage();
			
			// reconnect if the continue is not acknowledged in time
			handler.postDelayed(continueCheck, 30 * 1000);
		}
	}

	@Override
	public void onMoveReceived(Player pl, String rawMove) {
		super.onMoveReceived(pl, rawMove);

		if (pl == null) {

			if (rawMove.startsWith("PC")) { // upcard
				onFirstCardReceived(rawMove, true);
				return;
			} 
		}
		Log.i("Move recieved: " + pl.getName() + " rawMove: " + rawMove);
		if (pl.getPid() != me.getPid() || rawMove.startsWith("P"))
			onMoveReceived(pl, rawMove, true);
	}

	private void showFirstCardInfo(Card c) {
		Log.v("Upcard: " + c);
			
		TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
				.showMessage(
						String.format(getString(R.string.CHAT_UPCARD),
								c.getFullName()), table.getTid(), 0);
	}
	
	/**
	 * Moves the upcard between the two named piles without touching the turn or any flag. In OKL
	 * it also sets the knock limit: 0 for an ace, otherwise the rank's getValue.
	 */
	public void onFirstCardReceived(String rawMove, boolean log) {
		PileType pf = PileType.fromVal(rawMove.charAt(0));
		PileType pt = PileType.fromVal(rawMove.charAt(1));
		Card c = Card.fromString(rawMove.substring(2, 4));
		
		showFirstCardInfo(c);
		
		if (((Table) table).getGameType() == Ginrummy.GameType.OKL) {
			if (c.getRank() == Card.Rank.ACE)
				scoreToKnock = 0;
			else
				scoreToKnock = c.getRank().getValue();
		}
		
		// Removes the exact card if the source holds it, else one placeholder, as hidden piles
		// contain only placeholders; if neither is there it throws IllegalStateException.
		if (!piles.get(pf).remove(c)) {
			boolean removed = piles.get(pf).remove(new Card());
			Log.d(String.valueOf(piles.get(pf).size()));
			if (!removed)
				throw new IllegalStateException("Card " + rawMove
						+ " not found in pile "
						+ piles.get(pf).toString());
		}
			piles.get(pt).add(c);
		
		if (log) {
			for (OnPositionListener l : positionListeners) {
				l.onCardMoved(pf, pt, c, c);
			}
		}
	}
	
	public void onMoveReceived(Player pl, String rawMove, boolean own) {
		onMoveReceived(pl, rawMove, own, true);
	}
	
	/**
	 * Applies one move string: character 0 is the source pile code, 1 the destination and 2-3 the
	 * card. lastOpenCard keeps a card just taken from the center into my hand, and any other move
	 * clears it. The card is tagged with the mover's colour, moved, and the turn passes after a
	 * move onto the stock or center unless waitingForScore is set.
	 */
	public void onMoveReceived(Player pl, String rawMove, boolean own, boolean close) {
		moveMade = true;
		
		PileType pf = PileType.fromVal(rawMove.charAt(0));
		PileType pt = PileType.fromVal(rawMove.charAt(1));
		Card c = Card.fromString(rawMove.substring(2, 4));
		if (pf == PileType.CENTER_CARDS && pt == this.getMyPileType())
			lastOpenCard = c;
		else
			lastOpenCard = null; 
		
		// A second parse of the same text is what listeners receive as the card before it was
		// tagged or closed.
		Card closeCard = Card.fromString(rawMove.substring(2, 4));
		if (imPlaying() && isMyPile(pt) && pf == PileType.STOCK && c.isUnknown() &&
				(piles.get(pt).size() > 10 || !isMyTurn()))
			return;
		
		if (pl == blackPlayer)
			c.setTag(Side.BLACK);
		else
			c.setTag(Side.RED);

		// card opened from stock
		if (imPlaying() && this.isMyPile(pt) && pf == PileType.STOCK && piles.get(pt).size() > 10) {
			piles.get(pt).remove(new Card());
			piles.get(pt).add(c);
			
			Log.v("Open card from pile received");
			for (OnPositionListener l : positionListeners) {
				l.onPileCardReceived(c);
			}
			TCPClientHolder.getTCPClient(currentTcpConnection).sendMove(
					rawMove,
					table.getTid(),
					clock.getElapsedTime(this.colorForSide(getBlackPlayerSide())));
			Log.v(this.toString());
			refreshStatusMessage();
			return;
		}
		
		SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE,
				(pl.getPid() == me.getPid()) ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
		
		if (!piles.get(pf).remove(c)) {
			boolean removed = piles.get(pf).remove(new Card());
			Log.d(String.valueOf(piles.get(pf).size()));
			if (!removed)
				throw new IllegalStateException("Card " + rawMove
						+ " not found in pile "
						+ piles.get(pf).toString());
		}
		// Only a move from the center into a hand with close set marks the card closed; local
		// actions pass close false.
		if ((pt == PileType.SOUTH_CARDS || pt == PileType.NORTH_CARDS)
				&& pf == PileType.CENTER_CARDS && close)
			c.setClose();
		piles.get(pt).add(c);
		
		if (own) {
			for (OnPositionListener l : positionListeners) {
				l.onCardMoved(pf, pt, closeCard, c);
			}
		} else if (getPhase() == Phase.SHOW && !isMyTurn()) {
			myMeld = Meld.findBestMeld(Hit.getAllHits(getMyPile().getCards()));
		}
		
		if (!this.waitingForScore && (pt == PileType.STOCK || pt == PileType.CENTER_CARDS))
			this.setCurrentTurn(this.currentTurn.reverse());

		refreshStatusMessage();
		Log.v(this.toString());
	}

	@Override
	public void onActionReceived(Player pl, Action act, byte[] data) {
		super.onActionReceived(pl, act, data);
		Log.d("Action recieved: " + act);
		Log.d("Data: " + new String(data));

		switch (act) {
		case TRNID: {
			// A new match starts both score tables empty.
			redPlayerScores = new Scores(redPlayer);
			blackPlayerScores = new Scores(blackPlayer);

			TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
					.showMessage(getTable().getMatchStringLong(),
							-2, 0);
			break;
		}
		case START: {
			// A new round: cancels any pending reconnect, then refills the piles with
			// placeholders. Cards take two characters, so the 20-character strings give each hand
			// 10 cards and the 64-character string a stock of 32, 52 in total. The dealer's side
			// moves first, and all per-round flags, melds and knock candidates are reset.
			waitingForOpponentToStart = false;
			waitingForScore = false;
			showConfirmed = false;
			handler.removeCallbacks(continueCheck);
			
			for (Pile p : piles.values())
				p.clear();
			piles.get(PileType.SOUTH_CARDS).replaceAll(
					Card.parseCards("####################"));

			piles.get(PileType.NORTH_CARDS).replaceAll(
					Card.parseCards("####################"));

			piles.get(PileType.STOCK)
					.replaceAll(
							Card.parseCards("################################################################"));

			if (this.getBlackPlayer() == this.getDealer())
				this.setCurrentTurn(this.getBlackPlayerSide(), true);
			else
				this.setCurrentTurn(this.getRedPlayerSide(), true);
			for (OnPositionListener l : positionListeners) {
				l.onNewRound();
			}
			showPass = true;
			moveMade = false;
			myKnock = false;
			passClicked = false;
			cardTakenWhenTwoCardsLeft = false;

			myMeld = new Meld();
			hisMeld = new Meld();
			myMeldIndex = BEST_MELD;
			hisMeldIndex = BEST_MELD;
			knockCards.clear();
			
			canDropCardsToOpponentsHand = true;
			break;
		}
		case START_PRESSED: {
			// Scores restart empty. If the opponent pressed start while we were still waiting, our
			// own START is sent again, and clearing the wait flag keeps it to a single resend.
			redPlayerScores = new Scores(redPlayer);
			blackPlayerScores = new Scores(blackPlayer);
			for (OnGameStateChangedListener l : listeners)
				l.onScoreChanged();
			
			if (pl.getPid() != me.getPid()) {
				if (waitingForOpponentToStart) {
					Log.e("RESENDING THE START!");
					waitingForOpponentToStart = false;
					TCPClientHolder.getTCPClient(currentTcpConnection).sendPlay(
							TCPClient.PlayCommand.START, me.getPid(),
							table.getTid());
				}
			}
			break;
		}
		case END: {
			// Returns to the constructor's layout: 52 placeholders in the stock and empty hands
			// and center.
			redPlayerScores = new Scores(redPlayer);
			blackPlayerScores = new Scores(blackPlayer);
			
			List<Card> cards = new ArrayList<Card>(52);
			for (int i = 0; i < 52; i++) {
				cards.add(new Card());
			}
			piles.get(PileType.STOCK).replaceAll(cards);
			
			piles.get(PileType.NORTH_CARDS).clear();
			piles.get(PileType.SOUTH_CARDS).clear();
			piles.get(PileType.CENTER_CARDS).clear();
			break;
		}
		case SKIP:
			// A pass only reverses the turn; no cards move.
			SoundEngine.getInstance().playSound(
					SoundEngine.Sound.MOVE,
					(pl.getPid() == me.getPid()) ? SoundEngine.Category.YOUR_MOVE
							: SoundEngine.Category.OPP_MOVE);
			Log.v("Skip receive");
			passClicked = false;
			setCurrentTurn(this.currentTurn.reverse());
			
			refreshStatusMessage();
			break;
		case NEXT: {
			// The turn reverses, then listeners are told the center cards are discarded.
			setCurrentTurn(this.currentTurn.reverse());
			
			refreshStatusMessage();
			for (OnPositionListener l : positionListeners)
				l.onCenterCardsDiscard();
		}
			break;
		case MELD: {
			// The index goes to whichever side sent it, and the other side's index returns to
			// BEST_MELD; non-numeric data throws NumberFormatException.
			if (pl.getPid() == me.getPid()) {
				myMeldIndex = Integer.parseInt(new String(data));
				hisMeldIndex = BEST_MELD;
				Log.v("Received meld for player: " + myMeldIndex);
			} else {
				hisMeldIndex = Integer.parseInt(new String(data));
				myMeldIndex = BEST_MELD;
				Log.v("Received meld for opponent: " + hisMeldIndex);
			}
			break;
		}
		case CONTINUE: {
			// My own CONTINUE arriving cancels the reconnect check.
			if (pl.getPid() == me.getPid()) { // continue acknowledged
				handler.removeCallbacks(continueCheck);
			}
			break;
		}
		}
		Log.v(this.toString());
	}

	@Override
	protected void onRestartAccepted() {
		setStatusMessage(GinrummyApplication.getInstance().getString(R.string.PLAY_NO_START));
	}

	@Override
	protected boolean onCommandReceived(Command cmd, TableSide side, Object data) {
		Log.d("Command recieve " + cmd + " from " + side);
		return false;
	}

	@Override
	protected void onTableOptionsChanged() {

	}

	@Override
	public void onDealReceived(int deal, String rawMove) {
		Log.d("Deal recieved: " + rawMove + " deal type: " + deal);

		switch (deal) {
		// My dealt hand replaces my pile; watchers ignore it.
		case MOVE_DEAL: {
			if (imPlaying()) {
				getPile(getMyPileType()).clear();
				getPile(getMyPileType()).addAll(Card.parseCards(rawMove));
				for (OnPositionListener l : positionListeners) {
					l.onMyCardsReceived();
				}
			}
		}
			break;
		case MOVE_OPEN: {
			// An empty payload means a drawn hand. Otherwise the first card is the knock card and
			// the rest are split in half, the first half to SOUTH and the second to NORTH.
			// Example: 21 cards give size / 2 + 1 = 11, so SOUTH gets indices 1-10 and NORTH
			// 11-20.
			if (TextUtils.isEmpty(rawMove)) {
				cardTakenWhenTwoCardsLeft = true;
			} else {
				List<Card> op = Card.parseCards(rawMove);
				Card c = op.get(0); 
				TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider()
						.showMessage(
								String.format(
										getString(R.string.CHAT_KNOCK_CARD),
										c.getFullName()), table.getTid(),
								0);
				// The knock card is tagged with whichever hand holds more cards before the
				// replacement, SOUTH on a tie.
				if (getPile(PileType.NORTH_CARDS).size() > getPile(
						PileType.SOUTH_CARDS).size())
					c.setTag(PileType.NORTH_CARDS);
				else
					c.setTag(PileType.SOUTH_CARDS);

				piles.get(PileType.SOUTH_CARDS).replaceAll(
						op.subList(1, op.size() / 2 + 1));
			
				piles.get(PileType.NORTH_CARDS).replaceAll(
						op.subList(op.size() / 2 + 1, op.size()));
					
				// Both melds are rebuilt from the revealed hands by the same index rules as in
				// loadGame.
				if (myMeldIndex != BEST_MELD) {
					List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(getMyPile().getCards()), getScoreToKnock(),
							Card.getCardsSum(getMyPile().getCards()));
					if (myMeldIndex < melds.size())
						myMeld = melds.get(myMeldIndex);
					else
						myMeld = Meld.selectBestMeld(melds);
				} else
					myMeld = Meld.findBestMeld(Hit.getAllHits(getMyPile()
							.getCards()));
				
				if (hisMeldIndex != BEST_MELD) {
					List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(getHisPile().getCards()), getScoreToKnock(),
							Card.getCardsSum(getHisPile().getCards()));
					if (hisMeldIndex < melds.size())
						hisMeld = melds.get(hisMeldIndex);
					else
						hisMeld = Meld.selectBestMeld(melds);
				} else
					hisMeld = Meld.findBestMeld(Hit.getAllHits(getHisPile()
							.getCards()));
				
				// The knock card ends up on the stock pile, and players see the turn reverse.
				piles.get(PileType.STOCK).add(c); // knock card
				if (imPlaying())
					this.setCurrentTurn(this.currentTurn.reverse());
				for (OnPositionListener l : positionListeners) {
					l.onDealReceived();
				}
			}
		}
			break;
		}
		refreshStatusMessage();
		Log.v(this.toString());
	}

	@Override
	public void onScoresReceived(int gameNr, int[] diff) {
		
	}

	/**
	 * Immutable per-player score list with its sum computed once; add returns a new instance and
	 * leaves this one unchanged.
	 */
	public static class Scores {
		private final String playerName;
		private final List<Integer> scores;
		private final int scoresSum;
		
		public Scores(String playerName, List<Integer> scores) {
			this.playerName = playerName;
			this.scores = new ArrayList<Integer>(scores);
			int sum = 0;
			for (int s : scores)
				sum += s;
			scoresSum = sum;
		}
		
		public Scores(Player p) {
			this.playerName = p.getName();
			this.scores = new ArrayList<Integer>();
			scoresSum = 0;
		}
		
		/**
		 * Negative entries are skipped: ["10", "-1", "5"] keeps [10, 5] with sum 15; a non-numeric
		 * entry throws NumberFormatException.
		 */
		public Scores(String playerName, String[] scoresStr) {
			this.playerName = playerName;
			this.scores = new ArrayList<Integer>(scoresStr.length);
			int sum = 0;
			for (int i = 0; i < scoresStr.length; i++) {
				int n = Integer.parseInt(scoresStr[i]);
				if (n >= 0) {
					scores.add(n);
					sum += n;
				}
			}
			scoresSum = sum;
		}

		public String getPlayerName() {
			return playerName;
		}

		public List<Integer> getScores() {
			return Collections.unmodifiableList(scores);
		}

		public int getScoresSum() {
			return scoresSum;
		}
		
		public Scores add(int roundPoints) {
			List<Integer> list = new ArrayList<Integer>(scores);
			list.add(roundPoints);
			return new Scores(playerName, list);
		}
	}

	@Override
	public void onScoresReceived(String scores) {
		Log.d("Scores recieved " + scores);
		
		Pattern p = Pattern.compile("(([^,]+)((,-?\\d+)*))\\|(([^,]+)((,-?\\d+)*))");
		Matcher m = p.matcher(scores);
		if (!m.find()) {
			throw new IllegalArgumentException("Invalid scores format: " + scores);
		}
		
		String name1 = m.group(2);
		String[] scores1 = m.group(3).substring(1).split(",");
		String name2 = m.group(6);
		String[] scores2 = m.group(7).substring(1).split(",");
		
		if (scores1.length != scores2.length) {
			throw new IllegalArgumentException("Invalid scores format: "	+ scores);
		}
		
		if (name1.equals(blackPlayer.getName())) {
			blackPlayerScores = new Scores(name1, scores1);
			redPlayerScores = new Scores(name2, scores2);
		} else if (name2.equals(blackPlayer.getName())) {
			blackPlayerScores = new Scores(name2, scores2);
			redPlayerScores = new Scores(name1, scores1);
		} else
			throw new IllegalArgumentException("Unknown players scores: "
					+ name1 + " " + name2 + " on table: "
					+ blackPlayer.getName() + " " + redPlayer.getName()
					+ " scores: " + scores);
		
		for (OnGameStateChangedListener l : listeners) {
			l.onScoreChanged();
		}
	}

	/**
	 * SHOW only when both hands hold open cards; any other mix is PLAY.
	 */
	public Phase getPhase() {
		if (this.getPile(PileType.NORTH_CARDS).hasOpen()
				&& this.getPile(PileType.SOUTH_CARDS).hasOpen())
			return Phase.SHOW;
		else
			return Phase.PLAY;
	}

	@Override
	public void onPlayerJoined(Player player) {
		super.onPlayerJoined(player);
		if (player != null
				&& ((redPlayer != null && player.getPid() == redPlayer
						.getPid()) || (blackPlayer != null && player.getPid() == blackPlayer
						.getPid())))
			return;
		if (redPlayer == null)
			redPlayer = player;
		else if (blackPlayer == null)
			blackPlayer = player;
	}

	@Override
	public void onPlayerLeft(Player player) {
		// Frees only the seat whose pid matches the leaving player.
		super.onPlayerLeft(player);
		if (player != null && redPlayer != null
				&& player.getPid() == redPlayer.getPid())
			redPlayer = null;
		else if (player != null && blackPlayer != null
				&& player.getPid() == blackPlayer.getPid())
			blackPlayer = null;
	}

	/**
	 * My hand is the pile named after the red side: SOUTH_CARDS when red is SOUTH, so black on
	 * NORTH holds SOUTH_CARDS.
	 */
	public boolean isMyPile(PileType pile) {
		if (this.getRedPlayerSide() == TableSide.SOUTH)
			return (pile == PileType.SOUTH_CARDS);
		else
			return (pile == PileType.NORTH_CARDS);
	}

	public Pile getPile(PileType pile) {
		return piles.get(pile);
	}

	public PileType getMyPileType() {
		if (this.getRedPlayerSide() == TableSide.SOUTH)
			return PileType.SOUTH_CARDS;
		else
			return PileType.NORTH_CARDS;
	}

	public Pile getMyPile() {
		return piles.get(this.getMyPileType());
	}

	/**
	 * The opposite pile from getMyPileType.
	 */
	public PileType getHisPileType() {
		if (this.getRedPlayerSide() == TableSide.NORTH)
			return PileType.SOUTH_CARDS;
		else
			return PileType.NORTH_CARDS;
	}

	public Pile getHisPile() {
		return piles.get(this.getHisPileType());
	}
	
	// gives the turn to the other side if the requested side holds no cards
	@Override
	protected void setCurrentTurn(TableSide side) {
		// Example: NORTH requested with 0 cards north and 5 south gives the turn to SOUTH; if both
		// hands are empty the requested side is kept.
		int northPile = piles.get(PileType.NORTH_CARDS).size();
		int southPile = piles.get(PileType.SOUTH_CARDS).size();
		
		if (side == TableSide.NORTH && northPile == 0 && southPile > 0) {
			super.setCurrentTurn(TableSide.SOUTH);
		} else if (side == TableSide.SOUTH && southPile == 0 && northPile > 0) {
			super.setCurrentTurn(TableSide.NORTH);
		} else
			super.setCurrentTurn(side);
	}

	public boolean isWaitingForScore() {
		return waitingForScore;
	}

	@Override
	protected boolean resetAbortFlagEveryRound() {
		return false;
	}
	
	@Override
	protected boolean shouldUrgeOtherPlayer() {
		return (getPhase() != Phase.SHOW || showConfirmed);
	}
	
	@Override
	protected void onMyTimeExpired() {
		// If my time runs out in SHOW, continue is confirmed for me.
		super.onMyTimeExpired();
		if (getPhase() == Phase.SHOW && !showConfirmed) {
			confirmShow();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Players: " + this.getTable().getPlayer(0) + " "
				+ this.getTable().getPlayer(1) + "\n");
		sb.append("Dealer (SOUTH): ").append(
				this.getDealer() == null ? "none" : this.getDealer().getName())
				.append("\n");
		sb.append("Pone (NORTH): ").append(
				this.getPone() == null ? "none" : this.getPone().getName())
				.append("\n");
		if (blackPlayer != null)
			sb.append(
					"Black player: " + this.getBlackPlayer().toString()
							+ " side: " + this.getBlackPlayerSide()).append("\n");
		if (redPlayer != null)
			sb.append(
					"Red player: " + this.getRedPlayer().toString() + " side: "
							+ this.getRedPlayerSide()).append("\n");
		sb.append("South cards: ").append(piles.get(PileType.SOUTH_CARDS))
				.append("\n");
		sb.append("North cards: ").append(piles.get(PileType.NORTH_CARDS))
				.append("\n");
		sb.append("Center cards: ").append(piles.get(PileType.CENTER_CARDS))
				.append("\n");
		sb.append("My side: " + mySide + "\n");
		sb.append("Phase: " + this.getPhase() + "\n");
		sb.append("Score: " + "black: " + blackPlayerScores + " red: "
				+ redPlayerScores);
		return sb.toString();
	}

	@Override
	public void onShutdown() {
		super.onShutdown();
	}

	public void addOnPositionListener(OnPositionListener l) {
		positionListeners.add(l);
	}

	public void removeOnPositionListener(OnPositionListener l) {
		positionListeners.remove(l);
	}
	
	public void addOnScoreChangeListener(OnScoreChangeListener l) {
		scoreListeners.add(l);
	}

	public void removeOnScoreChangeListener(OnScoreChangeListener l) {
		scoreListeners.remove(l);
	}

	/**
	 * True when either drag source is enabled.
	 */
	public boolean isCardToMyPile() {
		return (canDragFromDiscard || canDragFromCenterCards); 
	}

	public int getScoreToKnock() {
		return this.scoreToKnock;
	}

	public boolean isMyKnock() {
		return myKnock;
	}

	public boolean isMoveMade() {
		return moveMade;
	}
	
	public boolean canDropCardsToOpponentsHand() {
		return canDropCardsToOpponentsHand;
	}

	public void passClicked() {
		// After a pass only discard drag stays enabled, and center drag is turned off.
		passClicked = true;
		canDragFromCenterCards = false;
		canDragFromDiscard = true;
	}

	public boolean isPassClicked() {
		return passClicked;
	}
	
	public boolean canDragFromCenterCards() {
		return canDragFromCenterCards;
	}

	public boolean canDragFromDiscard() {
		return canDragFromDiscard;
	}
	
	public Card getLastOpenCard() {
		return lastOpenCard;
	}

	public Meld getMyMeld() {
		return myMeld;
	}
	
	public Meld getHisMeld() {
		return hisMeld;
	}
	
	/**
	 * Cancels a pending continueCheck without waiting for CONTINUE or START.
	 */
	public void removeReconnectionCallback() {
		handler.removeCallbacks(continueCheck);
	}

	@Override
	protected boolean isContinuePressed() {
		return showConfirmed;
	}

	public Scores getBlackPlayerScores() {
		return blackPlayerScores;
	}

	public Scores getRedPlayerScores() {
		return redPlayerScores;
	}
	
}
