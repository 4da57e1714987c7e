/*
 * Stand-in for the game hall's servers: one gin rummy table of a room, with the deal, the moves,
 * the knock and its scoring done by the server itself, and the plain robot player. Not the real hall.
 */
package com.syvavex.standin;

import com.syvavex.standin.Room.F;
import com.syvavex.standin.Room.Packet;
import com.syvavex.standin.Room.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A table: seats 0 and 1 play (seat 0 is the dealer and acts first, its hand is pile S), seats 2..11 watch. */
final class GinTable {
	private static final String SUITS = "SCDH", RANKS = "A234567890JQK";
	// game actions (BaseGameState.Action) and play commands (TCPClient.PlayCommand)
	private static final int START = 0, END = 1, START_PRESSED = 7, OFFER_ABORT = 8, OFFER_RESTART = 10, REFUSED = 12,
			CONTINUE = 17, SKIP = 50, MELD = 305;
	private static final int P_RESIGN = 1, P_START = 9, P_REFUSE = 12, P_CHECK_TIME = 13, P_ABORT = 15, P_ABORT_OK = 16,
			P_RESTART = 18, P_RESTART_OK = 19, P_CONTINUE = 23, P_SKIP = 50;
	final Room room;
	final int tid;
	final Player[] seats = new Player[12];
	final Set<Integer> invited = new HashSet<>();
	private final Set<Long> banned = new HashSet<>();
	byte[] options;
	Player owner;
	boolean matchOn;
	private boolean handOn, show, drawn, robotBusy;
	private final boolean[] started = new boolean[2], continued = new boolean[2];
	private final List<List<Integer>> scores = new ArrayList<>(List.of(new ArrayList<>(), new ArrayList<>()));
	private final List<List<String>> hands = new ArrayList<>(List.of(new ArrayList<>(), new ArrayList<>()));
	private List<String> stock, centre, knockerHand;
	private String upcard, meld = " ";
	private int turn, offer, knocker, offerType; // offer: 0, 1 the upcard offers, 2 seat 0 must draw, 3 play
	private long turnStart;
	private Player offerBy, slow;

	GinTable(Room room, int tid, byte[] options, Player owner) {
		this.room = room;
		this.tid = tid;
		this.options = options;
		this.owner = seats[0] = owner;
		owner.table = this;
	}

	/** A short of the options (TableOptions' wire order): 6 cost, 13 time per move, 16 max points, 18 min points (game type). */
	private int opt(int at) {
		return (short) (((options[at] & 0xff) << 8) | (options[at + 1] & 0xff));
	}

	/** The most deadwood a knock may leave: GIN 0, OKL the upcard's value (ace 0), MAX 10. */
	private int knockLimit() {
		return opt(18) == 0 ? 0 : opt(18) == -1 ? (upcard.charAt(1) == 'A' ? 0 : value(upcard)) : 10;
	}

	int seat(Player p) {
		for (int i = 0; i < seats.length; i++) {
			if (seats[i] == p) return i;
		}
		return -1;
	}

	void describeTo(Player p) {
		room.send(p, new F(0x04).s(tid).raw(options).done());
		room.send(p, new F(0x19).s(tid).s(owner.pid).done());
		for (int i = 0; i < seats.length; i++) {
			if (seats[i] != null) room.send(p, seatFrame(0x05, i, seats[i]));
		}
	}

	private byte[] seatFrame(int type, int seat, Player p) { // TABLE_PLAYER / TABLE_LEAVE
		return new F(type).s(tid).b(seat).s(p.pid).done();
	}

	void toTable(byte[] frame) {
		toTableBut(null, frame);
	}

	private void toTableBut(Player but, byte[] frame) {
		for (Player p : seats) {
			if (p != but) room.send(p, frame);
		}
	}

	private byte[] game(Player p, int action, String data) {
		return new F(0x07).s(p.pid).s(tid).s(action).b(data.length()).raw(data.getBytes()).done();
	}

	private byte[] game(Player p, int action) {
		return game(p, action, "");
	}

	private byte[] moveFrame(Player p, String move) {
		return new F(0x08).s(p == null ? -3 : p.pid).s(tid).i(0).s(move.length()).raw(move.getBytes()).done();
	}

