/*
 * Redraws the GameView on this thread again and again until setRunning(false) is called, at about
 * FPS frames a second. Each frame locks the holder's canvas, draws under the holder's monitor,
 * posts the canvas back, then sleeps for the rest of the frame.
 */
package cat.aat.ccs;

import android.graphics.Canvas;

/**
 * Draws the game view at a fixed frame rate while running. Physics advances one step per frame.
 */
public class GameLoopThread extends Thread {
	static final long FPS = 30;
	private final GameView view;
	/**
	 * Volatile so that setRunning(false) called from another thread is seen by the loop, which
	 * then stops after the current frame.
	 */
	private volatile boolean running = false;

	public GameLoopThread(GameView view) {
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		long ticksPS = 1000 / FPS;
		while (running) {
			long startTime = System.currentTimeMillis();
			Canvas c = null;
			try {
				c = view.getHolder().lockCanvas();
				if (c != null) {
					synchronized (view.getHolder()) {
						view.draw(c);
					}
				}
			} finally {
				if (c != null) view.getHolder().unlockCanvasAndPost(c);
			}
			long sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
			try {
				// With FPS 30 a frame lasts 1000 / 30 = 33 ms. A frame that overran still sleeps 5
				// ms.
				sleep(sleepTime > 0 ? sleepTime : 5);
			} catch (InterruptedException e) {}
		}
	}
}
