/*
 * On release, this button listener resumes the game if a crash has happened and otherwise respawns
 * the bike. A press plays the click sound at masterVolume. Once the finger moves 10 units or more
 * on either axis, the press stays armed only while the button itself reports being pressed.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class ConditionalStartListener extends InputListener {
	final GameScreen screen;
	private final TextButton button;
	boolean pressed;
	float downX, downY;
	
	ConditionalStartListener(GameScreen screen, TextButton button) {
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
		// Example: down at (50,50), dragged to (58,61): dy is 11, so pressed is re-read from the
		// button.
		if (Math.abs(downX - x) >= 10f || Math.abs(downY - y) >= 10f) {
			pressed = button.isPressed();
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed) {
			if (GameScreen.crashed) {
				screen.setPaused(false, false);
			} else {
				screen.respawnBike();
			}
			// Cleared so that a later release without a new touchDown does nothing.
			pressed = false;
		}
	}
}
