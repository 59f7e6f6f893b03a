/*
 * Lets the user edit one team shirt (design, main colour, alternative colour and number colour)
 * and uploads the choice. onCreate reads the team and a shirt index from the launching Intent,
 * seeds four MenuSelector objects from that shirt's stored values, renders them and calls refresh,
 * which paints the preview views from the selectors' current values. Pressing OK starts
 * updateTeamShirt, which sends all four selectors to the server on a background thread and, on
 * success, moves on to MenuTeamActivity. The selectors are shared state between the preview, the
 * scroll restore in onWindowFocusChanged and the upload.
 */
package cat.aat.ccs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class MenuTeamShirtActivity extends CCSActivity {
	View TeamColor1;
	MenuSelector TeamColor1Selector;
	ImageView TeamColor2;
	MenuSelector TeamColor2Selector;
	MenuSelector TeamColorNumberSelector;
	MenuSelector TeamStyleSelector;
	TextView TeamNumber;
	/**
	 * Index of the shirt being edited: 0 reads the local kit, 1 the visitante kit; any other value
	 * leaves every selector with the value its constructor gave it.
	 */
	int shirt;
	/**
	 * Replaced by a new instance on every OK press, because an AsyncTask instance can be executed
	 * only once.
	 */
	updateTeamShirt _updateTeamShirt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkUserRedirect(this);
		setContentView(R.layout.activity_menu_team_shirt);

		TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.shirt));
        activateGoBack();

        LinearLayout TopBarButtonOk = (LinearLayout) findViewById(R.id.topbar_button_ok);
        TopBarButtonOk.setVisibility(View.VISIBLE);
        TopBarButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_updateTeamShirt = new updateTeamShirt();
				_updateTeamShirt.execute(MenuTeamShirtActivity.this);
            }
        });
        
		TeamColor1 = findViewById(R.id.TeamLocalColor1);
		TeamColor2 = (ImageView) findViewById(R.id.TeamLocalColor2);
		TeamNumber = (TextView) findViewById(R.id.TeamLocalNumber);
		// The caller must pass a serialized MyTeam under "myteam"; its fields are read below
		// without a null check.
		MyTeam myteam = (MyTeam) getIntent().getSerializableExtra("myteam");
		shirt = getIntent().getIntExtra("shirt",0);
		
		TeamStyleSelector = new MenuSelector(getString(R.string.shirt_design), this, (LinearLayout) findViewById(R.id.MenuTeamSelectorDesign));
		// A style of -1 or lower means no design is stored, so the selector keeps its default
		// value; refresh hides the second-colour layer when that value is null.
		if(shirt == 0 && myteam.local.style > -1){
			TeamStyleSelector.value = new Shirt().getStyle(myteam.local.style);
		}
		if(shirt == 1 && myteam.visitante.style > -1){
			TeamStyleSelector.value = new Shirt().getStyle(myteam.visitante.style);
		}
		TeamStyleSelector.renderStyles();
		
		TeamColor1Selector = new MenuSelector(getString(R.string.shirt_color), this, (LinearLayout) findViewById(R.id.MenuTeamSelectorColor1));
		if(shirt == 0){
			TeamColor1Selector.value = myteam.local.color1;
		}
		if(shirt == 1){
			TeamColor1Selector.value = myteam.visitante.color1;
		}
		TeamColor1Selector.renderColors();
		
		TeamColor2Selector = new MenuSelector(getString(R.string.alternative_shirt_color), this, (LinearLayout) findViewById(R.id.MenuTeamSelectorColor2));
		if(shirt == 0){
			TeamColor2Selector.value = myteam.local.color2;
		}
		if(shirt == 1){
			TeamColor2Selector.value = myteam.visitante.color2;
		}
		TeamColor2Selector.renderColors();
		
		TeamColorNumberSelector = new MenuSelector(getString(R.string.numbers_color), this, (LinearLayout) findViewById(R.id.MenuTeamSelectorColorNumber));
		if(shirt == 0){
			TeamColorNumberSelector.value = myteam.local.colorNumber;
		}
		if(shirt == 1){
			TeamColorNumberSelector.value = myteam.visitante.colorNumber;
		}
		TeamColorNumberSelector.renderColors();
		
		refresh();
	}

	@Override
	public void refresh(){
		// Color 1
		Drawable DTeamColor1 = getResources().getDrawable(R.drawable.circle);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
		// colour selector value must be a colour string such as "#RRGGBB". MULTIPLY tints the
		// plain circle with that colour.
		DTeamColor1.setColorFilter(new PorterDuffColorFilter(Color.parseColor(TeamColor1Selector.value), PorterDuff.Mode.MULTIPLY));
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
		// deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			TeamColor1.setBackgroundDrawable(DTeamColor1);
		else
			TeamColor1.setBackground(DTeamColor1);
		
		// Style
		if(TeamStyleSelector.value == null){
			TeamColor2.setVisibility(View.GONE);
		}else{
			TeamColor2.setVisibility(View.VISIBLE);
			// The style value is used as a drawable resource name; getIdentifier returns 0 when no
			// drawable has that name.
			TeamColor2.setImageResource(getResources().getIdentifier(TeamStyleSelector.value, "drawable",  getPackageName()));
			// Color 2
			TeamColor2.setColorFilter(new PorterDuffColorFilter(Color.parseColor(TeamColor2Selector.value), PorterDuff.Mode.MULTIPLY));
		}
		
		// Dorsal
		TeamNumber.setTextColor(Color.parseColor(TeamColorNumberSelector.value));
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Runs on every focus change, gained or lost, and asks each selector to restore its scroll
	    // position.
	    super.onWindowFocusChanged(hasFocus);
	    TeamStyleSelector.setScrollPosition();
	    TeamColor1Selector.setScrollPosition();
	    TeamColor2Selector.setScrollPosition();
	    TeamColorNumberSelector.setScrollPosition();
	}
	
	//	UPDATE TEAM SHIRT
	protected class updateTeamShirt extends AsyncTask<Context,Integer,String>{
		@Override
		protected String doInBackground(Context... params) {
			String resultCode;
			try {
				// Runs off the UI thread and sends the selectors themselves, so it uploads
				// whatever values they hold when OK was pressed. Any IOException is turned into
				// the "-1" code.
				ic.uploadTeamShirt(shirt, TeamStyleSelector, TeamColor1Selector, TeamColor2Selector, TeamColorNumberSelector);
				resultCode = "1";
			}catch (IOException e) {
				e.printStackTrace();
				resultCode = "-1";
			}
			return resultCode;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
		}
		
		// Executed before doInBackground
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			LoadingMessage(true);
		}
		
		// Executed after doInBackground returns
		@Override
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);
			// "1" means the upload finished: the message is queued for the next screen, then this
			// screen is replaced by the team menu. "-1" shows an error and the user stays here.
			if (result.equals("1")) {
				showMessageOnNextActivity(getString(R.string.shirt_updated), true);
				launchActivity(MenuTeamShirtActivity.this, MenuTeamActivity.class, true);
			}else if(result.equals("-1")){
				showMessage("Problem connecting server. Try again later", false);
			}
			// Hides the loading indicator in both outcomes.
			LoadingMessage(false);
		}
	}
}
