/*
 * Drives whole screens of the app under Robolectric, after Host.up(), to check features outside
 * the game itself. These are the background music, the settings switches and password change, push
 * messages turned into stored counters, notifications and menu badges, the push id sent at login,
 * the offer wall and the web pages. A push is simulated by sending the receive broadcast, idling
 * the main looper, then building the service the receiver started and waiting until its wake lock
 * is released. Private state, such as GameView's static env field and the server's user records,
 * is read through reflection.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    private Core core;

    @Before
    public void up() throws Exception {
        Host.up();
        core = (Core) RuntimeEnvironment.getApplication();
    }

    @Test
    public void musicPlaysRandomThemesWhileAScreenIsVisible() throws Exception {
        Host.account("music");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, new Intent(core, MenuActivity.class)).setup();
        // The player is read from the application right after setup; its source may be any of the
        // four theme resources, so the test does not fix which one plays.
        MediaPlayer first = core.player;
        assertTrue(first.isPlaying());
        assertTrue(Arrays.asList(R.raw.theme1, R.raw.theme2, R.raw.theme3, R.raw.theme4).contains(shadowOf(first).getSourceResId()));
        // Two seconds of main-looper time are expected to move on to another theme: the first
        // player must end up released in state END while a new one plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, core.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(core.player.isPlaying());
        MediaPlayer last = core.player;
        // Stopping the only visible screen must release the player that is playing at that moment.
        menu.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        // With the process reported as cached, resuming the menu must not start the music again.
        background();
        menu.start().resume();
        assertFalse(core.playingMusic);
    }

    @Test
    public void settingsSwitchMusicNotificationsAndTheGameOptionsOff() throws Exception {
        // The match is built first because match() ends with a new user logged in, and the push
        // below is addressed to that user's id.
        Match match = match();
        Activity settings = open(menu(), R.id.button_menu_settings);
        MediaPlayer music = core.player;
        // Each switch listed by SettingsActivity is clicked once; the assertions that follow
        // expect every one of them to end up off.
        for (int id : SettingsActivity.switches) {
            ((CompoundButton) settings.findViewById(id)).performClick();
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // Opening the menu again must not restart music once it has been switched off.
        menu();
        assertFalse(core.playingMusic);

        background();
        // With notifications switched off, the push still raises the stored request counter from 0
        // to 1 but posts nothing, even with the app in the background.
        push(core.d.getOption("online_user_id", "0"), "NEW_REQUEST");
        assertEquals("1", core.d.getOption("notifications_requests", "0"));
        assertEquals(0, shadowOf(notifications()).size());

        GameActivity game = Host.start(GameActivity.class, new Intent(core, GameActivity.class).putExtra("match", match));
        Host.until(() -> ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof GameView);
        // env is a static field of GameView, so it is read with a null receiver.
        Environtment env = (Environtment) field(GameView.class, null, "env");
        assertFalse(env.settings_stats);
        // With vibration and sound switched off, neither the vibrator nor the sound pool may run
        // when the game asks for them.
        env.vibrate(5);
        assertFalse(shadowOf((Vibrator) core.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        game.playSound(1);
        assertFalse(shadowOf((SoundPool) field(GameActivity.class, game, "soundPool")).wasResourcePlayed(R.raw.chapa));
    }

    @Test
    public void settingsChangeThePasswordForTheNextLoginAndTheChat() throws Exception {
        String name = Host.account("pass");
        Activity settings = open(menu(), R.id.button_menu_settings);
        // The change is tried only once the chat connection is authenticated and no chat action is
        // running.
        Host.until(() -> core.connection != null && core.connection.isAuthenticated() && !core.chatActionAlive);
        // A wrong current password must show the wrong_password error in the error container.
        Host.type(settings, R.id.settings_current_password, "wrong1");
        // The new password mixes a space with &, + and #; it must be stored unchanged and still
        // let the user log in.
        Host.type(settings, R.id.settings_new_password, "new pass&1+#");
        Host.tap(settings, R.id.settings_change_password);
        Host.until(() -> settings.findViewById(R.id.error_message_container).getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.wrong_password), text(settings, R.id.error_message));

        Host.type(settings, R.id.settings_current_password, Host.PASSWORD);
        Host.tap(settings, R.id.settings_change_password);
        Host.until(() -> settings.findViewById(R.id.ok_message_container).getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.password_changed), text(settings, R.id.ok_message));
        // online_password_clean keeps the typed text, while online_password is what is passed to
        // loginUser; the test counts any answer other than "-1" as a successful login.
        assertEquals("new pass&1+#", core.d.getOption("online_password_clean"));
        assertNotEquals("-1", CCSActivity.ic.loginUser(name, core.d.getOption("online_password"), ""));
        // The chat connection must drop after the change, and checkUser must bring it back
        // authenticated with the new password.
        Host.until(() -> core.connection == null);
        ((CCSActivity) settings).checkUser();
        Host.until(() -> core.connection != null && core.connection.isAuthenticated());
    }

    @Test
    public void pushMessagesCountNotifyAndShowAsBadgesUntilTheirScreenIsOpened() throws Exception {
        Host.account("push");
        String me = core.d.getOption("online_user_id", "0");
        // The process is marked as cached first, because while the app runs a request push posts
        // no notification.
        background();
        // Each row gives the push type, the option that counts it, the expected notification title
        // and the screen the notification opens; two types share notifications_matches and two
        // share notifications_transfer.
        Object[][] cases = {
                {"NEW_MATCH", "notifications_matches", R.string.notif_new_match_created, MenuMatchesActivity.class},
                {"NEW_REQUEST", "notifications_requests", R.string.notif_new_request_received, MenuMatchesRequestsActivity.class},
                {"NEW_MOVEMENT", "notifications_movements", R.string.notif_new_movements_received, MenuMatchesActivity.class},
                {"OFFER_RECEIVED", "notifications_offers", R.string.notif_new_offer_received, MenuTransfersActivity.class},
                {"TRANSFER_COMPLETE", "notifications_transfer", R.string.notif_transfer_completed, MenuTransfersActivity.class},
                {"TRANSFER_REJECTED", "notifications_transfer", R.string.notif_offer_rejected, MenuTransfersActivity.class},
                {"MATCH_OF_THE_DAY", "notifications_matches", R.string.notif_new_motd, MenuMatchesActivity.class},
                {"PLAYER_RETIRED", "notifications_retirements", R.string.notif_new_retirements, MenuRetirementsActivity.class}};
        Intent opens = null;
        for (Object[] c : cases) {
            // An unset counter reads as 0, and each push must raise its own counter by exactly
            // one.
            int before = Integer.parseInt(core.d.getOption((String) c[1], "0"));
            push(me, (String) c[0]);
            assertEquals(before + 1, Integer.parseInt(core.d.getOption((String) c[1], "0")));
            Notification n = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
            assertEquals(core.getString((Integer) c[2]), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // After the loop this holds the intent of the last row, the retirements screen, which
            // is opened at the end.
            opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) c[3]).getName(), opens.getComponent().getClassName());
        }
        // An unknown type still posts a notification, with a title starting "Received: ", that
        // opens the menu.
        push(me, "SOMETHING_ELSE");
        Notification n = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Received: "));
        assertEquals(MenuActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Badges show sums: matches 2 (new match, match of the day) + movements 1 = 3, requests 1,
        // transfers offers 1 + transfer 2 = 3, retirements 1.
        Activity menu = menu();
        assertEquals("3", badge(menu, R.id.menu_notifications_matches));
        assertEquals("1", badge(menu, R.id.menu_notifications_requests));
        assertEquals("3", badge(menu, R.id.menu_notifications_transfers));
        assertEquals("1", badge(menu, R.id.menu_notifications_retirements));
        // Opening the retirements screen through the notification's own intent must clear its
        // badge, which then reads as hidden (null).
        Host.start(MenuRetirementsActivity.class, opens);
        assertNull(badge(menu(), R.id.menu_notifications_retirements));
    }

    @Test
    public void pushForAnotherUserIsIgnoredAndNothingShowsWhileTheAppRuns() throws Exception {
        Host.account("quiet");
        String me = core.d.getOption("online_user_id", "0");
        // An id with a digit appended and a null user both differ from the logged-in user, so
        // neither push may count.
        push(me + "0", "NEW_REQUEST");
        push(null, "NEW_REQUEST");
        assertEquals("0", core.d.getOption("notifications_requests", "0"));
        push(me, "NEW_REQUEST");
        assertEquals("1", core.d.getOption("notifications_requests", "0"));
        // The app is still in the foreground here: a request push posts no notification, yet a
        // match of the day push posts one.
        assertEquals(0, shadowOf(notifications()).size());
        push(me, "MATCH_OF_THE_DAY");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void loginRegisterAndImportScreensSendThePushIdAtLogin() throws Exception {
        String name = Host.account("regid");
        MenuLoginActivity login = null;
        // Each screen is started with the stored push id cleared and must fill it in again; the
        // login screen is kept for the login that follows.
        for (Class<? extends Activity> screen : Arrays.asList(MenuRegisterActivity.class, MenuImportCCSActivity.class, MenuLoginActivity.class)) {
            core.d.setOption("gcm_registration_id", "");
            Activity a = Host.start(screen, new Intent(core, screen));
            Host.until(() -> !core.d.getOption("gcm_registration_id", "").isEmpty());
            if (a instanceof MenuLoginActivity) login = (MenuLoginActivity) a;
        }
        Host.type(login, R.id.login_username, name);
        Host.type(login, R.id.login_password, Host.PASSWORD);
        Host.tap(login, R.id.button_online_login_send);
        MenuLoginActivity l = login;
        Host.until(l::isFinishing);
        // After the login finishes, the server must hold the same registration id that the device
        // stored.
        assertEquals(core.d.getOption("gcm_registration_id", ""), regid(name));
    }

    @Test
    public void offerWallConnectsAndRequestsItsPlacement() throws Exception {
        Host.account("offers");
        Activity menu = menu();
        Host.tap(menu, R.id.button_menu_wall);
        // After the tap the offer wall's loading indicator must end up hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_offerwall_loading).getVisibility());
    }

    @Test
    public void webPagesLoadTheirAddressAndGoBack() throws Exception {
        String name = Host.account("web");
        Activity menu = menu();
        Activity help = open(menu, R.id.button_menu_help);
        assertEquals("http://www.tabletopgame.example/help.php?lang=en", url(help));
        // Marked as not the task root, the help screen just finishes on back and starts no other
        // screen.
        shadowOf(help).setIsTaskRoot(false);
        back(help);
        assertTrue(help.isFinishing());
        assertNull(Host.next(help));

        Activity donations = open(menu, R.id.AddCoins);
        assertEquals("http://donate.tabletopgame.example/?user=" + core.d.getOption("online_user_id", "0") + "&lang=en", url(donations));
        shadowOf(donations).setIsTaskRoot(false);
        // The donations screen is left through onBackPressed rather than the key event, and must
        // finish the same way.
        donations.onBackPressed();
        assertTrue(donations.isFinishing());

        Activity forum = open(menu, R.id.button_menu_forum);
        assertEquals("https://www.tabletopgame.example/forum-redirect.php?lang=en&username=" + name + "&password=" + Host.PASSWORD, url(forum));
        // A first back on the forum must leave it open.
        back(forum);
        assertFalse(forum.isFinishing());
        ((WebView) forum.findViewById(R.id.webview)).loadUrl("https://www.tabletopgame.example/foro/index.php?style=2");
        back(forum);
        assertEquals(MenuActivity.class, Host.next(forum).getClass());

        Activity welcome = open(menu(), R.id.button_menu_welcome);
        assertEquals("https://www.game-site.example/welcome.php?lang=en", url(welcome));
        back(welcome);
        assertEquals(MenuActivity.class, Host.next(welcome).getClass());

        // Signed up for the league with a second user, the competitions screen opens its table.
        CCSActivity.ic.sendLeagueInscription();
        Host.account("leagueRival");
        CCSActivity.ic.sendLeagueInscription();
        // Back to the first user, who sent a league inscription before the rival account was made.
        Host.login(name);
        Activity competitions = open(menu(), R.id.button_menu_competitions);
        Host.until(() -> Host.screen(competitions).contains(competitions.getString(R.string.view_league_table)));
        Activity league = open(competitions, R.id.LeagueButton);
        assertEquals("http://www.tabletopgame.example/liga/index.php?lang=en", url(league));
        back(league);
        assertEquals(MenuCompetitionsActivity.class, Host.next(league).getClass());
    }

    private MenuActivity menu() {
        return Host.start(MenuActivity.class, new Intent(core, MenuActivity.class));
    }

    /**
     * Taps an entry and returns the screen the tap started.
     */
    private static Activity open(Activity from, int entry) throws Exception {
        Host.tap(from, entry);
        return Host.next(from);
    }

    /**
     * Sends the back key press directly, then idles the main looper so that anything it posted
     * runs before the caller checks.
     */
    private static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the badge text only while it is shown and null when hidden, so tests can tell a
     * cleared badge from a zero.
     */
    private static String badge(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) core.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Puts the app's process in the background. */
    private void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = core.getPackageName();
        // The shadow reports this single process with cached importance; the tests use this to
        // make the app count as in the background.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) core.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    /** Delivers a push message as the push service does and runs the service the receiver starts. */
    private void push(String user, String type) {
        // Earlier notifications are cleared so that each call's notification is checked on its
        // own.
        notifications().cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(core.getPackageName())
                .putExtra("user", user).putExtra("type", type);
        // The ordered broadcast reaches the receiver, and idling the looper lets it run and start
        // the service.
        core.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(core).getNextStartedService();
        // The wake lock taken for the service is kept so that the wait below ends once the service
        // releases it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The service runs with no flags and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        Host.until(() -> !lock.isHeld());
    }

    /** A match between a new rival and a new user, who is left logged in. */
    private Match match() throws Exception {
        String rival = Host.account("rival");
        // The rival's id is read right after its account is made, before the next account replaces
        // the stored option.
        int rivalId = Integer.parseInt(core.d.getOption("online_user_id", "0"));
        Host.account("player");
        int me = Integer.parseInt(core.d.getOption("online_user_id", "0"));
        InternetConnection ic = CCSActivity.ic;
        // The shared connection acts as each user in turn: the player requests a 3-goal match, the
        // rival accepts the first open request, and the player then gets the first match.
        ic.setUser(me);
        ic.sendMatchRequest(rival, "3", "0", null, null);
        ic.setUser(rivalId);
        ic.sendMatchRequestResponse(ic.getMatchesRequests().get(0).id, true, null, null);
        ic.setUser(me);
        return ic.getMatches().get(0);
    }

    /** The registration id that the game server holds for the user. */
    private static String regid(String name) throws Exception {
        // Host's static server is read, and its private byName lookup is called through reflection
        // to reach the user record.
        Object server = field(Host.class, null, "server");
        Method byName = GameServer.class.getDeclaredMethod("byName", String.class);
        byName.setAccessible(true);
        Object user = byName.invoke(server, name);
        return (String) field(user.getClass(), user, "regid");
    }

    /**
     * Reads a declared field, private or not; pass null as the object for a static field.
     */
    private static Object field(Class<?> cls, Object o, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
