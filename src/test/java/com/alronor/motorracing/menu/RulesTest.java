/*
 * Checks LevelConfig's stage order and GameSettings' best-time rule on the render thread, in one
 * game started for the whole class.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.config.GameSettings;
import com.alronor.motorracing.LevelConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, checked inside the running game (they read its files). */
public class RulesTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@AfterClass
	public static void close() throws Exception {
		stop();
	}

	@Test
	public void nextStageWrapsAfterTheLast() throws Exception {
		on(() -> {
			// a range of five from stage 11 goes on to stage 12
			LevelConfig.setSceneRange(10, 5);
			assertTrue(LevelConfig.loadScene(10));
			LevelConfig.nextScene();
			assertEquals(11, LevelConfig.getCurrentScene());
			// With the range set to 0 and 15, scene 14 is the last: nextScene wraps to 0, the map
			// and background paths follow the index, and loading 15 fails.
			LevelConfig.setSceneRange(0, 15);
			assertTrue(LevelConfig.loadScene(13));
			LevelConfig.nextScene();
			assertEquals(14, LevelConfig.getCurrentScene());
			assertEquals("maps2/sceneMap14", LevelConfig.sceneMapPath);
			LevelConfig.nextScene();
			assertEquals(0, LevelConfig.getCurrentScene());
			assertEquals("data/sceneBkgImage0", LevelConfig.sceneBackgroundPath);
			assertFalse(LevelConfig.loadScene(15));
			return null;
		});
	}

	@Test
	public void onlyABetterTimeIsStored() throws Exception {
		on(() -> {
			GameSettings settings = GameSettings.getInstance();
			// Preferences were wiped at start, so scene 4 has no time yet; 30 s is stored, 31 s is
			// slower and refused, and 29 s replaces it.
			assertFalse(settings.isSceneCompleted(4));
			assertTrue(settings.trySetSceneTime(4, 30f));
			assertFalse(settings.trySetSceneTime(4, 31f));
			assertEquals(30f, settings.getSceneTime(4), 0f);
			assertTrue(settings.trySetSceneTime(4, 29f));
			assertTrue(settings.isSceneCompleted(4));
			return null;
		});
	}
}
