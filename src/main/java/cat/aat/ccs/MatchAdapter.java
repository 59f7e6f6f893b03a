/*
 * Builds one list row for each Match on the matches menu. A match whose id is 0 becomes a row that
 * only opens the new-request screen. Any other match becomes a full card showing opponent
 * presence, score, turn, shirts, field, ball, goal limit, type, unread chat count, coins and a
 * status label. Each navigation handler finishes the hosting MenuMatchesActivity before starting
 * the next screen, and most of them pass that activity's intent along as "previousActivityIntent".
 * The status section computes two flags that decide what a tap on the whole card opens.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapts the list of Match objects to rows. getView inflates its own layouts, so the rows never
 * come from the layout resource given to the superclass.
 */
public class MatchAdapter extends ArrayAdapter {
  private final Context context;
  private final ArrayList<Match> values;
  /**
   * Shared by every click handler. It supplies the actionsDisabled gate, the current user id, the
   * presence rooms, the chat store d and deleteMatch.
   */
  MenuMatchesActivity activity;

  public MatchAdapter(Context context, ArrayList<Match> values) {
    super(context, R.layout.activity_menu_squad_player, values);
    this.context = context;
    this.values = values;
    // Throws ClassCastException unless the adapter is built from a MenuMatchesActivity.
    this.activity = (MenuMatchesActivity) context;
  }

