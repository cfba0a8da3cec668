/*
 * Builds and runs the game's menu: a title, a main panel, a stage-select grid and a settings
 * panel, all sized in an 800x480 design space and swapped onto one shared scene2d Stage by
 * menuState. Listener classes write package-visible fields (backRequested, loading, loadTimer,
 * nextScreen, tapPending), and update() acts on them each frame. Back either goes to the main menu
 * or exits the app. After more than a second of loading, isExitRequested() turns true and
 * getExitCode() gives the next screen. render() draws the background below the stage and a loading
 * overlay above it.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.alronor.config.Fonts;
import com.alronor.config.GameSettings;
import com.alronor.motorracing.AdController;
import com.alronor.motorracing.Localizer;

public final class MenuScreen extends BaseScreen implements InputProcessor {

	/**
	 * Returned by getExitCode(); StageButtonListener sets it to 4 when a race is chosen.
	 */
	int nextScreen;

	Sound clickSound;

	Music menuMusic;

	/**
	 * Set by the back button and the back-key listeners, then reset in update(), which decides
	 * what back means for the current menuState.
	 */
	protected boolean backRequested;

	GameSettings settings;

	Stage stage;

	Skin skin;

	private SpriteBatch batch;

	private Texture background;

	/**
	 * Window size divided by the 800x480 design size; a 1600x960 window gives 2.0 on both axes.
	 * Used for font scale and the loading text position.
	 */
	private float scaleX, scaleY;

	private float screenWidth, screenHeight;

	private Localizer localizer;

	/**
	 * Seconds spent loading; stage-button touches reset it to zero and update() advances it.
	 */
	float loadTimer;

	/**
	 * True once a stage is chosen; the button listeners then ignore touches, and render() draws
	 * the overlay.
	 */
	boolean loading;

	/**
	 * Set after more than one second of loading; this is what isExitRequested() reports.
	 */
	private boolean loaded;

	AdController adController;

	Table titleTable;

	Table backTable;

	private Table mainTable;

	Table moreTable;

	ScrollPane stageScroll;

	Table settingsTable;

	private Slider tiltCenterSlider;

	/**
	 * Set on a stage-button touch-down and cleared by a drag over 10 units, so scrolling the stage
	 * list does not start a race.
	 */
	boolean tapPending;

	int menuState; // 1=main menu, 2=stage select, 3=settings

	/**
	 * Size of the single page of stages that showStageSelect() builds, and the scene-range length
	 * given to LevelConfig.
	 */
	int stagesPerPage;

	public MenuScreen(final AdController adController) {

		stagesPerPage = 15;
		backRequested = false;
		loading = false;
		loaded = false;
		tapPending = false;
		this.adController = adController;

		// This screen receives input itself until showMainMenu(), at the end of the constructor,
		// hands input to the stage.
		Gdx.input.setInputProcessor(this);
		// Makes the Android back key arrive as a key event instead of being handled by the system.
		Gdx.input.setCatchBackKey(true);

		screenWidth = Gdx.graphics.getWidth();
		screenHeight = Gdx.graphics.getHeight();
		scaleX = screenWidth / 800.0f;
		scaleY = screenHeight / 480.0f;

		settings = GameSettings.getInstance();

		stage = new Stage();
		setViewport(stage, 800, 480, true);

		// Load our skin and modify its elements
		skin = new Skin(Gdx.files.internal("data/uiskin.json"));
		// Linear filtering keeps glyphs smooth when Fonts scales them to the window size.
		skin.getFont("default-font").getRegion().getTexture()
				.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		skin.getFont("normal-font").getRegion().getTexture()
				.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		skin.getFont("score-font").getRegion().getTexture()
				.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		skin.getAtlas().findRegion("default-menu-fill-bkg").getTexture()
				.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);

		localizer = Localizer.getInstance();
		Fonts.getInstance();
		Fonts.setFontScale(scaleX, scaleY);

		menuState = 1;

		batch = new SpriteBatch();

		clickSound = Gdx.audio.newSound(Gdx.files.internal("data/audio/ui/click.ogg"));

		menuMusic = Gdx.audio.newMusic(Gdx.files.internal("data/audio/ui/menumusic.ogg"));
		menuMusic.play();
		menuMusic.setLooping(true);
		menuMusic.setVolume(settings.getMusicVolume());

		background = new Texture("data/menuBackground");

		titleTable = new Table();
		titleTable.setFillParent(true);
		titleTable.add().height(10);
		titleTable.row();
		// The title image follows the localizer's language: "vi_VN" uses title_vn, and anything
		// else uses title_en.
		if ("vi_VN".equals(localizer.getLanguage()))
			titleTable.add(new Image(skin, "title_vn"));
		else
			titleTable.add(new Image(skin, "title_en"));

		titleTable.align(Align.top);

		moreTable = new Table();
		moreTable.setFillParent(true);

		backTable = new Table();
		backTable.setFillParent(true);

		Button backButton = new Button(skin.getDrawable("back_butt"),
				skin.getDrawable("back_butt_pressed"));
		backButton.addListener(new BackButtonListener(this, backButton));

		Button moreButton = new Button(skin.getDrawable("more_butt"),
				skin.getDrawable("more_butt_pressed"));
		moreButton.addListener(new MoreButtonListener(this, moreButton));

		// Spacer cells left of and below the button keep it 20 units from the bottom-left corner;
		// moreTable mirrors this at the bottom right.
		backTable.add().size(20);
		backTable.add(backButton).size(100);
		backTable.row();
		backTable.add().size(20);

		moreTable.add(moreButton).size(100);
		moreTable.add().size(20);
		moreTable.row();
		moreTable.add().size(20);

		backTable.left().bottom();
		moreTable.right().bottom();

		TextButton raceButton = new TextButton(localizer.localize("RACE"), skin);
		raceButton.addListener(new RaceButtonListener(this, raceButton));

		TextButton settingsButton = new TextButton(localizer.localize("SETTINGS"), skin);
		settingsButton.addListener(new GameStartListener(this, settingsButton));

		TextButton exitButton = new TextButton(localizer.localize("EXIT"), skin);
		exitButton.addListener(new ToggleListener(this, exitButton));

		Table buttonTable = new Table();
		buttonTable.setFillParent(false);
		buttonTable.add(raceButton).size(340, 60);
		buttonTable.row();
		buttonTable.add(settingsButton).size(340, 60);
		buttonTable.row();
		buttonTable.add(exitButton).size(340, 60);
		buttonTable.row();
		buttonTable.setBackground(skin.getDrawable("default-menu-bkg"));

		buttonTable.top();

		mainTable = new Table();
		mainTable.setFillParent(true);
		mainTable.row();
		mainTable.add();
		mainTable.row();
		// An empty cell as tall as the title image pushes the button panel below it, because
		// titleTable is drawn on the same stage.
		mainTable.add().height(titleTable.getPrefHeight());
		mainTable.row();
		mainTable.add(buttonTable);
		mainTable.row();
		mainTable.add().height(100);

		// Settings panel

		Table settingsPanel = new Table();
		settingsPanel.setFillParent(false);

		// Volume sliders run from 0 to 1 in steps of 0.1; a stored value outside that range leaves
		// the slider at its default.
		Slider soundSlider = new Slider(0.0f, 1.0f, 0.1f, false, skin);
		if ((settings.getSoundVolume() >= 0.0f) && (settings.getSoundVolume() <= 1.0f))
			soundSlider.setValue(settings.getSoundVolume());
		soundSlider.addListener(new SoundVolumeListener(this, soundSlider));

		Slider musicSlider = new Slider(0.0f, 1.0f, 0.1f, false, skin);
		if ((settings.getMusicVolume() >= 0.0f) && (settings.getSoundVolume() <= 1.0f))
			musicSlider.setValue(settings.getMusicVolume());
		musicSlider.addListener(new MusicVolumeListener(this, musicSlider));

		// Sensitivity is shown inverted: a stored value s appears as 20 - s, so a stored 5 shows
		// as 15. Values that map outside 1..19 fall back to 10. TiltSensitivityListener applies
		// the inverse.
		Slider tiltSensitivitySlider = new Slider(1f, 19f, 0.5f, false, skin);
		if (((20f - settings.getAccelSensitivity()) >= 1f)
				&& ((20f - settings.getAccelSensitivity()) <= 19f))
			tiltSensitivitySlider.setValue(20f - settings.getAccelSensitivity());
		else
			tiltSensitivitySlider.setValue(10f);
		tiltSensitivitySlider.addListener(new TiltSensitivityListener(this, tiltSensitivitySlider));

		// Display-only slider with no listener; update() moves it to the live tilt while settings
		// are open.
		tiltCenterSlider = new Slider(-10f, 10f, 0.1f, false, skin);
		tiltCenterSlider.setColor(Color.ORANGE);

		soundSlider.setColor(Color.GREEN);
		tiltSensitivitySlider.setColor(Color.GREEN);
		musicSlider.setColor(Color.GREEN);

		TextButton calibButton = new TextButton(localizer.localize("Calib"), skin, "small");
		calibButton.addListener(new CalibrateListener(this));

		settingsPanel.add(new Label(localizer.localize("Sound Vol"), skin, "small"))
				.align(Align.left);
		settingsPanel.add(soundSlider).size(320, 50);
		settingsPanel.row();
		settingsPanel.add(new Label(localizer.localize("Music Vol"), skin, "small"))
				.align(Align.left);
		settingsPanel.add(musicSlider).size(320, 50);
		settingsPanel.row();
		settingsPanel.add(new Label(localizer.localize("Tilt Sensiv"), skin, "small"))
				.align(Align.left);
		settingsPanel.add(tiltSensitivitySlider).size(320, 50);
		settingsPanel.row();
		settingsPanel.add(new Label(localizer.localize("Tilt Center"), skin, "small"))
				.align(Align.left);
		settingsPanel.add(tiltCenterSlider).size(320, 50);
		settingsPanel.row();
		settingsPanel.add(new Label(localizer.localize("Tilt Calib"), skin, "small"))
				.align(Align.left);
		settingsPanel.add(calibButton).height(40);
		settingsPanel.setBackground(skin.getDrawable("default-menu-bkg"));

		settingsTable = new Table();
		settingsTable.setFillParent(true);
		settingsTable.add().height(titleTable.getPrefHeight());
		settingsTable.row();
		settingsTable.add(new Label(localizer.localize("SETTINGS"), skin)).height(60);
		settingsTable.row();
		settingsTable.add(settingsPanel);
		settingsTable.row();
		settingsTable.add().size(150, 100);

		// Leaves the screen showing the main menu with the stage as input processor.
		showMainMenu();

		if (adController != null)
			adController.setBannerVisible(false);

	}

	/**
	 * Reapplies the music volume, rebuilds the stage with title, main panel and corner buttons,
	 * and sets menuState 1, where back exits the app.
	 */
	private void showMainMenu() {

		menuMusic.setVolume(settings.getMusicVolume());

		menuState = 1;

		setViewport(stage, 800, 480, true);
		// Stage.clear() removes the previous page's actors and the root's listeners, so only this
		// page's back-key listener stays.
		stage.clear();
		stage.addActor(titleTable);
		stage.addActor(mainTable);
		stage.addActor(backTable);
		stage.addActor(moreTable);
		stage.addListener(new MainMenuBackKeyListener(this));

		Gdx.input.setInputProcessor(stage);

	}

	/**
	 * Builds a two-row grid for stages firstIndex..endIndex-1 inside a horizontal scroll pane,
	 * then shows it with the corner buttons and sets menuState 2.
	 */
	void showStageSelect() {

		StringBuilder stringBuilder;

		tapPending = false;

		Table stageTable = new Table();

		// Only the first page of stages is shown
		int firstIndex = stagesPerPage * 0;

		// With stagesPerPage 15, this covers stage indices 0 to 14.
		int endIndex = (stagesPerPage * 0) + stagesPerPage;

		stageTable.row();

		// Both values carry over between loop passes. If the first stage is not completed, no
		// branch below assigns them, so these starting values label it "1" and unlocked.
		String style = "stage-select";
		String text = "1";

		// Row i=0 takes even offsets and row i=1 odd ones. Stages 1, 3, 5… sit on top and 2, 4, 6…
		// below, so 15 stages give 8 on top and 7 below.
		for (int i = 0; i < 2; i++) {
			for (int j = firstIndex; j < endIndex; j++) {

				// Alternate the buttons between the two rows

				if ((((i % 2) == 0) && (((j - firstIndex) % 2) == 0))
						|| (((i % 2) == 1) && (((j - firstIndex) % 2) == 1))) {

					// A completed stage shows its number and best time on two lines.
					if (settings.isSceneCompleted(j)) {

						stringBuilder = new StringBuilder(String.valueOf(j + 1 - firstIndex));
						stringBuilder.append("\n");

						float totalTime = settings.getSceneTime(j);

						// Example: a time of 83.456 s gives 1 min, 23 s and 45 hundredths, shown
						// as "01:23:45"; each part is zero-padded to two digits.
						int totalMins = (int) (totalTime / 60.0f);
						int totalSecs = (int) (totalTime - totalMins * 60);
						int hundredths = (int) ((totalTime - totalMins * 60 - totalSecs) * 100.0f);

						String displayMins, displaySecs, displayCents;

						if (totalMins < 10)
							displayMins = "0" + String.valueOf(totalMins);
						else
							displayMins = String.valueOf(totalMins);

						if (totalSecs < 10)
							displaySecs = "0" + String.valueOf(totalSecs);
						else
							displaySecs = String.valueOf(totalSecs);

						if (hundredths < 10)
							displayCents = "0" + String.valueOf(hundredths);
						else
							displayCents = String.valueOf(hundredths);

						stringBuilder.append(displayMins + ':' + displaySecs + ':'
								+ displayCents);

						text = stringBuilder.toString();
						style = "stage-select";
					}

					else if (j > firstIndex) {
						if (!settings.isSceneCompleted(j - 1)) {
							text = null;
							style = "stage-lock";
						}

						else {
							text = String.valueOf(j + 1 - firstIndex);
							style = "stage-select";
						}

					}

					TextButton stageButton = new TextButton(text, skin, style);
					stageButton.addListener(new StageButtonListener(this, j, firstIndex,
							endIndex));

					stageTable.add(stageButton).size(128, 105);

					// An empty cell after each button except the last index leaves room for the
					// other row's buttons between them.
					if (j < (endIndex - 1))
						stageTable.add().size(128, 105);

				}

			}

			// After the top row, a leading empty cell shifts the bottom row one cell right, so its
			// buttons line up under the top row's gaps.
			if ((i % 2) == 0) {
				stageTable.row();
				stageTable.add().size(128, 105);
			} else
				stageTable.row();
		}

		// Empties the old pane before a new one replaces it.
		if (stageScroll != null)
			stageScroll.clear();

		stageScroll = new ScrollPane(stageTable, skin);
		// Allows horizontal scrolling only.
		stageScroll.setScrollingDisabled(false, true);
		stageScroll.setFillParent(true);

		setViewport(stage, 800, 480, true);
		tapPending = false;
		stage.clear();
		stage.addActor(stageScroll);
		stage.addActor(titleTable);
		stage.addActor(backTable);
		stage.addActor(moreTable);
		stage.addListener(new StageBackKeyListener(this));

		Gdx.input.setInputProcessor(stage);

		menuState = 2;

	}

	/**
	 * Shows the title, settings panel and corner buttons, adds the settings back-key listener and
	 * sets menuState 3, where back saves settings.
	 */
	void showSettings() {

		setViewport(stage, 800, 480, true);
		stage.clear();
		stage.addActor(titleTable);
		stage.addActor(settingsTable);
		stage.addActor(backTable);
		stage.addActor(moreTable);
		stage.addListener(new SettingsBackKeyListener(this));

		Gdx.input.setInputProcessor(stage);

		menuState = 3;

	}

	@Override
	public void onHide() {
		if (menuMusic != null)
			menuMusic.play();
	}

	@Override
	public int getExitCode() {
		return nextScreen;
	}

	/**
	 * Runs each frame before render(). It advances loading, rescales fonts and the viewport when
	 * the window size changes, tracks live tilt on the settings page, and handles a pending back
	 * request.
	 */
	@Override
	public void update(float delta) {

		if (loading) {
			loadTimer += delta;

			// Exit is reported only after more than one second, so the loading overlay stays
			// visible for about that long.
			if (loadTimer > 1.0f)
				loaded = true;
		}

		int windowWidth, windowHeight;

		windowWidth = Gdx.graphics.getWidth();
		windowHeight = Gdx.graphics.getHeight();

		// Only update scale when the window size changed
		if (((int) screenWidth != windowWidth) || ((int) screenHeight != windowHeight)) {

			screenWidth = windowWidth;
			screenHeight = windowHeight;

			scaleX = screenWidth / 800.0f;
			scaleY = screenHeight / 480.0f;

			Fonts.getInstance();
			Fonts.setFontScale(scaleX, scaleY);

			if (stage != null)
				setViewport(stage, 800, 480, true);
		}

		if (menuState == 3) {

			// Tilt is measured from the calibrated centre; readings outside -10..10 leave the
			// slider where it was.
			float tilt = (Gdx.input.getAccelerometerY() - settings.getAccelAdjust());
			if ((tilt >= -10f) && (tilt <= 10f))
				tiltCenterSlider.setValue(tilt);

		}

		if (backRequested) {

			backRequested = false;

			if (menuState == 1)
				Gdx.app.exit();

			else if (menuState == 2) {

				// Back to main menu
				showMainMenu();

			} else if (menuState == 3) {
				// Settings are saved when the user leaves the settings page with back.
				settings.save();
				showMainMenu();
			}

		}
	}

	@Override
	public void render(float delta) {

		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Projects in window pixels, so the background fills the window whatever the stage
		// viewport is.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);

		batch.begin();

		batch.draw(background, 0, 0, screenWidth, screenHeight);

		// Off the main menu, the fill region is stretched over the background behind the panels.
		if (menuState != 1)
			batch.draw(skin.getAtlas().findRegion("default-menu-fill-bkg"), 0, 0, screenWidth,
					screenHeight);

		batch.end();

		stage.act(delta);
		stage.draw();

		// Drawn after the stage so the 0.9-alpha fill covers the menu while loading.
		if (loading) {
			Color c = batch.getColor();
			batch.setColor(c.r, c.g, c.b, 0.9f);
			batch.begin();
			batch.draw(skin.getAtlas().findRegion("default-menu-fill-bkg"), 0, 0, screenWidth,
					screenHeight);
			// Restores full alpha before drawing the text, so the text and the next frame's
			// background are opaque.
			batch.setColor(c.r, c.g, c.b, 1.0f);
			Fonts.getInstance();
			Fonts.getNormalFont().draw(batch, localizer.localize("Loading..."), 10.0f * scaleX,
					screenHeight - 20.0f * scaleY);
			batch.end();
		}

	}

	@Override
	public boolean isExitRequested() {

		return loaded;

	}

	@Override
	public void dispose() {

		clickSound.dispose();
		menuMusic.stop();
		menuMusic.dispose();
		stage.dispose();
		batch.dispose();
		skin.dispose();
		background.dispose();

		clickSound = null;
		menuMusic = null;
		stage = null;
		batch = null;
		skin = null;

	}

	/**
	 * Handles keys while this screen is the input processor: Back on the main menu clears the
	 * loading flags and exits.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK)
			if (menuState == 1) {
				loaded = false;
				loading = false;
				Gdx.app.exit();
			}

		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Touch events reaching this processor are reported as handled, and nothing else is done with
	 * them.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {

		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return true;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	/**
	 * Pauses the music whatever the arguments are; onHide() plays it again.
	 */
	@Override
	public void setPaused(boolean paused, boolean skipBanner) {

		menuMusic.pause();

	}
}
