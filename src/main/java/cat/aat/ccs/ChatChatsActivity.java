/*
 * Lists the conversations returned by d.getChats(), each with its presence and unread count, and
 * opens the individual chat when a row is tapped. onCreate binds the adapter to the users list
 * before refreshUsers fills it. Both hold the same list object, so refreshUsers changes the rows
 * by clearing and refilling that list. Presence comes from occupancy in the online and connected
 * conference rooms.
 */
package cat.aat.ccs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatChatsActivity extends CCSActivity {

 
	  public static final String chatDomain = "@xmpp.example";
	  private ListView listview;
	  
	  /**
	   * Backing list shared with the ChatUserAdapter. It is only cleared and refilled, never
	   * reassigned, so the adapter keeps reading the same object.
	   */
	  private ArrayList<Chat> users = new ArrayList<Chat>();
	  
	  /** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  checkUserRedirect(this);

		  setContentView(R.layout.activity_chat_mychats);
      
	      listview = (ListView)findViewById(R.id.listMessages);
	      
	      setListAdapter();
	      
	      TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
	  	  TopBarTitle.setText(getString(R.string.my_chats));
	  	  //Init the button functions
	  	  ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
	  	  ButtonMenu.setVisibility(View.VISIBLE);	
	  	  ButtonMenu.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
			             launchActivity(ChatChatsActivity.this, MenuActivity.class);
			         }
			     }
	  	  );
	  	  
	  	  refreshUsers();

	  }
	  	  
	  //Refresh the online and away status of the users with a chat
	  public void refreshUsers(){
		  
		  // Cleared first so that repeated refreshes don't duplicate rows.
		  users.clear();
		  
		  Chat user;
		  ArrayList<Chat> chats = d.getChats();
		  for (Iterator<Chat> iterator = chats.iterator(); iterator.hasNext(); ) {
			    user = iterator.next();

			        //Check online and away
			        if(getOnlineRoom() != null && getOnlineRoom().getOccupant("online@conference.xmpp.example/"+user.user) != null){
			        	// The online room takes priority: a user in both rooms gets 2, a user only
			        	// in the connected room gets 1, and a user in neither gets 0. Occupants
			        	// are looked up as the room address, then '/', then the raw user field.
			        	user.status = 2;
			        }					
			        else if(getConnectedRoom() != null && getConnectedRoom().getOccupant("connected@conference.xmpp.example/"+user.user) != null){
			        	user.status = 1;
			        }
			        else{
			        	user.status = 0;
			        }
			        
			        	users.add(user);
		  }
		  
		  
		  //Show "No messages" message
		  if(d.getChats().size()==0){
			// With no chats, the container's children are replaced by a centred no-chats text with
			// a 10-pixel top margin.
			LinearLayout ChatsContainer = (LinearLayout)findViewById(R.id.ChatsContainer);
		    TextView NoMatchRequestsFound = new TextView (this);
		    NoMatchRequestsFound.setText(getString(R.string.no_chats_found));
		    NoMatchRequestsFound.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		    LinearLayout.LayoutParams MatchLayoutParams = new LinearLayout.LayoutParams(
		    		  LinearLayout.LayoutParams.FILL_PARENT,             
		    		  LinearLayout.LayoutParams.WRAP_CONTENT
		    		);
		    MatchLayoutParams.setMargins(0, 10, 0, 0);
		    ChatsContainer.removeAllViews();
		    ChatsContainer.addView(NoMatchRequestsFound,MatchLayoutParams);
	  	  
		  }
	  	  
	  	  //refresh the notifications in the menu button
	  	  refreshMenuNotifications();
	  }
	  
	  private void setListAdapter() {
	  	
		  // No InternetConnection or MenuUsersOnlineActivity is passed, so the adapter never makes
		  // the new-match button visible on this screen.
		  ChatUserAdapter adapter = new ChatUserAdapter(this, users, null, null);
		  listview.setAdapter(adapter);
	 
		  /** Listen event for click on item at position */
		  listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		  {
		   @Override
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		   {

			   // switch the Activity
			   Intent IndividualChatIntent = new Intent(ChatChatsActivity.this, ChatIndividualActivity.class);
			   // This activity finishes itself and passes its own intent on as
			   // previousActivityIntent. chat_username gets the raw user field, not getUser(), so
			   // any domain suffix is kept.
			   finish();
			   IndividualChatIntent.putExtra("chat_username", users.get(position).user);
			   IndividualChatIntent.putExtra("previousActivityIntent", getIntent());
			   ChatChatsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			   ChatChatsActivity.this. startActivity(IndividualChatIntent);
			   
		   }
		  });
	 }     	      	 
}
