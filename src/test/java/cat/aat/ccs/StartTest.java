/*
 * Checks where the launcher sends a user. With no stored login it finishes and starts the login
 * screen. After Host.account it is itself the matches list, and once that list has loaded it shows
 * a count of 0 and the matches title.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void up() throws Exception {
        Host.up();
    }

    @Test
    public void launcherSendsAVisitorToTheLoginScreen() throws Exception {
        Activity launcher = Host.launch();
        assertTrue(launcher.isFinishing());
        assertEquals(MenuLoginActivity.class, Host.next(launcher).getClass());
    }

    @Test
    public void launcherShowsTheMatchesListToAStoredLogin() throws Exception {
        Host.account("starter");
        Activity launcher = Host.launch();
        assertEquals(MenuMatchesActivity.class, launcher.getClass());
        // The count container only becomes visible after the list loads, so the count is read
        // after that.
        Host.until(() -> launcher.findViewById(R.id.topbar_title_count_container).getVisibility() == View.VISIBLE);
        assertEquals("0", ((TextView) launcher.findViewById(R.id.topbar_title_count)).getText().toString());
        assertTrue(Host.screen(launcher).contains(launcher.getString(R.string.matches)));
    }
}
