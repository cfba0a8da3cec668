package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class GameStartListener extends InputListener {
	final MenuScreen screen;
	private final TextButton button;
	boolean pressed;
	float downX, downY;
	
	GameStartListener(MenuScreen screen, TextButton button) {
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
		// Only a press that begins outside loading claims the touch, so touchDragged and touchUp
		// reach this listener and a drag cannot arm a press made while loading.
		return !screen.loading;
	}
	
	@Override
	public final void touchDragged(InputEvent event, float x, float y, int pointer) {
		// Only a move of at least 10 units on either axis from the touch-down point re-checks the
		// button, so small jitter keeps the press armed.
		if (Math.abs(downX - x) >= 10f || Math.abs(downY - y) >= 10f) {
			pressed = button.isPressed();
		}
	}
	
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		// A press that began while loading never arms, so release during loading does nothing;
		// pressed is cleared so one tap opens the settings once.
		if (!screen.loading && pressed) {
			screen.showSettings();
			pressed = false;
		}
	}
}
