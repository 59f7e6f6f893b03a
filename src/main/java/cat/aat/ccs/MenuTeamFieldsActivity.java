/*
 * Lists the user's fields and lets each one be chosen as the team's field or recycled. onResume
 * starts getFields, which fills the shared fields list off the UI thread. refreshFields then
 * rebuilds the view from scratch: one inflated row per field, or a placeholder text when the list
 * is empty. A row's OK button runs setUserField, which on "1" queues a success message for the
 * next screen and goes back. Its KO button asks for confirmation and runs recycleField, which
 * reloads the list in the same background pass so the redraw reflects the recycling.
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

public class MenuTeamFieldsActivity extends CCSActivity {

    private LinearLayout list;
    getFields _getFields;
    setUserField _setUserField;
    recycleField _recycleField;
    /**
     * Starts empty and is replaced as a whole by getFields and recycleField; refreshFields only
     * reads it.
     */
    private ArrayList<FieldConfig> fields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_list);

        list = (LinearLayout)findViewById(R.id.ActivityList);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.fields));

        activateGoBack();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task each resume, since an AsyncTask instance runs once; returning here reloads
        // the list.
        _getFields = new getFields();
        _getFields.execute(this);
    }

    private void refreshFields() {

        // Removes the rows from the previous draw so a reload does not add duplicates.
        list.removeAllViews();

        // The loop variable is final, so each row's listeners act on that row's own field id.
        for(final FieldConfig field : fields) {

            View FieldLayout = LayoutInflater.from(this).inflate(R.layout.activity_menu_field, null);

            // The badge is switched on only for new fields; otherwise the layout's own visibility
            // stands.
            if (field.newField) FieldLayout.findViewById(R.id.FieldNew).setVisibility(View.VISIBLE);

            LinearLayout fieldIcon = (LinearLayout) FieldLayout.findViewById(R.id.FieldIcon);
            // The icon drawable name is the field's image value with "_icon" appended.
            fieldIcon.setBackgroundResource(getResources().getIdentifier(field.image + "_icon", "drawable", getPackageName()));

            TextView FieldName = (TextView) FieldLayout.findViewById(R.id.FieldName);
            // The string name is built from the type, e.g. type 2 looks up "field_2".
            FieldName.setText(getResources().getIdentifier("field_" + String.valueOf(field.type), "string",  getPackageName()));

            TextView FieldSize = (TextView) FieldLayout.findViewById(R.id.FieldSize);
            FieldSize.setText(String.valueOf(field.size));

            // Each row fills the list's width and is as tall as its content.
            LinearLayout.LayoutParams FieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            list.addView(FieldLayout, FieldLayoutParams);

            LinearLayout ButtonOK = (LinearLayout) FieldLayout.findViewById(R.id.topbar_button_ok);
            ButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _setUserField = new setUserField(field.id);
                    _setUserField.execute(MenuTeamFieldsActivity.this);
                }
            });

            LinearLayout ButtonKO = (LinearLayout) FieldLayout.findViewById(R.id.topbar_button_ko);
            ButtonKO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation shows a fixed message; only "yes" starts the recycle task.
                    new AlertDialog.Builder(MenuTeamFieldsActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.recycle)
                        .setMessage(R.string.recycle_field_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _recycleField = new recycleField(field.id);
                                _recycleField.execute(MenuTeamFieldsActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
            });
        }

        // When there are no fields, one centred placeholder text is added with a 20-pixel top
        // margin.
        if (fields.size() == 0) {
            TextView NoMatchRequestsFound = new TextView(this);
            NoMatchRequestsFound.setText(getString(R.string.no_match_requests_found));
            NoMatchRequestsFound.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams MatchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            MatchLayoutParams.setMargins(0, 20, 0, 0);

            list.addView(NoMatchRequestsFound, MatchLayoutParams);
        }
    }

    protected class setUserField extends AsyncTask<Context, Integer, String> {
        int id;
        /**
         * Keeps the id of the field whose OK button was tapped.
         */
        setUserField(int fieldId) {
            id = fieldId;
        }

        protected String doInBackground(Context... arg0) {
            String ret = "-1";
            try {
                // Passes on whatever ic.setUserField returns; an IOException leaves "-1".
                ret = ic.setUserField(this.id);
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

            // Only "1" leaves the screen. Any other result just hides the loading indicator, with
            // no message.
            if (ret.equals("1")) {
                showMessageOnNextActivity(getString(R.string.field_updated), true);
                goBack();
            }
            LoadingMessage(false);
        }
    }

    protected class recycleField extends AsyncTask<Context, Integer, String> {
        int id;
        recycleField(int fieldId) {
            id = fieldId;
        }

        protected String doInBackground(Context... arg0) {
            String ret = "-1";
            try {
                // Recycles and then reloads in the same background run, so the UI-thread redraw
                // uses the list after recycling.
                ret = ic.recycleField(this.id);

                fields = ic.getFields();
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
                showMessage(getString(R.string.field_recycled), true);

                refreshFields();
            } else if (ret.equals("-1")) {
                showMessage(getString(R.string.field_recycled_failed), false);
            } else if (ret.equals("-2")) {
                showMessage(getString(R.string.field_recycled_current_failed), false);
            }
            LoadingMessage(false);
        }
    }

    protected class getFields extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... arg0) {
            // Starts at "-1" and becomes "1" only when ic.getFields() returns without an
            // IOException.
            String ret = "-1";
            try {
                fields = ic.getFields();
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
            // Turns the loading indicator on; onPostExecute turns it off whatever the result.
            LoadingMessage(true);
        }

        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);

            // On failure the list is not redrawn and no message is shown.
            if (ret == "1") refreshFields();
            LoadingMessage(false);
        }
    }

}
