/*
 * Shows the team's saved lineups as a list of cards, each with up to five player slots. On every
 * resume a background task fetches the lineups and the team from the shared `ic` connection and
 * stores them in the fields `lineups` and `myteam`. On success `refresh()` rebuilds every card
 * from those fields on the UI thread. Tapping a card closes this screen and opens
 * `MenuLineupActivity` with that lineup. The plus button opens the same screen without a lineup.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MenuLineupsActivity extends CCSActivity {
	/**
	 * Container that `refresh()` empties and refills, one card per lineup plus an empty-state
	 * message when there are none.
	 */
	private LinearLayout ActivityLineupsList;

	/**
	 * Set by the background task; `refresh()` reads its `local` colors, and `refresh()` is only
	 * called after the task has stored it.
	 */
	private MyTeam myteam;
	/**
	 * Replaced as a whole by the list the background task fetches; it starts empty until the first
	 * fetch succeeds.
	 */
	private ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();

	TextView TopBarTitleCount;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        checkUserRedirect(this);
        
        setContentView(R.layout.activity_menu_lineups);
		
		ActivityLineupsList = (LinearLayout) findViewById(R.id.ActivityLineupsList);

		// setup title
		TextView TopBarTitle = (TextView)findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.lineups));
		
		this.TopBarTitleCount = (TextView)findViewById(R.id.topbar_title_count);
		
		// setup menu button
		ImageView ButtonMenu = (ImageView)findViewById(R.id.topbar_button_menu);
		ButtonMenu.setVisibility(View.VISIBLE);
		ButtonMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(MenuLineupsActivity.this, MenuActivity.class);
			}
		});

		// setup new lineup button
		LinearLayout ButtonNewLineup = (LinearLayout)findViewById(R.id.topbar_button_plus);
		ButtonNewLineup.setVisibility(View.VISIBLE);
		ButtonNewLineup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(MenuLineupsActivity.this, MenuLineupActivity.class);
			}
		});
	}
	
	@Override
	public void onResume() {
        super.onResume();
        
		// load lineups from server
		_getLineups = new getLineups();
		// Loading here rather than in `onCreate` rebuilds the list each time the screen comes back
		// to the front; a new task object is needed each time because an `AsyncTask` instance can
		// execute only once.
		_getLineups.execute(MenuLineupsActivity.this);
    }
	
	/**
	 * refresh lineups
	 */
	@Override
	public void refresh() {
		ActivityLineupsList.removeAllViews();
		// One decimal with thousands grouping, e.g. a size of 185 divided by 10 gives "18.5".
		DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
		
		// These six views only hold values until a slot's real views are looked up below; they are
		// never added to any layout.
		View LineupPlayerColor1 = new View(this);
		ImageView LineupPlayerColor2 = new ImageView(this);
		TextView LineupPlayerNumber = new TextView(this);
		TextView LineupPlayerName = new TextView(this);
		TextView LineupPlayerStats = new TextView(this);
		ImageView player_mask = new ImageView(this);
		
		LinearLayout.LayoutParams LineupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin, converted by `px`, keeps consecutive cards apart.
		LineupParams.setMargins(0, 0, 0, px(20.0));
		
		for (final MyTeamLineup lineup : this.lineups) {

			// Inflated without a parent, so the card gets its size from `LineupParams` when it is
			// added to the list.
			View Lineup = LayoutInflater.from(this).inflate(R.layout.activity_menu_lineup_render, null);
			
			TextView lineupName = (TextView)Lineup.findViewById(R.id.lineup_name);
			lineupName.setText(lineup.name);
			lineupName.setVisibility(View.VISIBLE);
			
			Lineup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While the inherited `actionsDisabled` flag is set, taps on a card do
					// nothing.
					if (!actionsDisabled) {
						
						Intent LineupIntent = new Intent(MenuLineupsActivity.this, MenuLineupActivity.class);
						// This screen is finished before the editor starts, so its own intent is
						// passed along as `previousActivityIntent`; the lineup extra requires
						// `MyTeamLineup` to be serializable or parcelable.
						finish();
						LineupIntent.putExtra("lineup", lineup);
						LineupIntent.putExtra("previousActivityIntent", getIntent());

						MenuLineupsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						startActivity(LineupIntent);
						
					}
				}
			});

			for (MyTeamPlayer player : lineup.players) {
				
				// Color discs measure `player.size * 2 - 10` before conversion, e.g. size 30 gives
				// 50, while the mask at `maskParams` doubles the converted size, making the discs
				// slightly smaller than the mask.
				RelativeLayout.LayoutParams playerColorsParams = new RelativeLayout.LayoutParams(px(player.size * 2 - 10), px(player.size * 2 - 10));
				playerColorsParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				
				// The player's position in the list, 0 to 4, picks which of the five slots in the
				// card receives its views; only slot 1 gets the goalkeeper mask image.
				if (lineup.players.indexOf(player) == 0) {
					LinearLayout LineupPlayer1 = (LinearLayout)Lineup.findViewById(R.id.lineup_player1);
					
					ImageView PlayerMask = (ImageView)LineupPlayer1.findViewById(R.id.player_mask);
					PlayerMask.setImageResource(R.drawable.cap_gk_mask_preview);
					
					LineupPlayerColor1 = LineupPlayer1.findViewById(R.id.player_color1);					
					LineupPlayerColor2 = (ImageView)LineupPlayer1.findViewById(R.id.player_color2);
					LineupPlayerNumber = (TextView)LineupPlayer1.findViewById(R.id.player_number);
					player_mask = (ImageView)LineupPlayer1.findViewById(R.id.player_mask);
					LineupPlayerName = (TextView)Lineup.findViewById(R.id.lineup_player1_name);
					LineupPlayerStats = (TextView)Lineup.findViewById(R.id.lineup_player1_stats);
				}
				if (lineup.players.indexOf(player) == 1) {
					LinearLayout LineupPlayer2 = (LinearLayout)Lineup.findViewById(R.id.lineup_player2);
					LineupPlayerColor1 = LineupPlayer2.findViewById(R.id.player_color1);					
					LineupPlayerColor2 = (ImageView)LineupPlayer2.findViewById(R.id.player_color2);
					LineupPlayerNumber = (TextView)LineupPlayer2.findViewById(R.id.player_number);
					player_mask = (ImageView)LineupPlayer2.findViewById(R.id.player_mask);
					LineupPlayerName = (TextView)Lineup.findViewById(R.id.lineup_player2_name);
					LineupPlayerStats = (TextView)Lineup.findViewById(R.id.lineup_player2_stats);
				}
				if (lineup.players.indexOf(player) == 2) {
					LinearLayout LineupPlayer3 = (LinearLayout)Lineup.findViewById(R.id.lineup_player3);
					LineupPlayerColor1 = LineupPlayer3.findViewById(R.id.player_color1);					
					LineupPlayerColor2 = (ImageView)LineupPlayer3.findViewById(R.id.player_color2);
					LineupPlayerNumber = (TextView)LineupPlayer3.findViewById(R.id.player_number);
					player_mask = (ImageView)LineupPlayer3.findViewById(R.id.player_mask);
					LineupPlayerName = (TextView)Lineup.findViewById(R.id.lineup_player3_name);
					LineupPlayerStats = (TextView)Lineup.findViewById(R.id.lineup_player3_stats);
				}
				if (lineup.players.indexOf(player) == 3) {
					LinearLayout LineupPlayer4 = (LinearLayout)Lineup.findViewById(R.id.lineup_player4);
					LineupPlayerColor1 = LineupPlayer4.findViewById(R.id.player_color1);					
					LineupPlayerColor2 = (ImageView)LineupPlayer4.findViewById(R.id.player_color2);
					LineupPlayerNumber = (TextView)LineupPlayer4.findViewById(R.id.player_number);
					player_mask = (ImageView)LineupPlayer4.findViewById(R.id.player_mask);
					LineupPlayerName = (TextView)Lineup.findViewById(R.id.lineup_player4_name);
					LineupPlayerStats = (TextView)Lineup.findViewById(R.id.lineup_player4_stats);
				}
				if (lineup.players.indexOf(player) == 4) {
					LinearLayout LineupPlayer5 = (LinearLayout)Lineup.findViewById(R.id.lineup_player5);
					LineupPlayerColor1 = LineupPlayer5.findViewById(R.id.player_color1);					
					LineupPlayerColor2 = (ImageView)LineupPlayer5.findViewById(R.id.player_color2);
					LineupPlayerNumber = (TextView)LineupPlayer5.findViewById(R.id.player_number);
					player_mask = (ImageView)LineupPlayer5.findViewById(R.id.player_mask);
					LineupPlayerName = (TextView)Lineup.findViewById(R.id.lineup_player5_name);
					LineupPlayerStats = (TextView)Lineup.findViewById(R.id.lineup_player5_stats);
				}

				RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(px(player.size) * 2,	px(player.size) * 2);
				maskParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				
				player_mask.setLayoutParams(maskParams);
				LineupPlayerNumber.setText(String.valueOf(player.number));
				LineupPlayerName.setText(player.name);
				// Joins size/10, weight, strength and possession with dashes, e.g. size 185,
				// weight 80, strength 7, posesion 6 gives "18.5-80-7-6".
				LineupPlayerStats.setText(String.valueOf(oneDigit.format((double)player.size / 10) + "-" + player.weight + "-" + player.strength + "-" + player.posesion));
				LineupPlayerColor1.setLayoutParams(playerColorsParams);
				LineupPlayerColor2.setLayoutParams(playerColorsParams);
				// `Color.parseColor` throws `IllegalArgumentException` if `colorNumber` is not a
				// color string it accepts.
				LineupPlayerNumber.setTextColor(Color.parseColor(this.myteam.local.colorNumber));
				
				// Runs after the slot's views have been sized above, handing both color views and
				// the number to the local team's `render`.
				this.myteam.local.render(this, LineupPlayerColor1, LineupPlayerColor2, LineupPlayerNumber);
				
			}
				
			ActivityLineupsList.addView(Lineup, LineupParams);
		}
		
		// With no lineups a centered message replaces the cards and the count badge is hidden.
		if (this.lineups.size() == 0) {
			TextView NoLineupsFound = new TextView(this);
			NoLineupsFound.setText(getString(R.string.no_lineups_found));
			NoLineupsFound.setGravity(Gravity.CENTER);
			
			LinearLayout.LayoutParams NoLineupsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			NoLineupsLayoutParams.setMargins(px(10.0), px(10.0), px(10.0), px(10.0));

			ActivityLineupsList.addView(NoLineupsFound, NoLineupsLayoutParams);
			this.findViewById(R.id.topbar_title_count_container).setVisibility(View.GONE);
		}
		else {
			this.TopBarTitleCount.setText(String.valueOf(this.lineups.size()));
			this.findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
		}
		
	}
	

	protected getLineups _getLineups;
	/**
	 * Returns a status rather than data: the results are written straight into the activity's
	 * fields. `doInBackground` returns "1" on success or "-1" on `IOException`.
	 */
	protected class getLineups extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {

			String success = "0";

			try {

				// Runs off the UI thread; if this call succeeds but `getMyTeam` throws, `lineups`
				// has already been replaced while the task reports "-1".
				lineups = CCSActivity.ic.getMyTeamLineups();				
				myteam = CCSActivity.ic.getMyTeam();
				
				success = "1";
			}
			catch (IOException e) {
				success = "-1";
				e.printStackTrace();
			}
			
			return success;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the fetch starts; it is hidden again in `onPostExecute`
			// whatever the result.
			MenuLineupsActivity.this.LoadingMessage(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On failure the existing views stay on screen and only an error message is shown.
			if (result == "1") {
				refresh();
			} else {
				showMessage(getString(R.string.problem_connecting_server), false);
			}
			
			MenuLineupsActivity.this.LoadingMessage(false);
		}
	}	
	
}
