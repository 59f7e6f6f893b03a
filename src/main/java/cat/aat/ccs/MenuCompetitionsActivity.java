/*
 * Shows the user's cup, league and motd state, and lets them send a cup request, sign up for the
 * league or change the motd status. Every time the screen comes to the front, onResume runs
 * getCompetitions, which fetches a Competitions object through CCSActivity.ic in the background
 * and then sets the labels, buttons and listeners from its fields. The three action tasks each
 * make one call and report either success or a connection problem with showMessage. On success
 * they call reload, so the screen is rebuilt from fresh data. Each task shows the loading message
 * before it runs and hides it when it ends.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class MenuCompetitionsActivity extends CCSActivity
{
    TextView CupLastEdition, CupTitlesCount, LeagueDivision, LeagueDivisionGroup, LeagueButtonText, MotdButtonText, CupCurrentStatus, MotdCurrentStatus;
    LinearLayout SendCupRequestButton, LeagueButton, MotdButton, LeagueButtonContainer;
    /**
     * Written by getCompetitions on its background thread and read in its onPostExecute. The
     * action tasks never update it, so it holds the state from the last load.
     */
    Competitions competitions;
    /**
     * Each of these fields holds only the latest task instance, because a new one is created every
     * time its action is started.
     */
    protected getCompetitions _getCompetitions;
    protected sendNewCupRequest _sendNewCupRequest;
    protected sendLeagueInscription _sendLeagueInscription;
    protected motdChangeStatus _motdChangeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_competitions);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.competitions));

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // The menu button opens MenuActivity through
                                              // launchActivity. This screen does not finish itself
                                              // here.
                                              launchActivity(MenuCompetitionsActivity.this, MenuActivity.class);
                                          }
                                      }
        );

        LeagueButtonText = (TextView) findViewById(R.id.LeagueButtonText);
        MotdButtonText = (TextView) findViewById(R.id.MotdButtonText);
        CupLastEdition = (TextView) findViewById(R.id.LastEdition);
        CupCurrentStatus = (TextView) findViewById(R.id.CurrentStatus);
        CupTitlesCount = (TextView) findViewById(R.id.TitlesCount);
        LeagueDivision = (TextView) findViewById(R.id.LeagueDivision);
        LeagueDivisionGroup = (TextView) findViewById(R.id.LeagueDivisionGroup);
        MotdCurrentStatus = (TextView) findViewById(R.id.MotdStatus);

        SendCupRequestButton = (LinearLayout) findViewById(R.id.CupButton);
        SendCupRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task per click, since an AsyncTask can be executed only once.
                _sendNewCupRequest = new sendNewCupRequest();
                _sendNewCupRequest.execute(MenuCompetitionsActivity.this);
            }
        });

        LeagueButtonContainer = (LinearLayout) findViewById(R.id.LeagueButtonContainer);
        // LeagueButton gets no listener here. It is given one only by getCompetitions, so it does
        // nothing until the first load has finished.
        LeagueButton = (LinearLayout) findViewById(R.id.LeagueButton);

        MotdButton = (LinearLayout) findViewById(R.id.MotdButton);
        MotdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call takes no value; the resulting subscription state is shown by the reload
                // that follows success.
                _motdChangeStatus = new motdChangeStatus();
                _motdChangeStatus.execute(MenuCompetitionsActivity.this);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading in onResume rather than onCreate also covers the first display, because
        // onResume follows onCreate. Data is fetched again each time the user returns to the
        // screen.
        reload();
    }

    @Override
    public void refresh() {

    }

    public void reload(){
        _getCompetitions = new getCompetitions();
        _getCompetitions.execute(this);
    }

    protected class getCompetitions extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            // "1" means the fetch finished without IOException. On "-1" onPostExecute leaves every
            // view as it was and only hides the loading message.
            String result = "1";
            try {
                competitions = CCSActivity.ic.getCompetitions();
                return result;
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
                // cup_titltes is shown as a plain number.
                CupTitlesCount.setText(String.valueOf(competitions.cup_titltes));

                // cup_current runs from 0 (first round) to 5 (final); for example, 3 shows
                // quarter_finals. Any other value leaves the text from the previous load or the
                // layout.
                switch(competitions.cup_current){
                    case 0:
                        CupCurrentStatus.setText(R.string.first_round);
                        break;
                    case 1:
                        CupCurrentStatus.setText(R.string.second_round);
                        break;
                    case 2:
                        CupCurrentStatus.setText(R.string.round_of_eight);
                        break;
                    case 3:
                        CupCurrentStatus.setText(R.string.quarter_finals);
                        break;
                    case 4:
                        CupCurrentStatus.setText(R.string.semifinals);
                        break;
                    case 5:
                        CupCurrentStatus.setText(R.string.final_round);
                        break;
                }

                // cup_last is shifted by one against cup_current. Here 0 means no participation, 1
                // to 6 name the round reached, and 7 is champion; for example, 4 shows
                // quarter_finals.
                switch(competitions.cup_last){
                    case 0:
                        CupLastEdition.setText(R.string.doesnt_participate);
                        break;
                    case 1:
                        CupLastEdition.setText(R.string.first_round);
                        break;
                    case 2:
                        CupLastEdition.setText(R.string.second_round);
                        break;
                    case 3:
                        CupLastEdition.setText(R.string.round_of_eight);
                        break;
                    case 4:
                        CupLastEdition.setText(R.string.quarter_finals);
                        break;
                    case 5:
                        CupLastEdition.setText(R.string.semifinals);
                        break;
                    case 6:
                        CupLastEdition.setText(R.string.final_round);
                        break;
                    case 7:
                        CupLastEdition.setText(R.string.champion);
                        break;
                }

                // cup_sent 1 (waiting for an opponent) or 2 (on going) hides the cup button, any
                // other value shows it. The status text from the switch gets the state added in
                // brackets.
                findViewById(R.id.CupButtonContainer).setVisibility(View.VISIBLE);
                if (competitions.cup_sent == 1 || competitions.cup_sent == 2) {
                    findViewById(R.id.CupButtonContainer).setVisibility(View.GONE);

                    if(competitions.cup_sent == 1)
                        CupCurrentStatus.setText(CupCurrentStatus.getText() + " (" + getString(R.string.waiting_opponent) + ")");
                    else if(competitions.cup_sent == 2)
                        CupCurrentStatus.setText(CupCurrentStatus.getText() + " (" + getString(R.string.on_going) + ")");

                }else if(competitions.cup_current > 0){
                    // Reached when no request is pending and the cup is past its first round. For
                    // example, cup_current 2 gives "round of eight (start pending)", and the
                    // button text becomes start_next_round.
                    CupCurrentStatus.setText(CupCurrentStatus.getText() + " (" + getString(R.string.start_pending) + ")");
                    TextView CupButtonText = (TextView) findViewById(R.id.CupButtonText);
                    CupButtonText.setText(R.string.start_next_round);
                }else{
                    // cup_current of 0 or less replaces the round name with start_pending alone.
                    CupCurrentStatus.setText(R.string.start_pending);
                }

                // While league_status is 0, the league button sends an inscription. If league is
                // non-zero, this listener is replaced further down.
                if (competitions.league_status == 0){
                    LeagueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _sendLeagueInscription = new sendLeagueInscription();
                            _sendLeagueInscription.execute(MenuCompetitionsActivity.this);
                        }
                    });
                }

                // Signed up but with no league yet. The button container is emptied and replaced
                // by a waiting-list label, so the league button is no longer shown. Every load
                // first puts the button back, so a later state shows it again.
                LeagueButtonContainer.removeAllViews();
                LeagueButtonContainer.addView(LeagueButton);
                if (competitions.league_status == 1 && competitions.league == 0){
                    LeagueButtonContainer.removeAllViews();

                    // The label is built in code each time, because removeAllViews leaves nothing
                    // to reuse. setTextSize with a single argument uses sp units.
                    TextView tv = new TextView(MenuCompetitionsActivity.this);
                    tv.setTextColor(getResources().getColor(R.color.listWidgetBlack));
                    tv.setPadding(px(10),px(10),px(10),px(10));
                    tv.setText(R.string.on_waiting_list);
                    tv.setTextSize(16);
                    LeagueButtonContainer.addView(tv);
                }

                // A league number other than 0 hides the start information, shows division and
                // group, and points the button at the league table. This overrides the inscription
                // listener set above.
                if(competitions.league != 0){
                    findViewById(R.id.LeagueStartsInformation).setVisibility(View.GONE);
                    findViewById(R.id.LeagueInformationContainer).setVisibility(View.VISIBLE);

                    LeagueDivision.setText(Integer.toString(competitions.league_division));
                    LeagueDivisionGroup.setText(Integer.toString(competitions.league_group));
                    LeagueButtonText.setText(getString(R.string.view_league_table));

                    LeagueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchActivity(MenuCompetitionsActivity.this, MenuCompetitionsLeagueActivity.class);
                        }
                    });
                }

                // motd_status 1 means subscribed; any other value is shown as unsubscribed, with
                // the button offering to subscribe.
                if(competitions.motd_status == 1){
                    MotdButtonText.setText(getString(R.string.unsubscribe));
                    MotdCurrentStatus.setText(getString(R.string.subscribed));
                }else{
                    MotdButtonText.setText(getString(R.string.subscribe));
                    MotdCurrentStatus.setText(getString(R.string.unsubscribed));
                }
            }
            // The loading message is hidden whether or not the fetch succeeded.
            LoadingMessage(false);
        }
    }

    protected class sendNewCupRequest extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            // doInBackground returns only "1" or "-1", so the two branches in onPostExecute cover
            // every result.
            String result = "1";
            try {
                CCSActivity.ic.sendNewCupRequest();
                return result;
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

            if (result.equals("1")){
                showMessage(getString(R.string.request_send_successfully), true);
                // reload starts a new getCompetitions task, so the cup section shows the state
                // that follows the request.
                reload();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }

            LoadingMessage(false);
        }
    }

    protected class sendLeagueInscription extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            // Same pattern as the cup request: "1" after the call returns, "-1" on IOException.
            String result = "1";
            try {
                CCSActivity.ic.sendLeagueInscription();
                return result;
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

            if (result.equals("1")){
                showMessage(getString(R.string.request_send_successfully), true);
                // On success the screen reloads, so the league section can move to the
                // waiting-list label or to the league table.
                reload();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }

            LoadingMessage(false);
        }
    }

    protected class motdChangeStatus extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            // "1" is returned once the call completes without IOException; the call itself returns
            // nothing that is checked.
            String result = "1";
            try {
                CCSActivity.ic.motdChangeStatus();
                return result;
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

            if (result.equals("1")){
                showMessage(getString(R.string.request_send_successfully), true);
                // The reload rereads motd_status, which swaps the button text and the status
                // label.
                reload();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }

            LoadingMessage(false);
        }
    }
}
