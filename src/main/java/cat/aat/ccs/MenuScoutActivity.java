/*
 * Builds a scouting screen where the user sets filter ranges for status, position, size, weight,
 * strength, possession and value, then fetches the matching players page by page and lists them.
 * onCreate creates each filter from a MenuSelectorArrows and links each min selector to its max
 * selector, so moving one clamps the other. It also wires the top bar buttons to switch between
 * the filter panel and the result list. Each search or page change starts a new getPlayers task,
 * which reads the selectors' current values off the main thread and stores the page count and
 * player list in the activity fields; on success it calls refresh to rebuild the list and the
 * paging arrows. The page field is the shared cursor: the search button resets it to zero, and the
 * arrow buttons move it before each fetch.
 */
package cat.aat.ccs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuScoutActivity extends CCSActivity {
    /**
     * Replaced as a whole by each successful fetch. The adapter built in setListAdapter shows
     * whichever list is current, and the right arrow checks its size to decide whether to advance.
     */
    private ArrayList<MyTeamPlayer> players = new ArrayList<>();
    /**
     * Holds the most recent task. A new instance is made for every fetch because an AsyncTask can
     * only be executed once.
     */
    private getPlayers _getPlayers;
    private ListView listview;

    /**
     * Zero-based page index sent with each request. pages is the page count from the last
     * successful response and stays 0 until one arrives.
     */
    int page = 0;
    int pages = 0;

    /**
     * ButtonSearch and ButtonFilters switch between the filter panel (Filters) and the result
     * list, and ButtonLeft and ButtonRight page through results.
     */
    LinearLayout ButtonSearch;
    LinearLayout ButtonFilters;
    LinearLayout ButtonLeft;
    LinearLayout ButtonRight;
    ScrollView Filters;

    /**
     * Value labels inside the two size selectors. The size click handlers rewrite them so the
     * stored tenths appear as decimals.
     */
    TextView MinSizeSelectorValue;
    TextView MaxSizeSelectorValue;

    /**
     * The click handlers in onCreate keep each Min selector's value at or below the value of its
     * Max partner.
     */
    MenuSelectorArrows StatusSelector;
    MenuSelectorArrows PositionSelector;
    MenuSelectorArrows SizeSelectorMin;
    MenuSelectorArrows SizeSelectorMax;
    MenuSelectorArrows WeightSelectorMin;
    MenuSelectorArrows WeightSelectorMax;
    MenuSelectorArrows StrengthSelectorMin;
    MenuSelectorArrows StrengthSelectorMax;
    MenuSelectorArrows PossessionSelectorMin;
    MenuSelectorArrows PossessionSelectorMax;
    MenuSelectorArrows ValueSelectorMin;
    MenuSelectorArrows ValueSelectorMax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkUserRedirect(this);

        setContentView(R.layout.activity_menu_scout);

        listview = (ListView) findViewById(R.id.PlayersList);

        final TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.scout));

        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(MenuScoutActivity.this, MenuActivity.class);
            }
        });

        this.StatusSelector = new MenuSelectorArrows(getString(R.string.squad_status), this, (LinearLayout) findViewById(R.id.PlayersScoutFilterStatus), false);
        // Index order matters because StatusSelector.value is sent to getScoutPlayers as it
        // stands: index 0 is the all entry and index 5 is the transferable entry of these six.
        this.StatusSelector.setValues(new ArrayList(Arrays.asList(getString(R.string.all), getString(R.string.unknown), getString(R.string.key_player), getString(R.string.rotation_player), getString(R.string.reserve_player), getString(R.string.transferable_player))));
        // Starts on index 5, the transferable_player label, so the first search runs with that
        // status already chosen.
        this.StatusSelector.value = 5;
        this.StatusSelector.render();

        this.PositionSelector = new MenuSelectorArrows(getString(R.string.position), this, (LinearLayout) findViewById(R.id.PlayersScoutFilterPosition), false);
        // getPlayers maps index 1 to the code PL and index 2 to GK; index 0 sends an empty
        // position string.
        this.PositionSelector.setValues(new ArrayList(Arrays.asList(getString(R.string.all), getString(R.string.pl), getString(R.string.gk))));
        this.PositionSelector.value = 0;
        this.PositionSelector.render();

        // Size is stored in tenths, so the range 25 to 36 is shown as 2.5 to 3.6 by the labels set
        // below.
        this.SizeSelectorMin = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMin), false);
        this.SizeSelectorMin.type = 1;
        this.SizeSelectorMin.min = 25;
        this.SizeSelectorMin.limit = 36;
        this.SizeSelectorMin.value = 25;
        this.SizeSelectorMin.render();

        this.SizeSelectorMax = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMax), false);
        this.SizeSelectorMax.type = 1;
        this.SizeSelectorMax.min = 25;
        this.SizeSelectorMax.limit = 36;
        this.SizeSelectorMax.value = 36;
        this.SizeSelectorMax.render();

        // Formats tenths with one decimal place: 25 / 10.0 prints as 2.5 and 36 / 10.0 prints as
        // 3.6. The grouping comma would only appear from 1,000 upward, which this range never
        // reaches.
        final DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
        this.MinSizeSelectorValue = (TextView) findViewById(R.id.PlayersScoutFilterSizeMin).findViewById(R.id.MenuSelectorValue);
        this.MaxSizeSelectorValue = (TextView) findViewById(R.id.PlayersScoutFilterSizeMax).findViewById(R.id.MenuSelectorValue);
        // Written after render, so these decimal texts are what the labels hold when the screen
        // opens.
        this.MinSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMin.value / 10.0)));
        this.MaxSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMax.value / 10.0)));

        // setOnClickListener replaces any earlier listener on these arrow views, so each handler
        // below has to update both the partner bound and both labels itself.
        LinearLayout SizeMinSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMin).findViewById(R.id.MenuSelectorPrev);
        SizeMinSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The min's new value becomes the max selector's floor, and a max below that floor
                // is pulled up. For example, min moved to 30 with max at 28 leaves both at 30,
                // shown as 3.0.
                SizeSelectorMin.actionPrev();
                SizeSelectorMax.min = SizeSelectorMin.value;
                if (SizeSelectorMax.value < SizeSelectorMax.min) {
                    SizeSelectorMax.value = SizeSelectorMax.min;
                }
                // Both labels are rewritten because the clamp above may also have changed the max
                // value.
                MinSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMin.value / 10.0)));
                MaxSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMax.value / 10.0)));
            }
        });

        LinearLayout SizeMinSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMin).findViewById(R.id.MenuSelectorNext);
        SizeMinSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the previous arrow: the min's value becomes the max's floor, and a
                // lower max is raised to it before both labels are redrawn.
                SizeSelectorMin.actionNext();
                SizeSelectorMax.min = SizeSelectorMin.value;
                if (SizeSelectorMax.value < SizeSelectorMax.min) {
                    SizeSelectorMax.value = SizeSelectorMax.min;
                }
                MinSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMin.value / 10.0)));
                MaxSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMax.value / 10.0)));
            }
        });

        LinearLayout SizeMaxSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMax).findViewById(R.id.MenuSelectorPrev);
        SizeMaxSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the min handlers: the max's value becomes the min selector's ceiling,
                // and a min above it is pulled down. For example, max stepped to 27 with min at 29
                // leaves both at 27, shown as 2.7.
                SizeSelectorMax.actionPrev();
                SizeSelectorMin.limit = SizeSelectorMax.value;
                if (SizeSelectorMin.value > SizeSelectorMin.limit) {
                    SizeSelectorMin.value = SizeSelectorMin.limit;
                }
                MinSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMin.value / 10.0)));
                MaxSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMax.value / 10.0)));
            }
        });

        LinearLayout SizeMaxSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterSizeMax).findViewById(R.id.MenuSelectorNext);
        SizeMaxSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping the max up raises the min's ceiling; the min is lowered only if it ends
                // above that ceiling.
                SizeSelectorMax.actionNext();
                SizeSelectorMin.limit = SizeSelectorMax.value;
                if (SizeSelectorMin.value > SizeSelectorMin.limit) {
                    SizeSelectorMin.value = SizeSelectorMin.limit;
                }
                MinSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMin.value / 10.0)));
                MaxSizeSelectorValue.setText(String.valueOf(oneDigit.format(SizeSelectorMax.value / 10.0)));
            }
        });

        // Weight, strength and possession share a 1 to 5 scale and the same pairing rule as size,
        // but keep the text their selectors show, so no label is rewritten after a step.
        this.WeightSelectorMin = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMin), false);
        this.WeightSelectorMin.type = 1;
        this.WeightSelectorMin.min = 1;
        this.WeightSelectorMin.limit = 5;
        this.WeightSelectorMin.value = 1;
        this.WeightSelectorMin.render();

        this.WeightSelectorMax = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMax), false);
        this.WeightSelectorMax.type = 1;
        this.WeightSelectorMax.min = 1;
        this.WeightSelectorMax.limit = 5;
        this.WeightSelectorMax.value = 5;
        this.WeightSelectorMax.render();

        // After the step, the min's value becomes the max's floor, and a lower max is raised to
        // it.
        LinearLayout WeightMinSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMin).findViewById(R.id.MenuSelectorPrev);
        WeightMinSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeightSelectorMin.actionPrev();
                WeightSelectorMax.min = WeightSelectorMin.value;
                if (WeightSelectorMax.value < WeightSelectorMax.min) {
                    WeightSelectorMax.value = WeightSelectorMax.min;
                }
            }
        });

        LinearLayout WeightMinSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMin).findViewById(R.id.MenuSelectorNext);
        WeightMinSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeightSelectorMin.actionNext();
                WeightSelectorMax.min = WeightSelectorMin.value;
                if (WeightSelectorMax.value < WeightSelectorMax.min) {
                    WeightSelectorMax.value = WeightSelectorMax.min;
                }
            }
        });

        // The max's value becomes the min's ceiling, and a min above it is lowered to match.
        LinearLayout WeightMaxSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMax).findViewById(R.id.MenuSelectorPrev);
        WeightMaxSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeightSelectorMax.actionPrev();
                WeightSelectorMin.limit = WeightSelectorMax.value;
                if (WeightSelectorMin.value > WeightSelectorMin.limit) {
                    WeightSelectorMin.value = WeightSelectorMin.limit;
                }
            }
        });

        LinearLayout WeightMaxSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterWeightMax).findViewById(R.id.MenuSelectorNext);
        WeightMaxSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeightSelectorMax.actionNext();
                WeightSelectorMin.limit = WeightSelectorMax.value;
                if (WeightSelectorMin.value > WeightSelectorMin.limit) {
                    WeightSelectorMin.value = WeightSelectorMin.limit;
                }
            }
        });

        // Strength repeats the weight setup: range 1 to 5, with min starting at 1 and max at 5.
        this.StrengthSelectorMin = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMin), false);
        this.StrengthSelectorMin.type = 1;
        this.StrengthSelectorMin.min = 1;
        this.StrengthSelectorMin.limit = 5;
        this.StrengthSelectorMin.value = 1;
        this.StrengthSelectorMin.render();

        this.StrengthSelectorMax = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMax), false);
        this.StrengthSelectorMax.type = 1;
        this.StrengthSelectorMax.min = 1;
        this.StrengthSelectorMax.limit = 5;
        this.StrengthSelectorMax.value = 5;
        this.StrengthSelectorMax.render();

        // Min steps raise the max's floor and pull the max up when needed.
        LinearLayout StrengthMinSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMin).findViewById(R.id.MenuSelectorPrev);
        StrengthMinSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrengthSelectorMin.actionPrev();
                StrengthSelectorMax.min = StrengthSelectorMin.value;
                if (StrengthSelectorMax.value < StrengthSelectorMax.min) {
                    StrengthSelectorMax.value = StrengthSelectorMax.min;
                }
            }
        });

        LinearLayout StrengthMinSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMin).findViewById(R.id.MenuSelectorNext);
        StrengthMinSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrengthSelectorMin.actionNext();
                StrengthSelectorMax.min = StrengthSelectorMin.value;
                if (StrengthSelectorMax.value < StrengthSelectorMax.min) {
                    StrengthSelectorMax.value = StrengthSelectorMax.min;
                }
            }
        });

        // Max steps lower the min's ceiling and pull the min down when needed.
        LinearLayout StrengthMaxSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMax).findViewById(R.id.MenuSelectorPrev);
        StrengthMaxSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrengthSelectorMax.actionPrev();
                StrengthSelectorMin.limit = StrengthSelectorMax.value;
                if (StrengthSelectorMin.value > StrengthSelectorMin.limit) {
                    StrengthSelectorMin.value = StrengthSelectorMin.limit;
                }
            }
        });

        LinearLayout StrengthMaxSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterStrengthMax).findViewById(R.id.MenuSelectorNext);
        StrengthMaxSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrengthSelectorMax.actionNext();
                StrengthSelectorMin.limit = StrengthSelectorMax.value;
                if (StrengthSelectorMin.value > StrengthSelectorMin.limit) {
                    StrengthSelectorMin.value = StrengthSelectorMin.limit;
                }
            }
        });

        // Possession uses the same 1 to 5 range and the same starting values.
        this.PossessionSelectorMin = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMin), false);
        this.PossessionSelectorMin.type = 1;
        this.PossessionSelectorMin.min = 1;
        this.PossessionSelectorMin.limit = 5;
        this.PossessionSelectorMin.value = 1;
        this.PossessionSelectorMin.render();

        this.PossessionSelectorMax = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMax), false);
        this.PossessionSelectorMax.type = 1;
        this.PossessionSelectorMax.min = 1;
        this.PossessionSelectorMax.limit = 5;
        this.PossessionSelectorMax.value = 5;
        this.PossessionSelectorMax.render();

        // Same min-to-max clamp as the other pairs, applied to possession.
        LinearLayout PossessionMinSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMin).findViewById(R.id.MenuSelectorPrev);
        PossessionMinSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PossessionSelectorMin.actionPrev();
                PossessionSelectorMax.min = PossessionSelectorMin.value;
                if (PossessionSelectorMax.value < PossessionSelectorMax.min) {
                    PossessionSelectorMax.value = PossessionSelectorMax.min;
                }
            }
        });

        LinearLayout PossessionMinSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMin).findViewById(R.id.MenuSelectorNext);
        PossessionMinSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PossessionSelectorMin.actionNext();
                PossessionSelectorMax.min = PossessionSelectorMin.value;
                if (PossessionSelectorMax.value < PossessionSelectorMax.min) {
                    PossessionSelectorMax.value = PossessionSelectorMax.min;
                }
            }
        });

        // Same max-to-min clamp as the other pairs, applied to possession.
        LinearLayout PossessionMaxSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMax).findViewById(R.id.MenuSelectorPrev);
        PossessionMaxSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PossessionSelectorMax.actionPrev();
                PossessionSelectorMin.limit = PossessionSelectorMax.value;
                if (PossessionSelectorMin.value > PossessionSelectorMin.limit) {
                    PossessionSelectorMin.value = PossessionSelectorMin.limit;
                }
            }
        });

        LinearLayout PossessionMaxSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterPossessionMax).findViewById(R.id.MenuSelectorNext);
        PossessionMaxSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PossessionSelectorMax.actionNext();
                PossessionSelectorMin.limit = PossessionSelectorMax.value;
                if (PossessionSelectorMin.value > PossessionSelectorMin.limit) {
                    PossessionSelectorMin.value = PossessionSelectorMin.limit;
                }
            }
        });

        // Both value selectors start at 0 and use type 2, with emptyValue "0" and correction 100,
        // instead of the min and limit bounds set on the other pairs.
        this.ValueSelectorMin = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMin), false);
        this.ValueSelectorMin.type = 2;
        this.ValueSelectorMin.value = 0;
        this.ValueSelectorMin.emptyValue = "0";
        this.ValueSelectorMin.correction = 100;
        this.ValueSelectorMin.render();

        this.ValueSelectorMax = new MenuSelectorArrows("", this, (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMax), false);
        this.ValueSelectorMax.type = 2;
        this.ValueSelectorMax.value = 0;
        this.ValueSelectorMax.emptyValue = "0";
        this.ValueSelectorMax.correction = 100;
        this.ValueSelectorMax.render();

        // Steps the max up until it reaches the stored user_coins option (read as "1000" when none
        // is stored), then steps back once if it overshot. For example, if the steps pass 900 and
        // then 1100 with 1000 coins, the loop stops at 1100 and the check below calls actionPrev
        // once.
        while (this.ValueSelectorMax.value < Integer.parseInt(d.getOption("user_coins", "1000"))) {
            this.ValueSelectorMax.actionNext();
        }
        if (this.ValueSelectorMax.value > Integer.parseInt(d.getOption("user_coins", "1000"))) {
            this.ValueSelectorMax.actionPrev();
        }

        // Value pairing follows the same rule: the min's value becomes the max's floor.
        LinearLayout ValueMinSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMin).findViewById(R.id.MenuSelectorPrev);
        ValueMinSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueSelectorMin.actionPrev();
                ValueSelectorMax.min = ValueSelectorMin.value;
                if (ValueSelectorMax.value < ValueSelectorMax.min) {
                    ValueSelectorMax.value = ValueSelectorMax.min;
                }
            }
        });

        LinearLayout ValueMinSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMin).findViewById(R.id.MenuSelectorNext);
        ValueMinSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here render is also called on the max after it is raised to the new floor.
                ValueSelectorMin.actionNext();
                ValueSelectorMax.min = ValueSelectorMin.value;
                if (ValueSelectorMax.value < ValueSelectorMax.min) {
                    ValueSelectorMax.value = ValueSelectorMax.min;
                    ValueSelectorMax.render();
                }
            }
        });

        // Max steps set the min's ceiling and lower a min that exceeds it.
        LinearLayout ValueMaxSelectorL = (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMax).findViewById(R.id.MenuSelectorPrev);
        ValueMaxSelectorL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueSelectorMax.actionPrev();
                ValueSelectorMin.limit = ValueSelectorMax.value;
                if (ValueSelectorMin.value > ValueSelectorMin.limit) {
                    ValueSelectorMin.value = ValueSelectorMin.limit;
                }
            }
        });

        // Stepping the max up moves the min's ceiling up with it; the min changes only if it is
        // above the new ceiling.
        LinearLayout ValueMaxSelectorR = (LinearLayout) findViewById(R.id.PlayersScoutFilterValueMax).findViewById(R.id.MenuSelectorNext);
        ValueMaxSelectorR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueSelectorMax.actionNext();
                ValueSelectorMin.limit = ValueSelectorMax.value;
                if (ValueSelectorMin.value > ValueSelectorMin.limit) {
                    ValueSelectorMin.value = ValueSelectorMin.limit;
                }
            }
        });

        // ButtonSearch and ButtonFilters are shown one at a time: the filter button while results
        // are listed, and the search button while filters are open.
        this.ButtonSearch = (LinearLayout) findViewById(R.id.topbar_button_ok);
        this.ButtonFilters = (LinearLayout) findViewById(R.id.topbar_button_scout);
        this.Filters = (ScrollView) findViewById(R.id.ScrollViewFilters);

        this.ButtonFilters.setVisibility(View.VISIBLE);
        this.ButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the filter panel and shows the list, then restarts from page 0 so the new
                // filter values apply from the first page.
                ButtonSearch.setVisibility(View.GONE);
                ButtonFilters.setVisibility(View.VISIBLE);
                listview.setVisibility(View.VISIBLE);
                Filters.setVisibility(View.GONE);

                page = 0;
                _getPlayers = new getPlayers();
                _getPlayers.execute(MenuScoutActivity.this);
            }
        });
        this.ButtonFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonSearch.setVisibility(View.VISIBLE);
                ButtonFilters.setVisibility(View.GONE);
                // Opening the filters also hides both page arrows; refresh sets them again after
                // the next successful search.
                ButtonRight.setVisibility(View.GONE);
                ButtonLeft.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                Filters.setVisibility(View.VISIBLE);
            }
        });

        this.ButtonLeft = (LinearLayout) findViewById(R.id.topbar_button_left);
        this.ButtonRight = (LinearLayout) findViewById(R.id.topbar_button_right);
        this.ButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page never goes below 0, and at page 0 that same page is fetched again.
                if (page > 0) {
                    page--;
                }
                _getPlayers = new getPlayers();
                _getPlayers.execute(MenuScoutActivity.this);

                // Visibility is set here straight away and again by refresh if the fetch succeeds,
                // so after a failed fetch the arrow still matches the page.
                if (page > 0) {
                    ButtonLeft.setVisibility(View.VISIBLE);
                } else {
                    ButtonLeft.setVisibility(View.GONE);
                }
            }
        });
        this.ButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only when the current page returned players, so an empty page is
                // fetched again instead of moving past it. refresh hides this arrow once page + 1
                // reaches pages.
                if (players.size() > 0) {
                    page++;
                }
                _getPlayers = new getPlayers();
                _getPlayers.execute(MenuScoutActivity.this);
            }
        });

        // The first search runs on page 0 with the default filter values as soon as the screen
        // opens.
        this._getPlayers = new getPlayers();
        this._getPlayers.execute(this);
    }

    @Override
    public void refresh() {
        // TopBar Buttons
        if (page > 0) {
            // Shown only past the first page. The right arrow below is shown only while a later
            // page exists: with pages 3 it appears on pages 0 and 1 and is hidden on page 2.
            ButtonLeft.setVisibility(View.VISIBLE);
        } else {
            ButtonLeft.setVisibility(View.GONE);
        }
        if ((page + 1) < pages) {
            ButtonRight.setVisibility(View.VISIBLE);
        } else {
            ButtonRight.setVisibility(View.GONE);
        }

        // A new adapter is built over the current players list, and the list scrolls back to its
        // first row so each new page starts at the top.
        this.setListAdapter();
        this.listview.setSelection(0);
    }

    private void setListAdapter() {
        MyTeamPlayerAdapter adapter = new MyTeamPlayerAdapter(this, this.players);
        // Every list built here has transfer_info set on its adapter, and the empty_list view is
        // attached so the ListView shows it when players is empty.
        adapter.transfer_info = true;
        this.listview.setAdapter(adapter);
        this.listview.setEmptyView(findViewById(R.id.empty_list));
    }

    /**
     * Fetches one page of players for the current filters off the main thread. onPreExecute shows
     * the loading message, doInBackground stores pages and players, and onPostExecute refreshes
     * the screen or shows a connection error, then hides the loading message.
     */
    protected class getPlayers extends AsyncTask<Context, Integer, String> {

        /**
         * size is sent as -1 with every request, and position stays empty unless the constructor
         * sets a code.
         */
        int size = -1;
        String position = "";

        getPlayers() {
            // Position is read when the task is created on the main thread, while the other
            // selector values are read later inside doInBackground.
            if (PositionSelector.value == 1) {
                position = "PL";
            } else if (PositionSelector.value == 2) {
                position = "GK";
            }
        }

        @Override
        protected String doInBackground(Context... params) {
            // Stays "-1" if the request throws IOException. pages and players are then left
            // unchanged, and onPostExecute shows the error.
            String result = "-1";
            try {

                // Sends the page, status, size and position, then the min and max values for size,
                // weight, strength, possession and value, in that order.
                Pair ScoutPlayers = ic.getScoutPlayers(page, StatusSelector.value, size, position, SizeSelectorMin.value, SizeSelectorMax.value, WeightSelectorMin.value, WeightSelectorMax.value, StrengthSelectorMin.value, StrengthSelectorMax.value, PossessionSelectorMin.value, PossessionSelectorMax.value, ValueSelectorMin.value, ValueSelectorMax.value);

                // The first element is parsed as the page count and the second becomes the new
                // player list. Both are written before onPostExecute runs refresh, which reads
                // them.
                pages = Integer.parseInt(ScoutPlayers.first.toString());
                players = (ArrayList) ScoutPlayers.second;

                result = "1";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts and hidden at the end of onPostExecute whatever the
            // outcome.
            LoadingMessage(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success, refresh rebuilds the arrows and the list; any other result keeps the
            // previous list and shows the server problem message.
            if (result == "1") {
                refresh();
            } else {
                showMessage(getString(R.string.problem_connecting_server), false);
            }

            // Runs after either branch, so the loading message is cleared once the fetch has
            // finished.
            LoadingMessage(false);
        }
    }
}
