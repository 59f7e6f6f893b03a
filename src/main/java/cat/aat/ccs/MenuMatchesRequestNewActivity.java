/*
 * Builds a new match request: the user picks an opponent by typing a username, asks for a random
 * one, or opens the online users list, then sets goal limit, starting and reserve lineups and a
 * bet with four MenuSelectorArrows before tapping OK. getLineups loads the user's lineups on each
 * resume, restores the saved default lineups by id and redraws the selectors. sendMatchRequest
 * reads the selectors' state in the background, stores the chosen lineups and goal limit as
 * defaults in d, and maps the server's status code to a message. The randomUser flag, set by the
 * method buttons, decides whether an empty username is rejected and which message a "-5" result
 * shows.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class MenuMatchesRequestNewActivity extends CCSActivity {
	
	/**
	 * The selectors keep their own current value and index, which sendMatchRequest reads directly
	 * when the request is sent.
	 */
	MenuSelectorArrows CoinsSelector, GoalLimitSelector; 
    MenuSelectorArrows StartingLineupSelector, ReserveLineupSelector; 
    
	protected MenuMatchesRequestNewActivity.getLineups _getLineups;

	private sendMatchRequest _sendMatchRequest;
	private ArrayList<MyTeamLineup> lineups = new ArrayList<MyTeamLineup>();
	
    LinearLayout CreateMatcMethodRandom, CreateMatcMethodUsername, CreateMatcMethodOnline;
	/**
	 * True after the random button is pressed; a random request sends an empty username to the
	 * server.
	 */
	boolean randomUser = false;
  	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
    	super.onCreate(savedInstanceState);
        checkUserRedirect(this);

		setContentView(R.layout.activity_menu_matches_new);
		
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.new_request));
		
		activateGoBack();
		
		final EditText visiting_username = (EditText) findViewById(R.id.menu_matches_new_request_username);

        final LinearLayout TopBarButtonOk = (LinearLayout) findViewById(R.id.topbar_button_ok);
		TopBarButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	_sendMatchRequest = new sendMatchRequest(visiting_username.getText().toString());
		    	_sendMatchRequest.execute(MenuMatchesRequestNewActivity.this);
			}
		});
		
		
		// A non-empty "username" extra skips the method chooser and opens the options with the
		// name filled in; randomUser stays false, so the request is sent to that user.
		String opponent = getIntent().getStringExtra("username");		
		if ((opponent != null)&&(!opponent.equals(""))){
			visiting_username.setText(opponent);
			TopBarButtonOk.setVisibility(View.VISIBLE);
			findViewById(R.id.CreateMatcMethod).setVisibility(View.GONE);
			findViewById(R.id.CreateMatchOptions).setVisibility(View.VISIBLE);
			findViewById(R.id.ActivityMenuMatchRequestOpponent).setVisibility(View.VISIBLE);
			findViewById(R.id.random_user_message).setVisibility(View.GONE);
		} 

        CreateMatcMethodRandom = (LinearLayout) findViewById(R.id.CreateMatcMethodRandom);
        CreateMatcMethodUsername = (LinearLayout) findViewById(R.id.CreateMatcMethodUsername);
        CreateMatcMethodOnline = (LinearLayout) findViewById(R.id.CreateMatcMethodOnline);
        
        // Random mode hides the opponent field, shows the random-user message and reveals the OK
        // button.
        CreateMatcMethodRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TopBarButtonOk.setVisibility(View.VISIBLE);
				findViewById(R.id.CreateMatcMethod).setVisibility(View.GONE);
				findViewById(R.id.CreateMatchOptions).setVisibility(View.VISIBLE);
				findViewById(R.id.ActivityMenuMatchRequestOpponent).setVisibility(View.GONE);
				findViewById(R.id.random_user_message).setVisibility(View.VISIBLE);
				randomUser = true;
			}
		});
        
        CreateMatcMethodUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TopBarButtonOk.setVisibility(View.VISIBLE);
				findViewById(R.id.CreateMatcMethod).setVisibility(View.GONE);
				findViewById(R.id.CreateMatchOptions).setVisibility(View.VISIBLE);
				findViewById(R.id.ActivityMenuMatchRequestOpponent).setVisibility(View.VISIBLE);
				findViewById(R.id.random_user_message).setVisibility(View.GONE);				
				randomUser = false;
			}
		});
        
        CreateMatcMethodOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivityOverrideBack(MenuMatchesRequestNewActivity.this, MenuMatchesRequestNewOnlineUsersActivity.class);
			}
		});	
		
		// The goal limit ranges from min 1 to limit 9 and starts at the saved default, or 3 when
		// none is stored.
		GoalLimitSelector = new MenuSelectorArrows(getString(R.string.goal_limit), this, (LinearLayout) findViewById(R.id.MenuMatchesNewGoalLimit), false);
		GoalLimitSelector.type = 1;
		GoalLimitSelector.min = 1;
        GoalLimitSelector.value = Integer.parseInt(d.getOption("default_goal_limit", "3"));
		GoalLimitSelector.limit = 9;	
		
		StartingLineupSelector = new MenuSelectorArrows(getString(R.string.starting_lineup), this, (LinearLayout) findViewById(R.id.MenuMatchesStartingLineup), false);
		StartingLineupSelector.type = 4;
		StartingLineupSelector.emptyValue = getString(R.string.lineups_empty_starting);

		// The reserve selector may be set to "none", and is rendered against the starting selector
		// in refresh.
		ReserveLineupSelector = new MenuSelectorArrows(getString(R.string.reserve_lineup), this, (LinearLayout) findViewById(R.id.MenuMatchesReserveLineup), false);
		ReserveLineupSelector.type = 4;
		ReserveLineupSelector.emptyValue = getString(R.string.lineups_empty);
		ReserveLineupSelector.noneValue = getString(R.string.no_reserves);
		ReserveLineupSelector.noneAllowed = true;
		
		CoinsSelector = new MenuSelectorArrows(getString(R.string.bet), this, (LinearLayout) findViewById(R.id.MenuMatchesNewBet), false);		
		CoinsSelector.emptyValue = getString(R.string.no);
		CoinsSelector.type = 2;
		// The bet's upper bound is the coin count stored in d, or 0 when none is stored.
		CoinsSelector.limit = Integer.parseInt(d.getOption("user_coins", "0"));
		
		// This first render uses the still-empty lineups list; the real lineups arrive when
		// getLineups finishes.
		refresh();
    }
	
	public void onResume() {
        super.onResume();
        _getLineups = new getLineups();
    	_getLineups.execute(this);   
	}
	
	/**
	 * The reserve selector is rendered after the starting one and receives it, so this order has
	 * to be kept.
	 */
	public void refresh() {
		GoalLimitSelector.render();
		StartingLineupSelector.renderLineups(lineups);
		ReserveLineupSelector.renderLineups(lineups, StartingLineupSelector);
		CoinsSelector.render();
	}
                                       	
	/**
	 * Carries the username as it was typed when OK was tapped; the other settings are read from
	 * the selectors in the background.
	 */
	protected class sendMatchRequest extends AsyncTask<Context, Integer, String>  {
		String visiting_user;		
		sendMatchRequest(String visitingUser){
			visiting_user = visitingUser;
		}	
	    protected String doInBackground(Context... context)  {
	    	String response;
	    	// A named request with an empty username returns "-2" without contacting the server,
	    	// which is shown as an invalid username.
	    	if (((randomUser == false)&&(visiting_user.equals("")))){
	    		response = "-2";
	    		
	    	} else {
	    		MyTeamLineup Lineup1 = null, Lineup2 = null; 
			    try {
                    // An index of -1 means no lineup is selected, and the size check skips an
                    // index past the end of the list; in either case null is sent for that lineup.
                    // For example, currentIndex 2 with only 2 lineups leaves Lineup1 null.
                    if ((StartingLineupSelector.currentIndex != -1)&&(StartingLineupSelector.lineups.size() > StartingLineupSelector.currentIndex)) {
                        Lineup1 = StartingLineupSelector.lineups.get(StartingLineupSelector.currentIndex);
                        // The saved id is what getLineups uses to preselect this lineup next time.
                        d.setOption("default_starting_lineup", String.valueOf(StartingLineupSelector.lineups.get(StartingLineupSelector.currentIndex).id));
                    }

                    if ((ReserveLineupSelector.currentIndex != -1)&&(ReserveLineupSelector.lineups.size() > ReserveLineupSelector.currentIndex)) {
                        Lineup2 = ReserveLineupSelector.lineups.get(ReserveLineupSelector.currentIndex);
                        d.setOption("default_reserve_lineup", String.valueOf(ReserveLineupSelector.lineups.get(ReserveLineupSelector.currentIndex).id));
                    }

                    // Random requests send an empty username and do not save the goal limit as the
                    // default; only named requests save it.
                    if (randomUser == true) {
                        response = ic.sendMatchRequest("", String.valueOf(GoalLimitSelector.value), String.valueOf(CoinsSelector.value), Lineup1, Lineup2);
                    }else{
                        d.setOption("default_goal_limit", String.valueOf(GoalLimitSelector.value));
                        response = ic.sendMatchRequest(visiting_user, String.valueOf(GoalLimitSelector.value), String.valueOf(CoinsSelector.value), Lineup1, Lineup2);
                    }

                } catch (IOException e) {
		            e.printStackTrace();
		            response = "-1";		        
		        }
	
		    }
		    return response;
		}
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }
	    protected void onPreExecute() {
	        super.onPreExecute();
	        MenuMatchesRequestNewActivity.this.LoadingMessage(true);
	    }
	    /**
	     * Status codes: "1" queues a success message for the next screen and goes back, "-1" means
	     * a connection problem, "-2" an invalid username, "-3" no such user, "-4" a request to
	     * oneself, "-5" an existing request, "-6" too few coins. Any other code shows no message.
	     */
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        MenuMatchesRequestNewActivity.this.LoadingMessage(false);

            if (result.equals("1")){
				// With no starting lineup selected, the success message says that the default
				// lineup is used.
				if (StartingLineupSelector.currentIndex != -1){
					showMessageOnNextActivity(getString(R.string.request_send_successfully), true);
                } else {
					showMessageOnNextActivity(getString(R.string.request_send_successfully_default_lineup), true);
                }
				
				goBack();
			}else if (result.equals("-1")){
				showMessage(getString(R.string.problem_connecting_server), false); 
			}else if (result.equals("-2")){
				showMessage(getString(R.string.invalid_username), false);
			}else if (result.equals("-3")){
				showMessage(getString(R.string.no_user_found), false);
			}else if (result.equals("-4")){
				showMessage(getString(R.string.no_request_yourself), false);
			}else if (result.equals("-5")){
				if (randomUser == true){
					showMessage(getString(R.string.another_request_random), false);
				}else{
					showMessage(getString(R.string.another_request_to_this_user), false);
				}
			}else if (result.equals("-6")){
				showMessage(getString(R.string.not_enough_coins), false);
			}
	    }
	}
	
	/**
	 * Returns "1" after replacing lineups with the user's lineups from the server, or "-1" when
	 * the call throws IOException.
	 */
	protected class getLineups extends AsyncTask<Context, Integer, String>  {
	    protected String doInBackground(Context... context)  {
	    	String response = "-1";
			    try {
			    	lineups = ic.getMyTeamLineups();
			    	response = "1";
			    	
			    } catch (IOException e) {
			        e.printStackTrace();
			        response = "-1";		        
			    }
		    return response;
		}
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }
	    protected void onPreExecute() {
	        super.onPreExecute();
	        MenuMatchesRequestNewActivity.this.LoadingMessage(true);
	    }
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if (result.equals("1")){
                MenuMatchesRequestNewActivity.this.StartingLineupSelector.renderLineups(lineups);
	       		MenuMatchesRequestNewActivity.this.ReserveLineupSelector.renderLineups(lineups, StartingLineupSelector);

                // Finds the saved default lineup by id. If several lineups match, the last one
                // wins. If none matches, including when no default is stored and -1 is used,
                // currentIndex keeps its previous value.
                int index = 0;
                for (MyTeamLineup l : MenuMatchesRequestNewActivity.this.StartingLineupSelector.lineups){
                    if ( l.id == (Integer.parseInt(d.getOption("default_starting_lineup", "-1")))) {
                        MenuMatchesRequestNewActivity.this.StartingLineupSelector.currentIndex = index;
                    }
                    index++;
                }
                index = 0;
                for (MyTeamLineup l :  MenuMatchesRequestNewActivity.this.ReserveLineupSelector.lineups){
                    if (l.id == (Integer.parseInt(d.getOption("default_reserve_lineup", "-1")))){
                        MenuMatchesRequestNewActivity.this.ReserveLineupSelector.currentIndex = index;
                    }
                    index++;
                }

                // Redraws all four selectors so the restored indices show up.
                MenuMatchesRequestNewActivity.this.refresh();

	       	} else {
	       		showMessage(getString(R.string.problem_connecting_server), false);
	       	}
	        // The loading message is turned off after both success and failure.
	        MenuMatchesRequestNewActivity.this.LoadingMessage(false);
	    }
	}	  
}
