package cat.aat.ccs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the app the way its host does: the game server stand-in, activities, their background tasks. */
final class Host {
    static final String PASSWORD = "secret1";
    private static GameServer server;
    private static int accounts;

    private Host() {
    }

    /**
     * Readies the host: the game server stand-in (once, on the port the JVM's HTTP proxy points
     * at) and the media player, which here plays each sound as one second of silence.
     */
    static synchronized void up() throws IOException {
        if (server == null) {
            try {
                // The server listens on the proxy port, so the app's HTTP requests, sent through
                // that proxy, reach it.
                server = GameServer.start(Integer.getInteger("http.proxyPort"));
            } catch (BindException e) {
                // already started by an earlier sandbox of this JVM
            }
        }
        // Set on every call, not once, because Robolectric resets shadow state between tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Registers a new user on the game server and stores its login as the login screen stores it;
     * returns the name (the given one with a number that keeps it unique).
     */
    static String account(String name) throws Exception {
        // The counter keeps names apart within this JVM, and the nanoTime part keeps them apart
        // from users a server started by an earlier sandbox still holds; "shopper" becomes
        // "shopper1" followed by up to five more digits.
        String unique = name + (++accounts) + (System.nanoTime() % 100000);
        CCSActivity.ic.registerUser(unique, unique + "@mail.example", md5(), PASSWORD);
        login(unique);
        return unique;
    }

    /**
     * Stores the login of a registered user as the login screen stores it and points the
     * connection at it; returns the user's id.
     */
    static int login(String name) throws Exception {
        // The reply is split on ";;" into id, username and hash, in that order, as the options
        // below use them; a reply with fewer than three fields throws here.
        String[] login = CCSActivity.ic.loginUser(name, md5(), "").split(";;");
        DataLayer d = ((Core) RuntimeEnvironment.getApplication()).d;
        d.setOption("online_username", login[1]);
        d.setOption("online_password", md5());
        d.setOption("online_password_clean", PASSWORD);
        d.setOption("online_hash", login[2]);
        d.setOption("online_user_id", login[0]);
        CCSActivity.ic.setUser(Integer.parseInt(login[0]));
        CCSActivity.ic.setUniqueId(login[2]);
        return Integer.parseInt(login[0]);
    }

    static String md5() throws Exception {
        // BigInteger drops leading zero bytes, so "%032x" pads back to the full 32 hex digits of
        // the 128-bit digest; signum 1 keeps the value positive.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PASSWORD.getBytes())));
    }

    /** Starts an activity through its whole start-up, as the system starts it. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the manifest's launcher activity. */
    static Activity launch() throws ClassNotFoundException {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cat.aat.ccs");
        // The intent comes from the manifest's launcher entry and names the class to start.
        return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    /** Starts the screen that the given one asked for last, or returns null when it asked for none. */
    static Activity next(Activity from) throws ClassNotFoundException {
        // Robolectric hands the started intents back newest first.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        // Drain the older intents so that a later call does not start a screen that was already
        // superseded.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older requests were superseded
        }
        return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    /** Runs the main looper (where background tasks post their results) until the condition holds. */
    static void until(BooleanSupplier done) {
        // A minute is the limit; on timeout the test fails with an AssertionError instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs what background tasks posted so far; the sleep gives their threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types text into a field of the screen, as the keyboard does. */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps a view of the screen. */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idle so that whatever the click posted to the main looper has run before the caller
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog on screen with its positive button. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the screen shows, one a line. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the result has no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