	/** Play (mode 0), watch (1) or take an invitation (2); a watcher may sit down. */
	void join(Player p, int mode) {
		int seat = -1, error = 0;
		if (seat(p) == 0 || seat(p) == 1) {
			return;
		} else if (p.table != null && (p.table != this || mode == 1)) {
			error = 1;
		} else if (banned.contains(p.acc.userId)) {
			error = 20;
		} else if (mode == 1 ? options[21] != 0 : options[0] != 0 && !invited.contains(p.pid)) {
			error = 3; // no watchers / invited players only
		} else if (mode == 1) {
			for (int i = 2; i < seats.length && seat < 0; i++) seat = seats[i] == null ? i : -1;
		} else {
			seat = seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
		}
		if (error > 0 || seat < 0) {
			room.send(p, Room.error(1, error > 0 ? error : 6));
			return;
		} else if (p.table == this) {
			seats[seat(p)] = null;
		}
		seats[seat] = p;
		p.table = this;
		invited.remove(p.pid);
		room.toAll(seatFrame(0x05, seat, p));
		if (seat > 1 && handOn) progress(p);
		robotPoke();
	}

	/** A player or watcher leaves; leaving a running match gives it to the other player. */
	void leave(Player p) {
		int seat = seat(p);
		if (seat < 0) {
			return;
		} else if (seat < 2) {
			endMatch(seats[1 - seat], 20);
		}
		seats[seat] = null;
		p.table = null;
		started[0] = started[1] = false;
		offerType = 0;
		room.toAll(seatFrame(0x0b, seat, p));
		if (seats[0] == null && seats[1] == null) { // the last player takes the watchers with it
			for (int i = 2; i < seats.length; i++) {
				if (seats[i] != null) {
					seats[i].table = null;
					room.toAll(seatFrame(0x0b, i, seats[i]));
					seats[i] = null;
				}
			}
			room.tables.remove(tid);
			return;
		} else if (owner == p) {
			owner = seats[0] != null ? seats[0] : seats[1];
			room.toAll(new F(0x19).s(tid).s(owner.pid).done());
		}
		robotPoke();
	}

	/** A player logged in again while seated here: the hand as it stands, the scores, and R_STOP for the others. */
	void rejoined(Player p, boolean wasLost) {
		if (handOn) progress(p);
		if (!scores.get(0).isEmpty() && seat(p) < 2) room.send(p, scoreFrame());
		if (wasLost) toTableBut(p, Room.command(0x09, p.pid, tid, 0));
		robotPoke();
	}

	void packet(Player p, Packet k) {
		int me = seat(p);
		Player other = me == 0 || me == 1 ? seats[1 - me] : null;
		int[] n = k.n;
		if (k.type == 0x04) {
			play(p, n[0], n[1]);
		} else if (k.type == 0x0d) {
			move(p, k.text());
		} else if (k.type == 0x10 && n[2] == MELD && handOn && !show && me == turn && k.text().matches("-?\\d{1,3}")) {
			meld = k.text(); // the meld chosen for the coming knock, echoed to the table
			toTable(game(p, MELD, meld));
		} else if (k.type == 0x0f) { // TABLE_OP: mode, tid, pid
			Player target = room.players.get(n[2]);
			if (n[0] == 7 && target == p) { // BAR of oneself: leave
				leave(p);
			} else if (n[0] == 7 && owner == p && target != null && seat(target) >= 0) { // BAR: the owner bans a player
				banned.add(target.acc.userId);
				leave(target);
			} else if ((n[0] == 8 || n[0] == 9) && other != null && other.lost) { // ABORT_R, WIN_R
				if (n[0] == 9) endMatch(p, 20);
				abortMatch();
				room.leaveRoom(other);
			} else if ((n[0] == 10 || n[0] == 11) && other != null && slow == other) { // ABORT_PM, WIN_PM
				if (n[0] == 11) endMatch(p, 13);
				abortMatch();
			}
		} else if (k.type == 0x0a && (n[0] == 2 || n[0] == 3) && other != null && other.lost) { // SERVICE R_TIMO, R_WAIT
			if (n[0] == 3) {
				other.lostAt = System.currentTimeMillis();
				room.expireLater(other);
			}
			room.send(p, Room.command(n[0] == 2 ? 0x08 : 0x0a, other.pid, tid, 0)); // R_ENABLE, R_WAIT
		} else if (k.type == 0x0a && n[0] == 4 && slow != null) { // SERVICE PM_WAIT: give the slow player more time
			room.send(p, Room.command(0x0c, slow.pid, tid, 0));
			slow = null;
			turnStart = System.currentTimeMillis();
		} else if (k.type == 0x14 && handOn) {
			progress(p);
		}
	}

