/*
 * Reads a new username and an old username and password, checks their lengths, then runs
 * ExecuteRegister in the background. onCreate first starts RegisterGCM when no registration id is
 * stored; that task writes the id to regid and to d, and the later login call sends regid.
 * ExecuteRegister hashes the password to zero-padded hex MD5 and passes the values to
 * ic.registerUserImport. Only a "1" from that call leads on to ic.loginUser and to storing the
 * returned fields. onPostExecute turns the status string into either finishing and opening
 * MenuActivity or an error message with the button shown again. The login_ fields carry the form
 * values from the click handler to the background task.
 */
package cat.aat.ccs;

import android.content.Context;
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

public class MenuImportCCSActivity extends CCSActivity {
    /**
     * Request code given to the Play Services error dialog so its result can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Context context;
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Loaded in onCreate and overwritten by RegisterGCM on a background thread. ExecuteRegister
     * sends whatever value it holds at login time, which is still empty if registration has not
     * finished.
     */
    String regid;

    /**
     * Holds the most recent task, since each valid click creates and starts a new one.
     */
    protected ExecuteRegister _ExecuteRegister;
    LinearLayout OnlineGameRegisterSend;
    LinearLayout error_message_container;
    TextView error_message;
    /**
     * These three fields are filled on each click and read by ExecuteRegister on its worker
     * thread.
     */
    String login_new_username = "";
    String login_username = "";
    String login_password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_register_import);

        context = getApplicationContext();
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = d.getOption("gcm_registration_id", "");
        // An empty stored id means no registration is held yet, so one is requested in the
        // background.
        if (regid.equals("")) {
            RegisterGCM task = new RegisterGCM();
            task.execute(Integer.toString(user));
        }

        final TextView NewUsernameField = (TextView) findViewById(R.id.login_username);
        final TextView UsernameField = (TextView) findViewById(R.id.login_old_ccs_username);
        final TextView PasswordField = (TextView) findViewById(R.id.login_old_ccs_password);

        error_message_container = (LinearLayout) findViewById(R.id.error_message_container);
        error_message = (TextView) findViewById(R.id.error_message);

        OnlineGameRegisterSend = (LinearLayout) findViewById(R.id.button_online_register);
        OnlineGameRegisterSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clears any earlier error before the new input is checked.
                error_message_container.setVisibility(View.GONE);
                login_new_username = NewUsernameField.getText().toString();
                login_username = UsernameField.getText().toString();
                login_password = PasswordField.getText().toString();

                if (!login_username.equals("") && !login_password.equals("") && !login_new_username.equals("")) {

                    // The password needs at least 4 characters and each username at least 3, so
                    // "abc", "xyz" and "pass" pass, while "ab" as the new username fails.
                    if (login_password.length() > 3 && login_username.length() > 2 && login_new_username.length() > 2) {
                        _ExecuteRegister = new ExecuteRegister();
                        _ExecuteRegister.execute(MenuImportCCSActivity.this);
                    } else {
                        // Only the first failing check is reported, in the order new username, old
                        // username, password.
                        if (login_new_username.length() <= 2) {
                            error_message_container.setVisibility(View.VISIBLE);
                            error_message.setText(getString(R.string.username_too_short));
                        } else if (login_username.length() <= 2) {
                            error_message_container.setVisibility(View.VISIBLE);
                            error_message.setText(getString(R.string.username_too_short));
                        } else if (login_password.length() <= 3) {
                            error_message_container.setVisibility(View.VISIBLE);
                            error_message.setText(getString(R.string.password_too_short));
                        }
                    }
                } else {
                    // Reached when any field is empty. An empty field has length 0, so the same
                    // length checks name it; with valid usernames and an empty password this shows
                    // password_too_short.
                    if (login_new_username.length() <= 2) {
                        error_message_container.setVisibility(View.VISIBLE);
                        error_message.setText(getString(R.string.username_too_short));
                    } else if (login_username.length() <= 2) {
                        error_message_container.setVisibility(View.VISIBLE);
                        error_message.setText(getString(R.string.username_too_short));
                    } else if (login_password.length() <= 3) {
                        error_message_container.setVisibility(View.VISIBLE);
                        error_message.setText(getString(R.string.password_too_short));
                    }
                }
            }
        });

    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the resolution dialog, and any other
     * error finishes the activity; both cases return false.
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
     * Registers with SENDER_ID and stores the returned id. On IOException nothing is stored and
     * regid keeps its old value, and the task always returns an empty string.
     */
    private class RegisterGCM extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            String msg = "";
            try {
                if (gcm == null) {
                    // Falls back to the application context if gcm was never set.
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                regid = gcm.register(SENDER_ID);
                d.setOption("gcm_registration_id", regid);
            } catch (IOException ex) {}
            return msg;
        }
    }

    protected class ExecuteRegister extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... contexts) {
            String status;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                // getBytes uses the platform default charset, so the hash depends on how the
                // password encodes there.
                md.update(login_password.getBytes());
                byte[] digest = md.digest();
                BigInteger bigInt = new BigInteger(1, digest);
                String hashtext = bigInt.toString(16);
                // BigInteger drops leading zeros, so a digest that starts with byte 0x0a gives
                // only 31 hex digits, and this loop pads it back to 32.
                while (hashtext.length() < 32) {
                    hashtext = "0" + hashtext;
                }
                try
                {
                    status = ic.registerUserImport(login_new_username, login_username, hashtext, login_password);
                    // Only "1" leads to the login. Any other status from registerUserImport is
                    // returned unchanged for onPostExecute to map.
                    if (status.equals("1")) {
                        String loginResponse = ic.loginUser(login_new_username, hashtext, regid);
                        // An empty reply or "-1" becomes status "-1", which is shown as an invalid
                        // login.
                        if (!loginResponse.equals("") && !loginResponse.equals("-1")) {
                            // response format: user id;;username;;hash
                            String[] response = loginResponse.split(";;");
                            // For the reply "42;;bob;;abc", the stored user id is 42, the username
                            // bob and the hash abc.
                            d.setOption("online_username", response[1]);
                            d.setOption("online_password", hashtext);
                            d.setOption("online_password_clean", login_password);
                            d.setOption("online_hash", response[2]);
                            d.setOption("online_user_id", response[0]);
                            status = "1";
                        } else {
                            status = "-1";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure in either call gives status "0", which shows the generic
                    // error.
                    status = "0";
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // A missing MD5 provider also gives "0".
                status = "0";
            }
            return status;
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE hides the button while the task runs, so it cannot be pressed twice, and
            // its layout space is kept.
            OnlineGameRegisterSend.setVisibility(View.INVISIBLE);
        }
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            if (status.equals("1")) {
                // checkUser runs before finish and before the menu launch.
                checkUser();
                finish();
                launchActivity(MenuImportCCSActivity.this, MenuActivity.class);
            } else {
                // "-1" means a bad login and "-2" a taken username, while every other status shows
                // something_fails. Each error path shows the button again so the user can retry.
                if (status.equals("-1")) {
                    error_message_container.setVisibility(View.VISIBLE);
                    error_message.setText(getString(R.string.invalid_login));
                    OnlineGameRegisterSend.setVisibility(View.VISIBLE);
                } else {
                    if (status.equals("-2")) {
                        error_message_container.setVisibility(View.VISIBLE);
                        error_message.setText(getString(R.string.username_already_exists));
                        OnlineGameRegisterSend.setVisibility(View.VISIBLE);
                    } else {
                        error_message_container.setVisibility(View.VISIBLE);
                        error_message.setText(getString(R.string.something_fails));
                        OnlineGameRegisterSend.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
