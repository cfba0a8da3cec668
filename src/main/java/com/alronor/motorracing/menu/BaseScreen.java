package com.alronor.motorracing.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * Base of every screen: MotorRacingGame runs update before render each frame and reads the exit
 * request and code afterwards.
 */
public abstract class BaseScreen implements Screen {

	public abstract boolean isExitRequested();

	public abstract int getExitCode();

	public abstract void update(float delta);

	public abstract void setPaused(boolean paused, boolean skipBanner);

	public abstract void onHide();

	/**
	 * Lays the stage out on a fixed width x height area: keep extends it to the window's aspect
	 * ratio with the camera centred, otherwise it is stretched over the window.
	 */
	static void setViewport(Stage stage, float width, float height, boolean keep) {
		if (keep)
			stage.setViewport(new ExtendViewport(width, height));
		else
			stage.setViewport(new StretchViewport(width, height));
		// A new viewport has no screen size until it is updated; true centres the camera on the
		// world area.
		stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
	}

	/**
	 * Empty callbacks, so a screen overrides only the ones it uses; sizing comes from setViewport.
	 */
	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}
}
