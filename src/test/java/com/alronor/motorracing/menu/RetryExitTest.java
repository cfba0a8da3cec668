/*
 * Finishes stage 1 twice: Retry from the finish panel keeps scene 0, resets the race time to 0 and
 * returns the bike to the start, and Exit from the second panel opens the menu.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.motorracing.LevelConfig;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Stage;

import org.junit.After;
import org.junit.Test;

public class RetryExitTest {
	@After
	public void close() throws Exception {
		touching = false;
		stop();
	}

	@Test
	public void retryRestartsTheStageAndExitGoesToTheMenu() throws Exception {
		start();
		GameScreen race = race(1);
		float startX = on(() -> ((Body) field(race, "cameraBody")).getWorldCenter().x);
		touchX = 780;
		touchY = 240;
		touching = true;
		// Uses RaceFinishTest's static read of stageCompleted; the throttle alone reaches the
		// finish within 40 s.
		waitOn(() -> RaceFinishTest.completed(), 40);
		touching = false;
		Stage panel = on(() -> field(race, "completeStage"));
		on(() -> {
			tap(button(panel, "Retry"));
			return null;
		});
		assertFalse(RaceFinishTest.completed());
		assertEquals(0, LevelConfig.getCurrentScene());
		assertEquals(0f, (Float) field(race, "raceTime"), 0f);
		on(() -> {
			assertEquals(startX, ((Body) field(race, "cameraBody")).getWorldCenter().x, 0.2f);
			return null;
		});

		touching = true;
		// The throttle is held again from the restarted start for the second finish.
		waitOn(() -> RaceFinishTest.completed(), 40);
		touching = false;
		Stage again = on(() -> field(race, "completeStage"));
		on(() -> {
			tap(button(again, "Exit"));
			return null;
		});
		waitFor(() -> game.getScreen() instanceof MenuScreen, 5);
	}
}
