/*
 * Lists the other users present in two chat rooms. Each occupant of the online room is added with
 * status 2. Each occupant of the connected room who is not also in the online room is added with
 * status 1, and the current user is skipped in both. refreshUsers rebuilds the shared users list,
 * shows or hides the empty message, installs a fresh adapter and click listener, and writes the
 * count into the top bar. onCreate must look up usersList and TopBarTitleCount before it first
 * calls refreshUsers, which the refresh button also calls.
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

public class MenuUsersOnlineActivity extends CCSActivity {
    private ListView usersList;
    /**
     * Cleared and refilled on every refresh and read by the item click listener, so a clicked
     * position always indexes the latest list.
     */
    private ArrayList<Chat> users = new ArrayList<Chat>();

    TextView TopBarTitleCount;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_online_users);

        ((TextView) findViewById(R.id.topbar_title)).setText(R.string.online_users);
        TopBarTitleCount = (TextView) findViewById(R.id.topbar_title_count);
        activateGoBack();

        ImageView ButtonRefresh = (ImageView) findViewById(R.id.topbar_button_update);
        ButtonRefresh.setVisibility(View.VISIBLE);
        ButtonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshUsers();
            }
        });
        usersList = (ListView) findViewById(R.id.listUsersOnline);
        // Must come after usersList is assigned, because refreshUsers sets the adapter on it.
        refreshUsers();
    }

    public void refreshUsers(){
        users.clear();

        if (getOnlineRoom()!=null && getOnlineRoom().isJoined() && getOnlineRoom().getOccupants().size()>0){
            for(String list_username : getOnlineRoom().getOccupants()) {
                if (!list_username.replace("online@conference.xmpp.example/","").equals(username)){
                    Chat tmpChat = new Chat();
                    tmpChat.user = list_username.replace("online@conference.xmpp.example/","");
                    tmpChat.status = 2;
                    users.add(tmpChat);
                }
            }
        }

        // getOnlineRoom() is null-checked here too because the loop below calls getOccupant on it.
        if (getOnlineRoom()!=null && getConnectedRoom()!=null && getConnectedRoom().isJoined() && getConnectedRoom().getOccupants().size()>0){
            for(String list_username : getConnectedRoom().getOccupants()) {
                if (!list_username.replace("connected@conference.xmpp.example/","").equals(username)){
                    if (getOnlineRoom().getOccupant("online@conference.xmpp.example/"+list_username.replace("connected@conference.xmpp.example/",""))==null){
                        Chat tmpChat = new Chat();
                        tmpChat.user = list_username.replace("connected@conference.xmpp.example/","");
                        tmpChat.status = 1;
                        users.add(tmpChat);
                    }
                }
            }
        }

        // No users message
         if (users.size()==0){
            findViewById(R.id.no_users_found).setVisibility(View.VISIBLE);
         }else{
            findViewById(R.id.no_users_found).setVisibility(View.GONE);
         }

        // A new adapter is built on each refresh so the list reflects the rebuilt users.
        ChatUserAdapter onlineAdapter = new ChatUserAdapter(this, users, ic, this);
        usersList.setAdapter(onlineAdapter);
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent UserProfileIntent = new Intent(MenuUsersOnlineActivity.this, MenuUserProfileActivity.class);
                // This activity finishes before the profile starts, and the launching intent is
                // passed under "previousActivityIntent".
                MenuUsersOnlineActivity.this.finish();
                UserProfileIntent.putExtra("username", users.get(position).getUser());
                UserProfileIntent.putExtra("previousActivityIntent", getIntent() );
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(UserProfileIntent);
            }
        });


        // The count excludes the current user, because that user was skipped above.
        TopBarTitleCount.setText(String.valueOf(users.size()));
        findViewById(R.id.topbar_title_count_container).setVisibility(View.VISIBLE);
    }
}
