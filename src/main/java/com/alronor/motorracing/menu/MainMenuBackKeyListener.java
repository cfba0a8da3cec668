/*
 * Flags a back request on the menu screen when Back or Escape reaches the stage during the main
 * menu, and reports every key-down as handled. MenuScreen.update() treats that request as exit.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class MainMenuBackKeyListener extends InputListener {

	final MenuScreen screen;

	MainMenuBackKeyListener(final MenuScreen menuScreen) {
		this.screen = menuScreen;
	}

	@Override
	public boolean keyDown(final InputEvent event, int keycode) {

		if ((keycode == Keys.BACK) || (keycode == Keys.ESCAPE))
			screen.backRequested = true;

		return true;
	}

}
