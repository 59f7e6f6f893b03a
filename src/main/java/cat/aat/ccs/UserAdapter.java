/*
 * Builds one ranking row per User, inflating a new view each time without reusing convertView. It
 * fills in the position, username, points and shirt preview. The click it attaches replaces the
 * ranking screen with the chosen user's profile. The context must be a CCSActivity, since the
 * constructor casts it.
 */
package cat.aat.ccs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Ranking rows: position with its change since the last ranking, shirt, username and points. A
 * tap opens the user's profile.
 */
public class UserAdapter extends ArrayAdapter<User> {
	private final Context context;
	private final ArrayList<User> values;
	CCSActivity activity;

	public UserAdapter(Context context, ArrayList<User> values) {
		super(context, R.layout.activity_menu_ranking_user, values);
		this.context = context;
		this.values = values;
		activity = (CCSActivity) context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View UserLayout = inflater.inflate(R.layout.activity_menu_ranking_user, parent, false);
		User u = values.get(position);

		// Up or down arrow when the position changed; none for a new or unchanged one.
		String move = "";
		// A ranking_old of 0 or less means there is no earlier position, so no arrow is shown. A
		// smaller number is a better place: 5 after 8 shows "#5 ▲", 9 after 8 shows "#9 ▼", and 8
		// after 8 shows "#8".
		if (u.ranking_old > 0 && u.ranking < u.ranking_old) move = " \u25B2";
		if (u.ranking_old > 0 && u.ranking > u.ranking_old) move = " \u25BC";
		((TextView) UserLayout.findViewById(R.id.ranking_position)).setText("#" + u.ranking + move);
		((TextView) UserLayout.findViewById(R.id.ranking_username)).setText(u.username);
		((TextView) UserLayout.findViewById(R.id.ranking_points)).setText(Math.round(u.rank_value / 100) + " " + context.getString(R.string.points));
		// A user without a shirt keeps the layout's default preview.
		if (u.shirt != null) {
			u.shirt.render(context, UserLayout.findViewById(R.id.player_color1), (ImageView) UserLayout.findViewById(R.id.player_color2), (TextView) UserLayout.findViewById(R.id.player_number));
		}

		UserLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the activity has actionsDisabled set.
				if (!activity.actionsDisabled) {
					Intent UserProfileIntent = new Intent(activity, MenuUserProfileActivity.class);
					activity.finish();
					// The user is read again by position when the click happens. The profile gets
					// that username and this activity's intent as previousActivityIntent.
					UserProfileIntent.putExtra("username", values.get(position).username);
					UserProfileIntent.putExtra("previousActivityIntent", activity.getIntent());
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					activity.startActivity(UserProfileIntent);
				}
			}
		});

		return UserLayout;
	}
}
