/*
 * Builds a horizontally scrolling picker row inside a given layout and fills it with one of five
 * kinds of items: numbers in a range, palette colours, shirt styles, team lineups or fields. Each
 * render method clears the container, adds one child per item and gives the child whose key equals
 * value larger layout params, recording its position in currentIndex and its slot width in
 * currentSize. A tap stores that item's key in value, re-renders the same kind of row and then
 * calls back into the hosting CCSActivity, so the context must be that activity. setScrollPosition
 * reads currentIndex, currentSize and firstSlot after a render to centre the marked item.
 */
package cat.aat.ccs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuSelector {

    Context context;
    /**
     * Parent the selector row is appended to; the constructor's view lookups search this whole
     * parent rather than the inflated row.
     */
    LinearLayout layout;
    LinearLayout selector;
    TextView selectorText;
    HorizontalScrollView selectorScroll;
    LinearLayout selectorContainer;

    /**
     * Position of the marked item in the list last rendered, -1 until a render finds a match;
     * render methods assign it only on a match.
     */
    public int currentIndex = -1;
    /**
     * Key of the selected item, compared as a string: the decimal number, a colour string from
     * colors, a style name, or a lineup or field id. renderStyles also uses null for its no-style
     * circle, while the other render methods call value.equals and so need it non-null.
     */
    public String value;
    /**
     * Slot stride for setScrollPosition, the inactive width plus its right margin: 40 + 10 = 50
     * raw pixels for numbers and fields, px(50) for colours and styles.
     */
    public int currentSize = 0;
    /** Slots before the item at index 0: the style strip leads with its "no style" circle. */
    private int firstSlot = 0;
    /**
     * Palette for renderColors. currentIndex becomes an index into this list, so reordering it
     * moves the scroll target.
     */
    ArrayList<String> colors = new ArrayList<String>(Arrays.asList(
            "#000000",
            "#333333",
            "#888888",
            "#CCCCCC",
            "#FFFFFF",
            "#FFFF00",
            "#FEE00E",
            "#99CC33",
            "#66CC00",
            "#339933",
            "#006600",
            "#66CCFF",
            "#99CCFF",
            "#006699",
            "#3366CC",
            "#003366",
            "#6600CC",
            "#9966FF",
            "#FF99FF",
            "#990000",
            "#CC0000",
            "#FF0000",
            "#FF3366",
            "#FD5357",
            "#FF6600",
            "#FF9900",
            "#663300"));

    /**
     * Appends the inflated row without clearing layout first, so several selectors can sit in the
     * same parent.
     */
    MenuSelector(String text, Context context, LinearLayout layout) {
        this.context = context;
        this.layout = layout;
        selector = (LinearLayout) LinearLayout.inflate(context, R.layout.menu_selector, null);
        this.layout.addView(selector);

        // Starts empty so no number, colour, lineup or field key matches and nothing is marked on
        // the first render.
        value = "";
        
        //Se carga el texto de la entrada
        selectorText = (TextView) this.layout.findViewById(R.id.MenuSelectorText);
        selectorText.setText(text);

        //Se carga el layout principal que muestra el selector
        selectorScroll = (HorizontalScrollView) this.layout.findViewById(R.id.MenuSelectorScroll);

        //Se carga el contenedor de los elementos
        selectorContainer = (LinearLayout) this.layout.findViewById(R.id.MenuSelectorContainer);
    }

    /**
     * Lists every integer from from to to inclusive, leaving the row empty when from is greater
     * than to; sizes are raw pixels, not passed through px. Example: from 5, to 9 and value "7"
     * mark the third child and set currentIndex to 2.
     */
    public void renderNumbers(final int from, final int to) {

        selectorContainer.removeAllViews();

        LinearLayout.LayoutParams InactiveLayoutParams = new LinearLayout.LayoutParams(40, 40);
        InactiveLayoutParams.setMargins(0, 0, 10, 0);

        LinearLayout.LayoutParams ActiveLayoutParams = new LinearLayout.LayoutParams(80, 80);
        ActiveLayoutParams.setMargins(0, 0, 10, 0);

        currentSize = 50;

        for (int number = from; number <= to; number++) {
            LinearLayout NumbersLayout = new LinearLayout(layout.getContext());

            // Copied into a final local so each listener captures its own number.
            final int finalNumber = number;

            NumbersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value = String.valueOf(finalNumber);

                    // Re-renders with the same bounds so the tapped number becomes the enlarged
                    // one.
                    renderNumbers(from, to);

                    ((CCSActivity)context).refresh();
                }
            });

            TextView Number = new TextView(layout.getContext());

            Number.setText(String.valueOf(number));
            Number.setTextSize(14);

            LinearLayout.LayoutParams NumberParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            Number.setGravity(Gravity.CENTER);
            NumbersLayout.addView(Number, NumberParams);

            // Compares as text, so a value that is not a plain decimal never matches, and
            // currentIndex keeps its previous index.
            if (value.equals(String.valueOf(number))) {
                selectorContainer.addView(NumbersLayout, ActiveLayoutParams);
                // The marked child also gets a 36 sp label against 14 sp for the others.
                Number.setTextSize(36);
                currentIndex = number - from;
            } else {
                selectorContainer.addView(NumbersLayout, InactiveLayoutParams);
            }
        }
    }
    
    /**
     * One circle per entry of colors, tinted by multiplying the circle drawable with that colour;
     * sizes go through px so they follow screen density and the activity ratio. A value not in
     * colors marks no circle.
     */
    public void renderColors() {
        selectorContainer.removeAllViews();

        LinearLayout.LayoutParams InactiveLayoutParams = new LinearLayout.LayoutParams(px(40), px(40));
        InactiveLayoutParams.setMargins(0, 0, px(10), 0);

        // 50 * 1.6 = 80 units, twice the inactive 40.
        LinearLayout.LayoutParams ActiveLayoutParams = new LinearLayout.LayoutParams(px(50 * 1.6), px(50 * 1.6));
        ActiveLayoutParams.setMargins(0, 0, px(10), 0);

        currentSize = px(50);

        int i = 0;
        for (final String color: colors) {
            LinearLayout ColorLayout = new LinearLayout(layout.getContext());

            ColorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value = color;

                    renderColors();

                    ((CCSActivity)context).refresh();
                }
            });

            Drawable ColorDrawable = context.getResources().getDrawable(R.drawable.circle);
            ColorDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY));
            // setBackground exists only from API 16 (Jelly Bean), so older devices take the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ColorLayout.setBackgroundDrawable(ColorDrawable);
            } else {
                ColorLayout.setBackground(ColorDrawable);
            }


            if (value.equals(color)) {
                selectorContainer.addView(ColorLayout, ActiveLayoutParams);
                // i counts every colour, so currentIndex is the colour's position in colors.
                currentIndex = i;
            } else {
                selectorContainer.addView(ColorLayout, InactiveLayoutParams);
            }

            i++;
        }
    }

    /**
     * The first circle is the "no style" entry, selected when value is null. currentIndex stays -1
     * for it, although it occupies slot 0 in the strip. Style indices start at 0 for the second
     * circle, so the scroll counts one slot more than the index.
     */
    @SuppressWarnings("deprecation")
    public void renderStyles() {
        selectorContainer.removeAllViews();

        LinearLayout.LayoutParams InactiveLayoutParams = new LinearLayout.LayoutParams(px(40), px(40));
        InactiveLayoutParams.setMargins(0, 0, px(10), 0);

        LinearLayout.LayoutParams ActiveLayoutParams = new LinearLayout.LayoutParams(px(50 * 1.6), px(50 * 1.6));
        ActiveLayoutParams.setMargins(0, 0, px(10), 0);

        LinearLayout.LayoutParams StyleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        currentSize = px(50);
        // Makes setScrollPosition count the leading no-style circle as one extra slot.
        firstSlot = 1;

        LinearLayout ColorLayout = new LinearLayout(layout.getContext());

        ColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // null, not an empty string, marks the no-style circle; the check below tests it
                // with ==.
                value = null;

                renderStyles();

                ((CCSActivity)context).refresh();
            }
        });

        Drawable ColorDrawable = context.getResources().getDrawable(R.drawable.circle);
        ColorDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ColorLayout.setBackgroundDrawable(ColorDrawable);
        } else {
            ColorLayout.setBackground(ColorDrawable);
        }


        if (value == null) {
            selectorContainer.addView(ColorLayout, ActiveLayoutParams);
            currentIndex = -1;
        } else {
            selectorContainer.addView(ColorLayout, InactiveLayoutParams);
        }

        int i = 0;
        // A new Shirt is built on each render to read its styles list; each entry is both the
        // stored value and the name of a drawable.
        for (final String style: new Shirt().styles) {
            ColorLayout = new LinearLayout(layout.getContext());

            ColorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value = style;

                    renderStyles();

                    ((CCSActivity)context).refresh();
                }
            });

            ColorDrawable = context.getResources().getDrawable(R.drawable.circle);
            ColorDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ColorLayout.setBackgroundDrawable(ColorDrawable);
            } else {
                ColorLayout.setBackground(ColorDrawable);
            }

            ImageView StyleDesign = new ImageView(layout.getContext());
            // Resolves the style name to a drawable id in this app's package at run time, so each
            // style needs a drawable of the same name.
            StyleDesign.setImageResource(context.getResources().getIdentifier(style, "drawable", context.getPackageName()));
            // Multiplying by black draws the design's shape in black over the white circle.
            StyleDesign.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY));
            ColorLayout.addView(StyleDesign, StyleLayoutParams);

            // The null check guards equals, since choosing the no-style circle stores null.
            if (value != null && value.equals(style)) {
                selectorContainer.addView(ColorLayout, ActiveLayoutParams);
                currentIndex = i;
            } else {
                selectorContainer.addView(ColorLayout, InactiveLayoutParams);
            }

            i++;
        }
    }

    /**
     * Renders every lineup with no starting-lineup filter.
     */
    public void renderLineups(ArrayList<MyTeamLineup> lineups) {
        renderLineups(lineups, null);
    }

    /**
     * When startingLineup has a selection, any lineup sharing a player with it is hidden. i still
     * counts hidden lineups, so currentIndex indexes the full list, not the visible children.
     */
    public void renderLineups(final ArrayList<MyTeamLineup> lineups, final MenuSelector startingLineup) {
        selectorContainer.removeAllViews();

        LinearLayout.LayoutParams InactiveLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        InactiveLayoutParams.setMargins(0, 0, px(10), 0);

        LinearLayout.LayoutParams ActiveLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ActiveLayoutParams.setMargins(0, 0, px(10), 0);

        // Formats size / 10 with one decimal and digit grouping, e.g. size 185 becomes 18.5.
        DecimalFormat oneDigit = new DecimalFormat("#,##0.0");

        currentSize = px(50);

        ArrayList<Integer> startingPlayers = null;
        // startingLineup.currentIndex must be a valid index into this same lineups list.
        if (startingLineup != null && startingLineup.currentIndex != -1) {
            // Ids of the players in the lineup picked in the other selector; any lineup containing
            // one of them is left out below.
            startingPlayers = new ArrayList<Integer>();
            for (MyTeamPlayer player: lineups.get(startingLineup.currentIndex).players) {
                startingPlayers.add(player.id);
            }
        }

        int i = 0;
        for (final MyTeamLineup lineup: lineups) {
            // Turns false once any player of this lineup is in startingPlayers; the view is still
            // built but never added.
            boolean display = true;

            LinearLayout LineupLayout = new LinearLayout(layout.getContext());

            LineupLayout.setGravity(Gravity.CENTER);
            LineupLayout.setOrientation(LinearLayout.VERTICAL);

            LineupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lineups are keyed by id, so value holds the id as a string.
                    value = String.valueOf(lineup.id);

                    // Re-renders with the same starting selector so the player filter still
                    // applies.
                    renderLineups(lineups, startingLineup);

                    ((CCSActivity)context).refresh();
                }
            });

            TextView LineupName = new TextView(layout.getContext());
            LinearLayout.LayoutParams LineupContentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            LineupName.setText(lineup.name);
            // Text sizes are in sp, which the system scales to the screen density.
            LineupName.setTextSize(14);
            LineupName.setGravity(Gravity.CENTER);
            LineupLayout.addView(LineupName, LineupContentParams);

            for(MyTeamPlayer player: lineup.players) {
                if (startingPlayers != null) {
                    if (startingPlayers.indexOf(player.id) != -1) {
                        display = false;
                        // Hiding the selected lineup clears currentIndex.
                        if (value.equals(String.valueOf(lineup.id))) {
                            currentIndex = -1;
                        }
                    }
                }

                TextView LineupField = new TextView(layout.getContext());
                // Each player line reads name (size/10-weight-strength-posesion), e.g. size 185,
                // weight 90, strength 7 and posesion 5 give "(18.5-90-7-5)".
                LineupField.setText(player.name +" ("+oneDigit.format(Double.valueOf(player.size)/10)+"-"+player.weight+"-"+player.strength+"-"+player.posesion+")");
                // Players of the selected lineup get 14 sp text, the others 10 sp.
                if (value.equals(String.valueOf(lineup.id))) {
                    LineupField.setTextSize(14);
                } else {
                    LineupField.setTextSize(10);
                }

                LineupField.setGravity(Gravity.CENTER);
                LineupLayout.addView(LineupField, LineupContentParams);
            }

            if (display) {
                if (value.equals(String.valueOf(lineup.id))) {
                    selectorContainer.addView(LineupLayout, ActiveLayoutParams);
                    // The selected lineup's name grows from 14 sp to 24 sp.
                    LineupName.setTextSize(24);
                    currentIndex = i;
                } else {
                    selectorContainer.addView(LineupLayout, InactiveLayoutParams);
                }
            }

            i++;
        }
    }

    /**
     * One tile per field: a drawable named after the field's image plus "_icon", above the field's
     * size. Widths are raw pixels and heights wrap the content. A tap calls updateField on the
     * activity before refresh.
     */
    @SuppressWarnings("deprecation")
    public void renderFields(final ArrayList<FieldConfig> fields) {

        selectorContainer.removeAllViews();

        LinearLayout.LayoutParams InactiveLayoutParams = new LinearLayout.LayoutParams(40, LayoutParams.WRAP_CONTENT);
        InactiveLayoutParams.setMargins(0, 0, 10, 0);

        LinearLayout.LayoutParams ActiveLayoutParams = new LinearLayout.LayoutParams(80, LayoutParams.WRAP_CONTENT);
        ActiveLayoutParams.setMargins(0, 0, 10, 0);

        LinearLayout.LayoutParams FieldBackParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams FieldTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        currentSize = 50;

        int i = 0;
        for (final FieldConfig field: fields) {
            LinearLayout FieldLayout = new LinearLayout(layout.getContext());
            FieldLayout.setGravity(Gravity.CENTER);
            FieldLayout.setOrientation(LinearLayout.VERTICAL);

            FieldLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value = String.valueOf(field.id);

                    renderFields (fields);

                    ((CCSActivity)context).updateField();

                    ((CCSActivity)context).refresh();
                }
            });

            ImageView FieldBack = new ImageView(layout.getContext());

            FieldBack.setImageResource(context.getResources().getIdentifier(field.image+"_icon", "drawable", context.getPackageName()));

            FieldLayout.addView(FieldBack, FieldBackParams);

            TextView tv = new TextView(layout.getContext());
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            // 9 sp by default, raised to 12 sp on the marked tile.
            tv.setTextSize(9);
            if (value.equals(String.valueOf(field.id))) {
                selectorContainer.addView(FieldLayout, ActiveLayoutParams);
                currentIndex = i;
                tv.setTextSize(12);
            } else {
                selectorContainer.addView(FieldLayout, InactiveLayoutParams);
            }

            tv.setText(String.valueOf(field.size));

            FieldLayout.addView(tv, FieldTextParams);

            i++;
        }
    }

    /**
     * Call after layout, since it uses measured and laid-out widths. Example: size 50, index 4,
     * viewport 300 gives 200 - 150 + 25 = 75. The result is clamped to [0, content width -
     * viewport]. If the content is narrower than the viewport, the upper clamp goes negative and
     * wins over the zero clamp.
     */
    public void setScrollPosition() {

        //Se centra el elemento seleccionado
        int scrollTo = (currentSize * (currentIndex + firstSlot)) - (selectorScroll.getMeasuredWidth() / 2) + (currentSize / 2);
        if (scrollTo < 0) {
            scrollTo = 0;
        }
        if (scrollTo > selectorContainer.getWidth() - selectorScroll.getMeasuredWidth()) {
            scrollTo = selectorContainer.getWidth() - selectorScroll.getMeasuredWidth();
        }

        selectorScroll.scrollTo(scrollTo, 0);
    }

    /**
     * Converts units at the 160 dpi baseline, times the activity's ratio, to device pixels.
     */
    public int px(double px) {
        return px(px, ((CCSActivity)context).getRatio());
    }

    /**
     * Scales px by ratio and by each axis's dpi over 160, rounds each axis and averages the two
     * with integer division. Example: px 40, ratio 1, xdpi 320, ydpi 322 give 80 + round(80.5) =
     * 80 + 81 = 161, halved to 80.
     */
    public int px(double px, double ratio) {
        return (int)(
                (Math.round(ratio * px * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT))
                + Math.round(ratio * px * (context.getResources().getDisplayMetrics().ydpi / DisplayMetrics.DENSITY_DEFAULT))) / 2
                );
    }
}
