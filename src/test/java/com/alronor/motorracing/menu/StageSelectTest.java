/*
 * Checks the stage-select page before and after stage 1 gets a time. At first there are fifteen
 * buttons: the first is labelled 1 and the other fourteen use the stage-lock style. After leaving
 * with Escape and storing 75.5 for index 0, the reopened page shows that time and unlocks stage 2.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.config.GameSettings;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StageSelectTest {
	@After
	public void close() throws Exception {
		stop();
	}

	@Test
	public void completedStageShowsItsTimeAndOpensTheNext() throws Exception {
		start();
		MenuScreen menu = (MenuScreen) screen();
		List<TextButton> stages = on(() -> {
			tap(button(menu.stage, "RACE"));
			return all(menu.stageScroll, TextButton.class);
		});
		assertEquals(2, menu.menuState);
		assertEquals(15, stages.size());
		TextButtonStyle locked = menu.skin.get("stage-lock", TextButtonStyle.class);
		assertEquals("1", stages.get(0).getText().toString());
		for (TextButton stage : stages.subList(1, 15))
			assertSame(locked, stage.getStyle());

		on(() -> {
			key(Keys.ESCAPE);
			return null;
		});
		waitOn(() -> menu.menuState == 1, 5);

		stages = on(() -> {
			GameSettings.getInstance().setSceneTime(0, 75.5f);
			tap(button(menu.stage, "RACE"));
			return all(menu.stageScroll, TextButton.class);
		});
		// 75.5 reads as 01:15:50, that is one minute, 15 seconds and 50 hundredths.
		assertEquals("1\n01:15:50", stages.get(0).getText().toString());
		// the first row holds stages 1, 3, 5, ..., the second 2, 4, ...
		TextButton second = stages.get(8);
		assertEquals("2", second.getText().toString());
		assertNotSame(locked, second.getStyle());
		assertSame(locked, stages.get(1).getStyle());
	}
}
