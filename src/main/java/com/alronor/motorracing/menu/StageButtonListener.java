/*
 * Starts loading a stage when its grid button is tapped without scrolling. touchDown sets the
 * screen's tapPending flag, a drag over 10 units clears it, and touchUp checks the flag before
 * acting. A valid tap configures LevelConfig and puts the screen into loading with exit code 4.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.alronor.motorracing.LevelConfig;

final class StageButtonListener extends InputListener {

	private final int stageIndex;

	final MenuScreen screen;

	float downX, downY;

	private final int firstIndex;

	private final int endIndex;

	StageButtonListener(final MenuScreen menuScreen, final int stageIndex,
			final int firstIndex, final int endIndex) {
		this.screen = menuScreen;
		this.stageIndex = stageIndex;
		this.firstIndex = firstIndex;
		this.endIndex = endIndex;
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

		// Ignores new touches once a stage is loading.
		if (screen.loading)
			return false;

		screen.loadTimer = 0.0f;
		screen.tapPending = true;
		downX = x;
		downY = y;

		return true;
	}

	@Override
	public void touchDragged(InputEvent event, float x, float y, int pointer) {
		if ((Math.abs(downX - x) > 10.0f) || (Math.abs(downY - y) > 10.0f))
			screen.tapPending = false;
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

		screen.loadTimer = 0.0f;

		// Releases that end a scroll drag do nothing, because the drag cleared tapPending.
		if (screen.tapPending) {

			if ((stageIndex >= firstIndex) && (stageIndex < endIndex)) {

				// The first stage of the page is always playable; any other stage needs the
				// previous one completed, which matches the lock shown in the grid.
				if ((screen.settings.isSceneCompleted(stageIndex - 1))
						|| (stageIndex < (firstIndex + 1))) {

					screen.clickSound.play(screen.settings.getSoundVolume());

					// The range is given as a start and a count, e.g. start 0 and count 15.
					LevelConfig.setSceneRange(firstIndex, endIndex - firstIndex);

					// If loadScene reports failure, the scene state is reset, and the screen still
					// enters loading.
					if (!LevelConfig.loadScene(stageIndex))
						LevelConfig.resetScenes();

					screen.loading = true;

					screen.nextScreen = 4;

				}
			}

			screen.tapPending = false;
		}

	}

}
