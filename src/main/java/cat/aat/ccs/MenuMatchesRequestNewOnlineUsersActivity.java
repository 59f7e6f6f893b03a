/*
 * Lists the occupants of the rooms from getOnlineRoom() and getConnectedRoom() so that one of them
 * can be chosen as the opponent for a new match request. onCreate sets up the top bar and its
 * refresh button, then calls refreshUsers, which rebuilds the users list, rebinds the ListView and
 * updates the count. Tapping a row closes this screen and opens MenuMatchesRequestNewActivity with
 * the chosen username and this screen's own intent as "previousActivityIntent".
 */
package cat.aat.ccs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuMatchesRequestNewOnlineUsersActivity extends CCSActivity {
    /**
     * Rebuilt from empty on every refresh; the click listener reads it by list position, so it
     * must stay in the same order as the adapter rows.
     */
    private ArrayList<Chat> users = new ArrayList<Chat>();
    private ListView usersList;

    TextView TopBarTitleCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_online_users);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(R.string.online_users);
        TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);

        activateGoBack();

        ImageView ButtonRefresh = (ImageView) findViewById(R.id.topbar_button_update);
        ButtonRefresh.setVisibility(View.VISIBLE);
        ButtonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                refreshUsers();
			}
		});

        usersList = (ListView) findViewById(R.id.listUsersOnline);

        refreshUsers();
    }

    public void refreshUsers() {
        this.users.clear();
        if (getOnlineRoom() != null && getOnlineRoom().isJoined() && getOnlineRoom().getOccupants().size() > 0) {
            for(String list_username: getOnlineRoom().getOccupants()) {
                if (!list_username.replace("online@conference.xmpp.example/", "").equals(username)) {
                    Chat tmpChat = new Chat();
                    tmpChat.user = list_username.replace("online@conference.xmpp.example/", "");
                    tmpChat.status = 2;
                    users.add(tmpChat);
                }
            }
        }
        // Users only in the connected room, skipping those already listed as online
        if (getOnlineRoom() != null && getConnectedRoom() != null && getConnectedRoom().isJoined() && getConnectedRoom().getOccupants().size() > 0) {
            for(String list_username: getConnectedRoom().getOccupants()) {
                if (!list_username.replace("connected@conference.xmpp.example/", "").equals(username)) {
                    if (getOnlineRoom().getOccupant("online@conference.xmpp.example/" + list_username.replace("connected@conference.xmpp.example/", "")) == null) {
                        Chat tmpChat = new Chat();
                        tmpChat.user = list_username.replace("connected@conference.xmpp.example/", "");
                        tmpChat.status = 1;
                        users.add(tmpChat);
                    }
                }
            }
        }
        // The placeholder shows only when both loops added nobody, including when neither room is
        // joined.
        if (users.size() == 0) {
            findViewById(R.id.no_users_found).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_users_found).setVisibility(View.GONE);
        }
        // A new adapter and click listener are bound on every refresh, so the rows always match
        // the current users list.
        ChatUserAdapter onlineAdapter = new ChatUserAdapter(this, this.users, ic, null);
        this.usersList.setAdapter(onlineAdapter);
        this.usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent NewRequestIntent = new Intent(MenuMatchesRequestNewOnlineUsersActivity.this, MenuMatchesRequestNewActivity.class);
                // This screen is finished before the next one starts, so it is not left on the
                // back stack.
                finish();
                NewRequestIntent.putExtra("username", users.get(position).getUser());
                NewRequestIntent.putExtra("previousActivityIntent", getIntent());
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                startActivity(NewRequestIntent);
            }
        });
        // The count excludes the user's own entry, because it was never added.
        TopBarTitleCount.setText(String.valueOf(users.size()));
        findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
    }
}
