/*
 * On release, this button listener asks GameScreen to leave by setting exitCode to 1 and
 * exitRequested. A drag of 10 units or more on either axis hands the armed state to the button's
 * own isPressed.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class ContinueListener extends InputListener {
	final GameScreen screen;
	private final TextButton button;
	boolean pressed;
	float downX, downY;
	
	ContinueListener(GameScreen screen, TextButton button) {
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
		pressed = true;
		screen.clickSound.play(screen.masterVolume);
		return true;
	}
	
	@Override
	public final void touchDragged(InputEvent event, float x, float y, int pointer) {
		if (Math.abs(downX - x) >= 10f || Math.abs(downY - y) >= 10f) {
			pressed = button.isPressed();
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed) {
			// Leaves to the menu as Back does while paused; ResetListener does the same.
			screen.exitCode = 1;
			screen.exitRequested = true;
			// Nothing is torn down here; the request is only recorded in the screen's fields.
			pressed = false;
		}
	}
}
