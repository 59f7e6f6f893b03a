/*
 * Store screen with five purchase buttons. Each button opens a yes/no dialog that shows a price,
 * and only Yes starts the matching AsyncTask, which makes the purchase call off the UI thread. All
 * five tasks share one result protocol. "-2" shows the not-enough-coins message, and "-1" comes
 * from a caught IOException. Any other string counts as success. For the player, field and ball
 * items, that string is parsed as an integer id, this activity is finished, and the screen for the
 * new item is opened. The no-ads purchase stays here and only shows a confirmation. The loading
 * overlay is shown before each request and hidden at the end of every path.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class MenuStoreActivity extends CCSActivity {

    /**
     * Each field holds the most recent task of its kind. A new instance is created per confirmed
     * tap, because an AsyncTask can run only once.
     */
    protected newPlayer _newPlayer;
    protected newField _newField;
    protected newBall _newBall;
    protected newBallSpecial _newBallSpecial;
    protected noAds _noAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkUserRedirect(this);

        setContentView(R.layout.activity_menu_store);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.store));

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                launchActivity(MenuStoreActivity.this, MenuActivity.class);
			}
		});

        // The 1000 is only a format argument for the confirmation text. The purchase call itself
        // sends no price.
        LinearLayout newPlayer = (LinearLayout) findViewById(R.id.new_player_button);
        newPlayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MenuStoreActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.store_confirmation_message, 1000))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The task is created only in the positive-button listener. The
                                // negative button has a null listener, so No just closes the
                                // dialog and sends no request.
                                _newPlayer = new newPlayer();
                                _newPlayer.execute(MenuStoreActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // Same dialog-then-task pattern as the player button, with 5000 shown as the price.
        LinearLayout newField = (LinearLayout) findViewById(R.id.new_field_button);
        newField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MenuStoreActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.store_confirmation_message, 5000))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _newField = new newField();
                                _newField.execute(MenuStoreActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // Same pattern, with 1000 shown as the price for a ball.
        LinearLayout newBall = (LinearLayout) findViewById(R.id.new_ball_button);
        newBall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MenuStoreActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.store_confirmation_message, 1000))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _newBall = new newBall();
                                _newBall.execute(MenuStoreActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // Same pattern, with 3000 shown as the price for a special ball.
        LinearLayout newBallSpecial = (LinearLayout) findViewById(R.id.new_ball_special_button);
        newBallSpecial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MenuStoreActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.store_confirmation_message, 3000))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _newBallSpecial = new newBallSpecial();
                                _newBallSpecial.execute(MenuStoreActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        LinearLayout noAds = (LinearLayout) findViewById(R.id.no_ads_button);
        noAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shown price is 3000 for removing the ads.
                new AlertDialog.Builder(MenuStoreActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.store_confirmation_message, 3000))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _noAds = new noAds();
                                _noAds.execute(MenuStoreActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    /**
     * Buys a new player. On success it replaces this screen with the detail screen for that
     * player.
     */
    protected class newPlayer extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // The string from newPlayer is passed through unchanged. It is "-2" when coins are
                // short, and otherwise the new player's id.
                return ic.newPlayer();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // "-2" is tested first, so it is never taken for success. A "-1" result matches
            // neither branch, so a connection failure shows no message and only hides the overlay.
            if (result.equals("-2")) { // not enough coins
                showMessage(getString(R.string.not_enough_coins), false);

            } else if (!result.equals("-1")) {
                refreshCoins();

                // The confirmation is queued for the next screen instead of shown here, because
                // this activity is finished a few lines below.
                showMessageOnNextActivity(getString(R.string.new_player_confirmation), true);

                // Launch player detail for the new player
                Intent PlayerDetailIntent = new Intent(MenuStoreActivity.this, MenuPlayerDetailActivity.class);
                // finish() only marks this activity to close; the rest of the method still runs.
                // This keeps the store out of the back stack. The store's own intent is passed
                // along as previousActivityIntent.
                finish();
                // The success string must be a decimal integer. For example, "42" becomes the
                // extra id = 42, while a non-numeric string would throw NumberFormatException
                // here.
                PlayerDetailIntent.putExtra("id", Integer.parseInt(result));
                PlayerDetailIntent.putExtra("previousActivityIntent", getIntent());
                // Sets the slide-in-from-right animation for the switch to the next screen.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(PlayerDetailIntent);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }

    /**
     * Buys a new field, using the same result protocol as newPlayer. On success it opens
     * MenuTeamFieldsActivity with the returned id.
     */
    protected class newField extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // Returns "-2" for too few coins, "-1" is added here on IOException, and any other
                // value is treated as the new field's id.
                return ic.newField();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Same order of checks as the other tasks: "-2" is handled before the "-1" exclusion,
            // and "-1" falls through silently.
            if (result.equals("-2")) { // not enough coins
                showMessage(getString(R.string.not_enough_coins), false);

            } else if (!result.equals("-1")) {
                refreshCoins();

                showMessageOnNextActivity(getString(R.string.new_field_confirmation), true);

                // Launch team fields with the new field
                Intent PlayerDetailIntent = new Intent(MenuStoreActivity.this, MenuTeamFieldsActivity.class);
                // The store finishes before the fields screen starts. Both the new id and the
                // store's intent go along as extras.
                finish();
                PlayerDetailIntent.putExtra("id", Integer.parseInt(result));
                PlayerDetailIntent.putExtra("previousActivityIntent", getIntent());
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(PlayerDetailIntent);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }

    /**
     * Buys a new ball. On success it opens MenuTeamBallsActivity with the returned id.
     */
    protected class newBall extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // The returned string is either a status code or the new ball's id, which is
                // parsed later in onPostExecute.
                return ic.newBall();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("-2")) { // not enough coins
                showMessage(getString(R.string.not_enough_coins), false);

            } else if (!result.equals("-1")) {
                refreshCoins();

                showMessageOnNextActivity(getString(R.string.new_ball_confirmation), true);

                // Launch team balls with the new ball
                Intent PlayerDetailIntent = new Intent(MenuStoreActivity.this, MenuTeamBallsActivity.class);
                // The store is finished, and the balls screen gets the id and the store's intent
                // as extras.
                finish();
                PlayerDetailIntent.putExtra("id", Integer.parseInt(result));
                PlayerDetailIntent.putExtra("previousActivityIntent", getIntent());
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(PlayerDetailIntent);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }

    /**
     * Buys a special ball with the same protocol. Its success path matches newBall, reusing
     * new_ball_confirmation and opening the same MenuTeamBallsActivity.
     */
    protected class newBallSpecial extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                return ic.newBallSpecial();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // "-2" means not enough coins for the special ball. Any other value except "-1" goes
            // to the navigation branch.
            if (result.equals("-2")) { // not enough coins
                showMessage(getString(R.string.not_enough_coins), false);

            } else if (!result.equals("-1")) {
                refreshCoins();

                showMessageOnNextActivity(getString(R.string.new_ball_confirmation), true);

                // Launch team balls with the new ball
                Intent PlayerDetailIntent = new Intent(MenuStoreActivity.this, MenuTeamBallsActivity.class);
                finish();
                // Integer.parseInt needs the success value to be numeric, just as in the other
                // item purchases.
                PlayerDetailIntent.putExtra("id", Integer.parseInt(result));
                PlayerDetailIntent.putExtra("previousActivityIntent", getIntent());
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(PlayerDetailIntent);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }

    /**
     * Removes ads. Unlike the item purchases, success neither parses the result nor leaves this
     * screen.
     */
    protected class noAds extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // Any string other than "-2" and "-1" counts as success here, because it is never
                // converted to an id.
                return ic.noAds();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("-2")) { // not enough coins
                showMessage(getString(R.string.not_enough_coins), false);

            } else if (!result.equals("-1")) {
                // The result is shown directly with showMessage because this activity stays open,
                // so there is no next screen to carry the message.
                refreshCoins();
                showMessage(getString(R.string.no_ads_confirmation), true);
            }

            // Hide loading overlay
            LoadingMessage(false);
        }
    }

}
