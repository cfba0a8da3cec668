/*
 * On release, this button listener stops the engine and then respawns the bike. It holds no button
 * reference, so it cancels the press outright once the finger moves 15 units sideways or 20
 * vertically.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class ExitButtonListener extends InputListener {
	final GameScreen screen;
	boolean pressed;
	float downX, downY;
	
	ExitButtonListener(GameScreen screen) {
		this.pressed = false;
		this.downX = 0f;
		this.downY = 0f;
		this.screen = screen;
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
		// Example: down at (40,40), dragged to (54,59): dx 14 and dy 19, so it stays armed; at
		// (55,40) the press is dropped.
		if (Math.abs(downX - x) >= 15f || Math.abs(downY - y) >= 20f) {
			pressed = false;
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed) {
			screen.stopEngine();
			screen.respawnBike();
			pressed = false;
		}
	}
}