  /**
   * Inflates a fresh row on every call and never reuses convertView. Each listener therefore
   * closes over this call's position and reads values.get(position) when it fires, not when it was
   * bound.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View MatchLayout;
    // An id of 0 marks the "new match" entry rather than a real match.
    if (values.get(position).id == 0) {
      MatchLayout = inflater.inflate(R.layout.activity_menu_matches_new_match, parent, false);
      MatchLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent NewRequestIntent = new Intent(activity, MenuMatchesRequestNewActivity.class);
          // The menu activity is finished before the next screen starts. The override transition
          // is then applied before startActivity, so the slide animation is set up ahead of the
          // launch.
          activity.finish();
          NewRequestIntent.putExtra("previousActivityIntent", activity.getIntent());
          activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
          activity.startActivity(NewRequestIntent);
        }
      });
    } else {
      MatchLayout = inflater.inflate(R.layout.activity_menu_matches_match, parent, false);
      // Declared final so the toggle listener can capture it. Each tap flips the options panel
      // between GONE and VISIBLE.
      final LinearLayout MatchMenuContainer = (LinearLayout) MatchLayout.findViewById(R.id.match_menu_container);
      LinearLayout MatchMenuButton = (LinearLayout) MatchLayout.findViewById(R.id.match_menu_button);
      MatchMenuButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (MatchMenuContainer.getVisibility() == View.GONE) {
            MatchMenuContainer.setVisibility(View.VISIBLE);
          } else {
            MatchMenuContainer.setVisibility(View.GONE);
          }
        }
      });

      LinearLayout MatchReplayButton = (LinearLayout) MatchLayout.findViewById(R.id.MatchReplayButton);
      MatchReplayButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!activity.actionsDisabled) {
            Intent GameIntent = new Intent(activity, GameActivity.class);
            activity.finish();
            // Resets the list's own Match object in place before it is put into the intent. The
            // replay therefore starts at turn 0 and movement 0, and the shared list entry keeps
            // those reset values too.
            values.get(position).current_movement = 0;
            values.get(position).current_turn = 0;
            GameIntent.putExtra("match", values.get(position));
            GameIntent.putExtra("previousActivityIntent", activity.getIntent());
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(GameIntent);
          }
        }
      });

      LinearLayout MatchShareButton = (LinearLayout) MatchLayout.findViewById(R.id.MatchShareButton);
      MatchShareButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!activity.actionsDisabled) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Starts empty, and exactly one of the twelve branches below appends one formatted
            // string to it.
            String text_to_share = "";
            intent.setType("text/plain");
            String subject_to_share = "Crown Caps Soccer 15";
            // Status 0 picks the "playing" strings, and every other status picks the "played"
            // ones.
            if (values.get(position).status == 0) {
              // Win or lose is judged from the viewer's side. When the user is local, local_goals
              // greater than visitante_goals means a win; otherwise the comparison is reversed.
              // For example, a visiting user at 1-3 gets the win string. Every format receives the
              // opponent name, then the local goals, then the visitor goals, in that order
              // whatever the user's side.
              if (values.get(position).id_local == activity.user) {
                if (values.get(position).local_goals > values.get(position).visitante_goals)
                {text_to_share += activity.getString(R.string.iam_playing_win, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else if (values.get(position).local_goals < values.get(position).visitante_goals) {
                  text_to_share += activity.getString(R.string.iam_playing_lose, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else {
                  text_to_share += activity.getString(R.string.iam_playing_draw, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                }
              } else {
                if (values.get(position).local_goals > values.get(position).visitante_goals)
                {
                  text_to_share += activity.getString(R.string.iam_playing_lose, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else if (values.get(position).local_goals < values.get(position).visitante_goals) {
                  text_to_share += activity.getString(R.string.iam_playing_win, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else {
                  text_to_share += activity.getString(R.string.iam_playing_draw, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                }
              }
            } else {
              if (values.get(position).id_local == activity.user) {
                if (values.get(position).local_goals > values.get(position).visitante_goals)
                {
                  text_to_share += activity.getString(R.string.i_played_win, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else if (values.get(position).local_goals < values.get(position).visitante_goals) {
                  text_to_share += activity.getString(R.string.i_played_lose, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else {
                  text_to_share += activity.getString(R.string.i_played_draw, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                }
              } else {
                if (values.get(position).local_goals > values.get(position).visitante_goals)
                {
                  text_to_share += activity.getString(R.string.i_played_lose, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else if (values.get(position).local_goals < values.get(position).visitante_goals) {
                  text_to_share += activity.getString(R.string.i_played_win, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                } else {
                  text_to_share += activity.getString(R.string.i_played_draw, values.get(position).getOponentUsername(activity.user), values.get(position).local_goals, values.get(position).visitante_goals);
                }
              }
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject_to_share);
            intent.putExtra(Intent.EXTRA_TEXT, text_to_share);
            // The chooser lets the user pick any app that accepts plain-text ACTION_SEND. The
            // subject is fixed and only the body varies with the result.
            activity.startActivity(Intent.createChooser(intent, "Share"));
          }
        }
      });

      LinearLayout MatchDeleteButton = (LinearLayout) MatchLayout.findViewById(R.id.MatchDeleteButton);
      // Hidden only for status 0 when the match is not type 0 or at least one goal has been
      // scored. For example, a status 0, type 0 match at 0-0 keeps the button, while the same
      // match at 1-0 hides it. Any other status always shows it.
      if (values.get(position).status == 0 && (values.get(position).type != 0 || values.get(position).local_goals > 0 || values.get(position).visitante_goals > 0)) {
        MatchDeleteButton.setVisibility(View.GONE);
      }
      MatchDeleteButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!activity.actionsDisabled) {
            new AlertDialog.Builder(activity)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.delete_match)
              .setMessage(activity.getString(R.string.are_you_sure))
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Deletion happens only on the positive button and is handed to the activity by
                  // id. The negative button has no listener and just dismisses the dialog.
                  activity.deleteMatch(values.get(position).id);
                }
              })
              .setNegativeButton(R.string.no, null)
              .show();
          }
        }
      });

      View MatchOponentStatus = MatchLayout.findViewById(R.id.MatchOponentStatus);
      // mutate() gives this drawable its own state. Without it, the color filter could spread to
      // every other view drawing the same circle resource.
      Drawable DMatchOponentStatus = activity.getResources().getDrawable(R.drawable.circle).mutate();
      // Presence is checked in the online room first and the connected room second. A user found
      // in both counts as online. When either room is missing, the dot is red.
      if (activity.getOnlineRoom() != null && activity.getConnectedRoom() != null) {
        // The occupant key is the room address, a slash, and the opponent's username as seen from
        // the current user's side.
        if (activity.getOnlineRoom().getOccupant("online@conference.xmpp.example/" + values.get(position).getOponentUsername(activity.user)) != null) {
          DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOnline), PorterDuff.Mode.MULTIPLY));
        } else if (activity.getConnectedRoom().getOccupant("connected@conference.xmpp.example/" + values.get(position).getOponentUsername(activity.user)) != null) {
          DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userAway), PorterDuff.Mode.MULTIPLY));
        } else {
          DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.userOffline), PorterDuff.Mode.MULTIPLY));
        }
      } else {
        // MULTIPLY tints the white circle red when presence cannot be checked.
        DMatchOponentStatus.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY));
      }
      // View.setBackground exists only from API 16 (Jelly Bean). Older devices fall back to
      // setBackgroundDrawable.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        MatchOponentStatus.setBackgroundDrawable(DMatchOponentStatus);
      } else {
        MatchOponentStatus.setBackground(DMatchOponentStatus);
      }

      LinearLayout MatchOponentUsernameContainer = (LinearLayout) MatchLayout.findViewById(R.id.MatchOponentUsernameContainer);
      TextView MatchOponentUsername = (TextView)MatchLayout.findViewById(R.id.MatchOponentUsername);
      TextView MatchOponentUsernameRank = (TextView)MatchLayout.findViewById(R.id.MatchOponentUsernameRank);
      MatchOponentUsername.setText(values.get(position).getOponentUsername(activity.user));
      MatchOponentUsername.setPaintFlags(MatchOponentUsername.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      // The rank suffix is set only for a non-null, non-empty rank; otherwise the rank view keeps
      // whatever text the layout gives it.
      if (values.get(position).opponents_rank != null && !values.get(position).opponents_rank.equals(""))
      MatchOponentUsernameRank.setText(" (#" + values.get(position).opponents_rank + ")");
      MatchOponentUsernameContainer.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!activity.actionsDisabled) {
            Intent UserProfileIntent = new Intent(activity, MenuUserProfileActivity.class);
            activity.finish();
            UserProfileIntent.putExtra("username", values.get(position).getOponentUsername(activity.user));
            UserProfileIntent.putExtra("previousActivityIntent", activity.getIntent());
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(UserProfileIntent);
          }
        }
      });

      TextView MatchScore = (TextView)MatchLayout.findViewById(R.id.MatchScore);
      MatchScore.setText(values.get(position).local_goals + " - " + values.get(position).visitante_goals);

      // The turn marker is painted only while neither side has reached goal_limit. current_turn 1
      // highlights the local side and any other value highlights the visitor. For example, with
      // goal_limit 5 a 4-2 score at turn 2 shades the visitor, while a 5-2 score leaves both
      // markers as inflated.
      if ((values.get(position).local_goals < values.get(position).goal_limit) && (values.get(position).visitante_goals < values.get(position).goal_limit)) {
        if (values.get(position).current_turn == 1) {
          MatchLayout.findViewById(R.id.MatchLocalTurn).setBackgroundColor(Color.parseColor("#7b7b7b"));
          MatchLayout.findViewById(R.id.MatchVisitanteTurn).setBackgroundColor(Color.TRANSPARENT);
        } else {
          MatchLayout.findViewById(R.id.MatchLocalTurn).setBackgroundColor(Color.TRANSPARENT);
          MatchLayout.findViewById(R.id.MatchVisitanteTurn).setBackgroundColor(Color.parseColor("#7b7b7b"));
        }
      }

      TextView MatchLocalName = (TextView)MatchLayout.findViewById(R.id.MatchLocalName);
      MatchLocalName.setText(values.get(position).local_team_name);
      TextView PlayerLocalNumber = (TextView)MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_number);
      // Every shirt preview shows number 10, and the label is passed to render along with the two
      // color views.
      PlayerLocalNumber.setText("10");
      values.get(position).local.matchShirt.render(activity, MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_color1), (ImageView) MatchLayout.findViewById(R.id.MatchLocal).findViewById(R.id.player_color2), PlayerLocalNumber);

      TextView MatchVisitanteName = (TextView)MatchLayout.findViewById(R.id.MatchVisitanteName);
      MatchVisitanteName.setText(values.get(position).visitante_team_name);
      TextView PlayerVisitanteNumber = (TextView)MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_number);
      PlayerVisitanteNumber.setText("10");
      values.get(position).visitante.matchShirt.render(activity, MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_color1), (ImageView) MatchLayout.findViewById(R.id.MatchVisitante).findViewById(R.id.player_color2), PlayerVisitanteNumber);

      LinearLayout fieldIcon = (LinearLayout)MatchLayout.findViewById(R.id.match_field_icon);
      // The field icon is looked up by resource name, built from the field's image name plus
      // "_icon" in the drawable folder of this package.
      fieldIcon.setBackgroundResource(this.activity.getResources().getIdentifier((values.get(position).field.image + "_icon"), "drawable", this.activity.getPackageName()));

      ImageView ballIcon = (ImageView) MatchLayout.findViewById(R.id.match_ball_icon);
      BitmapFactory.Options BmOptions = new BitmapFactory.Options();
      // A sample size of 2 decodes the ball at half its width and height, a quarter of the pixels,
      // which is enough for a small icon.
      BmOptions.inSampleSize = 2;
      Bitmap BallBmp = BitmapFactory.decodeResource(activity.getResources(), this.activity.getResources().getIdentifier(values.get(position).ball.image, "drawable", this.activity.getPackageName()), BmOptions);
      ballIcon.setImageBitmap(BallBmp);

      TextView goalLimit = (TextView)MatchLayout.findViewById(R.id.match_goal_limit);
      goalLimit.setText(String.valueOf(values.get(position).goal_limit));

      TextView matchType = (TextView)MatchLayout.findViewById(R.id.MatchType);
      // Types 1, 2 and 4 also show the cup icon, while type 3 shows only its label. Any other type
      // leaves the label and icon as inflated.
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

      // Unlike most card actions, the chat button does not check actionsDisabled.
      LinearLayout chatButton = (LinearLayout)MatchLayout.findViewById(R.id.match_chat_button);
      chatButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent IndividualChatIntent = new Intent(activity, ChatIndividualActivity.class);
          activity.finish();
          IndividualChatIntent.putExtra("chat_username", values.get(position).getOponentUsername(activity.user));
          IndividualChatIntent.putExtra("previousActivityIntent", activity.getIntent());
          activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
          activity.startActivity(IndividualChatIntent);
        }
      });
      TextView chatMessages = (TextView)MatchLayout.findViewById(R.id.match_chat_messages);
      // The count comes from the activity's chat store, keyed by the opponent's username. It falls
      // back to "0" when no chat exists for that user.
      if (activity.d.getChat(values.get(position).getOponentUsername(activity.user)) != null) {
        chatMessages.setText(String.valueOf(activity.d.getChat(values.get(position).getOponentUsername(activity.user)).unread));
      } else {
        chatMessages.setText("0");
      }
      chatMessages.setPaintFlags(chatMessages.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

      // A coin value of 0 hides both the icon and the number instead of showing zero.
      if (values.get(position).coins == 0) {
        MatchLayout.findViewById(R.id.match_coins_icon).setVisibility(View.GONE);
        MatchLayout.findViewById(R.id.match_coins).setVisibility(View.GONE);
      } else {
        TextView MatchCoins = (TextView)MatchLayout.findViewById(R.id.match_coins);
        MatchCoins.setText(String.valueOf(values.get(position).coins));
      }

      TextView MatchStatus = (TextView)MatchLayout.findViewById(R.id.MatchStatus);

      // matchAccessible starts true and is cleared for deleted matches, pending lineups and
      // finished matches. setLineup becomes true only when the current user's own lineup is the
      // one pending.
      boolean matchAccessible = true;
      boolean setLineup = false;
      // Pending movements take priority over every other state, so such a card stays accessible
      // even when the score has reached the limit.
      if (values.get(position).pending_movements > 0) {
        MatchStatus.setText(activity.getString(R.string.match_movements_to_view));
        MatchStatus.setBackgroundColor(Color.parseColor("#FF0000"));
      } else if ((values.get(position).local_goals < values.get(position).goal_limit) && (values.get(position).visitante_goals < values.get(position).goal_limit)) {
        if (values.get(position).status == 2) {
          MatchStatus.setText(activity.getString(R.string.match_match_deleted));
          MatchStatus.setTextColor(Color.parseColor("#333333"));
          matchAccessible = false;
        } else if (values.get(position).lineup_local_pending || values.get(position).lineup_visitante_pending) {
          // The user owes a lineup when the pending flag belongs to the side whose id matches the
          // user. The other side's pending lineup only shows the waiting label.
          if ((values.get(position).lineup_local_pending && values.get(position).id_local == activity.user) || (values.get(position).lineup_visitante_pending && values.get(position).id_visitante == activity.user)) {
            MatchStatus.setText(activity.getString(R.string.match_your_lineup));
            MatchStatus.setBackgroundColor(Color.parseColor("#FF0000"));
            setLineup = true;
          } else {
            MatchStatus.setText(activity.getString(R.string.match_waiting_lineup));
            MatchStatus.setBackgroundColor(Color.parseColor("#545454"));
          }
          // Replay is hidden while either lineup is missing.
          MatchReplayButton.setVisibility(View.GONE);
          matchAccessible = false;
        } else {
          // Two separate checks decide the label. A current_turn other than 1 or 2 matches
          // neither, so the status text stays as inflated. For example, turn 2 with the user as
          // visitor shows "your turn"; turn 2 with the user as local shows the opponent's turn.
          if ((values.get(position).current_turn == 1 && values.get(position).id_local == activity.user) || (values.get(position).current_turn == 2 && values.get(position).id_visitante == activity.user)) {
            MatchStatus.setText(activity.getString(R.string.match_your_turn));
            MatchStatus.setBackgroundColor(Color.parseColor("#FF0000"));
          }
          if ((values.get(position).current_turn == 1 && values.get(position).id_local != activity.user) || (values.get(position).current_turn == 2 && values.get(position).id_visitante != activity.user)) {
            MatchStatus.setText(activity.getString(R.string.match_opponents_turn));
            MatchStatus.setBackgroundColor(Color.parseColor("#545454"));
          }
        }
      } else {
        // A side wins only with strictly more goals, so a level score at the limit falls through
        // to the lose label. For example, with a limit of 3, a 3-3 score shows "you lose".
        if ((values.get(position).id_local == activity.user && values.get(position).local_goals > values.get(position).visitante_goals) || (values.get(position).id_visitante == activity.user && values.get(position).visitante_goals > values.get(position).local_goals)) {
          MatchStatus.setText(R.string.match_you_win);
          MatchStatus.setBackgroundColor(Color.parseColor("#009900"));
        } else {
          MatchStatus.setText(activity.getString(R.string.match_you_lose));
          MatchStatus.setBackgroundColor(Color.parseColor("#990000"));
        }
        matchAccessible = false;
      }
      // Copied into final locals so the anonymous listener can capture the values computed above.
      final boolean matchAccessibleClick = matchAccessible;
      final boolean setLineupClick = setLineup;
      MatchLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Taps are tried in order: open the game, then set the lineup, then request a rematch
          // for status 1. When actionsDisabled is set, the game branch is skipped but the lineup
          // and rematch branches can still run. The lineup intent carries only the match, not the
          // previous intent.
          if (!activity.actionsDisabled && matchAccessibleClick) {
            Intent GameIntent = new Intent(activity, GameActivity.class);
            activity.finish();
            GameIntent.putExtra("match", values.get(position));
            GameIntent.putExtra("previousActivityIntent", activity.getIntent());
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(GameIntent);
          } else if (setLineupClick) {
            Intent LineupIntent = new Intent(activity, MenuMatchesLineupActivity.class);
            activity.finish();
            LineupIntent.putExtra("match", values.get(position));
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(LineupIntent);
          } else if (values.get(position).status == 1) {
            Intent NewRequestIntent = new Intent(activity, MenuMatchesRequestNewActivity.class);
            activity.finish();
            // The opponent's username is passed so the new-request screen can target the same
            // player.
            NewRequestIntent.putExtra("username", values.get(position).getOponentUsername(activity.user));
            NewRequestIntent.putExtra("previousActivityIntent", activity.getIntent());
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(NewRequestIntent);
          }
        }
      });
    }

    // Either the new-match row or the fully bound match card is returned, never null.
    return MatchLayout;
  }
}
