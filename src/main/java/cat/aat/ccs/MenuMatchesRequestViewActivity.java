/*
 * Shows a received match request (opponent, goal limit, coins and, when request.lineup is set,
 * starting and reserve lineup pickers) and lets the user accept or reject it. onCreate reads the
 * "id" and serialized "request" extras and builds the UI. onResume then runs getLineups, which
 * fills the shared lineups list in the background, renders both selectors and preselects the
 * defaults stored through d. The OK and KO buttons run sendMatchRequestResponse with accepted set
 * to true or false. That task stores the chosen lineups as the new defaults, sends the answer
 * through ic, and on success moves to the matches screen or the requests screen.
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

public class MenuMatchesRequestViewActivity extends CCSActivity {
    /**
     * Its lineup flag decides whether the two selectors are created; when it is false they stay
     * null, and refresh, onResume and the response task all depend on that flag or a null check.
     */
    MatchRequest request;

    protected getLineups _getLineups;
    private sendMatchRequestResponse _sendMatchRequestResponse;

    /**
     * Replaced as a whole on the background thread of getLineups, then read on the UI thread in
     * onPostExecute and refresh.
     */
    private ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();

    /**
     * Both selectors stay null unless request.lineup is true.
     */
    MenuSelectorArrows StartingLineupSelector;
    MenuSelectorArrows ReserveLineupSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_match_request_view);

        // getExtras() must not be null here; a missing "id" gives 0, the Bundle default for
        // getInt.
        final int id = getIntent().getExtras().getInt("id");
        request = (MatchRequest) getIntent().getExtras().getSerializable("request");

        activateGoBack();

        LinearLayout TopBarButtonOk = (LinearLayout) findViewById(R.id.topbar_button_ok);
        TopBarButtonOk.setVisibility(View.VISIBLE);
        TopBarButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on every tap, because an AsyncTask instance can be executed
                // only once.
                _sendMatchRequestResponse = new sendMatchRequestResponse(id, true);
                _sendMatchRequestResponse.execute(MenuMatchesRequestViewActivity.this);
            }
        });

        LinearLayout TopBarButtonKo = (LinearLayout) findViewById(R.id.topbar_button_ko);
        TopBarButtonKo.setVisibility(View.VISIBLE);
        TopBarButtonKo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendMatchRequestResponse = new sendMatchRequestResponse(id, false);
                _sendMatchRequestResponse.execute(MenuMatchesRequestViewActivity.this);
            }
        });

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.new_request_response));

        TextView OponentsName = (TextView) findViewById(R.id.MatchRequestOponent);
        // The opponent is worked out from the request relative to the current user, and the same
        // call supplies the profile link below.
        OponentsName.setText(request.getOponentUsername(user));
        OponentsName.setPaintFlags(OponentsName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        OponentsName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!actionsDisabled) {
                    Intent UserProfileIntent = new Intent(MenuMatchesRequestViewActivity.this, MenuUserProfileActivity.class);
                    // Finishes before starting the profile screen and passes this screen's intent
                    // along as "previousActivityIntent".
                    finish();
                    UserProfileIntent.putExtra("username", request.getOponentUsername(user));
                    UserProfileIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(UserProfileIntent);
                }
            }
        });

        TextView GoalLimit = (TextView) findViewById(R.id.MatchRequestGoals);
        GoalLimit.setText(String.valueOf(request.goal_limit));

        // A coin stake of zero or less hides the whole coins row instead of showing 0.
        if (request.coins > 0) {
            TextView Coins = (TextView) findViewById(R.id.MatchRequestCoins);
            Coins.setText(String.valueOf(request.coins));
        } else {
            findViewById(R.id.MatchRequestCoinsContainer).setVisibility(View.GONE);
        }

        if (request.lineup) {
            StartingLineupSelector = new MenuSelectorArrows(getString(R.string.starting_lineup), this, (LinearLayout) findViewById(R.id.MenuMatchesStartingLineup), false);
            StartingLineupSelector.type = 4;
            // Shown when there are no lineups to pick from.
            StartingLineupSelector.emptyValue = getString(R.string.lineups_empty_starting);

            ReserveLineupSelector = new MenuSelectorArrows(getString(R.string.reserve_lineup), this, (LinearLayout) findViewById(R.id.MenuMatchesReserveLineup), false);
            ReserveLineupSelector.type = 4;
            ReserveLineupSelector.emptyValue = getString(R.string.lineups_empty);
            ReserveLineupSelector.noneValue = getString(R.string.no_reserves);
            // Lets the reserve picker hold a "none" choice, labelled by noneValue.
            ReserveLineupSelector.noneAllowed = true;
        } else {
            findViewById(R.id.MatchLineupsBox).setVisibility(View.GONE);
        }

        // At this point lineups is still empty, so the selectors render empty until getLineups
        // finishes after onResume.
        refresh();
    }

    @Override
	public void onResume() {
		super.onResume();
		// Lineups are loaded again each time the screen resumes, not only on creation.
		if (this.request.lineup) {
			_getLineups = new getLineups();
	        _getLineups.execute(this);
		}
	}

    @Override
    public void refresh(){
        if (request.lineup) {
            StartingLineupSelector.renderLineups(lineups);
            ReserveLineupSelector.renderLineups(lineups, StartingLineupSelector);
        }
    }

    /**
     * Returns "1" when the lineups were fetched and "-1" when ic threw an IOException; the loading
     * message covers the whole fetch.
     */
    protected class getLineups extends AsyncTask<Context, Integer, String>  {
        protected String doInBackground(Context... c){
            String resultCode;
            try {
                lineups = ic.getMyTeamLineups();
                resultCode = "1";
            } catch (IOException e) {
                e.printStackTrace();
                resultCode = "-1";
            }
            return resultCode;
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

                // Preselects the stored default by position. For example, if the stored
                // default_starting_lineup is "7" and the selector holds ids 3, 7 and 9,
                // currentIndex becomes 1; if no id matches, currentIndex keeps its rendered value.
                int index = 0;
                // Searches the selector's own list, not this.lineups, so the index matches what
                // that selector holds.
                for (MyTeamLineup lineup : StartingLineupSelector.lineups) {
                    if (lineup.id == Integer.parseInt(d.getOption("default_starting_lineup","-1"))) {
						StartingLineupSelector.currentIndex = index;
                    }
                    index++;
                }
                index = 0;
                for (MyTeamLineup lineup : ReserveLineupSelector.lineups) {
                    if (lineup.id == Integer.parseInt(d.getOption("default_reserve_lineup","-1"))) {
						ReserveLineupSelector.currentIndex = index;
                    }
                    index++;
                }
                // Renders again so that the selectors show the new currentIndex values.
                refresh();
            } else {
                showMessage(getString(R.string.problem_connecting_server), false);
            }
            LoadingMessage(false);
        }
    }

    /**
     * Sends the accept or reject answer for request id, together with whichever lineups are
     * selected.
     */
    protected class sendMatchRequestResponse extends AsyncTask<Context, Integer, String>  {
        int id;
        boolean status;

        sendMatchRequestResponse(int matchId, Boolean accepted) {
            id = matchId;
            status = accepted;
        }

        protected String doInBackground(Context... c){
            MyTeamLineup Lineup1 = null;
            MyTeamLineup Lineup2 = null;

            String resultCode;
            try {
				// A currentIndex of -1, or a missing selector, sends a null lineup and leaves the
				// stored default unchanged; otherwise the choice becomes the default that
				// getLineups preselects next time.
				if (StartingLineupSelector != null  && StartingLineupSelector.currentIndex != -1) {
                    Lineup1 = StartingLineupSelector.lineups.get(StartingLineupSelector.currentIndex);
					d.setOption("default_starting_lineup", String.valueOf(StartingLineupSelector.lineups.get(StartingLineupSelector.currentIndex).id));
				}
				if (ReserveLineupSelector != null && ReserveLineupSelector.currentIndex != -1) {
                    Lineup2 = ReserveLineupSelector.lineups.get(ReserveLineupSelector.currentIndex);
					d.setOption("default_reserve_lineup", String.valueOf(ReserveLineupSelector.lineups.get(ReserveLineupSelector.currentIndex).id));
				}

                // The server's result code string is passed straight to onPostExecute; an
                // IOException maps to "-1".
                resultCode = ic.sendMatchRequestResponse(id, status, Lineup1, Lineup2);
            } catch (IOException e) {
                e.printStackTrace();
                resultCode = "-1";
            }
            return resultCode;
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
            LoadingMessage(false);
            // "1" opens the next screen, "-6" and "-1" (an IOException) show their error; any other
            // code just removes the loading message.
            if (result.equals("1")) {
                // The answer decides where to go: acceptance opens the matches list and rejection
                // returns to the requests list. In both cases this screen is finished and the
                // message is carried over to the next one.
                if (status) {
                    showMessageOnNextActivity(getString(R.string.match_created), true);
                    Intent IntentToExecute = new Intent(MenuMatchesRequestViewActivity.this, MenuMatchesActivity.class);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    startActivity(IntentToExecute);
                } else {
                    showMessageOnNextActivity(getString(R.string.match_rejected), true);
                    Intent IntentToExecute = new Intent(MenuMatchesRequestViewActivity.this, MenuMatchesRequestsActivity.class);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    startActivity(IntentToExecute);
                }
            } else if (result.equals("-6")) {
                showMessage(getString(R.string.not_enough_coins), false);
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }
        }
    }
}
