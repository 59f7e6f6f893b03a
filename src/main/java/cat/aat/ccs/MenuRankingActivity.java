/*
 * Shows one page of the user ranking at a time, and the top-bar arrows move between pages. The
 * first load and each page change start a new getRanking task, because an AsyncTask instance can
 * run only once. The task reads page on a background thread and replaces users. On success it
 * calls refresh, which sets the arrows and rebuilds the list. The click handlers, the task and
 * refresh all share page and users.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Menu Ranking.
 *
 */
public class MenuRankingActivity extends CCSActivity {
    // Create variables
	private getRanking _getRanking = new getRanking();
	private ListView listview;
	private ArrayList<User> users = new ArrayList<User>();
	LinearLayout ButtonLeft, ButtonRight;
	int page = 0;
	boolean scrollBottom = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Require authentication
		checkUserRedirect(this);
		setContentView(R.layout.activity_menu_users_ranking);
		
		TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText("RANKING");
		
		ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
		ButtonMenu.setVisibility(View.VISIBLE);
		ButtonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchActivity(MenuRankingActivity.this, MenuActivity.class);
			}
		});
		
		listview = (ListView) findViewById(R.id.ActivitySquadList);
		
		ButtonLeft = (LinearLayout) findViewById(R.id.topbar_button_left);
		ButtonRight = (LinearLayout) findViewById(R.id.topbar_button_right);
		ButtonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// page never goes below zero, so tapping left on page 0 just reloads page 0.
				if(page>0)page--;
				_getRanking = new getRanking();
			    _getRanking.execute(MenuRankingActivity.this);
			    if(page>0) {
			    	ButtonLeft.setVisibility(View.VISIBLE);
				} else {
			    	ButtonLeft.setVisibility(View.GONE);
			    }
				scrollBottom = true;
			}
		});
		
		ButtonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The page only advances while the last loaded page had users, so after an empty
				// page a right tap reloads the same page number.
				if(users.size()>0)page++;
				_getRanking = new getRanking();
			    _getRanking.execute(MenuRankingActivity.this);
				scrollBottom = false;
			}
		});
		
		// Get ranking
		_getRanking = new getRanking();
		_getRanking.execute(this);
		
	}

	@Override
	public void refresh() {
		// Left shows only past the first page. Right shows only when the current page returned
		// users, so paging stops at the first empty page.
		if(page>0) {
	    	ButtonLeft.setVisibility(View.VISIBLE);
		} else {
	    	ButtonLeft.setVisibility(View.GONE);
	    }
	    if(users.size()>0) {
	    	ButtonRight.setVisibility(View.VISIBLE);
		} else {
			ButtonRight.setVisibility(View.GONE);
	    }
		setListAdapter();
	}
	
	private void setListAdapter() {
		// A new adapter is built on each refresh because the task assigns a new list object to
		// users rather than filling the old one.
		UserAdapter adapter = new UserAdapter(this, users);
		listview.setAdapter(adapter);
        listview.setEmptyView(findViewById(R.id.empty_list));
	}
	
	// Get ranking page
	protected class getRanking extends AsyncTask<Context, Integer, String> {
		 
		@Override
		protected String doInBackground(Context... param) {
			String status;
			
			try {
				// Runs off the UI thread with the value page has at this moment. On IOException,
				// users keeps the previous page's list.
				users = ic.getUsersRanking(page);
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
	        // The list and arrows update only on success, but the loading message is hidden either
	        // way.
	        if(result == "1") {
	        	refresh();
	        }
	        LoadingMessage(false);
	    }
	}

}
