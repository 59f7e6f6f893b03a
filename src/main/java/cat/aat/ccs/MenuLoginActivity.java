/*
 * Login screen that checks the typed username and password, hashes the password to a 32-digit hex
 * MD5 string and sends it with the username and push registration id to `ic.loginUser`. On success
 * the returned user id, username and hash are saved through `d` and the matches screen replaces
 * this one. When no registration id is stored, `RegisterGCM` registers with Google Cloud Messaging
 * in the background and persists the id. `regid` is shared by both tasks, so a login sent before
 * registration finishes carries the value read at start-up. Other buttons open the register,
 * import and password-reminder screens, and Back exits through `finishCCS`.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MenuLoginActivity extends CCSActivity {

	LinearLayout OnlineGameLoginSend;
	
	TextView error_message;
	LinearLayout error_message_container;
	
	/**
	 * Both fields are filled by the click handler on the UI thread and read later by
	 * `ExecuteLogin` on its worker thread.
	 */
	String login_username = "";
	String login_password = "";
	
	Context context;
    /**
     * Request code handed to `getErrorDialog` in `checkPlayServices`.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * Sender id passed to `gcm.register`.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    /**
     * Read from the stored options in `onCreate`, overwritten by `RegisterGCM` and sent with every
     * login request.
     */
    String regid;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_menu_login);
	
        // setup google cloud messaging
        this.context = getApplicationContext();
        this.gcm = GoogleCloudMessaging.getInstance(this);
        this.regid = this.d.getOption("gcm_registration_id", "");
        
        if (this.regid.equals("")) {
	        new RegisterGCM().execute(Integer.toString(user));
        }
		
		final TextView UsernameField = (TextView)findViewById(R.id.login_username);
		final TextView PasswordField = (TextView)findViewById(R.id.login_password);
		
		error_message_container = (LinearLayout)findViewById(R.id.error_message_container);
		error_message = (TextView)findViewById(R.id.error_message);
		
		OnlineGameLoginSend = (LinearLayout)findViewById(R.id.button_online_login_send);
		OnlineGameLoginSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				login_username = UsernameField.getText().toString();
				login_password = PasswordField.getText().toString();
				
				// Both failure branches show the same message; to pass, the username needs at
				// least 3 characters and the password at least 4, so a username "ab" is rejected.
				if (!login_username.equals("") && !login_password.equals("")) {
					
					if (login_password.length() > 3 && login_username.length() > 2) {
						_ExecuteLogin = new ExecuteLogin();
						_ExecuteLogin.execute(MenuLoginActivity.this);
					}
					else {
						
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.invalid_username));
						
					}
				}
				else {
					
					error_message_container.setVisibility(View.VISIBLE);
					error_message.setText(getString(R.string.invalid_username));
					
				}
				
			}
		});
		
		LinearLayout OnlineGameRegisterSend = (LinearLayout)findViewById(R.id.button_online_register);
		OnlineGameRegisterSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(MenuLoginActivity.this, MenuRegisterActivity.class);
			}
		});

		LinearLayout OnlineGameImport = (LinearLayout)findViewById(R.id.button_online_import);
		OnlineGameImport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(MenuLoginActivity.this, MenuImportCCSActivity.class);
			}
		});
		
		LinearLayout WebLink = (LinearLayout)findViewById(R.id.weblink);
		WebLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(MenuLoginActivity.this, MenuRememberPasswordActivity.class);
			}
		});
    }
	
    /**
     * Returns true only when Play services report success; otherwise it shows a resolution dialog
     * for recoverable errors or finishes the activity, and returns false in both cases.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
	
	/**
	 * check login details
	 */
	protected ExecuteLogin _ExecuteLogin;
	protected class ExecuteLogin extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {
			
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");

				md.reset();
				md.update(login_password.getBytes());
				byte[] digest = md.digest();
				
				// Signum 1 makes the digest a positive number, and `toString(16)` drops leading
				// zeros, e.g. a first byte of 0x0a yields 31 digits, which the loop below pads
				// back to 32.
				String password = new BigInteger(1, digest).toString(16);
				
				// fill up with '0'
				while(password.length() < 32 ) { 
					password = "0" + password;
				}
				
				try {
					// Only the hex hash is sent, never the typed password.
					String response = CCSActivity.ic.loginUser(login_username, password, regid);

					// An empty or "-1" response is reported as "0", which `onPostExecute` shows as
					// invalid credentials.
					if (response.equals("") || response.equals("-1")) {
						
						return "0";
						
					}
					else {
						
						// The response is read as id, username and hash at indices 0, 1 and 2.
						// With fewer than three fields it returns "-1", shown as a connection
						// problem; the hashed and the typed password are stored under separate
						// keys.
						String[] values = response.split(";;");
						
						if (values.length >= 3) {
							
							d.setOption("online_username", values[1]);
							d.setOption("online_password", password);
							d.setOption("online_password_clean", login_password);
							d.setOption("online_hash", values[2]);
							d.setOption("online_user_id", values[0]);
							
							return "1";
						}
						else {
							return "-1";
						}
					}
				
				} catch (IOException e) {
					e.printStackTrace();
					return "-1";
				}
				
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				// A missing MD5 algorithm is reported like bad credentials.
				return "0";
			}
			
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Hiding the button blocks a second submission while the request runs; only the
			// failure branches show it again, because success finishes the activity.
			OnlineGameLoginSend.setVisibility(View.INVISIBLE);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("1")) {
				// Runs after the login options above are stored.
				checkUser();
		
				Intent Login = new Intent(MenuLoginActivity.this, MenuMatchesActivity.class);
				// Finishing first keeps the login screen out of the back stack behind the matches
				// screen.
				finish();
				MenuLoginActivity.this.startActivity(Login);
			}
			else if (result.equals("-1")) {
				error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.problem_connecting_server));
				OnlineGameLoginSend.setVisibility(View.VISIBLE);
			}
			else {
				error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.invalid_credentials));
				OnlineGameLoginSend.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Key events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back exits through `finishCCS` instead of the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finishCCS();
			return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * register device with Google Cloud Messaging
	 */
	private class RegisterGCM extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// The result is always empty; the outcome shows only in `regid` and the stored option,
			// and an `IOException` leaves both unchanged.
			String msg = "";

			try {
				// Normally already set in `onCreate`; otherwise the application context is used.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				
				// Writes the shared field from the worker thread, so a later login picks up the
				// new id.
				regid = gcm.register(SENDER_ID);

				// Persist the regID
				d.setOption("gcm_registration_id", regid);
				
			}
			catch (IOException ex) {
			}
			
			return msg;
		}
		
	}
	
}
