/*
 * Writes the music slider value to the settings and immediately sets the playing menu music to the
 * volume read back from settings. The volume therefore changes while the slider is dragged.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

final class MusicVolumeListener extends ChangeListener {

	private final Slider slider;

	final MenuScreen screen;

	MusicVolumeListener(final MenuScreen menuScreen, final Slider slider) {
		this.screen = menuScreen;
		this.slider = slider;
	}

	@Override
	public void changed(ChangeEvent event, Actor actor) {
		screen.settings.setMusicVolume(slider.getValue());
		screen.menuMusic.setVolume(screen.settings.getMusicVolume());
	}

}
