/*
 * Client side of a game's remote protocol: each public method builds a GameUrl named after one
 * server script, adds key/value arguments, then either returns the raw reply of sendData or walks
 * the rows yielded by receiveData. Each row is split on ";;" and parsed into model objects such as
 * Match, MyTeamPlayer, MyTeamLineup or User. The instance carries the session state that most
 * requests include: the user id, a unique id used by match movement calls, and a version code. The
 * setters must run before the requests that read these values. The static helpers turn objects
 * into URL-safe Base64 Java-serialization strings and back, which is how match movements travel
 * inside rows.
 */
package cat.aat.ccs;

import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Holds per-session values that the request methods read when they run, so changing them through a
 * setter affects every later call. Fields left unset keep Java defaults, so user and versionCode
 * are sent as 0 and unique_id as null.
 */
public class InternetConnection {
	/**
	 * Numeric id of the signed-in player. Most requests send it as the "user" argument, and
	 * getMatchesRequests also compares it with each request's local id.
	 */
	private int user;
	/**
	 * Only the match movement uploads and getMatchPlayers send this value, as "unique_id".
	 */
	private String unique_id;
	private Environtment environment;
	/**
	 * Sent as "vc" by getMatches, getLiveMatches and getMatchesRequests only.
	 */
	private int versionCode;
	/** The classes a serialized MatchMovement is made of: deserializeObject reads no other. */
	private static final List<String> MOVEMENT_CLASSES = Arrays.asList(MatchMovement.class.getName(), Team.class.getName(),
			Ball.class.getName(), Player.class.getName(), Coordinate.class.getName(), ArrayList.class.getName());
	
	/**
	 * The setters only store values and check nothing; a login flow is expected to call setUser
	 * and setUniqueId before the user-scoped requests below.
	 */
	public void setUser(int user){ this.user = user; }
	public void setUniqueId(String unique_id){ this.unique_id = unique_id; }
	public void setEnvironment(Environtment mEnvironment){ environment = mEnvironment; }
	public void setVersionCode(int versionCode){ this.versionCode = versionCode; }

	/**
	 * Sends the three values unchanged and returns the server's reply string as is. It does not
	 * send the stored user id, so it works before setUser has been called.
	 */
	public String loginUser(String username, String password, String regid) throws IOException {		
		GameUrl url = new GameUrl("user-login.php");
		url.addArgument("username", username);
		url.addArgument("password", password);
		url.addArgument("regid", regid);
		
		return url.sendData();
	}
	
	/**
	 * The language argument comes from the device's default Locale as an ISO 639 code, for example
	 * "en" on an English device, so the same account registered from devices with different
	 * locales sends different values.
	 */
	public String registerUser(String username, String email, String password, String password_clean) throws IOException {		
		GameUrl url = new GameUrl("user-register.php");
		url.addArgument("username", username);
		url.addArgument("email", email);
		url.addArgument("password", password);
		url.addArgument("password_clean", password_clean);
		url.addArgument("language", Locale.getDefault().getLanguage());
		
		return url.sendData();
	}
	
	/**
	 * Same argument set as registerUser, except that the new name goes under "new_username" and
	 * the existing one under "username".
	 */
	public String registerUserImport(String new_username, String username, String password, String password_clean) throws IOException {
		GameUrl url = new GameUrl("user-import.php");
		url.addArgument("new_username", new_username);
		url.addArgument("username", username);
		url.addArgument("password", password);
		url.addArgument("password_clean", password_clean);
		url.addArgument("language", Locale.getDefault().getLanguage());
		
		return url.sendData();
	}

	/**
	 * Both password forms are forwarded exactly as the caller passes them, and the reply string is
	 * returned without interpretation.
	 */
	public String changePassword(String current_password, String password, String current_password_clean, String password_clean) throws IOException {
		GameUrl url = new GameUrl("user-change-password.php");
		url.addArgument("user", user);
		url.addArgument("current_password", current_password);
		url.addArgument("password", password);
		url.addArgument("current_password_clean", current_password_clean);
		url.addArgument("password_clean", password_clean);
		
		return url.sendData();
	}

	public String rememberUserPassword(String email) throws IOException {
		GameUrl url = new GameUrl("user-remember-password-request.php");
		url.addArgument("email", email);
		
		return url.sendData();
	}

	public String checkUsername(String username) throws IOException {
		GameUrl url = new GameUrl("user-check.php");
		url.addArgument("username", username);
		
		return url.sendData();
	}

	/**
	 * Each row must carry at least 33 ";;"-separated fields, indexes 0 to 32. A shorter row throws
	 * ArrayIndexOutOfBoundsException and a non-numeric numeric field throws NumberFormatException.
	 * Both are unchecked and escape the IOException signature, aborting the whole list. No rows
	 * gives an empty list.
	 */
	public ArrayList<Match> getMatches() throws IOException {
		GameUrl url = new GameUrl("matches-get.php");
		url.addArgument("user", user);
		url.addArgument("vc", versionCode);
		ArrayList<Match> matches = new ArrayList<Match>();
		for (String s: url.receiveData()) {
			// String.split drops trailing empty strings, so a row whose last fields are empty
			// yields a shorter array and fails at the first missing index rather than producing
			// empty values.
			String[] values = s.split(";;");
			Match match = new Match();
			match.id = Integer.parseInt(values[0]);
			match.status = Integer.parseInt(values[1]);
			match.id_local = Integer.parseInt(values[2]);
			match.id_visitante = Integer.parseInt(values[3]);
			match.username_local = values[4];
			match.username_visitante = values[5];
			match.local_goals = Integer.parseInt(values[6]);
			match.visitante_goals = Integer.parseInt(values[7]);
			match.current_movement = Integer.parseInt(values[8]);
			match.pending_movements = Integer.parseInt(values[9]);
			match.current_turn = Integer.parseInt(values[10]);
			// Each side gets a fresh MyTeam and Shirt. Only the shirt fields and, further down,
			// the name are filled in; other MyTeam fields keep their defaults.
			match.local = new MyTeam();
			match.local.matchShirt = new Shirt();
			match.local.matchShirt.style = Integer.parseInt(values[11]);
			match.local.matchShirt.color1 = values[12];
			match.local.matchShirt.color2 = values[13];
			match.local.matchShirt.colorNumber = values[14];
			match.visitante = new MyTeam();
			match.visitante.matchShirt = new Shirt();
			match.visitante.matchShirt.style = Integer.parseInt(values[15]);
			match.visitante.matchShirt.color1 = values[16];
			match.visitante.matchShirt.color2 = values[17];
			match.visitante.matchShirt.colorNumber = values[18];
			match.goal_limit = Integer.parseInt(values[19]);
			match.coins = Integer.parseInt(values[20]);
			// The config id is fixed at 0 here. Only the three values from fields 21 to 23 come
			// from the row, unlike getFields, which reads a real id.
			match.field = new FieldConfig(0, Integer.parseInt(values[21]), Integer.parseInt(values[22]), Integer.parseInt(values[23]));
			// The team names at 24 and 25 are stored twice, on the Match and on the matching
			// MyTeam, so both places must be kept in step by any code that renames a team.
			match.local_team_name = values[24];
			match.local.name = values[24];
			match.visitante_team_name = values[25];
			match.visitante.name = values[25];
			match.type = Integer.parseInt(values[26]);
			match.ball = new BallConfig(0, Integer.parseInt(values[27]), Integer.parseInt(values[28]), Integer.parseInt(values[29]));
			match.opponents_rank = values[30];
			// The pending flags are only ever set to true when the field is exactly 1. Any other
			// number leaves the value the new Match was created with.
			if (Integer.parseInt(values[31]) == 1) match.lineup_local_pending = true;
			if (Integer.parseInt(values[32]) == 1) match.lineup_visitante_pending = true;
			matches.add(match);
		}
		return matches;
	}

