package com.alronor.motorracing;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the game in a desktop window, without ads.
 */
public final class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(800, 480);
		// The same 800x480 window the tests open; a null AdController means no ads.
		new Lwjgl3Application(new MotorRacingGame(null), config);
	}
}
