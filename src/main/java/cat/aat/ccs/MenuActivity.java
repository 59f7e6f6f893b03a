/*
 * Builds the main menu: it lays out the screen, shows the coin count and the username, and wires
 * each menu entry to open another screen, close this one or exit. Two background tasks call
 * CCSActivity.ic. On each creation one checks the ads-free status and hands the answer to d under
 * user_ads_free, and the other resends the validation email when the validation message is tapped.
 * The offer-wall entry connects to Tapjoy with the user id and then requests an OfferWall
 * placement. The placement's listener shows the wall once it is ready, and refreshes the coins
 * when the wall is closed or a reward or purchase is requested.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.util.Hashtable;

public class MenuActivity extends CCSActivity {
    /**
     * The chat room, forum, competitions and chat entries are kept as fields; every other entry is
     * looked up and wired inside onCreate.
     */
    LinearLayout ButtonMenuChatRoom;
    LinearLayout ButtonMenuForum;
    LinearLayout ButtonMenuCompetitions;
    RelativeLayout ButtonMenuChat;
    TextView ValidationMessage;
    /**
     * Made visible when the offer-wall entry is tapped. The only place that hides it again is the
     * placement's onContentShow callback.
     */
    TextView offerWallLoading;

    /**
     * A new placement replaces this one after each successful connect, so it holds only the latest
     * request.
     */
    private TJPlacement offerwallPlacement;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkUser();
        setContentView(R.layout.activity_menu);
        // Coins are also refreshed after the offer wall is dismissed or after a reward or purchase
        // request, so the count shown follows those events.
        refreshCoins();

        TextView TextUsername = (TextView) findViewById(R.id.menu_text_online_username);
        TextUsername.setText(username);

        offerWallLoading = (TextView) findViewById(R.id.menu_offerwall_loading);

        activateGoBack();

        LinearLayout myProfile = (LinearLayout) findViewById(R.id.myProfile);
        myProfile.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Only the profile entry checks actionsDisabled; the
                                             // other listeners in this method launch their screens
                                             // whatever its value.
                                             if(!actionsDisabled) {
                                                 Intent UserProfileIntent = new Intent(MenuActivity.this, MenuUserProfileActivity.class);
                                                 // finish runs before startActivity, so the menu
                                                 // leaves the back stack. Its own intent goes along
                                                 // as previousActivityIntent, and myprofile marks the
                                                 // profile as the signed-in user's.
                                                 finish();
                                                 UserProfileIntent.putExtra("username", username);
                                                 UserProfileIntent.putExtra("myprofile", true);
                                                 UserProfileIntent.putExtra("previousActivityIntent", getIntent());
                                                 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                 startActivity(UserProfileIntent);
                                             }
                                         }
                                     }
        );

        // On tablets, the is_tablet item and its separator are made visible; on other devices they
        // keep whatever visibility the layout gives them.
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.is_tablet).setVisibility(View.VISIBLE);
            findViewById(R.id.is_tablet_separator).setVisibility(View.VISIBLE);
        }

        ValidationMessage = (TextView) findViewById(R.id.validation_message);
        ValidationMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is made on every tap, because an AsyncTask instance can be executed
                // only once and a second execute on it would throw.
                resendValidationEmail _resendValidationEmail = new resendValidationEmail();
                _resendValidationEmail.execute(MenuActivity.this);
            }
        });

        // The result of this check is only stored. Nothing on this screen changes with it.
        checkAdsFree _checkAdsFree = new checkAdsFree();
        _checkAdsFree.execute(this);


        LinearLayout ButtonAddCoins = (LinearLayout) findViewById(R.id.AddCoins);
        // Unlike the other entries, AddCoins is null-checked, so the layout may leave it out; for
        // the other entries, a missing view would make setOnClickListener throw.
        if (ButtonAddCoins != null) {
            ButtonAddCoins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchActivityOverrideBack(MenuActivity.this, MenuDonationsActivity.class);
                }
            });
        }

        LinearLayout ButtonMenuHelp = (LinearLayout) findViewById(R.id.button_menu_help);
        ButtonMenuHelp.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  launchActivityOverrideBack(MenuActivity.this, MenuHelpActivity.class);
                                              }
                                          }
        );

        LinearLayout ButtonMenuWall = (LinearLayout) findViewById(R.id.button_menu_wall);
        ButtonMenuWall.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {

                                                  // The label is shown before connecting, and it stays
                                                  // visible until the wall content is shown.
                                                  offerWallLoading.setVisibility(View.VISIBLE);

                                                  // Both flags are strings. The user id is the decimal
                                                  // form of user, so a user of 42 is sent as "42".
                                                  Hashtable< String, Object > connectFlags = new Hashtable< String, Object >();
                                                  connectFlags.put( "TJC_OPTION_ENABLE_LOGGING", "true");
                                                  connectFlags.put( "TJC_OPTION_USER_ID", Integer.toString(user));

                                                  // Each tap connects again. On success the placement
                                                  // request starts and the same user id is set once
                                                  // more through setUserID.
                                                  Tapjoy.connect(getApplicationContext(),"YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
                                                      @Override
                                                      public void onConnectSuccess() {
                                                          callShowOffers();
                                                          Tapjoy.setUserID(Integer.toString(user));
                                                      }

                                                      @Override
                                                      public void onConnectFailure() {

                                                      }

                                                  });

                                                  Tapjoy.setDebugEnabled(true);
                                              }
                                          }
        );

        LinearLayout ButtonMenuSettings = (LinearLayout) findViewById(R.id.button_menu_settings);
        ButtonMenuSettings.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      launchActivityOverrideBack(MenuActivity.this, SettingsActivity.class);
                                                  }
                                              }
        );

        LinearLayout ButtonMenuBeAway = (LinearLayout) findViewById(R.id.button_menu_be_away);
        ButtonMenuBeAway.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Closes only this activity, leaving whatever lies
                                                    // beneath it; the Exit entry below calls finishCCS
                                                    // instead.
                                                    finish();
                                                }
                                            }
        );

        ButtonMenuChatRoom = (LinearLayout) findViewById(R.id.button_menu_chat_room);
        ButtonMenuForum = (LinearLayout) findViewById(R.id.button_menu_forum);
        ButtonMenuCompetitions = (LinearLayout) findViewById(R.id.button_menu_competitions);
        ButtonMenuChat = (RelativeLayout) findViewById(R.id.button_menu_chat);
        // Each call attaches a listener that opens the given screen through launchActivity. The
        // views must exist, because launchOnClick dereferences them.
        launchOnClick(findViewById(R.id.button_menu_matches), MenuMatchesActivity.class);
        launchOnClick(findViewById(R.id.button_menu_matches_live), MenuMatchesLiveActivity.class);
        launchOnClick(findViewById(R.id.button_menu_requests), MenuMatchesRequestsActivity.class);
        launchOnClick(findViewById(R.id.button_menu_team), MenuTeamActivity.class);
        launchOnClick(findViewById(R.id.button_menu_squad), MenuSquadActivity.class);
        launchOnClick(findViewById(R.id.button_menu_lineups), MenuLineupsActivity.class);
        launchOnClick(findViewById(R.id.button_menu_scout), MenuScoutActivity.class);
        launchOnClick(findViewById(R.id.button_menu_transfers), MenuTransfersActivity.class);
        launchOnClick(findViewById(R.id.button_menu_retirements), MenuRetirementsActivity.class);
        launchOnClick(findViewById(R.id.button_menu_ranking), MenuRankingActivity.class);
        launchOnClick(findViewById(R.id.button_menu_store), MenuStoreActivity.class);
        launchOnClick(ButtonMenuCompetitions, MenuCompetitionsActivity.class);
        launchOnClick(ButtonMenuForum, MenuForumActivity.class);
        launchOnClick(ButtonMenuChatRoom, ChatRoomActivity.class);
        launchOnClick(ButtonMenuChat, ChatChatsActivity.class);
        launchOnClick(findViewById(R.id.button_menu_welcome), MenuWelcomeActivity.class);

        LinearLayout ButtonMenuExit = (LinearLayout) findViewById(R.id.button_menu_exit);
        ButtonMenuExit.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  finishCCS();
                                              }
                                          }
        );
    }

    /**
     * Opens the given screen from a menu entry.
     */
    private void launchOnClick(View entry, final Class<?> target) {
        // target is final so the anonymous listener can capture it. entry must not be null, or
        // setOnClickListener throws.
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(MenuActivity.this, target);
            }
        });
    }

    /**
     * Returns whatever CCSActivity.ic.resendValidationEmail returns, or "-1" on IOException. Only
     * "1" brings up the confirmation dialog; any other value just hides the loading message.
     */
    protected class resendValidationEmail extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            try {
                return CCSActivity.ic.resendValidationEmail();
            } catch (IOException e) {
                e.printStackTrace();
                return "-1";
            }

        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here on the UI thread before the call starts, and hidden again in
            // onPostExecute whatever the result.
            LoadingMessage(true);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LoadingMessage(false);
            if (result.equals("1")){
                // The dialog has a single OK button with a null listener, so tapping it only
                // dismisses the dialog.
                new AlertDialog.Builder(MenuActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.validate_message_ok))
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Runs once per menu creation. The returned string is not used after onPostExecute apart from
     * hiding the loading message.
     */
    protected class checkAdsFree extends AsyncTask<Context, Integer, String> {

        protected String doInBackground(Context... contexts) {
            String result;
            try {
                result = CCSActivity.ic.checkAdsFree();
                // The value is stored only when the call succeeds. On IOException nothing is
                // stored and "-1" is returned instead.
                d.setOption("user_ads_free", result);
            } catch (IOException e) {
                e.printStackTrace();
                result = "-1";
            }

            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LoadingMessage(false);
        }
    }

    private void callShowOffers() {

        // The listener drives the rest of the flow: content ready leads to show, show hides the
        // loading label, and dismiss, purchase and reward each refresh the coins.
        offerwallPlacement = new TJPlacement(this, "OfferWall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {

            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {

            }

            @Override
            public void onContentReady(TJPlacement placement) {
                // The content is shown as soon as it is ready, with no further user step.
                placement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                offerWallLoading.setVisibility(View.GONE);
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                // Refreshing on dismiss picks up any coins earned while the wall was open.
                refreshCoins();
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                refreshCoins();
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                refreshCoins();
            }
        });
        // Only starts the request; onContentReady is called later, when the content has loaded.
        offerwallPlacement.requestContent();


    }
}
