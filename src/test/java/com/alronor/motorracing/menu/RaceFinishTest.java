/*
 * Holds the throttle on stage 1 to the finish, checking on the way that the HUD hides, the camera
 * follows and the smoke sits at the exhaust. At the finish the race time is stored as stage 1's
 * best, Next loads stage 2, and the menu then shows stage 1's time and stage 2 open.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.config.GameSettings;
import com.alronor.motorracing.LevelConfig;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;

import org.junit.After;
import org.junit.Test;

public class RaceFinishTest {
	@After
	public void close() throws Exception {
		touching = false;
		stop();
	}

	static boolean completed() throws Exception {
		return field(GameScreen.class, "stageCompleted");
	}

	@Test
	public void holdingTheThrottleReachesTheFinishAndNextOpensStageTwo() throws Exception {
		start();
		GameScreen race = race(1);
		Body rider = field(race, "cameraBody");
		float startX = on(() -> rider.getWorldCenter().x);
		touchX = 780;
		touchY = 240;
		touching = true;
		waitOn(() -> rider.getWorldCenter().x > startX + 4, 10);
		on(() -> {
			assertTrue((Boolean) field(race, "hudHidden"));
			Vector2 camera = field(race, "cameraPos");
			assertTrue(camera.x > 100);
			// the smoke comes from the exhaust pipe
			float pixelToMeter = field(race, "pixelToMeter");
			ParticleEffect smoke = field(race, "smokeEffect");
			Vector2 exhaust = race.carPhysics.getExhaustBody().getWorldCenter();
			// The emitter is placed in pixels: the exhaust's metres divided by pixelToMeter,
			// within one pixel.
			assertEquals(exhaust.x / pixelToMeter, smoke.getEmitters().first().getX(), 1f);
			assertEquals(exhaust.y / pixelToMeter, smoke.getEmitters().first().getY(), 1f);
			return null;
		});

		waitOn(() -> completed(), 40);
		touching = false;
		float time = field(race, "raceTime");
		assertTrue(time > 3);
		Stage panel = on(() -> field(race, "completeStage"));
		on(() -> {
			// Scene indexes start at 0, so index 0 is stage 1 and a current scene of 1 below is
			// stage 2.
			assertEquals(time, GameSettings.getInstance().getSceneTime(0), 0.001f);
			assertNotNull(find(panel.getRoot(), actor -> actor instanceof Image));
			tap(button(panel, "Next"));
			return null;
		});
		assertFalse(completed());
		assertEquals(1, LevelConfig.getCurrentScene());
		assertEquals("Stage 2", field(race, "stageLabel"));

		// Esc pauses, Esc again leaves to the menu, where stage 1 shows its time and stage 2 is open
		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(() -> (Boolean) field(race, "paused"), 5);
		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitFor(() -> game.getScreen() instanceof MenuScreen, 5);
		MenuScreen menu = (MenuScreen) screen();
		on(() -> {
			tap(button(menu.stage, "RACE"));
			return null;
		});
		on(() -> {
			// The button shows minutes, seconds and hundredths, each truncated: 65.437 s gives 1,
			// 5 and 43, so its text is 1, a line break and 01:05:43.
			int min = (int) (time / 60f), sec = (int) (time - min * 60), hundredths = (int) ((time - min * 60f - sec) * 100f);
			assertNotNull(button(menu.stage, String.format("1\n%02d:%02d:%02d", min, sec, hundredths)));
			// Stage 2 must not have the locked style.
			assertNotSame(menu.skin.get("stage-lock", TextButtonStyle.class), button(menu.stage, "2").getStyle());
			return null;
		});
	}
}
