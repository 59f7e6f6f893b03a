/*
 * Lists the user's match requests, reloading them with a new getMatchesRequests task on each
 * resume, pull-to-refresh or update-button tap. When a load succeeds, RefreshMatchesRequestsList
 * clears notifications, resets the stored request counter, refreshes menu badges and coins, adds a
 * trailing blank entry and binds a new MatchRequestAdapter. The top bar also opens the main menu
 * and the new-request screen.
 */
package cat.aat.ccs;

import android.app.NotificationManager;
import android.content.Context;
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

public class MenuMatchesRequestsActivity extends CCSActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listview;

    /**
     * Replaced on every reload, because each AsyncTask instance runs only once.
     */
    getMatchesRequests _getMatchesRequests;
    /**
     * Reassigned by the background task; after a successful non-empty load it holds one extra
     * blank MatchRequest at the end.
     */
    private ArrayList<MatchRequest> matchesRequests = new ArrayList<MatchRequest>();

    TextView TopBarTitleCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_matches);

        listview = (ListView) findViewById(R.id.ActivityMenuMatchesList);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Swipe-to-refresh is enabled only when the list sits exactly at its top, so a downward
        // drag mid-list scrolls instead of refreshing. For example, if position 0 is visible and
        // its top is 0, swipe is on; after scrolling a few pixels the child's top goes negative
        // and swipe turns off.
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                // With no child views, as in an empty list, enable stays false and swipe is
                // disabled.
                if(listview != null && listview.getChildCount() > 0){
                    boolean firstItemVisible = listview.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = listview.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeLayout.setEnabled(enable);
            }
        });

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.match_requests));
        ((TextView)findViewById(R.id.no_items)).setText(getResources().getString(R.string.no_requests_found));
        TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivity(MenuMatchesRequestsActivity.this, MenuActivity.class);
			}
		});

        ImageView ButtonUpdateMatches = (ImageView) findViewById(R.id.topbar_button_update);
		ButtonUpdateMatches.setVisibility(View.VISIBLE);
		ButtonUpdateMatches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_getMatchesRequests = new getMatchesRequests();
                _getMatchesRequests.execute(MenuMatchesRequestsActivity.this);
			}
		});

        LinearLayout ButtonNewMatchRequest = (LinearLayout) findViewById(R.id.topbar_button_plus);
        ButtonNewMatchRequest.setVisibility(View.VISIBLE);
        ButtonNewMatchRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(MenuMatchesRequestsActivity.this, MenuMatchesRequestNewActivity.class);
            }
        });
    }

    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        _getMatchesRequests = new getMatchesRequests();
        _getMatchesRequests.execute(this);
    }

    /**
     * Also runs on first display, so the initial load happens here rather than in onCreate.
     */
    public void onResume() {
        super.onResume();

        _getMatchesRequests = new getMatchesRequests();
        _getMatchesRequests.execute(this);
    }

    /**
     * Touches views, so it must run on the UI thread; it is called only from onPostExecute after a
     * successful load.
     */
    private void RefreshMatchesRequestsList() {
        // Remove notifications
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app is showing, not just match request ones.
        manager.cancelAll();
        d.setOption("notifications_requests", "0");
        refreshMenuNotifications();
        refreshCoins();

        // For example, 3 requests become 4 entries with the title count "3". An empty result gets
        // no blank entry, so the adapter stays empty and the empty view can show.
        if (matchesRequests.size() > 0) {
            // Extra empty entry at the end of the list, not counted in the title
            matchesRequests.add(new MatchRequest());
            TopBarTitleCount.setText(String.valueOf(matchesRequests.size() - 1));
        } else {
            TopBarTitleCount.setText(String.valueOf(matchesRequests.size()));
            // The start-new-match widget is wired only in the empty case.
            findViewById(R.id.StartNewMatchWidget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent NewRequestIntent = new Intent(MenuMatchesRequestsActivity.this, MenuMatchesRequestNewActivity.class);
                    finish();
                    NewRequestIntent.putExtra("previousActivityIntent", getIntent());
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(NewRequestIntent);
                }
            });
        }

        setListAdapter();
        // Scrolls back to the first row after each reload.
        listview.setSelection(0);
        findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
    }

    private void setListAdapter() {
        MatchRequestAdapter adapter = new MatchRequestAdapter(MenuMatchesRequestsActivity.this, matchesRequests);
        listview.setAdapter(adapter);
        listview.setEmptyView(findViewById(R.id.empty_list));
    }


    /**
     * Returns "1" on success and "-1" when ic throws an IOException. A failed load leaves the
     * previous list on screen and shows no error.
     */
    protected class getMatchesRequests extends AsyncTask<Context, Integer, String>  {
        protected String doInBackground(Context... c){
            String resultCode;
            try {
                matchesRequests = ic.getMatchesRequests();
                resultCode = "1";
            } catch (IOException e) {
                e.printStackTrace();
                resultCode = "-1";
            }
            return resultCode;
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
            if (result == "1") {
                RefreshMatchesRequestsList();
            }
            LoadingMessage(false);
        }
    }

}
