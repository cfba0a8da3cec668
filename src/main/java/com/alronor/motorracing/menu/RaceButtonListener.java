/*
 * Opens the stage-select page when the main menu's race button is tapped. A click plays on touch,
 * and a drag of 10 units or more re-reads the button state so sliding off cancels the tap. Touches
 * are ignored while loading.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class RaceButtonListener extends InputListener {

	boolean pressed;

	float downX, downY;

	final MenuScreen screen;

	private final TextButton button;

	RaceButtonListener(final MenuScreen menuScreen, final TextButton button) {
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
	public void touchUp(InputEvent event, float x, float y, int pointer, int button2) {
		if (!screen.loading)
			if (pressed) {

				// A second click plays on release, after the one from touchDown.
				screen.clickSound.play(screen.settings.getSoundVolume());

				// Rebuilds the stage, so this button's own actor is removed from it.
				screen.showStageSelect();

				pressed = false;
			}
	}

}
