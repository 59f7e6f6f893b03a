/*
 * Stand-in for the game server at http://game.example/v1/<name>.php that GameUrl/InternetConnection
 * call: one in-memory JDK HttpServer answering each call in the client's ";;" line format. Not part
 * of the app. The app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. With
 * -Dccs.prosody.config=<prosody config> a registration also creates the XMPP account.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** In-memory game server: users, squads, items, requests, matches, movements and transfers. */
public class GameServer {

	/**
	 * Keeps every user, player, item, request, lineup and match in memory and answers each /v1/
	 * call by name: the handler strips .php from the last path segment, parses the query and runs
	 * call() under the server's lock, so handlers change the shared maps one request at a time.
	 * All ids come from the single counter seq, so no two objects of any kind share one. A request
	 * accepted by its receiver, or a cup pairing, creates a match; uploads store movements and
	 * scores, and finish() settles coins, ranks, retirements and cup rounds once a side reaches
	 * the goal limit.
	 */
	static final String HOME = "-1;;#CC0000;;#FFFFFF;;#FFFFFF", AWAY = "-1;;#FFFFFF;;#003366;;#003366";
	static final String FIELD = "0;;35;;100", BALL = "0;;3;;10";
	static final String[] COUNTRIES = {"es", "fr", "it", "de", "gb", "br", "ar", "pt"};
	static final String[] SYLLABLES = {"ro", "ma", "li", "to", "sa", "ne", "ve", "ga", "di", "lo", "ru", "be", "ca", "mo", "fer", "nan", "al", "ber"};
	static final int PAGE = 20, SCOUT_PAGE = 10, PLAYER_COST = 1000, FIELD_COST = 5000, BALL_COST = 1000,
			SPECIAL_COST = 3000, ADS_COST = 3000, SCOUT_COST = 100, PLAYER_REFUND = 200, FIELD_REFUND = 1000;

	static class U {
		int id, coins = 10000, field, ball, pg, pp, gf, gc, rank, ranking, rankingOld, adsFree,
				leagueStatus, league, division, group, cupTitles, cupCurrent, cupSent, cupLast, motd, validated;
		String name, email, md5, clean, lang, regid = "", hash = "", shortName, home = HOME, away = AWAY;
	}

	static class P {
		int id, owner, number, size, weight, strength, pos, value, status, pj, pr, gf;
		String name, country, type;
		boolean retired;
		Set<Integer> scouted = new HashSet<>();
	}

	static class L { int id, owner, training; String name; int[] p; }

	static class It {
		int id, owner, type, a, b;
		boolean fresh = true;
		String cfg() { return type + ";;" + a + ";;" + b; }
	}

	static class Rq { int id, from, to, limit, coins; boolean random; int[] start, res; }

	static class Mv { String pre, post; int by; }

	static class M {
		// The visitor places first, so a match starts on its turn.
		int id, status, loc, vis, lg, vg, turn = 2, limit, coins, type;
		boolean pendL, pendV;
		String field, ball, shirtL, shirtV, teamL, teamV;
		int[] slots = new int[20];
		Set<Integer> hidden = new HashSet<>();
		Map<Integer, Integer> seen = new HashMap<>();
		TreeMap<Integer, Mv> moves = new TreeMap<>();
	}

	static class O { int player, user, value; }

	static class T { P p; int from, to, price; }

	final Map<Integer, U> users = new LinkedHashMap<>();
	final Map<Integer, P> players = new LinkedHashMap<>();
	final Map<Integer, L> lineups = new LinkedHashMap<>();
	final Map<Integer, It> fields = new LinkedHashMap<>(), balls = new LinkedHashMap<>();
	final Map<Integer, Rq> requests = new LinkedHashMap<>();
	final Map<Integer, M> matches = new LinkedHashMap<>();
	final List<O> offers = new ArrayList<>();
	final List<T> transfers = new ArrayList<>();
	final Random rnd = new Random();
	final HttpServer http;
	int seq = 1, groups;

	GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/v1/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
			int code = 200;
			String out;
			try {
				synchronized (this) {
					out = call(name, parse(ex.getRequestURI().getRawQuery()));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				code = 500;
				out = "";
			}
			byte[] b = out.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so an empty list goes out as
			// status 200 with no content.
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		http.start();
	}

	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer s = start(Integer.parseInt(args[0]));
		System.out.println("Game server on 127.0.0.1:" + s.port());
	}

	// ---- request parsing ----

	static Map<String, String> parse(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(pair.substring(0, i), decode(pair.substring(i + 1)));
		}
		return q;
	}

	/** Turns %XX into bytes; the server reads the rest of the line one byte per char. All is UTF-8. */
	static String decode(String s) {
		// A '%' without two hex digits after it stays as is, '+' stays '+', and a raw char is
		// written as its low byte only; for example 'x%3By' gives 'x;y'.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '%' && i + 2 < s.length() && hex(s, i + 1)) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else o.write(s.charAt(i));
		}
		return o.toString(StandardCharsets.UTF_8);
	}

	static boolean hex(String s, int i) {
		return Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
	}

	static int num(Map<String, String> q, String k) {
		try {
			return Integer.parseInt(q.getOrDefault(k, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String str(Map<String, String> q, String k) {
		return q.getOrDefault(k, "");
	}

	/** Free text that goes into a line: no field separator, no line break. */
	static String text(String s) {
		return s.replace(';', ',').replace('\r', ' ').replace('\n', ' ');
	}

	static String lines(List<String> l) {
		return l.isEmpty() ? "" : String.join("\n", l) + "\n";
	}

	int next() {
		return seq++;
	}

	int rand(int lo, int hi) {
		return lo + rnd.nextInt(hi - lo + 1);
	}

	U byName(String name) {
		for (U u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
		return null;
	}

	String uname(int id) {
		U u = users.get(id);
		return u == null ? "" : u.name;
	}

	String shirt(int id) {
		U u = users.get(id);
		return u == null ? HOME : u.home;
	}

	boolean active(P p, int owner) {
		return p != null && p.owner == owner && owner != 0 && !p.retired;
	}

	// ---- dispatch ----

	String call(String name, Map<String, String> q) {
		U me = users.get(num(q, "user"));
		switch (name) {
			case "user-login": return login(q);
			case "user-register": return register(q);
			case "user-import": return importUser(q);
			case "user-remember-password-request": {
				for (U u : users.values()) if (u.email.equalsIgnoreCase(str(q, "email"))) return "1";
				return "-1";
			}
			case "user-validate": {
				for (U u : users.values())
					if (u.email.equalsIgnoreCase(str(q, "email"))) {
						u.validated = 1;
						return "1";
					}
				return "-1";
			}
			case "user-check": {
				U u = byName(str(q, "username"));
				return u != null ? u.name : str(q, "username").isEmpty() ? "-1" : str(q, "username");
			}
			case "query-update": return query(q);
			case "live-matches-get": {
				List<String> l = new ArrayList<>();
				for (M m : matches.values()) if (m.status == 0 && !m.pendL && !m.pendV && !over(m)) l.add(row(m, num(q, "user")));
				return lines(l);
			}
			case "match-movement-upload": return upload(me, q, false);
			case "match-movement-upload-finished": return upload(me, q, true);
			case "match-movement-get": return movements(me, q);
			case "match-players-get": return matchPlayers(q);
			case "player-get": return player(me == null ? 0 : me.id, num(q, "player_id"));
			case "user-profile-get": return profile(me == null ? 0 : me.id, str(q, "username"));
			case "users-ranking-get": return ranking(num(q, "page"));
			case "myteam-get": return myTeam(me);
		}
		if (me == null) return name.endsWith("-get") || name.startsWith("offers-") || name.equals("players-scout") ? "" : "-1";
		switch (name) {
			case "user-change-password": {
				if (!me.md5.equalsIgnoreCase(str(q, "current_password"))) return "-1";
				me.md5 = str(q, "password");
				me.clean = str(q, "password_clean");
				xmpp(me.name, me.clean);
				return "1";
			}
			case "user-coins": return "" + me.coins;
			case "user-ads-free": return "" + me.adsFree;
			case "user-validation-resend": mail(me); return "1";
			case "user-validated": return "" + me.validated;
			case "user-update": return userUpdate(me, q);
			case "matches-get": {
				List<String> l = new ArrayList<>();
				for (M m : matches.values())
					if ((m.loc == me.id || m.vis == me.id) && !m.hidden.contains(me.id)) l.add(0, row(m, me.id));
				return lines(l);
			}
			case "matches-requests-get": {
				List<String> l = new ArrayList<>();
				for (Rq r : requests.values())
					if (r.to == me.id) l.add(r.id + ";;" + r.from + ";;" + r.to + ";;" + uname(r.from) + ";;" + r.limit + ";;" + r.coins + ";;" + users.get(r.from).ranking + ";;1");
				return lines(l);
			}
			case "match-request-send": return sendRequest(me, q);
			case "match-request-response": return respondRequest(me, q);
			case "match-lineup-response": {
				M m = matches.get(num(q, "id"));
				if (m == null || (m.loc != me.id && m.vis != me.id)) return "-1";
				int side = m.loc == me.id ? 0 : 1;
				setLineups(m, side, me, pick(q, 1 + side * 5), pick(q, 11 + side * 5));
				if (side == 0) m.pendL = false; else m.pendV = false;
				return "1";
			}
			case "match-delete": {
				M m = matches.get(num(q, "id"));
				if (m == null || (m.loc != me.id && m.vis != me.id)) return "-1";
				boolean running = m.status == 0 && !over(m);
				// A running match can be dropped only while it is type 0 with no goals, and then
				// both stakes are refunded; finished or dropped ones are just hidden for this
				// user.
				if (running && (m.type != 0 || m.lg + m.vg > 0)) return "-1";
				m.hidden.add(me.id);
				if (running) {
					m.status = 2;
					users.get(m.loc).coins += m.coins;
					users.get(m.vis).coins += m.coins;
				}
				return "1";
			}
			case "matches-clear": {
				for (M m : matches.values())
					if ((m.loc == me.id || m.vis == me.id) && (m.status != 0 || over(m))) m.hidden.add(me.id);
				return "1";
			}
			case "competitions-get":
				return me.leagueStatus + ";;" + me.cupTitles + ";;" + me.cupCurrent + ";;" + me.cupSent + ";;" + me.cupLast + ";;" + me.league + ";;" + me.division + ";;" + me.group + ";;" + me.motd;
			case "competitions-cup-new": {
				if (me.cupSent != 0) return "1";
				for (U u : users.values())
					if (u != me && u.cupSent == 1 && u.cupCurrent == me.cupCurrent) {
						M m = newMatch(u, me, 3, 0, 2);
						m.pendL = m.pendV = true;
						u.cupSent = me.cupSent = 2;
						return "1";
					}
				me.cupSent = 1;
				return "1";
			}
			case "league-add-user": {
				if (me.leagueStatus != 0) return "1";
				me.leagueStatus = 1;
				for (U u : users.values())
					if (u != me && u.leagueStatus == 1 && u.league == 0) {
						u.league = me.league = u.division = me.division = 1;
						u.group = me.group = ++groups;
						return "1";
					}
				return "1";
			}
			case "competitions-motd-change": me.motd = me.motd == 1 ? 0 : 1; return "1";
			case "squad-get": {
				List<String> l = new ArrayList<>();
				for (P p : players.values())
					if (active(p, me.id))
						l.add(p.id + ";;" + p.number + ";;" + p.name + ";;" + p.country + ";;" + p.type + ";;" + p.size + ";;" + p.weight + ";;" + p.strength + ";;" + p.pos + ";;" + p.pj + ";;" + p.status + ";;" + inLineups(p) + ";;" + offerCount(p) + ";;" + p.gf + ";;" + p.pr);
				return lines(l);
			}
			case "retirements-get": {
				List<String> l = new ArrayList<>();
				for (P p : players.values())
					if (p.owner == me.id && p.retired)
						l.add(p.id + ";;" + p.number + ";;" + p.name + ";;" + p.country + ";;" + p.type + ";;" + p.size + ";;" + p.weight + ";;" + p.strength + ";;" + p.pos + ";;" + p.pj + ";;" + p.gf);
				return lines(l);
			}
			case "lineups-get": {
				List<String> l = new ArrayList<>();
				for (L x : lineups.values()) {
					if (x.owner != me.id || (num(q, "training") == 1 && x.training == 0)) continue;
					StringBuilder b = new StringBuilder(x.id + ";;" + x.name + ";;" + x.training);
					for (int id : x.p) {
						P p = players.get(id);
						b.append(";;").append(id).append(";;").append(p.number).append(";;").append(p.name).append(";;").append(p.size)
								.append(";;").append(p.weight).append(";;").append(p.strength).append(";;").append(p.pos);
					}
					l.add(b.toString());
				}
				return lines(l);
			}
			case "lineup-upload": return uploadLineup(me, q);
			case "lineup-remove": {
				L x = lineups.get(num(q, "id"));
				if (x == null || x.owner != me.id) return "-1";
				lineups.remove(x.id);
				return "1";
			}
			case "fields-get": return items(fields, me);
			case "balls-get": return items(balls, me);
			case "player-new": {
				if (me.coins < PLAYER_COST) return "-2";
				me.coins -= PLAYER_COST;
				return "" + newPlayer(me, rnd.nextInt(5) == 0 ? "GK" : "PL", rand(1, 99)).id;
			}
			case "field-new": {
				if (me.coins < FIELD_COST) return "-2";
				me.coins -= FIELD_COST;
				return "" + newItem(fields, me, rand(0, 3), rand(25, 45), rand(80, 100)).id;
			}
			case "ball-new": case "ball-special-new": {
				boolean special = name.equals("ball-special-new");
				int cost = special ? SPECIAL_COST : BALL_COST;
				if (me.coins < cost) return "-2";
				me.coins -= cost;
				return "" + newItem(balls, me, special ? rand(20, 47) : rand(1, 19), rand(2, 4), rand(8, 12)).id;
			}
			case "store-ads-free": {
				if (me.coins < ADS_COST) return "-2";
				me.coins -= ADS_COST;
				me.adsFree = 1;
				return "1";
			}
			case "player-recycle": {
				P p = players.get(num(q, "player"));
				if (!active(p, me.id)) return "-1";
				release(p);
				p.owner = 0;
				me.coins += PLAYER_REFUND;
				return "1";
			}
			case "field-recycle": case "ball-recycle": {
				boolean field = name.equals("field-recycle");
				It it = (field ? fields : balls).get(num(q, field ? "field" : "ball"));
				if (it == null || it.owner != me.id) return "-1";
				if (it.id == (field ? me.field : me.ball)) return "-2";
				(field ? fields : balls).remove(it.id);
				me.coins += field ? FIELD_REFUND : it.type > 19 ? 300 : 100;
				return "1";
			}
			case "players-scout": return scout(me, q);
			case "player-scout": {
				P p = players.get(num(q, "player"));
				if (p == null || p.owner == 0) return "-1";
				if (p.owner == me.id || p.scouted.contains(me.id)) return "1";
				if (me.coins < SCOUT_COST) return "-2";
				me.coins -= SCOUT_COST;
				p.scouted.add(me.id);
				return "1";
			}
			case "player-transfer-offer": {
				P p = players.get(num(q, "player"));
				int value = num(q, "value");
				if (value <= 0) return "-2";
				if (value > me.coins || p == null || p.owner == 0 || p.owner == me.id || p.retired) return "-1";
				offers.removeIf(o -> o.player == p.id && o.user == me.id);
				// At or above the asking price of a player on sale (status 4, value above 0) the
				// offer buys at once: with an asking price of 5000, an offer of 5000 transfers and
				// 4999 is stored; a stored offer holds back no coins.
				if (p.status == 4 && p.value > 0 && value >= p.value) {
					transfer(p, me, value);
					return "1";
				}
				O o = new O();
				o.player = p.id;
				o.user = me.id;
				o.value = value;
				offers.add(o);
				return "1";
			}
			case "player-transfer-offer-cancel": {
				offers.removeIf(o -> o.player == num(q, "player") && o.user == me.id);
				return "1";
			}
			case "player-transfer-action": {
				P p = players.get(num(q, "player"));
				if (!active(p, me.id)) return "-1";
				for (O o : offers)
					if (o.player == p.id && o.user == num(q, "user_to")) {
						U buyer = users.get(o.user);
						offers.remove(o);
						// Either answer removes the offer; an accept transfers only if the buyer
						// still has the coins, yet the reply is 1 either way.
						if (num(q, "action") == 1 && buyer != null && buyer.coins >= o.value) transfer(p, buyer, o.value);
						return "1";
					}
				return "-1";
			}
			case "offers-received-get": {
				List<String> l = new ArrayList<>();
				for (P p : players.values()) if (active(p, me.id) && offerCount(p) > 0) l.add(market(p, me.id, -1));
				return lines(l);
			}
			case "offers-sent-get": {
				List<String> l = new ArrayList<>();
				for (O o : offers) if (o.user == me.id) l.add(market(players.get(o.player), me.id, o.value));
				return lines(l);
			}
			case "offers-transfers-completed": case "offers-transfers-completed-out": {
				boolean out = name.endsWith("-out");
				List<String> l = new ArrayList<>();
				for (T t : transfers) if ((out ? t.from : t.to) == me.id) l.add(0, market(t.p, me.id, t.price));
				return lines(l);
			}
		}
		return "-1";
	}

	// ---- accounts ----

	String login(Map<String, String> q) {
		U u = byName(str(q, "username"));
		if (u == null || !u.md5.equalsIgnoreCase(str(q, "password"))) return "-1";
		u.regid = str(q, "regid");
		u.hash = UUID.randomUUID().toString().replace("-", "");
		return u.id + ";;" + u.name + ";;" + u.hash;
	}

	static boolean badName(String n) {
		return n.trim().isEmpty() || n.contains(";") || n.contains("\n") || n.contains("\r");
	}

	String register(Map<String, String> q) {
		String name = str(q, "username"), email = str(q, "email");
		if (badName(name) || str(q, "password").isEmpty()) return "-1";
		if (byName(name) != null) return "-2";
		for (U u : users.values()) if (u.email.equalsIgnoreCase(email)) return "-3";
		U u = new U();
		u.id = next();
		u.name = name;
		u.email = email;
		u.md5 = str(q, "password");
		u.clean = str(q, "password_clean");
		u.lang = str(q, "language");
		// 'Bob-9x' gives BOB; a name with no A-Z letter or digit gives MYT.
		String s = name.toUpperCase().replaceAll("[^A-Z0-9]", "");
		u.shortName = s.isEmpty() ? "MYT" : s.substring(0, Math.min(3, s.length()));
		users.put(u.id, u);
		newPlayer(u, "GK", 1);
		for (int i = 2; i <= 5; i++) newPlayer(u, "PL", i);
		u.field = newItem(fields, u, 0, 35, 100).id;
		u.ball = newItem(balls, u, 0, 3, 10).id;
		rerank();
		xmpp(u.name, u.clean);
		mail(u);
		return "1";
	}

	/** Stands in for the validation e-mail: prints the address and the link that validates it. */
	static void mail(U u) {
		System.out.println("Validation e-mail to " + u.email + ": http://game.example/v1/user-validate.php?email="
				+ URLEncoder.encode(u.email, StandardCharsets.UTF_8));
	}

	/** The old account, checked by name and md5, goes on under the new name. */
	String importUser(Map<String, String> q) {
		U u = byName(str(q, "username"));
		if (u == null || !u.md5.equalsIgnoreCase(str(q, "password"))) return "-1";
		String name = str(q, "new_username");
		if (badName(name)) return "-3";
		U other = byName(name);
		if (other != null && other != u) return "-2";
		u.name = name;
		u.clean = str(q, "password_clean");
		xmpp(u.name, u.clean);
		return "1";
	}

	/** Creates or resets the XMPP account when -Dccs.prosody.config names prosody's config. */
	static void xmpp(String user, String password) {
		// Runs under the request lock and waits up to 30 seconds, so other calls wait meanwhile; a
		// failure is only printed and the calling command still answers 1.
		String cfg = System.getProperty("ccs.prosody.config");
		if (cfg == null || password == null || password.isEmpty()) return;
		List<String> args = Arrays.asList("prosodyctl", "--config", cfg, "register", user, "xmpp.example", password);
		try {
			Process p = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroy();
		} catch (IOException | InterruptedException e) {
			System.err.println("prosodyctl register failed: " + e);
		}
	}

	String userUpdate(U me, Map<String, String> q) {
		for (String k : new String[]{"local_shirt", "visitante_shirt"}) {
			if (!q.containsKey(k)) continue;
			String[] v = str(q, k).split(";;");
			if (v.length != 4 || !v[0].matches("-?\\d+")) return "-1";
			for (int i = 1; i < 4; i++) if (!v[i].matches("#[0-9A-Fa-f]{6}")) return "-1";
			if (k.equals("local_shirt")) me.home = String.join(";;", v); else me.away = String.join(";;", v);
			return "1";
		}
		if (q.containsKey("field")) {
			It f = fields.get(num(q, "field"));
			if (f == null || f.owner != me.id) return "-1";
			me.field = f.id;
			return "1";
		}
		It b = balls.get(num(q, "ball"));
		if (b == null || b.owner != me.id) return "-1";
		me.ball = b.id;
		return "1";
	}

	/** The whitelisted column updates of query-update (the call carries no user). */
	String query(Map<String, String> q) {
		if (!str(q, "query_field").equals("id")) return "-1";
		int id = num(q, "query_value");
		if (str(q, "query_table").equals("users") && users.containsKey(id) && q.containsKey("shortname")) {
			String s = text(str(q, "shortname")).trim().toUpperCase();
			users.get(id).shortName = s.isEmpty() ? "MYT" : s;
			return "1";
		}
		P p = players.get(id);
		if (!str(q, "query_table").equals("players") || p == null) return "-1";
		if (q.containsKey("number") && num(q, "number") >= 0 && num(q, "number") <= 99) p.number = num(q, "number");
		else if (q.containsKey("status") && num(q, "status") >= 0 && num(q, "status") <= 4) p.status = num(q, "status");
		else if (q.containsKey("value") && num(q, "value") >= 0) p.value = num(q, "value");
		else return "-1";
		return "1";
	}

	/**
	 * Sorts by rank points, highest first, ties by lower id, and numbers positions from 1, while
	 * rankingOld keeps the earlier position; for example A with 300 points and id 5, B with 0 and
	 * id 2, and C with 0 and id 7 get positions 1, 2 and 3.
	 */
	void rerank() {
		List<U> l = new ArrayList<>(users.values());
		l.sort((a, b) -> a.rank != b.rank ? b.rank - a.rank : a.id - b.id);
		int i = 1;
		for (U u : l) {
			u.rankingOld = u.ranking == 0 ? i : u.ranking;
			u.ranking = i++;
		}
	}

	String ranking(int page) {
		List<U> l = new ArrayList<>(users.values());
		l.sort(Comparator.comparingInt(u -> u.ranking));
		List<String> out = new ArrayList<>();
		for (int i = page * PAGE; i >= 0 && i < l.size() && i < (page + 1) * PAGE; i++) {
			U u = l.get(i);
			out.add(u.ranking + ";;" + u.id + ";;" + u.name + ";;" + u.rank + ";;" + u.home + ";;" + u.rankingOld);
		}
		return lines(out);
	}

	String profile(int viewer, String name) {
		U u = byName(name);
		if (u == null) return "0\n";
		List<String> l = new ArrayList<>();
		l.add(u.id + ";;" + u.name + ";;" + u.ranking + ";;" + u.rank + ";;" + u.home + ";;" + u.pg + ";;" + u.pp + ";;" + u.gf + ";;" + u.gc);
		for (P p : players.values())
			if (active(p, u.id))
				l.add(p.id + ";;" + p.number + ";;" + p.name + ";;" + p.country + ";;" + p.type + ";;" + p.status + ";;" + p.size + ";;" + stats(p, viewer) + ";;" + p.value + ";;" + p.pj + ";;" + inLineups(p) + ";;" + p.gf + ";;" + p.pr);
		return lines(l);
	}

	// ---- team, players, items ----

	String myTeam(U me) {
		if (me == null) return "MYT;;" + HOME + ";;" + AWAY + ";;" + FIELD + ";;" + BALL + "\n";
		It f = fields.get(me.field), b = balls.get(me.ball);
		return me.shortName + ";;" + me.home + ";;" + me.away + ";;" + (f == null ? FIELD : f.cfg()) + ";;" + (b == null ? BALL : b.cfg()) + "\n";
	}

	P newPlayer(U owner, String type, int number) {
		P p = new P();
		p.id = next();
		p.owner = owner.id;
		p.type = type;
		p.number = number;
		p.name = word() + " " + word();
		p.country = COUNTRIES[rnd.nextInt(COUNTRIES.length)];
		p.size = rand(25, 36);
		p.weight = rand(1, 5);
		p.strength = rand(1, 5);
		p.pos = rand(1, 5);
		p.pr = rand(20, 60);
		players.put(p.id, p);
		return p;
	}

	String word() {
		StringBuilder b = new StringBuilder();
		for (int i = rand(2, 3); i > 0; i--) b.append(SYLLABLES[rnd.nextInt(SYLLABLES.length)]);
		return Character.toUpperCase(b.charAt(0)) + b.substring(1);
	}

	It newItem(Map<Integer, It> kind, U owner, int type, int a, int b) {
		It it = new It();
		it.id = next();
		it.owner = owner.id;
		it.type = type;
		it.a = a;
		it.b = b;
		kind.put(it.id, it);
		return it;
	}

	/** Lists the user's fields or balls, then clears their "new" flag. */
	String items(Map<Integer, It> kind, U me) {
		List<String> l = new ArrayList<>();
		for (It it : kind.values())
			if (it.owner == me.id) {
				l.add(it.id + ";;" + it.cfg() + ";;" + (it.fresh ? 1 : 0));
				it.fresh = false;
			}
		return lines(l);
	}

	int inLineups(P p) {
		int n = 0;
		for (L x : lineups.values()) for (int id : x.p) if (id == p.id && x.owner == p.owner) n++;
		return n;
	}

	int offerCount(P p) {
		int n = 0;
		for (O o : offers) if (o.player == p.id) n++;
		return n;
	}

	String stats(P p, int viewer) {
		return p.owner == viewer || p.scouted.contains(viewer) ? p.weight + ";;" + p.strength + ";;" + p.pos : "0;;0;;0";
	}

	/** PLAYER19, or PLAYER20 with offert before PR when offert is not -1. */
	String market(P p, int viewer, int offert) {
		return p.id + ";;" + p.number + ";;" + p.name + ";;" + p.country + ";;" + p.type + ";;" + p.status + ";;" + p.size + ";;" + stats(p, viewer)
				+ ";;" + p.value + ";;" + uname(p.owner) + ";;" + shirt(p.owner) + ";;" + p.pj + ";;" + p.gf + (offert < 0 ? "" : ";;" + offert) + ";;" + p.pr;
	}

	String player(int viewer, int id) {
		P p = players.get(id);
		if (p == null || p.owner == 0) return "0\n";
		int mine = 0;
		for (O o : offers) if (o.player == p.id && o.user == viewer) mine = o.value;
		List<String> l = new ArrayList<>();
		l.add(p.id + ";;" + p.number + ";;" + p.name + ";;" + p.type + ";;" + p.size + ";;" + stats(p, viewer) + ";;" + p.country + ";;" + uname(p.owner)
				+ ";;" + p.status + ";;" + p.value + ";;" + shirt(p.owner) + ";;" + mine + ";;" + p.pj + ";;" + inLineups(p) + ";;" + p.gf + ";;" + p.pr + ";;" + (p.retired ? 1 : 0));
		if (viewer == p.owner)
			for (O o : offers) if (o.player == p.id) l.add(p.id + ";;" + o.value + ";;" + o.user + ";;" + uname(o.user) + ";;" + shirt(o.user));
		return lines(l);
	}

	String scout(U me, Map<String, String> q) {
		List<P> found = new ArrayList<>();
		for (P p : players.values()) {
			if (p.owner == 0 || p.owner == me.id || p.retired) continue;
			// Every range bound must be sent: a missing one reads as 0, so a missing v2 drops each
			// player valued above 0.
			if (p.size < num(q, "size1") || p.size > num(q, "size2") || p.weight < num(q, "w1") || p.weight > num(q, "w2")
					|| p.strength < num(q, "s1") || p.strength > num(q, "s2") || p.pos < num(q, "p1") || p.pos > num(q, "p2")
					|| p.value < num(q, "v1") || p.value > num(q, "v2")) continue;
			if (q.containsKey("status") && p.status != num(q, "status")) continue;
			if (q.containsKey("position") && !p.type.equals(str(q, "position"))) continue;
			found.add(p);
		}
		List<String> l = new ArrayList<>();
		// The first row is the page count: 23 matches give (23 + 9) / 10 = 3 pages, and page 2
		// shows matches 20 to 22.
		l.add("" + (found.size() + SCOUT_PAGE - 1) / SCOUT_PAGE);
		int page = num(q, "page");
		for (int i = page * SCOUT_PAGE; i >= 0 && i < found.size() && i < (page + 1) * SCOUT_PAGE; i++) l.add(market(found.get(i), me.id, -1));
		return lines(l);
	}

	/** Takes a player out of offers and of the lineups of its owner. */
	void release(P p) {
		offers.removeIf(o -> o.player == p.id);
		lineups.values().removeIf(x -> x.owner == p.owner && Arrays.stream(x.p).anyMatch(id -> id == p.id));
	}

	void transfer(P p, U buyer, int price) {
		// release() must run while the seller still owns the player so that the seller's lineups
		// are dropped, and t.from is read before owner changes.
		release(p);
		T t = new T();
		t.p = p;
		t.from = p.owner;
		t.to = buyer.id;
		t.price = price;
		transfers.add(t);
		U seller = users.get(p.owner);
		if (seller != null) seller.coins += price;
		buyer.coins -= price;
		p.owner = buyer.id;
		p.status = 0;
		p.value = 0;
	}

	String uploadLineup(U me, Map<String, String> q) {
		L x = lineups.get(num(q, "id"));
		if (x != null && x.owner != me.id) x = null;
		if (q.containsKey("training")) {
			if (x == null) return "-1";
			int t = num(q, "training");
			for (L o : lineups.values()) if (o.owner == me.id && o.training == t) o.training = 0;
			x.training = t;
			return "1";
		}
		int[] ids = pick(q, 1);
		if (ids == null || !valid(me, ids)) return "-1";
		if (x == null) {
			x = new L();
			x.id = next();
			x.owner = me.id;
			lineups.put(x.id, x);
		}
		x.name = text(str(q, "name"));
		x.p = ids;
		return "1";
	}

	// ---- requests and matches ----

	/** The ids sent as player<first>..player<first+4>, or null when none was sent. */
	static int[] pick(Map<String, String> q, int first) {
		if (!q.containsKey("player" + first)) return null;
		int[] ids = new int[5];
		for (int i = 0; i < 5; i++) ids[i] = num(q, "player" + (first + i));
		return ids;
	}

	/** Five distinct active players of the owner: a GK first, then four PL. */
	boolean valid(U owner, int[] ids) {
		for (int i = 0; i < 5; i++) {
			P p = players.get(ids[i]);
			if (!active(p, owner.id) || !p.type.equals(i == 0 ? "GK" : "PL")) return false;
			for (int j = 0; j < i; j++) if (ids[j] == ids[i]) return false;
		}
		return true;
	}

	int[] defaults(U owner) {
		int[] ids = new int[5];
		int n = 1;
		for (P p : players.values()) {
			if (!active(p, owner.id)) continue;
			if (p.type.equals("GK") && ids[0] == 0) ids[0] = p.id;
			else if (p.type.equals("PL") && n < 5) ids[n++] = p.id;
		}
		return ids;
	}

	void setLineups(M m, int side, U owner, int[] start, int[] res) {
		// Invalid or missing starters fall back to defaults(); invalid or missing reserves become
		// five empty slots.
		System.arraycopy(start != null && valid(owner, start) ? start : defaults(owner), 0, m.slots, side * 5, 5);
		System.arraycopy(res != null && valid(owner, res) ? res : new int[5], 0, m.slots, 10 + side * 5, 5);
	}

	String sendRequest(U me, Map<String, String> q) {
		String name = str(q, "username");
		U to;
		if (name.isEmpty()) {
			for (Rq r : requests.values()) if (r.from == me.id && r.random) return "-5";
			List<U> free = new ArrayList<>();
			for (U u : users.values()) if (u != me && !requested(me, u)) free.add(u);
			if (free.isEmpty()) return users.size() > 1 ? "-5" : "-3";
			to = free.get(rnd.nextInt(free.size()));
		} else {
			to = byName(name);
			if (to == null) return "-3";
			if (to == me) return "-4";
			if (requested(me, to)) return "-5";
		}
		int coins = Math.max(0, num(q, "coins"));
		if (coins > me.coins) return "-6";
		Rq r = new Rq();
		r.id = next();
		r.from = me.id;
		r.to = to.id;
		// The goal limit is clamped to 1..9, so a missing one gives 1 and 15 gives 9; the stake is
		// charged only on acceptance.
		r.limit = Math.max(1, Math.min(9, num(q, "goal_limit")));
		r.coins = coins;
		r.random = name.isEmpty();
		r.start = pick(q, 1);
		r.res = pick(q, 11);
		requests.put(r.id, r);
		return "1";
	}

	boolean requested(U from, U to) {
		for (Rq r : requests.values()) if (r.from == from.id && r.to == to.id) return true;
		return false;
	}

	String respondRequest(U me, Map<String, String> q) {
		Rq r = requests.get(num(q, "id"));
		if (r == null || r.to != me.id) return "-1";
		U from = users.get(r.from);
		if (num(q, "request_accepted") == 1) {
			if (me.coins < r.coins || from.coins < r.coins) return "-6";
			me.coins -= r.coins;
			from.coins -= r.coins;
			M m = newMatch(from, me, r.limit, r.coins, 0);
			setLineups(m, 0, from, r.start, r.res);
			setLineups(m, 1, me, pick(q, 6), pick(q, 16));
		}
		requests.remove(r.id);
		return "1";
	}

	M newMatch(U l, U v, int limit, int coins, int type) {
		M m = new M();
		m.id = next();
		m.loc = l.id;
		m.vis = v.id;
		m.limit = limit;
		m.coins = coins;
		m.type = type;
		It f = fields.get(l.field), b = balls.get(l.ball);
		m.field = f == null ? FIELD : f.cfg();
		m.ball = b == null ? BALL : b.cfg();
		m.shirtL = l.home;
		m.shirtV = v.away;
		m.teamL = l.shortName;
		m.teamV = v.shortName;
		matches.put(m.id, m);
		return m;
	}

	static boolean over(M m) {
		return m.lg >= m.limit || m.vg >= m.limit;
	}

	/**
	 * A MATCH(33) line. The client downloads from current_movement minus 1: for a player that is
	 * the last movement it has seen, so the ones after it are shown; for others, the last stored.
	 */
	String row(M m, int viewer) {
		int pending = 0;
		if (viewer == m.loc || viewer == m.vis)
			for (Mv v : m.moves.tailMap(m.seen.getOrDefault(viewer, -1), false).values()) if (v.by != viewer) pending++;
		String rank = viewer == m.loc ? "" + users.get(m.vis).ranking : viewer == m.vis ? "" + users.get(m.loc).ranking : "";
		int current = viewer == m.loc || viewer == m.vis ? m.seen.getOrDefault(viewer, -1) + 1 : m.moves.isEmpty() ? 0 : m.moves.lastKey() + 1;
		return m.id + ";;" + m.status + ";;" + m.loc + ";;" + m.vis + ";;" + uname(m.loc) + ";;" + uname(m.vis) + ";;" + m.lg + ";;" + m.vg
				+ ";;" + current + ";;" + pending + ";;" + m.turn + ";;" + m.shirtL + ";;" + m.shirtV + ";;" + m.limit + ";;" + m.coins
				+ ";;" + m.field + ";;" + m.teamL + ";;" + m.teamV + ";;" + m.type + ";;" + m.ball + ";;" + rank + ";;" + (m.pendL ? 1 : 0) + ";;" + (m.pendV ? 1 : 0);
	}

	String matchPlayers(Map<String, String> q) {
		M m = matches.get(num(q, "match_id"));
		if (m == null) return "";
		List<String> l = new ArrayList<>();
		for (int id : m.slots) {
			P p = players.get(id);
			l.add(p == null ? "0" : p.id + ";;" + p.number + ";;" + p.name + ";;" + p.size + ";;" + p.weight + ";;" + p.strength + ";;" + p.pos);
		}
		return lines(l);
	}

	/** Stores a pre (upload) or a post (upload-finished, first one kept) verbatim; always answers 1. */
	String upload(U me, Map<String, String> q, boolean post) {
		M m = matches.get(num(q, "match_id"));
		if (m == null || me == null) return "1";
		int i = num(q, "movement");
		Mv v = m.moves.get(i);
		if (post) {
			if (v == null || v.post != null || !q.containsKey("data_post")) return "1";
			v.post = str(q, "data_post");
		} else {
			if (v != null || !q.containsKey("data")) return "1";
			v = new Mv();
			v.pre = str(q, "data");
			v.by = me.id;
			m.moves.put(i, v);
		}
		m.seen.merge(me.id, i, Math::max);
		if (post || q.containsKey("tactical")) {
			m.lg = num(q, "local_goals_post");
			m.vg = num(q, "visitante_goals_post");
			if (num(q, "current_turn_post") > 0) m.turn = num(q, "current_turn_post");
			// The status 0 check makes finish() run only once; the scores are taken as sent.
			if (m.status == 0 && over(m)) finish(m);
		}
		return "1";
	}

	String movements(U me, Map<String, String> q) {
		M m = matches.get(num(q, "match_id"));
		if (m == null) return "";
		int i = num(q, "movement");
		boolean single = num(q, "single") == 1;
		List<String> l = new ArrayList<>();
		for (Mv v = m.moves.get(i); v != null; v = single ? null : m.moves.get(++i)) {
			l.add(v.pre + ";;" + (v.post == null ? "-1" : v.post));
			if (me != null) m.seen.merge(me.id, i, Math::max);
		}
		return lines(l);
	}

	/** Ends a match: bet to the winner, results, ranking, games played and retirements, cup rounds. */
	void finish(M m) {
		m.status = 1;
		U l = users.get(m.loc), v = users.get(m.vis);
		// Equal goals count as a win for vis; the winner takes both stakes and 300 rank points.
		U win = m.lg > m.vg ? l : v, lose = win == l ? v : l;
		win.coins += 2 * m.coins;
		win.pg++;
		lose.pp++;
		win.rank += 300;
		l.gf += m.lg;
		l.gc += m.vg;
		v.gf += m.vg;
		v.gc += m.lg;
		rerank();
		for (int k = 0; k < 10; k++) {
			P p = players.get(m.slots[k]);
			if (p == null || p.retired) continue;
			// Only the ten starters in slots 0-9 get a game counted; at pj equal to pr, for
			// example the 20th game of a player with pr 20, the player leaves offers and lineups
			// and retires.
			if (++p.pj >= p.pr) {
				release(p);
				p.retired = true;
			}
		}
		// The loser's cupLast becomes its cupCurrent plus one, and winning at cupCurrent 5 gives a
		// title and cupLast 7; resetting cupSent on both lets them queue again.
		if (m.type == 2) {
			lose.cupLast = lose.cupCurrent + 1;
			lose.cupCurrent = lose.cupSent = win.cupSent = 0;
			if (win.cupCurrent == 5) {
				win.cupTitles++;
				win.cupLast = 7;
				win.cupCurrent = 0;
			} else win.cupCurrent++;
		}
	}
}
