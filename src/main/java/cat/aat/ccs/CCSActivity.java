package cat.aat.ccs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base of every screen. Holds the logged-in user read from the options, drives Core (activity
 * count, music, chat connection), fills the shared top bar (back button, coins, badges, feed
 * ticker), shows the loading overlay and messages, and navigates through the
 * "previousActivityIntent" extra that each screen passes to the next one.
 */
public class CCSActivity extends Activity {

    /**
     * Every screen shares Core's one connection object, so a value set on it by one screen holds
     * for all of them.
     */
    static final InternetConnection ic = Core.ic;

    /** Message left for the next screen by showMessageOnNextActivity; the last call wins. */
    private static String pendingMessage;
    private static boolean pendingMessageOk;

    DataLayer d;
    /**
     * 0 means nobody is logged in; checkUser counts only ids above 0 as a logged-in user.
     */
    public int user = 0;
    public String username = "";
    public String unique_id = "";
    public boolean actionsDisabled = false;
    protected SwipeRefreshLayout swipeLayout;

    private boolean goBackEnabled = false;
    /**
     * Created while the activity is being built on the main thread, so hideMessages runs there and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    private Runnable hideMessages = new Runnable() {
        @Override
        public void run() {
            showView(R.id.ok_message_container, false);
            showView(R.id.error_message_container, false);
        }
    };

    protected Core getCore() {
        return (Core) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // d must be set before readUser, which reads the stored options through it.
        d = getCore().d;
        readUser();
        try {
            // The app's own version code; if the lookup fails, no version is set here.
            ic.setVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Balanced by onStop. When one screen opens another, the new one starts before the old one
        // stops, so the count does not fall to zero in between.
        getCore().updateActivities(1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getCore().updateActivities(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the music and the top bar are touched, so Core already holds the current
        // user.
        checkUser();
        getCore().startMusic();

        getCore().SelectTopBarMessage((TextView) findViewById(R.id.topbar_message));
        refreshMenuNotifications();
        // The message is static, so whichever screen resumes next shows it once and then clears
        // it.
        if (pendingMessage != null) {
            showMessage(pendingMessage, pendingMessageOk);
            pendingMessage = null;
        }
    }

    private void readUser() {
        try {
            // A stored id that is not a number counts as logged out.
            user = Integer.parseInt(d.getOption("online_user_id", "0"));
        } catch (NumberFormatException e) {
            user = 0;
        }
        username = d.getOption("online_username", "");
        unique_id = d.getOption("online_hash", "");
    }

    /**
     * Reloads the stored user and, when one is logged in, hands it to Core and the connection and
     * makes sure the chat is connected. Touches no views, so it may run before setContentView.
     */
    public boolean checkUser() {
        readUser();
        if (user > 0) {
            Core core = getCore();
            core.user = user;
            core.username = username;
            core.unique_id = unique_id;
            core.setUser(user);
            core.setUniqueId(unique_id);
            // A connection whose login failed (e.g. made before the name was known) is dropped, so
            // the next check connects again with the right name.
            if (!core.chatActionAlive && core.connection != null && core.connection.isConnected() && !core.connection.isAuthenticated()) {
                // Only the dropping happens now; the reconnect is left to a later check.
                core.beDisconnected();
            } else {
                core.CheckChatConnection();
            }
        }
        // Views are never touched here, so the answer is valid even before the layout exists.
        return user > 0;
    }

    /**
     * Sends a visitor who is not logged in to the login screen.
     */
    public boolean checkUserRedirect(Activity a) {
        if (!checkUser()) {
            // Opens the login screen and finishes the caller, so the caller should stop its own
            // setup when false is returned.
            a.startActivity(new Intent(a, MenuLoginActivity.class));
            a.finish();
            return false;
        }
        return true;
    }

    // Navigation

    public void launchActivity(Activity from, Class<?> to) {
        launchActivity(from, to, false);
    }

