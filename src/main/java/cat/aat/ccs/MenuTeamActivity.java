/*
 * Shows the user's team (short name, local and visitante shirts, field and ball) and sends taps to
 * the screens that edit them. Each onResume starts a getMyTeam task that loads the team off the UI
 * thread into myteam, and refresh then draws it on the UI thread. Until a load succeeds, myteam
 * stays null, which is why the shirt taps check it. The short-name button sends the uppercased
 * text through an executeQuery task keyed on the current user's "users" row. Each navigation tap
 * finishes this activity before starting the next one and passes this screen's own intent along as
 * previousActivityIntent.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuTeamActivity extends CCSActivity {

    /**
     * Stays null until the first successful load. It is written by the background task and read by
     * refresh and the shirt taps.
     */
    MyTeam myteam;
    EditText TeamShortName;
    /**
     * A fresh task is made on every resume, because an AsyncTask instance can be executed only
     * once.
     */
    protected getMyTeam _getMyTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_team);

        // Keeps the soft keyboard closed when the screen opens, even though the layout holds an
        // editable field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.team));

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(MenuTeamActivity.this, MenuActivity.class);
            }
        });

        TeamShortName = (EditText) findViewById(R.id.team_short_name);
        TeamShortName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the field so a new name is typed from scratch. Losing focus
                // leaves the text as it is.
                if (hasFocus) {
                    MenuTeamActivity.this.TeamShortName.setText("");
                }
            }
        });

        LinearLayout ButtonShortNameUpdate = (LinearLayout) findViewById(R.id.team_short_name_ok);
        ButtonShortNameUpdate.setVisibility(View.VISIBLE);
        ButtonShortNameUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field falls back to "MYT", so a blank name is never sent.
                if (TeamShortName.getText().toString().equals("")) {
                    TeamShortName.setText("MYT");
                }
                // A list of column/value pairs with one pair here. For the input "abc" it is
                // ["shortname", "ABC"].
                ArrayList<ArrayList<String>> values = new ArrayList<>(Arrays.asList(
                    new ArrayList<String>(Arrays.asList(
                        "shortname",
                        TeamShortName.getText().toString().toUpperCase()
                    ))
                ));
                // Makes the field show the same uppercased text that was sent.
                TeamShortName.setText(TeamShortName.getText().toString().toUpperCase());
                // Targets table "users" where "id" equals the current user, and hands over the
                // team_short_name_updated text with the update.
                executeQuery _executeQuery = new executeQuery("users", "id", String.valueOf(user), values, getString(R.string.team_short_name_updated));
                _executeQuery.execute(MenuTeamActivity.this);
            }
        });

        LinearLayout TeamLocalShirtContainer = (LinearLayout) findViewById(R.id.TeamLocalShirtContainer);
        TeamLocalShirtContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the shared actionsDisabled flag is set.
                if (!actionsDisabled && myteam != null) {
                    Intent TeamShirtIntent = new Intent(MenuTeamActivity.this, MenuTeamShirtActivity.class);
                    // This screen is finished rather than kept underneath. Its launching intent
                    // travels with the new one as previousActivityIntent.
                    finish();
                    // Index 0 goes with the local shirt container; the visitante container below
                    // sends 1.
                    TeamShirtIntent.putExtra("shirt", 0);
                    // The loaded team is passed along, so the tap waits for a load that succeeded.
                    TeamShirtIntent.putExtra("myteam", myteam);
                    TeamShirtIntent.putExtra("previousActivityIntent", getIntent());
                    // Applies the slide-in-right / slide-out-left animation pair to this switch.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(TeamShirtIntent);
                }
            }
        });

        LinearLayout TeamVisitanteShirtContainer = (LinearLayout) findViewById(R.id.TeamVisitanteShirtContainer);
        TeamVisitanteShirtContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!actionsDisabled && myteam != null) {
                    Intent TeamShirtIntent = new Intent(MenuTeamActivity.this, MenuTeamShirtActivity.class);
                    finish();
                    TeamShirtIntent.putExtra("shirt", 1);
                    TeamShirtIntent.putExtra("myteam", myteam);
                    TeamShirtIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(TeamShirtIntent);
                }
            }
        });

        LinearLayout TeamFieldContainer = (LinearLayout) findViewById(R.id.MenuTeamField);
        TeamFieldContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No myteam check here, because nothing from the loaded team is put into this
                // intent.
                if (!actionsDisabled) {
                    Intent TeamFieldsIntent = new Intent(MenuTeamActivity.this, MenuTeamFieldsActivity.class);
                    finish();
                    TeamFieldsIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(TeamFieldsIntent);
                }
            }
        });

        LinearLayout TeamBallContainer = (LinearLayout) findViewById(R.id.MenuTeamBall);
        TeamBallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!actionsDisabled) {
                    Intent TeamBallsIntent = new Intent(MenuTeamActivity.this, MenuTeamBallsActivity.class);
                    finish();
                    TeamBallsIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(TeamBallsIntent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen reloads the team and redraws it.
        _getMyTeam = new getMyTeam();
        _getMyTeam.execute(this);
    }

    @Override
    public void refresh() {

        // Relies on myteam being set; it is only called after getMyTeam reports "1".
        TeamShortName.setText(myteam.name);

        // Each shirt draws itself into its two colour views and its number view.
        myteam.local.render(this, findViewById(R.id.TeamLocalShirtColor1), (ImageView) findViewById(R.id.TeamLocalShirtColor2), (TextView) findViewById(R.id.TeamLocalShirtNumber));
        myteam.visitante.render(this, findViewById(R.id.TeamVisitanteShirtColor1), (ImageView) findViewById(R.id.TeamVisitanteShirtColor2), (TextView) findViewById(R.id.TeamVisitanteShirtNumber));

        LinearLayout fieldIcon = (LinearLayout) findViewById(R.id.FieldIcon);
        // The drawable is looked up by name: the field's image value with "_icon" appended.
        fieldIcon.setBackgroundResource(getResources().getIdentifier(myteam.field.image + "_icon", "drawable", getPackageName()));

        TextView FieldName = (TextView) findViewById(R.id.FieldName);
        // The string name is built from the type, e.g. type 3 looks up "field_3".
        FieldName.setText(getResources().getIdentifier("field_" + String.valueOf(myteam.field.type), "string",  getPackageName()));

        TextView FieldSize = (TextView) findViewById(R.id.FieldSize);
        FieldSize.setText(String.valueOf(myteam.field.size));

        LinearLayout BallIcon = (LinearLayout) findViewById(R.id.BallIcon);
        // The ball drawable is named by the ball's image value as it is, with no suffix.
        BallIcon.setBackgroundResource(getResources().getIdentifier(myteam.ball.image, "drawable", getPackageName()));

        TextView BallSize = (TextView) findViewById(R.id.BallSize);
        BallSize.setText(String.valueOf(myteam.ball.size));

        TextView BallName = (TextView) findViewById(R.id.BallName);
        // The string name is built as "ball_" plus the type, e.g. type 7 gives "ball_7".
        BallName.setText(getResources().getIdentifier("ball_" + String.valueOf(myteam.ball.type), "string",  getPackageName()));
    }

    protected class getMyTeam extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... arg0) {
            // Starts at "-1" and becomes "1" only if the call to ic.getMyTeam() returns without an
            // IOException.
            String ret = "-1";
            try {
                myteam = ic.getMyTeam();
                ret = "1";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Turns the loading indicator on here; onPostExecute turns it off on both outcomes.
            LoadingMessage(true);
        }

        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);

            // On failure, the connection-problem message is shown and the screen keeps whatever it
            // showed before.
            if (ret == "1") refresh();
            else showMessage(getString(R.string.problem_connecting_server), false);
            LoadingMessage(false);
        }
    }

}
