/*
 * Drives the matches screens under Robolectric against the game server, step by step as a user
 * would. Accounts are made and logged in through Host. Setup such as requests, acceptances,
 * lineups and scores goes straight through the shared connection ic, and results are checked both
 * on screen and back through ic. Helpers chain activities: a tap or click starts the next one,
 * Host.next returns it, and Host.until waits for asynchronous loads before views are read. The
 * user that ic acts for follows the last Host.account or Host.login call, so the order of logins
 * in each test matters.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest {
    /**
     * The same connection the app's activities use. Direct calls here act for whichever user was
     * last logged in through Host, as the login switches in the tests show.
     */
    private static final InternetConnection ic = CCSActivity.ic;

    @Before
    public void up() throws Exception {
        // Runs before every test; each test then creates its own accounts.
        Host.up();
    }

    @Test
    public void sendsARequestToANamedUserFromTheMatchesList() throws Exception {
        String rival = Host.account("rival");
        String me = Host.account("host");
        // Made before the form opens so that the form can list it; starting keeps its five player
        // ids in lineup order, to compare with the match later.
        int[] starting = lineup("Firsts");
        Activity form = plus(matches());
        Host.tap(form, R.id.CreateMatcMethodUsername);
        // The lineups load after the form opens, so the selectors are only stepped once "Firsts"
        // is on screen.
        Host.until(() -> Host.screen(form).contains("Firsts"));
        Host.type(form, R.id.menu_matches_new_request_username, rival);
        // Two steps on the goal limit and two on the bet; the request read back below shows that
        // these land on 5 goals and 100 coins.
        arrow(form, R.id.MenuMatchesNewGoalLimit, R.id.MenuSelectorNext, 2);
        arrow(form, R.id.MenuMatchesNewBet, R.id.MenuSelectorNext, 2);
        // Only one lineup exists and it is the starting one, so the reserve selector has none to
        // offer.
        assertTrue(Host.screen(form).contains("Reserves\n<\nNo lineups"));
        Host.tap(form, R.id.topbar_button_ok);
        Host.until(form::isFinishing);
        Activity back = Host.next(form);
        assertEquals(MenuMatchesActivity.class, back.getClass());
        assertTrue(Host.screen(back).contains("Request sent\n"));

        // From here ic acts for the rival, so the received requests are the rival's and the sender
        // is the host account.
        Host.login(rival);
        MatchRequest r = ic.getMatchesRequests().get(0);
        assertEquals(me, r.username_local);
        assertEquals(5, r.goal_limit);
        assertEquals(100, r.coins);
        // The reply "1" means the call succeeded. The null arguments mean the rival accepts
        // without choosing lineups.
        assertEquals("1", ic.sendMatchRequestResponse(r.id, true, null, null));
        Match m = ic.getMatches().get(0);
        ArrayList<MyTeamPlayer> players = ic.getMatchPlayers(m.id);
        // The requester's starting lineup fills match positions 0 to 4, in the order that lineup()
        // built it.
        for (int i = 0; i < 5; i++) {
            assertEquals(starting[i], players.get(i).id);
        }
    }

    @Test
    public void sendsARequestToARandomOpponentOnlyOnceAtATime() throws Exception {
        Host.account("rival");
        Host.account("host");
        Activity form = plus(matches());
        Host.tap(form, R.id.CreateMatcMethodRandom);
        // Choosing a random opponent hides the opponent field, since no username is needed.
        assertEquals(View.GONE, form.findViewById(R.id.ActivityMenuMatchRequestOpponent).getVisibility());
        Host.tap(form, R.id.topbar_button_ok);
        Host.until(form::isFinishing);
        // No lineup was made in this test, so the request goes out with the default one.
        assertTrue(Host.screen(Host.next(form)).contains("Request sent with the default lineup\n"));

        // While the first random request is still pending, a second one is refused; the message
        // shows and the form stays open.
        Activity again = plus(matches());
        Host.tap(again, R.id.CreateMatcMethodRandom);
        Host.tap(again, R.id.topbar_button_ok);
        Host.until(() -> Host.screen(again).contains("You already have a random request pending"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void requestFormShowsWhyARequestIsRefused() throws Exception {
        String other = Host.account("other");
        String me = Host.account("host");
        Activity list = matches();
        // Waits for the coin count to load, so the balance is known before the two field
        // purchases.
        Host.until(() -> "10000".equals(((TextView) list.findViewById(R.id.topbar_coins)).getText().toString()));
        // The two field purchases lower the balance, so the bet set one step up fails the coin
        // check in the last case.
        ic.newField();
        ic.newField();
        Activity form = plus(list);
        Host.tap(form, R.id.CreateMatcMethodUsername);
        arrow(form, R.id.MenuMatchesNewBet, R.id.MenuSelectorNext, 1);
        // Each case gets past the checks that stopped the case before it: an empty name, then a
        // name made unknown by a prefix, then the user's own name, then a real opponent whom only
        // the coins stop. Each message differs, so each wait ends only on the new one.
        String[][] cases = {{"", "Enter a username"}, {"nobody" + other, "User not found"},
                {me, "You can't play against yourself"}, {other, "Not enough coins"}};
        for (String[] c : cases) {
            Host.type(form, R.id.menu_matches_new_request_username, c[0]);
            Host.tap(form, R.id.topbar_button_ok);
            Host.until(() -> Host.screen(form).contains(c[1]));
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void onlineUsersEntryOpensThePickerOfUsersInTheChatRooms() throws Exception {
        Host.account("host");
        Activity form = plus(matches());
        Host.tap(form, R.id.CreateMatcMethodOnline);
        // The online entry starts a picker on top of the form, which stays open beneath it.
        Activity picker = Host.next(form);
        assertEquals(MenuMatchesRequestNewOnlineUsersActivity.class, picker.getClass());
        assertFalse(form.isFinishing());
        // The title count and the empty notice must agree with the adapter, whatever number of
        // users is online.
        int shown = ((ListView) picker.findViewById(R.id.listUsersOnline)).getAdapter().getCount();
        assertEquals(String.valueOf(shown), ((TextView) picker.findViewById(R.id.topbar_title_count)).getText().toString());
        assertEquals(shown == 0, picker.findViewById(R.id.no_users_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void receivedRequestsAreRejectedOrAcceptedWithALineup() throws Exception {
        String rival = Host.account("rival");
        String other = Host.account("other");
        // Sent as "other", the last account made, with goals "3" and bet "0". The host account
        // then sends goals "4" and bet "200".
        assertEquals("1", ic.sendMatchRequest(rival, "3", "0", null, null));
        String me = Host.account("host");
        assertEquals("1", ic.sendMatchRequest(rival, "4", "200", null, null));
        Host.login(rival);
        // The rival's lineup is made after the rival logs in, so it belongs to the rival.
        int[] starting = lineup("Rivals");

        // Opens the menu from the matches list, then its requests entry.
        Activity menu = open(matches(), R.id.topbar_button_menu);
        Activity requests = open(menu, R.id.button_menu_requests);
        Host.until(() -> "2".equals(text(requests, R.id.topbar_title_count)));
        Activity view = Host.next(requestRow(requests, other));
        assertEquals(other, text(view, R.id.MatchRequestOponent));
        // A bet of 0 hides the coins row on the request.
        assertEquals(View.GONE, view.findViewById(R.id.MatchRequestCoinsContainer).getVisibility());
        Host.tap(view, R.id.topbar_button_ko);
        Host.until(view::isFinishing);
        Activity left = Host.next(view);
        assertEquals(MenuMatchesRequestsActivity.class, left.getClass());
        // The rejected request leaves the list, so the count drops from 2 to 1.
        Host.until(() -> "1".equals(text(left, R.id.topbar_title_count)));
        assertTrue(Host.screen(left).contains("Request rejected\n"));

        // requestRow clicks the row and returns the list, so Host.next gives the detail of the
        // host's request.
        Activity mine = Host.next(requestRow(left, me));
        assertEquals("4", text(mine, R.id.MatchRequestGoals));
        assertEquals("200", text(mine, R.id.MatchRequestCoins));
        Host.until(() -> Host.screen(mine).contains("Rivals"));
        Host.tap(mine, R.id.topbar_button_ok);
        Host.until(mine::isFinishing);
        Activity created = Host.next(mine);
        assertEquals(MenuMatchesActivity.class, created.getClass());
        Host.until(() -> "1:".equals(text(created, R.id.topbar_title_count)));
        assertTrue(Host.screen(created).contains("Match created\n"));
        // The rival has only this match, so the first match listed is the one just created.
        Match m = ic.getMatches().get(0);
        assertEquals(me, text(matchRow(created, m.id), R.id.MatchOponentUsername));
        // The accepting side sees its own turn first.
        assertEquals("Your turn", text(matchRow(created, m.id), R.id.MatchStatus));
        // The accepter's lineup fills positions 5 to 9: starting[0] goes to 5 and starting[4] to
        // 9.
        assertEquals(starting[0], ic.getMatchPlayers(m.id).get(5).id);
        assertEquals(starting[4], ic.getMatchPlayers(m.id).get(9).id);

        // The same match, seen from the requester's side.
        Host.login(me);
        Activity mySide = matches();
        assertEquals("Opponent's turn", text(matchRow(mySide, m.id), R.id.MatchStatus));
        assertEquals(rival, text(matchRow(mySide, m.id), R.id.MatchOponentUsername));
    }

    @Test
    public void matchesListShowsScoreAndTurnAndDeletesAndClears() throws Exception {
        String rival = Host.account("rival");
        String me = Host.account("host");
        // match() leaves the host logged in, so every call starts from the same side. The host is
        // the local in each match, and score() uploads as the host.
        int fresh = match(me, rival);
        int scored = match(me, rival);
        score(scored, 1, 0);
        int won = match(me, rival);
        score(won, 3, 0);
        Activity list = matches();
        // The count shows the three matches; the red counter is expected to show 1.
        assertEquals("3:", text(list, R.id.topbar_title_count));
        assertEquals("1", text(list, R.id.topbar_title_count_red));
        assertEquals(View.VISIBLE, list.findViewById(R.id.topbar_button_clear_matches).getVisibility());
        View row = matchRow(list, scored);
        assertEquals(rival, text(row, R.id.MatchOponentUsername));
        assertEquals("1 - 0", text(row, R.id.MatchScore));
        assertEquals("Your turn", text(row, R.id.MatchStatus));
        assertEquals("Opponent's turn", text(matchRow(list, fresh), R.id.MatchStatus));
        // A match in progress offers no delete button; the fresh match does, and it is deleted
        // below.
        assertEquals(View.GONE, row.findViewById(R.id.MatchDeleteButton).getVisibility());
        assertEquals("You win", text(matchRow(list, won), R.id.MatchStatus));

        click(matchRow(list, fresh).findViewById(R.id.MatchDeleteButton));
        Host.confirm();
        Host.until(() -> "2:".equals(text(list, R.id.topbar_title_count)));
        // Clearing removes the finished match, which leaves the scored match as the only one; the
        // server list below confirms this.
        Host.tap(list, R.id.topbar_button_clear_matches);
        Host.confirm();
        Host.until(() -> "1:".equals(text(list, R.id.topbar_title_count)));
        assertEquals(scored, ic.getMatches().get(0).id);

        // The rival still lists the fresh match, marked as deleted on their side.
        Host.login(rival);
        Activity theirs = matches();
        assertEquals("Match deleted", text(matchRow(theirs, fresh), R.id.MatchStatus));
    }

    @Test
    public void finishedMatchIsSharedAndOffersARematch() throws Exception {
        String rival = Host.account("rival");
        String me = Host.account("host");
        int won = match(me, rival);
        score(won, 3, 1);
        Host.login(rival);
        assertEquals("I lost to " + me + " 3-1", share(matches(), won));
        Host.login(me);
        Activity list = matches();
        assertEquals("I beat " + rival + " 3-1", share(list, won));

        // Tapping a finished match opens a new request form for a rematch: the rival's name is
        // filled in, the method choice is hidden and OK shows at once.
        click(matchRow(list, won));
        Activity form = Host.next(list);
        assertEquals(MenuMatchesRequestNewActivity.class, form.getClass());
        assertEquals(rival, text(form, R.id.menu_matches_new_request_username));
        assertEquals(View.GONE, form.findViewById(R.id.CreateMatcMethod).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.topbar_button_ok).getVisibility());
    }

    @Test
    public void matchWaitingForMyLineupTakesItFromItsScreen() throws Exception {
        String rival = Host.account("rival");
        String me = Host.account("host");
        int[] starting = lineup("Firsts");
        // Both users ask for a cup and the result is one match, so get(0) below is that cup match.
        assertEquals("1", ic.sendNewCupRequest());
        Host.login(rival);
        assertEquals("1", ic.sendNewCupRequest());
        Host.login(me);
        // The user's own id comes from the stored option, or 0 when none is stored.
        int myId = Integer.parseInt(d().getOption("online_user_id", "0"));
        Match cup = ic.getMatches().get(0);
        Activity list = matches();
        assertEquals("1:", text(list, R.id.topbar_title_count));
        View row = matchRow(list, cup.id);
        assertEquals("Choose your lineup", text(row, R.id.MatchStatus));
        // The replay button stays hidden while a lineup is still to be chosen.
        assertEquals(View.GONE, row.findViewById(R.id.MatchReplayButton).getVisibility());
        click(row);
        Activity pick = Host.next(list);
        assertEquals(MenuMatchesLineupActivity.class, pick.getClass());
        assertEquals("Choose your lineup", text(pick, R.id.topbar_title));
        assertEquals(cup.getOponentUsername(myId), text(pick, R.id.MatchRequestOponent));
        Host.until(() -> Host.screen(pick).contains("Firsts"));
        Host.tap(pick, R.id.topbar_button_ok);
        Host.until(pick::isFinishing);
        Activity back = Host.next(pick);
        Host.until(() -> "1".equals(text(back, R.id.topbar_title_count)));
        assertTrue(Host.screen(back).contains("Lineup saved\n"));
        assertEquals("Waiting for lineup", text(matchRow(back, cup.id), R.id.MatchStatus));
        // Local players hold positions 0 to 4 and visitante players 5 to 9. The last starting id
        // is therefore at 4 when this user is local, and at 9 otherwise.
        assertEquals(starting[4], ic.getMatchPlayers(cup.id).get(cup.id_local == myId ? 4 : 9).id);
    }

    @Test
    public void liveMatchOpensTheGameToWatchFromTheStart() throws Exception {
        String rival = Host.account("rival");
        String me = Host.account("host");
        // Scored 1-0, the match is still running, so it is listed among the live matches.
        int running = match(me, rival);
        score(running, 1, 0);
        Activity live = open(open(matches(), R.id.topbar_button_menu), R.id.button_menu_matches_live);
        // matchRow returns null until the list has this match, so it serves as the condition to
        // wait on.
        Host.until(() -> matchRow(live, running) != null);
        View row = matchRow(live, running);
        assertEquals(me, text(row, R.id.MatchLocalUsername));
        assertEquals(rival, text(row, R.id.MatchVisitanteUsername));
        // The local name is expected with no rank text, and the visitante name with a rank such as
        // " (#12)".
        assertEquals("", text(row, R.id.MatchLocalUsernameRank));
        assertTrue(text(row, R.id.MatchVisitanteUsernameRank).matches(" \\(#\\d+\\)"));
        assertEquals("1 - 0", text(row, R.id.MatchScore));
        click(row);
        // Opening a game from a live row finishes the live list.
        assertTrue(live.isFinishing());
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("fromMatchesLive", false));
        Match m = (Match) game.getSerializableExtra("match");
        assertEquals(running, m.id);
        // The score was uploaded earlier, but the match handed to the game starts at movement 0
        // and turn 0, so watching begins from the start.
        assertEquals(0, m.current_movement);
        assertEquals(0, m.current_turn);
        // The game also gets the live list's intent, to return to it.
        Intent previous = game.getParcelableExtra("previousActivityIntent");
        assertEquals(MenuMatchesLiveActivity.class.getName(), previous.getComponent().getClassName());
    }

    /** Shares the result of the match from its row; returns the text handed to the chooser. */
    private static String share(Activity list, int match) {
        // The share button starts a chooser. The chooser's EXTRA_INTENT holds the share intent,
        // whose EXTRA_TEXT is the message returned.
        click(matchRow(list, match).findViewById(R.id.MatchShareButton));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static DataLayer d() {
        // The application is a Core, and its d holds stored options such as online_user_id.
        return ((Core) RuntimeEnvironment.getApplication()).d;
    }

    /** Makes a lineup of the goalkeeper and the field players in reverse order; returns its ids. */
    private static int[] lineup(String name) throws Exception {
        MyTeamLineup l = new MyTeamLineup();
        l.name = name;
        for (MyTeamPlayer p : ic.getMyTeamPlayers()) {
            // A goalkeeper goes to index 0; a field player goes to index 1, or to 0 while the list
            // is empty. Trace: GK, A, B, C, D gives [GK], then [GK, A], then [GK, B, A], then [GK,
            // D, C, B, A].
            l.players.add(p.type.equals("GK") ? 0 : Math.min(1, l.players.size()), p);
        }
        assertEquals("1", ic.uploadLineup(l));
        // Only the first five are kept; a new squad has five players, as TeamTest checks.
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = l.players.get(i).id;
        }
        return ids;
    }

    /** A friendly that the first user asked for and the second accepted; the first stays logged in. */
    private static int match(String local, String visitante) throws Exception {
        Host.login(local);
        // The two arguments are the goal limit and the bet, here 3 goals and no coins, as the
        // request read back in the requests test shows.
        assertEquals("1", ic.sendMatchRequest(visitante, "3", "0", null, null));
        Host.login(visitante);
        // The visitante accepts the first request listed, which is the one just sent when nothing
        // else is pending.
        assertEquals("1", ic.sendMatchRequestResponse(ic.getMatchesRequests().get(0).id, true, null, null));
        Host.login(local);
        // The first listed match is taken as the one just created.
        return ic.getMatches().get(0).id;
    }

    /** Uploads the state of a tactic with the given score, on the local's turn, as the game of the logged-in user does. */
    private static void score(int match, int local, int visitante) throws Exception {
        // The third argument is the goal total of both teams, for example 3 + 1 = 4 for a 3-1
        // score.
        MatchMovement m = new MatchMovement(0, match, local + visitante, 0, 1);
        m.current_turn = 1;
        // Only goals is set on each team; the rest of the arguments are empty.
        m.local = new Team(null, 0, true, "", null);
        m.local.goals = local;
        m.visitante = new Team(null, 0, false, "", null);
        m.visitante.goals = visitante;
        m.serialitzation = "-";
        assertEquals("1", ic.uploadMatchTactical(m));
    }

    /** Starts the app (the matches list for a stored login) and waits for its list. */
    private static Activity matches() throws Exception {
        Activity list = Host.launch();
        // The count container becomes visible once the list has loaded.
        Host.until(() -> list.findViewById(R.id.topbar_title_count_container).getVisibility() == View.VISIBLE);
        return list;
    }

    private static Activity plus(Activity list) throws Exception {
        return open(list, R.id.topbar_button_plus);
    }

    private static Activity open(Activity from, int id) throws Exception {
        Host.tap(from, id);
        return Host.next(from);
    }

    private static <T extends View> T click(T v) {
        v.performClick();
        // Idling the main looper runs the work the click posted before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    private static void arrow(Activity a, int selector, int arrow, int times) {
        for (int i = 0; i < times; i++) {
            // The arrow is searched inside the selector, because several selectors on the form
            // contain views with the same arrow id.
            click(a.findViewById(selector).findViewById(arrow));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row that the list shows for the match, or null when it shows none. */
    private static View matchRow(Activity list, int id) {
        ListView lv = (ListView) list.findViewById(R.id.ActivityMenuMatchesList);
        // Checks for a null adapter so that the method can be polled before the list loads; the
        // result is null until the match appears.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (((Match) lv.getAdapter().getItem(i)).id == id) {
                // Builds a new row view from the adapter instead of reading the one on screen, so
                // the values reflect the adapter's data at the moment of the call.
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        return null;
    }

    /** Taps the row of the request from the named user; returns the list it was in. */
    private static Activity requestRow(Activity list, String from) {
        ListView lv = (ListView) list.findViewById(R.id.ActivityMenuMatchesList);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (from.equals(((MatchRequest) lv.getAdapter().getItem(i)).username_local)) {
                // Returns the list, not the new screen; the caller gets the opened request through
                // Host.next(list).
                click(lv.getAdapter().getView(i, null, lv));
                return list;
            }
        }
        // Fails the test when no row has that sender.
        throw new AssertionError("no request from " + from);
    }
}
