/*
 * Shows the user's live matches in a pull-to-refresh list and lets them reload it, clear finished
 * matches or delete one match. Each server call runs in its own AsyncTask: onPreExecute turns the
 * loading message on, doInBackground calls ic and returns a status string, and onPostExecute
 * reacts on the UI thread. A fetch replaces the shared matches list, and RefreshMatchesList then
 * rebuilds the adapter from it. A successful clear or delete does not edit the list itself but
 * starts a fresh fetch. Fetches start from onResume, the refresh gesture and the update button.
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

public class MenuMatchesLiveActivity extends CCSActivity implements SwipeRefreshLayout.OnRefreshListener  {
    TextView TopBarTitleCount, TopBarTitleCountRed;
    private LinearLayout ButtonClearFinishedMatches;
	/**
	 * Replaced as a whole by each successful fetch; the adapter is rebuilt around the new list
	 * rather than updated in place.
	 */
	private ArrayList<Match> matches = new ArrayList<Match>();
    private ListView listview;
    /**
     * Each field holds the task of its kind started most recently; every action creates a new
     * instance because an AsyncTask can be executed only once.
     */
    protected MenuMatchesLiveActivity.getMatches _getMatches;
    protected MenuMatchesLiveActivity.clearMatches _clearMatches;
    protected MenuMatchesLiveActivity.deleteMatch _deleteMatch;
    public boolean matches_finisheds;
    int matchesPending = 0;
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without a logged-in user, the login screen is started and this activity is finished.
        if (checkUser() == false){
        	Intent Login = new Intent(this, MenuLoginActivity.class);
	        finish();
	        startActivity(Login);
        }
        
		setContentView(R.layout.activity_menu_matches);		
		
        listview = (ListView) findViewById(R.id.ActivityMenuMatchesList);
        
        this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeLayout.setOnRefreshListener(this);

        // Pull-to-refresh is enabled only while the list is scrolled fully to the top, so a
        // downward swipe further down the list scrolls it instead of refreshing.
        this.listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                // An empty list has no child views, so enable stays false in that case.
                if(listview != null && listview.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listview.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listview.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeLayout.setEnabled(enable);
            }
        });

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.matches));
        TopBarTitleCount  = (TextView) findViewById(R.id.topbar_title_count);
        TopBarTitleCountRed  = (TextView) findViewById(R.id.topbar_title_count_red);          										
        
        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
		ButtonMenu.setVisibility(View.VISIBLE);
		ButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivity(MenuMatchesLiveActivity.this, MenuActivity.class);
			}
		});

        ImageView ButtonUpdateMatches = (ImageView) findViewById(R.id.topbar_button_update);
		ButtonUpdateMatches.setVisibility(View.VISIBLE);
		ButtonUpdateMatches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _getMatches = new getMatches();
                _getMatches.execute(MenuMatchesLiveActivity.this);
            }
        });

        ButtonClearFinishedMatches  = (LinearLayout) findViewById(R.id.topbar_button_clear_matches);
        ButtonClearFinishedMatches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first; the "no" button has no listener, so it
                // only closes the dialog.
                new AlertDialog.Builder(MenuMatchesLiveActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.clear_matches)
                    .setMessage(getString(R.string.are_you_sure))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _clearMatches = new clearMatches();
                            _clearMatches.execute(MenuMatchesLiveActivity.this);
                        }
                    }).show();
            }
        });
	}
    /**
     * Called by the swipe gesture; shows the refresh spinner and starts a fetch.
     */
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        _getMatches = new getMatches();
        _getMatches.execute(this);
    }
    /**
     * Fetching on every resume means returning from another screen shows the current server state.
     */
    public void onResume() {
        super.onResume();
        _getMatches = new getMatches();
        _getMatches.execute(this);
    }
    
    /**
     * Runs only after a successful fetch: it updates the coin count and menu notifications,
     * rebuilds the list from matches and scrolls back to the first row.
     */
    private void RefreshMatchesList(){
        System.gc();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so opening the live list
        // dismisses them.
        notificationManager.cancelAll();
        refreshCoins();
        refreshMenuNotifications();
        ((Core) getApplication()).beOnline();
        setListAdapter();
        listview.setSelection(0);
        
    }
    /**
     * A new adapter is built each time over the current matches list; the empty_list view appears
     * whenever that list has no items.
     */
    private void setListAdapter(){
        MatchLiveAdapter adapter = new MatchLiveAdapter( this,  matches);
		listview.setAdapter(adapter);
        listview.setEmptyView(findViewById(R.id.empty_list));
    }

    
	/**
	 * Starts a background delete of the match with this id; on success the whole list is fetched
	 * again.
	 */
	public void deleteMatch(int id){
		_deleteMatch = new deleteMatch(id);
        _deleteMatch.execute(MenuMatchesLiveActivity.this);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishCCS(); 
    }
	
	/**
	 * Returns "1" after replacing matches with the server's live matches, or "-1" when the call
	 * throws IOException.
	 */
	protected class getMatches extends AsyncTask<Context, Integer, String>  {	
		protected String doInBackground(Context... context)  {
			String response = "-1";		
		    try {
		    	matches = ic.getLiveMatches();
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
	        MenuMatchesLiveActivity.this.LoadingMessage(true);
	    }
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // On failure the previous list stays on screen; the loading message is turned off in
	        // both cases.
	        if (result.equals("1")){
				MenuMatchesLiveActivity.this.RefreshMatchesList();
	        }
	        MenuMatchesLiveActivity.this.LoadingMessage(false);
	    }
	}

    /**
     * Returns the status string from ic.clearMatches as is, or "-1" on IOException; only "1"
     * counts as success.
     */
    protected class clearMatches extends AsyncTask<Context, Integer, String>  {
        protected String doInBackground(Context... context)  {
            String response = "-1";
            try {
                response = ic.clearMatches();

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
            MenuMatchesLiveActivity.this.LoadingMessage(true);
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the loading message stays on, because the follow-up fetch turns it off in
            // its own onPostExecute; on any other result it is turned off here.
            if (result.equals("1")){
                MenuMatchesLiveActivity.this.showMessage(getString(R.string.match_deleted_successfully), true);
                MenuMatchesLiveActivity.this._getMatches = new getMatches();
                _getMatches.execute(MenuMatchesLiveActivity.this);
            } else {
                MenuMatchesLiveActivity.this.LoadingMessage(false);
            }
        }
    }

	/**
	 * The id to delete is fixed when the task is constructed and read in the background.
	 */
	protected class deleteMatch extends AsyncTask<Context, Integer, String>  {
		int match_id;
		deleteMatch(int id){
			match_id = id;
		}			
	    protected String doInBackground(Context... context)  {
	    	String response = "-1";
		    try {
		    	response = ic.deleteMatch(match_id);
		    	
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
	        MenuMatchesLiveActivity.this.LoadingMessage(true);
	    }
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        // Same pattern as clearing: a "1" result chains into a new fetch that ends the loading
	        // message, and anything else ends it here.
	        if (result.equals("1")){
				MenuMatchesLiveActivity.this.showMessage(getString(R.string.match_deleted_successfully), true);
        		MenuMatchesLiveActivity.this._getMatches = new getMatches();
                _getMatches.execute(MenuMatchesLiveActivity.this);
	        } else {
	        	MenuMatchesLiveActivity.this.LoadingMessage(false);
	        }
	    }
	}
}
