/*
 * Builds the settings screen from two parts: one switch per entry of options, each read from and
 * written back to the stored options, and a form that changes the password on the server. The
 * change runs as an AsyncTask. Its background step hashes both passwords, calls the server and, on
 * success, stores the new credentials. onPostExecute then clears the form, drops the chat
 * connection and shows the outcome.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Settings: music, notifications, sounds, vibration and player stats switches (options "1"/"0"),
 * and password change.
 */
public class SettingsActivity extends CCSActivity {
	static final String[] options = {"settings_music", "settings_notifications", "settings_sounds", "settings_vibration", "settings_stats"};
	/**
	 * Must stay index-aligned with options, because the loop pairs switches[i] with options[i].
	 */
	static final int[] switches = {R.id.settings_music, R.id.settings_notifications, R.id.settings_sounds, R.id.settings_vibration, R.id.settings_stats};

	EditText CurrentPassword, NewPassword;
	String current_password = "", new_password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkUserRedirect(this);
		setContentView(R.layout.activity_settings);

		TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(getString(R.string.settings));
		activateGoBack();

		for (int i = 0; i < options.length; i++) {
			final String option = options[i];
			CompoundButton OptionSwitch = (CompoundButton) findViewById(switches[i]);
			// Options default to "1", so a switch that was never saved shows as on.
			OptionSwitch.setChecked(d.getOption(option, "1").equals("1"));
			OptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					d.setOption(option, checked ? "1" : "0");
					// Only the music switch takes effect at once; the others just store "1" or
					// "0".
					if (option.equals("settings_music")) {
						if (checked) getCore().startMusic();
						else getCore().stopMusic();
					}
				}
			});
		}

		CurrentPassword = (EditText) findViewById(R.id.settings_current_password);
		NewPassword = (EditText) findViewById(R.id.settings_new_password);
		findViewById(R.id.settings_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current_password = CurrentPassword.getText().toString();
				new_password = NewPassword.getText().toString();
				// Same minimum length as on registration.
				if (new_password.length() <= 3) {
					showMessage(getString(R.string.password_too_short), false);
				} else if (!actionsDisabled) {
					// A tap while actionsDisabled is set starts no request.
					new changePassword().execute(SettingsActivity.this);
				}
			}
		});
	}

	/**
	 * MD5 in 32 hex digits, as sent at login.
	 */
	static String md5(String s) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(s.getBytes());
		// BigInteger drops leading zero digits. A digest whose first byte is 0x0a prints only 31
		// hex digits, and the loop adds one "0" to reach 32.
		String hash = new BigInteger(1, md.digest()).toString(16);
		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * Changes the password on the server ("1" ok, "-1" wrong current password) and stores the new
	 * one; the chat logs in with it after reconnecting.
	 */
	protected class changePassword extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			try {
				String hash = md5(new_password);
				String result = ic.changePassword(md5(current_password), hash, current_password, new_password);
				// Stored credentials change only on "1"; "-1" or any other answer leaves them as
				// they were.
				if ("1".equals(result)) {
					d.setOption("online_password", hash);
					d.setOption("online_password_clean", new_password);
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				// Network and hashing failures both return "0", which onPostExecute reports as a
				// problem connecting to the server.
				return "0";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return "0";
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingMessage(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LoadingMessage(false);
			if ("1".equals(result)) {
				// Clearing both fields means a second tap finds an empty new password, length 0 <=
				// 3, and is refused as too short.
				CurrentPassword.setText("");
				NewPassword.setText("");
				getCore().beDisconnected();
				showMessage(getString(R.string.password_changed), true);
			} else if ("-1".equals(result)) {
				showMessage(getString(R.string.wrong_password), false);
			} else {
				showMessage(getString(R.string.problem_connecting_server), false);
			}
		}
	}
}