	private void play(Player p, int command, int pid) {
		int me = seat(p);
		Player other = me == 0 || me == 1 ? seats[1 - me] : null;
		if (other == null) {
			return;
		} else if (command == P_START && !matchOn && !started[me]) {
			started[me] = true;
			if (!started[1 - me]) {
				toTable(game(p, START_PRESSED));
			} else if (charge()) {
				matchOn = true;
				scores.forEach(List::clear);
				deal();
			}
		} else if (command == P_SKIP && handOn && !show && me == turn && offer <= 1) { // a pass on the upcard
			offer++;
			nextTurn();
			toTable(game(p, SKIP));
		} else if (command == P_SKIP) {
			room.send(p, Room.error(3, 2));
		} else if (command == P_CONTINUE && show && !continued[me]) {
			continued[me] = true;
			toTable(game(p, CONTINUE));
			if (continued[1 - me]) score();
		} else if (command == P_RESIGN) {
			endMatch(other, 1);
		} else if ((command == P_ABORT && matchOn) || (command == P_RESTART && !matchOn)) { // offered to the other player
			offerType = command == P_ABORT ? OFFER_ABORT : OFFER_RESTART;
			offerBy = p;
			room.send(other, game(p, offerType));
		} else if ((command == P_ABORT_OK || command == P_RESTART_OK || command == P_REFUSE) && offerType != 0 && offerBy == other
				&& other.pid == pid) { // the answers name the offering player
			if (command == P_REFUSE) {
				room.send(other, game(p, REFUSED));
			} else if (command == P_ABORT_OK) {
				abortMatch();
			}
			offerType = 0;
		} else if (command == P_CHECK_TIME && handOn && !show && turn != me && options[15] != 0 && slow == null && other.conn != null
				&& System.currentTimeMillis() - turnStart > (opt(13) + 2) * 1000L) { // the other's move time is over
			slow = other;
			room.send(p, Room.command(0x0b, other.pid, tid, 0)); // PM_REQ: may take the win, abort or wait
			room.send(other, Room.command(0x0d, p.pid, tid, 0)); // PM_URGE
		}
		robotPoke();
	}

	/** A paid table takes half its cost from each player when a match starts. */
	private boolean charge() {
		for (int i = 0; i < 2 && opt(6) > 0; i++) {
			if (!seats[i].robot && (!seats[i].acc.money() || seats[i].acc.balance < opt(6) / 2)) {
				room.send(seats[i], Room.error(6, 7));
				started[0] = started[1] = false;
				return false;
			}
		}
		pay(seats[0], -opt(6) / 2, "entry", 9);
		pay(seats[1], -opt(6) / 2, "entry", 9);
		return true;
	}

	private void pay(Player p, double amount, String what, int type) { // the statement row and MONEY
		if (amount != 0 && p.acc.money()) {
			room.hall.ledger(p.acc, "match", Integer.toString(tid + 1), "Table " + (tid + 1) + " " + what, amount, System.currentTimeMillis());
			room.send(p, Room.money(p, type));
		}
	}