    /**
     * Finishes the current screen and opens another. A forward step passes the current intent as
     * "previousActivityIntent" so the next screen can go back; a back step (back = true) passes
     * nothing and slides the other way.
     */
    public void launchActivity(Activity from, Class<?> to, boolean back) {
        Intent i = new Intent(from, to);
        if (!back) {
            // Copied so that removing the extra does not change the intent of the current screen.
            Intent previous = new Intent(from.getIntent());
            // A screen without a way back needs no chain of earlier screens.
            if (!goBackEnabled) previous.removeExtra("previousActivityIntent");
            // Each stored intent carries its own "previousActivityIntent", so the chain grows one
            // level for every forward step taken while going back is enabled.
            i.putExtra("previousActivityIntent", previous);
        }
        from.finish();
        // overridePendingTransition has to follow startActivity or finish directly to take effect.
        from.startActivity(i);
        if (back) {
            from.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            from.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Opens a screen on top of the current one, which stays alive; going back just finishes it.
     */
    public void launchActivityOverrideBack(Activity from, Class<?> to) {
        // The caller is not finished, so the system Back key returns to it without any stored
        // intent.
        from.startActivity(new Intent(from, to));
        from.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Shows the top bar back button and makes the Back key go back the same way.
     */
    public void activateGoBack() {
        // Set even when the layout has no back button, so the Back key still uses goBack.
        goBackEnabled = true;
        View back = findViewById(R.id.topbar_button_back);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    /**
     * Returns to the screen stored in "previousActivityIntent"; without one, to the screen below
     * or, if there is none, to the matches list.
     */
    public void goBack() {
        Intent previous = getIntent().getParcelableExtra("previousActivityIntent");
        // Read before finish. A root screen without a stored intent would otherwise leave the task
        // empty.
        boolean root = isTaskRoot();
        finish();
        if (previous != null) {
            startActivity(previous);
        } else if (root) {
            startActivity(new Intent(this, MenuMatchesActivity.class));
        }
        // Slides from the left, like a back step in launchActivity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (goBackEnabled) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Exits the game: stops the music, leaves the chat and closes every screen.
     */
    public void finishCCS() {
        getCore().stopMusic();
        getCore().beDisconnected();
        // Closes every screen of this task that shares the app's affinity, not just this one.
        finishAffinity();
    }

    // Feedback

    public void LoadingMessage(boolean show) {
        // Screens can read actionsDisabled to ignore input while the overlay is up. Hiding the
        // overlay also stops a pull-to-refresh spinner.
        actionsDisabled = show;
        showView(R.id.loading_message, show);
        if (!show && swipeLayout != null) swipeLayout.setRefreshing(false);
    }

    /**
     * Shows msg in the green (ok) or red box for a few seconds; a Toast where the layout has none.
     */
    public void showMessage(String msg, boolean ok) {
        TextView text = (TextView) findViewById(ok ? R.id.ok_message : R.id.error_message);
        // Both the text and its container must exist; if either is missing, a Toast is shown.
        if (text == null || findViewById(ok ? R.id.ok_message_container : R.id.error_message_container) == null) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }
        text.setText(msg);
        // Hides the other box so that only one message shows at a time.
        showView(ok ? R.id.error_message_container : R.id.ok_message_container, false);
        showView(ok ? R.id.ok_message_container : R.id.error_message_container, true);
        // Cancels the pending hide so that each new message gets its full 3 s. The hide clears
        // both boxes.
        mHandler.removeCallbacks(hideMessages);
        mHandler.postDelayed(hideMessages, 3000);
    }

    public void showMessageOnNextActivity(String msg, boolean ok) {
        // Static and overwritten, so only the last call before the next resume is shown. It is
        // never shown on the calling screen.
        pendingMessage = msg;
        pendingMessageOk = ok;
    }

    private void showView(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Top bar data

    /**
     * Reads coins and validation state from the server, stores them as "user_coins" and
     * "user_validated" and shows them. May be called from any thread.
     */
    public void refreshCoins() {
        // AsyncTask.execute has to be called on the UI thread, so the call is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new getCoins().execute(CCSActivity.this);
            }
        });
    }

    /**
     * An IOException leaves the stored values and the top bar unchanged. A null field is neither
     * stored nor shown.
     */
    protected class getCoins extends AsyncTask<Context, Integer, String[]> {

        @Override
        protected String[] doInBackground(Context... params) {
            try {
                String coins = ic.getCoins();
                String validated = ic.getValidated();
                // Stored so that other screens, such as the chat, can check validation without a
                // request.
                if (coins != null) d.setOption("user_coins", coins);
                if (validated != null) d.setOption("user_validated", validated);
                return new String[] {coins, validated};
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (result == null) return;
            if (result[0] != null) {
                setText(R.id.topbar_coins, result[0]);
                setText(R.id.menu_text_online_coins, result[0]);
            }
            // Only "0" shows the validation notice; any other value hides it.
            if (result[1] != null) showView(R.id.validation_message, result[1].equals("0"));
        }
    }

    private void setText(int id, String text) {
        TextView v = (TextView) findViewById(id);
        if (v != null) v.setText(text);
    }

    /**
     * Shows the counters left by the push service and the unread chats as badges: their total on
     * the top bar and one per entry on the main menu.
     */
    public void refreshMenuNotifications() {
        // Counters that cannot be parsed count as 0, through count().
        int matches = count("notifications_matches") + count("notifications_movements");
        int requests = count("notifications_requests");
        int transfers = count("notifications_offers") + count("notifications_transfer");
        int retirements = count("notifications_retirements");
        int chats = d.getUnreadChats();
        setBadge(R.id.topbar_notifications, matches + requests + transfers + retirements + chats);
        setBadge(R.id.menu_notifications_matches, matches);
        setBadge(R.id.menu_notifications_requests, requests);
        setBadge(R.id.menu_notifications_transfers, transfers);
        setBadge(R.id.menu_notifications_retirements, retirements);
        setBadge(R.id.menu_notifications_chats, chats);
    }

    private int count(String label) {
        try {
            return Integer.parseInt(d.getOption(label, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setBadge(int id, int count) {
        TextView v = (TextView) findViewById(id);
        if (v != null) {
            v.setText(String.valueOf(count));
            // A badge with 0, or a negative count, is hidden.
            v.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // Chat

    public XMPPTCPConnection getChatConnection() {
        return getCore().connection;
    }

    public MultiUserChat getOnlineRoom() {
        return getCore().onlineRoom;
    }

    public MultiUserChat getConnectedRoom() {
        return getCore().connectedRoom;
    }

    public void accessFeed(ListView lv) {
        getCore().accessFeed(this, lv);
    }

    public void exitFeed() {
        getCore().exitFeed();
    }

    // Server updates

    public void executeQuery(String table, String field, String value, ArrayList<ArrayList<String>> values, String okMessage) {
        // A new task every call, because an AsyncTask can run only once.
        new executeQuery(table, field, value, values, okMessage).execute(this);
    }

    /**
     * Updates the columns in values (pairs of name and value) of the table rows where field equals
     * value, then shows okMessage.
     */
    protected class executeQuery extends AsyncTask<Context, Integer, String> {
        String table, field, value, okMessage;
        ArrayList<ArrayList<String>> values;

        executeQuery(String table, String field, String value, ArrayList<ArrayList<String>> values, String okMessage) {
            this.table = table;
            this.field = field;
            this.value = value;
            this.values = values;
            this.okMessage = okMessage;
        }

        @Override
        protected String doInBackground(Context... params) {
            try {
                return ic.executeQuery(table, field, value, values);
            } catch (IOException e) {
                e.printStackTrace();
                // "-1" sends an IO failure to the same error message as any other reply that is
                // not "1".
                return "-1";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the overlay is up while it runs.
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LoadingMessage(false);
            // Only "1" counts as success; a null result also ends up in the error branch.
            if ("1".equals(result)) {
                showMessage(okMessage, true);
            } else {
                showMessage(getString(R.string.problem_connecting_server), false);
            }
        }
    }

    // Overridables and sizes

    /** Redraws the screen; called by the selectors after a change. */
    public void refresh() {
    }

    /** Called by a field selector after a field is picked. */
    public void updateField() {
    }

    /** Scale applied to every design size by px(). */
    public double getRatio() {
        // Default for screens without their own scale; subclasses override it.
        return 1.0;
    }

    /**
     * Converts a design size into pixels, as MenuSelector.px does.
     */
    public int px(double v) {
        double r = getRatio();
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Averages the x and y scaling. Each is rounded, then the sum is halved with integer
        // division. E.g. r 1, v 10, xdpi 240, ydpi 256 gives 15 and 16, then 31 / 2 = 15.
        return (int) ((Math.round(r * v * m.xdpi / DisplayMetrics.DENSITY_DEFAULT) + Math.round(r * v * m.ydpi / DisplayMetrics.DENSITY_DEFAULT)) / 2);
    }
}
