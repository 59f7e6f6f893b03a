package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * The same connection object the activities use, so whichever user Host.login selected last is
     * the one these calls act for.
     */
    private final InternetConnection ic = CCSActivity.ic;

    @Before
    public void up() throws Exception {
        // Runs before each test so the server and the one-second silent media player are ready
        // whatever test runs first.
        Host.up();
    }

    @Test
    public void storeSellsEachItemUntilTheCoinsRunOut() throws Exception {
        Host.account("shopper");
        // Buying a player finishes the store and opens the new player's detail screen, whose owner
        // controls show only after its data loads.
        Activity detail = buy(R.id.new_player_button);
        assertEquals(MenuPlayerDetailActivity.class, detail.getClass());
        Host.until(() -> detail.findViewById(R.id.OwnerLayout).getVisibility() == View.VISIBLE);
        assertEquals(MenuTeamFieldsActivity.class, buy(R.id.new_field_button).getClass());
        assertEquals(MenuTeamBallsActivity.class, buy(R.id.new_ball_button).getClass());
        Activity balls = buy(R.id.new_ball_special_button);
        assertEquals(MenuTeamBallsActivity.class, balls.getClass());
        assertTrue(Host.screen(balls).contains(balls.getString(R.string.new_ball_confirmation)));

        // After these four purchases the menu is expected to show 0 coins, so both of the next
        // purchases must be refused.
        Activity menu = menu();
        Host.until(() -> "0".equals(text(menu, R.id.menu_text_online_coins)));
        refused(R.id.new_ball_button);
        refused(R.id.no_ads_button);
        assertEquals("0", ic.checkAdsFree());

        // With the coins, the ads go at the price that the store asks.
        Host.account("adsFree");
        Activity store = open(menu(), R.id.button_menu_store);
        Host.tap(store, R.id.no_ads_button);
        // A fresh account starts with 10000 coins, as the scout test also shows, so paying the
        // 3000 asked here leaves the 7000 checked below.
        assertEquals(store.getString(R.string.store_confirmation_message, 3000), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.confirm();
        Host.until(() -> store.getString(R.string.no_ads_confirmation).equals(text(store, R.id.ok_message)));
        Host.until(() -> "7000".equals(text(store, R.id.topbar_coins)));
        assertEquals("1", ic.checkAdsFree());
        assertFalse(store.isFinishing());
    }

    /** Tries to buy an item without the coins for it: the store says so and stays. */
    private void refused(int item) throws Exception {
        // A new menu and store each time, so a store left open by an earlier call never answers
        // for this one.
        Activity store = open(menu(), R.id.button_menu_store);
        Host.tap(store, item);
        Host.confirm();
        Host.until(() -> store.findViewById(R.id.error_message_container).getVisibility() == View.VISIBLE);
        assertEquals(store.getString(R.string.not_enough_coins), text(store, R.id.error_message));
        assertFalse(store.isFinishing());
    }

    @Test
    public void scoutPagesThroughTheMarketAndFiltersByPosition() throws Exception {
        String seller = Host.account("seller");
        Host.login(seller);
        for (int i = 0; i < 10; i++) ic.newPlayer();
        int keepers = 0;
        for (MyTeamPlayer p : ic.getMyTeamPlayers()) {
            sell(p.id, 500);
            if (p.type.equals("GK")) keepers++;
        }
        Host.account("scout");
        Activity menu = menu();
        // Waiting for 10000 coins makes sure the menu has loaded the scout's account before the
        // market is opened.
        Host.until(() -> "10000".equals(text(menu, R.id.menu_text_online_coins)));
        Activity scout = open(menu, R.id.button_menu_scout);

        List<MyTeamPlayer> found = pages(scout);
        assertEquals(15, found.stream().filter(p -> p.username.equals(seller)).count());
        // Only listed players (status 4) the scout can afford appear, checked across every page.
        assertTrue(found.stream().allMatch(p -> p.status == 4 && p.value <= 10000));

        Host.tap(scout, R.id.topbar_button_scout);
        View gk = scout.findViewById(R.id.PlayersScoutFilterPosition).findViewById(R.id.MenuSelectorNext);
        // Two steps forward on the position selector reach the filter that the check on type GK
        // below expects.
        gk.performClick();
        gk.performClick();
        Host.tap(scout, R.id.topbar_button_ok);
        found = pages(scout);
        assertTrue(found.stream().allMatch(p -> p.type.equals("GK")));
        assertEquals(keepers, found.stream().filter(p -> p.username.equals(seller)).count());

        // Opening a player from someone else's team must show the non-owner controls on the detail
        // screen.
        row(scout, R.id.PlayersList, 0).performClick();
        Activity detail = Host.next(scout);
        Host.until(() -> detail.findViewById(R.id.NotOwnerLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void transfersListOffersSentAndReceivedAndDealsBothWays() throws Exception {
        String seller = Host.account("owner");
        Host.login(seller);
        ArrayList<MyTeamPlayer> squad = ic.getMyTeamPlayers();
        // Index 1 is put on the market and index 2 is not, so one offer completes a sale and the
        // other stays open.
        int sold = squad.get(1).id, wanted = squad.get(2).id;
        sell(sold, 800);
        String buyer = Host.account("bidder");
        Host.login(buyer);
        assertEquals("1", ic.sendOffer(wanted, 300));
        // Offering exactly the asking price of 800 closes the sale at once, which is why that
        // player appears under the completed tab.
        assertEquals("1", ic.sendOffer(sold, 800));

        Activity transfers = transfers();
        // The buyer's default tab lists nothing, since nobody has made the buyer an offer.
        assertEquals(0, list(transfers, R.id.PlayersList).size());
        assertEquals("300", tab(transfers, R.id.TransfersOutTab, wanted).offert + "");
        assertEquals("800", tab(transfers, R.id.TransfersCompletedTab, sold).offert + "");
        Host.tap(transfers, R.id.TransfersCompletedOutTab);
        Host.until(() -> list(transfers, R.id.PlayersList).isEmpty());

        Host.login(seller);
        // A pending count is planted so the test can see that opening the transfers screen resets
        // it to 0.
        d().setOption("notifications_offers", "2");
        Activity own = transfers();
        assertEquals("0", d().getOption("notifications_offers", ""));
        assertEquals(buyer, tab(own, R.id.TransfersCompletedOutTab, sold).username);
        // The open 300 offer on the unlisted player reaches the seller as an incoming offer.
        tab(own, R.id.TransfersInTab, wanted);
        row(own, R.id.PlayersList, 0).performClick();
        Activity detail = Host.next(own);
        Host.until(() -> Host.screen(detail).contains(buyer));
    }

    @Test
    public void retirementsListThePlayersWhoseCareerEnded() throws Exception {
        String away = Host.account("rival");
        String home = Host.account("veteran");
        ArrayList<MyTeamPlayer> retired = new ArrayList<>();
        // Each match is one chance of a retirement, so up to 70 are played and the loop stops at
        // the first retired player.
        for (int n = 0; n < 70 && retired.isEmpty(); n++) {
            play(home, away);
            Host.login(home);
            retired = ic.getMyTeamRetiredPlayers();
        }
        d().setOption("notifications_retirements", "1");
        Activity list = open(menu(), R.id.button_menu_retirements);
        Host.until(() -> list(list, R.id.ActivitySquadList).size() > 0);
        // The count in the title bar must equal the number of retired players the server returned.
        assertEquals(retired.size() + "", text(list, R.id.topbar_title_count));
        assertEquals("0", d().getOption("notifications_retirements", ""));
        row(list, R.id.ActivitySquadList, 0).performClick();
        Activity detail = Host.next(list);
        Host.until(() -> Host.screen(detail).contains(detail.getString(R.string.retired)));
        assertEquals(View.GONE, detail.findViewById(R.id.OwnerLayout).getVisibility());
    }

    @Test
    public void rankingPagesAndOpensAUsersProfile() throws Exception {
        Host.account("ranked");
        Activity ranking = open(menu(), R.id.button_menu_ranking);
        Host.until(() -> list(ranking, R.id.ActivitySquadList).size() > 0);
        User first = (User) ranking.<ListView>findViewById(R.id.ActivitySquadList).getAdapter().getItem(0);
        assertEquals(1, first.ranking);
        // The left arrow is hidden on the first page; after one step right every rank is above 20,
        // so a page holds up to 20 users.
        assertEquals(View.GONE, ranking.findViewById(R.id.topbar_button_left).getVisibility());
        Host.tap(ranking, R.id.topbar_button_right);
        Host.until(() -> ranking.findViewById(R.id.topbar_button_left).getVisibility() == View.VISIBLE);
        for (Object u : list(ranking, R.id.ActivitySquadList)) assertTrue(((User) u).ranking > 20);
        Host.tap(ranking, R.id.topbar_button_left);
        // actionsDisabled is awaited too, so the check on the left arrow runs only after the first
        // page has reloaded.
        Host.until(() -> !((CCSActivity) ranking).actionsDisabled && list(ranking, R.id.ActivitySquadList).size() > 0);
        assertEquals(View.GONE, ranking.findViewById(R.id.topbar_button_left).getVisibility());

        row(ranking, R.id.ActivitySquadList, 0).performClick();
        Activity profile = Host.next(ranking);
        assertEquals(MenuUserProfileActivity.class, profile.getClass());
        Host.until(() -> first.username.equals(text(profile, R.id.UserUsername)));
        assertTrue(text(profile, R.id.UserRanking).startsWith("#1 ("));
        assertTrue(list(profile, R.id.ActivitySquadList).size() > 0);
    }

    @Test
    public void competitionsJoinTheCupSignUpForTheLeagueAndToggleMatchOfTheDay() throws Exception {
        Host.login(Host.account("cupRival"));
        // A second account asks for the cup first, so the competitor's request lets the first
        // round start at once.
        assertEquals("1", ic.sendNewCupRequest());
        Host.account("competitor");
        Activity c = open(menu(), R.id.button_menu_competitions);
        Host.until(() -> c.getString(R.string.unsubscribed).equals(text(c, R.id.MotdStatus)));
        assertEquals(c.getString(R.string.start_pending), text(c, R.id.CurrentStatus));
        assertEquals(c.getString(R.string.doesnt_participate), text(c, R.id.LastEdition));

        Host.tap(c, R.id.CupButton);
        Host.until(() -> c.findViewById(R.id.CupButtonContainer).getVisibility() == View.GONE);
        // Once joined, the cup button is hidden and the status shows the round in progress.
        assertEquals(c.getString(R.string.first_round) + " (" + c.getString(R.string.on_going) + ")", text(c, R.id.CurrentStatus));
        assertEquals(c.getString(R.string.request_send_successfully), text(c, R.id.ok_message));

        Host.tap(c, R.id.LeagueButton);
        Host.until(() -> Host.screen(c).contains(c.getString(R.string.on_waiting_list)));

        Host.tap(c, R.id.MotdButton);
        Host.until(() -> c.getString(R.string.subscribed).equals(text(c, R.id.MotdStatus)));
        assertEquals(c.getString(R.string.unsubscribe), text(c, R.id.MotdButtonText));
        // A second tap reverses the first, so the subscription goes back to unsubscribed.
        Host.tap(c, R.id.MotdButton);
        Host.until(() -> c.getString(R.string.unsubscribed).equals(text(c, R.id.MotdStatus)));
    }

    /** Buys an item in the store opened from the menu and returns the screen that follows. */
    private Activity buy(int item) throws Exception {
        // Waiting for the store to finish ensures the purchase went through before the next
        // started screen is read.
        Activity store = open(menu(), R.id.button_menu_store);
        Host.tap(store, item);
        Host.confirm();
        Host.until(store::isFinishing);
        return Host.next(store);
    }

    private Activity menu() {
        // Each call builds a new menu, which reloads the current user's coins and options.
        return Host.start(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
    }

    private Activity open(Activity menu, int entry) throws Exception {
        // The tap only records the requested screen; Host.next starts it.
        Host.tap(menu, entry);
        return Host.next(menu);
    }

    private Activity transfers() throws Exception {
        Activity t = open(menu(), R.id.button_menu_transfers);
        // The list adapter appears only after the first load; actionsDisabled stays set while a
        // request is still running.
        Host.until(() -> t.<ListView>findViewById(R.id.PlayersList).getAdapter() != null && !((CCSActivity) t).actionsDisabled);
        return t;
    }

    /** Opens a tab of the transfers screen and returns its row of the given player. */
    private MyTeamPlayer tab(Activity t, int tab, int player) {
        Host.tap(t, tab);
        Host.until(() -> list(t, R.id.PlayersList).stream().anyMatch(p -> ((MyTeamPlayer) p).id == player));
        // Host.until has already seen the player in the list, so the loop finds it; a missing
        // player times out there before returning null.
        for (Object p : list(t, R.id.PlayersList)) if (((MyTeamPlayer) p).id == player) return (MyTeamPlayer) p;
        return null;
    }

    /** Every player of the scout's results, from the current page on through the "next" arrow. */
    private List<MyTeamPlayer> pages(Activity scout) {
        List<MyTeamPlayer> all = new ArrayList<>();
        // The page counter runs alongside the activity's own page field, so each pass waits until
        // the tap on the right arrow has loaded the next page.
        for (int page = 0; ; page++) {
            int p = page;
            Host.until(() -> ((MenuScoutActivity) scout).page == p && !((CCSActivity) scout).actionsDisabled
                    && scout.<ListView>findViewById(R.id.PlayersList).getAdapter() != null);
            for (Object o : list(scout, R.id.PlayersList)) all.add((MyTeamPlayer) o);
            // A hidden right arrow marks the last page; the players read so far are returned.
            if (scout.findViewById(R.id.topbar_button_right).getVisibility() != View.VISIBLE) return all;
            Host.tap(scout, R.id.topbar_button_right);
        }
    }

    private static List<Object> list(Activity a, int id) {
        ListAdapter adapter = a.<ListView>findViewById(id).getAdapter();
        List<Object> l = new ArrayList<>();
        // A list whose adapter is still null yields an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) l.add(adapter.getItem(i));
        return l;
    }

    private static View row(Activity a, int id, int i) {
        ListView lv = a.findViewById(id);
        // Builds the row view straight from the adapter, so the test can click it without the list
        // laying out its children.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static DataLayer d() {
        return ((Core) RuntimeEnvironment.getApplication()).d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Puts the player on the market at the given value, as its owner does on the detail screen. */
    private void sell(int player, int value) throws Exception {
        // Each call updates one column of the player's row, picked by id, as a list of column and
        // value pairs: first status 4, which the scout listing checks, then the asking value.
        ic.executeQuery("players", "id", "" + player, new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("status", "4")))));
        ic.executeQuery("players", "id", "" + player, new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("value", "" + value)))));
    }

    /** One friendly of one goal that home wins: request, acceptance and the winning goal. */
    private void play(String home, String away) throws Exception {
        Host.login(home);
        // The home user challenges the away user, who must then accept the request before a match
        // exists.
        assertEquals("1", ic.sendMatchRequest(away, "1", "0", null, null));
        Host.login(away);
        // Takes the first pending request, which in a fresh pair of accounts is the one just sent.
        assertEquals("1", ic.sendMatchRequestResponse(ic.getMatchesRequests().get(0).id, true, null, null));
        Host.login(home);
        GameUrl goal = new GameUrl("match-movement-upload.php");
        goal.addArgument("user", d().getOption("online_user_id", ""));
        // The match just accepted is the first match listed for the home user.
        goal.addArgument("match_id", ic.getMatches().get(0).id);
        goal.addArgument("movement", 0);
        // One home goal and none for the visitors makes the home user the winner of the match.
        goal.addArgument("local_goals_post", 1);
        goal.addArgument("visitante_goals_post", 0);
        goal.addArgument("tactical", 1);
        goal.addArgument("data", "x");
        assertEquals("1", goal.sendData());
    }
}
