/*
 * Starts the desktop game and checks the main menu it opens on: menu state 1, the English title
 * image, RACE and SETTINGS buttons, and that tapping EXIT ends the app thread within five seconds.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.After;
import org.junit.Test;

public class MenuStartTest {
	@After
	public void close() throws Exception {
		stop();
	}

	@Test
	public void desktopStartShowsTheMainMenuAndExitQuits() throws Exception {
		start();
		MenuScreen menu = (MenuScreen) screen();
		on(() -> {
			assertEquals(1, menu.menuState);
			Image title = (Image) find(menu.titleTable, actor -> actor instanceof Image);
			assertSame(menu.skin.getDrawable("title_en"), title.getDrawable());
			assertNotNull(button(menu.stage, "RACE"));
			assertNotNull(button(menu.stage, "SETTINGS"));
			tap(button(menu.stage, "EXIT"));
			return null;
		});
		assertTrue(exited(5));
	}
}
