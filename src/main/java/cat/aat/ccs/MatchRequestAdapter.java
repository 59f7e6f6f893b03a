/*
 * Builds the rows of the match-request list. A request with id 0 is drawn as a "new request" entry
 * that opens the creation screen. Every other request is drawn with the opponent's username
 * relative to the logged-in user, the optional rank, the goal limit and the coins, and a tap opens
 * the request's detail screen. Both tap handlers finish the current activity and pass its intent
 * along as previousActivityIntent. The context must be a CCSActivity, since the constructor casts
 * it.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MatchRequestAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList<MatchRequest> values;
    /**
     * Cast from the constructor's context; it supplies user for choosing the opponent's name and
     * actionsDisabled for tap handling.
     */
    CCSActivity activity;

    public MatchRequestAdapter(Context context, ArrayList<MatchRequest> values) {
        super(context, R.layout.activity_menu_squad_player, values);
        this.context = context;
        this.values = values;
        this.activity = (CCSActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View MatchRequestLayout;

        // Si l'id es 0 es que estem generant l'opció de crear una solicitut, no una real
        if(values.get(position).id == 0) {
            MatchRequestLayout = inflater.inflate(R.layout.activity_menu_matches_new_match, parent, false);
            // This handler opens the new-request screen without reading actionsDisabled, unlike
            // the handler for real requests below.
            MatchRequestLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent NewRequestIntent = new Intent(activity, MenuMatchesRequestNewActivity.class);
                    activity.finish();
                    NewRequestIntent.putExtra("previousActivityIntent", activity.getIntent());
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.startActivity(NewRequestIntent);
                }
            });
        } else {
            MatchRequestLayout = inflater.inflate(R.layout.activity_menu_matches_requests, parent, false);
            MatchRequestLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If actions are not disabled
                    if(!activity.actionsDisabled) {
                        Intent ViewRequestIntent = new Intent(activity, MenuMatchesRequestViewActivity.class);
                        activity.finish();
                        ViewRequestIntent.putExtra("previousActivityIntent", activity.getIntent());
                        ViewRequestIntent.putExtra("id", values.get(position).id);
                        // The whole request is passed as a Serializable extra together with its id
                        // under a separate key.
                        ViewRequestIntent.putExtra("request", values.get(position));
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        activity.startActivity(ViewRequestIntent);
                    }
                }
            });
            // Mostrem el nom de l'oponent i, si n'hi ha, el seu rànquing
            TextView MatchOponentUsername = (TextView) MatchRequestLayout.findViewById(R.id.MatchRequestOponent);
            // The rank is appended only when it is non-null and non-empty; rank "12" shows the
            // opponent's username followed by " (#12)".
            if (values.get(position).opponents_rank != null && !values.get(position).opponents_rank.equals("")) {
                MatchOponentUsername.setText(values.get(position).getOponentUsername(this.activity.user) + " (#" + values.get(position).opponents_rank + ")");
            } else {
                MatchOponentUsername.setText(values.get(position).getOponentUsername(this.activity.user));
            }


            TextView MatchGoalLimit = (TextView) MatchRequestLayout.findViewById(R.id.request_goal_limit);
            MatchGoalLimit.setText(String.valueOf(values.get(position).goal_limit));


            TextView MatchCoins = (TextView) MatchRequestLayout.findViewById(R.id.request_coins);
            // Only positive coin values are shown. Zero or negative hides both the count and its
            // icon, whereas the live-match adapter hides them only for exactly 0.
            if (values.get(position).coins > 0) {
                MatchCoins.setText(String.valueOf(values.get(position).coins));
            } else {
                MatchRequestLayout.findViewById(R.id.request_coin_icon).setVisibility(View.GONE);
                MatchCoins.setVisibility(View.GONE);
            }
        }

        // Either layout is returned as it is; convertView is never reused, so each call inflates a
        // new row.
        return MatchRequestLayout;
    }
}
