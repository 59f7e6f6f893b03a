/*
 * Registers a new online account. The username, e-mail and password are checked locally first. A
 * background task then sends the registration, logs in, stores the returned credentials as options
 * and moves to the matches screen. On creation the device is also registered for Google Cloud
 * Messaging when no registration id is stored; the id is kept in regid and in the options for the
 * later login call. The e-mail field is prefilled from the first Google account on the device, and
 * onPostExecute turns each server status into a message or the next screen.
 */
package cat.aat.ccs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Register a new online user.
 *
 */
public class MenuRegisterActivity extends CCSActivity {
	// Create variables
	LinearLayout OnlineGameRegisterSend;
	protected ExecuteRegister _ExecuteRegister;
	String login_username = "", login_email = "", login_password = "";
	TextView error_message;
	LinearLayout error_message_container;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String regid;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_register);
		
		context = getApplicationContext();

		gcm = GoogleCloudMessaging.getInstance(this);
		regid = d.getOption("gcm_registration_id", "");
		
		// Registration runs only while no id is stored. A failed attempt stores nothing, so the
		// next onCreate tries again.
		if (regid.equals("")) {
			RegisterGCM task = new RegisterGCM();
			String[] params = {Integer.toString(user)};
			task.execute(params);
		}
		
		final TextView UsernameField = (TextView) findViewById(R.id.login_username);
		final TextView EmailField = (TextView) findViewById(R.id.login_email);
		final TextView PasswordField = (TextView) findViewById(R.id.login_password);
		
		error_message_container = (LinearLayout) findViewById(R.id.error_message_container);
		error_message = (TextView) findViewById(R.id.error_message);
		// getEmail returns null when the device has no Google account.
		EmailField.setText(MenuRegisterActivity.getEmail(this));
		
		OnlineGameRegisterSend = (LinearLayout) findViewById(R.id.button_online_register);
		OnlineGameRegisterSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				error_message_container.setVisibility(View.GONE);
				login_username = UsernameField.getText().toString();
				login_email = EmailField.getText().toString();
				login_password = PasswordField.getText().toString();
				// When a field is empty, the first failing check in the order username, e-mail,
				// password picks the message. For example, username "bob", a valid e-mail and an
				// empty password pass the first two checks and show password too short.
				if(login_username.equals("") || login_email.equals("") || login_password.equals("")) {
					if (login_username.length() <= 2) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.username_too_short));
					} else if (!isEmailValid(login_email)) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.invalid_email));
					} else if (login_password.length() <= 3) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.password_too_short));
					}
				} else if(login_password.length() > 3 && login_username.length() > 2 && isEmailValid(login_email)) {
					_ExecuteRegister = new ExecuteRegister();
				    _ExecuteRegister.execute(MenuRegisterActivity.this);
				} else {
					if (login_username.length() <= 2) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.username_too_short));
					} else if (!isEmailValid(login_email)) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.invalid_email));
					} else if (login_password.length() <= 3) {
						error_message_container.setVisibility(View.VISIBLE);
						error_message.setText(getString(R.string.password_too_short));
					}
				}
			}

		});
	}
	
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}
	
    /**
     * Returns the name of the first account of type com.google, or null if there is none.
     */
    static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context); 
        Account account = getAccount(accountManager);

        if (account == null) {
          return null;
        } else {
          return account.name;
        }
      }
    
      private static Account getAccount(AccountManager 
      accountManager) {
        Account[] accounts = 
          accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
          account = accounts[0];
        } else {
          account = null;
        }
        return account;
      }
    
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
	    
	protected class ExecuteRegister extends AsyncTask<Context, Integer, String> {
        
		@Override
        protected String doInBackground(Context... activity) {
			try {
				// The password is hashed with MD5 and written as hex. BigInteger drops leading
				// zero digits, so a digest whose first byte is 0x0a prints as 31 characters, and
				// the loop pads it back to 32.
				MessageDigest md = MessageDigest.getInstance("MD5");
	            md.reset();
	            md.update(login_password.getBytes());
	            byte[] digest = md.digest();
	            BigInteger bigInt = new BigInteger(1,digest);
	            String md5Hex = bigInt.toString(16);
	
	            while(md5Hex.length() < 32 ){
	                md5Hex = "0"+md5Hex;
	            }
	            
	            String status;
	    		
	    		try {
	    			// Any server status other than "1" is returned unchanged, so codes such as
	    			// "-2" and "-3" reach onPostExecute as they are.
	    			status = ic.registerUser(login_username, login_email, md5Hex, login_password);
	    			if(status.equals("1")) {
	    				// Login happens only after a successful registration and uses the hash
	    				// together with the current regid.
	    				String loginStatus = ic.loginUser(login_username, md5Hex, regid);
	    				if(!loginStatus.equals("") && !loginStatus.equals("-1")){
	    					// The login reply is split on ";;": the user id is at index 0, the
	    					// username at 1 and the hash at 2. These values and both password
	    					// forms become stored options.
	    					String Values[] = loginStatus.split(";;");
	    					d.setOption("online_username", Values[1]);
	    					d.setOption("online_password", md5Hex);
	    					d.setOption("online_password_clean", login_password);
	    					d.setOption("online_hash", Values[2]);
	    					d.setOption("online_user_id", Values[0]);
	    					status = "1";
	    				} else {
	    					status = "-1";
	    				}
	    			}
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			// A network error yields "0", which onPostExecute treats as a generic failure.
	    			// The same applies to the "0" returned when MD5 is unavailable.
	    			status = "0";
	    		}
                
                return status;
                
            } catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
	        
			return "0";
        }
        
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			// The send button stays hidden while the request runs so it cannot be sent twice, and
			// each failure branch shows it again.
			OnlineGameRegisterSend.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if(result.equals("1")) {
            	// Finishing removes the register screen, so going back from the matches screen
            	// does not return here.
            	checkUser();
            	
    			Intent Login = new Intent(MenuRegisterActivity.this, MenuMatchesActivity.class);
    			finish();
    			startActivity(Login);
            } else if(result.equals("-1")) {
            	error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.something_fails));
				OnlineGameRegisterSend.setVisibility(View.VISIBLE);
            } else if(result.equals("-2")) {
            	error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.username_already_exists));
				OnlineGameRegisterSend.setVisibility(View.VISIBLE);
        	} else if(result.equals("-3")) {
        		error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.email_already_exists));
				OnlineGameRegisterSend.setVisibility(View.VISIBLE);
        	} else {
            	error_message_container.setVisibility(View.VISIBLE);
				error_message.setText(getString(R.string.something_fails));
				OnlineGameRegisterSend.setVisibility(View.VISIBLE);
            }
        }
	}
	
	private class RegisterGCM extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... arg0) {
	            String msg = "";
	            try {
	                // gcm is normally set in onCreate. If it is null, it is fetched again with the
	                // application context.
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                // On success the id is saved, so later onCreate calls skip registration. An
	                // IOException is ignored and nothing is saved.
	                regid = gcm.register(SENDER_ID);
	                
	                d.setOption("gcm_registration_id", regid);
	            } catch (IOException ex) {
	            }
	            
	            return msg;
	        }
	}
}
