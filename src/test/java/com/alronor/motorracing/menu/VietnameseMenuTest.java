/*
 * Sets the JVM default locale to Vietnamese before the app starts. It then checks that the menu's
 * title image uses the title_vn drawable, that a button labelled DUA XE exists and none labelled
 * RACE, and that Localizer passes through a text it has no entry for.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.motorracing.Localizer;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class VietnameseMenuTest {
	@After
	public void close() throws Exception {
		stop();
	}

	@Test
	public void vietnameseDeviceGetsTheVietnameseTitleAndTexts() throws Exception {
		Locale.setDefault(new Locale("vi", "VN"));
		start();
		MenuScreen menu = (MenuScreen) screen();
		on(() -> {
			Image title = (Image) find(menu.titleTable, actor -> actor instanceof Image);
			assertSame(menu.skin.getDrawable("title_vn"), title.getDrawable());
			assertNotNull(button(menu.stage, "DUA XE"));
			assertNull(button(menu.stage, "RACE"));
			// a text with no entry in the table stays as it is
			assertEquals("Calib 2", Localizer.getInstance().localize("Calib 2"));
			return null;
		});
	}
}
