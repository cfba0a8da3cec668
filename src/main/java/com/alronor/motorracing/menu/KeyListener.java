/*
 * Maps Back or Escape to screen.backPending and Menu or Enter to screen.pauseTogglePending,
 * leaving the action itself to GameScreen.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class KeyListener extends InputListener {
	final GameScreen screen;
	
	KeyListener(GameScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public final boolean keyDown(InputEvent event, int keycode) {
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			screen.backPending = true;
		}
		if (keycode == Input.Keys.MENU || keycode == Input.Keys.ENTER) {
			screen.pauseTogglePending = true;
		}
		// Every key is reported as handled, including keys that set no flag.
		return true;
	}
}
