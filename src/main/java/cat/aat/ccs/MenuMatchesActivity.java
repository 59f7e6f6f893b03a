/*
 * Shows the signed-in user's matches, and lets the user refresh them, delete one, or clear
 * finished ones. Resuming, tapping the update button and pulling to refresh each start a
 * getMatches task. On success that task swaps in the new list and calls RefreshMatchesList, which
 * recounts the title badges, toggles the clear button and rebuilds the adapter. The deleteMatch
 * and clearMatches tasks each call the server and, when it answers "1", start a fresh getMatches
 * instead of redrawing themselves. The list, matchesPending and matches_finisheds are shared
 * state, written only by RefreshMatchesList and getMatches.onPostExecute on the UI thread.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MenuMatchesActivity extends CCSActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Number of matches waiting for this user to act, recomputed from zero on each list refresh
     * and shown in the red title counter.
     */
    int matchesPending = 0;
    TextView TopBarTitleCount;
    TextView TopBarTitleCountRed;
    protected clearMatches _clearMatches;
    protected deleteMatch _deleteMatch;
    protected getMatches _getMatches;
    private ListView listview;
    private ArrayList<Match> matches = new ArrayList();
    private LinearLayout ButtonClearFinishedMatches;
    /**
     * True when at least one match in the current list is finished, which makes the clear button
     * visible.
     */
    public boolean matches_finisheds;

    /**
     * Deletes one match by id, taken from the constructor, then reloads the list.
     */
    protected class deleteMatch extends AsyncTask<Context, Integer, String> {
        int match_id;

        deleteMatch(int id) {
            this.match_id = id;
        }

        /**
         * Returns the server's reply string as is; an IOException becomes "-1" so onPostExecute
         * takes the failure path.
         */
        protected String doInBackground(Context... ctxs) {
            try {
                return CCSActivity.ic.deleteMatch(this.match_id);
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        /**
         * On "1" the loading indicator is left on, because the follow-up getMatches turns it off
         * in its own onPostExecute. Any other reply only hides the indicator and shows no message.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("1")) {
                showMessage(MenuMatchesActivity.this.getString(R.string.match_deleted_successfully), true);
                MenuMatchesActivity.this._getMatches = new getMatches();
                MenuMatchesActivity.this._getMatches.execute(MenuMatchesActivity.this);
                return;
            }
            LoadingMessage(false);
        }
    }

    /**
     * Started from the confirmation dialog behind the clear button; it follows the same reply
     * handling and reload flow as deleteMatch, with no match id.
     */
    protected class clearMatches extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... ctxs) {
            try {
                return CCSActivity.ic.clearMatches();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("1")) {
                showMessage(MenuMatchesActivity.this.getString(R.string.match_deleted_successfully), true);
                MenuMatchesActivity.this._getMatches = new getMatches();
                MenuMatchesActivity.this._getMatches.execute(MenuMatchesActivity.this);
                return;
            }
            LoadingMessage(false);
        }
    }

    /**
     * Fetches the list on the background thread and puts it in the matches field in
     * onPostExecute, so overlapping fetches each draw their own list. On failure the old list
     * stays and the UI is not redrawn.
     */
    protected class getMatches extends AsyncTask<Context, Integer, String> {
        /**
         * Filled on the background thread and read only after doInBackground returned "1"; on
         * failure it stays null and is never used.
         */
        ArrayList<Match> fetched;

        protected String doInBackground(Context... ctxs) {
            try {
                this.fetched = CCSActivity.ic.getMatches();
                return "1";
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("1")) {
                MenuMatchesActivity.this.matches = this.fetched;
                MenuMatchesActivity.this.RefreshMatchesList();
            }
            LoadingMessage(false);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Users who fail checkUser are sent to the login screen and this activity is finished.
        if (!checkUser()) {
            Intent Login = new Intent(this, MenuLoginActivity.class);
            finish();
            startActivity(Login);
        }
        setContentView(R.layout.activity_menu_matches);
        this.listview = (ListView) findViewById(R.id.ActivityMenuMatchesList);
        this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh only when the list is scrolled to the very top.
        this.listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            // With no child views, enable stays false and pull-to-refresh is off. Example: first
            // visible position 0 but child top at -12 px gives false; position 0 with top 0 gives
            // true.
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean topOfFirstItemVisible = true;
                boolean enable = false;
                if (!(MenuMatchesActivity.this.listview == null || MenuMatchesActivity.this.listview.getChildCount() <= 0)) {
                    boolean firstItemVisible;
                    if (MenuMatchesActivity.this.listview.getFirstVisiblePosition() == 0) {
                        firstItemVisible = true;
                    } else {
                        firstItemVisible = false;
                    }
                    if (MenuMatchesActivity.this.listview.getChildAt(0).getTop() != 0) {
                        topOfFirstItemVisible = false;
                    }
                    if (firstItemVisible && topOfFirstItemVisible) {
                        enable = true;
                    } else {
                        enable = false;
                    }
                }
                MenuMatchesActivity.this.swipeLayout.setEnabled(enable);
            }
        });
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.matches));
        this.TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);
        this.TopBarTitleCountRed = (TextView) findViewById(R.id.topbar_title_count_red);
        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuMatchesActivity.this.launchActivity(MenuMatchesActivity.this, MenuActivity.class);
            }
        });
        ImageView ButtonUpdateMatches = (ImageView) findViewById(R.id.topbar_button_update);
        ButtonUpdateMatches.setVisibility(View.VISIBLE);
        // Manual reload; it runs the same fetch path as onResume and onRefresh.
        ButtonUpdateMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuMatchesActivity.this._getMatches = new getMatches();
                MenuMatchesActivity.this._getMatches.execute(MenuMatchesActivity.this);
            }
        });
        LinearLayout ButtonNewMatchRequest = (LinearLayout) findViewById(R.id.topbar_button_plus);
        ButtonNewMatchRequest.setVisibility(View.VISIBLE);
        ButtonNewMatchRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuMatchesActivity.this.launchActivity(MenuMatchesActivity.this, MenuMatchesRequestNewActivity.class);
            }
        });
        this.ButtonClearFinishedMatches = (LinearLayout) findViewById(R.id.topbar_button_clear_matches);
        this.ButtonClearFinishedMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The "no" button has a null listener, so it only dismisses the dialog; "yes"
                // starts clearMatches.
                new AlertDialog.Builder(MenuMatchesActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.clear_matches).setMessage(MenuMatchesActivity.this.getString(R.string.are_you_sure)).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuMatchesActivity.this._clearMatches = new clearMatches();
                        MenuMatchesActivity.this._clearMatches.execute(MenuMatchesActivity.this);
                    }
                }).show();
            }
        });
    }

    /**
     * Called by the swipe gesture; the spinner is set before the fetch starts.
     */
    public void onRefresh() {
        this.swipeLayout.setRefreshing(true);
        this._getMatches = new getMatches();
        this._getMatches.execute(this);
    }

    /**
     * Reloads on every return to the foreground, so changes made on other screens show up here.
     */
    public void onResume() {
        super.onResume();
        this._getMatches = new getMatches();
        this._getMatches.execute(this);
    }

    private void RefreshMatchesList() {
        // Beyond redrawing, this clears all of the app's status-bar notifications and resets both
        // stored notification counters to "0" before refreshing coins and the menu badges.
        System.gc();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        this.d.setOption("notifications_matches", "0");
        this.d.setOption("notifications_movements", "0");
        refreshCoins();
        refreshMenuNotifications();
        this.matches_finisheds = false;
        this.matchesPending = 0;
        // Count matches waiting on this user and detect finished ones.
        Iterator<Match> iterator = this.matches.iterator();
        // Branches are tested in order and the first match wins. Pending movements count as
        // waiting even if the score is over. A reached goal limit or status 2 marks the match
        // finished. A pending lineup counts only when it is this user's side. Otherwise the match
        // counts when turn 1 belongs to the local user or turn 2 to the visitor. Example: no
        // pending movements, local_goals 3 and goal_limit 3 give "finished", even if it is the
        // user's turn.
        while (iterator.hasNext()) {
            Match match = iterator.next();
            if (match.pending_movements > 0) {
                this.matchesPending++;
            } else if (match.local_goals >= match.goal_limit || match.visitante_goals >= match.goal_limit) {
                this.matches_finisheds = true;
            } else if (match.status == 2) {
                this.matches_finisheds = true;
            } else if (match.lineup_local_pending || match.lineup_visitante_pending) {
                if ((match.lineup_local_pending && match.id_local == this.user) || (match.lineup_visitante_pending && match.id_visitante == this.user)) {
                    this.matchesPending++;
                }
            } else if (!((match.current_turn == 1 && match.id_local == this.user) || (match.current_turn == 2 && match.id_visitante == this.user))) {
            } else {
                this.matchesPending++;
            }
        }
        ((Core) getApplication()).beOnline();
        // The entry is appended after the loop, so it never affects the counts. Example: 4 fetched
        // matches become 5 entries and the title shows "4".
        if (this.matches.size() > 0) {
            // Extra empty entry appended to the list; not counted in the title.
            this.matches.add(new Match());
            this.TopBarTitleCount.setText(String.valueOf(this.matches.size() - 1));
        } else {
            // An empty list shows "0" and wires the start-new-match widget. That widget finishes
            // this screen and passes its intent along as previousActivityIntent.
            this.TopBarTitleCount.setText(String.valueOf(this.matches.size()));
            findViewById(R.id.StartNewMatchWidget).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent NewRequestIntent = new Intent(MenuMatchesActivity.this, MenuMatchesRequestNewActivity.class);
                    MenuMatchesActivity.this.finish();
                    NewRequestIntent.putExtra("previousActivityIntent", MenuMatchesActivity.this.getIntent());
                    MenuMatchesActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    MenuMatchesActivity.this.startActivity(NewRequestIntent);
                }
            });
        }
        // A new adapter is built on every refresh around the current list, and the view jumps back
        // to the first row.
        setListAdapter();
        this.listview.setSelection(0);
        if (this.matches_finisheds) {
            this.ButtonClearFinishedMatches.setVisibility(View.VISIBLE);
        } else {
            this.ButtonClearFinishedMatches.setVisibility(View.GONE);
        }
        // The plain count gets a colon before the red number. Example: 4 matches with 2 waiting
        // read "4:" then a red "2".
        if (this.matchesPending > 0) {
            this.TopBarTitleCount.setText(this.TopBarTitleCount.getText() + ":");
            this.TopBarTitleCountRed.setText(String.valueOf(this.matchesPending));
            this.TopBarTitleCountRed.setVisibility(View.VISIBLE);
        } else {
            this.TopBarTitleCountRed.setVisibility(View.GONE);
        }
        findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
    }

    private void setListAdapter() {
        this.listview.setAdapter(new MatchAdapter(this, this.matches));
        this.listview.setEmptyView(findViewById(R.id.empty_list));
    }

    /**
     * Public entry point that starts a deleteMatch task for the given id.
     */
    public void deleteMatch(int match_id) {
        this._deleteMatch = new deleteMatch(match_id);
        this._deleteMatch.execute(this);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // finishCCS runs after the default back handling.
        finishCCS();
    }
}
