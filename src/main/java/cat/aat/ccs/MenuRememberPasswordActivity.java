/*
 * Asks the server to send a forgotten password to an e-mail address. The click handler checks the
 * address with the same pattern used at registration. A background task then calls the server and
 * maps its reply to "1", "-1" or "0". onPostExecute turns these into a success note, an
 * invalid-address error or a connection error.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request a forgotten password by e-mail.
 * 
 */
public class MenuRememberPasswordActivity extends CCSActivity {
	// Create variables
	LinearLayout OnlineGameLoginSend;
	protected ExecuteRememberPassword _ExecuteRememberPassword;
	String login_email = "";
	TextView error_message, ok_message;
	LinearLayout ok_message_container, error_message_container;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_login_remember);

		context = getApplicationContext();
		
		final TextView EmailField = (TextView) findViewById(R.id.login_username);
		error_message_container = (LinearLayout) findViewById(R.id.error_message_container);
		error_message = (TextView) findViewById(R.id.error_message);
		ok_message_container = (LinearLayout) findViewById(R.id.ok_message_container);
		ok_message = (TextView) findViewById(R.id.ok_message);

		OnlineGameLoginSend = (LinearLayout) findViewById(R.id.button_online_login_send);
		OnlineGameLoginSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				login_email = EmailField.getText().toString();
				// An invalid address shows the error without contacting the server. That error
				// stays visible until a later reply replaces or hides it.
				if (login_email.length() > 0 && isEmailValid(login_email)) {
					_ExecuteRememberPassword = new ExecuteRememberPassword();
					_ExecuteRememberPassword.execute(MenuRememberPasswordActivity.this);
				} else {
					error_message_container.setVisibility(View.VISIBLE);
					error_message.setText(getString(R.string.invalid_email));
				}
			}

		});
	}

	/**
	 * Uses the same pattern as MenuRegisterActivity.isEmailValid: a whole-string, case-insensitive
	 * match that needs a dot in the domain and a final part of at least two letters.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	protected class ExecuteRememberPassword extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... activity) {
			String status;
    		
    		try {
    			String loginStatus = ic.rememberUserPassword(login_email);
    		    // An empty reply or "-1" counts as an unknown address, and any other reply counts
    		    // as success.
    		    if(loginStatus.equals("") || loginStatus.equals("-1")) {
    		    	status = "-1";
    		    } else {
    		    	status = "1";
    		    }
    		} catch (IOException e) {
    			e.printStackTrace();
    			// A network error yields "0", which is shown as a server connection problem.
    			status = "0";
    		}
            
            return status;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The send button is hidden during the request and restored only on failure, so after
			// success no second request can be sent from this screen.
			OnlineGameLoginSend.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("1")) {
				// Success hides any earlier error before showing the confirmation.
				error_message_container.setVisibility(View.GONE);
				ok_message_container.setVisibility(View.VISIBLE);
				ok_message.setText(getString(R.string.remember_password_ok));
			} else if(result.equals("-1")) {
				error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.invalid_email));
				OnlineGameLoginSend.setVisibility(View.VISIBLE);
			} else {
				error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.problem_connecting_server));
				OnlineGameLoginSend.setVisibility(View.VISIBLE);
			}
		}
	}
}
