/*
 * Shows the group-chat feed and sends typed text to the online conference room. onCreate wires the
 * views, hides the input for users whose user_validated option is still '0', and routes the Enter
 * key and the send button through one send path. onStart loads the feed into the list with
 * accessFeed, and onStop pairs it with exitFeed.
 */
package cat.aat.ccs;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class ChatRoomActivity extends CCSActivity {

	 TextView TopBarTitle;
	 private Handler mHandler = new Handler();
	 private ListView listview;
	 private EditText textMessage; 

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     checkUserRedirect(this);
	     
		 setContentView(R.layout.activity_chat_window);
      
	      //init the instances
	      listview = (ListView)findViewById(R.id.listMessages);
	      // Stacking from the bottom keeps the newest messages in view.
	      listview.setStackFromBottom(true);
	      textMessage = (EditText) findViewById(R.id.chatET);
	      
	      TopBarTitle = (TextView) findViewById(R.id.topbar_title);
	      activateGoBack();
	  	  //Init the button functions
	  	  LinearLayout ButtonUsers = (LinearLayout) findViewById(R.id.topbar_button_users);
	  	  ButtonUsers.setVisibility(View.VISIBLE);
	  	  ButtonUsers.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {

			             launchActivity(ChatRoomActivity.this, MenuUsersOnlineActivity.class);
			         }
			     }
	  	  );
	      
	      //Si encara no has validat 
	      if(d.getOption("user_validated","0").equals("0")){
	    	  // Users with no stored option count as unvalidated, because the default is '0'. They
	    	  // see a validation notice instead of the send box.
	    	  findViewById(R.id.SendMessageBox).setVisibility(View.GONE);
	    	  findViewById(R.id.validation_message).setVisibility(View.VISIBLE);
	      }
	      
	      final ImageView send = (ImageView) findViewById(R.id.sendBtn);
	      
	      // Send the message by pressing enter
	      textMessage.setOnKeyListener(new View.OnKeyListener() {
	    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	        // Enter on key-down is routed through the send button and consumed by
	    	        // returning true, so the field gets no newline. Focus is kept on the field for
	    	        // the next message.
	    	        if((event.getAction() == KeyEvent.ACTION_DOWN) &&
	    	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	            // Perform action on Enter key press
	    	            send.callOnClick();
	    	            textMessage.requestFocus();
	    	            return true;
	    	        }
	    	        return false;
	    	    }
	      });
	      
	      //Do what the send button must to do
	      send.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {

	        	// Only an empty field or a single space is skipped, so other whitespace-only text
	        	// is still sent.
	        	if(!textMessage.getText().toString().equals("") && !textMessage.getText().toString().equals(" ")){
			        String to ="online@conference.xmpp.example";
			        String text = textMessage.getText().toString();
			        // The field is cleared before sending. With no connection, or on
			        // NotConnectedException, the text is put back and the problem is shown.
			        textMessage.setText("");
			        
			        Log.i("XMPPChatDemoActivity ", "Sending text "+text+" to "+to);
			        // A groupchat message addressed to the room itself rather than to one user.
			        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(to, Message.Type.groupchat);
			        msg.setBody(text);
			        if(getChatConnection()!= null){
			        	try {
							getChatConnection().sendPacket(msg);
							// Returning here skips the restore below, so reaching the restore
							// means there was no connection or the send threw.
							return;
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						}
			        }
			        textMessage.setText(text);
			        showMessage(getString(R.string.problem_connecting_server), false);
		        }
			}
	      });
	      
	      TopBarTitle.setText(getString(R.string.activity));    
	  }
	  
	@Override
	public void onStart(){
		  super.onStart();
		  //Load the feed into the list
		  accessFeed(listview);
	}

	@Override
	public void onStop(){
		  super.onStop();
		  
		  // Leaves the feed joined by accessFeed in onStart.
		  exitFeed();
		  
	}
}
