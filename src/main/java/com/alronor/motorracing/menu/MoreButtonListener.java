/*
 * Handles taps on the "more" corner button with the same pattern as the back button. A click plays
 * on touch, a drag of 10 units or more re-reads the button state, and touches are ignored while
 * loading. Release asks the ad controller to open the market, if the screen has a controller.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

final class MoreButtonListener extends InputListener {

	boolean pressed;

	float downX, downY;

	final MenuScreen screen;

	private final Button button;

	MoreButtonListener(final MenuScreen menuScreen, final Button button) {
		this.screen = menuScreen;
		pressed = false;
		downX = 0.0f;
		downY = 0.0f;
		this.button = button;
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		downX = x;
		downY = y;

		if (!screen.loading) {
			pressed = true;
			screen.clickSound.play(screen.settings.getSoundVolume());
		}

		return !screen.loading;
	}

	@Override
	public void touchDragged(InputEvent event, float x, float y, int pointer) {
		if ((Math.abs(downX - x) >= 10.0f) || (Math.abs(downY - y) >= 10.0f))
			pressed = button.isPressed();
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (!screen.loading)
			if (pressed) {

				// The controller may be null, since MenuScreen accepts one from its caller and
				// checks it the same way.
				if (screen.adController != null)
					screen.adController.openMarket();

				pressed = false;
			}
	}

}
