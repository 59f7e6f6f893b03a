/*
 * Robolectric tests of the account screens against the game server: registering, logging in, the
 * password reminder, importing an old account, and the main menu. Each test creates its own users,
 * with names made unique by System.nanoTime, and drives the screens through Host. It then checks
 * the next started activity, the error text shown and the options saved in Core's DataLayer.
 * Refusals that come from the server are read only once the send button is visible again. Local
 * checks are read right after the tap.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private DataLayer d;

    @Before
    public void up() throws Exception {
        Host.up();
        // The same DataLayer that the screens save options into, so the tests can read what a
        // screen stored.
        d = ((Core) RuntimeEnvironment.getApplication()).d;
    }

    @Test
    public void registerLandsOnTheMatchesListLoggedInToTheChat() throws Exception {
        Activity register = from(R.id.button_online_register);
        // nanoTime % 1000000 adds at most six digits, so names like "reg123456" stay short.
        String name = "reg" + System.nanoTime() % 1000000;
        Host.type(register, R.id.login_username, name);
        Host.type(register, R.id.login_email, name + "@mail.test");
        Host.type(register, R.id.login_password, Host.PASSWORD);
        Host.tap(register, R.id.button_online_register);
        Host.until(register::isFinishing);
        Core core = (Core) RuntimeEnvironment.getApplication();
        // Registration counts as done only once Core's chat connection has authenticated, so the
        // username and next screen are checked after that.
        Host.until(() -> core.connection != null && core.connection.isAuthenticated());
        assertEquals(name, core.username);
        assertEquals(MenuMatchesActivity.class, Host.next(register).getClass());
        assertEquals(name, d.getOption("online_username", ""));
    }

    @Test
    public void registerRefusesTakenNamesAndEmailsAndShortFields() throws Exception {
        String taken = registered("taken");
        Activity register = from(R.id.button_online_register);
        // In the taken-email case the username is new. In the short-password case both the name
        // and the email ("n" + taken) are unused. Each refusal is therefore caused by the one
        // field it tests.
        assertEquals(register.getString(R.string.username_already_exists), refusal(register, taken, "new" + taken + "@mail.test", Host.PASSWORD, true));
        assertEquals(register.getString(R.string.email_already_exists), refusal(register, "new" + taken, taken + "@mail.test", Host.PASSWORD, true));
        // These three refusals are local (server false): a two-letter name, a three-letter
        // password and an empty email.
        assertEquals(register.getString(R.string.username_too_short), refusal(register, "ab", "ab@mail.test", Host.PASSWORD, false));
        assertEquals(register.getString(R.string.password_too_short), refusal(register, "new" + taken, "n" + taken + "@mail.test", "abc", false));
        assertEquals(register.getString(R.string.invalid_email), refusal(register, "new" + taken, "", Host.PASSWORD, false));
    }

    @Test
    public void loginLandsOnTheMatchesList() throws Exception {
        String name = registered("login");
        Activity login = Host.next(Host.launch());
        // The name is typed in upper case, but the saved online_username must equal the lower-case
        // registered name.
        Host.type(login, R.id.login_username, name.toUpperCase());
        Host.type(login, R.id.login_password, Host.PASSWORD);
        Host.tap(login, R.id.button_online_login_send);
        Host.until(login::isFinishing);
        assertEquals(MenuMatchesActivity.class, Host.next(login).getClass());
        assertEquals(name, d.getOption("online_username", ""));
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyOrShortFields() throws Exception {
        String name = registered("wrong");
        Activity login = Host.next(Host.launch());
        Host.type(login, R.id.login_username, name);
        Host.type(login, R.id.login_password, "wrong1");
        Host.tap(login, R.id.button_online_login_send);
        // The wrong password is refused by the server, so the test waits for the send button to
        // come back before reading the error.
        Host.until(() -> login.findViewById(R.id.button_online_login_send).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.invalid_credentials), error(login));
        Host.type(login, R.id.login_password, "");
        Host.tap(login, R.id.button_online_login_send);
        // An empty password and a three-letter one are both refused before any request, with the
        // invalid_username text.
        assertEquals(login.getString(R.string.invalid_username), error(login));
        Host.type(login, R.id.login_password, "abc");
        Host.tap(login, R.id.button_online_login_send);
        assertEquals(login.getString(R.string.invalid_username), error(login));
        assertFalse(login.isFinishing());
        // online_user_id staying "0" shows that none of the three attempts logged in.
        assertEquals("0", d.getOption("online_user_id", "0"));
    }

    @Test
    public void rememberPasswordSendsTheReminderToAKnownEmail() throws Exception {
        String name = registered("forgot");
        Activity remember = from(R.id.weblink);
        // The reminder screen takes the address in the login_username field. A malformed address
        // is refused locally, and an unknown one by the server, both with invalid_email.
        Host.type(remember, R.id.login_username, "not-an-email");
        Host.tap(remember, R.id.button_online_login_send);
        assertEquals(remember.getString(R.string.invalid_email), error(remember));
        Host.type(remember, R.id.login_username, "nobody" + name + "@mail.test");
        Host.tap(remember, R.id.button_online_login_send);
        Host.until(() -> remember.findViewById(R.id.button_online_login_send).getVisibility() == View.VISIBLE);
        assertEquals(remember.getString(R.string.invalid_email), error(remember));
        Host.type(remember, R.id.login_username, name + "@mail.test");
        Host.tap(remember, R.id.button_online_login_send);
        Host.until(() -> remember.findViewById(R.id.ok_message_container).getVisibility() == View.VISIBLE);
        assertEquals(remember.getString(R.string.remember_password_ok), ((TextView) remember.findViewById(R.id.ok_message)).getText().toString());
    }

    @Test
    public void importMovesAnOldAccountToANewNameAndOpensTheMenu() throws Exception {
        String old = registered("old");
        Activity imp = from(R.id.button_online_import);
        Host.type(imp, R.id.login_username, "new" + old);
        Host.type(imp, R.id.login_old_ccs_username, old);
        Host.type(imp, R.id.login_old_ccs_password, Host.PASSWORD);
        Host.tap(imp, R.id.button_online_register);
        Host.until(imp::isFinishing);
        Activity menu = Host.next(imp);
        // Import lands on the main menu, while register and login land on the matches list.
        assertEquals(MenuActivity.class, menu.getClass());
        assertEquals("new" + old, d.getOption("online_username", ""));
        assertEquals("new" + old, ((TextView) menu.findViewById(R.id.menu_text_online_username)).getText().toString());
    }

    @Test
    public void importRefusesWrongOldLoginsTakenAndShortNewNames() throws Exception {
        String old = registered("old"), other = registered("other");
        Activity imp = from(R.id.button_online_import);
        Host.type(imp, R.id.login_old_ccs_username, old);
        Host.type(imp, R.id.login_old_ccs_password, "wrong1");
        // A wrong old password gives invalid_login. The right one combined with another user's
        // name gives username_already_exists.
        assertEquals(imp.getString(R.string.invalid_login), importRefusal(imp, "new" + old));
        Host.type(imp, R.id.login_old_ccs_password, Host.PASSWORD);
        assertEquals(imp.getString(R.string.username_already_exists), importRefusal(imp, other));
        Host.type(imp, R.id.login_username, "ab");
        Host.tap(imp, R.id.button_online_register);
        assertEquals(imp.getString(R.string.username_too_short), error(imp));
        assertEquals(View.VISIBLE, imp.findViewById(R.id.button_online_register).getVisibility());
        // The server answering "-1" to a login as "ab" shows that the refused short name created
        // no account.
        assertEquals("-1", CCSActivity.ic.loginUser("ab", Host.md5(), ""));
    }

    @Test
    public void mainMenuShowsTheUserStoresAdsFreeResendsValidationAndOpensTheProfile() throws Exception {
        String name = Host.account("menu");
        Activity matches = Host.launch();
        // The server's answers for noAds and getCoins give the values the menu must show and save.
        assertEquals("1", CCSActivity.ic.noAds());
        String coins = CCSActivity.ic.getCoins();
        Host.tap(matches, R.id.topbar_button_menu);
        Activity menu = Host.next(matches);
        assertEquals(MenuActivity.class, menu.getClass());
        assertEquals(name, ((TextView) menu.findViewById(R.id.menu_text_online_username)).getText().toString());
        Host.until(() -> ((TextView) menu.findViewById(R.id.menu_text_online_coins)).getText().toString().equals(coins));
        Host.until(() -> menu.findViewById(R.id.loading_message).getVisibility() != View.VISIBLE);
        assertEquals("1", d.getOption("user_ads_free", ""));

        // The new account's e-mail is unvalidated, so the menu shows the notice. Tapping it must
        // open a dialog with validate_message_ok.
        Host.until(() -> menu.findViewById(R.id.validation_message).getVisibility() == View.VISIBLE);
        Host.tap(menu, R.id.validation_message);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(menu.getString(R.string.validate_message_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The test waits for loading to end before tapping the profile button.
        Host.until(() -> menu.findViewById(R.id.loading_message).getVisibility() != View.VISIBLE);

        Host.tap(menu, R.id.myProfile);
        Activity profile = Host.next(menu);
        assertEquals(MenuUserProfileActivity.class, profile.getClass());
        Host.until(() -> ((TextView) profile.findViewById(R.id.UserUsername)).getText().toString().equals(name));
    }

    /** Launches the login screen as a visitor and opens the screen behind one of its buttons. */
    private static Activity from(int button) throws Exception {
        Activity login = Host.next(Host.launch());
        Host.tap(login, button);
        return Host.next(login);
    }

    /** A user known to the server, not logged in here. */
    private static String registered(String name) throws Exception {
        String unique = name + System.nanoTime() % 10000000;
        // The account is created by calling the server directly, without any screen.
        assertEquals("1", CCSActivity.ic.registerUser(unique, unique + "@mail.test", Host.md5(), Host.PASSWORD));
        return unique;
    }

    private static String refusal(Activity register, String name, String email, String password, boolean server) {
        Host.type(register, R.id.login_username, name);
        Host.type(register, R.id.login_email, email);
        Host.type(register, R.id.login_password, password);
        Host.tap(register, R.id.button_online_register);
        if (server) {
            // Only server refusals need the wait; a local refusal shows its error by the time tap
            // returns.
            Host.until(() -> register.findViewById(R.id.button_online_register).getVisibility() == View.VISIBLE);
        }
        // No started activity means the screen did not move on after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        return error(register);
    }

    private static String importRefusal(Activity imp, String newName) {
        Host.type(imp, R.id.login_username, newName);
        Host.tap(imp, R.id.button_online_register);
        Host.until(() -> imp.findViewById(R.id.button_online_register).getVisibility() == View.VISIBLE);
        return error(imp);
    }

    private static String error(Activity a) {
        // Fails here if the error container is hidden, instead of returning stale text.
        assertTrue(a.findViewById(R.id.error_message_container).getVisibility() == View.VISIBLE);
        return ((TextView) a.findViewById(R.id.error_message)).getText().toString();
    }
}
