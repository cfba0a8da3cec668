/*
 * Stores tilt sensitivity as 20 minus the slider value, the inverse of how MenuScreen fills the
 * slider. A slider reading of 15 stores 5, and the 1..19 slider range stores 19..1.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

final class TiltSensitivityListener extends ChangeListener {

	private final Slider slider;

	final MenuScreen screen;

	TiltSensitivityListener(final MenuScreen menuScreen, final Slider slider) {
		this.screen = menuScreen;
		this.slider = slider;
	}

	@Override
	public void changed(ChangeEvent event, Actor actor) {
		screen.settings.setAccelSensitivity(20f - slider.getValue());
	}

}
