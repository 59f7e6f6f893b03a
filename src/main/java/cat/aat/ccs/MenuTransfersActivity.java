/*
 * Shows four transfer lists (incoming, outgoing, completed, and completed outgoing) in one
 * ListView, with a tab for each. Each tab click stores the tab index and starts its own AsyncTask,
 * which fetches the list into the shared players field on a background thread. On success the task
 * calls refresh on the UI thread, which highlights the chosen tab and rebuilds the list adapter
 * from players. The incoming list is loaded when the screen opens.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class MenuTransfersActivity extends CCSActivity{
	/**
	 * One field per task type; each click creates a new instance because an AsyncTask can run only
	 * once.
	 */
	getTransfersIn _getTransfersIn;
	getTransfersCompleted _getTransfersCompleted;
	getTransfersCompletedOut _getTransfersCompletedOut;
	getTransfersOut _getTransfersOut;
	/**
	 * Filled by whichever fetch task finished last and read by setListAdapter; the tasks assign it
	 * on a background thread, and refresh reads it on the UI thread after that.
	 */
	private ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
	private ListView listview;
	RelativeLayout TransfersInTab;
	RelativeLayout TransfersOutTab;
	RelativeLayout TransfersCompletedTab;
	RelativeLayout TransfersCompletedOutTab;
	/**
	 * Selected tab: 0 incoming, 1 outgoing, 2 completed, 3 completed outgoing. It is set before
	 * the fetch starts, so refresh can highlight the matching tab when the data arrives.
	 */
	int tab = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		checkUserRedirect(this);
		setContentView(R.layout.activity_menu_transfers_offers);
		// Stores "0" for both notification options each time the screen opens, before any list is
		// loaded.
		d.setOption("notifications_offers", "0");
        d.setOption("notifications_transfer", "0");
		
		// The list 
		listview = (ListView)findViewById(R.id.PlayersList);
		
        // Top Bar
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(R.string.transfers);
        
        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	launchActivity(MenuTransfersActivity.this,MenuActivity.class);
            }
        });
        
        TransfersInTab = (RelativeLayout) findViewById(R.id.TransfersInTab);
        TransfersInTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tab = 0;
            	_getTransfersIn = new getTransfersIn();
        		_getTransfersIn.execute(MenuTransfersActivity.this);
            }
        });
        
        TransfersOutTab = (RelativeLayout) findViewById(R.id.TransfersOutTab);
        TransfersOutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tab = 1;
            	_getTransfersOut = new getTransfersOut();
        		_getTransfersOut.execute(MenuTransfersActivity.this);
            }
        });
        
        TransfersCompletedTab = (RelativeLayout) findViewById(R.id.TransfersCompletedTab);
        TransfersCompletedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tab = 2;
            	_getTransfersCompleted = new getTransfersCompleted();
        		_getTransfersCompleted.execute(MenuTransfersActivity.this);
            }
        });
        
        TransfersCompletedOutTab = (RelativeLayout) findViewById(R.id.TransfersCompletedOutTab);
        TransfersCompletedOutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tab = 3;
            	_getTransfersCompletedOut = new getTransfersCompletedOut();
        		_getTransfersCompletedOut.execute(MenuTransfersActivity.this);
            }
        });
        
        // Get Offers In
        _getTransfersIn = new getTransfersIn();
		_getTransfersIn.execute(MenuTransfersActivity.this);
	}
	
	// Refresh
	@Override
	public void refresh(){
		// All four tabs are first reset to the normal item background, so only the tab chosen
		// below ends up highlighted; a tab value outside 0..3 leaves none highlighted. The SDK
		// check is needed because setBackground exists only from API 16.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			TransfersInTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background));
			TransfersOutTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background));
			TransfersCompletedTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background));
			TransfersCompletedOutTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background));
		}else{
			TransfersInTab.setBackground(getResources().getDrawable(R.drawable.item_background));
			TransfersOutTab.setBackground(getResources().getDrawable(R.drawable.item_background));
			TransfersCompletedTab.setBackground(getResources().getDrawable(R.drawable.item_background));
			TransfersCompletedOutTab.setBackground(getResources().getDrawable(R.drawable.item_background));
		}
		// setBackgroundColor replaces the background drawable just set, marking the selected tab
		// with the soft grey.
		if(tab == 0) TransfersInTab.setBackgroundColor(getResources().getColor(R.color.menuBarGreySoft));
		if(tab == 1) TransfersOutTab.setBackgroundColor(getResources().getColor(R.color.menuBarGreySoft));
		if(tab == 2) TransfersCompletedTab.setBackgroundColor(getResources().getColor(R.color.menuBarGreySoft));
		if(tab == 3) TransfersCompletedOutTab.setBackgroundColor(getResources().getColor(R.color.menuBarGreySoft));
		
		setListAdapter();
		// A new adapter is set on each refresh, so the list is moved back to the first row.
		listview.setSelection(0);
		listview.setEmptyView(findViewById(R.id.empty_list));
        // Called on each refresh so the menu notification counts are redrawn once a list has
        // loaded.
        refreshMenuNotifications();
	}

	//	Sets the custom list adapter
	private void setListAdapter(){
		// Built over the current players list; with no players the view set by setEmptyView is
		// shown instead of rows.
		MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, players);
		// Every tab except incoming (1, 2 and 3) turns on the adapter's transfer_info and
		// transfer_menu flags.
		if(tab!=0){
			adapter.transfer_info = true;
			adapter.transfer_menu = true;
		}
		listview.setAdapter(adapter);
		listview.setEmptyView(findViewById(R.id.empty_list));
	}
	
	// GET OFFERS OUT COMPLETED
	protected class getTransfersCompletedOut extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// If this call throws, players is not reassigned and keeps the list from the
				// previous load.
				players = ic.getTransfersCompletedOut();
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
			// The screen is redrawn only when the fetch succeeded. On "-1" no message is shown,
			// and the list and tab highlight stay as they were, although tab already holds the new
			// index.
			if(result == "1"){
				refresh();
			}
			LoadingMessage(false);
		}
	}
	
	//	GET OFFERS COMPLETED
	protected class getTransfersCompleted extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// Same flow as the other fetch tasks; only the server call differs.
				players = ic.getTransfersCompleted();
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
			if(result == "1"){
				refresh();
			}
			LoadingMessage(false);
		}
	}
	
	//	GET OFFERS OUT
	protected class getTransfersOut extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// Result code "1" marks a successful fetch and "-1" an IOException; onPostExecute
				// reads it on the UI thread.
				players = ic.getTransfersOut();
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
			if(result == "1"){
				refresh();
			}
			LoadingMessage(false);
		}
	}
	
	//	GET OFFERS IN
	protected class getTransfersIn extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// Loads the list for tab 0, both when the screen opens and when the incoming tab
				// is clicked.
				players = ic.getTransfersIn();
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
			if(result == "1"){
				refresh();
			}
			// Runs whatever the result, so the loading indicator opened in onPreExecute is always
			// closed.
			LoadingMessage(false);
		}
	}
}
