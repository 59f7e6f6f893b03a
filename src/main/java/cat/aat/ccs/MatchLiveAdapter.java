/*
 * Builds one list row per live match for the live-matches screen and turns taps on that row into
 * navigation. getView reads the Match at the given position from the list passed to the
 * constructor. It fills in both users' presence dots, usernames, the opponent's rank, the score
 * and turn marker, team names and shirts, field and ball icons, goal limit, match type and coins.
 * Presence comes from the activity's two chat rooms. Each tap handler checks the activity's
 * actionsDisabled flag, finishes the activity and starts the next screen with this screen's intent
 * attached.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter whose whole display logic is in getView; the backing list is kept in a field so
 * click handlers can read the tapped Match later.
 */
public class MatchLiveAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList<Match> values;
    /**
     * Set by casting the constructor's context, so the adapter can only be built from a
     * MenuMatchesLiveActivity; any other Context makes the constructor throw ClassCastException.
     */
    MenuMatchesLiveActivity activity;

    public MatchLiveAdapter(Context context, ArrayList<Match> values) {
        super(context, R.layout.activity_menu_squad_player, values);
        this.context = context;
        this.values = values;
        this.activity = (MenuMatchesLiveActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each returned view
        // holds only the listeners and colours set below.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View MatchLayout = inflater.inflate(R.layout.activity_menu_matches_live_match, parent, false);
        // Tapping anywhere on the row opens the game screen for this match; the username
        // containers set their own listeners further down.
        MatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If actions are not disabled
                if(!activity.actionsDisabled) {
                    Intent GameIntent = new Intent(activity, GameActivity.class);
                    // The list activity is finished rather than left on the back stack, and its
                    // launching intent travels with the new one under previousActivityIntent.
                    activity.finish();

                    // These resets write to the Match object held in the list itself, not to a
                    // copy. A later redraw of this row would see current_turn 0, which takes the
                    // visitante branch of the turn check.
                    values.get(position).current_movement = 0;
                    values.get(position).current_turn = 0;
                    GameIntent.putExtra("match", values.get(position));
                    GameIntent.putExtra("previousActivityIntent", activity.getIntent());
                    // Tells GameActivity it was opened from this list, alongside the match and the
                    // previous intent.
                    GameIntent.putExtra("fromMatchesLive", true);

                    // The slide animation is requested before startActivity, and the activity has
                    // already been finished above.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.startActivity(GameIntent);
                }
            }
        });


        //Indicador d'estat de l'usuari local: online, away o offline, i vermell si no hi ha connexió a les sales
        View MatchLocalStatus = MatchLayout.findViewById(R.id.MatchLocalStatus);
        // mutate() gives this row its own drawable state, so the colour filter below tints only
        // this dot and not every other use of R.drawable.circle.
        Drawable DMatchLocalStatus = activity.getResources().getDrawable(R.drawable.circle).mutate();
        // Both rooms must exist to show a presence colour; if either getter returns null, the dot
        // gets the fallback colour in the else branch.
        if (activity.getOnlineRoom() != null && activity.getConnectedRoom() != null) {
            // The occupant key is the room address followed by the username. The online room is
            // checked first, so a user found in both rooms shows as online. A user found in
            // neither shows as offline.
            if (activity.getOnlineRoom().getOccupant("online@conference.xmpp.example/"+ values.get(position).username_local) != null)
                DMatchLocalStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOnline), PorterDuff.Mode.MULTIPLY));
            else if (activity.getConnectedRoom().getOccupant("connected@conference.xmpp.example/"+ values.get(position).username_local) != null)
                DMatchLocalStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userAway), PorterDuff.Mode.MULTIPLY));
            else
                DMatchLocalStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOffline), PorterDuff.Mode.MULTIPLY));
        } else {
            DMatchLocalStatus.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY));
        }
        // View.setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable, which does the same thing there.
        if (Build.VERSION.SDK_INT < 16)
            MatchLocalStatus.setBackgroundDrawable(DMatchLocalStatus);
        else
            MatchLocalStatus.setBackground(DMatchLocalStatus);

        //Nom de l'ussuari de la columna Local del partit
        LinearLayout MatchLocalUsernameContainer = (LinearLayout) MatchLayout.findViewById(R.id.MatchLocalUsernameContainer);
        TextView MatchLocalUsername = (TextView) MatchLayout.findViewById(R.id.MatchLocalUsername);
        TextView MatchLocalUsernameRank = (TextView) MatchLayout.findViewById(R.id.MatchLocalUsernameRank);
        MatchLocalUsername.setText(values.get(position).username_local);
        // Underlining is added with a bitwise OR, so the text view's other paint flags stay set.
        MatchLocalUsername.setPaintFlags(MatchLocalUsername.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        // opponents_rank is the rank of the viewer's opponent (see Match.getOponentUsername), so it
        // is shown beside that username only; null or empty means no rank label is set.
        if (values.get(position).id_local != activity.user && values.get(position).opponents_rank != null && !values.get(position).opponents_rank.equals("")) {
            MatchLocalUsernameRank.setText(" (#" + values.get(position).opponents_rank + ")");
        }
        // Tapping the local username opens that user's profile and passes the username as the only
        // identifying extra.
        MatchLocalUsernameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If actions are not disabled
                if (!activity.actionsDisabled) {
                    Intent UserProfileIntent = new Intent(activity, MenuUserProfileActivity.class);
                    activity.finish();
                    UserProfileIntent.putExtra("username", values.get(position).username_local);
                    UserProfileIntent.putExtra("previousActivityIntent", activity.getIntent());

                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.startActivity(UserProfileIntent);
                }
            }
        });

        //Indicador d'estat de l'usuari visitant: online, away o offline, i vermell si no hi ha connexió a les sales
        View MatchVisitanteStatus = MatchLayout.findViewById(R.id.MatchVisitanteStatus);
        // Same presence logic as the local dot, applied to the visitante username with its own
        // mutated drawable.
        Drawable DMatchVisitanteStatus = activity.getResources().getDrawable(R.drawable.circle).mutate();
        if (activity.getOnlineRoom() != null && activity.getConnectedRoom() != null) {
            if (activity.getOnlineRoom().getOccupant("online@conference.xmpp.example/"+ values.get(position).username_visitante) != null)
                DMatchVisitanteStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOnline), PorterDuff.Mode.MULTIPLY));
            else if (activity.getConnectedRoom().getOccupant("connected@conference.xmpp.example/"+ values.get(position).username_visitante) != null)
                DMatchVisitanteStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userAway), PorterDuff.Mode.MULTIPLY));
            else
                DMatchVisitanteStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOffline), PorterDuff.Mode.MULTIPLY));
        } else {
            DMatchVisitanteStatus.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY));
        }
        if (Build.VERSION.SDK_INT < 16)
            MatchVisitanteStatus.setBackgroundDrawable(DMatchVisitanteStatus);
        else
            MatchVisitanteStatus.setBackground(DMatchVisitanteStatus);

        //Nom de l'ussuari de la columna Visitante del partit
        LinearLayout MatchVisitanteUsernameContainer = (LinearLayout) MatchLayout.findViewById(R.id.MatchVisitanteUsernameContainer);
        TextView MatchVisitanteUsername = (TextView) MatchLayout.findViewById(R.id.MatchVisitanteUsername);
        TextView MatchVisitanteUsernameRank = (TextView) MatchLayout.findViewById(R.id.MatchVisitanteUsernameRank);
        MatchVisitanteUsername.setText(values.get(position).username_visitante);
        MatchVisitanteUsername.setPaintFlags(MatchVisitanteUsername.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Mirror of the local rank check. If the viewer is the local side, the opponent is
        // visitante and the rank goes here. For example, with activity.user 7 and id_local 7 the
        // rank shows beside visitante; with id_local 9 it shows beside local.
        if (values.get(position).id_local == activity.user && values.get(position).opponents_rank != null && !values.get(position).opponents_rank.equals("")) {
            MatchVisitanteUsernameRank.setText(" (#" + values.get(position).opponents_rank + ")");
        }
        // Same profile navigation as the local username, using username_visitante.
        MatchVisitanteUsernameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If actions are not disabled
                if (!activity.actionsDisabled) {
                    Intent UserProfileIntent = new Intent(activity, MenuUserProfileActivity.class);
                    activity.finish();
                    UserProfileIntent.putExtra("username", values.get(position).username_visitante);
                    UserProfileIntent.putExtra("previousActivityIntent", activity.getIntent());

                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.startActivity(UserProfileIntent);
                }
            }
        });

        //Marcador del partit
        TextView MatchScore = (TextView) MatchLayout.findViewById(R.id.MatchScore);
        // Score reads local goals first, then visitante goals; for example 2 and 1 give "2 - 1".
        MatchScore.setText(values.get(position).local_goals + " - " + values.get(position).visitante_goals);

        //Em de controlar si ja s'ha arribat al limit de gols, perquè si s'ha arribat no ha d'apareixer el indicador de torn
        if (values.get(position).local_goals < values.get(position).goal_limit && values.get(position).visitante_goals < values.get(position).goal_limit) {
            // current_turn 1 highlights local; any other value, including the 0 written by the
            // row's click handler, highlights visitante.
            if (values.get(position).current_turn == 1) {
                MatchLayout.findViewById(R.id.MatchLocalTurn).setBackgroundColor(Color.parseColor("#7b7b7b"));
                MatchLayout.findViewById(R.id.MatchVisitanteTurn).setBackgroundColor(Color.TRANSPARENT);
            } else {
                MatchLayout.findViewById(R.id.MatchLocalTurn).setBackgroundColor(Color.TRANSPARENT);
                MatchLayout.findViewById(R.id.MatchVisitanteTurn).setBackgroundColor(Color.parseColor("#7b7b7b"));
            }
        }



        //Nom del equip local
        TextView MatchLocalName = (TextView) MatchLayout.findViewById(R.id.MatchLocalName);
        MatchLocalName.setText(values.get(position).local_team_name);
        //Nombre del dorsal del local
        TextView PlayerLocalNumber = (TextView) MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_number);
        // Both shirts show the fixed number "10". The number view is then handed to render
        // together with the two colour views of the same player layout.
        PlayerLocalNumber.setText("10");
        //Renderitzat del jugador local amb la seva shirt
        values.get(position).local.matchShirt.render(activity, MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_color1), (ImageView) MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_color2), PlayerLocalNumber);


        //Nom del equip visitante
        TextView MatchVisitanteName = (TextView) MatchLayout.findViewById(R.id.MatchVisitanteName);
        MatchVisitanteName.setText(values.get(position).visitante_team_name);
        //Nombre del dorsal del visitant
        TextView PlayerVisitanteNumber = (TextView) MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_number);
        PlayerVisitanteNumber.setText("10");
        //Renderitzat del jugador visitant amb la seva shirt
        values.get(position).visitante.matchShirt.render(activity, MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_color1), (ImageView) MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_color2), PlayerVisitanteNumber);

        LinearLayout fieldIcon = (LinearLayout) MatchLayout.findViewById(R.id.match_field_icon);
        // The drawable is found by name, built from field.image plus "_icon". getIdentifier
        // returns 0 when no drawable has that name, and setBackgroundResource(0) leaves the
        // container with no background.
        fieldIcon.setBackgroundResource(activity.getResources().getIdentifier(values.get(position).field.image + "_icon", "drawable", activity.getPackageName()));

        ImageView ballIcon = (ImageView) MatchLayout.findViewById(R.id.match_ball_icon);
        BitmapFactory.Options BmOptions = new BitmapFactory.Options();
        // inSampleSize 2 decodes the ball image at half width and half height, which is a quarter
        // of the pixels of the full resource.
        BmOptions.inSampleSize = 2;
        ballIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(values.get(position).ball.image, "drawable", activity.getPackageName()), BmOptions));

        //Text del goal limit
        TextView goalLimit = (TextView) MatchLayout.findViewById(R.id.match_goal_limit);
        goalLimit.setText(String.valueOf(values.get(position).goal_limit));

        TextView matchType = (TextView) MatchLayout.findViewById(R.id.MatchType);
        // Types 1, 2 and 4 set a label and show CupIcon, while type 3 sets only its label. Any
        // other value leaves both the label and the icon as the layout defines them.
        if (values.get(position).type == 1) {
            matchType.setText(R.string.league);
            MatchLayout.findViewById(R.id.CupIcon).setVisibility(View.VISIBLE);
        } else if (values.get(position).type == 2) {
            matchType.setText(R.string.cup);
            MatchLayout.findViewById(R.id.CupIcon).setVisibility(View.VISIBLE);
        } else if (values.get(position).type == 3) {
            matchType.setText(R.string.ccs_motd);
        } else if (values.get(position).type == 4) {
            matchType.setText(R.string.tournament);
            MatchLayout.findViewById(R.id.CupIcon).setVisibility(View.VISIBLE);
        }

        // Only a value of exactly 0 hides the coin icon and count; any other value, negative
        // included, is shown as a number.
        if(values.get(position).coins == 0) {
            MatchLayout.findViewById(R.id.match_coins_icon).setVisibility(View.GONE);
            MatchLayout.findViewById(R.id.match_coins).setVisibility(View.GONE);
        } else {
            TextView MatchCoins = (TextView) MatchLayout.findViewById(R.id.match_coins);
            MatchCoins.setText(String.valueOf(values.get(position).coins));
        }

        // The returned view is the freshly inflated row, so nothing from an earlier row carries
        // over.
        return MatchLayout;
    }
}
