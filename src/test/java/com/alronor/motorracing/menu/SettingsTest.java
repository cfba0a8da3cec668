/*
 * Checks that settings changed in the menu persist. It sets the accelerometer's Y reading, opens
 * settings, moves three sliders and taps Calib, then leaves with Escape. It then nulls
 * GameSettings' static instance field by reflection, so getInstance must build a new object from
 * stored data.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.config.GameSettings;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {
	@After
	public void close() throws Exception {
		stop();
	}

	@Test
	public void settingsAreStoredWhenLeavingWithBack() throws Exception {
		start();
		MenuScreen menu = (MenuScreen) screen();
		// Set before settings open, so the fourth slider, the tilt center, can be awaited at 3.
		accelerometerY = 3f;
		List<Slider> sliders = on(() -> {
			tap(button(menu.stage, "SETTINGS"));
			return all(menu.stage.getRoot(), Slider.class);
		});
		assertEquals(3, menu.menuState);
		assertEquals(4, sliders.size());
		Slider tiltCenter = sliders.get(3);
		waitOn(() -> Math.abs(tiltCenter.getValue() - 3f) < 0.01f, 5);

		on(() -> {
			sliders.get(0).setValue(0.3f);
			sliders.get(1).setValue(0.2f);
			sliders.get(2).setValue(5f);
			tap(button(menu.stage, "Calib"));
			return null;
		});
		// Calib puts the slider back at 0, and the reading of 3 is expected back as the stored
		// adjustment.
		waitOn(() -> Math.abs(tiltCenter.getValue()) < 0.01f, 5);

		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(() -> menu.menuState == 1, 5);

		// a new GameSettings reads what was stored
		Field instance = GameSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		GameSettings stored = on(() -> {
			instance.set(null, null);
			return GameSettings.getInstance();
		});
		assertEquals(0.3f, stored.getSoundVolume(), 0.001f);
		assertEquals(0.2f, stored.getMusicVolume(), 0.001f);
		// The slider was set to 5, yet 15 is expected back, so the stored sensitivity uses another
		// scale than the slider.
		assertEquals(15f, stored.getAccelSensitivity(), 0.001f);
		assertEquals(3f, stored.getAccelAdjust(), 0.001f);

		// back on the main menu quits
		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		assertTrue(exited(5));
	}
}