	/**
	 * Parses the same 33-field row layout as getMatches, field for field, but from a different
	 * script. A change to one layout must be copied to the other.
	 */
	public ArrayList<Match> getLiveMatches() throws IOException {
		GameUrl url = new GameUrl("live-matches-get.php");
		url.addArgument("user", user);
		url.addArgument("vc", versionCode);
		ArrayList<Match> matches = new ArrayList<Match>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			Match match = new Match();
			match.id = Integer.parseInt(values[0]);
			match.status = Integer.parseInt(values[1]);
			match.id_local = Integer.parseInt(values[2]);
			match.id_visitante = Integer.parseInt(values[3]);
			match.username_local = values[4];
			match.username_visitante = values[5];
			match.local_goals = Integer.parseInt(values[6]);
			match.visitante_goals = Integer.parseInt(values[7]);
			match.current_movement = Integer.parseInt(values[8]);
			match.pending_movements = Integer.parseInt(values[9]);
			match.current_turn = Integer.parseInt(values[10]);
			match.local = new MyTeam();
			match.local.matchShirt = new Shirt();
			match.local.matchShirt.style = Integer.parseInt(values[11]);
			match.local.matchShirt.color1 = values[12];
			match.local.matchShirt.color2 = values[13];
			match.local.matchShirt.colorNumber = values[14];
			match.visitante = new MyTeam();
			match.visitante.matchShirt = new Shirt();
			match.visitante.matchShirt.style = Integer.parseInt(values[15]);
			match.visitante.matchShirt.color1 = values[16];
			match.visitante.matchShirt.color2 = values[17];
			match.visitante.matchShirt.colorNumber = values[18];
			match.goal_limit = Integer.parseInt(values[19]);
			match.coins = Integer.parseInt(values[20]);
			match.field = new FieldConfig(0, Integer.parseInt(values[21]), Integer.parseInt(values[22]), Integer.parseInt(values[23]));
			match.local_team_name = values[24];
			match.local.name = values[24];
			match.visitante_team_name = values[25];
			match.visitante.name = values[25];
			match.type = Integer.parseInt(values[26]);
			match.ball = new BallConfig(0, Integer.parseInt(values[27]), Integer.parseInt(values[28]), Integer.parseInt(values[29]));
			match.opponents_rank = values[30];
			if (Integer.parseInt(values[31]) == 1) match.lineup_local_pending = true;
			if (Integer.parseInt(values[32]) == 1) match.lineup_visitante_pending = true;
			matches.add(match);
		}
		return matches;
	}

	/**
	 * Rows carry 8 fields, 0 to 7. Field 3 holds a single opponent name, and which username slot
	 * it fills depends on whether the stored user is the local side.
	 */
	public ArrayList<MatchRequest> getMatchesRequests() throws IOException {
		GameUrl url = new GameUrl("matches-requests-get.php");
		url.addArgument("user", user);
		url.addArgument("vc", versionCode);
		ArrayList<MatchRequest> matchesRequests = new ArrayList<MatchRequest>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MatchRequest matchRequest = new MatchRequest();
			matchRequest.id = Integer.parseInt(values[0]);
			matchRequest.id_local = Integer.parseInt(values[1]);
			matchRequest.id_visitante = Integer.parseInt(values[2]);
			// For example, with user 12 and id_local 12, field 3 is stored as username_visitante.
			// With user 12 and id_local 40, it becomes username_local and the other username stays
			// unset.
			if (user == matchRequest.id_local) {
				matchRequest.username_visitante = values[3];
			} else {
				matchRequest.username_local = values[3];
			}
			matchRequest.goal_limit = Integer.parseInt(values[4]);
			matchRequest.coins = Integer.parseInt(values[5]);
			matchRequest.opponents_rank = values[6];
			// Field 7 equal to 1 gives true, and any other number gives false.
			if (Integer.parseInt(values[7]) == 1) {
				matchRequest.lineup = true;
			} else {
				matchRequest.lineup = false;
			}
			matchesRequests.add(matchRequest);
		}
		return matchesRequests;
	}

	/**
	 * The requester's starting five go in slots player1 to player5 and reserves in player11 to
	 * player15, while the responder fills slots 6 to 10 and 16 to 20 in sendMatchRequestResponse.
	 * A null lineup sends no slots at all. A lineup with fewer than five players throws
	 * IndexOutOfBoundsException before anything is sent.
	 */
	public String sendMatchRequest(String username, String goals, String coins, MyTeamLineup Starting, MyTeamLineup Reserves) throws IOException {
		GameUrl url = new GameUrl("match-request-send.php");
		url.addArgument("user", user);
		url.addArgument("username", username);
		url.addArgument("goal_limit", goals);
		url.addArgument("coins", coins);
		if (Starting != null) {
			url.addArgument("player1", Starting.players.get(0).id);
			url.addArgument("player2", Starting.players.get(1).id);
			url.addArgument("player3", Starting.players.get(2).id);
			url.addArgument("player4", Starting.players.get(3).id);
			url.addArgument("player5", Starting.players.get(4).id);
		}
		if (Reserves != null) {
			url.addArgument("player11", Reserves.players.get(0).id);
			url.addArgument("player12", Reserves.players.get(1).id);
			url.addArgument("player13", Reserves.players.get(2).id);
			url.addArgument("player14", Reserves.players.get(3).id);
			url.addArgument("player15", Reserves.players.get(4).id);
		}
		return url.sendData();
	}

	/**
	 * Every row overwrites the same Competitions object, so only the last row's nine fields
	 * survive. With no rows, the object keeps the defaults of new Competitions().
	 */
	public Competitions getCompetitions() throws IOException {
		GameUrl url = new GameUrl("competitions-get.php");
		url.addArgument("user", user);
		Competitions competitions = new Competitions();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			competitions.league_status = Integer.parseInt(values[0]);
			competitions.cup_titltes = Integer.parseInt(values[1]);
			competitions.cup_current = Integer.parseInt(values[2]);
			competitions.cup_sent = Integer.parseInt(values[3]);
			competitions.cup_last = Integer.parseInt(values[4]);
			competitions.league = Integer.parseInt(values[5]);
			competitions.league_division = Integer.parseInt(values[6]);
			competitions.league_group = Integer.parseInt(values[7]);
			competitions.motd_status = Integer.parseInt(values[8]);
		}
		return competitions;
	}

	/**
	 * Sends only the user id, with no player slots, unlike the two-lineup overload below.
	 */
	public String sendNewCupRequest() throws IOException {
		GameUrl url = new GameUrl("competitions-cup-new.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	/**
	 * When Starting is null, each of the five starting slots is sent with the value 1 instead of
	 * being left out. Reserves, by contrast, are simply omitted when null.
	 */
	public String sendNewCupRequest(MyTeamLineup Starting, MyTeamLineup Reserves) throws IOException {
		GameUrl url = new GameUrl("competitions-cup-new.php");
		url.addArgument("user", user);
		if (Starting == null) {
			url.addArgument("player1", 1);
			url.addArgument("player2", 1);
			url.addArgument("player3", 1);
			url.addArgument("player4", 1);
			url.addArgument("player5", 1);
		} else {
			url.addArgument("player1", Starting.players.get(0).id);
			url.addArgument("player2", Starting.players.get(1).id);
			url.addArgument("player3", Starting.players.get(2).id);
			url.addArgument("player4", Starting.players.get(3).id);
			url.addArgument("player5", Starting.players.get(4).id);
		}
		if (Reserves != null) {
			url.addArgument("player11", Reserves.players.get(0).id);
			url.addArgument("player12", Reserves.players.get(1).id);
			url.addArgument("player13", Reserves.players.get(2).id);
			url.addArgument("player14", Reserves.players.get(3).id);
			url.addArgument("player15", Reserves.players.get(4).id);
		}
		return url.sendData();
	}
	
	public String sendLeagueInscription() throws IOException {
		GameUrl url = new GameUrl("league-add-user.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	public String motdChangeStatus() throws IOException {
		GameUrl url = new GameUrl("competitions-motd-change.php");
		url.addArgument("user", user);
		return url.sendData();
	}

	/**
	 * request_accepted is added as a boolean argument. The lineup, when present, fills the
	 * responder's slots 6 to 10 and 16 to 20, matching the numbering that sendMatchRequest leaves
	 * free.
	 */
	public String sendMatchRequestResponse(int id, boolean accepted, MyTeamLineup Starting, MyTeamLineup Reserves) throws IOException {
		GameUrl url = new GameUrl("match-request-response.php");
		url.addArgument("user", user);
		url.addArgument("id", id);
		url.addArgument("request_accepted", accepted);
		if (Starting != null) {
			url.addArgument("player6", Starting.players.get(0).id);
			url.addArgument("player7", Starting.players.get(1).id);
			url.addArgument("player8", Starting.players.get(2).id);
			url.addArgument("player9", Starting.players.get(3).id);
			url.addArgument("player10", Starting.players.get(4).id);
		}
		if (Reserves != null) {
			url.addArgument("player16", Reserves.players.get(0).id);
			url.addArgument("player17", Reserves.players.get(1).id);
			url.addArgument("player18", Reserves.players.get(2).id);
			url.addArgument("player19", Reserves.players.get(3).id);
			url.addArgument("player20", Reserves.players.get(4).id);
		}
		return url.sendData();
	}

	/**
	 * The local flag chooses the slot block: true uses 1 to 5 and 11 to 15, and false uses 6 to 10
	 * and 16 to 20. In both branches a null Starting sends 1 in each of its five slots, while a
	 * null Reserves sends nothing.
	 */
	public String sendMatchLineups(int id, boolean local, MyTeamLineup Starting, MyTeamLineup Reserves) throws IOException {
		GameUrl url = new GameUrl("match-lineup-response.php");
		url.addArgument("user", user);
		url.addArgument("id", id);
		if (local) {
			if (Starting == null) {
				url.addArgument("player1", 1);
				url.addArgument("player2", 1);
				url.addArgument("player3", 1);
				url.addArgument("player4", 1);
				url.addArgument("player5", 1);
			} else {
				url.addArgument("player1", Starting.players.get(0).id);
				url.addArgument("player2", Starting.players.get(1).id);
				url.addArgument("player3", Starting.players.get(2).id);
				url.addArgument("player4", Starting.players.get(3).id);
				url.addArgument("player5", Starting.players.get(4).id);
			}
			if (Reserves != null) {
				url.addArgument("player11", Reserves.players.get(0).id);
				url.addArgument("player12", Reserves.players.get(1).id);
				url.addArgument("player13", Reserves.players.get(2).id);
				url.addArgument("player14", Reserves.players.get(3).id);
				url.addArgument("player15", Reserves.players.get(4).id);
			}
		} else {
			if (Starting == null) {
				url.addArgument("player6", 1);
				url.addArgument("player7", 1);
				url.addArgument("player8", 1);
				url.addArgument("player9", 1);
				url.addArgument("player10", 1);
			} else {
				url.addArgument("player6", Starting.players.get(0).id);
				url.addArgument("player7", Starting.players.get(1).id);
				url.addArgument("player8", Starting.players.get(2).id);
				url.addArgument("player9", Starting.players.get(3).id);
				url.addArgument("player10", Starting.players.get(4).id);
			}
			if (Reserves != null) {
				url.addArgument("player16", Reserves.players.get(0).id);
				url.addArgument("player17", Reserves.players.get(1).id);
				url.addArgument("player18", Reserves.players.get(2).id);
				url.addArgument("player19", Reserves.players.get(3).id);
				url.addArgument("player20", Reserves.players.get(4).id);
			}
		}
		return url.sendData();
	}

	/**
	 * Sends the match id as "id" together with the user and returns the reply unparsed.
	 */
	public String deleteMatch(int match_id) throws IOException {
		GameUrl url = new GameUrl("match-delete.php");
		url.addArgument("user", user);
		url.addArgument("id", match_id);
		return url.sendData();
	}

	public String clearMatches() throws IOException {
		GameUrl url = new GameUrl("matches-clear.php");
		url.addArgument("user", user);
		return url.sendData();
	}

	/**
	 * Like getCompetitions, each row overwrites the one MyTeam. It needs 15 fields, and the last
	 * row wins. Field and ball configs get id 0, as in getMatches.
	 */
	public MyTeam getMyTeam() throws IOException {
		GameUrl url = new GameUrl("myteam-get.php");
		url.addArgument("user", user);
		MyTeam myteam = new MyTeam();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			myteam.name = values[0];
			myteam.local = new Shirt();
			myteam.local.style = Integer.parseInt(values[1]);
			myteam.local.color1 = values[2];
			myteam.local.color2 = values[3];
			myteam.local.colorNumber = values[4];
			myteam.visitante = new Shirt();
			myteam.visitante.style = Integer.parseInt(values[5]);
			myteam.visitante.color1 = values[6];
			myteam.visitante.color2 = values[7];
			myteam.visitante.colorNumber = values[8];
			myteam.field = new FieldConfig(0, Integer.parseInt(values[9]), Integer.parseInt(values[10]), Integer.parseInt(values[11]));
			myteam.ball = new BallConfig(0, Integer.parseInt(values[12]), Integer.parseInt(values[13]), Integer.parseInt(values[14]));
		}
		return myteam;
	}

	/**
	 * Squad rows need 15 fields. Status, lineups and offert_count sit between PJ and GF here, an
	 * order that differs from the transfer lists below.
	 */
	public ArrayList<MyTeamPlayer> getMyTeamPlayers() throws IOException {
		GameUrl url = new GameUrl("squad-get.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.size = Integer.parseInt(values[5]);
			player.weight = Integer.parseInt(values[6]);
			player.strength = Integer.parseInt(values[7]);
			player.posesion = Integer.parseInt(values[8]);
			player.PJ = Integer.parseInt(values[9]);
			player.status = Integer.parseInt(values[10]);
			player.lineups = Integer.parseInt(values[11]);
			player.offert_count = Integer.parseInt(values[12]);
			player.GF = Integer.parseInt(values[13]);
			player.PR = Integer.parseInt(values[14]);
			players.add(player);
		}
		return players;
	}

	/**
	 * Retired rows carry only 11 fields ending with GF. The counters the server does not send are
	 * set to 0 explicitly, so callers can treat these players like squad players.
	 */
	public ArrayList<MyTeamPlayer> getMyTeamRetiredPlayers() throws IOException {
		GameUrl url = new GameUrl("retirements-get.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.size = Integer.parseInt(values[5]);
			player.weight = Integer.parseInt(values[6]);
			player.strength = Integer.parseInt(values[7]);
			player.posesion = Integer.parseInt(values[8]);
			player.PJ = Integer.parseInt(values[9]);
			player.GF = Integer.parseInt(values[10]);
			player.status = 0;
			player.lineups = 0;
			player.offert_count = 0;
			player.PR = 0;
			players.add(player);
		}
		return players;
	}

	/**
	 * Convenience overload that fixes the range bounds: size 25 to 35, w 1 to 5, s 1 to 5, p 1 to
	 * 5 and v 0 to 999999. Only page, status, size and position vary.
	 */
	public Pair<Integer, ArrayList<MyTeamPlayer>> getScoutPlayers(int page, int status, int size, String position) throws IOException {
		return getScoutPlayers(page, status, size, position, 25, 35, 1, 5, 1, 5, 1, 5, 0, 999999);
	}

	/**
	 * The twelve range values are always sent. The three optional filters are added only when set,
	 * and the reply's first row is metadata rather than a player.
	 */
	public Pair<Integer, ArrayList<MyTeamPlayer>> getScoutPlayers(int page, int status, int size, String position, int size1, int size2, int w1, int w2, int s1, int s2, int p1, int p2, int v1, int v2) throws IOException {		
		GameUrl url = new GameUrl("players-scout.php");
		url.addArgument("user", user);
		url.addArgument("page", page);
		url.addArgument("size1", size1);
		url.addArgument("size2", size2);
		url.addArgument("w1", w1);
		url.addArgument("w2", w2);
		url.addArgument("s1", s1);
		url.addArgument("s2", s2);
		url.addArgument("p1", p1);
		url.addArgument("p2", p2);
		url.addArgument("v1", v1);
		url.addArgument("v2", v2);
		// The status filter is shifted down by one, so 0 means no filter. For example, status 0
		// sends nothing, status 1 sends 0 and status 3 sends 2.
		if ((status - 1) > -1) url.addArgument("status", status - 1);
		// A size of -1 or below leaves the size filter out.
		if (size > -1) url.addArgument("size", size);
		// An empty position leaves the filter out. A null position throws NullPointerException,
		// because equals is called on it.
		if (!position.equals("")) url.addArgument("position", position);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		int pages = 0;
		int i = 0;
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			// Row 0 holds only the page count in its first field. Every later row is a 19-field
			// player record, fields 0 to 18.
			if (i == 0) {
				pages = Integer.parseInt(values[0]);
			} else {
				MyTeamPlayer player = new MyTeamPlayer();
				player.id = Integer.parseInt(values[0]);
				player.number = Integer.parseInt(values[1]);
				player.name = values[2];
				player.country = values[3];
				player.type = values[4];
				player.status = Integer.parseInt(values[5]);
				player.size = Integer.parseInt(values[6]);
				player.weight = Integer.parseInt(values[7]);
				player.strength = Integer.parseInt(values[8]);
				player.posesion = Integer.parseInt(values[9]);
				player.value = Integer.parseInt(values[10]);
				player.username = values[11];
				player.shirt = new Shirt();
				player.shirt.style = Integer.parseInt(values[12]);
				player.shirt.color1 = values[13];
				player.shirt.color2 = values[14];
				player.shirt.colorNumber = values[15];
				player.PJ = Integer.parseInt(values[16]);
				player.GF = Integer.parseInt(values[17]);
				player.PR = Integer.parseInt(values[18]);
				players.add(player);
			}
			i++;
		}
		// With no rows at all, the pair is 0 pages and an empty list.
		return new Pair<Integer, ArrayList<MyTeamPlayer>>(pages, players);
	}

	/**
	 * Received offers use the 19-field scout layout: status precedes size, and value, owner
	 * username and shirt follow posesion, with PR at field 18.
	 */
	public ArrayList<MyTeamPlayer> getTransfersIn() throws IOException {
		GameUrl url = new GameUrl("offers-received-get.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.status = Integer.parseInt(values[5]);
			player.size = Integer.parseInt(values[6]);
			player.weight = Integer.parseInt(values[7]);
			player.strength = Integer.parseInt(values[8]);
			player.posesion = Integer.parseInt(values[9]);
			player.value = Integer.parseInt(values[10]);
			player.username = values[11];
			player.shirt = new Shirt();
			player.shirt.style = Integer.parseInt(values[12]);
			player.shirt.color1 = values[13];
			player.shirt.color2 = values[14];
			player.shirt.colorNumber = values[15];
			player.PJ = Integer.parseInt(values[16]);
			player.GF = Integer.parseInt(values[17]);
			player.PR = Integer.parseInt(values[18]);
			players.add(player);
		}
		return players;
	}

	/**
	 * Sent offers carry one more field than received ones: the offer amount at 18 moves PR to 19,
	 * so rows need 20 fields.
	 */
	public ArrayList<MyTeamPlayer> getTransfersOut() throws IOException {
		GameUrl url = new GameUrl("offers-sent-get.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.status = Integer.parseInt(values[5]);
			player.size = Integer.parseInt(values[6]);
			player.weight = Integer.parseInt(values[7]);
			player.strength = Integer.parseInt(values[8]);
			player.posesion = Integer.parseInt(values[9]);
			player.value = Integer.parseInt(values[10]);
			player.username = values[11];
			player.shirt = new Shirt();
			player.shirt.style = Integer.parseInt(values[12]);
			player.shirt.color1 = values[13];
			player.shirt.color2 = values[14];
			player.shirt.colorNumber = values[15];
			player.PJ = Integer.parseInt(values[16]);
			player.GF = Integer.parseInt(values[17]);
			player.offert = Integer.parseInt(values[18]);
			player.PR = Integer.parseInt(values[19]);
			players.add(player);
		}
		return players;
	}

	/**
	 * Same 20-field layout as getTransfersOut, with offert at 18 and PR at 19.
	 */
	public ArrayList<MyTeamPlayer> getTransfersCompleted() throws IOException {
		GameUrl url = new GameUrl("offers-transfers-completed.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.status = Integer.parseInt(values[5]);
			player.size = Integer.parseInt(values[6]);
			player.weight = Integer.parseInt(values[7]);
			player.strength = Integer.parseInt(values[8]);
			player.posesion = Integer.parseInt(values[9]);
			player.value = Integer.parseInt(values[10]);
			player.username = values[11];
			player.shirt = new Shirt();
			player.shirt.style = Integer.parseInt(values[12]);
			player.shirt.color1 = values[13];
			player.shirt.color2 = values[14];
			player.shirt.colorNumber = values[15];
			player.PJ = Integer.parseInt(values[16]);
			player.GF = Integer.parseInt(values[17]);
			player.offert = Integer.parseInt(values[18]);
			player.PR = Integer.parseInt(values[19]);
			players.add(player);
		}
		return players;
	}

	/**
	 * Same 20-field layout as getTransfersOut and getTransfersCompleted.
	 */
	public ArrayList<MyTeamPlayer> getTransfersCompletedOut() throws IOException {
		GameUrl url = new GameUrl("offers-transfers-completed-out.php");
		url.addArgument("user", user);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamPlayer player = new MyTeamPlayer();
			player.id = Integer.parseInt(values[0]);
			player.number = Integer.parseInt(values[1]);
			player.name = values[2];
			player.country = values[3];
			player.type = values[4];
			player.status = Integer.parseInt(values[5]);
			player.size = Integer.parseInt(values[6]);
			player.weight = Integer.parseInt(values[7]);
			player.strength = Integer.parseInt(values[8]);
			player.posesion = Integer.parseInt(values[9]);
			player.value = Integer.parseInt(values[10]);
			player.username = values[11];
			player.shirt = new Shirt();
			player.shirt.style = Integer.parseInt(values[12]);
			player.shirt.color1 = values[13];
			player.shirt.color2 = values[14];
			player.shirt.colorNumber = values[15];
			player.PJ = Integer.parseInt(values[16]);
			player.GF = Integer.parseInt(values[17]);
			player.offert = Integer.parseInt(values[18]);
			player.PR = Integer.parseInt(values[19]);
			players.add(player);
		}
		return players;
	}
	
	/**
	 * Each row is a lineup header of 3 fields followed by five player blocks of 7 fields each, 38
	 * fields in all, indexes 0 to 37. Every lineup always gets exactly five players.
	 */
	public ArrayList<MyTeamLineup> getMyTeamLineups() throws IOException {
		GameUrl url = new GameUrl("lineups-get.php");
		url.addArgument("user", user);
		ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();
		int conta = 7;
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamLineup lineup = new MyTeamLineup();
			lineup.id = Integer.parseInt(values[0]);
			lineup.name = values[1];
			lineup.training = Integer.parseInt(values[2]);
			for (int i = 0; i < 5; i++) {
				MyTeamPlayer player = new MyTeamPlayer();
				// Player i starts at i * 7 + 3. For example, i = 0 reads fields 3 to 9 and i = 4
				// reads fields 31 to 37. Changing conta or the header size shifts every block.
				player.id = Integer.parseInt(values[i * conta + 3]);
				player.number = Integer.parseInt(values[i * conta + 4]);
				player.name = values[i * conta + 5];
				player.size = Integer.parseInt(values[i * conta + 6]);
				player.weight = Integer.parseInt(values[i * conta + 7]);
				player.strength = Integer.parseInt(values[i * conta + 8]);
				player.posesion = Integer.parseInt(values[i * conta + 9]);
				lineup.players.add(player);
			}
			lineups.add(lineup);
		}
		return lineups;
	}

	/**
	 * Requires at least five players in the lineup; a shorter list throws
	 * IndexOutOfBoundsException before sending. The id lets the server tell which lineup the
	 * upload belongs to.
	 */
	public String uploadLineup(MyTeamLineup mlineup) throws IOException {
		GameUrl url = new GameUrl("lineup-upload.php");
		url.addArgument("id", mlineup.id);
		url.addArgument("user", user);
		url.addArgument("name", mlineup.name);
		url.addArgument("player1", mlineup.players.get(0).id);
		url.addArgument("player2", mlineup.players.get(1).id);
		url.addArgument("player3", mlineup.players.get(2).id);
		url.addArgument("player4", mlineup.players.get(3).id);
		url.addArgument("player5", mlineup.players.get(4).id);
		return url.sendData();
	}

	/**
	 * Posts to the same script as uploadLineup but sends only the training value, not the name or
	 * the players.
	 */
	public String setTrainingLineup(MyTeamLineup mlineup) throws IOException {
		GameUrl url = new GameUrl("lineup-upload.php");
		url.addArgument("id", mlineup.id);
		url.addArgument("user", user);
		url.addArgument("training", mlineup.training);
		return url.sendData();
	}

	/**
	 * Identical parsing to getMyTeamLineups. The only difference is the extra training=1 argument
	 * on the request.
	 */
	public ArrayList<MyTeamLineup> getTrainingLineups() throws IOException {
		GameUrl url = new GameUrl("lineups-get.php");
		url.addArgument("user", user);
		url.addArgument("training", 1);
		ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();
		int conta = 7;
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			MyTeamLineup lineup = new MyTeamLineup();
			lineup.id = Integer.parseInt(values[0]);
			lineup.name = values[1];
			lineup.training = Integer.parseInt(values[2]);
			for (int i = 0; i < 5; i++) {
				MyTeamPlayer player = new MyTeamPlayer();
				player.id = Integer.parseInt(values[i * conta + 3]);
				player.number = Integer.parseInt(values[i * conta + 4]);
				player.name = values[i * conta + 5];
				player.size = Integer.parseInt(values[i * conta + 6]);
				player.weight = Integer.parseInt(values[i * conta + 7]);
				player.strength = Integer.parseInt(values[i * conta + 8]);
				player.posesion = Integer.parseInt(values[i * conta + 9]);
				lineup.players.add(player);
			}
			lineups.add(lineup);
		}
		return lineups;
	}

	/**
	 * Rows carry five fields: four config values passed to the constructor, then a flag where
	 * exactly 1 marks the field as new.
	 */
	public ArrayList<FieldConfig> getFields() throws IOException {
		GameUrl url = new GameUrl("fields-get.php");
		url.addArgument("user", user);
		ArrayList<FieldConfig> fields = new ArrayList<FieldConfig>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			FieldConfig field = new FieldConfig(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]));
			if (Integer.parseInt(values[4]) == 1) field.newField = true;
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Same five-field shape as getFields, with newBall set only when field 4 is 1.
	 */
	public ArrayList<BallConfig> getBalls() throws IOException {
		GameUrl url = new GameUrl("balls-get.php");
		url.addArgument("user", user);
		ArrayList<BallConfig> balls = new ArrayList<BallConfig>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			BallConfig ball = new BallConfig(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]));
			if (Integer.parseInt(values[4]) == 1) ball.newBall = true;
			balls.add(ball);
		}
		return balls;
	}
	
	public String removeLineup(int lineup_id) throws IOException {
		GameUrl url = new GameUrl("lineup-remove.php");
		url.addArgument("id", lineup_id);
		url.addArgument("user", user);
		return url.sendData();
	}
	
	/**
	 * The shirt value is built from the selectors' index and values, joined with ";;" like the
	 * rows this class reads, and then URL-encoded. shirt 0 targets the local shirt, and any other
	 * number targets the visitor shirt.
	 */
	public String uploadTeamShirt(int shirt, MenuSelector s, MenuSelector c1, MenuSelector c2, MenuSelector cn) throws IOException {
		GameUrl url = new GameUrl("user-update.php");
		String db_field;
		if (shirt == 0) {
			db_field = "local_shirt";
		} else {
			db_field = "visitante_shirt";
		}
		url.addArgument("user", user);
		// URLEncoder turns each ';' into %3B, so for example "3;;a;;b;;c" is sent as
		// "3%3B%3Ba%3B%3Bb%3B%3Bc".
		url.addArgument(db_field, URLEncoder.encode(s.currentIndex + ";;" + c1.value + ";;" + c2.value + ";;" + cn.value, "UTF-8"));
		return url.sendData();
	}
	
	/**
	 * Uses the same script as uploadTeamShirt and setUserBall; only the argument key ("field"
	 * here) picks what changes.
	 */
	public String setUserField(int fieldId) throws IOException {
		GameUrl url = new GameUrl("user-update.php");
		url.addArgument("user", user);
		url.addArgument("field", fieldId);
		return url.sendData();
	}
	
	public String setUserBall(int ballId) throws IOException {
		GameUrl url = new GameUrl("user-update.php");
		url.addArgument("user", user);
		url.addArgument("ball", ballId);
		return url.sendData();
	}

	/**
	 * Returns "-1" when the reply has no rows. Otherwise it returns the first field of the last
	 * row, so extra rows only affect the result through the final one.
	 */
	public String newPlayer() throws IOException {
		GameUrl url = new GameUrl("player-new.php");
		url.addArgument("user", user);
		String value = "-1";
		for (String s: url.receiveData()) {
			value = s.split(";;")[0];
		}
		return value;
	}
	
	/**
	 * Same result rule as newPlayer: "-1" for an empty reply, otherwise field 0 of the last row.
	 */
	public String newField() throws IOException {
		GameUrl url = new GameUrl("field-new.php");
		url.addArgument("user", user);
		String value = "-1";
		for (String s: url.receiveData()) {
			value = s.split(";;")[0];
		}
		return value;
	}
	
	/**
	 * Same "-1"-or-last-row rule as newPlayer.
	 */
	public String newBall() throws IOException {
		GameUrl url = new GameUrl("ball-new.php");
		url.addArgument("user", user);
		String value = "-1";
		for (String s: url.receiveData()) {
			value = s.split(";;")[0];
		}
		return value;
	}
	
	/**
	 * Same "-1"-or-last-row rule as newPlayer, against a different script.
	 */
	public String newBallSpecial() throws IOException {
		GameUrl url = new GameUrl("ball-special-new.php");
		url.addArgument("user", user);
		String value = "-1";
		for (String s: url.receiveData()) {
			value = s.split(";;")[0];
		}
		return value;
	}
	
	/**
	 * Same "-1"-or-last-row rule as newPlayer.
	 */
	public String noAds() throws IOException {
		GameUrl url = new GameUrl("store-ads-free.php");
		url.addArgument("user", user);
		String value = "-1";
		for (String s: url.receiveData()) {
			value = s.split(";;")[0];
		}
		return value;
	}

	/**
	 * Returns the raw reply; the caller interprets it.
	 */
	public String scoutPlayer(int player_id) throws IOException {		
		GameUrl url = new GameUrl("player-scout.php");
		url.addArgument("user", user);
		url.addArgument("player", player_id);
		return url.sendData();
	}

	/**
	 * The first row describes the player and every later row is one transfer offer. The result is
	 * never null, even when the server sends nothing.
	 */
	public MyTeamPlayer getPlayer(int player_id) throws IOException {		
		GameUrl url = new GameUrl("player-get.php");
		url.addArgument("player_id", player_id);
		url.addArgument("user", user);
		MyTeamPlayer player = new MyTeamPlayer();
		int i = 0;
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			if (i == 0) {
				// An id of 0 or below in the first row leaves the player at its defaults. Later
				// offer rows are still parsed onto that default player.
				if (Integer.parseInt(values[0]) > 0) {
					player.id = Integer.parseInt(values[0]);
					player.number = Integer.parseInt(values[1]);
					player.name = values[2];
					player.type = values[3];
					player.size = Integer.parseInt(values[4]);
					player.weight = Integer.parseInt(values[5]);
					player.strength = Integer.parseInt(values[6]);
					player.posesion = Integer.parseInt(values[7]);
					player.country = values[8];
					player.username = values[9];
					player.status = Integer.parseInt(values[10]);
					player.value = Integer.parseInt(values[11]);
					player.shirt = new Shirt();
					player.shirt.style = Integer.parseInt(values[12]);
					player.shirt.color1 = values[13];
					player.shirt.color2 = values[14];
					player.shirt.colorNumber = values[15];
					player.offert = Integer.parseInt(values[16]);
					player.PJ = Integer.parseInt(values[17]);
					player.lineups = Integer.parseInt(values[18]);
					player.GF = Integer.parseInt(values[19]);
					player.PR = Integer.parseInt(values[20]);
					// retired only becomes true when field 21 is 1; otherwise it keeps its
					// default.
					if (Integer.parseInt(values[21]) == 1) player.retired = true;
				}
			} else {
				// offerts is created only when the first offer row arrives, so a player without
				// offers keeps whatever value new MyTeamPlayer() set.
				if (player.offerts == null) {
					player.offerts = new ArrayList<MyTeamPlayerOffer>();
				}
				MyTeamPlayerOffer offer = new MyTeamPlayerOffer();					
				offer.player = Integer.parseInt(values[0]);
				offer.value = Integer.parseInt(values[1]);
				offer.user = Integer.parseInt(values[2]);
				offer.username = values[3];
				offer.shirt = new Shirt();
				offer.shirt.style = Integer.parseInt(values[4]);
				offer.shirt.color1 = values[5];
				offer.shirt.color2 = values[6];
				offer.shirt.colorNumber = values[7];
				player.offerts.add(offer);
			}
			i++;
		}
		return player;
	}
	
	/**
	 * Returns the reply string as is, with no numeric parsing.
	 */
	public String getCoins() throws IOException {
		GameUrl url = new GameUrl("user-coins.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	/**
	 * Returns the reply unparsed.
	 */
	public String checkAdsFree() throws IOException {
		GameUrl url = new GameUrl("user-ads-free.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	public String resendValidationEmail() throws IOException {
		GameUrl url = new GameUrl("user-validation-resend.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	public String getValidated() throws IOException {
		GameUrl url = new GameUrl("user-validated.php");
		url.addArgument("user", user);
		return url.sendData();
	}
	
	/**
	 * Mirrors getPlayer's shape: row 0 is the profile, guarded by a positive id, and later rows
	 * are the user's players in a 15-field layout, appended to userProfile.players.
	 */
	public User getUserProfile(String username) throws IOException {		
		GameUrl url = new GameUrl("user-profile-get.php");
		url.addArgument("username", username);
		url.addArgument("user", user);
		User userProfile = new User();
		int i = 0;
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			if (i == 0) {
				if (Integer.parseInt(values[0]) > 0) {
					userProfile.id = Integer.parseInt(values[0]);
					userProfile.username = values[1];
					userProfile.ranking = Integer.parseInt(values[2]);
					userProfile.rank_value = Integer.parseInt(values[3]);
					userProfile.shirt = new Shirt();
					userProfile.shirt.style = Integer.parseInt(values[4]);
					userProfile.shirt.color1 = values[5];
					userProfile.shirt.color2 = values[6];
					userProfile.shirt.colorNumber = values[7];
					userProfile.pg = Integer.parseInt(values[8]);
					userProfile.pp = Integer.parseInt(values[9]);
					// pj is derived rather than read. For example, pg 7 and pp 3 give pj 10.
					userProfile.pj = userProfile.pg + userProfile.pp;
					userProfile.gf = Integer.parseInt(values[10]);
					userProfile.gc = Integer.parseInt(values[11]);
				}
			} else {
				MyTeamPlayer player = new MyTeamPlayer();
				player.id = Integer.parseInt(values[0]);
				player.number = Integer.parseInt(values[1]);
				player.name = values[2];
				player.country = values[3];
				player.type = values[4];
				player.status = Integer.parseInt(values[5]);
				player.size = Integer.parseInt(values[6]);
				player.weight = Integer.parseInt(values[7]);
				player.strength = Integer.parseInt(values[8]);
				player.posesion = Integer.parseInt(values[9]);
				player.value = Integer.parseInt(values[10]);
				player.PJ = Integer.parseInt(values[11]);
				player.lineups = Integer.parseInt(values[12]);
				player.GF = Integer.parseInt(values[13]);
				player.PR = Integer.parseInt(values[14]);
				userProfile.players.add(player);
			}
			i++;
		}
		return userProfile;
	}

	/**
	 * Ranking rows put the position first and the id second, unlike the profile row. ranking_old
	 * at field 8 is the only extra field.
	 */
	public ArrayList<User> getUsersRanking(int page) throws IOException {		
		GameUrl url = new GameUrl("users-ranking-get.php");
		url.addArgument("page", page);
		url.addArgument("user", user);
		ArrayList<User> usersRanking = new ArrayList<User>();
		for (String s: url.receiveData()) {
			String[] values = s.split(";;");
			User userProfile = new User();
			userProfile.ranking = Integer.parseInt(values[0]);
			userProfile.id = Integer.parseInt(values[1]);
			userProfile.username = values[2];
			userProfile.rank_value = Integer.parseInt(values[3]);
			userProfile.shirt = new Shirt();
			userProfile.shirt.style = Integer.parseInt(values[4]);
			userProfile.shirt.color1 = values[5];
			userProfile.shirt.color2 = values[6];
			userProfile.shirt.colorNumber = values[7];
			userProfile.ranking_old = Integer.parseInt(values[8]);
			usersRanking.add(userProfile);
		}
		return usersRanking;
	}
	
	/**
	 * Sends the player id and the offered value, and returns the reply unparsed.
	 */
	public String sendOffer(int player, int value) throws IOException {
		GameUrl url = new GameUrl("player-transfer-offer.php");
		url.addArgument("user", user);
		url.addArgument("player", player);
		url.addArgument("value", value);
		return url.sendData();
	}
	
	public String cancelOffer(int player) throws IOException {
		GameUrl url = new GameUrl("player-transfer-offer-cancel.php");
		url.addArgument("user", user);
		url.addArgument("player", player);
		return url.sendData();
	}
	
	/**
	 * Recycle calls for players, fields and balls differ only in script and argument key.
	 */
	public String recyclePlayer(int player) throws IOException {
		GameUrl url = new GameUrl("player-recycle.php");
		url.addArgument("user", user);
		url.addArgument("player", player);
		return url.sendData();
	}
	
	public String recycleField(int field) throws IOException {
		GameUrl url = new GameUrl("field-recycle.php");
		url.addArgument("user", user);
		url.addArgument("field", field);
		return url.sendData();
	}
	
	public String recycleBall(int ball) throws IOException {
		GameUrl url = new GameUrl("ball-recycle.php");
		url.addArgument("user", user);
		url.addArgument("ball", ball);
		return url.sendData();
	}

	/**
	 * The offer's user becomes "user_to", and the stored user is the side responding. The meaning
	 * of action is passed through unchanged.
	 */
	public String respondOffer(MyTeamPlayerOffer offer, int action) throws IOException {
		GameUrl url = new GameUrl("player-transfer-action.php");
		url.addArgument("user", user);
		url.addArgument("player", offer.player);
		url.addArgument("user_to", offer.user);
		url.addArgument("action", action);
		return url.sendData();
	}
	
	/**
	 * Each inner list contributes one argument, with element 0 as key and element 1 as value. An
	 * inner list with fewer than two elements throws IndexOutOfBoundsException, and extra elements
	 * are ignored. The stored user id is not sent.
	 */
	public String executeQuery(String table, String field, String value, ArrayList<ArrayList<String>> values) throws IOException {
		GameUrl url = new GameUrl("query-update.php");
		url.addArgument("query_table", table);
		url.addArgument("query_field", field);
		url.addArgument("query_value", value);
		for(ArrayList<String> val : values) {
			url.addArgument(val.get(0), val.get(1));
		}
		return url.sendData();
	}
	
	/**
	 * Sends the movement's state under "_pre" keys plus its serialized form in "data".
	 * playerSelected is an index into movement.players, and the chosen entry's playerId is what is
	 * sent.
	 */
	public String uploadMatchMovement(MatchMovement movement) throws IOException {
		GameUrl url = new GameUrl("match-movement-upload.php");
		url.addArgument("user", user);
		url.addArgument("unique_id", unique_id);
		url.addArgument("match_id", movement.match_id);
		url.addArgument("movement", movement.match_movement);
		url.addArgument("current_turn_pre", movement.current_turn);
		url.addArgument("remaining_moves_pre", movement.remaining_moves);
		url.addArgument("local_goals_pre", movement.local.goals);
		url.addArgument("player_selected", movement.players.get(movement.playerSelected).playerId);
		url.addArgument("visitante_goals_pre", movement.visitante.goals);
		url.addArgument("data", movement.serialitzation);
		return url.sendData();
	}
	
	/**
	 * Sends the same counters under "_post" keys, its serialized form as "data_post", and
	 * finished=true.
	 */
	public String uploadFinishedMatchMovement(MatchMovement movement) throws IOException {
		GameUrl url = new GameUrl("match-movement-upload-finished.php");
		url.addArgument("user", user);
		url.addArgument("unique_id", unique_id);
		url.addArgument("match_id", movement.match_id);
		url.addArgument("movement", movement.match_movement);
		url.addArgument("current_turn_post", movement.current_turn);
		url.addArgument("remaining_moves_post", movement.remaining_moves);
		url.addArgument("local_goals_post", movement.local.goals);
		url.addArgument("visitante_goals_post", movement.visitante.goals);
		// A game_mode other than 1 adds tactical=3; game mode 1 omits the argument.
		if (movement.game_mode != 1) url.addArgument("tactical", 3);
		url.addArgument("data_post", movement.serialitzation);
		url.addArgument("finished", true);
		return url.sendData();
	}

	/**
	 * Sends the same current values under both "_pre" and "_post" keys. It includes the movement's
	 * own tactical value and finished=true, and puts the serialization under "data" as
	 * uploadMatchMovement does.
	 */
	public String uploadMatchTactical(MatchMovement movement) throws IOException {
		GameUrl url = new GameUrl("match-movement-upload.php");
		url.addArgument("user", user);
		url.addArgument("unique_id", unique_id);
		url.addArgument("match_id", movement.match_id);
		url.addArgument("movement", movement.match_movement);
		url.addArgument("current_turn_pre", movement.current_turn);
		url.addArgument("remaining_moves_pre", movement.remaining_moves);
		url.addArgument("local_goals_pre", movement.local.goals);
		url.addArgument("visitante_goals_pre", movement.visitante.goals);
		url.addArgument("current_turn_post", movement.current_turn);
		url.addArgument("remaining_moves_post", movement.remaining_moves);
		url.addArgument("local_goals_post", movement.local.goals);
		url.addArgument("visitante_goals_post", movement.visitante.goals);
		url.addArgument("tactical", movement.tactical);
		url.addArgument("finished", true);
		url.addArgument("data", movement.serialitzation);
		return url.sendData();
	}

	/**
	 * Defaults the movement to 0.
	 */
	public ArrayList<MatchMovementPack> getMatchMovements(int match_id) throws IOException {
		return getMatchMovements(match_id, 0);
	}

	/**
	 * Defaults single to false, which omits the "single" argument.
	 */
	public ArrayList<MatchMovementPack> getMatchMovements(int match_id, int movement_id) throws IOException {
		return getMatchMovements(match_id, movement_id, false);
	}
	
	/**
	 * Each reply row holds a serialized pre-movement and either a serialized post-movement or
	 * "-1". Rows whose pre part cannot be read are dropped entirely, so the list may hold fewer
	 * packs than rows.
	 */
	public ArrayList<MatchMovementPack> getMatchMovements(int match_id, int movement_id, boolean single) throws IOException {
		GameUrl url = new GameUrl("match-movement-get.php");
		url.addArgument("user", user);
		url.addArgument("match_id", match_id);
		url.addArgument("movement", movement_id);
		if (single) url.addArgument("single", 1);
		ArrayList<MatchMovementPack> movements = new ArrayList<MatchMovementPack>();
		for (String data: url.receiveData()) {
			MatchMovementPack movement_pack = new MatchMovementPack();
			// serializeObject produces URL-safe Base64, whose alphabet has no ';', so ";;" cannot
			// occur inside a serialized value and this split keeps each one whole. A row without
			// any ";;" has no values[1] and throws.
			String[] values = data.split(";;");
			MatchMovement movement_pre = (MatchMovement)deserializeObject(values[0]);
			if (movement_pre != null) {
				// downloaded is set on every movement built here, which separates them from
				// movements created locally.
				movement_pre.downloaded = true;
				movement_pack.pre = movement_pre;
				// "-1" marks a missing post-movement. A post part that fails to deserialize also
				// leaves post unset, but the pack is still kept.
				if (!values[1].equals("-1")) {
					MatchMovement movement_post = (MatchMovement)deserializeObject(values[1]);
					if (movement_post != null) {
						movement_post.downloaded = true;
						movement_pack.post = movement_post;
					}
				}
				movements.add(movement_pack);
			}
		}
		return movements;
	}

	/**
	 * One player per row, in reply order.
	 */
	public ArrayList<MyTeamPlayer> getMatchPlayers(int match_id) throws IOException {		
		GameUrl url = new GameUrl("match-players-get.php");
		url.addArgument("user", user);
		url.addArgument("unique_id", unique_id);		
		url.addArgument("match_id", match_id);
		ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
		for (String data: url.receiveData()) {
			MyTeamPlayer player = new MyTeamPlayer();
			String[] values = data.split(";;");
			// A row with an id of 0 or below still adds a default MyTeamPlayer, so list positions
			// stay aligned with the reply rows.
			if (Integer.parseInt(values[0]) > 0) {
				player.id = Integer.parseInt(values[0]);
				player.number = Integer.parseInt(values[1]);
				player.name = values[2];
				player.size = Integer.parseInt(values[3]);
				player.weight = Integer.parseInt(values[4]);
				player.strength = Integer.parseInt(values[5]);
				player.posesion = Integer.parseInt(values[6]);
			}
			players.add(player);
		}
		return players;
	}
	
	/**
	 * Copies the array into a new list in the same order. A null array throws
	 * NullPointerException, and null elements are copied as they are.
	 */
	public ArrayList<Coordinate> generateArrayListCoordinates(Coordinate[] coordsArray) {
		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
		for (Coordinate coord : coordsArray) {
			coords.add(coord);
		}
		return coords;
	}
	
	/**
	 * Uses Java serialization, so the object and everything it references must be Serializable.
	 * Any IOException, such as NotSerializableException, is swallowed and the method returns null.
	 */
	public static String serializeObject(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String s = null;
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(o);
			// Closing before toByteArray flushes the stream's internal buffer. Reading the bytes
			// first could return a truncated stream.
			out.close();
			// URL_SAFE and NO_WRAP must match the flags used in deserializeObject and
			// deserializeGZipObject. NO_WRAP keeps the string on one line so it fits inside a
			// single reply row or argument.
			s = Base64.encodeToString(bos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (IOException ex) {
		}
		return s;
	}

	/**
	 * Inverse of serializeObject. It returns null for null input, for a rejected class, or for any
	 * stream or class error, and callers such as getMatchMovements test for that null.
	 */
	public static Object deserializeObject(String s) {
		Object o;
		if (s == null) {
			o = null;
		} else {
			try {
				// getBytes uses the platform default charset, which matches for the ASCII-only
				// Base64 alphabet. Malformed Base64 makes Base64.decode throw
				// IllegalArgumentException, which the catch below does not cover, so it reaches
				// the caller.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))) {
					// Every class descriptor in the stream passes through here and is matched by
					// its fully qualified name against MOVEMENT_CLASSES. A class added to a
					// MatchMovement's object graph without being added to that list makes every
					// such download return null.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!MOVEMENT_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "not part of a match movement");
						return super.resolveClass(desc);
					}
				};
				// Returns the root object without checking its type; the cast to MatchMovement
				// happens in the caller.
				o = in.readObject();
				in.close();
			} catch (ClassNotFoundException | IOException ex) {
				o = null;
			}
		}
		return o;
	}
	
	/**
	 * Same contract as deserializeObject (null in, or any ClassNotFoundException or IOException,
	 * gives null), but the decoded bytes are gunzipped before deserializing.
	 */
	public static Object deserializeGZipObject(String s) {
		Object o;
		if (s == null) {
			o = null;
		} else {
			try {
				// The layers unwrap in reverse of how the data was packed: Base64 decode first,
				// then GZIP decompression, then object reading. A payload that is not GZIP data
				// fails with an IOException and yields null.
				ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))));
				o = in.readObject();
				in.close();
			} catch (ClassNotFoundException | IOException ex) {
				o = null;
			}
		}
		return o;
	}
}