	/** A new hand: GAME START, each player's ten cards (DEAL 2), the upcard (MOVE -3 "PC.."). */
	private void deal() {
		List<String> deck = new ArrayList<>();
		for (char s : SUITS.toCharArray()) {
			for (char r : RANKS.toCharArray()) deck.add("" + s + r);
		}
		Collections.shuffle(deck, room.hall.random);
		String stacked = room.hall.nextDeck; // a test's stacked deck
		room.hall.nextDeck = null;
		for (int i = stacked == null ? -1 : stacked.length() / 2 - 1; i >= 0; i--) {
			deck.remove(stacked.substring(2 * i, 2 * i + 2));
			deck.add(0, stacked.substring(2 * i, 2 * i + 2));
		}
		hands.set(0, new ArrayList<>(deck.subList(0, 10)));
		hands.set(1, new ArrayList<>(deck.subList(10, 20)));
		upcard = deck.get(20);
		stock = new ArrayList<>(deck.subList(21, 52));
		Collections.reverse(stock); // drawn from its end
		centre = new ArrayList<>(List.of(upcard));
		handOn = true;
		show = drawn = continued[0] = continued[1] = started[0] = started[1] = false;
		meld = " ";
		turn = offer = 0;
		turnStart = System.currentTimeMillis();
		slow = null;
		toTable(game(seats[0], START));
		for (int i = 0; i < 2; i++) room.send(seats[i], new F(0x1d).s(2).s(tid).u(String.join("", hands.get(i))).done());
		toTable(moveFrame(null, "PC" + upcard));
		robotPoke();
	}

	private void nextTurn() {
		turn = 1 - turn;
		turnStart = System.currentTimeMillis();
		slow = null;
	}

	/** A move "from to card": a stock draw is shown to the drawer only, the knock opens both hands (DEAL 4). */
	private void move(Player p, String mv) {
		int me = seat(p);
		if (!handOn || me < 0 || me > 1 || mv.length() != 4) return;
		char from = mv.charAt(0), to = mv.charAt(1), mine = me == 0 ? 'S' : 'N', his = me == 0 ? 'N' : 'S';
		String card = mv.substring(2);
		List<String> hand = hands.get(me);
		if (from == 'P' && to == mine && !card.equals("##")) {
			return; // the drawer's acknowledgement of its stock card
		} else if (show) {
			if (from == mine && to == his && hand.remove(card)) { // a layoff onto the other's melds
				hands.get(1 - me).add(card);
				toTableBut(p, moveFrame(p, mv));
			}
			return;
		} else if (me != turn) {
			room.send(p, Room.error(3, 2));
		} else if (from == 'C' && to == mine && !drawn && offer != 2 && !centre.isEmpty() && centre.get(centre.size() - 1).equals(card)) {
			hand.add(centre.remove(centre.size() - 1));
			drawn = true;
			offer = 3;
			toTableBut(p, moveFrame(p, mv));
		} else if (from == 'P' && to == mine && !drawn && offer >= 2 && stock.size() > 2) {
			String c = stock.remove(stock.size() - 1);
			hand.add(c);
			drawn = true;
			offer = 3;
			room.send(p, moveFrame(p, "P" + mine + c));
			toTableBut(p, moveFrame(p, "P" + mine + "##"));
		} else if (from == mine && to == 'C' && drawn && hand.remove(card)) { // a discard
			centre.add(card);
			drawn = false;
			toTableBut(p, moveFrame(p, mv));
			nextTurn();
			if (stock.size() <= 2) { // a drawn hand: nobody scores
				toTable(new F(0x1d).s(4).s(tid).u("").done());
				endHand(-1, 0);
			}
		} else if (from == mine && to == 'P' && drawn && hand.remove(card)) { // the knock, not relayed
			knocker = me;
			knockerHand = new ArrayList<>(hand);
			show = true;
			drawn = false;
			toTable(new F(0x1d).s(4).s(tid).u(card + String.join("", hands.get(0)) + String.join("", hands.get(1))).done());
		} else {
			room.send(p, Room.error(3, 3));
		}
		robotPoke();
	}

	/** Both pressed CONTINUE: gin scores 25 + the other's deadwood, a knock the difference, an undercut 25 + the difference. */
	private void score() {
		int mine = deadwood(knockerHand), his = deadwood(hands.get(1 - knocker));
		if (mine == 0) {
			endHand(knocker, his + 25);
		} else if (his <= mine) {
			endHand(1 - knocker, mine - his + 25);
		} else {
			endHand(knocker, his - mine);
		}
	}

