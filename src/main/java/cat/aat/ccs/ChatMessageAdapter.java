/*
 * Renders each ChatMessage as a row with a username and its text. The user code picks the style:
 * -1 hides the username and greys the text, while 0 and every other value show the username in one
 * of two colours. When the hosting context is a ChatRoomActivity, tapping a username opens that
 * user's profile.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
	  private final Context context;
	  private final ArrayList<ChatMessage> values;

	  public ChatMessageAdapter(Context context, ArrayList<ChatMessage> values) {
		  super(context, R.layout.activity_chat_message, values);
		  this.context = context;
		  this.values = values;
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
		  View rowView = inflater.inflate(R.layout.activity_chat_message, parent, false);
		  TextView layoutUsername = (TextView) rowView.findViewById(R.id.username);
		  TextView layoutMessage = (TextView) rowView.findViewById(R.id.message);
		  // Code -1 marks a line without a speaker, so only its text is shown.
		  if(values.get(position).user == -1){
			  layoutUsername.setVisibility(View.GONE);
			  layoutMessage.setTextColor(Color.parseColor("#777777"));
			  layoutMessage.setText(values.get(position).message);
		  }
		  else{
			  layoutUsername.setText(values.get(position).username + ":");
	  		  // 0 is the code that Chat.addMessage stores. 1, which comes from addUnreadedMessage,
	  		  // and any other value take the second colour.
	  		  if(values.get(position).user == 0){
	  			layoutUsername.setTextColor(Color.parseColor("#cc00aa33"));
	  		  }
	  		  else{
	  			layoutUsername.setTextColor(Color.parseColor("#6b8bcc"));
	  		  }
	  		  layoutMessage.setText(values.get(position).message);
		  }
		  
		  //Si està en la chatroom
		  String canName = context.getClass().getCanonicalName();
		  // Matched by exact class name, so subclasses of ChatRoomActivity don't get the profile
		  // link.
		  if (canName.equals("cat.aat.ccs.ChatRoomActivity")) {
			 layoutUsername.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	          	
				   // switch the Activity
					Intent UserProfileIntent = new Intent(context, MenuUserProfileActivity.class);
					((ChatRoomActivity) context).finish();
					// The room activity is finished and its intent is passed on as
					// previousActivityIntent. username is the transient field, so it is null for
					// messages restored by deserialization.
					UserProfileIntent.putExtra("username", values.get(position).username);
					UserProfileIntent.putExtra("previousActivityIntent", ((ChatRoomActivity) context).getIntent());
					((ChatRoomActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					context.startActivity(UserProfileIntent);
	            }
	         });
		  
		  }
		  notifyDataSetChanged();

	    return rowView;
	  }
}
