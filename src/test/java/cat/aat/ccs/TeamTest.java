/*
 * Drives the squad, player detail, lineup and team screens as a user would, on accounts made
 * through Host. Direct server calls through InternetConnection prepare data and check what was
 * saved. Screens act asynchronously, so the tests wait for an activity's actionsDisabled to clear
 * before reading ok_message or error_message and before the next tap. Screens are reached by
 * starting MenuActivity and tapping an entry, or by starting them directly with Host.start. Each
 * tap is followed to the activity it starts with Host.next. me() points the shared connection at
 * the stored login before each direct call.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Squad, player detail, lineups and team screens, run as their user runs them against the game server. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    @Before
    public void up() throws Exception {
        Host.up();
    }

    @Test
    public void squadListsMyPlayers() throws Exception {
        Host.account("squad");
        MenuSquadActivity squad = (MenuSquadActivity) menu(R.id.button_menu_squad);
        ListView list = squad.findViewById(R.id.ActivitySquadList);
        Host.until(() -> list.getAdapter() != null);
        // A new account's squad has five players, and the title repeats that count.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("5", text(squad, R.id.topbar_title_count));
    }

    @Test
    public void ownerChangesNumberStatusAndValue() throws Exception {
        Host.account("owner");
        MenuPlayerDetailActivity detail = detailFromSquad(0);
        int id = detail.player.id;
        // Each owner selector is stepped once and applied. The test waits before the next step so
        // that each update reports its own message.
        arrow(detail, R.id.PlayerNumberContainer, R.id.MenuSelectorNext);
        arrow(detail, R.id.PlayerNumberContainer, R.id.MenuSelectorAction);
        Host.until(() -> !detail.actionsDisabled);
        assertEquals(detail.getString(R.string.player_number_updated), text(detail, R.id.ok_message));
        arrow(detail, R.id.OwnerPlayerStatusContainer, R.id.MenuSelectorNext);
        arrow(detail, R.id.OwnerPlayerStatusContainer, R.id.MenuSelectorAction);
        Host.until(() -> !detail.actionsDisabled);
        assertEquals(detail.getString(R.string.player_status_updated), text(detail, R.id.ok_message));
        arrow(detail, R.id.OwnerPlayerValueContainer, R.id.MenuSelectorNext);
        arrow(detail, R.id.OwnerPlayerValueContainer, R.id.MenuSelectorAction);
        Host.until(() -> !detail.actionsDisabled);
        assertEquals(detail.getString(R.string.player_value_updated), text(detail, R.id.ok_message));
        MyTeamPlayer p = CCSActivity.ic.getPlayer(id);
        // One step each is expected to give number 2, status 1 and value 100, read back from the
        // server.
        assertEquals(2, p.number);
        assertEquals(1, p.status);
        assertEquals(100, p.value);
    }

    @Test
    public void ownerRecyclesAPlayer() throws Exception {
        Host.account("recycler");
        // Row 4 is the last of the five players.
        MenuPlayerDetailActivity detail = detailFromSquad(4);
        // On the detail screen this id is the recycle action; the dialog it opens is confirmed.
        Host.tap(detail, R.id.topbar_button_clear_matches);
        Host.confirm();
        Host.until(() -> detail.isFinishing());
        Activity squad = Host.next(detail);
        ListView list = squad.findViewById(R.id.ActivitySquadList);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(squad.getString(R.string.player_recycled), text(squad, R.id.ok_message));
    }

    @Test
    public void scoutsAnotherUsersPlayer() throws Exception {
        String seller = Host.account("seller");
        Host.account("scout");
        MenuPlayerDetailActivity detail = detailFromProfile(seller, 1);
        // The weight shows "-" until the player is scouted, and afterwards a single digit from 1
        // to 5.
        assertEquals("-", text(detail, R.id.PlayerWeight));
        Host.tap(detail, R.id.topbar_button_scout);
        Host.confirm();
        Host.until(() -> !detail.actionsDisabled);
        assertEquals(detail.getString(R.string.player_scouted), text(detail, R.id.ok_message));
        assertTrue(text(detail, R.id.PlayerWeight).matches("[1-5]"));
        assertEquals(View.GONE, detail.findViewById(R.id.topbar_button_scout).getVisibility());
    }

    @Test
    public void makesAndCancelsAnOffer() throws Exception {
        String seller = Host.account("seller");
        Host.account("bidder");
        MenuPlayerDetailActivity detail = detailFromProfile(seller, 1);
        // One step sets the offer to 100, which the own-offer value then shows.
        offer(detail, 1);
        assertEquals(detail.getString(R.string.offer_sent), text(detail, R.id.ok_message));
        assertEquals(View.GONE, detail.findViewById(R.id.PlayerOfferSelectorContainer).getVisibility());
        assertEquals("100", text(detail, R.id.PlayerOfferValue));
        Host.tap(detail, R.id.PlayerOfferCancel);
        Host.confirm();
        Host.until(() -> !detail.actionsDisabled);
        assertEquals(detail.getString(R.string.offer_cancelled), text(detail, R.id.ok_message));
        assertEquals(View.GONE, detail.findViewById(R.id.PlayerMyOfferContainer).getVisibility());
        // After the cancel, the player held by the detail screen shows no offer.
        assertEquals(0, detail.player.offert);
    }

    @Test
    public void offersOfNothingOrAboveTheCoinsAreRefused() throws Exception {
        String seller = Host.account("seller");
        Host.account("poor");
        MenuPlayerDetailActivity detail = detailFromProfile(seller, 1);
        // With no steps, offer() expects no confirmation dialog, and the zero offer is refused
        // with an error.
        offer(detail, 0);
        assertEquals(detail.getString(R.string.you_can_not_send_0_offer), text(detail, R.id.error_message));
        offer(detail, 110);
        assertEquals(detail.getString(R.string.not_enough_coins_offer), text(detail, R.id.error_message));
    }

    @Test
    public void ownerRejectsOneOfferAndAcceptsAnother() throws Exception {
        String seller = Host.account("seller");
        String bidder = Host.account("bidder");
        // The bidder offers on rows 1 and 2 of the seller's profile; then the seller logs in and
        // opens the same rows of their own squad.
        offer(detailFromProfile(seller, 1), 1);
        offer(detailFromProfile(seller, 2), 2);
        Host.login(seller);
        MenuPlayerDetailActivity first = detailFromSquad(1);
        // The pending offer shows the bidder's name.
        assertTrue(Host.screen(first).contains(bidder));
        first.findViewById(R.id.OfferReject).performClick();
        Host.confirm();
        Host.until(() -> !first.actionsDisabled);
        assertEquals(first.getString(R.string.offer_rejected), text(first, R.id.ok_message));
        assertEquals(View.GONE, first.findViewById(R.id.PlayerOffersAllContainer).getVisibility());
        MenuPlayerDetailActivity second = detailFromSquad(2);
        second.findViewById(R.id.OfferAccept).performClick();
        Host.confirm();
        Host.until(() -> !second.actionsDisabled);
        assertEquals(second.getString(R.string.player_transferred), text(second, R.id.ok_message));
        // Accepting transfers the player at once: the owner becomes the bidder, and the seller no
        // longer sees owner controls.
        assertEquals(bidder, text(second, R.id.PlayerUsername));
        assertEquals(View.GONE, second.findViewById(R.id.OwnerLayout).getVisibility());
    }

    @Test
    public void offeringTheAskingPriceBuysATransferablePlayerAtOnce() throws Exception {
        String seller = Host.account("seller");
        // The seller is the logged-in user here, so this is the seller's own squad.
        MenuPlayerDetailActivity own = detailFromSquad(1);
        // Four steps of the status selector, then apply; then one step of the value selector, then
        // apply.
        for (int i = 0; i < 4; i++) arrow(own, R.id.OwnerPlayerStatusContainer, R.id.MenuSelectorNext);
        arrow(own, R.id.OwnerPlayerStatusContainer, R.id.MenuSelectorAction);
        Host.until(() -> !own.actionsDisabled);
        arrow(own, R.id.OwnerPlayerValueContainer, R.id.MenuSelectorNext);
        arrow(own, R.id.OwnerPlayerValueContainer, R.id.MenuSelectorAction);
        Host.until(() -> !own.actionsDisabled);
        String buyer = Host.account("buyer");
        MenuPlayerDetailActivity detail = detailFromProfile(seller, 1);
        // The buyer's three-step offer is expected to transfer the player with no action from the
        // seller. The buyer is now the owner, so the owner controls show.
        offer(detail, 3);
        assertEquals(detail.getString(R.string.player_transferred), text(detail, R.id.ok_message));
        assertEquals(buyer, text(detail, R.id.PlayerUsername));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.OwnerLayout).getVisibility());
    }

    @Test
    public void lineupNeedsAGoalkeeperAndFourFieldPlayers() throws Exception {
        Host.account("coach");
        Activity lineups = menu(R.id.button_menu_lineups);
        Host.until(() -> !((CCSActivity) lineups).actionsDisabled);
        Host.tap(lineups, R.id.topbar_button_plus);
        MenuLineupActivity editor = (MenuLineupActivity) Host.next(lineups);
        Host.until(() -> !editor.actionsDisabled);
        // Picks rows 1, 0, 1 and 1 into the first four slots. After these picks, only slot 3 is
        // expected to keep a player's name.
        pick(editor, R.id.lineup_player1, 1);
        pick(editor, R.id.lineup_player2, 0);
        pick(editor, R.id.lineup_player3, 1);
        pick(editor, R.id.lineup_player4, 1);
        assertEquals("", text(editor, R.id.lineup_player1_name));
        assertEquals("", text(editor, R.id.lineup_player2_name));
        assertEquals(((MyTeamPlayer) list(editor).getAdapter().getItem(1)).name, text(editor, R.id.lineup_player3_name));
        assertEquals("", text(editor, R.id.lineup_player4_name));
        // Saving with empty slots is refused with the all-players message.
        Host.tap(editor, R.id.topbar_button_ok);
        Host.until(() -> !editor.actionsDisabled);
        assertEquals(editor.getString(R.string.you_have_to_select_all_players_of_lineup), text(editor, R.id.error_message));
    }

    @Test
    public void lineupsAreListedOnceWhenTheScreenComesBack() throws Exception {
        Host.account("coach");
        // setup() creates, starts and resumes the screen, which loads it once.
        ActivityController<MenuLineupsActivity> c = Robolectric.buildActivity(MenuLineupsActivity.class).setup();
        Host.until(() -> !c.get().actionsDisabled);
        // A full stop and restart loads it again. The list must still hold exactly one child, so
        // the reload may not append to what the first load built.
        c.pause().stop().restart().start().resume();
        Host.until(() -> !c.get().actionsDisabled);
        assertEquals(1, ((LinearLayout) c.get().findViewById(R.id.ActivityLineupsList)).getChildCount());
    }

    @Test
    public void createsRenamesMarksForTrainingAndDeletesALineup() throws Exception {
        Host.account("coach");
        Activity lineups = menu(R.id.button_menu_lineups);
        Host.until(() -> !((CCSActivity) lineups).actionsDisabled);
        assertTrue(Host.screen(lineups).contains(lineups.getString(R.string.no_lineups_found)));
        Host.tap(lineups, R.id.topbar_button_plus);
        MenuLineupActivity editor = (MenuLineupActivity) Host.next(lineups);
        Host.until(() -> !editor.actionsDisabled);
        int[] slots = {R.id.lineup_player1, R.id.lineup_player2, R.id.lineup_player3, R.id.lineup_player4, R.id.lineup_player5};
        // Rows 0 to 4 go into slots 1 to 5 in order.
        for (int i = 0; i < 5; i++) pick(editor, slots[i], i);
        save(editor, "Old");
        assertEquals(editor.getString(R.string.lineup_saved), text(editor, R.id.ok_message));
        // Going back returns to the lineups list, which now lists the saved lineup.
        Host.tap(editor, R.id.topbar_button_back);
        Activity listed = Host.next(editor);
        MenuLineupActivity edit = openLineup(listed);
        assertEquals("1", text(listed, R.id.topbar_title_count));
        assertEquals("Old", text(edit, R.id.lineup_name));
        save(edit, "New");
        // This marks the lineup for training, which the message confirms.
        Host.tap(edit, R.id.topbar_button_cono_1);
        Host.until(() -> !edit.actionsDisabled);
        assertEquals(edit.getString(R.string.lineup_training), text(edit, R.id.ok_message));
        Host.tap(edit, R.id.topbar_button_back);
        MenuLineupActivity again = openLineup(Host.next(edit));
        assertEquals("New", text(again, R.id.lineup_name));
        // Once the lineup is marked for training, cono_1 is expected to be hidden. After taps on
        // cono_2 and then cono_1, the server's first lineup has training 1.
        assertEquals(View.GONE, again.findViewById(R.id.topbar_button_cono_1).getVisibility());
        Host.tap(again, R.id.topbar_button_cono_2);
        Host.until(() -> !again.actionsDisabled);
        Host.tap(again, R.id.topbar_button_cono_1);
        Host.until(() -> !again.actionsDisabled);
        assertEquals(1, me().getMyTeamLineups().get(0).training);
        // Deleting asks for confirmation. The editor then finishes, and the list shows the removal
        // message and the empty notice again.
        Host.tap(again, R.id.topbar_button_ko);
        Host.confirm();
        Host.until(() -> again.isFinishing());
        Activity after = Host.next(again);
        Host.until(() -> !((CCSActivity) after).actionsDisabled);
        assertEquals(after.getString(R.string.lineup_removed), text(after, R.id.ok_message));
        assertTrue(Host.screen(after).contains(after.getString(R.string.no_lineups_found)));
    }

    @Test
    public void reserveChoiceFollowsTheStartingLineupOnTheRequestForm() throws Exception {
        Host.account("seller");
        // Fetched while the seller is logged in, so these are the seller's players.
        ArrayList<MyTeamPlayer> bought = me().getMyTeamPlayers();
        for (MyTeamPlayer p : bought) {
            // Direct queries set each player's status to 4 and value to 100, without the UI. Each
            // query passes one name-value pair built by column().
            me().executeQuery("players", "id", "" + p.id, column("status", 4));
            me().executeQuery("players", "id", "" + p.id, column("value", 100));
        }
        // The coach account is made and logged in, so from here me() acts for the coach.
        Host.account("coach");
        lineup("Own", me().getMyTeamPlayers());
        // Each offer of 100 must return "1". The test then uploads the bought players as the
        // lineups Bought and Copy, next to the coach's own lineup Own.
        for (MyTeamPlayer p : bought) assertEquals("1", me().sendOffer(p.id, 100));
        lineup("Bought", bought);
        lineup("Copy", bought);
        MenuMatchesRequestNewActivity form = Host.start(MenuMatchesRequestNewActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuMatchesRequestNewActivity.class));
        Host.until(() -> !form.actionsDisabled);
        arrow(form, R.id.MenuMatchesReserveLineup, R.id.MenuSelectorNext);
        // One step takes the reserve to Copy.
        assertEquals("Copy", text(form.findViewById(R.id.MenuMatchesReserveLineup).findViewById(R.id.MenuSelectorValue)));
        arrow(form, R.id.MenuMatchesStartingLineup, R.id.MenuSelectorNext);
        assertEquals("Bought", text(form.findViewById(R.id.MenuMatchesStartingLineup).findViewById(R.id.MenuSelectorValue)));
        // Moving the starting lineup to Bought turns the reserve from Copy to Own, the lineup that
        // shares no players with Bought.
        assertEquals("Own", text(form.findViewById(R.id.MenuMatchesReserveLineup).findViewById(R.id.MenuSelectorValue)));
    }

    @Test
    public void screensSayWhenTheServerCannotBeReached() throws Exception {
        Host.account("coach");
        lineup("Old", me().getMyTeamPlayers());
        Activity lineups = menu(R.id.button_menu_lineups);
        Host.until(() -> !((CCSActivity) lineups).actionsDisabled);
        String port = System.getProperty("http.proxyPort");
        // The game server's requests go to a closed port, as when the network is down.
        System.setProperty("http.proxyPort", "1");
        // The finally block puts the port back even when an assertion fails, so that later tests
        // reach the server again.
        try {
            MenuLineupActivity editor = openLineup(lineups);
            // A lineup opened while the server is unreachable shows the connection error.
            assertEquals(editor.getString(R.string.problem_connecting_server), text(editor, R.id.error_message));
            Host.tap(editor, R.id.lineup_player1);
            MenuTeamActivity team = Host.start(MenuTeamActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuTeamActivity.class));
            Host.until(() -> !team.actionsDisabled);
            assertEquals(team.getString(R.string.problem_connecting_server), text(team, R.id.error_message));
            Host.tap(team, R.id.TeamLocalShirtContainer);
            // Tapping a shirt while the team failed to load leaves the team screen open.
            assertFalse(team.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void changesTheShortName() throws Exception {
        Host.account("short");
        MenuTeamActivity team = (MenuTeamActivity) menu(R.id.button_menu_team);
        Host.until(() -> !team.actionsDisabled);
        // The typed "abc" is saved as "ABC", on screen and on the server. An empty name then
        // leaves "MYT" on the server.
        Host.type(team, R.id.team_short_name, "abc");
        Host.tap(team, R.id.team_short_name_ok);
        Host.until(() -> !team.actionsDisabled);
        assertEquals(team.getString(R.string.team_short_name_updated), text(team, R.id.ok_message));
        assertEquals("ABC", text(team, R.id.team_short_name));
        assertEquals("ABC", CCSActivity.ic.getMyTeam().name);
        Host.type(team, R.id.team_short_name, "");
        Host.tap(team, R.id.team_short_name_ok);
        Host.until(() -> !team.actionsDisabled);
        assertEquals("MYT", CCSActivity.ic.getMyTeam().name);
    }

    @Test
    public void choosesAndRecyclesFields() throws Exception {
        Host.account("groundsman");
        // A second field is bought first, so the list has two items to choose from.
        me().newField();
        chooseAndRecycle(R.id.MenuTeamField, R.id.FieldNew, R.id.FieldSize, R.string.field_updated, R.string.field_recycled_current_failed, R.string.field_recycled);
        // The coins left after the purchase and the recycling.
        assertEquals("6000", CCSActivity.ic.getCoins());
    }

    @Test
    public void choosesAndRecyclesBalls() throws Exception {
        Host.account("kitman");
        me().newBall();
        chooseAndRecycle(R.id.MenuTeamBall, R.id.BallNew, R.id.BallName, R.string.ball_updated, R.string.ball_recycled_current_failed, R.string.ball_recycled);
        assertEquals("9100", CCSActivity.ic.getCoins());
    }

    @Test
    public void editsTheHomeAndAwayShirts() throws Exception {
        Host.account("tailor");
        MenuTeamActivity team = (MenuTeamActivity) menu(R.id.button_menu_team);
        Host.until(() -> !team.actionsDisabled);
        // Design position 2 with colour position 14 is expected to save style 1 and "#3366CC". The
        // away shirt with positions 0 and 21 saves style -1 and "#FF0000".
        MenuTeamActivity back = shirt(team, R.id.TeamLocalShirtContainer, 2, 14);
        assertEquals(back.getString(R.string.shirt_updated), text(back, R.id.ok_message));
        // The second edit starts from the team screen returned by the first.
        shirt(back, R.id.TeamVisitanteShirtContainer, 0, 21);
        MyTeam saved = CCSActivity.ic.getMyTeam();
        assertEquals(1, saved.local.style);
        assertEquals("#3366CC", saved.local.color1);
        assertEquals(-1, saved.visitante.style);
        assertEquals("#FF0000", saved.visitante.color1);
    }

    /** From the team screen: the bought item, listed as new, is made the team's and can't be recycled then; the first can. */
    private static void chooseAndRecycle(int entry, int fresh, int shown, int updated, int currentFailed, int recycled) throws Exception {
        MenuTeamActivity team = (MenuTeamActivity) menu(R.id.button_menu_team);
        Host.until(() -> !team.actionsDisabled);
        Activity items = items(team, entry);
        LinearLayout list = items.findViewById(R.id.ActivityList);
        // Two rows: the first item, and at index 1 the bought one, which carries the new marker.
        assertEquals(2, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(fresh).getVisibility());
        // Kept to compare with the team screen, where the same view id shows the current item.
        String bought = text(list.getChildAt(1).findViewById(shown));
        // The row's OK makes this item the team's; the list screen then finishes back to the team
        // screen.
        list.getChildAt(1).findViewById(R.id.topbar_button_ok).performClick();
        Host.until(() -> items.isFinishing());
        MenuTeamActivity back = (MenuTeamActivity) Host.next(items);
        Host.until(() -> !back.actionsDisabled);
        assertEquals(back.getString(updated), text(back, R.id.ok_message));
        assertEquals(bought, text(back, shown));
        Activity again = items(back, entry);
        LinearLayout rows = again.findViewById(R.id.ActivityList);
        // The chosen item, now the current one, cannot be recycled; the first item can, which
        // leaves one row.
        recycle(again, rows.getChildAt(1));
        assertEquals(again.getString(currentFailed), text(again, R.id.error_message));
        recycle(again, rows.getChildAt(0));
        assertEquals(again.getString(recycled), text(again, R.id.ok_message));
        assertEquals(1, rows.getChildCount());
    }

    private static void save(MenuLineupActivity editor, String name) {
        Host.type(editor, R.id.lineup_name, name);
        Host.tap(editor, R.id.topbar_button_ok);
        Host.until(() -> !editor.actionsDisabled);
    }

    private static Activity menu(int entry) throws Exception {
        // MenuActivity is started directly and the entry tapped; the screen it starts is returned
        // without waiting for it to load.
        MenuActivity menu = Host.start(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        Host.tap(menu, entry);
        return Host.next(menu);
    }

    private static MenuPlayerDetailActivity detailFromSquad(int row) throws Exception {
        Activity squad = menu(R.id.button_menu_squad);
        ListView list = squad.findViewById(R.id.ActivitySquadList);
        Host.until(() -> list.getAdapter() != null);
        // The click goes to a row view built by the adapter, so it runs the row's own click
        // handling.
        list.getAdapter().getView(row, null, list).performClick();
        MenuPlayerDetailActivity detail = (MenuPlayerDetailActivity) Host.next(squad);
        Host.until(() -> !detail.actionsDisabled);
        return detail;
    }

    private static MenuPlayerDetailActivity detailFromProfile(String owner, int row) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MenuUserProfileActivity.class);
        // The profile shows the squad of the user named in the "username" extra.
        i.putExtra("username", owner);
        MenuUserProfileActivity profile = Host.start(MenuUserProfileActivity.class, i);
        ListView list = profile.findViewById(R.id.ActivitySquadList);
        Host.until(() -> list.getAdapter() != null);
        list.getAdapter().getView(row, null, list).performClick();
        MenuPlayerDetailActivity detail = (MenuPlayerDetailActivity) Host.next(profile);
        Host.until(() -> !detail.actionsDisabled);
        return detail;
    }

    /** Steps the offer selector up the given times and sends, confirming the dialog it asks. */
    private static void offer(MenuPlayerDetailActivity detail, int steps) {
        View field = detail.findViewById(R.id.PlayerOfferSelectorContainerField);
        for (int i = 0; i < steps; i++) field.findViewById(R.id.MenuSelectorNext).performClick();
        field.findViewById(R.id.MenuSelectorAction).performClick();
        // Idling lets the confirmation dialog appear before it is confirmed.
        ShadowLooper.idleMainLooper();
        // A zero offer is refused without a dialog, so none is confirmed then.
        if (steps > 0) Host.confirm();
        Host.until(() -> !detail.actionsDisabled);
    }

    /** The connection, acting for the stored login. */
    private static InternetConnection me() {
        // Sets the connection to the stored online_user_id, or 0 when none is stored.
        CCSActivity.ic.setUser(Integer.parseInt(((Core) RuntimeEnvironment.getApplication()).d.getOption("online_user_id", "0")));
        return CCSActivity.ic;
    }

    private static ArrayList<ArrayList<String>> column(String name, int value) {
        // A list holding one pair: the column name and the value as a string.
        return new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(name, "" + value))));
    }

    /** Uploads a lineup of the five given players, the goalkeeper first. */
    private static void lineup(String name, ArrayList<MyTeamPlayer> players) throws Exception {
        MyTeamLineup l = new MyTeamLineup();
        l.name = name;
        // A goalkeeper goes to index 0 and the others are appended in their order: A, GK, B gives
        // [GK, A, B].
        for (MyTeamPlayer p : players) l.players.add(p.type.equals("GK") ? 0 : l.players.size(), p);
        assertEquals("1", me().uploadLineup(l));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.ActivitySquadList);
    }

    /** Taps a lineup slot, then the squad row to put there. */
    private static void pick(MenuLineupActivity editor, int slot, int row) {
        Host.tap(editor, slot);
        // Passes the row as both position and id, with no view.
        list(editor).performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    private static MenuLineupActivity openLineup(Activity lineups) throws Exception {
        Host.until(() -> !((CCSActivity) lineups).actionsDisabled);
        ((LinearLayout) lineups.findViewById(R.id.ActivityLineupsList)).getChildAt(0).performClick();
        MenuLineupActivity editor = (MenuLineupActivity) Host.next(lineups);
        Host.until(() -> !editor.actionsDisabled);
        return editor;
    }

    /** Opens a shirt of the team, picks a design and a main colour by position and saves. */
    private static MenuTeamActivity shirt(MenuTeamActivity team, int container, int design, int color) throws Exception {
        Host.tap(team, container);
        MenuTeamShirtActivity shirt = (MenuTeamShirtActivity) Host.next(team);
        choose(shirt, R.id.MenuTeamSelectorDesign, design);
        choose(shirt, R.id.MenuTeamSelectorColor1, color);
        Host.tap(shirt, R.id.topbar_button_ok);
        Host.until(() -> shirt.isFinishing());
        MenuTeamActivity back = (MenuTeamActivity) Host.next(shirt);
        Host.until(() -> !back.actionsDisabled);
        return back;
    }

    /**
     * Taps the item at the given position among the selector's options.
     */
    private static void choose(Activity a, int selector, int item) {
        ((LinearLayout) a.findViewById(selector).findViewById(R.id.MenuSelectorContainer)).getChildAt(item).performClick();
    }

    private static Activity items(Activity team, int entry) throws Exception {
        Host.tap(team, entry);
        CCSActivity items = (CCSActivity) Host.next(team);
        // Waits for the list screen to finish loading before returning it.
        Host.until(() -> !items.actionsDisabled);
        return items;
    }

    private static void recycle(Activity a, View row) {
        // A row's KO recycles its item after confirmation.
        row.findViewById(R.id.topbar_button_ko).performClick();
        Host.confirm();
        Host.until(() -> !((CCSActivity) a).actionsDisabled);
    }

    private static void arrow(Activity a, int container, int button) {
        a.findViewById(container).findViewById(button).performClick();
        // Idling runs the work the click posted before the test reads the result.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
