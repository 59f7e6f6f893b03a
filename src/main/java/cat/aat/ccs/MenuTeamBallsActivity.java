/*
 * Lists the user's balls and lets each one be chosen as the team's ball or recycled. onResume
 * starts getBalls, which fills the shared balls list off the UI thread. refreshBalls then rebuilds
 * the view from scratch: one inflated row per ball, or a placeholder text when the list is empty.
 * A row's OK button runs setUserBall, which on "1" queues a success message for the next screen
 * and goes back. Its KO button asks for confirmation and runs recycleBall, which reloads the list
 * in the same background pass before the redraw.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class MenuTeamBallsActivity extends CCSActivity {

    private LinearLayout list;
    getBalls _getBalls;
    setUserBall _setUserBall;
    recycleBall _recycleBall;
    /**
     * Starts empty and is replaced as a whole by getBalls and recycleBall; refreshBalls only reads
     * it.
     */
    private ArrayList<BallConfig> balls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_list);

        list = (LinearLayout)findViewById(R.id.ActivityList);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.balls));

        activateGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();

        _getBalls = new getBalls();
        _getBalls.execute(this);
    }

    private void refreshBalls() {

        // Clears the rows from the previous draw so a reload does not stack duplicates.
        list.removeAllViews();

        // The loop variable is final, so each row's listeners keep that row's own ball id.
        for(final BallConfig ball : balls) {
            View BallLayout = LayoutInflater.from(this).inflate(R.layout.activity_menu_ball, null);

            // The badge is switched on only for new balls; otherwise the layout's own visibility
            // stands.
            if (ball.newBall) BallLayout.findViewById(R.id.BallNew).setVisibility(View.VISIBLE);

            LinearLayout ballIcon = (LinearLayout) BallLayout.findViewById(R.id.BallIcon);
            ballIcon.setBackgroundResource(getResources().getIdentifier(ball.image, "drawable", getPackageName()));

            TextView BallName = (TextView) BallLayout.findViewById(R.id.BallName);
            BallName.setText(getResources().getIdentifier("ball_" + String.valueOf(ball.type), "string",  getPackageName()));

            // The size goes into the view with id FieldSize inside the ball row layout.
            TextView BallSize = (TextView) BallLayout.findViewById(R.id.FieldSize);
            BallSize.setText(String.valueOf(ball.size));

            // Each row fills the list's width and is as tall as its content.
            LinearLayout.LayoutParams BallLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            list.addView(BallLayout, BallLayoutParams);

            LinearLayout ButtonOK = (LinearLayout) BallLayout.findViewById(R.id.topbar_button_ok);
            ButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _setUserBall = new setUserBall(ball.id);
                    _setUserBall.execute(MenuTeamBallsActivity.this);
                }
            });

            LinearLayout ButtonKO = (LinearLayout) BallLayout.findViewById(R.id.topbar_button_ko);
            ButtonKO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation text gets 300 when the ball's type is above 19 and 100
                    // otherwise. So type 20 gives 300 and type 19 gives 100.
                    new AlertDialog.Builder(MenuTeamBallsActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.recycle)
                        .setMessage(getString(R.string.recycle_ball_confirmation, ball.type > 19 ? 300 : 100))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _recycleBall = new recycleBall(ball.id);
                                _recycleBall.execute(MenuTeamBallsActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
            });
        }

        // When there are no balls, one centred placeholder text is added with a 20-pixel top
        // margin.
        if (balls.size() == 0) {
            TextView NoMatchRequestsFound = new TextView(this);
            NoMatchRequestsFound.setText(getString(R.string.no_match_requests_found));
            NoMatchRequestsFound.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams MatchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            MatchLayoutParams.setMargins(0, 20, 0, 0);

            list.addView(NoMatchRequestsFound, MatchLayoutParams);
        }
    }

    protected class setUserBall extends AsyncTask<Context, Integer, String> {
        int id;
        /**
         * Keeps the id of the ball whose OK button was tapped.
         */
        setUserBall(int ballId) {
            id = ballId;
        }

        protected String doInBackground(Context... arg0) {
            String ret = "-1";
            try {
                // Passes on whatever ic.setUserBall returns; an IOException leaves "-1".
                ret = ic.setUserBall(this.id);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);

            // Any result other than "1" just hides the loading indicator, with no message.
            if (ret.equals("1")) {
                showMessageOnNextActivity(getString(R.string.ball_updated), true);
                goBack();
            }
            LoadingMessage(false);
        }
    }

    protected class recycleBall extends AsyncTask<Context, Integer, String> {
        int id;
        recycleBall(int ballId) {
            id = ballId;
        }

        protected String doInBackground(Context... arg0) {
            String ret = "-1";
            try {
                // Recycles and then reloads in the same background run, so the redraw sees the
                // list as it is after recycling.
                ret = ic.recycleBall(this.id);

                balls = ic.getBalls();
            } catch (IOException e) {
                e.printStackTrace();
                // If either call throws, the result is forced to "-1", even if the recycle call
                // had already returned another code.
                ret = "-1";
            }
            return ret;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);

            // "1" refreshes coins, confirms and redraws. "-1" and "-2" each show their own failure
            // text. Any other code only hides the loading indicator.
            if (ret.equals("1")) {
                refreshCoins();
                showMessage(getString(R.string.ball_recycled), true);

                refreshBalls();
            } else if (ret.equals("-1")) {
                showMessage(getString(R.string.ball_recycled_failed), false);
            } else if (ret.equals("-2")) {
                showMessage(getString(R.string.ball_recycled_current_failed), false);
            }
            LoadingMessage(false);
        }
    }

    protected class getBalls extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... arg0) {
            // Starts at "-1" and becomes "1" only when ic.getBalls() returns without an
            // IOException.
            String ret = "-1";
            try {
                balls = ic.getBalls();
                ret = "1";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingMessage(true);
        }

        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);

            // On failure the list is not redrawn and no message is shown.
            if (ret == "1") refreshBalls();
            LoadingMessage(false);
        }
    }

}
