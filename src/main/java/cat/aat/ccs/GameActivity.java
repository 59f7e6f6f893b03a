package cat.aat.ccs;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a match full screen in a GameView. Expects the extras "match" and
 * "previousActivityIntent"; the players are downloaded before the view is built.
 */
public class GameActivity extends CCSActivity {

	public Match match;
	/** 0 local GK, 1-4 local, 5 visitante GK, 6-9 visitante, 10-14 and 15-19 the benches. */
	public ArrayList<MyTeamPlayer> players = new ArrayList<MyTeamPlayer>();
	public int mobWidthDpi, mobHeightDpi, mobWidthPx, mobHeightPx;
	/** Reference canvas: a field of size 100 is this large in field units. */
	public int ccsWidthDpi = 480, ccsHeightDpi = 720;
	public boolean exitGame = false;
	public boolean gameRender = false;
	public boolean interstitialClicked = false;

	private GameView gameView;
	private SoundPool soundPool;
	private boolean sounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkUserRedirect(this);
		// checkUserRedirect has finished the screen when nobody is logged in; nothing more is
		// built then.
		if (isFinishing()) return;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activateGoBack();

		match = (Match) getIntent().getSerializableExtra("match");
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mobWidthPx = metrics.widthPixels;
		mobHeightPx = metrics.heightPixels;
		// Screen size in density-independent pixels.
		mobWidthDpi = (int) (mobWidthPx / metrics.density);
		mobHeightDpi = (int) (mobHeightPx / metrics.density);

		sounds = d.getOption("settings_sounds", "1").equals("1");
		// At most 4 sounds play at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		new getPlayers().execute();
	}

	/**
	 * The surface, and with it the loop thread, ends when the screen is left; coming back builds a
	 * new view, which resumes the match from the server's movements.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// No view yet means the players are still loading, and that task will build it. After
		// exitGame, nothing is rebuilt.
		if (gameView != null && !exitGame) {
			gameView = new GameView(this);
			setContentView(gameView);
		}
	}

	@Override
	protected void onDestroy() {
		// Set first so that onRestart and the players task no longer build a view.
		exitGame = true;
		if (soundPool != null) soundPool.release();
		super.onDestroy();
	}

	protected class getPlayers extends AsyncTask<Void, Integer, ArrayList<MyTeamPlayer>> {
		@Override
		protected void onPreExecute() {
			LoadingMessage(true);
		}

		@Override
		protected ArrayList<MyTeamPlayer> doInBackground(Void... params) {
			try {
				return ic.getMatchPlayers(match.id);
			} catch (IOException e) {
				// An IO failure gives an empty list, which the view handles by leaving the match.
				return new ArrayList<MyTeamPlayer>();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<MyTeamPlayer> result) {
			LoadingMessage(false);
			// The screen was left while loading, so no view is built.
			if (isFinishing()) return;
			players = result;
			// With fewer than 10 players the view leaves the match itself.
			gameView = new GameView(GameActivity.this);
			if (!exitGame) setContentView(gameView);
		}
	}

	/** Returns the id that playSound takes; the first sound loaded gets 1. */
	public int addSound(int resId) {
		return soundPool.load(this, resId, 1);
	}

	public void playSound(int id) {
		// Plays once (loop 0) at full volume on both channels and at normal rate.
		if (sounds && id > 0) soundPool.play(id, 1, 1, 1, 0, 1);
	}

	public void addMovementToSend(MatchMovement movement) {
		if (movement != null) ((Core) getApplication()).addMovementToSend(movement);
	}

	public void sendMovements() {
		((Core) getApplication()).sendMovements();
	}

	/** Leaves the match for the screen it was opened from, sending what is still queued. */
	public void exitMatch() {
		exitGame = true;
		// Sent before goBack, which finishes this screen.
		sendMovements();
		goBack();
	}
}
