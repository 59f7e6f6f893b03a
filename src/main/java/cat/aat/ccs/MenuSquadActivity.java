/*
 * Loads the user's squad and shows it as a list with a count in the top bar. onCreate only builds
 * the views and the menu button. Each onResume starts a fresh getPlayers task, which fills the
 * players and myteam fields off the UI thread; its onPostExecute then calls refresh on the UI
 * thread. refresh builds a new adapter from those two fields, so it needs a successful load to
 * have set myteam first. A failed load shows a connection message and leaves the list as it was.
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

public class MenuSquadActivity extends CCSActivity {

    private ListView listview;
    /**
     * Starts empty so the field is never null. The background task replaces the whole list rather
     * than adding to it.
     */
    private ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
    private MyTeam myteam;
    TextView TopBarTitleCount;

    protected getPlayers _getPlayers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkUserRedirect(this);

        setContentView(R.layout.activity_menu_squad);

        // Setup views and set onclick listeners
        listview = (ListView) findViewById(R.id.ActivitySquadList);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.squad));

        TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                launchActivity(MenuSquadActivity.this, MenuActivity.class);
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once. Coming back to this screen therefore always reloads the squad from scratch.
        _getPlayers = new getPlayers();
        _getPlayers.execute(this);
    }

    @Override
    public void refresh() {
        setListAdapter();

        // A fresh adapter is set on every refresh, so the list is scrolled back to the first row.
        listview.setSelection(0);

        // Title Count
        if (players.size() > 0) {
            // The count is only shown when the list is non-empty. With zero players the container
            // is hidden, and the empty_list view is shown instead.
            TopBarTitleCount.setText(String.valueOf(players.size()));
            findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.topbar_title_count_container).setVisibility(View.GONE);
        }
    }

    private void setListAdapter() {
        // Reads myteam.local, so this is only reached after getPlayers has assigned myteam.
        MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, this.players, myteam.local);
        adapter.lineups = true;
        listview.setAdapter(adapter);
        // With no items in the adapter, the ListView hides itself and shows empty_list in its
        // place.
        listview.setEmptyView(findViewById(R.id.empty_list));
    }

    protected class getPlayers extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // Runs on a background thread and writes the activity's fields directly. They are
                // read on the UI thread only after onPostExecute calls refresh.
                players = ic.getMyTeamPlayers();
                myteam = ic.getMyTeam();
                // "1" and "-1" are the only two results, and onPostExecute branches on them.
                return "1";
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. onPostExecute hides the overlay again
            // on both the success and the failure path.
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == "1") {
                refresh();
            } else {
                showMessage(getString(R.string.problem_connecting_server), false);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }
}
