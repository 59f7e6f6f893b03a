/*
 * Checks the option and chat storage of DataLayer, built fresh on the Robolectric application
 * before each test. An option label keeps only its last value. An absent label, or one stored as
 * "-1", reads back as the caller's default. A saved chat comes back with its messages in order and
 * its unread count.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private DataLayer d;

    @Before
    public void open() {
        d = new DataLayer(RuntimeEnvironment.getApplication());
    }

    @Test
    public void optionIsInsertedThenUpdatedUnderTheSameLabel() {
        d.setOption("online_username", "anna");
        d.setOption("online_username", "bernat");
        assertEquals("bernat", d.getOption("online_username", ""));
    }

    @Test
    public void missingLabelAndStoredMinusOneGiveTheDefault() {
        assertEquals("7", d.getOption("user_coins", "7"));
        d.setOption("gcm_registration_id", "-1");
        assertEquals("", d.getOption("gcm_registration_id", ""));
    }

    @Test
    public void savedChatIsReadBackWithItsMessagesAndUnreadCount() {
        // The chat is fetched under "Marta" but read back under "marta" below, so the test expects
        // the name lookup to ignore case.
        Chat chat = d.getChat("Marta");
        chat.user = "Marta";
        chat.addUnreadedMessage("hola");
        chat.addUnreadedMessage("ets aqui?");
        d.saveChat(chat);
        Chat back = d.getChat("marta");
        assertEquals(2, back.unread);
        assertEquals("ets aqui?", back.messages.get(1).message);
        // The expected 2 matches the two unread messages added to the only saved chat.
        assertEquals(2, d.getUnreadChats());
    }
}
