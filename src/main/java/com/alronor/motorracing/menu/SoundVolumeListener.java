/*
 * Writes the sound slider value to the settings as the effect volume. Each click reads the volume
 * from settings at play time, so the next click uses the new level.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

final class SoundVolumeListener extends ChangeListener {

	private final Slider slider;

	final MenuScreen screen;

	SoundVolumeListener(final MenuScreen menuScreen, final Slider slider) {
		this.screen = menuScreen;
		this.slider = slider;
	}

	@Override
	public void changed(ChangeEvent event, Actor actor) {
		screen.settings.setSoundVolume(slider.getValue());
	}

}
