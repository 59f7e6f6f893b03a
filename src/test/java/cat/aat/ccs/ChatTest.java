/*
 * Robolectric tests of the chat against an XMPP server and the game server. They cover joining the
 * "online" and "connected" multi-user rooms at login, the room feed and top-bar message, private
 * chats with unread counts, and the presence dots in user, match and profile screens. The app side
 * is the application Core. Other users are real Smack connections opened in xmpp(), kept in others
 * and closed after each test together with Core's own connection. The tests expect a user in both
 * rooms to show green and a user only in "connected" to show amber.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final List<XMPPTCPConnection> others = new ArrayList<>();
    private Core core;
    private int green, amber;

    @Before
    public void up() throws Exception {
        Host.up();
        core = (Core) RuntimeEnvironment.getApplication();
        green = core.getColor(R.color.userOnline);
        // The colours are read from resources, so the dot checks follow the app's palette.
        amber = core.getColor(R.color.userAway);
    }

    @After
    public void down() throws Exception {
        for (XMPPTCPConnection x : others) x.disconnect();
        // Core's connection can be null here, for example after the exit test closed it.
        if (core.connection != null) core.connection.disconnect();
    }

    @Test
    public void theFirstLoginReachesTheChat() throws Exception {
        String me = Host.account("first");
        // Setting online_user_id to "0" makes the app show the login screen even though the
        // account exists.
        core.d.setOption("online_user_id", "0");
        Activity login = Host.start(MenuLoginActivity.class, new Intent());
        Host.type(login, R.id.login_username, me);
        Host.type(login, R.id.login_password, Host.PASSWORD);
        Host.tap(login, R.id.button_online_login_send);
        Host.until(login::isFinishing);
        Host.until(() -> core.connection != null && core.connection.isAuthenticated());
        // getUser returns a full JID, so only the "name@" prefix is compared.
        assertTrue(core.connection.getUser().startsWith(me + "@"));
        // Moves past the activity the login started before the rooms are checked.
        Host.next(login);
        inRooms(me);
    }

    @Test
    public void theFeedShowsTheOnlineRoomAndSendsToIt() throws Exception {
        String other = Host.account("feeder");
        String me = Host.account("reader");
        Activity matches = Host.launch();
        inRooms(me);
        // The server's own account posts a structured NEW_USER event. The feed must show it as the
        // activity_new_user text, not as the raw string.
        MultiUserChat ccs = join(ccs(), "online");
        ccs.sendMessage("type:NEW_USER,username:" + other);
        MultiUserChat room = join(xmpp(other), "online");
        room.sendMessage("hello all");
        TextView top = matches.findViewById(R.id.topbar_message);
        // The matches screen's top bar shows the latest room message as "name: text".
        Host.until(() -> top.getText().toString().equals(other + ": hello all"));

        Host.tap(matches, R.id.topbar_button_menu);
        // validated returns a fresh menu without the validation notice, and the chat room button
        // is tapped on that one.
        Activity menu = validated(Host.next(matches), me);
        Host.tap(menu, R.id.button_menu_chat_room);
        Activity feed = Host.next(menu);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.SendMessageBox).getVisibility());
        assertTrue(feed(feed).contains(feed.getString(R.string.activity_new_user, other)));
        assertTrue(feed(feed).contains(other + ": hello all"));

        // A send with the box still empty must post nothing: the first message from this user that
        // the room receives has to be "hi back".
        Host.tap(feed, R.id.sendBtn);
        Host.type(feed, R.id.chatET, "hi back");
        Host.tap(feed, R.id.sendBtn);
        // nextMessage returns every room message, so the loop skips those whose sender resource is
        // not this user's nickname.
        Message got = room.nextMessage(10000);
        while (!got.getFrom().endsWith("/" + me)) got = room.nextMessage(10000);
        assertEquals("hi back", got.getBody());

        room.sendMessage("welcome");
        Host.until(() -> feed(feed).contains(other + ": welcome"));
        // After Core's connection is dropped, a send must keep the typed text in the box and show
        // the connection error.
        core.connection.disconnect();
        Host.type(feed, R.id.chatET, "still there?");
        Host.tap(feed, R.id.sendBtn);
        assertEquals("still there?", ((TextView) feed.findViewById(R.id.chatET)).getText().toString());
        assertTrue(Host.screen(feed).contains(feed.getString(R.string.problem_connecting_server)));
        ListView list = feed.findViewById(R.id.listMessages);
        // The failed "still there?" adds no row, so the last row is the other user's "welcome".
        // Clicking its name must open that user's profile.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.username).performClick();
        Activity profile = Host.next(feed);
        assertEquals(MenuUserProfileActivity.class, profile.getClass());
        assertEquals(other, profile.getIntent().getStringExtra("username"));
    }

    @Test
    public void theUsersOnlineAreTheOthersInTheRooms() throws Exception {
        String online = Host.account("here");
        String away = Host.account("away");
        String me = Host.account("looker");
        Activity room = Host.start(ChatRoomActivity.class, new Intent());
        inRooms(me);
        XMPPTCPConnection x = xmpp(online);
        join(x, "online");
        join(x, "connected");
        join(xmpp(away), "connected");
        // Waits until Core's own room objects list both users before opening the users list.
        Host.until(() -> core.onlineRoom.getOccupant(core.onlineRoom.getRoom() + "/" + online) != null
                && core.connectedRoom.getOccupant(core.connectedRoom.getRoom() + "/" + away) != null);

        Host.tap(room, R.id.topbar_button_users);
        Activity users = Host.next(room);
        ListView list = users.findViewById(R.id.listUsersOnline);
        // "here" is in both rooms and must show green. "away" is only in connected and must show
        // amber. The user's own name must not appear.
        assertTrue(dot(row(list, R.id.username, online).findViewById(R.id.userStatus), green));
        assertTrue(dot(row(list, R.id.username, away).findViewById(R.id.userStatus), amber));
        assertEquals(null, row(list, R.id.username, me));

        // The picker for an online match request must show the same dots and also leave the user
        // out.
        Activity request = Host.start(MenuMatchesRequestNewActivity.class, new Intent());
        Host.tap(request, R.id.CreateMatcMethodOnline);
        ListView picker = Host.next(request).findViewById(R.id.listUsersOnline);
        assertTrue(dot(row(picker, R.id.username, online).findViewById(R.id.userStatus), green));
        assertTrue(dot(row(picker, R.id.username, away).findViewById(R.id.userStatus), amber));
        assertEquals(null, row(picker, R.id.username, me));
    }

    @Test
    public void aMessageToAnotherUserIsKeptUnreadUntilOpened() throws Exception {
        String other = Host.account("writer");
        String me = Host.account("mate");
        Host.launch();
        inRooms(me);
        XMPPTCPConnection x = xmpp(other);
        PacketCollector inbox = x.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Message hi = new Message(me + "@" + Core.SERVICE, Message.Type.chat);
        hi.setBody("are you there?");
        x.sendPacket(hi);
        // The unread count is checked in storage before any screen is opened.
        Host.until(() -> core.d.getUnreadChats() == 1);

        Activity menu = validated(Host.start(MenuActivity.class, new Intent()), me);
        assertEquals("1", ((TextView) menu.findViewById(R.id.menu_notifications_chats)).getText().toString());
        Host.tap(menu, R.id.button_menu_chat);
        Activity chats = Host.next(menu);
        ListView list = chats.findViewById(R.id.listMessages);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(other, ((TextView) row.findViewById(R.id.username)).getText().toString());
        // The conversation row names the sender and shows the unread count in brackets.
        assertEquals("(1)", ((TextView) row.findViewById(R.id.unread)).getText().toString());

        list.performItemClick(row, 0, 0);
        Activity chat = Host.next(chats);
        // Opening the conversation must clear the unread count.
        assertEquals(0, core.d.getUnreadChats());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.SendMessageBox).getVisibility());
        Host.type(chat, R.id.chatET, "yes, here");
        Host.tap(chat, R.id.sendBtn);
        Message got = (Message) inbox.nextResult(10000);
        assertEquals("yes, here", got.getBody());
        // The conversation lists both messages in order, each prefixed by its sender.
        assertEquals(List.of(other + ": are you there?", me + ": yes, here"), feed(chat));
    }

    @Test
    public void presenceDotsShowWhoIsOnlineOrAway() throws Exception {
        String online = Host.account("green");
        // id() reads the stored online_user_id, so a call right after each Host.account gives that
        // account's id.
        int onlineId = id();
        String away = Host.account("amber");
        int awayId = id();
        String me = Host.account("watcher");
        // Each opponent requests a match with "watcher", and "watcher" accepts, so the matches
        // list holds both opponents.
        match(id(), me, onlineId);
        match(id(), me, awayId);
        XMPPTCPConnection x = xmpp(online);
        join(x, "online");
        join(x, "connected");
        join(xmpp(away), "connected");
        Activity first = Host.launch();
        inRooms(me);
        Host.until(() -> core.connectedRoom.getOccupant(core.connectedRoom.getRoom() + "/" + away) != null
                && core.onlineRoom.getOccupant(core.onlineRoom.getRoom() + "/" + online) != null);

        Host.tap(first, R.id.topbar_button_menu);
        Activity menu = Host.next(first);
        Host.tap(menu, R.id.button_menu_matches);
        Activity matches = Host.next(menu);
        ListView list = matches.findViewById(R.id.ActivityMenuMatchesList);
        Host.until(() -> list.getCount() == 3);
        assertTrue(dot(row(list, R.id.MatchOponentUsername, online).findViewById(R.id.MatchOponentStatus), green));
        assertTrue(dot(row(list, R.id.MatchOponentUsername, away).findViewById(R.id.MatchOponentStatus), amber));

        Host.tap(matches, R.id.topbar_button_menu);
        menu = Host.next(matches);
        Host.tap(menu, R.id.button_menu_matches_live);
        Activity live = Host.next(menu);
        ListView games = live.findViewById(R.id.ActivityMenuMatchesList);
        Host.until(() -> row(games, R.id.MatchLocalUsername, online) != null && row(games, R.id.MatchLocalUsername, away) != null);
        assertTrue(dot(row(games, R.id.MatchLocalUsername, online).findViewById(R.id.MatchLocalStatus), green));
        assertTrue(dot(row(games, R.id.MatchLocalUsername, away).findViewById(R.id.MatchLocalStatus), amber));
        // In the away user's match this user is the visitor, and being in both rooms shows green.
        assertTrue(dot(row(games, R.id.MatchLocalUsername, away).findViewById(R.id.MatchVisitanteStatus), green));

        // Clicking the local username opens the away user's profile, whose dot must also be amber.
        row(games, R.id.MatchLocalUsername, away).findViewById(R.id.MatchLocalUsernameContainer).performClick();
        Activity profile = Host.next(live);
        Host.until(() -> ((TextView) profile.findViewById(R.id.UserUsername)).getText().toString().equals(away));
        assertTrue(dot(profile.findViewById(R.id.UserStatus), amber));
    }

    @Test
    public void withoutTheChatTheOpponentsDotIsRed() throws Exception {
        String rival = Host.account("rival");
        int rivalId = id();
        String me = Host.account("unchatted");
        match(id(), me, rivalId);
        // A wrong saved chat password keeps the app out of the rooms. The opponent's dot must then
        // be plain opaque red rather than a resource colour.
        core.d.setOption("online_password_clean", "wrong");
        ListView list = Host.launch().findViewById(R.id.ActivityMenuMatchesList);
        Host.until(() -> list.getCount() == 2);
        assertTrue(dot(row(list, R.id.MatchOponentUsername, rival).findViewById(R.id.MatchOponentStatus), 0xFFFF0000));
    }

    @Test
    public void leavingTheAppTurnsTheUserAway() throws Exception {
        String other = Host.account("observer");
        String me = Host.account("leaver");
        ActivityController<ChatRoomActivity> c = Robolectric.buildActivity(ChatRoomActivity.class, new Intent()).setup();
        inRooms(me);
        XMPPTCPConnection x = xmpp(other);
        MultiUserChat online = join(x, "online");
        MultiUserChat connected = join(x, "connected");
        // Leaving the activity must take the user out of the online room but keep them in
        // connected, and chatActionAlive must drop to false.
        c.pause().stop();
        Host.until(() -> online.getOccupant(online.getRoom() + "/" + me) == null && !core.chatActionAlive);
        assertTrue(connected.getOccupant(connected.getRoom() + "/" + me) != null);

        // Coming back must rejoin the online room, so new room messages reach the feed and the
        // other user shows green again.
        c.restart().start().resume();
        Host.until(() -> online.getOccupant(online.getRoom() + "/" + me) != null);
        online.sendMessage("welcome back");
        Host.until(() -> feed(c.get()).contains(other + ": welcome back"));
        Host.until(() -> core.onlineRoom.getOccupant(core.onlineRoom.getRoom() + "/" + other) != null);
        Host.tap(c.get(), R.id.topbar_button_users);
        ListView users = Host.next(c.get()).findViewById(R.id.listUsersOnline);
        assertTrue(dot(row(users, R.id.username, other).findViewById(R.id.userStatus), green));
    }

    @Test
    public void exitingAndComingBackKeepsTheFeed() throws Exception {
        String other = Host.account("stayer");
        String me = Host.account("exiter");
        Activity menu = Host.start(MenuActivity.class, new Intent());
        inRooms(me);
        Host.tap(menu, R.id.button_menu_exit);
        // The exit button must close Core's connection entirely. The next launch logs back in and
        // the top bar receives room messages again.
        Host.until(() -> core.connection == null);

        Activity matches = Host.launch();
        inRooms(me);
        join(xmpp(other), "online").sendMessage("still here");
        TextView top = matches.findViewById(R.id.topbar_message);
        Host.until(() -> top.getText().toString().equals(other + ": still here"));
    }

    /**
     * Once the menu has shown that the server holds the e-mail unvalidated, the user opens the link
     * of the validation e-mail; the menu, opened again, no longer shows the notice.
     */
    private Activity validated(Activity menu, String me) throws Exception {
        Host.until(() -> menu.findViewById(R.id.validation_message).getVisibility() == View.VISIBLE);
        URL link = new URL("http://game.example/v1/user-validate.php?email=" + URLEncoder.encode(me + "@mail.example", "UTF-8"));
        try (InputStream in = link.openStream()) {
            // The server must answer "1" to the validation link.
            assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Activity again = Host.start(MenuActivity.class, new Intent());
        TextView coins = again.findViewById(R.id.menu_text_online_coins);
        // Coins appearing shows that the reopened menu has loaded the user from the server, so its
        // hidden notice reflects the validated state.
        Host.until(() -> coins.length() > 0);
        assertEquals(View.GONE, again.findViewById(R.id.validation_message).getVisibility());
        return again;
    }

    private void inRooms(String me) {
        Host.until(() -> core.onlineRoom != null && core.onlineRoom.isJoined() && core.connectedRoom.isJoined());
        // Both rooms must use the plain username as nickname, which is the same nickname join()
        // uses for the other users.
        assertEquals(me, core.onlineRoom.getNickname());
        assertEquals(me, core.connectedRoom.getNickname());
    }

    private static int id() {
        return Integer.parseInt(((Core) RuntimeEnvironment.getApplication()).d.getOption("online_user_id"));
    }

    /** A match between the two users, asked by the other one and accepted. */
    private static void match(int me, String myName, int other) throws Exception {
        // The request is sent after setUser(other) and answered after setUser(me), and every
        // request returned is accepted.
        CCSActivity.ic.setUser(other);
        CCSActivity.ic.sendMatchRequest(myName, "3", "0", null, null);
        CCSActivity.ic.setUser(me);
        for (MatchRequest r : CCSActivity.ic.getMatchesRequests()) {
            CCSActivity.ic.sendMatchRequestResponse(r.id, true, null, null);
        }
    }

    private XMPPTCPConnection xmpp(String name) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(Core.HOST, Core.PORT, Core.SERVICE);
        // The test connections require TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection x = new XMPPTCPConnection(config);
        // Added before connecting so @After still disconnects it if connect or login throws.
        others.add(x);
        x.connect();
        x.login(name, Host.PASSWORD);
        return x;
    }

    /** The server's own account, whose messages in the online room are events. */
    private XMPPTCPConnection ccs() throws Exception {
        // Registers the "ccs" account with the shared test password on the server configured by
        // the ccs.prosody.config system property. Exit code 0 means prosodyctl succeeded.
        Process p = new ProcessBuilder("prosodyctl", "--config", System.getProperty("ccs.prosody.config"),
                "register", "ccs", Core.SERVICE, Host.PASSWORD).inheritIO().start();
        assertEquals(0, p.waitFor());
        return xmpp("ccs");
    }

    private static MultiUserChat join(XMPPTCPConnection x, String room) throws Exception {
        MultiUserChat m = new MultiUserChat(x, room + "@conference." + Core.SERVICE);
        DiscussionHistory none = new DiscussionHistory();
        // A history of zero stanzas means the joining connection only sees messages sent after it
        // joined.
        none.setMaxStanzas(0);
        // The nickname is the local part of the JID, so "here123@host/res" joins as "here123".
        m.join(x.getUser().substring(0, x.getUser().indexOf('@')), Host.PASSWORD, none, 10000);
        return m;
    }

    /** What the message list shows, one "name: text" (or event text) a row. */
    private static List<String> feed(Activity a) {
        ListView list = a.findViewById(R.id.listMessages);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ChatMessage m = (ChatMessage) list.getItemAtPosition(i);
            // Event rows have user -1 and show the message without a name.
            l.add(m.user == -1 ? m.message : m.username + ": " + m.message);
        }
        return l;
    }

    /** Of all the rows of the list, drawn together, the one whose view id reads text, or null. */
    private static View row(ListView list, int id, String text) {
        List<View> rows = new ArrayList<>();
        // getView with a null convertView builds a new row for each position, so the collected
        // views are separate objects.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        for (View r : rows) {
            TextView t = r.findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return r;
        }
        return null;
    }

    /** Whether the dot is tinted with the colour. */
    private static boolean dot(View v, int argb) {
        // PorterDuffColorFilter equality compares colour and mode, so this matches only a MULTIPLY
        // tint of exactly that ARGB value.
        return new PorterDuffColorFilter(argb, PorterDuff.Mode.MULTIPLY).equals(v.getBackground().getColorFilter());
    }
}
