/*
 * When the calibrate button is touched, plays a click and stores the current accelerometer Y
 * reading as the tilt offset. MenuScreen.update() subtracts this offset from later readings to
 * show tilt.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class CalibrateListener extends InputListener {

	final MenuScreen screen;

	CalibrateListener(final MenuScreen menuScreen) {
		this.screen = menuScreen;
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		screen.clickSound.play(screen.settings.getSoundVolume());
		screen.settings.setAccelAdjust(Gdx.input.getAccelerometerY());
		return true;
	}
}
