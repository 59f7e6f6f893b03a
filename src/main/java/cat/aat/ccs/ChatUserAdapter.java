/*
 * Renders each Chat as a row with its user, a presence dot coloured by status, and an unread
 * count. When the adapter is built with a MenuUsersOnlineActivity, each row also shows a new-match
 * button. That button runs sendRequest, which sends the request through the InternetConnection on
 * a background thread. Meanwhile the activity shows a loading state and then a message chosen from
 * the returned code. Without that activity, the button keeps the visibility it has in the inflated
 * layout.
 */
package cat.aat.ccs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class ChatUserAdapter extends ArrayAdapter<Chat> {
	
	  private final Context context;
	  private final InternetConnection ic;
	  private final ArrayList<Chat> values;
	  private MenuUsersOnlineActivity MUO;
	  /**
	   * Holds the most recent task started from any row, and each click replaces it.
	   */
	  sendRequest _sendMatchRequest;
	  
	  public ChatUserAdapter(Context context, ArrayList<Chat> values, InternetConnection ic, MenuUsersOnlineActivity MUO) {
	    super(context, R.layout.activity_chat_mychats_user, values);
	    this.context = context;
	    this.values = values;
	    this.ic = ic;
	    this.MUO = MUO;
	  }
	  
	  /**
	   * Suppresses deprecation warnings for getDrawable, getColor and setBackgroundDrawable used
	   * below.
	   */
	  @SuppressWarnings("deprecation")
	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View rowView = inflater.inflate(R.layout.activity_chat_mychats_user, parent, false);
	    TextView layoutUsername = (TextView) rowView.findViewById(R.id.username);
	    
	    TextView layoutUnread = (TextView) rowView.findViewById(R.id.unread);
	    
	    // Shows the raw user field, domain included, rather than getUser().
	    layoutUsername.setText(values.get(position).user);

	    View MatchOponentStatus = rowView.findViewById(R.id.userStatus);
	    //Canvi de color segons estat
	    Drawable DMatchOponentStatus = context.getResources().getDrawable(R.drawable.circle).mutate();

	    // mutate() gives this row its own drawable state, so the colour filter doesn't tint other
	    // rows that share the circle drawable. Status 2 is online and 1 is away. Anything else,
	    // including the default 0 left after deserialization, is offline.
	    if(values.get(position).status == 2){
	    	DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOnline), PorterDuff.Mode.MULTIPLY));
	    }
	    else if(values.get(position).status == 1){
	    	DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userAway), PorterDuff.Mode.MULTIPLY));
	    }
	    else
	    {
	    	DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOffline), PorterDuff.Mode.MULTIPLY));
	    }
	  //Background setter depends on the build version
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	MatchOponentStatus.setBackgroundDrawable(DMatchOponentStatus);	//Android before 4.1
	    else
	    	MatchOponentStatus.setBackground(DMatchOponentStatus); //Android 4.1 and upper
	    
	    final int final_position = position;
	    LinearLayout ButtonNewMatch = (LinearLayout) rowView.findViewById(R.id.user_button_new_match);
	    // The button is made visible only when MUO is set, but its listener is attached either
	    // way.
	    if(MUO != null) ButtonNewMatch.setVisibility(View.VISIBLE);
	    ButtonNewMatch.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
				     
	            	// A new task is created for each click, because an AsyncTask instance can
	            	// execute only once. The context passed to execute is never read by
	            	// doInBackground.
	            	_sendMatchRequest = new sendRequest(MUO, values.get(final_position).user);
					_sendMatchRequest.execute(context);

	            }
	        }
	    );
	    
        // Zero leaves the counter text as inflated, while for example 3 unread shows '(3)'.
        if(values.get(position).unread > 0)layoutUnread.setText("("+values.get(position).unread+")");

	    return rowView;
	  }
	 
	  //Es crea un asynctask per no carregar l'aplicació mentre es realitza la connexió al servidor.
	  protected class sendRequest extends AsyncTask<Context, Integer, String>
	  {
		  	String user;
		  	MenuUsersOnlineActivity MUO = null;
		  	
	        /**
	         * This MUO shadows the adapter's field. The adapter passes its own, so both refer to
	         * the same activity.
	         */
	        public sendRequest(MenuUsersOnlineActivity MUO, String to) {
	            this.MUO = MUO;
	            this.user = to;

	        }
	      
	        /*
	        * doInBackground(Params... params)
	        *      Override this method to perform a computation on a background thread.
	        */
	        protected String doInBackground(Context...params)
	        {
	        	String result = "";   
	        	try {
					// Sends the user with the fixed arguments '3', '0' and two nulls, and an
					// IOException is turned into the code '-1'.
					result = ic.sendMatchRequest(user,"3","0",null,null);
				} catch (IOException e) {
					e.printStackTrace();
					result = "-1";
				}  
	            return result;
	            
	        }
	      
	        /*
	        * onProgressUpdate(Progress... values)
	        *      Runs on the UI thread after publishProgress(Progress...) is invoked. 
	        *      The specified values are the values passed to publishProgress(Progress...).
	        */
	        @Override
	        protected void onProgressUpdate(Integer... values) 
	        {
	            super.onProgressUpdate(values);
	        }
	      
	        /*
	        * onPreExecute()
	        *      Runs on the UI thread before doInBackground(Params...).
	        */
	        @Override
	        protected void onPreExecute() 
	        {
	            super.onPreExecute();
	            // Requires MUO to be non-null, which holds on the path where the adapter shows the
	            // button.
	            MUO.LoadingMessage(true);
	        }
	      
	      
	        /*
	         * onPostExecute(Result result)
	         *      Runs on the UI thread after doInBackground(Params...). 
	         *      The specified result is the value returned by doInBackground(Params...).
	         *      NOTE: This method won't be invoked if the task was cancelled.
	         */
	        @Override
	        protected void onPostExecute(final String result) 
	        {
	            super.onPostExecute(result);
	            MUO.LoadingMessage(false);
	            // '1' reports success and '-5' means a request to this user already exists. Every
	            // other code, including the '-1' from a failed connection, is reported as a server
	            // problem.
	            if(result.equals("1"))
	        	{
	        		MUO.showMessage(MUO.getString(R.string.request_send_successfully),true);
	        	}
	        	else if(result.equals("-5"))
	        	{
	        		MUO.showMessage(MUO.getString(R.string.another_request_to_this_user),false);
	        	}
	        	else
	        	{ 
	        		MUO.showMessage(MUO.getString(R.string.problem_connecting_server),false);
	        	}
	        }
	  }
}
