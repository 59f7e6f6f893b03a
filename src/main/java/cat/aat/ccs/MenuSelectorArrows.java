/*
 * Shows a single value between previous and next arrows, optionally with an action button, and
 * steps it according to type: an index into a list of strings, a plain counter, a counter with
 * size-dependent steps, or a position in a list of lineups. actionNext and actionPrev change value
 * or currentIndex, clamp value (next against limit, prev against min) and call render, which
 * writes the label and, for lineups, the player list beneath it. The action button runs
 * executeAction, which may first ask for confirmation and then either writes value to a table
 * through the hosting activity or calls sendOffer. The context must be a CCSActivity, and the
 * number and offer branches also need a MenuPlayerDetailActivity.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuSelectorArrows {

    Context context;
    LinearLayout layout;
    LinearLayout selector;

    TextView selectorText;
    TextView selectorValue;
    LinearLayout selectorAction;
    LinearLayout selectorNext;
    LinearLayout selectorPrev;

    /**
     * Stepping rule: 0 list index, 1 step of one, 2 stepped amounts, 4 lineup position; any other
     * number only clamps and shows value as a number.
     */
    int type = 0;
    public ArrayList<String> values;
    public ArrayList<MyTeamLineup> lineups;
    public int min = 0;
    /**
     * Upper clamp applied after actionNext; setValues sets it to the last list index.
     */
    public int limit = 10000000;
    /**
     * For type 2, the first amount above zero: next from 0 jumps to it and prev from it returns to
     * 0.
     */
    public int correction = 0;

    public int value = 0;
    public int currentIndex = -1;
    /**
     * Shown for 0 in numeric types and for an empty lineup list; noneValue is shown when no lineup
     * is selected.
     */
    public String emptyValue = "-";
    public String noneValue = "-";
    /**
     * Lets actionPrev step from the first lineup down to -1, which render shows as noneValue.
     */
    boolean noneAllowed = false;

    public String execute = "";
    String table;
    String field;
    String field_value;
    String field_to_update;
    String ok_message;
    int confirmationTitle;
    int confirmationMessage;
    /**
     * Cleared by the first renderLineups call that receives a non-empty list.
     */
    boolean firstLoad = true;
    boolean action = true;
    boolean confirmationDialog = false;
    public MyTeamLineup currentLineup;

    /**
     * Clears layout before adding the inflated row, so each layout holds one arrow selector, and
     * the view lookups then search that layout.
     */
    MenuSelectorArrows(String text, Context context, LinearLayout layout, boolean action) {
        this.context = context;
        this.layout = layout;
        this.action = action;

        if (this.action) {
            selector = (LinearLayout) LinearLayout.inflate(context, R.layout.menu_selector_arrows_with_action, null);
        } else {
            selector = (LinearLayout) LinearLayout.inflate(context, R.layout.menu_selector_arrows, null);
        }

        this.layout.removeAllViews();
        this.layout.addView(selector);

        //Se carga el texto de la entrada
        selectorText = (TextView) this.layout.findViewById(R.id.MenuSelectorText);
        // An empty label hides the text view altogether.
        if (text.equals("")) {
            selectorText.setVisibility((View.GONE));
        } else {
            selectorText.setText(text);
        }

        //Se carga el campo que muestra el valor actual
        selectorValue = (TextView) this.layout.findViewById(R.id.MenuSelectorValue);

        //Se carga la acción
        selectorAction = (LinearLayout) this.layout.findViewById(R.id.MenuSelectorAction);

        selectorNext = (LinearLayout) this.layout.findViewById(R.id.MenuSelectorNext);
        selectorNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNext();
            }
        });

        selectorPrev = (LinearLayout) this.layout.findViewById(R.id.MenuSelectorPrev);
        selectorPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPrev();
            }
        });

        // With an action the button starts hidden; a setAction call makes it visible.
        if (this.action) {
            selectorAction.setVisibility((View.GONE));
            selectorAction = (LinearLayout) this.layout.findViewById(R.id.MenuSelectorAction);
            selectorAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeAction();
                }
            });
        }
    }

    MenuSelectorArrows(String text, Context context, LinearLayout layout) {
        //Por defecto mostramos la acción
        this(text, context, layout, true);
    }

    /**
     * Type 2 steps by range: 950 goes to 1000, 1000 to 1100, 9900 to 10000, 10000 to 11000; with
     * correction 30, 0 goes to 30 and 30 to 80.
     */
    public void actionNext() {
        if(type == 0) {
            if (values.size() > value + 1) {
                value++;
            }
        } else if (type == 1) {
            if (value < limit) {
                value++;
            }
        } else if (type == 2) {
            if (value == 0 && correction > 0) {
                value = correction;
            } else if (value < 1000) {
                value = value + 50;
            } else if (value < 10000) {
                value = value + 100;
            } else {
                value = value + 1000;
            }
        } else if (type == 4) {
            //Lineup selector
            if (lineups.size() > currentIndex + 1) {
                currentIndex++;
            }

            // Skips the update when the list is empty and currentIndex is still -1.
            if (currentIndex >= 0 && lineups.size() > currentIndex) {
                value = lineups.get(currentIndex).id;
            }

            ((CCSActivity)context).refresh();
        }

        // This clamp runs for every type, after the type's own step.
        if (value > limit) {
            value = limit;
        }

        render();
    }

    /**
     * Type 2 mirrors actionNext with <= bounds, so each step undoes the matching next: 1000 goes
     * to 950, 1100 to 1000, 11000 to 10000, and with correction 30, 30 goes to 0.
     */
    public void actionPrev() {
        if(type == 0) {
            value--;
        } else if (type == 1) {
            value--;
        } else if (type == 2) {
            if (value == correction && correction > 0) {
                value = 0;
            } else if (value <= 1000) {
                value = value - 50;
            } else if (value <= 10000) {
                value = value - 100;
            } else {
                value = value - 1000;
            }
        } else if (type == 4) {
            // Moving to -1 is allowed only with noneAllowed; then value keeps the last lineup's id
            // and render shows noneValue.
            if (currentIndex > 0 || (currentIndex == 0 && noneAllowed)) {
                currentIndex--;
            }

            if (currentIndex >= 0 && lineups.size() > currentIndex) {
                value = lineups.get(currentIndex).id;
            }

            ((CCSActivity)context).refresh();
        }

        // Types 0 and 1 rely on this clamp to stop at min, so with min 0 a list index never goes
        // negative.
        if (value < min) {
            value = min;
        }

        render();
    }

    /**
     * Takes string resource ids; executeAction formats the message with value as its argument.
     */
    public void setConfirmationDialog(int title, int message) {
        confirmationDialog = true;
        confirmationTitle = title;
        confirmationMessage = message;
    }

    /**
     * Example: three values give limit 2, so actionNext stops at the last index.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
        this.limit = values.size() - 1;
    }

    public void setAction(String execute) {
        this.execute = execute;
        selectorAction.setVisibility((View.VISIBLE));
    }

    /**
     * Leaves execute empty, so executePostAction takes the query branch.
     */
    public void setAction(String table, String field, String field_value, String field_to_update, String ok_message) {
        selectorAction.setVisibility((View.VISIBLE));
        this.table = table;
        this.field = field;
        this.field_value = field_value;
        this.field_to_update = field_to_update;
        this.ok_message = ok_message;
    }

    /**
     * Yes runs executePostAction; No only closes the dialog.
     */
    public void executeAction() {
        if (confirmationDialog) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(confirmationTitle)
                    .setMessage(context.getString(confirmationMessage, value))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            executePostAction();
                        }



                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            executePostAction();
        }
    }

    /**
     * With execute empty, sends the single pair [field_to_update, value] to executeQuery along
     * with table, field and field_value, so the five-argument setAction must have been called.
     * "sendOffer" passes value to the player screen, and any other string does nothing.
     */
    public void executePostAction() {
        if (execute.equals("")) {
            ArrayList <ArrayList <String> > values = new ArrayList<ArrayList<String>>(Arrays.asList(
                    new ArrayList<String>(Arrays.asList(field_to_update,String.valueOf(value)))
            ));
            ((CCSActivity)context).executeQuery(this.table, this.field, this.field_value, values, this.ok_message);

            //Algunas optimizaciones
            if (field_to_update.equals("number")) {
                ((MenuPlayerDetailActivity) context).player.number = value;
                ((MenuPlayerDetailActivity) context).renderPlayer();
            }
        } else if(execute.equals("sendOffer")) {
            ((MenuPlayerDetailActivity) context).sendOffer(value);
        }
    }

    /**
     * Type 0 shows the string at index value; type 4 shows the lineup name, emptyValue for no
     * lineups or noneValue at index -1, then the player list; other types show the number, or
     * emptyValue for 0 unless emptyValue is null.
     */
    public void render() {
        if(type == 0) {
            selectorValue.setText(values.get(value).toString());
        } else if (type == 4) {
            if(lineups == null || lineups.size() == 0) {
                selectorValue.setText(emptyValue);
            } else {
                if (currentIndex == -1) {
                    selectorValue.setText(noneValue);
                } else {
                    selectorValue.setText(lineups.get(currentIndex).name);
                }
            }

            renderLineupInformation();
        } else {
            if (value == 0 && emptyValue != null) {
                selectorValue.setText(emptyValue);
            } else {
                selectorValue.setText(String.valueOf(value));
            }
        }
    }

    public void renderLineups(ArrayList<MyTeamLineup> lineups) {
        renderLineups(lineups, null);
    }

    /**
     * Drops every lineup sharing a player with the lineup selected in startingLineup, then
     * restores the selection. Without a starting selector, or with one whose list is empty, the
     * given list is kept as it is; otherwise a filtered new list is built.
     */
    public void renderLineups(ArrayList<MyTeamLineup> lineups, MenuSelectorArrows startingLineup) {
        // The lineup shown before this render, looked up again by its id below.
        MyTeamLineup selected = (this.lineups != null && currentIndex > -1) ? this.lineups.get(currentIndex) : null;
        if (startingLineup == null || startingLineup.lineups.size() == 0) {
            this.lineups = lineups;
        } else {
            this.lineups = new ArrayList<MyTeamLineup>();
            ArrayList<Integer> startingPlayers = null;
            // With no lineup selected in startingLineup, startingPlayers stays null and every
            // lineup is copied.
            if (startingLineup != null && startingLineup.currentIndex != -1) {
                startingPlayers = new ArrayList<Integer>();
                for (MyTeamPlayer player : startingLineup.lineups.get(startingLineup.currentIndex).players) {
                    startingPlayers.add(player.id);
                }
            }
            for (MyTeamLineup lineup : lineups) {
                boolean display = true;
                for (MyTeamPlayer player : lineup.players) {
                    if (startingPlayers != null) {
                        if (startingPlayers.indexOf(player.id) != -1) {
                            display = false;
                        }
                    }
                }

                if (display) {
                    this.lineups.add(lineup);
                }
            }
        }

        // Only the first non-empty load picks index 0. Later reloads keep the shown lineup where
        // it is still listed, and fall back to the first one where it is not.
        if(firstLoad) {
            if (this.lineups.size() > 0) {
                //Ponemos el valor en el primer elemento
                firstLoad = false;
                currentIndex = 0;
                value = this.lineups.get(currentIndex).id;
            }
        } else if (selected != null) {
            // Example: the shown lineup id 9 was at index 1. A new list [id 3, id 9] keeps index 1
            // and value 9; if 9 was filtered out, index 0 and value 3 are used; an empty list
            // gives -1 with value unchanged.
            currentIndex = this.lineups.size() > 0 ? 0 : -1;
            for (int i = 0; i < this.lineups.size(); i++) {
                if (this.lineups.get(i).id == selected.id) currentIndex = i;
            }
            if (currentIndex > -1) value = this.lineups.get(currentIndex).id;
        }
        render();
    }

    /**
     * Rebuilds the MenuSelectorExtra area with one line per player of the current lineup, in the
     * same name (size/10-weight-strength-posesion) form as MenuSelector; with currentIndex -1 the
     * area is left empty.
     */
    public void renderLineupInformation() {

        LinearLayout selectorExtra = (LinearLayout) layout.findViewById(R.id.MenuSelectorExtra);
        selectorExtra.removeAllViews();

        if (currentIndex > -1) {

            LinearLayout.LayoutParams LineupContentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
            if (lineups != null && lineups.size() > 0) {
                for (MyTeamPlayer player : lineups.get(currentIndex).players) {
                    TextView LineupField = new TextView(layout.getContext());
                    LineupField.setTextColor(layout.getResources().getColor(R.color.listWidgetBlack));
                    LineupField.setText(player.name + " (" + oneDigit.format(Double.valueOf(player.size) / 10) + "-" + player.weight + "-" + player.strength + "-" + player.posesion + ")");
                    LineupField.setTextSize(14);
                    LineupField.setGravity(Gravity.CENTER_HORIZONTAL);
                    selectorExtra.addView(LineupField, LineupContentParams);
                }
            }
        }
    }
}
