/*
 * Edits a five-slot lineup in which slot 0 takes a goalkeeper and slots 1 to 4 take field players;
 * the user taps a slot and then a player in the squad list. onCreate wires the slot and top-bar
 * handlers, and takes an existing lineup from the intent extra "lineup" or starts one with five
 * placeholders. onResume fetches the squad and team on a background task, and when that task
 * succeeds it calls refresh, which redraws the slots and rebuilds the list. The field
 * currentPosition holds the selected slot and is shared by the slot handlers, the list handler and
 * refreshLineup. Saving, deleting and switching training mode each run their own AsyncTask, which
 * reports back through string codes such as "1" for success and "-1" for an I/O failure.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MenuLineupActivity extends CCSActivity {
    /**
     * The squad as last fetched by getPlayers; it is replaced on every resume, and refresh
     * recomputes the enabled flag on each entry.
     */
    private ArrayList<MyTeamPlayer> players  = new ArrayList<MyTeamPlayer>();
    /**
     * Null until the first fetch completes; setListAdapter dereferences it directly, while
     * refreshLineup checks it first.
     */
    private MyTeam myteam;
    /**
     * The lineup being edited. Its players list is the five slots in order, with index 0 the
     * goalkeeper, and an id of 0 marks a lineup not yet saved.
     */
    private MyTeamLineup lineup = new MyTeamLineup();
    /**
     * The value -1 means no slot is selected; 0 to 4 index into lineup.players and the matching
     * LineupPlayer view.
     */
    private int currentPosition = -1;

    /**
     * Each tap creates a fresh task object because an AsyncTask instance can be executed only
     * once.
     */
    private uploadLineup _uploadLineup;
    private removeLineup _removeLineup;
    private setTrainingLineup _setTrainingLineup;
    private ListView listview;
    EditText LineupName;
    LinearLayout LineupPlayer1;
    LinearLayout LineupPlayer2;
    LinearLayout LineupPlayer3;
    LinearLayout LineupPlayer4;
    LinearLayout LineupPlayer5;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        checkUserRedirect(this);
		
		setContentView(R.layout.activity_menu_lineup);
		
        listview = (ListView) findViewById(R.id.ActivitySquadList);
        ((TextView) findViewById(R.id.topbar_title)).setText(R.string.lineup);
        activateGoBack();

        LinearLayout TopBarButtonOk = (LinearLayout) findViewById(R.id.topbar_button_ok);
        TopBarButtonOk.setVisibility(View.VISIBLE);
        // Save always starts the upload; the check that every slot is filled happens inside
        // uploadLineup, not here.
        TopBarButtonOk.setOnClickListener(new OnClickListener() {public void onClick(View v) {
            MenuLineupActivity.this._uploadLineup = new uploadLineup();
            MenuLineupActivity.this._uploadLineup.execute(MenuLineupActivity.this);
        }});

	    LineupPlayer1 = (LinearLayout) findViewById(R.id.lineup_player1);
	    ((ImageView) LineupPlayer1.findViewById(R.id.player_mask)).setImageResource(R.drawable.cap_gk_mask_preview);
	    LineupPlayer1.setOnClickListener(new OnClickListener() {public void onClick(View v) {
	        // Each slot handler toggles the selection: tapping the selected slot again sets -1,
	        // and tapping another slot moves the selection there. Taps are ignored while
	        // actionsDisabled is set.
	        if (!MenuLineupActivity.this.actionsDisabled) {
	            if (currentPosition != 0) { currentPosition = 0; } else { currentPosition = -1; }
                refreshLineup();
	        }
	    }});

        LineupPlayer2 = (LinearLayout) findViewById(R.id.lineup_player2);
        LineupPlayer2.setOnClickListener(new OnClickListener() {public void onClick(View v) {
            if (!MenuLineupActivity.this.actionsDisabled) {
                if (currentPosition != 1) { currentPosition = 1; } else { currentPosition = -1; }
                refreshLineup();
            }
        }});

        LineupPlayer3 = (LinearLayout) findViewById(R.id.lineup_player3);
        LineupPlayer3.setOnClickListener(new OnClickListener() {public void onClick(View v) {
            if (!MenuLineupActivity.this.actionsDisabled) {
                if (currentPosition != 2) { currentPosition = 2; } else { currentPosition = -1; }
                refreshLineup();
            }
        }});

        LineupPlayer4 = (LinearLayout) findViewById(R.id.lineup_player4);
        LineupPlayer4.setOnClickListener(new OnClickListener() {public void onClick(View v) {
            if (!MenuLineupActivity.this.actionsDisabled) {
                if (currentPosition != 3) { currentPosition = 3; } else { currentPosition = -1; }
                refreshLineup();
            }
        }});

        LineupPlayer5 = (LinearLayout) findViewById(R.id.lineup_player5);
        LineupPlayer5.setOnClickListener(new OnClickListener() {public void onClick(View v) {
            if (!MenuLineupActivity.this.actionsDisabled) {
                if (currentPosition != 4) { currentPosition = 4; } else { currentPosition = -1; }
                refreshLineup();
            }
        }});

        LineupName = (EditText) findViewById(R.id.lineup_name);
        // Focusing the name field empties it for a new lineup only; a name loaded from an existing
        // lineup stays.
        LineupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && lineup.id == 0) { LineupName.setText(""); }
        }});

        // A new lineup gets five placeholder players so that get(0) to get(4) in refresh and
        // uploadLineup stay in range; those methods treat a slot whose id is 0 as empty.
        MyTeamLineup currentLineup = (MyTeamLineup) getIntent().getSerializableExtra("lineup");
        if (currentLineup == null) {
            lineup = new MyTeamLineup();
            lineup.players.add(new MyTeamPlayer());
            lineup.players.add(new MyTeamPlayer());
            lineup.players.add(new MyTeamPlayer());
            lineup.players.add(new MyTeamPlayer());
            lineup.players.add(new MyTeamPlayer());
        } else {
            lineup = currentLineup;
            LineupName.setText(lineup.name);

            // The delete button and the training buttons exist only for a lineup passed in the
            // intent; delete asks for confirmation, and "No" just closes the dialog.
            LinearLayout TopBarButtonKo = (LinearLayout) findViewById(R.id.topbar_button_ko);
            TopBarButtonKo.setVisibility(View.VISIBLE);
            TopBarButtonKo.setOnClickListener(new OnClickListener() {public void onClick(View v) {
                new AlertDialog.Builder(MenuLineupActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_lineup)
                        .setMessage(getString(R.string.are_you_sure))
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                            MenuLineupActivity.this._removeLineup = new removeLineup();
                            MenuLineupActivity.this._removeLineup.execute(MenuLineupActivity.this);
                        }})
                        .show();
            }});

            final LinearLayout TopBarButtonCono1 = (LinearLayout) findViewById(R.id.topbar_button_cono_1);
            final LinearLayout TopBarButtonCono2 = (LinearLayout) findViewById(R.id.topbar_button_cono_2);
            // Only the training button for the mode the lineup is not already in is shown. Tapping
            // it swaps which button is visible and sets lineup.training before the server answers,
            // so a failed request still leaves the screen showing the new mode. Both buttons get
            // their listener, since a swap can show either one.
            if (lineup.training != 1) {
                TopBarButtonCono1.setVisibility(View.VISIBLE);
            }
            TopBarButtonCono1.setOnClickListener(new OnClickListener() {public void onClick(View v) {
                TopBarButtonCono1.setVisibility(View.GONE);
                TopBarButtonCono2.setVisibility(View.VISIBLE);
                MenuLineupActivity.this.lineup.training = 1;
                MenuLineupActivity.this._setTrainingLineup = new setTrainingLineup();
                MenuLineupActivity.this._setTrainingLineup.execute(MenuLineupActivity.this);
            }});
            if (lineup.training != 2) {
                TopBarButtonCono2.setVisibility(View.VISIBLE);
            }
            TopBarButtonCono2.setOnClickListener(new OnClickListener() {public void onClick(View v) {
                TopBarButtonCono1.setVisibility(View.VISIBLE);
                TopBarButtonCono2.setVisibility(View.GONE);
                MenuLineupActivity.this.lineup.training = 2;
                MenuLineupActivity.this._setTrainingLineup = new setTrainingLineup();
                MenuLineupActivity.this._setTrainingLineup.execute(MenuLineupActivity.this);
            }});
        }
	}

    protected getPlayers _getPlayers;
 
    @Override
    public void onResume() {
        super.onResume();
        // Refetched on every resume so the squad and team come from the server each time, while
        // lineup is not refetched and unsaved slot choices survive.
        this._getPlayers = new getPlayers();
        this._getPlayers.execute(this);
    }

    /**
     * Redraws the slots, then disables every squad player whose id equals the id in any of the
     * five slots, so one player cannot fill two slots. For example, with slots holding ids 7, 12,
     * 0, 0 and 0, players 7 and 12 are disabled and the rest are enabled.
     */
    public void refresh() {
        refreshLineup();

        for (MyTeamPlayer player : players) {
            if (lineup.players.get(0).id == player.id || lineup.players.get(1).id == player.id || lineup.players.get(2).id == player.id || lineup.players.get(3).id == player.id || lineup.players.get(4).id == player.id) {
                player.enabled = false;
            } else {
                player.enabled = true;
            }
        }
        // A new adapter is built on every refresh so that the changed enabled flags show, and the
        // list scrolls back to the top.
        setListAdapter();
        listview.setSelection(0);
    }

    /**
     * Called only from refresh, after getPlayers has set myteam; myteam.local is passed to the
     * adapter for drawing.
     */
    private void setListAdapter() {
        MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, players, myteam.local);
            adapter.arrows = false;
            adapter.lineups = true;
            adapter.action = false;
        listview.setAdapter(adapter);
        listview.setEmptyView(findViewById(R.id.empty_list));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list tap does nothing unless a slot is selected.
                if (!MenuLineupActivity.this.actionsDisabled && currentPosition != -1) {
                    // A player is placed only if enabled and of the matching type: "GK" for slot
                    // 0, "PL" for slots 1 to 4. For example, with slot 0 selected, tapping a "PL"
                    // player assigns nothing, but the selection is still cleared below.
                    if (players.get(position).enabled && ((players.get(position).type.equals("GK") && currentPosition == 0) || (players.get(position).type.equals("PL") && currentPosition > 0))) {
                        // The player previously in that slot is dropped, and the next refresh
                        // enables him again in the list.
                        lineup.players.set(currentPosition, players.get(position));
                    }
                    currentPosition = -1;
                    refresh();
                }
            }
        });
    }

    /**
     * The selected slot gets the tinted background and every other slot gets the plain one; then
     * each filled slot is drawn with its player's number, name, stats, sizes and team colours.
     */
    public void refreshLineup() {
        if (currentPosition == 0) {
            LineupPlayer1.setBackgroundColor(Color.parseColor("#90df8604"));
        } else {
            LineupPlayer1.setBackgroundColor(Color.parseColor("#00000000"));
        }

        if (currentPosition == 1) {
            LineupPlayer2.setBackgroundColor(Color.parseColor("#90df8604"));
        } else {
            LineupPlayer2.setBackgroundColor(Color.parseColor("#00000000"));
        }

        if (currentPosition == 2) {
            LineupPlayer3.setBackgroundColor(Color.parseColor("#90df8604"));
        } else {
            LineupPlayer3.setBackgroundColor(Color.parseColor("#00000000"));
        }

        if (currentPosition == 3) {
            LineupPlayer4.setBackgroundColor(Color.parseColor("#90df8604"));
        } else {
            LineupPlayer4.setBackgroundColor(Color.parseColor("#00000000"));
        }

        if (currentPosition == 4) {
            LineupPlayer5.setBackgroundColor(Color.parseColor("#90df8604"));
        } else {
            LineupPlayer5.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // Shows size divided by 10 with one decimal and grouping, so a size of 185 gives "18.5".
        DecimalFormat one_digit = new DecimalFormat("#,##0.0");

        // Throwaway views so the variables are never null; each loop pass reassigns them to the
        // views of the slot being drawn.
        View LineupPlayerColor1 = new View(this);
        ImageView LineupPlayerColor2 = new ImageView(this);
        TextView LineupPlayerNumber = new TextView(this);
        TextView LineupPlayerName = new TextView(this);
        TextView LineupPlayerStats = new TextView(this);
        ImageView player_mask = new ImageView(this);

        for (MyTeamPlayer lineupPlayer : lineup.players) {
            // An empty slot is skipped, so its views keep whatever they showed before.
            if (lineupPlayer.id != 0) {
                // The colour circles scale with the player's size: a size of 30 gives px(50)
                // square.
                RelativeLayout.LayoutParams playerColorsParams = new RelativeLayout.LayoutParams(px(lineupPlayer.size * 2 - 10), px(lineupPlayer.size * 2 - 10));
                playerColorsParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // The slot is found by searching the list with indexOf, which returns the first
                // match; the enabled check in the list handler keeps one player out of two slots.
                if (lineup.players.indexOf(lineupPlayer) == 0) {
                    LineupPlayerColor1 = LineupPlayer1.findViewById(R.id.player_color1);
                    LineupPlayerColor2 = (ImageView) LineupPlayer1.findViewById(R.id.player_color2);
                    LineupPlayerNumber = (TextView) LineupPlayer1.findViewById(R.id.player_number);
                    player_mask = (ImageView) LineupPlayer1.findViewById(R.id.player_mask);
                    LineupPlayerName = (TextView) findViewById(R.id.lineup_player1_name);
                    LineupPlayerStats = (TextView) findViewById(R.id.lineup_player1_stats);
                }

                if (lineup.players.indexOf(lineupPlayer) == 1) {
                    LineupPlayerColor1 = LineupPlayer2.findViewById(R.id.player_color1);
                    LineupPlayerColor2 = (ImageView) LineupPlayer2.findViewById(R.id.player_color2);
                    LineupPlayerNumber = (TextView) LineupPlayer2.findViewById(R.id.player_number);
                    player_mask = (ImageView) LineupPlayer2.findViewById(R.id.player_mask);
                    LineupPlayerName = (TextView) findViewById(R.id.lineup_player2_name);
                    LineupPlayerStats = (TextView) findViewById(R.id.lineup_player2_stats);
                }

                if (lineup.players.indexOf(lineupPlayer) == 2) {
                    LineupPlayerColor1 = LineupPlayer3.findViewById(R.id.player_color1);
                    LineupPlayerColor2 = (ImageView) LineupPlayer3.findViewById(R.id.player_color2);
                    LineupPlayerNumber = (TextView) LineupPlayer3.findViewById(R.id.player_number);
                    player_mask = (ImageView) LineupPlayer3.findViewById(R.id.player_mask);
                    LineupPlayerName = (TextView) findViewById(R.id.lineup_player3_name);
                    LineupPlayerStats = (TextView) findViewById(R.id.lineup_player3_stats);
                }

                if (lineup.players.indexOf(lineupPlayer) == 3) {
                    LineupPlayerColor1 = LineupPlayer4.findViewById(R.id.player_color1);
                    LineupPlayerColor2 = (ImageView) LineupPlayer4.findViewById(R.id.player_color2);
                    LineupPlayerNumber = (TextView) LineupPlayer4.findViewById(R.id.player_number);
                    player_mask = (ImageView) LineupPlayer4.findViewById(R.id.player_mask);
                    LineupPlayerName = (TextView) findViewById(R.id.lineup_player4_name);
                    LineupPlayerStats = (TextView) findViewById(R.id.lineup_player4_stats);
                }

                if (lineup.players.indexOf(lineupPlayer) == 4) {
                    LineupPlayerColor1 = LineupPlayer5.findViewById(R.id.player_color1);
                    LineupPlayerColor2 = (ImageView) LineupPlayer5.findViewById(R.id.player_color2);
                    LineupPlayerNumber = (TextView) LineupPlayer5.findViewById(R.id.player_number);
                    player_mask = (ImageView) LineupPlayer5.findViewById(R.id.player_mask);
                    LineupPlayerName = (TextView) findViewById(R.id.lineup_player5_name);
                    LineupPlayerStats = (TextView) findViewById(R.id.lineup_player5_stats);
                }

                // The mask is twice px(size), so a size of 30 gives px(30) * 2 square, which is
                // larger than the colour circles.
                RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(px(lineupPlayer.size) * 2, px(lineupPlayer.size) * 2);
                maskParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                player_mask.setLayoutParams(maskParams);

                LineupPlayerNumber.setText(String.valueOf(lineupPlayer.number));
                LineupPlayerName.setText(lineupPlayer.name);
                // Joins the formatted size with weight, strength and posesion using hyphens; for
                // example, size 185, weight 80, strength 7 and posesion 6 give "18.5-80-7-6".
                LineupPlayerStats.setText(String.valueOf(one_digit.format((double)lineupPlayer.size / 10) +
                        "-" + lineupPlayer.weight + "-" + lineupPlayer.strength + "-" + lineupPlayer.posesion));

                LineupPlayerColor1.setLayoutParams(playerColorsParams);
                LineupPlayerColor2.setLayoutParams(playerColorsParams);
                // colorNumber is parsed with Color.parseColor, which throws on a string it cannot
                // read. The team's colours are drawn once the team has been fetched.
                if (myteam != null) {
                    LineupPlayerNumber.setTextColor(Color.parseColor(myteam.local.colorNumber));
                    myteam.local.render(this, LineupPlayerColor1, LineupPlayerColor2, LineupPlayerNumber);
                }
            }
        }
    }

    /**
     * Sends the lineup with the training value the click handler has already set; "1" shows a
     * confirmation, "-1" a connection error, and any other reply shows no message.
     */
    protected class setTrainingLineup extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String response;

            try {
                // An I/O failure is turned into the code "-1" so that onPostExecute can report it
                // on the UI thread.
                response = CCSActivity.ic.setTrainingLineup(lineup);
            } catch(IOException e) {
                e.printStackTrace();
                response = "-1";
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The loading message is hidden before the result is shown, whatever the reply.
            LoadingMessage(false);
            if (result.equals("1")) {
                showMessage(getString(R.string.lineup_training), true);
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }
        }
    }

    /**
     * Deletes the lineup by its id; this task is reachable only for a lineup passed in the intent,
     * whose id comes from that object.
     */
    protected class removeLineup extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String response;

            try {
                // An I/O failure becomes the code "-1".
                response = CCSActivity.ic.removeLineup(lineup.id);
            } catch(IOException e) {
                e.printStackTrace();
                response = "-1";
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LoadingMessage(false);
            if (result.equals("1")) {
                // The message is handed to the next activity because goBack closes this screen
                // right after.
                showMessageOnNextActivity(getString(R.string.lineup_removed), true);
                goBack();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            }
        }
    }

    /**
     * Saves the lineup, but only after checking locally that all five slots are filled; an
     * incomplete lineup yields "-2" without any request.
     */
    protected class uploadLineup extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String response;

            // Any slot with id 0 counts as empty.
            if (lineup.players.get(0).id == 0 || lineup.players.get(1).id == 0 || lineup.players.get(2).id == 0 || lineup.players.get(3).id == 0 || lineup.players.get(4).id == 0) {
                response = "-2";
            } else {
                // The name is copied from the field into lineup only when the lineup is about to
                // be sent, so a rejected attempt leaves lineup.name unchanged.
                lineup.name = LineupName.getText().toString();
                try {
                    // An I/O failure becomes the code "-1".
                    response = CCSActivity.ic.uploadLineup(lineup);
                } catch(IOException e) {
                    e.printStackTrace();
                    response = "-1";
                }
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LoadingMessage(false);
            // Besides the "-2" case, every reply other than "1" or "-1" shows no message.
            if (result.equals("1")) {
                showMessage(getString(R.string.lineup_saved), true);
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.problem_connecting_server), false);
            } else if (result.equals("-2")) {
                showMessage(getString(R.string.you_have_to_select_all_players_of_lineup), false);
            }
        }
    }

    /**
     * Fetches the squad and then the team. If the second call fails, players has already been
     * replaced while myteam keeps its earlier value, and the task returns "-1", so no refresh
     * runs.
     */
    protected class getPlayers extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String response;

            try {
                // Both fields are assigned on the background thread and are read on the UI thread
                // only in onPostExecute, through refresh.
                players = CCSActivity.ic.getMyTeamPlayers();
                myteam = CCSActivity.ic.getMyTeam();
                response = "1";
            } catch(IOException e) {
                e.printStackTrace();
                response = "-1";
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the slots and list are redrawn with the fetched data; otherwise a
            // connection error is shown. The loading message is hidden only after that.
            if(result == "1") { refresh(); } else { showMessage(getString(R.string.problem_connecting_server), false); }
            LoadingMessage(false);
        }
    }
}
