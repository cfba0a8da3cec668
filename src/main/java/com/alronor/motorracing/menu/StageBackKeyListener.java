/*
 * Flags a back request when Back or Escape reaches the stage on the stage-select page, and reports
 * every key-down as handled. MenuScreen.update() then returns to the main menu.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class StageBackKeyListener extends InputListener {

	final MenuScreen screen;

	StageBackKeyListener(final MenuScreen menuScreen) {
		this.screen = menuScreen;
	}

	@Override
	public boolean keyDown(final InputEvent event, int keycode) {

		if ((keycode == Keys.BACK) || (keycode == Keys.ESCAPE))
			screen.backRequested = true;

		return true;
	}

}
