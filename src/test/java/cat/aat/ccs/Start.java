package cat.aat.ccs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start in its host: the game server stand-in, then the launcher activity under
 * Robolectric, printing what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.up();
        Activity screen = Host.launch();
        Activity next = Host.next(screen);
        // Host.next is null when the launcher starts nothing. A visitor is sent on to the login
        // screen.
        if (next != null) {
            screen = next;
        }
        Host.until(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + Host.screen(screen));
    }
}
