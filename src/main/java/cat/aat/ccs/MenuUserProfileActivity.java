/*
 * Shows one user's profile: username, ranking, match and goal figures, online status and squad
 * list. onCreate reads the username from the Intent, adds chat and new-match buttons when the
 * profile belongs to someone else, and starts getUser. getUser fetches the profile into
 * userProfile on a background thread and then calls renderUser on the UI thread to fill the views.
 * The button handlers and renderUser all rely on userProfile, which stays null until that fetch
 * succeeds.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

public class MenuUserProfileActivity extends CCSActivity {
	/**
	 * Taken from the "username" Intent extra; equals is called on it in onCreate, so the extra
	 * must be present.
	 */
	String profileUsername;
	User userProfile;
	/**
	 * Replaced by a fresh instance in onCreate before execute, since one AsyncTask instance can be
	 * executed only once.
	 */
	getUser _getUser = new getUser();
	private ListView listview; // The list 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_user_profile);

        profileUsername = getIntent().getStringExtra("username");
        getIntent().getBooleanExtra("myprofile",false);
        
       
        // Top Bar
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(R.string.user_details);
        activateGoBack();
        
     // Another user's profile
        if(!profileUsername.equals(username)){
	        LinearLayout ButtonChat = (LinearLayout) findViewById(R.id.topbar_button_chat);
	        ButtonChat.setVisibility(View.VISIBLE);
	        ButtonChat.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// userProfile is null until getUser succeeds, so a tap made before then does
	            	// nothing.
	            	if(userProfile != null){
		            	Intent IndividualChatIntent = new Intent(MenuUserProfileActivity.this,ChatIndividualActivity.class);
						// Stops current Activity
		                finish();
		                // Passes arguments to the next Activity
		                IndividualChatIntent.putExtra("chat_username", userProfile.username);
		                // The current Intent goes along as "previousActivityIntent" because this
		                // screen is finished before the next one starts.
		                IndividualChatIntent.putExtra("previousActivityIntent", getIntent());
		                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		                startActivity(IndividualChatIntent);
	            	}
	            }
	        });
	        
	        LinearLayout ButtonNewMatch = (LinearLayout) findViewById(R.id.topbar_button_new_match);
	        ButtonNewMatch.setVisibility(View.VISIBLE);
	        ButtonNewMatch.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(userProfile != null){
		            	Intent NewRequestIntent = new Intent(MenuUserProfileActivity.this,MenuMatchesRequestNewActivity.class);
						// Stops current Activity
		                finish();
		                // Passes arguments to the next Activity
		                NewRequestIntent.putExtra("username", userProfile.username);
		                NewRequestIntent.putExtra("previousActivityIntent", getIntent());
		                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		                startActivity(NewRequestIntent);
	            	}
	            }
	        });
        }
        
        // The list 
		listview = (ListView)findViewById(R.id.ActivitySquadList);
        
        // Retrieve the user
		_getUser = new getUser();
		_getUser.execute(MenuUserProfileActivity.this);
		
	}
    
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void renderUser(){
		// Username
		TextView UserUsername = (TextView) findViewById(R.id.UserUsername);
		UserUsername.setText(userProfile.username);
		
		// Ranking
		TextView UserRanking = (TextView) findViewById(R.id.UserRanking);
		// For example, ranking 5 and rank_value 12345 give "#5 (123 " plus the points string and
		// ")"; rank_value is divided by 100 before Math.round.
		UserRanking.setText("#"+userProfile.ranking+" ("+Math.round(userProfile.rank_value/100)+" "+getString(R.string.points)+")");
		
		// With pj at 0 or below, the match and goal containers are hidden instead of filled.
		if(userProfile.pj>0){
			// Matches
			TextView UserMatches = (TextView) findViewById(R.id.UserMatches);
			TextView UserMatchesWin = (TextView) findViewById(R.id.UserMatchesWin);
			TextView UserMatchesLose = (TextView) findViewById(R.id.UserMatchesLose);
			UserMatches.setText(String.valueOf(userProfile.pj));
			UserMatchesWin.setText(String.valueOf(userProfile.pg));
			UserMatchesLose.setText(String.valueOf(userProfile.pp));
			
			// Goals
			TextView UserGF = (TextView) findViewById(R.id.UserGF);
			TextView UserGC = (TextView) findViewById(R.id.UserGC);
			UserGF.setText(String.valueOf(userProfile.gf));
			UserGC.setText(String.valueOf(userProfile.gc));
		}else{
			findViewById(R.id.UserMatchesContainer).setVisibility(View.GONE);
			findViewById(R.id.UserGoalsContainer).setVisibility(View.GONE);
		}
		// Online status
		View UserStatus = findViewById(R.id.UserStatus);
		// mutate gives this drawable its own state, so the colour filter does not tint other uses
		// of the circle drawable.
		Drawable DUserStatus = getResources().getDrawable(R.drawable.circle).mutate();
		// The status dot is coloured only when the online room exists. Membership there means
		// online, then the connected room means away, and otherwise offline; without the online
		// room the dot keeps its layout background.
		if(getOnlineRoom() != null){
			if(getOnlineRoom().getOccupant("online@conference.xmpp.example/"+userProfile.username)!= null){
				DUserStatus.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.userOnline), PorterDuff.Mode.MULTIPLY));
		    }else if(getConnectedRoom() != null && getConnectedRoom().getOccupant("connected@conference.xmpp.example/"+userProfile.username) != null){
		    	DUserStatus.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.userAway), PorterDuff.Mode.MULTIPLY));
		    }else{
		    	DUserStatus.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.userOffline), PorterDuff.Mode.MULTIPLY));
		    }
			if(Build.VERSION.SDK_INT<16)
				UserStatus.setBackgroundDrawable(DUserStatus);
			else
				UserStatus.setBackground(DUserStatus);
		}
		
		// Squad
		setListAdapter();
        // setListAdapter scrolls to the last row, and this call then moves the list back to the
        // top.
        listview.setSelection(0);
	}
	
    private void setListAdapter(){
		// Assumes userProfile is non-null; it is called only from renderUser, after a successful
		// fetch.
		MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, userProfile.players, userProfile.shirt);
		listview.setAdapter(adapter);
		listview.setSelection(listview.getCount()-1);
	}
	
	//	GET USER
	protected class getUser extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// Runs off the UI thread. An IOException leaves userProfile as it was and yields
				// "-1".
				userProfile = ic.getUserProfile(profileUsername);
				resultCode = "1";
			}catch (IOException e) {
				e.printStackTrace();
				resultCode = "-1";
			}
			return resultCode;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
		}
		
		// Executed before doInBackground
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			LoadingMessage(true);
		}
		
		// Executed after doInBackground returns
		@Override
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);
			// On success the profile is rendered. On failure no message is shown and only the
			// loading indicator is closed, so the views stay empty.
			if(result == "1"){
				renderUser();
			}
			LoadingMessage(false);
		}
	}
}
