/*
 * Stand-in for the game hall's servers: the web site (api.plx and the other scripts the app calls),
 * on http port 80 and https port 443 of the loopback address. Plain, in memory, not the real hall.
 */
package com.syvavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** HTTP and HTTPS: one handler, routed on the script's path and, for api.plx, on "do". */
final class Web implements HttpHandler {
	private static final String NAME = "[A-Za-z][A-Za-z0-9_]{2,14}", NAME_RULE = "Use 3 to 15 letters, digits or _, starting with a letter";
	private final Hall hall;
	private final Set<String> formKeys = new HashSet<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> Hall.daemon(r, "standin-web"));
	private HttpServer http;
	private HttpsServer https;

	Web(Hall hall) {
		this.hall = hall;
	}

	void open(Path keystore) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, Hall.HTTP_PORT), 50);
		if (Files.exists(keystore)) {
			https = HttpsServer.create(new InetSocketAddress(lo, Hall.HTTPS_PORT), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore)));
		} else {
			System.err.println("Stand-in hall: no " + keystore + " (made by the build's keytool step), https is off");
		}
		for (HttpServer s : https == null ? List.of(http) : List.of(http, https)) {
			s.createContext("/", this);
			s.setExecutor(pool);
			Thread starter = Hall.daemon(s::start, "standin-web-start"); // so that its dispatcher is a daemon too
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	void close() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		pool.shutdownNow();
	}

	private static SSLContext ssl(Path keystore) throws IOException {
		try (InputStream in = Files.newInputStream(keystore)) {
			char[] pass = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (Exception e) {
			throw new IOException("Cannot load " + keystore, e);
		}
	}

	/** GET or POST (urlencoded or multipart); answers JSON, the password and prize pages' HTML, or an avatar's bytes. */
	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			query(x.getRequestURI().getRawQuery(), p);
			byte[] body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
			} else {
				query(new String(body, StandardCharsets.UTF_8), p);
			}
			Object out;
			synchronized (hall.lock) {
				out = route(x.getRequestURI().getPath(), p, files);
			}
			boolean html = out instanceof String, image = out instanceof byte[];
			byte[] bytes = image ? (byte[]) out : (html ? (String) out : json(out)).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", image ? "image/png" : html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
			x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : bytes.length);
			if (out != null) x.getResponseBody().write(bytes);
		} catch (RuntimeException e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	private Object route(String path, Map<String, String> p, Map<String, byte[]> files) {
		switch (path) {
		case "/cgi-bin/api.plx":
			return api(p.getOrDefault("do", ""), p, files);
		case "/cgi-bin/lostpwd.plx":
			Hall.Account a = hall.account(p.getOrDefault("usr", ""));
			if (a == null || a.get("email").isEmpty() || !a.get("email").equalsIgnoreCase(p.get("email"))) {
				return reply(101, "Wrong user name or e-mail");
			}
			hall.mail(a.get("email"), "Your SyvaVex password for " + a.name + " is: " + a.get("password"));
			return obj("code", "0");
		case "/exec/chg.plx":
			return "<html><body><p class=b4>" + changePassword(p) + "</p></body></html>";
		case "/cgi-bin/contactus2.plx":
			return contactUs(p, files);
		case "/cgi-bin/calc.plx": // the prize calculator's page: the prizes by number of players, as tourneys pays them
			StringBuilder calc = new StringBuilder("<html><body><table><tr><th>Players</th><th>1st</th><th>2nd</th></tr>");
			for (int n = 2; n <= 32; n *= 2) {
				calc.append(String.format(Locale.US, "<tr><td>%d</td><td>%.2f</td><td>%.2f</td></tr>", n, number(p.get("fee")) * n * 0.7, number(p.get("fee")) * n * 0.3));
			}
			return calc.append("</table></body></html>").toString();
		case "/cgi-bin/get_avatar.plx":
			Hall.Account owner = hall.accountById(number(p.get("uid")));
			return owner == null ? null : owner.picture;
		default:
			return null;
		}
	}

	private Object api(String action, Map<String, String> p, Map<String, byte[]> files) {
		switch (action) {
		case "login":
			return login(p);
		case "register":
			String problem = nameProblem(p.get("newusr"), null);
			if (problem != null) return reply(26, problem);
			Hall.Account a = hall.newAccount(p.get("newusr"));
			a.info.put("udid", p.getOrDefault("udid", ""));
			a.tries = 0;
			return obj("code", "0", "usr", a.name, "user_id", Long.toString(a.userId), "session", hall.newSession(a));
		case "is_name_available":
			problem = nameProblem(p.get("name"), null);
			return problem == null ? obj("code", "0") : reply(26, problem);
		case "conf":
			return obj("code", "0", "should_send_logs", "1");
		case "other_games":
			return otherGames(p.getOrDefault("game_id", p.getOrDefault("gameid", "3")));
		case "tourneys":
			List<Object> list = new ArrayList<>();
			hall.tourneys.forEach(t -> list.add(tourney(t)));
			return obj("code", "0", "P", json(list));
		case "tourney_brackets":
			return brackets(hall.tourneys.stream().filter(t -> Long.toString(t.id).equals(p.get("tid"))).findFirst().orElse(null));
		case "get_ladder_rank2":
			Map<String, Object> ranks = obj("code", "0");
			for (int i = 1; p.containsKey("player_name" + i); i++) {
				int rank = hall.ladderRank(hall.account(p.get("player_name" + i)));
				ranks.put("rank" + i, rank == 0 ? "-" : Integer.toString(rank));
			}
			return ranks;
		default:
			break;
		}
		Hall.Account me = hall.sessions.get(p.getOrDefault("sid", ""));
		if (me == null || (p.get("usr") != null && !me.name.equalsIgnoreCase(p.get("usr")))) {
			return reply(2, "Your session has expired, please log in again");
		}
		switch (action) {
		case "account":
			Map<String, Object> r = obj("code", "0", "usr", me.name, "user_id", Long.toString(me.userId),
					"email_verified", me.info.getOrDefault("email_verified", "null"),
					"real_name", json(obj("first_name", me.get("first_name"), "last_name", me.get("last_name"))),
					"avatar_id", Integer.toString(me.avatar), "acct_value", money(me.balance),
					"status", Integer.toString(me.status), "tries", Integer.toString(me.tries));
			for (String k : List.of("email", "first_name", "last_name", "gender", "country", "state", "province", "city", "address", "zip")) {
				r.put(k, me.get(k));
			}
			if (me.info.containsKey("email_new")) r.put("email_new", me.get("email_new"));
			return r;
		case "change_login":
			return changeLogin(me, p.getOrDefault("new_login", ""));
		case "vip_register":
			if (!email(p.get("email"))) {
				return reply(33, "Wrong e-mail address");
			} else if (!zip(p.get("zip"))) {
				return reply(38, "Wrong postal code");
			} else if (p.getOrDefault("first_name", "").isBlank() || p.getOrDefault("last_name", "").isBlank()) {
				return reply(1, "Please enter your first and last name");
			}
			for (String k : List.of("first_name", "last_name", "gender", "country", "city", "address", "state", "province", "zip")) {
				me.info.put(k, p.getOrDefault(k, "").trim());
			}
			return confirmEmail(me, p.get("email"));
		case "confirm_email":
			if (!me.info.containsKey("email_new")) {
				return reply(20, "There is no e-mail address to confirm");
			} else if (!me.get("password").equals(p.getOrDefault("password", ""))) {
				return reply(19, "Wrong password");
			} else if (!me.get("code").equals(p.getOrDefault("num", "").trim())) {
				return reply(18, "Wrong confirmation code");
			}
			me.info.put("email", me.info.remove("email_new"));
			me.info.put("email_verified", LocalDate.now().toString());
			me.tries = -1;
			return obj("code", "0");
		case "change_email":
			return email(p.get("new_email")) ? confirmEmail(me, p.get("new_email")) : reply(16, "Wrong e-mail address");
		case "change_name":
			String first = p.getOrDefault("firstname", "").trim(), last = p.getOrDefault("lastname", "").trim();
			if (!first.matches("[\\p{L} .'-]{1,30}") || !last.matches("[\\p{L} .'-]{1,30}")) return reply(10, "Invalid name");
			me.info.put("first_name", first);
			me.info.put("last_name", last);
			return obj("code", "0");
		case "change_address":
			if (p.getOrDefault("street", "").isBlank()) {
				return reply(13, "Please enter the street address");
			} else if (p.getOrDefault("city", "").isBlank()) {
				return reply(15, "Please enter the city");
			} else if (!zip(p.get("zip"))) {
				return reply(14, "Wrong postal code");
			}
			boolean us = "us".equals(p.get("region"));
			for (String[] k : new String[][] { { "country", "country" }, { "address", "street" }, { "city", "city" }, { "zip", "zip" } }) {
				me.info.put(k[0], p.getOrDefault(k[1], "").trim());
			}
			me.info.put("state", us ? p.getOrDefault("state", "") : "");
			me.info.put("province", us ? "" : p.getOrDefault("province", ""));
			return obj("code", "0");
		case "change_face": // a built-in icon (id = its index + 1), or an uploaded picture "avafile"
			int icon = (int) number(p.get("id")) - 1;
			if (!files.containsKey("avafile") && (icon < 1 || icon > 29)) return reply(1, "There is no such icon");
			me.picture = files.containsKey("avafile") ? files.get("avafile") : me.picture;
			me.avatar = files.containsKey("avafile") ? 0 : icon;
			return obj("code", "0");
		case "tourney_signup":
		case "tourney_withdraw":
			return obj("code", Integer.toString(signup(me, action.equals("tourney_signup"), p)));
		case "account_statement":
			return statement(me, p);
		case "cout_list":
			return withCode(me.cashout == null ? Map.of("wr", "", "tm", "", "amt", "") : me.cashout);
		case "cout_req":
			return cashout(me, p);
		default:
			return reply(1, "Unknown action " + action);
		}
	}

	/** login: by password, by a live session ("sid"), by a social token, or a registered device with no password yet. */
	private Map<String, Object> login(Map<String, String> p) {
		if (hall.updateRequired) {
			return obj("code", "75", "descr", "Please update the app", "google_play", "market://details?id=" + p.getOrDefault("app", "com.syvavex.ginrummy"));
		}
		Hall.Account a;
		String sid = null, network = p.containsKey("fbtoken") ? "fbtoken" : p.containsKey("twittertoken") ? "twittertoken" : p.containsKey("googletokenid") ? "googletokenid" : null;
		if (network != null) { // any token the sign-in stand-ins hand out; a new one gets an account with a temporary "*" name
			String token = network + ":" + p.get(network);
			if (token.endsWith(":") || token.endsWith(":null")) return reply(22, "The sign-in was not accepted");
			a = hall.accounts.stream().filter(o -> token.equals(o.get("social"))).findFirst().orElse(null);
			if (a == null) {
				a = hall.newAccount("*" + network.charAt(0) + (hall.accounts.size() + 1000));
				a.info.put("social", token);
			}
		} else {
			a = hall.account(p.getOrDefault("usr", ""));
			String password = p.getOrDefault("password", ""), given = p.getOrDefault("sid", "");
			if (a == null || a.get("password").equals("-")) {
				return reply(23, "Unknown user");
			} else if (!password.isEmpty() && !password.equals(a.get("password"))) {
				return reply(22, "Wrong password");
			} else if (password.isEmpty() && !given.isEmpty() && !given.equals("null")) {
				if (hall.sessions.get(given) != a) return reply(2, "Your session has expired");
				sid = given;
			} else if (password.isEmpty() && (!a.get("password").isEmpty() || !a.get("udid").equals(p.get("udid")))) {
				return reply(22, "Please enter your password");
			}
		}
		sid = sid != null ? sid : hall.newSession(a);
		a.tries += a.tries == -1 ? 0 : 1; // logins while the registration is incomplete
		List<Object> messages = new ArrayList<>(), challenges = new ArrayList<>();
		if (a.info.containsKey("pager")) {
			messages.add(obj("Message", a.get("pager"), "TimeStamp", Hall.format("MMM dd yyyy h:mma", System.currentTimeMillis(), null), "Age", 0));
		}
		Hall.Account issuer = hall.account(a.get("challenge"));
		if (issuer != null) {
			challenges.add(obj("ChallengeID", Long.toString(issuer.userId * 1000 + a.userId % 1000), "IssuerName", issuer.name, "GameID", 3));
		}
		boolean stop = a.get("stop").equals("1");
		if (!stop) { // the pager is delivered once
			a.info.remove("pager");
			a.info.remove("challenge");
		}
		Map<String, Object> r = obj("code", "0", "session", sid, "usr", a.name, "user_id", Long.toString(a.userId),
				"status", Integer.toString(a.status), "acct_value", money(a.balance), "sign_needed", "0", "stop", stop ? "1" : "0",
				"tries", Integer.toString(a.tries), "name", "Main Hall", "host", Hall.GAME_HOST, "port", Integer.toString(Hall.GAME_PORT),
				"pager", json(obj("messages", messages, "challenges", challenges)));
		if (a.info.containsKey("bonus")) r.put("bonus", a.get("bonus"));
		if (a.info.containsKey("disturb")) r.put("disturb", a.get("disturb"));
		return r;
	}

	/** Why a login name cannot be had (null when it can); "Name" marks a taken or reserved one. */
	private String nameProblem(String name, Hall.Account me) {
		Hall.Account owner = hall.account(name);
		if (name == null || !name.matches(NAME)) {
			return NAME_RULE;
		} else if (owner != null && owner != me) {
			return "Name is already taken";
		}
		String low = name.toLowerCase(Locale.US);
		return low.contains("admin") || low.startsWith("guest") ? "Name is reserved" : null;
	}

	private Map<String, Object> changeLogin(Hall.Account me, String name) {
		String problem = nameProblem(name, me);
		if (!me.name.startsWith("*") && System.currentTimeMillis() - me.loginChangedAt < 7 * 86400000L) {
			return reply(4, "The login can be changed once in 7 days");
		} else if (!name.matches(NAME)) {
			return reply(5, NAME_RULE);
		} else if (problem != null) {
			return reply(problem.contains("taken") ? 7 : 6, problem);
		}
		me.name = name;
		me.loginChangedAt = System.currentTimeMillis();
		hall.rooms.forEach(r -> r.renamed(me));
		return obj("code", "0", "usr", name);
	}

	/** A new address waits as "email_new" until confirm_email brings the code mailed to it. */
	private Map<String, Object> confirmEmail(Hall.Account me, String address) {
		me.info.put("email_new", address.trim());
		me.info.put("code", Integer.toString(10000 + hall.random.nextInt(90000)));
		String password = me.get("password").isEmpty() ? Integer.toString(100000 + hall.random.nextInt(900000)) : null;
		if (password != null) me.info.put("password", password); // an account signed up in the app has none to confirm with
		hall.mail(address.trim(), (password == null ? "" : "Your SyvaVex password is " + password + ". ")
				+ "Your SyvaVex confirmation code is " + me.get("code"));
		return obj("code", "0");
	}

	private String changePassword(Map<String, String> p) {
		Hall.Account a = hall.sessions.get(p.getOrDefault("a_sid", ""));
		String next = p.getOrDefault("newPassword1", "");
		if (a == null || !a.name.equalsIgnoreCase(p.get("a_usr"))) {
			return "Your session has expired, please log in again.";
		} else if (!a.get("password").equals(p.getOrDefault("oldPassword", ""))) {
			return "The old password is not correct.";
		} else if (!next.equals(p.get("newPassword2"))) {
			return "The new passwords do not match.";
		} else if (next.length() < 4) {
			return "The new password must have at least 4 characters.";
		}
		a.info.put("password", next);
		return "Your password has been changed.";
	}

	/** GET: a form key and the categories; POST (multipart): the form, with the game log attached as "log". */
	private Map<String, Object> contactUs(Map<String, String> p, Map<String, byte[]> files) {
		Map<String, Object> categories = obj("1", "Technical problem", "2", "Account and tickets", "3", "Game rules", "4", "Suggestions");
		String problem = !formKeys.contains(p.get("key")) ? "This form has expired, please open it again."
				: !email(p.get("email")) ? "Please enter a valid e-mail address."
				: p.getOrDefault("Your_Comments", "").isBlank() ? "Please describe your question."
				: !categories.containsKey(p.getOrDefault("category", "")) ? "Please choose a category." : null;
		if (!p.containsKey("key")) {
			String key = Long.toHexString(hall.random.nextLong());
			formKeys.add(key);
			return obj("code", "0", "key", key, "categories", categories);
		} else if (problem != null) {
			return obj("code", "1", "message", problem);
		}
		formKeys.remove(p.get("key"));
		Map<String, String> ticket = new LinkedHashMap<>(p);
		if (files.containsKey("log")) ticket.put("log", new String(files.get("log"), StandardCharsets.UTF_8));
		hall.tickets.add(ticket);
		return obj("code", "0", "message", "Thank you, we will answer you by e-mail.");
	}

	private Object otherGames(String gameId) {
		List<Object> games = new ArrayList<>();
		Object[][] all = { { 5, "Backgammon Live", "com.example.studioa.backgammonlive", "BG_GAME.png" },
				{ 4, "Cribbage Live", "com.example.studioa.cribbage", "crib/crib_icon.jpg" },
				{ 3, "Gin Rummy Live", "com.syvavex.ginrummy", "gin/gin_icon.png" } };
		for (Object[] g : all) {
			if (!g[0].toString().equals(gameId)) {
				games.add(obj("Icon", "http://games.example/andr/" + g[3], "Package", g[2], "Name", g[1], "GameID", g[0]));
			}
		}
		return obj("code", "0", "Games", games);
	}

	private Map<String, Object> tourney(Hall.Tourney t) {
		char status = t.status();
		Hall.Account director = hall.accountById(t.director);
		String zone = "America/New_York", pattern = "MMM dd yyyy h:mma";
		return obj("Status", String.valueOf(status), "Name", t.name, "MobileName", t.name, "Description", t.name,
				"TimeControl", t.timeControl, "StartTime", Hall.format(pattern, t.start, zone),
				"FinishTime", status == 'F' ? Hall.format(pattern, t.start + t.minutes * 60000L, zone) : null,
				"PairingType", t.pairing, "Director", t.director, "DirectorName", director == null ? null : director.name,
				"TourneyID", t.id, "EntryFee", t.fee, "ExtraBonus", money(t.bonus), "FirstPrizeAmt", money(t.pot() * 0.7),
				"SecondPrizeAmt", money(t.pot() * 0.3), "Host", Hall.GAME_HOST, "Port", t.port);
	}

	/** The brackets (raw JSON, as TournamentDetailsActivity reads it); a finished tournament's matches go by rating. */
	private Map<String, Object> brackets(Hall.Tourney t) {
		if (t == null) return reply(62, "There is no such tournament");
		boolean decided = t.status() == 'F';
		List<Object> competitors = new ArrayList<>();
		t.players.forEach(a -> competitors.add(Arrays.asList(a.name, a.rating, a.userId)));
		Map<String, Object> r = obj("code", "0", "TOURNEY", tourney(t), "COMPETITORS", competitors);
		if (t.pairing == 1 || t.pairing == 2) { // elimination: rounds of {"0","1","W"}, "bye" fills the first round
			List<Hall.Account> round = new ArrayList<>(t.players);
			while (!round.isEmpty() && (round.size() < 2 || Integer.bitCount(round.size()) != 1)) {
				round.add(null);
			}
			List<Object> levels = new ArrayList<>();
			for (boolean first = true; round.size() > 1; first = false) {
				List<Object> matches = new ArrayList<>();
				List<Hall.Account> next = new ArrayList<>();
				for (int i = 0; i < round.size(); i += 2) {
					Hall.Account x = round.get(i), y = round.get(i + 1);
					Hall.Account w = (first || decided) && (x == null || y == null) ? (x == null ? y : x)
							: decided && x != null && y != null ? (x.rating >= y.rating ? x : y) : null;
					matches.add(obj("0", x != null ? x.name : first ? "bye" : null, "1", y != null ? y.name : first ? "bye" : null,
							"W", w == null ? null : w.name));
					next.add(w);
				}
				levels.add(matches);
				round = next;
			}
			r.put("WINNERS", levels);
			if (t.pairing == 2) {
				r.put("LOSERS", List.of(List.of(obj("0", null, "1", null, "W", null))));
				r.put("FINAL", obj("0", null, "1", null, "W", null));
			}
		} else if (t.pairing == 4) { // round robin: each one's score and its results against the others
			Map<String, Object> rivals = new LinkedHashMap<>();
			for (Hall.Account a : t.players) {
				Map<String, Object> opponents = new LinkedHashMap<>();
				for (Hall.Account o : t.players) {
					if (o != a && decided) {
						opponents.put(Long.toString(o.userId), a.rating > o.rating || (a.rating == o.rating && a.userId < o.userId) ? 1 : 0);
					}
				}
				rivals.put(Long.toString(a.userId), obj("Score", opponents.values().stream().mapToInt(v -> (Integer) v).sum(), "Opponents", opponents));
			}
			r.put("RIVALS", rivals);
		}
		return r;
	}

	/** tourney_signup / tourney_withdraw, with the codes TournamentDetailsActivity tells apart. */
	private int signup(Hall.Account me, boolean join, Map<String, String> p) {
		Hall.Tourney t = hall.tourneys.stream().filter(o -> Long.toString(o.id).equals(p.get("tid"))).findFirst().orElse(null);
		char status = t == null ? ' ' : t.status();
		long toStart = t == null ? 0 : t.start - System.currentTimeMillis();
		boolean late = toStart < 15 * 60000L;
		int code;
		if (join) {
			code = p.getOrDefault("tid", "").isEmpty() ? 59 : t == null ? 62 : status == 'S' ? 68 : status != 'P' ? 63
					: t.players.contains(me) ? 64 : toStart < 60000L ? 61 : t.fee > 0 && !me.money() ? 65 : me.balance < t.fee ? 60 : 0;
		} else {
			code = p.getOrDefault("tid", "").isEmpty() ? 69 : t == null ? 70 : status == 'S' ? 73 : status != 'P' ? 71
					: !t.players.contains(me) ? 72 : late && !"1".equals(p.get("force")) ? 74 : 0;
		}
		if (code == 0) {
			if (join) {
				t.players.add(me);
			} else {
				t.players.remove(me);
			}
			double amount = join ? -t.fee : late ? t.fee / 2.0 : t.fee; // withdrawing late loses half the fee
			if (amount != 0) {
				hall.ledger(me, "tourney", Long.toString(t.id), t.name + (join ? " entry fee" : " refund"), amount, System.currentTimeMillis());
			}
		}
		return code;
	}

	private Map<String, Object> statement(Hall.Account me, Map<String, String> p) {
		LocalDate from, to;
		try {
			from = LocalDate.of(Integer.parseInt(p.get("fy")), Integer.parseInt(p.get("fm")), Integer.parseInt(p.get("fd")));
			to = LocalDate.of(Integer.parseInt(p.get("ty")), Integer.parseInt(p.get("tm")), Integer.parseInt(p.get("td")));
		} catch (RuntimeException e) {
			return reply(1, "Wrong dates");
		}
		if (from.isAfter(to)) return reply(1, "The start date is after the end date");
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> row : me.ledger) {
			LocalDate day = LocalDate.parse((String) row.get("date"));
			if (!day.isBefore(from) && !day.isAfter(to)) rows.add(0, row); // newest first: BalanceActivity shows the first row's balance as the end date's
		}
		return obj("code", "0", "rows", json(rows));
	}

	/** cout_req: a new request ("amt") sets the amount aside; with "wr" it cancels the pending one. */
	private Map<String, Object> cashout(Hall.Account me, Map<String, String> p) {
		long now = System.currentTimeMillis();
		if (p.containsKey("wr")) {
			if (me.cashout == null || !me.cashout.get("wr").equals(p.get("wr"))) {
				return reply(1, "There is no such cash-out request");
			}
			hall.ledger(me, null, me.cashout.get("wr"), "Cash-out request cancelled", Double.parseDouble(me.cashout.get("amt")), now);
			me.cashout = null;
			return obj("code", "0");
		}
		double amount = decimal(p.get("amt"));
		if (!me.money()) {
			return reply(1, "Only players with tickets can cash out");
		} else if (me.cashout != null) {
			Map<String, Object> r = reply(1, "A cash-out request is already pending");
			r.put("tm", me.cashout.get("tm"));
			return r;
		} else if (amount <= 0 || amount > me.balance) {
			return reply(1, "The amount must be more than 0 and at most your balance " + money(me.balance));
		}
		String wr = "W" + now / 1000;
		me.cashout = Map.of("wr", wr, "tm", Hall.format("yyyy-MM-dd HH:mm", now, null), "amt", money(amount));
		hall.ledger(me, null, wr, "Cash-out request", -amount, now);
		return withCode(me.cashout);
	}

	private static Map<String, Object> withCode(Map<String, String> m) {
		Map<String, Object> r = obj("code", "0");
		r.putAll(m);
		return r;
	}

	private static boolean email(String s) {
		return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static boolean zip(String s) {
		return s != null && s.trim().matches("[A-Za-z0-9][A-Za-z0-9 -]{2,9}");
	}

	private static long number(String s) {
		return (long) decimal(s);
	}

	private static double decimal(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	static Map<String, Object> reply(int code, String descr) {
		return obj("code", Integer.toString(code), "descr", descr);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A tiny JSON writer: maps, collections, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o == null || o instanceof Number || o instanceof Boolean) {
			return String.valueOf(o);
		} else if (o instanceof Map) {
			((Map<?, ?>) o).forEach((k, v) -> sb.append(sb.length() == 0 ? "{" : ",").append(json(k.toString())).append(':').append(json(v)));
			return (sb.length() == 0 ? "{" : sb) + "}";
		} else if (o instanceof Collection) {
			((Collection<?>) o).forEach(v -> sb.append(sb.length() == 0 ? "[" : ",").append(json(v)));
			return (sb.length() == 0 ? "[" : sb) + "]";
		}
		for (char c : o.toString().toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + sb + "\"";
	}

	private static void query(String q, Map<String, String> p) {
		for (String pair : q == null || q.isEmpty() ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), gap = { '\r', '\n', '\r', '\n' };
		Pattern name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
		for (int at = indexOf(body, delim, 0); at >= 0 && at + delim.length + 2 <= body.length && body[at + delim.length] != '-';) {
			int head = at + delim.length + 2, next = indexOf(body, delim, head), split = indexOf(body, gap, head);
			if (next < 0 || split < 0 || split > next) return;
			String headers = new String(body, head, split - head, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, next - 2));
			Matcher m = name.matcher(headers);
			if (m.find() && headers.contains("filename=")) {
				files.put(m.group(1), value);
			} else if (m.find(0)) {
				p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = from; i <= data.length - what.length; i++) {
			if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) return i;
		}
		return -1;
	}
}
