/*
 * Starts MotorRacingGame on its own thread in an 800x480 LWJGL3 window whose input reads the
 * static touch and accelerometer fields, so a test thread can steer the game while the render
 * thread runs it. Tests set those fields, use on() to run code between frames and get back its
 * result or exception, waitFor to poll from the test thread and waitOn to poll on the render
 * thread. race, tap, key and button drive the scene2d menus through the game's own input
 * processor. start comes first and stop at the end, as the game and thread are static.
 */
package com.alronor.motorracing.menu;

import com.alronor.motorracing.AdController;
import com.alronor.motorracing.MotorRacingGame;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs MotorRacingGame in a real 800x480 window (one a JVM) and stands in for the device's touch
 * screen and accelerometer; everything else goes through the game's own input processors.
 */
final class GameWindow {
	/**
	 * volatile: written by the test thread and read by the render thread each frame.
	 */
	static volatile boolean touching;
	static volatile int touchX, touchY;
	static volatile float accelerometerY;
	static MotorRacingGame game;
	private static Thread thread;

	static void start() throws Exception {
		start(null);
	}

	static void start(AdController ads) throws Exception {
		// The LWJGL3 backend keeps preferences under ~/.prefs by default; wiping it makes each
		// start begin with no saved times or opened stages.
		deleteAll(new File(System.getProperty("user.home"), ".prefs"));
		// The Lwjgl3Application constructor runs the main loop until exit, so it needs a thread of
		// its own.
		thread = new Thread(() -> {
			Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
			config.setWindowedMode(800, 480);
			game = new MotorRacingGame(ads);
			new Lwjgl3Application(game, config) {
				@Override
				public Lwjgl3Input createInput(Lwjgl3Window window) {
					return new DefaultLwjgl3Input(window) {
						@Override
						public boolean isTouched(int pointer) {
							return pointer == 0 && touching;
						}

						@Override
						public int getX(int pointer) {
							return touchX;
						}

						@Override
						public int getY(int pointer) {
							return touchY;
						}

						@Override
						public float getAccelerometerY() {
							return accelerometerY;
						}
					};
				}
			};
		});
		thread.start();
		// game is set on the app thread; waiting for its first screen waits until the game has set
		// one.
		waitFor(() -> game != null && game.getScreen() != null, 20);
	}

	static void deleteAll(File file) {
		File[] children = file.listFiles();
		// Children go first because a directory must be empty to delete; a missing file gives null
		// here and its failed delete is ignored.
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}

	/** Runs the call on the render thread, between two frames. */
	static <T> T on(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				// Any throwable, assertion failures included, goes back to the caller, whose get
				// rethrows it wrapped in an ExecutionException; get gives up with a
				// TimeoutException after 20 s.
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier condition, float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + seconds + " s");
			// Polls every 20 ms on the calling thread, so the condition may only touch state
			// readable from there; for 0.5 seconds the deadline is 500 ms away.
			Thread.sleep(20);
		}
	}

	/** Waits until the condition, checked on the render thread, holds. */
	static void waitOn(Callable<Boolean> condition, float seconds) throws Exception {
		waitFor(() -> {
			try {
				return on(condition);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, seconds);
	}

	/** Opens stage select from the main menu, taps the stage and waits for its race. */
	static GameScreen race(int stage) throws Exception {
		MenuScreen menu = (MenuScreen) screen();
		on(() -> {
			tap(button(menu.stage, "RACE"));
			return null;
		});
		// The stage button is searched in a separate runnable, after the RACE tap has put stage
		// select in place.
		on(() -> {
			tap(button(menu.stage, String.valueOf(stage)));
			return null;
		});
		waitFor(() -> game.getScreen() instanceof GameScreen, 5);
		return (GameScreen) screen();
	}

	/** A private field of the game's code, read for a check. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) throws Exception {
		// A Class target reads a static field with a null instance; getDeclaredField looks only in
		// that exact class, not its superclasses.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(target instanceof Class ? null : target);
	}

	static BaseScreen screen() {
		return (BaseScreen) game.getScreen();
	}

	static boolean exited(float seconds) throws InterruptedException {
		thread.join((long) (seconds * 1000));
		return !thread.isAlive();
	}

	static void stop() throws Exception {
		if (thread != null && thread.isAlive()) {
			// exit is posted so it runs on the render thread; the join waits up to 10 s.
			Gdx.app.postRunnable(() -> Gdx.app.exit());
			thread.join(10000);
		}
	}

	/** A tap in the middle of the actor, through the input processor the game has set. */
	static void tap(Actor actor) {
		// lays out a screen shown in this frame, as its first draw would
		for (Actor shown : actor.getStage().getActors())
			if (shown instanceof Layout)
				((Layout) shown).validate();
		// The centre in stage coordinates becomes window pixels with y downward, the form the
		// input processor takes.
		Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		actor.getStage().stageToScreenCoordinates(point);
		InputProcessor input = Gdx.input.getInputProcessor();
		// Down and up on pointer 0 in the same frame make one click.
		input.touchDown((int) point.x, (int) point.y, 0, Buttons.LEFT);
		input.touchUp((int) point.x, (int) point.y, 0, Buttons.LEFT);
	}

	static void key(int keycode) {
		Gdx.input.getInputProcessor().keyDown(keycode);
		Gdx.input.getInputProcessor().keyUp(keycode);
	}

	static TextButton button(Stage stage, String text) {
		return (TextButton) find(stage.getRoot(), actor -> actor instanceof TextButton
				&& text.equals(String.valueOf(((TextButton) actor).getText())));
	}

	/** Every actor of the type under the actor, in drawing order. */
	static <T extends Actor> List<T> all(Actor actor, Class<T> type) {
		List<T> found = new ArrayList<>();
		find(actor, child -> {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// Returning false never ends the search, so find walks the whole tree and collects
			// every match.
			return false;
		});
		return found;
	}

	static Actor find(Actor actor, java.util.function.Predicate<Actor> match) {
		// Checks the actor before its children, depth-first, and returns the first match or null.
		if (match.test(actor))
			return actor;
		if (actor instanceof Group)
			for (Actor child : ((Group) actor).getChildren()) {
				Actor found = find(child, match);
				if (found != null)
					return found;
			}
		return null;
	}
}
