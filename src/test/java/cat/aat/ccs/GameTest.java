/*
 * Plays real matches between two fresh accounts through the game screen, and also steps the
 * physics and foul handling directly, under Robolectric with native graphics. A shadow of
 * SurfaceView gives the game view a screen-sized bitmap canvas and fires the surface callbacks
 * when the view is attached or when a test calls create or destroy. This lets the drawing loop be
 * started, stopped and started again. Touches are given in field coordinates and mapped to screen
 * pixels through GameView's static env, which the tests read by reflection once the game is up.
 * Match requests, matches and movements go through CCSActivity's shared InternetConnection as
 * whichever user is logged in.
 */
package cat.aat.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameTest.ShadowGameSurface.class)
public class GameTest {
    /**
     * The same static connection the app screens use, so its calls act for whichever user is
     * logged in at the time.
     */
    private static final InternetConnection ic = CCSActivity.ic;

    @Before
    public void up() throws Exception {
        Host.up();
    }

    @Test
    public void twoUsersPlayAMatchToItsGoalLimitAndReplayIt() throws Exception {
        // A match to one goal; the first user is the home side and the second the visitor.
        String[] users = match("1");
        String home = users[0], away = users[1];

        // The side not on turn places first: the visitor confirms its tactic by tapping the ball.
        Host.login(away);
        GameActivity game = open(Host.launch());
        GameView view = view(game);
        int match = game.match.id;
        Environtment visitor = env();
        // Waits until the view has left its start state, so the tap below counts as confirming the
        // tactic.
        Host.until(() -> !view.startMatch);
        tap(view, view.ball.Position);
        // The visitor's confirmed tactic must be uploaded as the match's only movement.
        Host.until(() -> visitor.tacticsSet == 1 && movements(match).size() == 1);
        leave(game);

        // The local user gets it back, places a cap behind the ball, confirms and flicks at the goal.
        Host.login(home);
        game = open(Host.launch());
        GameView local = view(game);
        Environtment env = env();
        // Waits for movement 1, the visitor's tactic, to be applied with the home view open to
        // input.
        Host.until(() -> env.currentMovementId == 1 && env.tacticsSet == 1 && !env.onlyViewMode);
        Coordinate ball = local.ball.Position.clone();
        // The spot is 16 units left of the ball and 99 units up the field from it, so the cap
        // stands behind the ball for the flick.
        Coordinate spot = new Coordinate(ball.getX() - 16, ball.getY() - 99);
        drag(local, local.players.get(3).Position.clone(), spot);
        Coordinate shooter = local.players.get(3).Position.clone();
        // The drag must leave the cap within 3 units of the spot.
        assertTrue(env.distance(shooter, spot) < 3);
        tap(local, ball);
        Host.until(() -> env.inPlayMode() && !env.onlyViewMode);
        Coordinate end = shooter.clone();
        // The drag ends 300 units from the shooter along the angle toward the ball, so the flick
        // goes through it.
        end.move(env.calculateAngle(shooter, ball), 300);
        drag(local, shooter, end);
        Host.until(() -> env.matchFinished);
        ArrayList<MatchMovementPack> packs = movements(match);
        // Three movements: the visitor's tactic, the home tactic and the shot, which starts in
        // game mode 1 and leaves the home side one goal up, ending the match.
        assertEquals(3, packs.size());
        assertEquals(1, packs.get(2).pre.game_mode);
        assertEquals(1, packs.get(2).post.local.goals);
        // The ball's final position is kept to compare with what the visitor sees.
        Coordinate last = packs.get(2).post.ball.Position;
        Activity list = exit(game);
        Host.until(() -> Host.screen(list).contains(list.getString(R.string.match_you_win)));

        // The visitor opens the match: the shot it has not seen scores on screen and ends where it ended.
        Host.login(away);
        game = open(Host.launch());
        GameView seen = view(game);
        Environtment after = env();
        Host.until(() -> after.goalDetected);
        Host.until(() -> after.matchFinished);
        assertEquals(3, after.currentMovementId);
        // The visitor's playback must leave the ball exactly where the home side's shot left it.
        assertEquals(0, after.distance(last, seen.ball.Position), 0);
        Activity lost = exit(game);
        Host.until(() -> Host.screen(lost).contains(lost.getString(R.string.match_you_lose)));

        // Replay from the start: both tactics are applied and the shot scores again on screen.
        ((ListView) lost.findViewById(R.id.ActivityMenuMatchesList)).getChildAt(0).findViewById(R.id.MatchReplayButton).performClick();
        game = play(lost);
        Environtment again = env();
        Host.until(() -> again.goalDetected);
        Host.until(() -> again.matchFinished);
        exit(game);
    }

