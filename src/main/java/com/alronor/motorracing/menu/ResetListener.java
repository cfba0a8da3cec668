/*
 * This button listener plays the click sound on press and, on release, sets exitCode to 1 and
 * exitRequested on GameScreen.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class ResetListener extends InputListener {
	final GameScreen screen;
	boolean pressed;
	float downX, downY;
	
	ResetListener(GameScreen screen) {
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
		// Once cancelled, moving back inside the zone does not re-arm the press; only a new
		// touchDown does.
		if (Math.abs(downX - x) >= 15f || Math.abs(downY - y) >= 20f) {
			pressed = false;
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed) {
			// Release leaves to the menu, the same as ContinueListener but with the fixed cancel
			// zone.
			screen.exitCode = 1;
			screen.exitRequested = true;
			// Reset so that a later touchUp without a fresh press leaves the request alone.
			pressed = false;
		}
	}
}
