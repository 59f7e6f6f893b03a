/*
 * Shows one player's detail screen and runs the actions on it: scouting, recycling, editing
 * number, status and value, and sending, cancelling, accepting or rejecting transfer offers.
 * onCreate either loads the player by an "id" extra through the getPlayer task or takes a
 * serialized player extra. renderPlayer then picks which action area to show (owner, visitor
 * without an offer, visitor with a pending offer) and ends by calling refresh, which fills the
 * texts, shirt figure, flag and offer rows. Each server action is an AsyncTask that shows the
 * loading message, calls CCSActivity.ic off the UI thread, mostly replaces the shared player field
 * with a re-fetched copy, and in onPostExecute turns the returned code into a message and a
 * re-render.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuPlayerDetailActivity extends CCSActivity {
    /**
     * Player id taken from the launching intent; 0 means the player arrived as a serialized extra
     * instead, and no fetch is made.
     */
    int id = 0;
    /**
     * The player on screen. The background tasks overwrite it with a fresh server copy before
     * their onPostExecute calls renderPlayer, so rendering always reads the latest copy on the UI
     * thread.
     */
    MyTeamPlayer player = new MyTeamPlayer();
    /**
     * True only when the current user's username matches the player's and PJ is below PR.
     * renderPlayer computes it, and refresh reads it in the same pass to choose between owner
     * selectors and visitor texts.
     */
    boolean owner = false;
    /**
     * The task fields hold the most recently started task of each kind. A new instance is created
     * for every action because an AsyncTask can be executed only once.
     */
    scoutPlayer _scoutPlayer;
    cancelOffer _cancelOffer;
    respondOffer _respondOffer;
    sendOffer _sendOffer;
    recyclePlayer _recyclePlayer;
    getPlayer _getPlayer;
    /**
     * These selectors are created in renderPlayer. ValueSelector serves as the owner's price
     * editor or as a visitor's offer field, depending on the branch taken.
     */
    MenuSelectorArrows NumberSelector;
    MenuSelectorArrows StatusSelector;
    MenuSelectorArrows ValueSelector;
    /**
     * Bound in refresh and also written by the number selector's click handler, so a changed
     * number shows without a reload.
     */
    TextView PlayerNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_player_detail);
        // A missing extra also yields 0, which selects the serialized-player path.
        id = getIntent().getIntExtra("id", 0);
        if (id != 0) {
            _getPlayer = new getPlayer();
            // Rendering waits for the task's onPostExecute, so no view is filled until the fetch
            // ends.
            _getPlayer.execute(this);
        } else {
            // The cast relies on the caller having put a MyTeamPlayer under "player" whenever it
            // sent no id.
            player = (MyTeamPlayer) getIntent().getSerializableExtra("player");
            renderPlayer();
        }
    }

    /**
     * Sets the visibility of each action area and wires its listeners from the current player,
     * then calls refresh for the data. Every task that changes the player calls this again, so
     * branches set visibility explicitly rather than relying on the layout defaults.
     */
    public void renderPlayer() {
        TextView TopBarTitle = findViewById(R.id.topbar_title);
        TopBarTitle.setText(R.string.player_details);

        activateGoBack();
        // A weight of 0 is treated as unscouted, and refresh shows it as "-"; only then is the
        // scout button offered. If the re-fetched player has a weight after a scout, the re-render
        // hides the button.
        if (player.weight == 0) {
            LinearLayout ButtonScout = findViewById(R.id.topbar_button_scout);
            ButtonScout.setVisibility(View.VISIBLE);
            ButtonScout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(MenuPlayerDetailActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.scout_player)
                            .setMessage(getString(R.string.scout_player_message, player.name))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                // Confirming starts a fresh scoutPlayer task; "no" only closes the
                                // dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                    //Creem una connexió asíncrona
                                    _scoutPlayer = new scoutPlayer();
                                    //L'executem el  background
                                    _scoutPlayer.execute(MenuPlayerDetailActivity.this);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
        } else {
            findViewById(R.id.topbar_button_scout).setVisibility(View.GONE);
        }

        // Example: same username with PJ 3 and PR 10 gives owner. PJ 10 and PR 10 gives visitor,
        // even for the user's own player, so a player at its limit loses the owner controls.
        owner = (username.equals(player.username) && player.PJ < player.PR);

        if (owner) {
            findViewById(R.id.OwnerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.NotOwnerLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.OwnerLayout).setVisibility(View.GONE);
            findViewById(R.id.NotOwnerLayout).setVisibility(View.VISIBLE);
            // The recycle button is the owner's; a re-render after a transfer hides it.
            findViewById(R.id.topbar_button_clear_matches).setVisibility(View.GONE);
        }

        if (owner) {
            // The number is capped at 99. setAction receives the same table, key column, key value
            // and column that the click handler below passes to executeQuery.
            NumberSelector = new MenuSelectorArrows(getString(R.string.player_dorsal), this, (LinearLayout) findViewById(R.id.PlayerNumberContainer));
            NumberSelector.type = 1;
            NumberSelector.limit = 99;
            NumberSelector.setAction("players", "id", String.valueOf(player.id), "number", getString(R.string.player_number_updated));

            //Seleccionem el contenidor
            LinearLayout NumberAction = findViewById(R.id.PlayerNumberContainer).findViewById(R.id.MenuSelectorAction);
            //li posem la funció al botó
            NumberAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The local copy is updated first so the later text update and any refresh
                    // show the new number.
                    player.number = NumberSelector.value;
                    // executeQuery takes a list of [column, value] pairs; here it is a single pair
                    // such as ["number", "7"].
                    ArrayList<ArrayList<String>> values = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("number", String.valueOf(NumberSelector.value)))));
                    executeQuery("players", "id", String.valueOf(player.id), values, getString(R.string.player_number_updated));
                    PlayerNumber.setText(String.valueOf(player.number));
                }
            });

            StatusSelector = new MenuSelectorArrows(getString(R.string.squad_status), this, (LinearLayout) findViewById(R.id.OwnerPlayerStatusContainer));
            // List position is the stored status: 0 unknown, 1 key, 2 rotation, 3 reserve, 4
            // transferable. This matches the switch in refresh and the status 4 checks used for
            // offers.
            StatusSelector.setValues(new ArrayList<>(Arrays.asList(getString(R.string.unknown), getString(R.string.key_player), getString(R.string.rotation_player), getString(R.string.reserve_player), getString(R.string.transferable_player))));
            StatusSelector.setAction("players", "id", String.valueOf(player.id), "status", getString(R.string.player_status_updated));

            LinearLayout StatusAction = findViewById(R.id.OwnerPlayerStatusContainer).findViewById(R.id.MenuSelectorAction);
            StatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the number handler, but no text is updated directly, since
                    // the owner view shows status only through the selector.
                    player.status = StatusSelector.value;
                    ArrayList<ArrayList<String>> values = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("status", String.valueOf(StatusSelector.value)))));
                    executeQuery("players", "id", String.valueOf(player.id), values, getString(R.string.player_status_updated));
                }
            });

            // An owner cannot bid on their own player, so the offer selector stays hidden.
            findViewById(R.id.PlayerOfferSelectorContainer).setVisibility(View.GONE);
            ValueSelector = new MenuSelectorArrows(getString(R.string.value), this, (LinearLayout) findViewById(R.id.OwnerPlayerValueContainer));
            // For the owner, an unset price shows the unknown text rather than "0" as in the
            // visitor's offer field.
            ValueSelector.emptyValue = getString(R.string.unknown_masc);
            ValueSelector.type = 2;
            ValueSelector.correction = 100;
            ValueSelector.setAction("players", "id", String.valueOf(player.id), "value", getString(R.string.player_value_updated));

            LinearLayout ValueAction = findViewById(R.id.OwnerPlayerValueContainer).findViewById(R.id.MenuSelectorAction);
            ValueAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The price written here is what visitors later see as the offer cap and as
                    // their prefilled offer when the status is 4.
                    player.value = ValueSelector.value;
                    ArrayList<ArrayList<String>> values = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("value", String.valueOf(ValueSelector.value)))));
                    executeQuery("players", "id", String.valueOf(player.id), values, getString(R.string.player_value_updated));
                }
            });

            // Recycling reuses the top bar's clear-matches button, which is made visible only in
            // this owner branch.
            LinearLayout PlayerRecycle = findViewById(R.id.topbar_button_clear_matches);
            PlayerRecycle.setVisibility(View.VISIBLE);
            PlayerRecycle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(MenuPlayerDetailActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.recycle)
                            .setMessage(R.string.recycle_confirmation)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                // Confirming starts a fresh recyclePlayer task; success leaves
                                // this screen.
                                public void onClick(DialogInterface dialog, int which) {
                                    //Creem una connexió asíncrona
                                    _recyclePlayer = new recyclePlayer();
                                    //L'executem el  background
                                    _recyclePlayer.execute(MenuPlayerDetailActivity.this);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
        } else if (player.offert == 0) {
            // A visitor with no pending offer (offert 0) gets the offer selector, starting at 0,
            // instead of the own-offer panel.
            findViewById(R.id.PlayerMyOfferContainer).setVisibility(View.GONE);
            findViewById(R.id.PlayerOfferSelectorContainer).setVisibility(View.VISIBLE);
            ValueSelector = new MenuSelectorArrows(getString(R.string.value), this, (LinearLayout) findViewById(R.id.PlayerOfferSelectorContainerField));
            ValueSelector.emptyValue = "0";
            ValueSelector.value = 0;
            ValueSelector.type = 2;
            ValueSelector.correction = 100;

            // A transferable player with a known price caps the offer at that price; for example,
            // value 500 gives a limit of 500. Otherwise the limit is left unchanged.
            if (player.status == 4 && player.value > 0) {
                ValueSelector.limit = player.value;
            }

            // The selector gets an action name instead of a database column. The activity exposes
            // a public sendOffer(int) that starts the matching task.
            ValueSelector.setAction("sendOffer");

            LinearLayout sendOffer = findViewById(R.id.PlayerOfferSelectorContainerField).findViewById(R.id.MenuSelectorAction);
            sendOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An offer of 0 is stopped here with a message. sendOffer also turns 0 into
                    // code "-2" for any other caller.
                    if (ValueSelector.value > 0) {
                        // An offer at or above a transferable player's price is worded as a
                        // purchase. With price 500, an offer of 500 uses the buy confirmation and
                        // an offer of 400 uses the plain offer confirmation.
                        if (player.status == 4 && ValueSelector.value >= player.value) {
                            ValueSelector.setConfirmationDialog(R.string.send_offer, R.string.buy_player_confirmation);
                        } else {
                            ValueSelector.setConfirmationDialog(R.string.send_offer, R.string.send_offer_confirmation);
                        }
                        // The confirmation text must be chosen before executeAction runs, which is
                        // why setConfirmationDialog comes first in both branches.
                        ValueSelector.executeAction();
                    } else {
                        showMessage(getString(R.string.you_can_not_send_0_offer), false);
                    }
                }
            });

        } else if (player.offert > 0) {
            // A visitor with a pending offer sees its amount and a cancel button; the offer
            // selector is hidden.
            findViewById(R.id.PlayerMyOfferContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.PlayerOfferSelectorContainer).setVisibility(View.GONE);

            TextView playerOfferTitle = findViewById(R.id.offerTitle);
            playerOfferTitle.setText(getString(R.string.your_offer));
            TextView playerOffer = findViewById(R.id.PlayerOfferValue);
            playerOffer.setText(Integer.toString(player.offert));

            LinearLayout playerOfferCancel = findViewById(R.id.PlayerOfferCancel);
            playerOfferCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirmation shows the current offer amount, formatted into the message.
                    new AlertDialog.Builder(MenuPlayerDetailActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.cancel_offer)
                            .setMessage(getString(R.string.cancel_offer_confirmation, player.offert))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Creem una connexió asíncrona
                                    _cancelOffer = new cancelOffer();
                                    //L'executem el  background
                                    _cancelOffer.execute(MenuPlayerDetailActivity.this);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
        }

        // Retired players and players with PJ at or above PR get neither action area. This runs
        // after the branches above, so it overrides whatever they made visible.
        if (player.retired || player.PJ >= player.PR) {
            findViewById(R.id.OwnerLayout).setVisibility(View.GONE);
            findViewById(R.id.NotOwnerLayout).setVisibility(View.GONE);
        }

        // refresh reads the owner flag and the selectors set above, so it has to come last.
        refresh();
    }

    @Override
    public void refresh() {
        refreshCoins();
        TextView PlayerName = findViewById(R.id.PlayerName);
        PlayerName.setText(player.name);

        // A retired player's name gets the retired text in parentheses appended.
        if (player.retired) {
            PlayerName.setText(player.name + " (" + getString(R.string.retired) + ")");
        }

        TextView PlayerSize = findViewById(R.id.PlayerSize);
        DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
        // size is stored in tenths: 185 is shown as "18.5". The pattern also inserts grouping
        // separators for large values.
        PlayerSize.setText(String.valueOf(oneDigit.format(player.size / 10.0)));

        TextView PlayerWeight = findViewById(R.id.PlayerWeight);
        // Zero stats are shown as "-" rather than 0. A weight of 0 also drives the scout button in
        // renderPlayer.
        if (player.weight == 0) {
            PlayerWeight.setText("-");
        } else {
            PlayerWeight.setText(String.valueOf(player.weight));
        }

        TextView PlayerStrength = findViewById(R.id.PlayerStrength);
        if (player.strength == 0) {
            PlayerStrength.setText("-");
        } else {
            PlayerStrength.setText(String.valueOf(player.strength));
        }

        TextView PlayerPosesion = findViewById(R.id.PlayerPosesion);
        if (player.posesion == 0) {
            PlayerPosesion.setText("-");
        } else {
            PlayerPosesion.setText(String.valueOf(player.posesion));
        }

        // PlayerNumber is bound here, before any selector click can write to it.
        PlayerNumber = findViewById(R.id.player_number);
        PlayerNumber.setText(String.valueOf(player.number));

        View PlayerColor1 = findViewById(R.id.player_color1);
        ImageView PlayerColor2 = findViewById(R.id.player_color2);
        ImageView PlayerMask = findViewById(R.id.player_mask);
        LinearLayout PlayerDetailRender = findViewById(R.id.PlayerDetailRender);
        // The figure scales with size: size 185 gives a square of px(740) on each side.
        LinearLayout.LayoutParams PlayerDetailRenderParams = new LinearLayout.LayoutParams(px(player.size * 4), px(player.size * 4));
        PlayerDetailRender.setLayoutParams(PlayerDetailRenderParams);
        // colorNumber must be a colour string that Color.parseColor accepts, such as "#RRGGBB", or
        // the call throws IllegalArgumentException.
        PlayerNumber.setTextColor(Color.parseColor(player.shirt.colorNumber));
        PlayerNumber.setTextSize(24);

        // Goalkeepers (type "GK") get a different mask; for other types the layout's mask stays.
        if (player.type.equals("GK")) {
            PlayerMask.setImageResource(R.drawable.cap_gk_mask);
        }

        player.shirt.render(this, PlayerColor1, PlayerColor2, PlayerNumber);

        ImageView player_flag = (ImageView) findViewById(R.id.PlayerFlag);
        // Flag and country name are looked up by name from the country code, so each code needs a
        // zflag_<code> drawable and a country_<code> string. getIdentifier returns 0 when no
        // resource matches.
        player_flag.setImageResource(getResources().getIdentifier("zflag_" + player.country, "drawable", getPackageName()));
        TextView PlayerCountry = findViewById(R.id.PlayerCountry);
        PlayerCountry.setText(getString(getResources().getIdentifier("country_" + player.country, "string", this.getPackageName())));

        TextView PlayerMatches = findViewById(R.id.PlayerMatches);
        // Shown as PJ/PR, e.g. "3/10", the same pair that decides ownership and the action areas.
        PlayerMatches.setText(String.valueOf(player.PJ) + '/' + String.valueOf(player.PR));
        TextView PlayerGoals = findViewById(R.id.PlayerGoals);
        PlayerGoals.setText(String.valueOf(player.GF));

        TextView PlayerUsername = findViewById(R.id.PlayerUsername);
        PlayerUsername.setText(player.username);

        // Lineups are shown only to the owner; visitors get the owner's name as a link instead.
        if (owner) {
            TextView PlayerLineups = findViewById(R.id.PlayerLineups);
            PlayerLineups.setText(String.valueOf(player.lineups));
        } else {
            findViewById(R.id.PlayerLineupsContainer).setVisibility(View.GONE);
            PlayerUsername.setPaintFlags(PlayerUsername.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            PlayerUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while actionsDisabled is set.
                    if (!actionsDisabled) {
                        Intent UserProfileIntent = new Intent(MenuPlayerDetailActivity.this, MenuUserProfileActivity.class);
                        // finish() is called before startActivity, so this screen leaves the back
                        // stack. The profile receives this screen's own launch intent under
                        // previousActivityIntent.
                        finish();
                        UserProfileIntent.putExtra("username", player.username);
                        UserProfileIntent.putExtra("previousActivityIntent", getIntent());
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        startActivity(UserProfileIntent);
                    }
                }
            });
        }

        // The owner selectors start from the stored values, so the arrows step from the current
        // number, status and price.
        if (owner) {
            NumberSelector.value = player.number;
            StatusSelector.value = player.status;
            ValueSelector.value = player.value;
        } else {
            TextView PlayerStatus = findViewById(R.id.PlayerStatus);

            // Retired players show neither status nor value text.
            if (!player.retired) {
                // The cases follow the status selector's list order; 0 or any other number falls
                // to the unknown text.
                switch (player.status) {
                    case 1:
                        PlayerStatus.setText(getString(R.string.key_player));
                        break;
                    case 2:
                        PlayerStatus.setText(getString(R.string.rotation_player));
                        break;
                    case 3:
                        PlayerStatus.setText(getString(R.string.reserve_player));
                        break;
                    case 4:
                        PlayerStatus.setText(getString(R.string.transferable_player));
                        break;
                    default:
                        PlayerStatus.setText(getString(R.string.unknown_fem));
                }

                TextView PlayerValue = findViewById(R.id.PlayerValue);
                if (player.value == 0) {
                    PlayerValue.setText(getString(R.string.unknown));
                } else {
                    PlayerValue.setText(String.valueOf(player.value));
                    // With a known price and no own offer, the offer selector is prefilled with
                    // the price. For example, value 500 starts the offer at 500, which equals the
                    // cap set in renderPlayer when the player is transferable.
                    if (player.offert == 0) {
                        ValueSelector.value = player.value;
                    }
                }
            }
        }

        LinearLayout PlayerOffers = findViewById(R.id.PlayerOffersContainer);
        // Cleared first because refresh runs on every re-render; otherwise each render would
        // append another copy of the offer rows.
        PlayerOffers.removeAllViews();

        // A null list and an empty list both hide the offers section.
        if (player.offerts != null) {
            if (player.offerts.size() == 0) {
                findViewById(R.id.PlayerOffersAllContainer).setVisibility(View.GONE);
            } else {
                for (int i = 0; i < player.offerts.size(); i++) {
                    findViewById(R.id.PlayerOffersAllContainer).setVisibility(View.VISIBLE);
                    final View OfferLayout = LayoutInflater.from(this).inflate(R.layout.activity_menu_player_detail_offer, null);
                    LinearLayout OfferPlayer = OfferLayout.findViewById(R.id.OfferPlayer);
                    TextView OfferUsername = OfferLayout.findViewById(R.id.OfferName);
                    TextView OfferValue = OfferLayout.findViewById(R.id.OfferValue);

                    // Each row shows this player's number in the bidding user's shirt colours.
                    TextView PlayerNumberOffer = OfferPlayer.findViewById(R.id.player_number);
                    PlayerNumberOffer.setText(String.valueOf(player.number));

                    View PlayerColor1Offer = OfferPlayer.findViewById(R.id.player_color1);
                    ImageView PlayerColor2Offer = OfferPlayer.findViewById(R.id.player_color2);
                    player.offerts.get(i).shirt.render(this, PlayerColor1Offer, PlayerColor2Offer, PlayerNumberOffer);

                    OfferUsername.setText(player.offerts.get(i).username);
                    OfferValue.setText(String.valueOf(player.offerts.get(i).value));

                    // Captured as final for each iteration, so each row's accept and reject
                    // buttons answer their own offer.
                    final MyTeamPlayerOffer offer = player.offerts.get(i);
                    LinearLayout OfferAccept = (LinearLayout) OfferLayout.findViewById(R.id.OfferAccept);
                    OfferAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(MenuPlayerDetailActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.accept_offer)
                                    .setMessage(getString(R.string.accept_offer_confirmation, offer.username, offer.value))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Creem una connexió asíncrona
                                            _respondOffer = new respondOffer(offer, 1);
                                            //L'executem el  background
                                            _respondOffer.execute(MenuPlayerDetailActivity.this);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        }
                    });

                    LinearLayout OfferReject = (LinearLayout) OfferLayout.findViewById(R.id.OfferReject);
                    OfferReject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(MenuPlayerDetailActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.reject_offer)
                                    .setMessage(getString(R.string.reject_offer_confirmation, offer.username))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Creem una connexió asíncrona
                                            _respondOffer = new respondOffer(offer, 0);
                                            //L'executem el  background
                                            _respondOffer.execute(MenuPlayerDetailActivity.this);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        }
                    });

                    PlayerOffers.addView(OfferLayout);
                }
            }
        } else {
            findViewById(R.id.PlayerOffersAllContainer).setVisibility(View.GONE);
        }

        // A visitor with a pending offer gets no offer selector built in renderPlayer, so
        // ValueSelector is rendered only when offert is 0.
        if (owner) {
            NumberSelector.render();
            StatusSelector.render();
            ValueSelector.render();
        } else {
            if (player.offert == 0) {
                ValueSelector.render();
            }
        }
    }

    /**
     * Starts a background offer of the given amount. The task checks the amount again and reports
     * 0 as code "-2".
     */
    public void sendOffer(int value) {
        _sendOffer = new sendOffer(value);
        _sendOffer.execute(this);
    }


    /**
     * Asks the server to scout this player and re-fetches it so the revealed stats can be shown.
     * The codes handled are "1" done, "-2" not enough coins, and "-1" network failure.
     */
    protected class scoutPlayer extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... urls) {
            String result = "1";

            try {
                result = CCSActivity.ic.scoutPlayer(player.id);
                // The re-fetch runs for whatever code the scout call returned, so even a refused
                // scout redraws from the server copy.
                player = CCSActivity.ic.getPlayer(player.id);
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
            // A code not listed below shows no message but still re-renders.
            if (result.equals("1")) {
                showMessage(getString(R.string.player_scouted), true);
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.something_fails), false);
            } else if (result.equals("-2")) {
                showMessage(getString(R.string.not_enough_coins), false);
            }

            renderPlayer();

            LoadingMessage(false);
        }
    }

    /**
     * Recycles the player on the server. Here "-1" is the server's refusal and "-2" is the network
     * failure, the reverse of scoutPlayer's codes.
     */
    protected class recyclePlayer extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... urls) {
            String result = "1";

            try {
                // No re-fetch follows, because a successful recycle leaves nothing to show.
                result = CCSActivity.ic.recyclePlayer(player.id);
            } catch (IOException e) {
                e.printStackTrace();
                result = "-2";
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
            // On success, coins are refreshed, the message is queued for the next screen, and
            // goBack leaves this one.
            if (result.equals("1")) {
                refreshCoins();
                showMessageOnNextActivity(getString(R.string.player_recycled), true); //Missatge a mostrar una vegada es carregui aquesta nova activitat
                goBack();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.you_can_not_recycle_this_player), false);
            } else if (result.equals("-2")) {
                showMessage(getString(R.string.something_fails), false);
            }

            LoadingMessage(false);
        }
    }

    /**
     * The server's reply to cancelOffer is not inspected. Only an IOException turns the result
     * into "-1"; otherwise the player is re-fetched.
     */
    protected class cancelOffer extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... urls) {
            String result = "1";

            try {
                CCSActivity.ic.cancelOffer(player.id);
                player = CCSActivity.ic.getPlayer(player.id);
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

            if (result.equals("1")) {
                showMessage(getString(R.string.offer_cancelled), true);
                // Only a success re-renders, and the panel is then chosen from the re-fetched
                // offert.
                renderPlayer();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.something_fails), false);
            }

            LoadingMessage(false);
        }
    }

    protected class sendOffer extends AsyncTask<Context, Integer, String> {
        /**
         * The offer amount is fixed when the task is built.
         */
        int value;

        sendOffer(int v) {
            value = v;
        }

        protected String doInBackground(Context... urls) {
            String result = "1";

            // A zero amount never reaches the server and is reported as "-2".
            if (value == 0) {
                result = "-2";
            } else {
                try {
                    result = CCSActivity.ic.sendOffer(player.id, value);
                    // The re-fetch lets onPostExecute tell a completed purchase from a pending
                    // offer.
                    player = CCSActivity.ic.getPlayer(player.id);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "-3";
                }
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

            if (result.equals("1")) {
                // If the re-fetched player now belongs to the current user, the offer completed as
                // a purchase and is reported as a transfer; otherwise it was only sent.
                if (username.equals(player.username)) {
                    showMessage(getString(R.string.player_transferred), true);
                } else {
                    showMessage(getString(R.string.offer_sent), true);
                }
                // The re-render shows owner controls after a purchase, or the own-offer panel
                // after a plain offer.
                renderPlayer();
            } else if (result.equals("-1")) {
                // The server refuses the offer with "-1", e.g. when it is above the coins.
                showMessage(getString(R.string.not_enough_coins_offer), false);
            } else if (result.equals("-2")) {
                showMessage(getString(R.string.coins_0_error), false);
            } else if (result.equals("-3")) {
                // "-3" marks a network failure.
                showMessage(getString(R.string.something_fails), false);
            }

            LoadingMessage(false);
        }
    }

    /**
     * Accepts (action 1) or rejects (action 0) one offer, as built by the row buttons in refresh.
     * The server's reply is not inspected; only an IOException yields "-1".
     */
    protected class respondOffer extends AsyncTask<Context, Integer, String> {
        MyTeamPlayerOffer player_offer;
        int action;

        respondOffer(MyTeamPlayerOffer pf, int a) {
            player_offer = pf;
            action = a;
        }

        protected String doInBackground(Context... urls) {
            String result = "1";

            try {
                CCSActivity.ic.respondOffer(player_offer, action);
                // Re-fetched so the re-render shows the current owner and remaining offers.
                player = CCSActivity.ic.getPlayer(player.id);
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

            if (result.equals("1")) {
                // The two actions are checked separately. An action other than 0 or 1 would show
                // no message but still re-render.
                if (action == 0) {
                    showMessage(getString(R.string.offer_rejected), true);
                }

                if (action == 1) {
                    showMessage(getString(R.string.player_transferred), true);
                }

                renderPlayer();
            } else if (result.equals("-1")) {
                showMessage(getString(R.string.something_fails), false);
            }

            LoadingMessage(false);
        }
    }

    /**
     * Loads the player for onCreate's id path; nothing is drawn until it finishes.
     */
    protected class getPlayer extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... urls) {
            String result = "1";

            try {
                // Uses the id field rather than player.id, because player is still the empty
                // placeholder at this point.
                player = CCSActivity.ic.getPlayer(id);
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
            // On failure nothing is rendered: the screen keeps its layout defaults and says so.
            if (result == "1") {
                // Only after a successful load is renderPlayer run, with the owner flag and
                // selectors derived from the fetched player.
                renderPlayer();
            } else {
                showMessage(getString(R.string.something_fails), false);
            }

            LoadingMessage(false);
        }
    }
}