	/** The hand's points to the score string (STRING_COMMAND 2); then the match's end, or the next hand. */
	private void endHand(int winner, int points) {
		handOn = show = false;
		scores.get(0).add(winner == 0 ? points : 0);
		scores.get(1).add(winner == 1 ? points : 0);
		toTable(scoreFrame());
		int max = opt(16) > 0 ? opt(16) : 100;
		if (winner >= 0 && scores.get(winner).stream().mapToInt(Integer::intValue).sum() >= max) {
			endMatch(seats[winner], 0);
			return;
		} else if (winner == 0 && (opt(24) & 0x2) != 0) { // Sign LOSDEAL: the loser deals (seat 0) next
			Collections.swap(scores, 0, 1);
			Player t = seats[0];
			seats[0] = seats[1];
			seats[1] = t;
			room.toAll(new F(0x1a).s(tid).b(2).i(seats[0].pid).i(seats[1].pid).done()); // PLAYER_SWAP
		}
		room.hall.schedule(winner < 0 ? 1500 : 0, () -> {
			if (matchOn && !handOn && seats[0] != null && seats[1] != null && room.tables.get(tid) == this) deal();
		});
	}

	private byte[] scoreFrame() { // "name1,s1,s2..|name2,t1,t2.." (seat 0 first)
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			sb.append(i == 0 ? "" : "|").append(seats[i].acc.name);
			scores.get(i).forEach(s -> sb.append(',').append(s));
		}
		return new F(0x22).b(2).u(sb.toString()).done();
	}

	/** The match is over: GAME END, then WIN for the winner (reason 0 points, 1 resign, 13 time, 20 left); stats, pot, rating. */
	private void endMatch(Player winner, int reason) {
		if (!matchOn) return;
		matchOn = handOn = show = false;
		offerType = 0;
		slow = null;
		Player loser = seats[1 - seat(winner)];
		toTable(game(winner, END));
		toTable(new F(0x0f).b(6).s(winner.pid).s(tid).s(reason).done());
		pay(winner, opt(6), "win", 6);
		winner.acc.games++;
		winner.acc.wins++;
		loser.acc.games++;
		loser.acc.losses++;
		if (options[5] != 0) { // a rated game
			winner.acc.rating += 16;
			winner.acc.maxRating = Math.max(winner.acc.maxRating, winner.acc.rating);
			loser.acc.rating = Math.max(0, loser.acc.rating - 16);
		}
	}

	private void abortMatch() {
		if (matchOn) {
			matchOn = handOn = show = false;
			offerType = 0;
			slow = null;
			toTable(game(seats[0], END));
			pay(seats[0], opt(6) / 2, "refund", 15);
			pay(seats[1], opt(6) / 2, "refund", 15);
		}
	}

	/** GAME_PROGRESS: the hand as one viewer may see it (its own cards, or both once opened), for a watcher or a return. */
	private void progress(Player v) {
		int vs = seat(v), state; // GinState
		if (vs > 1) {
			state = 8; // WATCH
		} else if (show) {
			state = vs == knocker ? 7 : 3; // KNOCK, DROP
		} else if (vs == turn) {
			state = offer <= 1 ? 4 : offer == 2 ? 5 : drawn ? 1 : 0; // INIT, INIT_0, MOVE_DROP, MOVE_TAKE
		} else {
			state = offer == 0 ? 6 : 2; // INIT_1, STOP
		}
		String[] shown = new String[2];
		for (int i = 0; i < 2; i++) {
			shown[i] = show || vs == i ? String.join("", hands.get(i)) : "##".repeat(hands.get(i).size());
		}
		String data = String.join(":", vs > 1 ? "2" : Integer.toString(vs), Integer.toString(state), "0", shown[0], "0", shown[1],
				centre.isEmpty() ? " " : String.join("", centre), Integer.toString(knockLimit()), " ", "0", show ? meld : " ", " ");
		room.send(v, new F(0x18).b(0).s(tid).b(turn).b(0).u(data).done());
	}

	/** The robot answers an invitation: it sits down at a free table, and declines a paid one. */
	void robotInvited(Player bot) {
		room.hall.schedule(1000, () -> {
			if (room.tables.get(tid) == this && bot.table == null && opt(6) > 0) {
				room.send(owner, Room.invite(4, tid));
			} else if (room.tables.get(tid) == this && bot.table == null) {
				join(bot, 2);
			}
		});
	}

	/** Lets a seated robot act a moment later, one step at a time. */
	private void robotPoke() {
		if (!robotBusy && (seats[0] != null && seats[0].robot || seats[1] != null && seats[1].robot)) {
			robotBusy = true;
			room.hall.schedule(400, () -> {
				robotBusy = false;
				if (room.tables.get(tid) == this) robotStep();
			});
		}
	}

	/** The robot: leaves when alone, accepts offers, starts when the other did, passes the upcard, draws from the stock,
	 * discards its worst card, never knocks (unless a test set Hall.setRobotKnocks), lays nothing off, and continues after a knock. */
	private void robotStep() {
		int r = seats[0] != null && seats[0].robot ? 0 : seats[1] != null && seats[1].robot ? 1 : -1;
		Player bot = r < 0 ? null : seats[r], other = r < 0 ? null : seats[1 - r];
		String mine = r == 0 ? "S" : "N";
		if (r < 0 || bot.lost) {
			return;
		} else if (other == null) {
			leave(bot);
		} else if (offerType != 0 && offerBy == other) {
			play(bot, offerType == OFFER_ABORT ? P_ABORT_OK : P_RESTART_OK, other.pid);
		} else if (!matchOn && started[1 - r] && !started[r]) {
			play(bot, P_START, bot.pid);
		} else if (show && !continued[r]) {
			play(bot, P_CONTINUE, bot.pid);
		} else if (handOn && !show && turn == r) {
			String worst = drawn ? worstCard(hands.get(r)) : null;
			List<String> rest = new ArrayList<>(hands.get(r));
			rest.remove(worst);
			if (offer <= 1) {
				play(bot, P_SKIP, bot.pid);
			} else if (drawn && room.hall.robotKnocks && deadwood(rest) <= knockLimit()) { // its best melds (index -1)
				meld = "-1";
				toTable(game(bot, MELD, meld));
				move(bot, mine + "P" + worst);
			} else {
				move(bot, drawn ? mine + "C" + worst : "P" + mine + "##");
			}
		}
	}

	static int value(String card) {
		return Math.min(RANKS.indexOf(card.charAt(1)) + 1, 10);
	}

	/** The card whose discard leaves the least deadwood (the higher card on a tie). */
	static String worstCard(List<String> hand) {
		String worst = hand.get(0);
		for (String c : hand) {
			List<String> rest = new ArrayList<>(hand), restWorst = new ArrayList<>(hand);
			rest.remove(c);
			restWorst.remove(worst);
			int d = deadwood(rest), w = deadwood(restWorst);
			worst = d < w || d == w && value(c) > value(worst) ? c : worst;
		}
		return worst;
	}

	/** The deadwood of a hand with its best melds: sets of 3 or 4 of a rank, runs of 3 or more in a suit (ace low). */
	static int deadwood(List<String> hand) {
		List<Integer> melds = new ArrayList<>(); // bit masks over the hand
		for (char r : RANKS.toCharArray()) {
			int set = 0;
			for (int i = 0; i < hand.size(); i++) set |= hand.get(i).charAt(1) == r ? 1 << i : 0;
			for (int i = -1; i < hand.size() && Integer.bitCount(set) >= 3; i++) { // the set, and each 3 of a 4
				if (i < 0 || (Integer.bitCount(set) == 4 && (set & 1 << i) != 0)) melds.add(i < 0 ? set : set & ~(1 << i));
			}
		}
		for (char s : SUITS.toCharArray()) {
			for (int from = 0; from < RANKS.length(); from++) {
				int run = 0;
				for (int r = from; r < RANKS.length() && hand.contains("" + s + RANKS.charAt(r)); r++) {
					run |= 1 << hand.indexOf("" + s + RANKS.charAt(r));
					if (r - from >= 2) melds.add(run);
				}
			}
		}
		return least((1 << hand.size()) - 1, hand, melds, new HashMap<>());
	}

	private static int least(int free, List<String> hand, List<Integer> melds, Map<Integer, Integer> memo) {
		if (memo.containsKey(free)) return memo.get(free);
		int result = 0;
		for (int i = 0; i < hand.size(); i++) result += (free & 1 << i) != 0 ? value(hand.get(i)) : 0;
		for (int m : melds) result = (m & free) == m ? Math.min(result, least(free & ~m, hand, melds, memo)) : result;
		memo.put(free, result);
		return result;
	}
}