    @Test
    public void aMatchWhosePlayersCannotBeLoadedGoesBackToTheListWithAMessage() throws Exception {
        match("3");
        MenuMatchesActivity list = (MenuMatchesActivity) Host.launch();
        Host.until(() -> !list.actionsDisabled);
        Match gone = ic.getMatches().get(0);
        // The id is moved 100000 past the real match so that its players cannot be loaded.
        gone.id += 100000;
        // The list's own intent is passed along so the game can return to that list.
        Intent i = new Intent(list, GameActivity.class).putExtra("match", gone).putExtra("previousActivityIntent", list.getIntent());
        GameActivity game = Host.start(GameActivity.class, i);
        Host.until(game::isFinishing);
        Activity back = Host.next(game);
        assertEquals(MenuMatchesActivity.class, back.getClass());
        assertTrue(Host.screen(back).contains(back.getString(R.string.problem_connecting_server)));
    }

    @Test
    public void aMovementThisAppCannotReadIsLeftOut() throws Exception {
        int id = Host.login(match("3")[0]);
        Match m = ic.getMatches().get(0);
        MatchMovement bad = new MatchMovement(id, m.id, 0, 0, 1);
        bad.local = new Team(null, m.id_local, true, "L", null);
        bad.visitante = new Team(null, m.id_visitante, false, "V", null);
        // The serialization is text this app cannot read; the server still accepts the upload with
        // "1", but reading the movements back must leave it out.
        bad.serialitzation = "AAAA";
        assertEquals("1", ic.uploadMatchTactical(bad));
        assertEquals(0, ic.getMatchMovements(m.id, 0).size());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aMovementHoldingAClassNoMovementHoldsIsLeftOut() throws Exception {
        int id = Host.login(match("3")[0]);
        Match m = ic.getMatches().get(0);
        MatchMovement odd = new MatchMovement(id, m.id, 0, 0, 1);
        odd.local = new Team(null, m.id_local, true, "L", null);
        odd.visitante = new Team(null, m.id_visitante, false, "V", null);
        ((ArrayList) odd.players).add(new java.util.Date(0));
        odd.serialitzation = InternetConnection.serializeObject(odd);
        assertEquals("1", ic.uploadMatchTactical(odd));
        // The upload is accepted, yet the movement must be dropped when read back.
        assertEquals(0, ic.getMatchMovements(m.id, 0).size());
    }

    @Test
    public void wallsSendPiecesBackMirroredAtHalfTheirSpeed() throws Exception {
        GameView v = stopped();
        Environtment env = env();
        int w = env.getFieldWidth(), h = env.getFieldHeight();

        // Down the field, glancing off the right wall.
        Player side = v.players.get(1);
        // The cap starts 2 units from the right wall, so one update carries it into the wall.
        side.setPosition(new Coordinate(w - side.getRadius() - 2, h / 2));
        double a = Math.PI / 2 - 0.3;
        // Speed 20 into the wall; after the bounce the speed must be above 9 and at most 10, about
        // half.
        side.move(a, 20, env.getFieldFriction());
        side.updatePosition(v.players, v.ball);
        // Off a side wall the angle a becomes PI - a, so PI/2 - 0.3 becomes PI/2 + 0.3, and the
        // cap is left just touching the wall.
        assertEquals(Math.PI - a, side.angle, 1e-9);
        assertEquals(w - side.getRadius(), side.Position.getX(), 1e-9);
        assertTrue(side.speed > 9 && side.speed <= 10);

        // Into the bottom wall, heading down and to the right.
        Player end = v.players.get(2);
        end.setPosition(new Coordinate(w / 2 - 100, h - end.getRadius() - 2));
        end.move(Math.PI / 4, 20, env.getFieldFriction());
        end.updatePosition(v.players, v.ball);
        // Off an end wall the angle is negated: PI/4 becomes -PI/4, with the cap left touching the
        // wall.
        assertEquals(-Math.PI / 4, end.angle, 1e-9);
        assertEquals(h - end.getRadius(), end.Position.getY(), 1e-9);
        assertTrue(end.speed > 9 && end.speed <= 10);

        // The same cap into the top wall, mirrored, comes back as fast.
        double down = end.speed;
        end.setPosition(new Coordinate(w / 2 - 100, end.getRadius() + 2));
        end.move(-Math.PI / 4, 20, env.getFieldFriction());
        end.updatePosition(v.players, v.ball);
        assertEquals(Math.PI / 4, end.angle, 1e-9);
        // The mirrored top-wall bounce must give exactly the speed the bottom-wall bounce gave.
        assertEquals(down, end.speed, 1e-9);

        // The ball straight up into the top wall and straight down into the bottom one, beside the
        // goal: it stays on its line and comes back as fast from either.
        Ball ball = v.ball;
        ball.Position.set(3 * w / 4, ball.getRadius() + 2);
        ball.move(-Math.PI / 2, 20, env.getFieldFriction());
        ball.updatePosition(v.players);
        // x must not change at all, and y must end exactly at the radius, with the ball touching
        // the top wall.
        assertEquals(3 * w / 4, ball.Position.getX(), 0);
        assertEquals(ball.getRadius(), ball.Position.getY(), 0);
        double up = ball.speed;
        ball.Position.set(3 * w / 4, h - ball.getRadius() - 2);
        ball.move(Math.PI / 2, 20, env.getFieldFriction());
        ball.updatePosition(v.players);
        assertEquals(3 * w / 4, ball.Position.getX(), 0);
        // Coming off the bottom wall, the ball must have the same speed it had coming off the top
        // one.
        assertEquals(up, ball.speed, 1e-9);
    }

    @Test
    public void aMovementKeepsWhereThePiecesStoodWhenItWasTaken() throws Exception {
        GameView v = stopped();
        Environtment env = env();
        MatchMovement m = new MatchMovement(env.user, env.match.id, env.currentMovementId, env.gameMode, env.tacticsSet);
        // setTactical takes the caps and the ball as they stand; both are then moved 50 units
        // along x.
        m.setTactical(v.players.get(0).team, v.players.get(5).team, env.gameMode, 1, 3, v.ball, v.players);
        Coordinate cap = v.players.get(1).Position.clone(), ball = v.ball.Position.clone();
        v.players.get(1).setPosition(new Coordinate(cap.getX() + 50, cap.getY()));
        v.ball.setPosition(v.field, new Coordinate(ball.getX() + 50, ball.getY()), v.players);
        assertEquals(cap.getX() + 50, v.players.get(1).Position.getX(), 0);
        assertEquals(ball.getX() + 50, v.ball.Position.getX(), 0);
        // The movement must still hold the earlier positions, so what it stores does not follow
        // the pieces as they move.
        assertEquals(0, env.distance(cap, m.players.get(1).Position), 0);
        assertEquals(0, env.distance(ball, m.ball.Position), 0);
    }

    @Test
    public void aFoulInTheOffendersHalfLinesUpItsWholeWallBeforeTheFreeKick() throws Exception {
        GameView v = stopped();
        Environtment env = env();
        // The local side is on turn; its cap 1 runs into visitante cap 6 on the left of its own half.
        Player victim = v.players.get(6), offender = v.players.get(1);
        victim.setPosition(new Coordinate(200, 220));
        // The offender starts 10 units short of touching the victim and moves at angle PI/2,
        // toward larger y, so one update brings them into contact.
        offender.setPosition(new Coordinate(200, 220 - victim.getRadius() - offender.getRadius() - 10));
        offender.move(Math.PI / 2, 20, env.getFieldFriction());
        offender.updatePosition(v.players, v.ball);
        assertTrue(env.faultDetected);
        assertEquals(0, env.faultType);
        // Visitante caps 8 and 9 were left on each other when the foul stopped play.
        Player p8 = v.players.get(8), p9 = v.players.get(9);
        p9.setPosition(new Coordinate(p8.Position.getX() + 20, p8.Position.getY()));

        // Handling the foul must set the mode to FAULT and put the ball on the foul position.
        assertTrue(v.faultDetected());
        assertEquals("FAULT", env.getGameMode());
        assertEquals(0, env.distance(env.faultPosition, v.ball.Position), 0);
        // Each local field cap 1 to 4 must stand more than half a goal width above the ball, on
        // the local side.
        for (int i = 1; i <= 4; i++)
            assertTrue("player " + i, v.players.get(i).Position.getY() < v.ball.Position.getY() - env.getFieldGoalSize() / 2);
        // The overlapping caps 8 and 9 must be pushed apart until they just touch.
        assertEquals(p8.getRadius() + p9.getRadius(), env.distance(p8.Position, p9.Position), 1e-6);
    }

    @Test
    public void aFoulInTheVisitorsHalfLinesUpItsWholeWallToo() throws Exception {
        GameView v = stopped();
        Environtment env = env();
        // changeTurn hands the turn to the visitante side before its cap commits the foul.
        v.changeTurn();
        // The visitante side is on turn; its cap 6 runs into local cap 1 on the left of its own half.
        int h = env.getFieldHeight();
        Player victim = v.players.get(1), offender = v.players.get(6);
        victim.setPosition(new Coordinate(200, h - 220));
        // Mirrors the local case: the offender starts 10 units below the victim and moves at angle
        // -PI/2, toward smaller y.
        offender.setPosition(new Coordinate(200, h - 220 + victim.getRadius() + offender.getRadius() + 10));
        offender.move(-Math.PI / 2, 20, env.getFieldFriction());
        offender.updatePosition(v.players, v.ball);
        assertTrue(env.faultDetected);
        assertEquals(0, env.faultType);

        assertTrue(v.faultDetected());
        assertEquals("FAULT", env.getGameMode());
        // Each visitante field cap 6 to 9 must stand more than half a goal width below the ball.
        for (int i = 6; i <= 9; i++)
            assertTrue("player " + i, v.players.get(i).Position.getY() > v.ball.Position.getY() + env.getFieldGoalSize() / 2);
    }

    @Test
    public void aFoulAgainstASideWithoutFieldPlayersPutsItsLastPlayerInGoal() throws Exception {
        GameView v = stopped();
        Environtment env = env();
        // The visitante keeper and three of its field players were sent off; the last one keeps goal.
        for (int i = 5; i <= 8; i++) v.players.get(i).card = 2;
        Player last = v.players.get(9);
        v.players.get(0).statSize = last.statSize + 5;
        // The local keeper was sent off too; cap 1, of another size, takes its place.
        Player next = v.players.get(1);
        v.players.get(0).card = 2;
        // Cap 0 gets card 2, and the sizes are set so that cap 0, cap 1 and cap 9 each have a
        // different one.
        next.statSize = v.players.get(0).statSize + 5;
        env.fault(0, new Coordinate(150, 250));

        assertTrue(v.faultDetected());
        assertEquals("GK", last.Type);
        // Each new keeper starts touching its goal line: cap 9 at the field height minus its
        // radius, and cap 1 at its own radius.
        assertEquals(env.getFieldHeight() - last.getRadius(), last.StartPosition.getY(), 1e-9);
        assertEquals("GK", next.Type);
        assertEquals(next.getRadius(), next.StartPosition.getY(), 1e-9);
    }

    @Test
    public void theLoopRunsAgainWhenTheSurfaceIsMadeAgain() throws Exception {
        GameView v = stopped();
        ShadowGameSurface.Surface s = (ShadowGameSurface.Surface) v.getHolder();
        // The last frame is cleared, so the wait below proves a new frame was posted after the
        // surface was made again.
        s.screen = null;
        ShadowGameSurface.create(v);
        Host.until(() -> s.screen != null);
        // The loop is stopped again before the test ends.
        ShadowGameSurface.destroy(v);
    }

    // ---- fixtures and gestures ----

    /** Two new users with a match between them, requested by the first, up to the given goals. */
    private static String[] match(String goals) throws Exception {
        // Each call makes a new account, and match requests go out in the name of whoever is
        // logged in.
        String home = Host.account("home"), away = Host.account("away");
        Host.login(home);
        assertEquals("1", ic.sendMatchRequest(away, goals, "0", null, null));
        Host.login(away);
        assertEquals("1", ic.sendMatchRequestResponse(ic.getMatchesRequests().get(0).id, true, null, null));
        return new String[] {home, away};
    }

    /** Taps the first match of the matches list. */
    private static GameActivity open(Activity matches) throws Exception {
        MenuMatchesActivity list = (MenuMatchesActivity) matches;
        ListView lv = list.findViewById(R.id.ActivityMenuMatchesList);
        // Waits until the list accepts actions and shows at least one match.
        Host.until(() -> !list.actionsDisabled && lv.getChildCount() > 0);
        lv.getChildAt(0).performClick();
        return play(list);
    }

    /** The game the given screen opened, once its players are in and its view is up. */
    private static GameActivity play(Activity from) throws Exception {
        GameActivity game = (GameActivity) Host.next(from);
        Host.until(() -> ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof GameView);
        return game;
    }

    /** A new match opened by its local user and put in play, with the loop stopped so that tests step it. */
    private static GameView stopped() throws Exception {
        // The home user opens a new 3-goal match.
        Host.login(match("3")[0]);
        GameView v = view(open(Host.launch()));
        Host.until(() -> !v.startMatch);
        // Destroying the surface stops the drawing loop, so tests move the pieces by calling
        // updatePosition themselves.
        ShadowGameSurface.destroy(v);
        // Play mode is set directly so the tests can move pieces and raise fouls.
        env().setGameMode("PLAY", v.ball);
        return v;
    }

    private static GameView view(Activity game) {
        return (GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Environtment env() throws Exception {
        java.lang.reflect.Field f = GameView.class.getDeclaredField("env");
        f.setAccessible(true);
        // env is static, so it is read with a null receiver.
        return (Environtment) f.get(null);
    }

    /**
     * IOException is turned into an AssertionError so the call can be used inside wait lambdas.
     */
    private static ArrayList<MatchMovementPack> movements(int match) {
        try {
            return ic.getMatchMovements(match, 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void touch(GameView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void touch(GameView v, int action, Coordinate c) throws Exception {
        // gX and gY map field coordinates to screen pixels.
        touch(v, action, env().gX(c.getX()), env().gY(c.getY()));
    }

    private static void tap(GameView v, Coordinate c) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, c);
        touch(v, MotionEvent.ACTION_UP, c);
    }

    /**
     * Down, a single move to the end point and up, so the gesture goes straight from start to end.
     */
    private static void drag(GameView v, Coordinate from, Coordinate to) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    /** Taps the button of the end screen and returns the screen it leads to. */
    private static Activity exit(GameActivity game) throws Exception {
        Environtment env = env();
        GameView v = view(game);
        // Touches the screen's horizontal centre, env.px(80) above its bottom edge, where the test
        // expects the end screen's button.
        touch(v, MotionEvent.ACTION_DOWN, env.getMobileWidth() / 2f, env.getMobileHeight() - env.px(80));
        assertTrue(game.isFinishing());
        // The surface is destroyed so that the closed game's loop stops.
        ShadowGameSurface.destroy(v);
        return Host.next(game);
    }

    /** Leaves the match with the back key. */
    private static void leave(GameActivity game) throws Exception {
        GameView v = view(game);
        game.onBackPressed();
        ShadowGameSurface.destroy(v);
        assertNotNull(Host.next(game));
    }

    /**
     * The surface of a SurfaceView as a device gives it: created when the view is attached, and a
     * screen-sized canvas for each frame, shown whole when posted.
     */
    @Implements(SurfaceView.class)
    public static class ShadowGameSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so the callbacks the view adds stay on the surface the
         * tests drive.
         */
        private final Surface surface = new Surface();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return surface;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            // The callbacks are copied first, so one added or removed during the call does not
            // disturb the loop.
            for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) c.surfaceCreated(surface);
        }

        /** The window came back: the surface is made again. */
        static void create(SurfaceView v) {
            Surface s = (Surface) v.getHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(s.getCallbacks())) c.surfaceCreated(s);
        }

        /** The window went away: the surface is destroyed. */
        static void destroy(SurfaceView v) {
            Surface s = (Surface) v.getHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(s.getCallbacks())) c.surfaceDestroyed(s);
        }

        static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
            /**
             * back is drawn into for every frame and made only once, at the display size; screen
             * keeps a copy of the last posted frame.
             */
            private Bitmap back;
            Bitmap screen;

            @Override
            public Canvas lockCanvas() {
                if (back == null) {
                    DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                    back = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
                }
                // Each frame gets a new Canvas over the same bitmap, so it starts from what the
                // previous frame drew.
                return new Canvas(back);
            }

            @Override
            public synchronized void unlockCanvasAndPost(Canvas canvas) {
                // The copy is immutable, so drawing later frames into back leaves screen
                // unchanged.
                screen = back.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }
}
