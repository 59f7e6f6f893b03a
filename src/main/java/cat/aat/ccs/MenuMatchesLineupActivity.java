/*
 * Lets the user pick a starting and a reserve lineup for one match, which arrives as the
 * serialized "match" extra. On each resume, getLineups fetches the user's team lineups, renders
 * them into two arrow selectors and preselects the stored default lineups. The OK button sends the
 * current selections through sendMatchLineups, marking whether the user is the local side. On
 * success this screen returns to MenuMatchesActivity with a message; on failure it stays and shows
 * a connection error.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Manage Lineups.
 */
public class MenuMatchesLineupActivity extends CCSActivity{
    /**
     * Both selectors use type 4. Only the reserve selector allows a "none" choice, with its own
     * label for it.
     */
    MenuSelectorArrows StartingLineupSelector, ReserveLineupSelector;
    /**
     * Replaced as a whole by getLineups on a successful fetch; it keeps its old value when the
     * fetch fails.
     */
    private ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();
    protected getLineups _getLineups;
    private sendMatchLineups _sendMatchLineups;
    /**
     * Supplies the match id sent to the server and decides which side, local or visitor, the
     * lineups are for.
     */
    Match match;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        
        // Inflate correct activity.
        setContentView(R.layout.activity_menu_matches_lineup);
        
        getIntent().getExtras().getInt("id");
        this.match = (Match)getIntent().getExtras().getSerializable("match");
        
        // Go Back.
        activateGoBack();
        
        // Add OK button in Topbar.
        LinearLayout TopBarButtonOk = (LinearLayout) findViewById(R.id.topbar_button_ok);
        TopBarButtonOk.setVisibility(View.VISIBLE);
        TopBarButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The local flag is true when this user is the match's local player, and false for
                // the visiting side.
                MenuMatchesLineupActivity.this._sendMatchLineups = new sendMatchLineups(match.id, (match.id_local == user));
                MenuMatchesLineupActivity.this._sendMatchLineups.execute(MenuMatchesLineupActivity.this);
            }
        });
        
        // Top bar title.
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.match_your_lineup));
        
        // Oponent's name text.
        TextView OponentsName = (TextView) findViewById(R.id.MatchRequestOponent);
        OponentsName.setText(match.getOponentUsername(user));
        OponentsName.setPaintFlags(OponentsName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        OponentsName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The profile opens only while actionsDisabled is false; opening it finishes this
                // screen and passes its intent as previousActivityIntent.
                if (!actionsDisabled) {
                    Intent UserProfileIntent = new Intent(MenuMatchesLineupActivity.this, MenuUserProfileActivity.class);
                    finish();
                    UserProfileIntent.putExtra("username", match.getOponentUsername(user));
                    UserProfileIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(UserProfileIntent);
                }
            }
        });
        
        // Inject the lineup selectors.
        StartingLineupSelector = new MenuSelectorArrows(getString(R.string.starting_lineup), this, (LinearLayout)findViewById(R.id.MenuMatchesStartingLineup), false);
        StartingLineupSelector.type = 4;
        StartingLineupSelector.emptyValue = getString(R.string.lineups_empty_starting);
        
        ReserveLineupSelector = new MenuSelectorArrows(getString(R.string.reserve_lineup), this, (LinearLayout)findViewById(R.id.MenuMatchesReserveLineup), false);
        ReserveLineupSelector.type = 4;
        ReserveLineupSelector.emptyValue = getString(R.string.lineups_empty);
        ReserveLineupSelector.noneValue = getString(R.string.no_reserves);
        ReserveLineupSelector.noneAllowed = true;
        
        // Runs before any fetch, so both selectors first render the empty list and show their
        // empty texts until onResume's fetch finishes.
        refresh();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Lineups are fetched again on every resume, which also resets both selections to the
        // stored defaults.
        _getLineups = new getLineups();
        _getLineups.execute(this);
    }
    
    /**
     * Refresh view.
     * 
     */
    @Override
    public void refresh() {
        // Inject the myTeam lineup objects in the selectors.
        StartingLineupSelector.renderLineups(lineups);
        // The reserve selector is rendered with the starting selector passed in, so it always
        // comes after it.
        ReserveLineupSelector.renderLineups(lineups, StartingLineupSelector);
    }
    
    /**
     * Get myTeam Lineups from server. 
     * 
     */
    protected class getLineups extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... urls) {
            try {
                lineups = ic.getMyTeamLineups();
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
            if (result == "1") {
                
                StartingLineupSelector.renderLineups(lineups);
                ReserveLineupSelector.renderLineups(lineups, StartingLineupSelector);
                
                // Set current starting lineup.
                int i = 0;
                // When no default is stored, the option reads "-1". If several lineups share the
                // id, the last one wins. Example: ids [5, 9, 12] with a stored default of "9" give
                // currentIndex 1.
                for (MyTeamLineup lineup : StartingLineupSelector.lineups) {
                    if (lineup.id == Integer.parseInt(d.getOption("default_starting_lineup", "-1"))) {
                        StartingLineupSelector.currentIndex = i;
                    }
                    i++;
                }
                
                // Set current reserve lineup.
                i = 0;
                for (MyTeamLineup lineup : ReserveLineupSelector.lineups) {
                    if (lineup.id == Integer.parseInt(d.getOption("default_reserve_lineup", "-1"))) {
                        ReserveLineupSelector.currentIndex = i;
                    }
                    i++;
                }
                
                // Redraws both selectors so the new current indexes show.
                refresh();
            }
            LoadingMessage(false);
        }
    }
    
    /**
     * Send the chosen lineups to the server.
     * 
     */
    protected class sendMatchLineups extends AsyncTask<Context, Integer, String> {
        int id;
        boolean local;
        
        sendMatchLineups(int id, boolean local) {
            this.id = id;
            this.local = local;
        }
        
        protected String doInBackground(Context... urls) {
            try {
                MyTeamLineup Lineup1 = null, Lineup2 = null;
                // A currentIndex of -1 means nothing is selected, and that lineup is sent as null,
                // such as "no reserves".
                if (StartingLineupSelector.currentIndex != -1) Lineup1 = StartingLineupSelector.lineups.get(StartingLineupSelector.currentIndex);
                if (ReserveLineupSelector.currentIndex != -1) Lineup2 = ReserveLineupSelector.lineups.get(ReserveLineupSelector.currentIndex);
                return ic.sendMatchLineups(this.id, this.local, Lineup1, Lineup2);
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
            // The loading indicator is hidden before the reply is checked, so it also goes away on
            // failure.
            LoadingMessage(false);
            if (result.equals("1")) {
                // The message is queued for the next screen because this activity finishes right
                // away.
                showMessageOnNextActivity(getString(R.string.lineup_saved), true);
                Intent IntentToExecute = new Intent(MenuMatchesLineupActivity.this, MenuMatchesActivity.class);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                startActivity(IntentToExecute);
            } else {
                // Every reply other than "1", including "-1" from an IOException, keeps the user
                // here with the current selections.
                showMessage(getString(R.string.problem_connecting_server), false);
            }
        }
    }
}
