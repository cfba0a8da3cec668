/*
 * Drives stage 1, pauses it by Escape and by the game's pause(), resumes with CONTINUE and Enter,
 * and checks that race time stays still while paused, that RESTART puts the bike back at the start
 * and that BACK TO MENU opens the menu.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
	@After
	public void close() throws Exception {
		touching = false;
		stop();
	}

	@Test
	public void pauseMenuContinuesRestartsAndLeaves() throws Exception {
		start();
		GameScreen race = race(1);
		Callable<Boolean> paused = () -> field(race, "paused");
		Stage menu = field(race, "stage");
		Body rider = field(race, "cameraBody");
		float startX = on(() -> rider.getWorldCenter().x);
		touchX = 780;
		touchY = 240;
		touching = true;
		// The bike first moves more than 2 units, so the return to the start after RESTART can be
		// measured.
		waitOn(() -> rider.getWorldCenter().x > startX + 2, 10);
		touching = false;

		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(paused, 5);
		float time = field(race, "raceTime");
		Thread.sleep(300);
		// Read 300 ms apart, the paused race time must be exactly equal.
		assertEquals(time, (Float) field(race, "raceTime"), 0f);
		on(() -> {
			tap(button(menu, "CONTINUE"));
			return null;
		});
		assertFalse(on(paused));

		// the app losing focus pauses; Enter resumes
		on(() -> {
			// pause() is what the app gets on losing focus; the race is paused right after it,
			// with no frame in between.
			game.pause();
			return null;
		});
		assertTrue(on(paused));
		on(() -> {
			key(Keys.ENTER);
			return null;
		});
		waitOn(() -> !paused.call(), 5);

		// RESTART respawns the bike at the start
		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(paused, 5);
		on(() -> {
			tap(button(menu, "RESTART"));
			return null;
		});
		assertFalse(on(paused));
		on(() -> {
			assertEquals(startX, ((Body) field(race, "cameraBody")).getWorldCenter().x, 0.2f);
			return null;
		});

		// BACK TO MENU leaves to the menu
		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(paused, 5);
		on(() -> {
			tap(button(menu, "BACK TO MENU"));
			return null;
		});
		waitFor(() -> game.getScreen() instanceof MenuScreen, 5);
	}
}
