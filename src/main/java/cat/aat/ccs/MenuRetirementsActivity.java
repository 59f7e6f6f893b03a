/*
 * Lists the retired players returned by getMyTeamRetiredPlayers. Opening the screen clears the
 * stored retirement notification count. Every onResume starts a getRetiredPlayers task that loads
 * the players and the team on a background thread. On success, refresh rebuilds the list, shows
 * the count and updates the menu notifications.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Menu Retired Players.
 *
 */
public class MenuRetirementsActivity extends CCSActivity {
    // Create variables
	private ListView listview;
	private ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
	protected getRetiredPlayers _getPlayers;
	private MyTeam myteam;

	TextView TopBarTitleCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Require authentication
		checkUserRedirect(this);
		setContentView(R.layout.activity_menu_retirements);
		
		// Reset retirement notifications
		d.setOption("notifications_retirements", "0");
		
		listview = (ListView) findViewById(R.id.ActivitySquadList);
		
		TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.retirements));
		
		TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);
		
		ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
		ButtonMenu.setVisibility(View.VISIBLE);
		ButtonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchActivity(MenuRetirementsActivity.this, MenuActivity.class);
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Get Players
		_getPlayers = new getRetiredPlayers();
		// Loading in onResume rather than onCreate reloads the list each time the screen returns
		// to the foreground.
		_getPlayers.execute(this);
	}

	@Override
	public void refresh() {
		setListAdapter();
		listview.setSelection(0);
		// The count badge is only shown when there is at least one player. With none, the empty
		// view set in setListAdapter appears instead.
		if(players.size() > 0) {
			TopBarTitleCount.setText(String.valueOf(players.size()));
			findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
		}
		refreshMenuNotifications();
	}
	
	private void setListAdapter() {
		// myteam must already be loaded here. refresh only runs after the task has fetched both
		// players and myteam.
		MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, players, myteam.local);
		listview.setAdapter(adapter);
        listview.setEmptyView(findViewById(R.id.empty_list));
	}
	
	// Get players 
	protected class getRetiredPlayers extends AsyncTask<Context, Integer, String> {
		 
		@Override
		protected String doInBackground(Context... param) {
			String status;
			
			try {
				// If the players call throws, myteam is not fetched and the error path runs
				// instead of refresh.
				players = ic.getMyTeamRetiredPlayers();
				myteam = ic.getMyTeam();
				status = "1";
			} catch (IOException e) {
				e.printStackTrace();
				status = "-1";
			}
            return status;
		}
		
		protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
			LoadingMessage(true);
	    }

	    @Override
	    protected void onPostExecute(String result){
	        super.onPostExecute(result);
	        // Any failure shows a connection message and leaves the previous list in place. The
	        // loading message is hidden in both cases.
	        if(result == "1") {
	        	refresh();
	        } else {
	        	showMessage(getString(R.string.problem_connecting_server), false);
	        }
	        LoadingMessage(false);
	    }
	}

}
