/*
 * Stand-in for the game hall's servers (HTTP site and TCP game server), not the real hall.
 * Plain and in memory: the accounts and tournaments it starts with come from accounts.txt and
 * tourneys.txt beside this file; every answer is computed from that state and the request.
 * Test facilities, called by tests only (the static hooks below): setMoney, dropConnection (for the robot: it drops
 * for a moment), visit, openTable/closeTable and inviteFrom/declinesTo/guestLeaves (guests: players with no app behind
 * them, so that one app can join, watch or be invited to a table it did not create), setNextDeck (stacks the next
 * deal) and setRobotKnocks (the robot knocks when its deadwood allows).
 */
package com.syvavex.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** The stand-in hall: entry point, the state it keeps, and the hooks the tests call. */
public final class Hall {
	/** Host and port of the TCP game server named in the login reply (stubs/hosts maps the host). */
	public static final String GAME_HOST = "gin.playhall.example";
	public static final int GAME_PORT = 15041;
	static final int HTTP_PORT = 80, HTTPS_PORT = 443, MONEY = 0x80, BOT = 0x08000000;
	private static final String KEY = "com.syvavex.standin.Hall";

	final Object lock = new Object();
	final long startedAt = System.currentTimeMillis();
	final SecureRandom random = new SecureRandom();
	final List<Account> accounts = new ArrayList<>();
	final Map<String, Account> sessions = new HashMap<>();
	final List<Tourney> tourneys = new ArrayList<>();
	final List<Room> rooms = new ArrayList<>();
	final Map<String, String> mails = new HashMap<>();
	final List<Map<String, String>> tickets = new ArrayList<>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
	Web web;
	boolean updateRequired, robotKnocks;
	String nextDeck;
	int reconnectSeconds = 120;
	private long nextUserId = 5000;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in hall: http " + HTTP_PORT + ", https " + HTTPS_PORT + ", game " + GAME_HOST + ":" + GAME_PORT);
		Thread.currentThread().join();
	}

	/** Starts the hall once per JVM (also across class loaders); later calls do nothing. */
	public static void start() { call("start"); }

	/** Stops the hall; the next start() begins again from the data files. */
	public static void stop() { call("stop"); }

	/** Test facility: a guest (on the account of that name if there is one) comes into the main hall, opens a table unless
	 * it sits at one, and invites the invitee (none when null) as one player (IND) or as everyone idle (ALL). Returns the table's id. */
	public static int inviteFrom(String guest, String invitee, boolean all) { return (Integer) call("invite", guest, invitee, all); }

	/** Test facility: how many DECLINE answers the hall has passed on to the named player. */
	public static int declinesTo(String name) { return (Integer) call("declines", name); }

	/** Test facility: a guest leaves the hall, and the table it sat at alone goes. */
	public static void guestLeaves(String guest) { call("guest", guest); }

	/** Makes an account a money player (status flag MONEY) or a free one; takes effect on its next login. */
	public static void setMoney(String name, boolean money) { call("money", name, money); }

	/** Closes a player's game connection abruptly, as a lost network would; the robot, seated in a running match,
	 * is then gone for 3 s as such a player is, and comes back (test facility). */
	public static void dropConnection(String name) { call("drop", name); }

	/** Test hook: a player with no connection comes into the main hall at a table of its own (true), or leaves (false). */
	public static void visit(String name, boolean in) { call("visit", name, in); }

	/** The last mail the hall sent to an address (confirmation code, password reminder), or null. */
	public static String lastMail(String address) { return (String) call("mail", address); }

	/** While set, the login answers code 75 (a newer app is needed). */
	public static void setUpdateRequired(boolean required) { call("update", required); }

	/** Seconds a dropped player may take to come back to a running match (sent to clients at login). */
	public static void setReconnectSeconds(int seconds) { call("reconnect", seconds); }

	/** Test facility: opens a table in the main room seated by the named players in order ("robot", else a guest
	 * with no app behind it); a MAX game to 100 points, 20 s a move, cost in half tickets. Returns the table's id. */
	public static int openTable(int cost, String... names) { return openTable(cost, false, names); }

	/** Test facility: as openTable, a ladder table when ladder is set (TableOptions' ladder flag). */
	public static int openTable(int cost, boolean ladder, String... names) { return (Integer) call("table", cost, names, ladder); }

	/** Test facility: the players and watchers of a table leave it, the guests leave the hall. */
	public static void closeTable(int tid) { call("close", tid); }

	/** Test facility: the next deal takes these cards first, in this order: seat 0's ten, seat 1's ten, the upcard, then
	 * the stock from its top ("S4S5.."); the cards not named follow, shuffled. */
	public static void setNextDeck(String cards) { call("deck", cards); }

	/** Test facility: while set, the robot knocks after its draw when the discard of its worst card leaves a knockable hand. */
	public static void setRobotKnocks(boolean knocks) { call("knocks", knocks); }

	/** The contact-us forms received so far (their fields, and "log" with the attached log text). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> supportTickets() { return (List<Map<String, String>>) call("tickets"); }

	/** The hall lives in a system property as a JDK function, so every class loader reaches the same one. */
	@SuppressWarnings("unchecked")
	private static Object call(Object... args) {
		synchronized (KEY.intern()) { // one lock for every class loader
			Function<Object[], Object> hall = (Function<Object[], Object>) System.getProperties().get(KEY);
			if (hall == null && args[0].equals("stop")) {
				return null;
			} else if (hall == null) {
				Hall h = new Hall();
				h.open();
				hall = h::command;
				System.getProperties().put(KEY, hall);
			}
			return hall.apply(args);
		}
	}

	private Object command(Object[] a) {
		if (a[0].equals("stop")) {
			System.getProperties().remove(KEY);
			close();
			return null;
		}
		synchronized (lock) {
			switch ((String) a[0]) {
			case "invite":
				return rooms.get(0).inviteFrom((String) a[1], (String) a[2], (Boolean) a[3]);
			case "declines":
				Room.Player p = rooms.get(0).byName((String) a[1]);
				return p == null ? 0 : p.declines;
			case "guest":
				rooms.get(0).guestLeaves((String) a[1]);
				return null;
			case "money":
				Account acc = account((String) a[1]);
				acc.status = (Boolean) a[2] ? acc.status | MONEY : acc.status & ~MONEY;
				return null;
			case "drop":
				rooms.forEach(r -> r.dropConnection((String) a[1]));
				return null;
			case "visit":
				rooms.get(0).visit(account((String) a[1]), (Boolean) a[2]);
				return null;
			case "mail":
				return mails.get(((String) a[1]).toLowerCase(Locale.US));
			case "update":
				updateRequired = (Boolean) a[1];
				return null;
			case "reconnect":
				reconnectSeconds = (Integer) a[1];
				return null;
			case "deck":
				nextDeck = (String) a[1];
				return null;
			case "knocks":
				robotKnocks = (Boolean) a[1];
				return null;
			case "tickets":
				return new ArrayList<>(tickets);
			case "table":
				return rooms.get(0).openTable((Integer) a[1], (String[]) a[2], (Boolean) a[3]);
			case "close":
				rooms.get(0).closeTable((Integer) a[1]);
				return null;
			default:
				return null;
			}
		}
	}

	private void open() {
		try {
			Path dir = dataDir();
			for (Map<String, String> row : readRows(dir.resolve("accounts.txt"))) {
				Account a = new Account(row);
				accounts.add(a);
				nextUserId = Math.max(nextUserId, a.userId + 1);
				if (a.balance > 0) { // the tickets it starts with, as one purchase a month ago (and "match=table:amount" a week ago)
					a.balance = 0;
					String[] match = row.getOrDefault("match", "0:0").split(":");
					ledger(a, null, "", "Tickets purchase", Double.parseDouble(row.get("balance")) - Double.parseDouble(match[1]), startedAt - 30 * 86400000L);
					if (row.containsKey("match")) ledger(a, "match", match[0], "Table " + match[0] + " entry", Double.parseDouble(match[1]), startedAt - 7 * 86400000L);
				}
			}
			for (Map<String, String> row : readRows(dir.resolve("tourneys.txt"))) {
				tourneys.add(new Tourney(row, GAME_PORT + 1 + tourneys.size()));
			}
			rooms.add(new Room(this, GAME_PORT, null));
			for (Tourney t : tourneys) rooms.add(new Room(this, t.port, t));
			for (Room r : rooms) r.open();
			web = new Web(this);
			web.open(dir.getParent().getParent().resolve("target/standin/keystore.p12"));
		} catch (IOException | RuntimeException e) {
			close();
			throw new IllegalStateException("Stand-in hall cannot start", e);
		}
	}

	private void close() {
		if (web != null) web.close();
		rooms.forEach(Room::close);
		timer.shutdownNow();
	}

	/** The folder of this file and its data: -Dstandin.dir, else stubs/server of the project. */
	private static Path dataDir() throws IOException {
		if (System.getProperty("standin.dir") != null) {
			return Paths.get(System.getProperty("standin.dir")).toAbsolutePath();
		} else if (Files.isDirectory(Paths.get("stubs/server"))) {
			return Paths.get("stubs/server").toAbsolutePath();
		}
		try { // target/test-classes -> the project
			Path classes = Paths.get(Hall.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return classes.getParent().getParent().resolve("stubs/server");
		} catch (Exception e) {
			throw new IOException("Cannot find stubs/server", e);
		}
	}

	/** Reads "key=value key=value" lines; '#' starts a comment, '_' in a value stands for a space. */
	private static List<Map<String, String>> readRows(Path file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			Map<String, String> row = new HashMap<>();
			for (String pair : line.trim().split("\\s+")) {
				row.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1).replace('_', ' '));
			}
			rows.add(row);
		}
		return rows;
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Runs a task later under the hall's lock. */
	void schedule(long delayMs, Runnable r) {
		if (timer.isShutdown()) return;
		timer.schedule(() -> {
			synchronized (lock) {
				try {
					r.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	Account account(String name) {
		return accounts.stream().filter(a -> a.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	Account accountById(long id) {
		return accounts.stream().filter(a -> a.userId == id).findFirst().orElse(null);
	}

	Account newAccount(String name) {
		Account a = new Account(Map.of("name", name, "user_id", Long.toString(nextUserId++)));
		accounts.add(a);
		return a;
	}

	String newSession(Account a) {
		String sid = Long.toString(100000000000L + random.nextInt(Integer.MAX_VALUE));
		sessions.put(sid, a);
		return sid;
	}

	void mail(String address, String text) {
		mails.put(address.toLowerCase(Locale.US), text);
	}

	/** Changes an account's balance and adds the row to its statement (account_statement). */
	void ledger(Account a, String type, String eventId, String description, double amount, long when) {
		a.balance = Math.round((a.balance + amount) * 100) / 100.0;
		Map<String, Object> row = new LinkedHashMap<>();
		if (type != null) row.put("type", type);
		row.put("event_id", eventId);
		row.put("description", description);
		row.put("date", format("yyyy-MM-dd", when, null));
		row.put("time", format("HH:mm", when, null));
		row.put("amount", amount);
		row.put("acct_stamp", String.format(Locale.US, "%.2f", a.balance));
		a.ledger.add(row);
	}

	static String format(String pattern, long when, String zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		if (zone != null) f.setTimeZone(TimeZone.getTimeZone(zone));
		return f.format(new Date(when));
	}

	/** A player's place on the ladder (the hall's people by rating), 0 when not on it. */
	int ladderRank(Account a) {
		if (a == null || (a.status & BOT) != 0) return 0;
		return 1 + (int) accounts.stream().filter(o -> (o.status & BOT) == 0 && o.rating > a.rating).count();
	}

	/** One player account; its details (e-mail, names, address...) under the keys the data file and the account reply use. */
	static final class Account {
		final Map<String, String> info = new HashMap<>();
		final long userId;
		final List<Map<String, Object>> ledger = new ArrayList<>();
		String name;
		int status, rating, maxRating, avatar, tries, games, wins, losses;
		double balance;
		long loginChangedAt;
		byte[] picture;
		Map<String, String> cashout;

		Account(Map<String, String> r) {
			info.putAll(r);
			name = r.get("name");
			userId = Long.parseLong(r.get("user_id"));
			status = Integer.parseInt(r.getOrDefault("status", "0"));
			balance = Double.parseDouble(r.getOrDefault("balance", "0"));
			rating = maxRating = Integer.parseInt(r.getOrDefault("rating", "1500"));
			avatar = Integer.parseInt(r.getOrDefault("avatar", "1"));
			tries = Integer.parseInt(r.getOrDefault("tries", "-1"));
			games = Integer.parseInt(r.getOrDefault("games", "0"));
			wins = Integer.parseInt(r.getOrDefault("wins", "0"));
			losses = Integer.parseInt(r.getOrDefault("losses", "0"));
		}

		String get(String key) {
			return info.getOrDefault(key, "");
		}

		boolean money() {
			return (status & MONEY) != 0;
		}
	}

	/** One tournament; its status follows from its start time and length. */
	final class Tourney {
		final long id, director, start;
		final String name, timeControl;
		final int fee, pairing, port, minutes;
		final double bonus;
		final List<Account> players = new ArrayList<>();

		Tourney(Map<String, String> r, int port) {
			id = Long.parseLong(r.get("id"));
			name = r.get("name");
			timeControl = r.getOrDefault("time_control", "5/0/0");
			fee = Integer.parseInt(r.getOrDefault("fee", "0"));
			pairing = Integer.parseInt(r.getOrDefault("pairing", "1"));
			minutes = Integer.parseInt(r.getOrDefault("minutes", "120"));
			start = startedAt + Long.parseLong(r.getOrDefault("start", "60")) * 60000L;
			bonus = Double.parseDouble(r.getOrDefault("bonus", "0"));
			director = Long.parseLong(r.getOrDefault("director", "0"));
			this.port = port;
			for (String n : r.getOrDefault("players", "").split(",")) {
				if (account(n) != null) players.add(account(n));
			}
		}

		char status() {
			long now = System.currentTimeMillis();
			return now < start ? 'P' : now < start + minutes * 60000L ? 'S' : 'F';
		}

		double pot() {
			return fee * players.size() + bonus;
		}
	}
}
