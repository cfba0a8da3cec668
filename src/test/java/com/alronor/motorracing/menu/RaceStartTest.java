/*
 * Taps stage 1 in stage select and checks that the menu shows loading and stays the screen for at
 * least 900 ms before the race opens, and that the race begins with zeroed time and attempts, the
 * HUD shown and the guide buttons in place.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.scenes.scene2d.Stage;

import org.junit.After;
import org.junit.Test;

public class RaceStartTest {
	@After
	public void close() throws Exception {
		stop();
	}

	@Test
	public void tappingAnOpenStageLoadsForASecondThenStartsItsRace() throws Exception {
		start();
		MenuScreen menu = (MenuScreen) screen();
		on(() -> {
			tap(button(menu.stage, "RACE"));
			return null;
		});
		long tapped = on(() -> {
			tap(button(menu.stage, "1"));
			return System.currentTimeMillis();
		});
		assertTrue(menu.loading);
		assertSame(menu, screen());
		waitFor(() -> game.getScreen() instanceof GameScreen, 5);
		assertTrue(System.currentTimeMillis() - tapped >= 900);

		GameScreen race = (GameScreen) screen();
		// timeText stays null until the race sets it, so the checks wait for it first.
		waitOn(() -> field(race, "timeText") != null, 5);
		on(() -> {
			assertEquals("Stage 1", field(race, "stageLabel"));
			assertEquals("00:00:00", field(race, "timeText"));
			assertEquals(0, race.attempts);
			assertFalse((Boolean) field(race, "hudHidden"));
			Stage guide = field(race, "stage");
			assertNotNull(button(guide, "FRONT"));
			assertNotNull(button(guide, "HOLD\nTO\nRUN"));
			return null;
		});
	}
}
