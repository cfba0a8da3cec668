/*
 * On release, this menu button listener sets screen.backRequested. While screen.loading is true it
 * neither plays the click sound nor claims the touch. A release during loading is ignored even if
 * the press was armed before loading began.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class ToggleListener extends InputListener {
	final MenuScreen screen;
	private final TextButton button;
	boolean pressed;
	float downX, downY;
	
	ToggleListener(MenuScreen screen, TextButton button) {
		this.pressed = false;
		this.downX = 0f;
		this.downY = 0f;
		this.screen = screen;
		this.button = button;
	}
	
	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		downX = x;
		downY = y;
		if (!screen.loading) {
			pressed = true;
			screen.clickSound.play(screen.settings.getSoundVolume());
		}
		// Returning false while loading leaves the touch unclaimed, so later drag and release
		// events for it do not come here.
		return !screen.loading;
	}
	
	@Override
	public final void touchDragged(InputEvent event, float x, float y, int pointer) {
		if (Math.abs(downX - x) >= 10f || Math.abs(downY - y) >= 10f) {
			// A drag of 10 or more units on either axis hands the armed state to the button's
			// isPressed.
			pressed = button.isPressed();
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (!screen.loading && pressed) {
			screen.backRequested = true;
			pressed = false;
		}
	}
}
