/*
 * Unpauses the game on release by calling setPaused(false, false). A press plays the click sound.
 * Once the finger moves 10 units or more on either axis, pressed follows the button's own
 * isPressed state instead of staying set.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class StartRaceListener extends InputListener {
	final GameScreen screen;
	private final TextButton button;
	boolean pressed;
	float downX, downY;
	
	StartRaceListener(GameScreen screen, TextButton button) {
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
		// Armed at once, so a tap with no drag at all still reaches setPaused on release.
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
			screen.setPaused(false, false);
			// Cleared so that one press unpauses only once.
			pressed = false;
		}
	}
}
