/*
 * Builds one list row per MyTeamPlayer, filling in number, shirt colours, name, flag, size,
 * ratings, status icon, matches and goals. The boolean fields switch optional parts on or off and
 * are read on every getView. A Shirt passed to the constructor colours every row; otherwise each
 * player's own shirt is used. The context must be a CCSActivity, since it is used for px
 * conversion, the actionsDisabled check and navigation to player detail.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyTeamPlayerAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList<MyTeamPlayer> values;
    /**
     * When null, getView uses each player's own shirt, which must then be non-null.
     */
    private final Shirt shirt;
    CCSActivity activity;
    /**
     * Display switches with these defaults: arrows shows the row arrow, lineups shows the lineup
     * count, transfer_info shows the owner and value, transfer_menu shows offert instead of value,
     * and action attaches the click listener.
     */
    boolean arrows = true;
    boolean lineups = false;
    boolean transfer_info = false;
    boolean transfer_menu = false;
    boolean action = true;

    public MyTeamPlayerAdapter(Context context, ArrayList<MyTeamPlayer> values) {
        super(context, R.layout.activity_menu_squad_player, values);
        this.context = context;
        this.values = values;
        this.shirt =null;
        // The cast throws ClassCastException if the context is not a CCSActivity.
        activity = (CCSActivity) context;
    }

    public MyTeamPlayerAdapter(Context context, ArrayList<MyTeamPlayer> values,Shirt shirt) {
        super(context, R.layout.activity_menu_squad_player, values);
        this.context = context;
        this.values = values;
        this.shirt =shirt;
        activity = (CCSActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on each call and convertView is ignored. Because of this,
        // visibility set for one player, such as the disabled overlay, never carries over to
        // another row.
        View Player = inflater.inflate(R.layout.activity_menu_squad_player, parent, false);

        // With action false, rows get no click listener at all.
        if(action) {
            Player.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks do nothing while the activity has actions disabled, or on a disabled
                    // player.
                    if (!activity.actionsDisabled && values.get(position).enabled) {
                        Intent PlayerDetailIntent = new Intent(activity, MenuPlayerDetailActivity.class);
                        // Finishes the current activity, then passes the player itself
                        // (serializable) together with its id and the launching intent.
                        activity.finish();
                        PlayerDetailIntent.putExtra("id", values.get(position).id);
                        PlayerDetailIntent.putExtra("player", values.get(position));
                        PlayerDetailIntent.putExtra("previousActivityIntent", activity.getIntent());
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        activity.startActivity(PlayerDetailIntent);
                    }
                }
            });
        }

        if (!values.get(position).enabled){
            Player.findViewById(R.id.player_disabled).setVisibility(View.VISIBLE);
        }

        // type must be non-null, or equals throws. "GK" swaps in the goalkeeper mask.
        if ( values.get(position).type.equals("GK") ) {
            ImageView PlayerMask = (ImageView) Player.findViewById(R.id.player_mask);
            PlayerMask.setImageResource(R.drawable.cap_gk_mask_preview);
        }
        TextView PlayerNumber = (TextView) Player.findViewById(R.id.player_number);
        PlayerNumber.setText(String.valueOf(values.get(position).number));

        View PlayerColor1 = Player.findViewById(R.id.player_color1);
        ImageView PlayerColor2 = (ImageView) Player.findViewById(R.id.player_color2);

        // Circle diameter comes from size. For size 30, the colours get px(30*2-10) = px(50) and
        // the mask below gets px(60), leaving a rim.
        RelativeLayout.LayoutParams playerColorsParams = new RelativeLayout.LayoutParams(activity.px(values.get(position).size*2-10), activity.px(values.get(position).size*2-10));
        playerColorsParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        PlayerColor1.setLayoutParams(playerColorsParams);
        PlayerColor2.setLayoutParams(playerColorsParams);

        // The number colour and the render both use the same shirt, chosen the same way as in the
        // constructor.
        if (shirt==null) {
            PlayerNumber.setTextColor(Color.parseColor(values.get(position).shirt.colorNumber));
            values.get(position).shirt.render(context,PlayerColor1, PlayerColor2, PlayerNumber);
        } else {
            PlayerNumber.setTextColor(Color.parseColor(shirt.colorNumber));
            shirt.render(context,PlayerColor1, PlayerColor2, PlayerNumber);
        }

        TextView PlayerName = (TextView) Player.findViewById(R.id.player_name);
        PlayerName.setText(values.get(position).name);

        ImageView player_flag = (ImageView) Player.findViewById(R.id.player_flag);
        // The flag drawable is looked up by name: country "es" gives "zflag_es". If no drawable
        // matches, getIdentifier returns 0.
        player_flag.setImageResource(context.getResources().getIdentifier("zflag_" + values.get(position).country, "drawable" , context.getPackageName()));

        ImageView player_mask = (ImageView) Player.findViewById(R.id.player_mask);
        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(activity.px(values.get(position).size*2), activity.px(values.get(position).size*2));
        maskParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        player_mask.setLayoutParams(maskParams);

        DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
        TextView PlayerSize = (TextView) Player.findViewById(R.id.player_size);
        // Size is shown divided by ten with one decimal: 30 gives "3.0" and 125 gives "12.5". The
        // pattern groups thousands using locale separators.
        PlayerSize.setText(String.valueOf(oneDigit.format(Double.valueOf(values.get(position).size)/10)));

        TextView PlayerWeight = (TextView) Player.findViewById(R.id.player_weight);
        TextView PlayerStrength = (TextView) Player.findViewById(R.id.player_strength);
        TextView PlayerPosesion = (TextView) Player.findViewById(R.id.player_posesion);
        // A rating of 0 is shown as "-" rather than "0"; the same rule applies to strength and
        // posesion.
        if (values.get(position).weight==0) {
            PlayerWeight.setText("-");
        } else {
            PlayerWeight.setText(String.valueOf(values.get(position).weight));
        }
        if (values.get(position).strength==0) {
            PlayerStrength.setText("-");
        } else {
            PlayerStrength.setText(String.valueOf(values.get(position).strength));
        }
        if (values.get(position).posesion==0) {
            PlayerPosesion.setText("-");
        } else {
            PlayerPosesion.setText(String.valueOf(values.get(position).posesion));
        }

        ImageView PlayerStatus = (ImageView) Player.findViewById(R.id.player_status);
        // Any positive status shows the icon view, but only values 1 to 4 set an image. Other
        // positive values keep the layout's image.
        if (values.get(position).status>0) {
            PlayerStatus.setVisibility(View.VISIBLE);
        }
        if (values.get(position).status == 1) {
            PlayerStatus.setImageResource(R.drawable.player_key);
        } else if (values.get(position).status == 2) {
            PlayerStatus.setImageResource(R.drawable.player_rotation);
        } else if (values.get(position).status == 3) {
            PlayerStatus.setImageResource(R.drawable.player_reserve);
        } else if (values.get(position).status == 4) {
            PlayerStatus.setImageResource(R.drawable.player_transferible);
        }

        if (lineups) {
            TextView PlayerLineups = (TextView) Player.findViewById(R.id.player_lineups);
            PlayerLineups.setText(String.valueOf(values.get(position).lineups));
            Player.findViewById(R.id.player_lineups_icon).setVisibility(View.VISIBLE);
            PlayerLineups.setVisibility(View.VISIBLE);
        }

        if (transfer_info) {
            Player.findViewById(R.id.PlayerTransferOptions).setVisibility(View.VISIBLE);
            TextView PlayerUsername = (TextView) Player.findViewById(R.id.player_username);
            TextView PlayerValue = (TextView) Player.findViewById(R.id.player_value);
            // With transfer_menu on, offert is shown. Otherwise value is shown only when it is
            // non-zero, and a zero leaves the layout's text.
            if (transfer_menu) {
                PlayerValue.setText(String.valueOf(values.get(position).offert));
            } else if (values.get(position).value!=0) {
                PlayerValue.setText(String.valueOf(values.get(position).value));
            }
            PlayerUsername.setText(values.get(position).username);
        }

        TextView PlayerMatches = (TextView) Player.findViewById(R.id.player_matches);
        // With PR above 0 the text becomes "PJ/PR", for example PJ 12 and PR 3 give "12/3".
        // Otherwise only PJ is shown.
        if (values.get(position).PR>0) {
            PlayerMatches.setText(String.valueOf(values.get(position).PJ) + "/" + String.valueOf(values.get(position).PR));
        } else {
            PlayerMatches.setText(String.valueOf(values.get(position).PJ));
        }
        TextView PlayerGoals = (TextView) Player.findViewById(R.id.player_goals);
        PlayerGoals.setText(String.valueOf(values.get(position).GF));
        // The arrow is hidden when arrows is off or the player is disabled.
        if(!arrows || !values.get(position).enabled) Player.findViewById(R.id.list_player_arrow_icon).setVisibility(View.GONE);

        return Player;
    }

    @Override
    public boolean isEnabled(int position) {
        return values.get(position).enabled;
    }
}
