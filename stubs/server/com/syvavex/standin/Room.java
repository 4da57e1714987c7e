/*
 * Stand-in for the game hall's servers: one TCP game room (the main hall, or a tournament's room),
 * with the frames the app's TCPClient reads and writes. Plain and in memory, not the real hall.
 */
package com.syvavex.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Players, tables and the packets that are not about a table's game. */
final class Room {
	/**
	 * What follows the type byte of each client packet (TCPClient's send methods): b/B signed/unsigned byte,
	 * h short, i int, l long, U modified-UTF string, N a byte count and that many bytes, O the 26 bytes of TableOptions.
	 */
	private static final Map<Integer, String> LAYOUTS = Map.ofEntries(Map.entry(0x7f, "bUU"), Map.entry(0x12, "bU"),
			Map.entry(0x13, "U"), Map.entry(0x05, ""), Map.entry(0x06, ""), Map.entry(0x02, "hb"), Map.entry(0x03, "hO"),
			Map.entry(0x04, "bhh"), Map.entry(0x0d, "hiN"), Map.entry(0x10, "hhhN"), Map.entry(0x01, "hhU"),
			Map.entry(0x0c, "Bhh"), Map.entry(0x09, "h"), Map.entry(0x14, "h"), Map.entry(0x07, "bhhl"), Map.entry(0x0e, "b"),
			Map.entry(0x0f, "bhh"), Map.entry(0x0a, "bhh"));
	final Hall hall;
	final int port;
	final Hall.Tourney tourney;
	final Map<Integer, Player> players = new LinkedHashMap<>();
	final Map<Integer, GinTable> tables = new TreeMap<>();
	private final List<Conn> conns = new ArrayList<>();
	private ServerSocket server;
	private int nextPid = 1;

	Room(Hall hall, int port, Hall.Tourney tourney) {
		this.hall = hall;
		this.port = port;
		this.tourney = tourney;
	}

