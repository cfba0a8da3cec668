package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class OptionsListener extends InputListener {
	final GameScreen screen;
	boolean pressed;
	float downX, downY;
	
	OptionsListener(GameScreen screen) {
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
		// Past 15 units horizontally or 20 vertically the press is dropped and the next stage is not
		// opened.
		if (Math.abs(downX - x) >= 15f || Math.abs(downY - y) >= 20f) {
			pressed = false;
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (pressed) {
			// The next stage loads only if the finger stayed within the cancel zone.
			screen.loadNextStage();
			pressed = false;
		}
	}
}