	void open() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Hall.daemon(() -> {
			while (!server.isClosed()) {
				try {
					Conn c = new Conn(server.accept());
					synchronized (hall.lock) {
						conns.add(c);
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-room-" + port).start();
		for (Hall.Account a : tourney == null ? hall.accounts : List.<Hall.Account>of()) {
			if ((a.status & Hall.BOT) != 0) { // the robot is online and idle in the main hall
				Player robot = new Player(nextPid++, a);
				robot.robot = true;
				players.put(robot.pid, robot);
			}
		}
	}

	void close() {
		try {
			server.close();
		} catch (IOException | RuntimeException e) {
			// closing anyway
		}
		synchronized (hall.lock) {
			conns.forEach(Conn::abort);
		}
	}

	private void handle(Conn c, Packet k) {
		Player me = c.player;
		int[] n = k.n;
		if (k.type == 0x7f) {
			login(c, k.s.get(0), k.s.get(1));
			return;
		} else if (me == null || me.conn != c) {
			return;
		}
		switch (k.type) {
		case 0x06: // PING
			c.send(new F(0x16).done());
			break;
		case 0x05: // QUIT
			leaveRoom(me);
			break;
		case 0x02: // TABLE_JOIN: tid, mode (0 play, 1 watch, 2 invited, -2/-3 leave)
			GinTable t = tables.get(n[0]);
			if (t == null && n[1] >= 0) {
				c.send(error(1, 9));
			} else if (t != null && n[1] >= 0) {
				t.join(me, n[1]);
			} else if (t != null && t.seat(me) >= 0) {
				t.leave(me);
			}
			break;
		case 0x03: // TABLE_SERVE: tid (-1 = a new table), options
			serve(me, n[0], k.data);
			break;
		case 0x04: // PLAY: command, pid, tid
		case 0x0d: // MOVE: tid, time, move
		case 0x10: // GM_COMMAND: pid, tid, command, text
		case 0x0f: // TABLE_OP: mode, tid, pid
		case 0x0a: // SERVICE: type, tid, 0
		case 0x14: // GET_PROGRESS: tid
			int tid = k.type == 0x04 ? n[2] : k.type == 0x0d || k.type == 0x14 ? n[0] : n[1];
			if (me.table != null && me.table.tid == tid) me.table.packet(me, k);
			break;
		case 0x01: // MESSAGE: target, tid, text
			chat(me, n[0], n[1], k.s.get(0));
			break;
		case 0x0c: // INVITE: type, destination, tid
			invite(me, n[0], n[1], tables.get(n[2]));
			break;
		case 0x09: // FINGER: pid
			finger(me, players.get(n[0]));
			break;
		case 0x07: // LAG: mode, pid, pid2, time
			lag(me, n[0], players.get(n[1]), k.l);
			break;
		default: // IDENT, SET_LANGUAGE, ALIVE
			break;
		}
	}

	/** LOGIN: the session from the login reply; a second login of the same player takes over its place. */
	private void login(Conn c, String usr, String sid) {
		Hall.Account a = hall.sessions.get(sid);
		boolean stop = a != null && a.get("stop").equals("1");
		if (a == null || !a.name.equalsIgnoreCase(usr) || stop) {
			c.send(error(0, stop ? 6 : 3));
			c.closeLater();
			return;
		}
		Player p = byName(a.name);
		boolean back = p != null, wasLost = back && p.lost;
		if (p == null) {
			p = new Player(nextPid++, a);
			players.put(p.pid, p);
		} else if (p.conn != null) {
			p.conn.abort(); // the stale connection of a client that reconnects
		}
		p.conn = c;
		p.lost = false;
		p.loginAt = System.currentTimeMillis();
		c.player = p;
		c.send(new F(0x7f).s(p.pid).i(3).done()); // YOU_ARE, reconnections left
		c.send(join(p));
		for (Player o : players.values()) {
			if (o != p) c.send(join(o));
		}
		if (a.money()) c.send(money(p, 0)); // the balance, OK
		for (GinTable t : tables.values()) t.describeTo(p);
		c.send(message(-7, p.pid, -1, "Hi " + a.name + ", welcome to SyvaVex Gin!"));
		c.send(command(0x15, p.pid, -1, hall.reconnectSeconds)); // RECONNECTION_TIME
		if (!back) {
			toAllBut(p, join(p));
		} else if (p.table != null) {
			p.table.rejoined(p, wasLost);
		}
	}

	/** A socket closed without QUIT: a player of a running match may come back in time, others leave. */
	private void dropped(Conn c) {
		conns.remove(c);
		Player p = c.player;
		if (p == null || p.conn != c) return;
		p.conn = null;
		if (p.table != null && p.table.matchOn && p.table.seat(p) < 2) {
			p.lost = true;
			p.lostAt = System.currentTimeMillis();
			p.table.toTable(command(0x07, p.pid, p.table.tid, 0)); // POSTPONE: the other may wait, take the win or abort
			expireLater(p);
		} else {
			leaveRoom(p);
		}
	}

	void expireLater(Player p) {
		long limit = hall.reconnectSeconds * 2000L + 5000;
		hall.schedule(limit, () -> {
			if (p.lost && players.get(p.pid) == p && System.currentTimeMillis() - p.lostAt >= limit - 100) leaveRoom(p);
		});
	}

	/** QUIT, or gone for good: TABLE_LEAVE (the table first ends a running match), then LEAVE. */
	void leaveRoom(Player p) {
		if (p.table != null) p.table.leave(p);
		players.remove(p.pid);
		toAll(new F(0x03).s(p.pid).b(0).done());
		if (p.conn != null) {
			p.conn.closeLater();
			p.conn = null;
		}
		p.lost = false;
	}

	/** A lost network: a player's socket closes; the robot, in a running match, is gone for 3 s (test facility). */
	void dropConnection(String name) {
		Player p = byName(name);
		if (p != null && p.conn != null) {
			p.conn.abort();
		} else if (p != null && p.robot && p.table != null && p.table.matchOn && !p.lost) {
			GinTable t = p.table;
			p.lost = true;
			t.toTable(command(0x07, p.pid, t.tid, 0)); // POSTPONE
			hall.schedule(3000, () -> {
				p.lost = false;
				if (p.table == t) t.rejoined(p, true);
			});
		}
	}

	/** Hall.visit: a player present without a connection, as the robot is, opens a table (to 100 points, rated), or leaves. */
	void visit(Hall.Account a, boolean in) {
		Player p = byName(a.name);
		if (in && p == null) {
			players.put((p = new Player(nextPid++, a)).pid, p);
			toAll(join(p));
			byte[] options = new byte[26];
			options[5] = 1;
			options[17] = 100;
			serve(p, -1, options);
		} else if (!in && p != null && p.conn == null) {
			leaveRoom(p);
		}
	}

	/** A login name changed over HTTP: the others learn it now unless the player sits at a table. */
	void renamed(Hall.Account a) {
		Player p = byName(a.name);
		if (p != null && p.table == null && p.conn != null) toAll(join(p));
	}

	private void serve(Player me, int tid, byte[] options) {
		GinTable t = tables.get(tid);
		if (tid < 0 && me.table != null) {
			send(me, error(1, 1));
		} else if (tid < 0) {
			int id = 0;
			while (tables.containsKey(id)) {
				id++;
			}
			tables.put(id, t = new GinTable(this, id, options, me));
			for (Player p : players.values()) t.describeTo(p);
		} else if (t == null || t.owner != me || t.matchOn) {
			send(me, error(1, t == null ? 9 : t.owner != me ? 5 : 4));
		} else {
			t.options = options;
			toAll(new F(0x04).s(tid).raw(options).done());
		}
	}

	/** Test facility (Hall.openTable): a table seated by the robot or by guests, players with no app behind them. */
	int openTable(int cost, String[] names, boolean ladder) {
		ByteBuffer o = ByteBuffer.allocate(26); // TableOptions' wire order
		o.put((byte) 0).putShort((short) 5).putShort((short) 0).put((byte) 1).putShort((short) cost).putInt(0).put((byte) 0)
				.putShort((short) 20).put((byte) 1).putShort((short) 100).putShort((short) 10).put((byte) (ladder ? 1 : 0)).put((byte) 0).putInt(0);
		GinTable t = null;
		for (String name : names) {
			Player p = byName(name);
			if (p == null) { // a guest
				p = new Player(nextPid++, new Hall.Account(Map.of("name", name, "user_id", Integer.toString(8000 + nextPid))));
				players.put(p.pid, p);
				toAll(join(p));
			}
			if (t == null) {
				int id = 0;
				while (tables.containsKey(id)) {
					id++;
				}
				tables.put(id, t = new GinTable(this, id, o.array(), p));
			} else {
				t.seats[1] = p;
				p.table = t;
			}
		}
		for (Player p : players.values()) t.describeTo(p);
		return t.tid;
	}

	/** Test facility (Hall.closeTable): everyone leaves the table, and the guests the hall. */
	void closeTable(int tid) {
		GinTable t = tables.get(tid);
		for (int i = 0; t != null && i < t.seats.length; i++) {
			Player p = t.seats[i];
			if (p != null && !hall.accounts.contains(p.acc)) {
				leaveRoom(p);
			} else if (p != null) {
				t.leave(p);
			}
		}
	}

	/** Hall chat to all, table chat to the table, private chat to one (the sender gets its own line back). */
	private void chat(Player me, int target, int tid, String text) {
		if (target == -5 || text.startsWith("/")) {
			chatCommand(me, text);
		} else if (target == -2) {
			toAll(message(-2, me.pid, -1, text));
		} else if (target == -3 && tables.get(tid) != null && tables.get(tid).seat(me) >= 0) {
			tables.get(tid).toTable(message(-3, me.pid, tid, text));
		} else if (target >= 0 && players.get(target) != null) {
			send(players.get(target), message(-4, me.pid, -1, text));
			send(me, message(-6, me.pid, -1, text));
		} else if (target >= 0) {
			send(me, error(4, 4));
		}
	}

	/** Chat commands: /mute /unmute [name], /ignore /unignore name, /help, /colored, /uncolored. */
	private void chatCommand(Player me, String text) {
		String[] words = text.replaceFirst("^/", "").trim().split("\\s+", 2);
		List<String> names = List.of("mute", "unmute", "ignore", "unignore", "help", "colored", "uncolored");
		int type = names.indexOf(words[0].toLowerCase());
		type = type >= 5 ? type + 10 : type; // GameCommand COLORED 0x0f, UNCOLORED 0x10
		Player who = words.length > 1 ? byName(words[1].trim()) : null;
		if (type < 0) {
			send(me, error(4, 1));
		} else if (type <= 3 && words.length > 1 && who == null) {
			send(me, error(4, 4));
		} else if ((type == 2 || type == 3) && who == null) {
			send(me, error(4, 2));
		} else { // COLORED / UNCOLORED are shown in the chat named by tid: the table's, or -4 the hall's
			send(me, command(type, who == null ? -1 : who.pid, type >= 0x0f ? (me.table != null ? me.table.tid : -4) : -1, 0));
		}
	}

	/** Invitations: to one player (1), to everyone idle (0), or a decline (4) back to the table's owner. */
	private void invite(Player me, int type, int dest, GinTable t) {
		List<Player> to = new ArrayList<>();
		if (t == null) {
			send(me, error(1, 9));
		} else if (type == 4) {
			if (players.get(dest) != null) players.get(dest).declines++;
			send(players.get(dest), invite(4, t.tid));
		} else if (type == 1 && players.get(dest) == null) {
			send(me, error(1, 10));
		} else if (type == 1 && t.seat(me) >= 0) {
			to.add(players.get(dest));
		} else if (t.seat(me) >= 0) {
			players.values().stream().filter(p -> p != me && p.table == null && (p.conn != null || p.robot)).forEach(to::add);
		}
		for (Player p : to) {
			t.invited.add(p.pid);
			if (p.robot) {
				t.robotInvited(p);
			} else {
				send(p, invite(type, t.tid));
			}
		}
	}

	/** Player info: the statistics (STAT) and the country (FINGER). */
	private void finger(Player me, Player p) {
		if (p == null) return;
		Hall.Account a = p.acc;
		long now = System.currentTimeMillis();
		int tourneys = (int) hall.tourneys.stream().filter(t -> t.players.contains(a) && t.status() == 'F').count();
		send(me, new F(0x09).s(p.pid).l(a.userId).i(a.status).i((int) (p.loginAt / 1000)).i((int) ((now - p.loginAt) / 1000))
				.i(0).i((int) (hall.startedAt / 1000 - a.userId % 1000 * 86400)).i(a.games).i(a.wins).i(a.losses).i(0)
				.i(0).i(a.rating).i(Math.max(a.rating, a.maxRating)).i(0).i(0).i(tourneys).i(0).i(0).i(0)
				.i(hall.ladderRank(a)).done());
		Map<String, String> countries = Map.of("US", "USA", "GB", "United Kingdom", "CA", "Canada", "DE", "Germany",
				"FR", "France", "AU", "Australia", "IE", "Ireland");
		String code = a.info.getOrDefault("country", "US");
		send(me, new F(0x15).s(p.pid).u(code).u(countries.getOrDefault(code, code)).done());
	}

	/** LAG mode 1 asks a player's lag: the server asks that client (mode 1) and passes its answer on (mode 2). */
	private void lag(Player me, int mode, Player p, long time) {
		long now = System.currentTimeMillis();
		if (mode == 2) {
			me.lag = Math.max(1, now - time);
			me.lagAskers.forEach(asker -> send(asker, new F(0x0a).b(2).s(me.pid).s(-1).l(me.lag).done()));
			me.lagAskers.clear();
		} else if (p != null && p.conn == null) { // no app to ask: the last lag measured
			send(me, new F(0x0a).b(2).s(p.pid).s(-1).l(p.robot ? 1 : p.lag).done());
		} else if (p != null) {
			p.lagAskers.add(me);
			send(p, new F(0x0a).b(1).s(p.pid).s(-1).l(now).done());
		}
	}

	/** Test facility (Hall.inviteFrom): a guest, with no app behind it, at a table of its own invites a player. */
	int inviteFrom(String name, String invitee, boolean all) {
		Player g = byName(name), to = invitee == null ? null : byName(invitee);
		if (g == null) {
			Hall.Account a = hall.account(name);
			g = new Player(nextPid++, a != null ? a : new Hall.Account(Map.of("name", name, "user_id", "0")));
			players.put(g.pid, g);
			toAllBut(g, join(g));
		}
		if (g.table == null) {
			byte[] options = new byte[26]; // TableOptions' wire order: a free GIN game to 100 points
			options[17] = 100;
			int id = 0;
			while (tables.containsKey(id)) {
				id++;
			}
			tables.put(id, new GinTable(this, id, options, g));
			for (Player p : players.values()) g.table.describeTo(p);
		}
		if (to != null) {
			g.table.invited.add(to.pid);
			send(to, invite(all ? 0 : 1, g.table.tid));
		}
		return g.table.tid;
	}

	/** Test facility (Hall.guestLeaves). */
	void guestLeaves(String name) {
		Player g = byName(name);
		if (g != null && g.conn == null && !g.robot) leaveRoom(g);
	}

	Player byName(String name) {
		return players.values().stream().filter(p -> p.acc.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	void send(Player p, byte[] frame) {
		if (p != null && p.conn != null) p.conn.send(frame);
	}

	void toAll(byte[] frame) {
		toAllBut(null, frame);
	}

	void toAllBut(Player but, byte[] frame) {
		players.values().stream().filter(p -> p != but).forEach(p -> send(p, frame));
	}

	static byte[] error(int category, int number) {
		return new F(0x01).b(category).b(number).done();
	}

	static byte[] join(Player p) { // JOIN: pid, nick, rating, status flags, join, away, avatar
		return new F(0x02).s(p.pid).u(p.acc.name).s(p.acc.rating).i(p.acc.status).b(1).b(0).s(p.acc.avatar).done();
	}

	static byte[] message(int type, int from, int tid, String text) {
		return new F(0x06).b(type).s(from).s(tid).u(text).u("0").done();
	}

	static byte[] command(int type, int pid, int tid, int param) {
		return new F(0x1c).b(type).s(pid).s(tid).i(param).done();
	}

	static byte[] money(Player p, int type) { // MONEY: the player's balance and why it changed (0 OK, 9 START, 6 WIN, 15 ABORT)
		return new F(0x1f).s(p.pid).fl((float) p.acc.balance).s(type).done();
	}

	static byte[] invite(int type, int tid) {
		return new F(0x17).b(type).s(tid).done();
	}

	/** A player present in the room; the robot has no connection. */
	static final class Player {
		final int pid;
		final Hall.Account acc;
		final List<Player> lagAskers = new ArrayList<>();
		Conn conn;
		GinTable table;
		boolean robot, lost;
		int declines; // DECLINE answers passed on to this player (Hall.declinesTo)
		long lag, lostAt, loginAt = System.currentTimeMillis();

		Player(int pid, Hall.Account acc) {
			this.pid = pid;
			this.acc = acc;
		}
	}

	/** A client packet: TCPClient sends "0 | type | payload" with no size, so it is read by its type's layout. */
	static final class Packet {
		int type;
		final int[] n = new int[4];
		final List<String> s = new ArrayList<>();
		long l;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.US_ASCII);
		}

		static Packet read(DataInputStream in) throws IOException {
			in.readUnsignedByte();
			Packet k = new Packet();
			k.type = in.readUnsignedByte();
			String layout = LAYOUTS.get(k.type);
			if (layout == null) throw new IOException("Unknown client packet type " + k.type);
			int i = 0;
			for (char f : layout.toCharArray()) {
				switch (f) {
				case 'b': k.n[i++] = in.readByte(); break;
				case 'B': k.n[i++] = in.readUnsignedByte(); break;
				case 'h': k.n[i++] = in.readShort(); break;
				case 'i': k.n[i++] = in.readInt(); break;
				case 'l': k.l = in.readLong(); break;
				case 'U': k.s.add(in.readUTF()); break;
				default: // N, O
					k.data = new byte[f == 'O' ? 26 : in.readUnsignedByte()];
					in.readFully(k.data);
				}
			}
			return k;
		}
	}

	/** A server frame: "int16 size | 0 | type | payload". */
	static final class F {
		private interface Io {
			void run() throws IOException;
		}

		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream d = new DataOutputStream(bytes);

		F(int type) {
			bytes.writeBytes(new byte[] { 0, 0, 0, (byte) type });
		}

		private F w(Io io) {
			try {
				io.run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}

		F b(int v) { return w(() -> d.writeByte(v)); }

		F s(int v) { return w(() -> d.writeShort(v)); }

		F i(int v) { return w(() -> d.writeInt(v)); }

		F l(long v) { return w(() -> d.writeLong(v)); }

		F fl(float v) { return w(() -> d.writeFloat(v)); }

		F u(String v) { return w(() -> d.writeUTF(v)); }

		F raw(byte[] v) { return w(() -> d.write(v)); }

		byte[] done() {
			byte[] a = bytes.toByteArray();
			a[0] = (byte) ((a.length - 2) >> 8);
			a[1] = (byte) (a.length - 2);
			return a;
		}
	}

	/** One client connection: a reader thread handles its packets under the hall's lock, a writer sends the frames. */
	final class Conn {
		private final byte[] end = new byte[0];
		private final Socket socket;
		private final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		Player player;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream os = socket.getOutputStream();
			Hall.daemon(() -> {
				try {
					while (true) {
						Packet k = Packet.read(in);
						synchronized (hall.lock) {
							handle(this, k);
						}
					}
				} catch (IOException | RuntimeException e) {
					if (e instanceof RuntimeException) e.printStackTrace();
				}
				abort();
				synchronized (hall.lock) {
					dropped(this);
				}
			}, "standin-read-" + port).start();
			Hall.daemon(() -> {
				try {
					for (byte[] f = out.take(); f != end; f = out.take()) {
						os.write(f);
						os.flush();
					}
					socket.close();
				} catch (IOException | InterruptedException e) {
					// the connection is gone
				}
			}, "standin-write-" + port).start();
		}

		void send(byte[] frame) {
			out.add(frame);
		}

		void closeLater() {
			out.add(end);
		}

		void abort() {
			try {
				socket.setSoLinger(true, 0);
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			out.add(end);
		}
	}
}
