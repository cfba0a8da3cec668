/*
 * Runs one race stage of a side-scrolling bike game on libGDX and Box2D. The constructor loads the
 * skin, sounds, fonts, pause menu and touch guide, loads the Tiled map into CarPhysics terrain and
 * builds the car. Each frame, update applies pending key actions, detects resizes, handles crash,
 * finish and fall-off, sub-steps physics with touch input, then moves the smoke and the camera.
 * render draws from the camera position and scale fields that update leaves behind. Key presses
 * only set pending flags, and update consumes them at its start, so pause and exit changes happen
 * inside the frame loop.
 */
package com.alronor.motorracing.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.tiled.AtlasTmxMapLoader;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.alronor.config.AssetStore;
import com.alronor.config.Fonts;
import com.alronor.config.GameSettings;
import com.alronor.motorracing.AdController;
import com.alronor.motorracing.CarPart;
import com.alronor.motorracing.LevelConfig;
import com.alronor.motorracing.Localizer;
import com.alronor.motorracing.car.CarPhysics;

import java.util.List;

/** Main game screen — handles physics, rendering, and input. */
public final class GameScreen extends BaseScreen implements InputProcessor {
    /** Set true when the bike crashes to stop physics/input. */
    public static boolean crashed = false;
    /** Body reported by the last crash. */
    private static Body riderBody;
    
    /**
     * Shared instance from getInstance; it owns the world, the car bodies and the terrain that
     * this screen feeds and reads.
     */
    CarPhysics carPhysics;
    
	/**
	 * update replays engineSound whenever soundTimer passes 5, while fallSound and finishSound
	 * play once per crash or finish.
	 */
	private Sound engineSound,fallSound,finishSound;

	/**
	 * Seconds since the crash was handled; the respawn timeouts of 2, 5 and 7 seconds in update
	 * are measured on it.
	 */
	private float fallTime;
	
	/**
	 * Metres per screen pixel; updateScale replaces the 0.01 start value with 6/screenWidth, so
	 * the screen width spans 6 metres (800 px gives 0.0075).
	 */
	private float pixelToMeter = 0.01f;
	/**
	 * Factor from map pixels to screen pixels, stageScale times screenScaleX.
	 */
	private float worldScale;
	/**
	 * Screen pixels per metre, the inverse of pixelToMeter; render uses it to place sprites from
	 * body positions.
	 */
	private float pixelScale;
	
	private Skin skin;
	private Localizer localizer;
	private Stage stage;
	
	private BitmapFont timeFont, normalFont;

	/**
	 * hudTable holds the control guide, cleared and nulled once the first pointer starts the race;
	 * pauseTable holds the three pause buttons.
	 */
	private Table hudTable;
	private Table pauseTable;
	
	/**
	 * The camera follows cameraBody and the finish test reads it; the smoke is anchored to
	 * exhaustBody. Both are replaced on every respawn.
	 */
	private Body cameraBody,exhaustBody;
	/**
	 * cameraPos is the view's bottom-left corner in screen pixels; startPos is in metres, with
	 * default (0,3) overridden by a bikeinit layer.
	 */
	private Vector2 cameraPos,startPos;
	
	/**
	 * Screen pixels kept between the camera's left edge and the bike: 1.8 m / pixelToMeter, which
	 * is 240 px on an 800-wide screen.
	 */
	private float cameraOffset;
	
	private SpriteBatch batch;
	
	/**
	 * Recomputed from the touch state at each physics sub-step.
	 */
	private boolean leftTouch=false;
	private boolean rightTouch=false;
	private boolean paused=false;

	Texture background;
	private Texture helpTexture;

	/**
	 * Parts from CarPhysics, drawn in list order by render.
	 */
	private List<CarPart> carParts = null;

	/**
	 * screenScaleX and scaleY relate the real screen to the 800x480 design size, so 1280x720 gives
	 * 1.6 and 1.5.
	 */
	private float screenWidth,screenHeight,scaleY,screenScaleX;
	/**
	 * worldWidth is the map width in screen pixels and bounds the camera; finishX is in metres and
	 * is compared with the body's world centre.
	 */
	private float worldWidth,finishX;
	private int mapWidth;
	/**
	 * Text heights measured in updateScale after the fonts are rescaled; render places the HUD
	 * with them.
	 */
	private float digitHeight,hudOffset,stageLabelHeight;
	/**
	 * 180/π, to turn Box2D radians into the degrees that sprites and emitters take.
	 */
	private float  radToDeg=57.29578f;
	/**
	 * Becomes true when a touch first lands in the right fifth of the screen; race time and the
	 * engine start only after that.
	 */
	private boolean raceStarted;
	/**
	 * Static, like crashed; it makes the one-time crash effects in update run once per crash until
	 * resetState clears it.
	 */
	private static boolean crashHandled=false;
	public static boolean isCrashed(){
		return crashed;
	}
	/**
	 * Records a crash from outside the screen. update reads riderBody's velocity on its next
	 * unpaused call with crashed set, so the body must be non-null here.
	 */
	public static void onCrash(Body body) {
		crashed = true;
		riderBody = body;
	}
	
	/**
	 * Shows the banner while paused, and unpauses unless a race is running with no crash handled
	 * and no completion, so only a live race stays paused.
	 */
	@Override
	public void onHide() {
		if (paused) {
			setBannerVisible(true);
		}
		if (!raceStarted || crashHandled || stageCompleted) {
			setPaused(false, false);
		}
	}
	
	/**
	 * Null between loadNextStage's disposal and loadStage's reload; render checks for this.
	 */
	OrthogonalTiledMapRenderer mapRenderer;
	/**
	 * Camera velocity smoothing accumulates sums over windows a little over 0.4 seconds, then
	 * stores their averages.
	 */
	private float avgVelX;
	private float velTimer, velSumX;
	private float velSumY, avgVelY;
	/**
	 * With exitCode, read by the host through isExitRequested and getExitCode; set with code 1
	 * when back is pressed while paused.
	 */
	boolean exitRequested = false;
	/**
	 * engineVolume is clamped to 0.2..1 and multiplied by masterVolume, which is read from
	 * settings once in the constructor.
	 */
	private float engineVolume = 1.0f;
	float masterVolume = 1.0f;
	Sound clickSound;
	/**
	 * Instance id from play, used by setVolume and setPitch; stopEngine resets it to 0.
	 */
	private long enginePlayId = 0;
	private boolean engineStarted = false;
	
	/**
	 * Set at the finish when trySetSceneTime reports a record, and picks which layout the
	 * completion panel builds.
	 */
	private boolean newBestTime;
	private GameSettings settings;
	/**
	 * Seconds of simulated time, counted only after the race starts and before completion;
	 * resetState seeds it with attempts*0.05.
	 */
	private float raceTime;
	/**
	 * Rebuilt every render; the completion panel reuses the last value.
	 */
	private String timeText;
	private String stageLabel = "Stage";
	private boolean hudHidden = false;
	/**
	 * May be null; every use checks it first.
	 */
	private AdController adController;

	int exitCode;

	@Override
	public int getExitCode() {
		return exitCode;
	}

	@Override
	public boolean isExitRequested() {
		return exitRequested;
	}
	
	/**
	 * Order matters: assets load synchronously, fonts are fetched before updateScale measures text
	 * with them, the menus are built, resetState restores pause and input state, and then the
	 * physics scales, the stage and the car are set up before the smoke reads its emitters.
	 */
	public GameScreen(AdController adController) {
		this.adController = adController;
		// The banner stays visible until the race starts.
		setBannerVisible(true);
		stage = new Stage();
		setViewport(stage, 800, 480, true);
		
		//load skin and assets
		AssetStore.getInstance().load(LevelConfig.skinPath, Skin.class);
		AssetStore.getInstance().load(LevelConfig.packPath, TextureAtlas.class);
		// Blocks until the skin and atlas are loaded, so the get calls below succeed.
		AssetStore.getInstance().finishLoading();
		skin = AssetStore.getInstance().get(LevelConfig.skinPath);
		
		// Linear filtering smooths the scaled font glyphs, while the pause fill keeps nearest
		// filtering.
		skin.getFont("default-font").getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		skin.getFont("normal-font").getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		skin.getAtlas().findRegion("default-pause-fill").getTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
		attempts = 0;
		// The screen handles keys itself, and catching back lets keyDown see the Android back key.
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchBackKey(true);
		
		//localizer
		localizer = Localizer.getInstance();
		
		//audio prepares
		engineSound = Gdx.audio.newSound(Gdx.files.internal("data/audio/race/enginerun.ogg"));
		clickSound = Gdx.audio.newSound(Gdx.files.internal("data/audio/ui/click.ogg"));
		fallSound = Gdx.audio.newSound(Gdx.files.internal("data/audio/ui/fall.ogg"));
		finishSound = Gdx.audio.newSound(Gdx.files.internal("data/audio/ui/finish.ogg"));
		settings = GameSettings.getInstance();
		masterVolume = settings.getSoundVolume();
		
		//font prepares
		normalFont = Fonts.getInstance().getNormalFont();
		timeFont = Fonts.getInstance().getTimeFont();
		
		//screen prepares
		screenWidth = Gdx.graphics.getWidth();
		// Cached so that update can detect size changes by polling; updateScale, run next, needs
		// the fonts already fetched.
		screenHeight = Gdx.graphics.getHeight();
		
		//update pixel/meter scale
		updateScale();
		
		//generate menu
		// Buttons
		final TextButton btnContinue = new TextButton(localizer.localize("CONTINUE"), skin);
		btnContinue.addListener(new StartRaceListener(this, btnContinue));

		final TextButton btnReset = new TextButton(localizer.localize("RESTART"), skin);
		btnReset.addListener(new ConditionalStartListener(this, btnReset));

		final TextButton btnMenu = new TextButton(localizer.localize("BACK TO MENU"), skin);
		btnMenu.addListener(new ContinueListener(this,btnMenu));

		Table pauseButtons = new Table();
		pauseButtons.setFillParent(false);
		
		// Sizes are in 800x480 design units.
		pauseButtons.add(btnContinue).size(340,60);
		pauseButtons.row();
		pauseButtons.add(btnReset).size(340,60);
		pauseButtons.row();
		pauseButtons.add(btnMenu).size(340,60);
		pauseButtons.row();
		pauseButtons.setBackground(skin.getDrawable("default-menu-bkg"));
		
		
		// Fills the stage and centres the button block; showPauseMenu swaps it in.
		pauseTable = new Table();
		pauseTable.setFillParent(true);
		pauseTable.add(pauseButtons);
		
		//pause menu
		
		showPauseMenu();

		//hint map
		helpTexture = new Texture("data/howto.png");
		// Linear filtering, because render draws it scaled to a square that fits the screen.
		helpTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		//controls
		final TextButton btnFront = new TextButton(localizer.localize("FRONT"), skin, "guide");
		final TextButton btnRear = new TextButton(localizer.localize("REAR"), skin, "guide");
		final TextButton btnBrake = new TextButton(localizer.localize("BRAKE"), skin, "guide");
		
		// The label is split over three lines to fit the 160-unit-wide button.
		final TextButton btnRun = new TextButton(localizer.localize("HOLD")+"\n"+localizer.localize("TO")+"\n"+localizer.localize("RUN"), skin, "guide");
		Table leftGuide = new Table();
		// Three 160-unit rows fill the 480-unit design height.
		leftGuide.add(btnFront).width(160f).height(160f).align(Align.left);
		leftGuide.row();
		leftGuide.add(btnBrake).width(160f).height(160f).align(Align.left);
		leftGuide.row();
		leftGuide.add(btnRear).width(160f).height(160f).align(Align.left);

		
		Table rightGuide = new Table();
		// With an ad controller, an empty 160-unit cell above shrinks the run button to 320;
		// without one it spans the full 480.
		if (adController!=null) {
			rightGuide.add().height(160f);
			rightGuide.row();
			rightGuide.add(btnRun).width(160f).height(320f).right();
		} else {
			rightGuide.add(btnRun).width(160f).height(480f).right();
		}
		hudTable = new Table();
		hudTable.setFillParent(true);
		hudTable.add(leftGuide);
		// The 480 spacer plus two 160 columns makes up the 800 design width.
		hudTable.add().width(480f);
		hudTable.add(rightGuide).bottom().right();
		// Replaces the pause menu with the guide as the stage content.
		showHud();
		
		cameraPos = new Vector2(0,0);
		batch = new SpriteBatch();

		startPos = new Vector2(0,3);
		
		// Runs before the car exists; its setPaused call shows the HUD and makes this screen the
		// input processor.
		resetState();
		
        carPhysics = CarPhysics.getInstance();
        // Gravity is 8 m/s² downward.
        carPhysics.getWorld().setGravity(new Vector2(0, -8));
        // Passes the scales that updateScale just computed.
        carPhysics.setScales(pixelToMeter, cameraOffset);
        carPhysics.resetMinSpeed();
		loadStage();
        

        // The first build passes true, while respawnBike passes false.
        cameraBody = carPhysics.createCar(true, startPos.x, startPos.y);
        exhaustBody = carPhysics.getExhaustBody();
        carParts = carPhysics.getParts();
        
        // Particle images are resolved from the data directory.
        smokeEffect = new ParticleEffect();
        smokeEffect.load(Gdx.files.internal("data/smokeEffect"), Gdx.files.internal("data"));
        
        // Per emitter, the authored xScale high/low max and velocity high/low max. update
        // multiplies these base values afresh each time, so the scaling never compounds.
        emitterBaseValues = new float[smokeEffect.getEmitters().size][4];
        for (int i = 0; i < smokeEffect.getEmitters().size; i++)
        {
            emitterBaseValues[i][0] = smokeEffect.getEmitters().get(i).getXScale().getHighMax();
            emitterBaseValues[i][1] = smokeEffect.getEmitters().get(i).getXScale().getLowMax();
            emitterBaseValues[i][2] = smokeEffect.getEmitters().get(i).getVelocity().getHighMax();
            emitterBaseValues[i][3] = smokeEffect.getEmitters().get(i).getVelocity().getLowMax();
        }
		
	}
	
	/**
	 * Switches the stage to the pause menu with its key listener.
	 */
	private void showPauseMenu() {
		setViewport(stage, 800, 480, true);
		stage.clear();
		stage.addActor(pauseTable);
        stage.addListener(new KeyListener(this));
	}
	
	/**
	 * Switches the stage to the control guide.
	 */
	private void showHud() {
		setViewport(stage, 800, 480, false);
		stage.clear();
		stage.addActor(hudTable);
	}

	/**
	 * Example at 1280x720 on level 3: pixelToMeter 0.0046875, cameraOffset 384, screenScaleX 1.6,
	 * scaleY 1.5, worldScale 1.6, pixelScale about 213.3.
	 */
	private void updateScale() {
		// Update world-to-screen scale
		pixelToMeter = 6/screenWidth;
		cameraOffset = 1.8f/pixelToMeter;
		screenScaleX = screenWidth / 800;		
		scaleY = screenHeight/480f;
		updateStageLayout();
		// Must follow updateStageLayout, since stageScale depends on the level number.
		worldScale = stageScale*screenScaleX;

		pixelScale = 1/pixelToMeter;
		
		Fonts.getInstance().setFontScale(screenScaleX, scaleY);
		digitHeight = new GlyphLayout(normalFont, "10").height;
		// The height of the time line plus a gap of 5*scaleY*0.75, so the attempt counter sits
		// below the timer.
		hudOffset = new GlyphLayout(timeFont, "10").height+5*scaleY*0.75f;
		stageLabelHeight = new GlyphLayout(normalFont, stageLabel).height;
	}

	/**
	 * Needs carPhysics set and old terrain cleared. Example: 100 tiles of 32 px give mapWidth
	 * 3200; at 800 px wide on level 1, worldWidth is 3200 and the default finishX is 3000*0.0075 =
	 * 22.5 m.
	 */
	final void loadStage() {
		updateStageLayout();
		// Recomputed because the level may have changed since updateScale last ran.
		worldScale = stageScale * screenScaleX;
		stageLabel = localizer.localize("Stage ") + String.valueOf(LevelConfig.getLevelNumber());
		AssetStore.getInstance().load(LevelConfig.sceneBackgroundPath, Texture.class);
		AssetStore.getInstance().finishLoading();
		background = AssetStore.getInstance().get(LevelConfig.sceneBackgroundPath, Texture.class);
		background.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		// A new map on each call; loadNextStage and dispose free it.
		TiledMap map = new AtlasTmxMapLoader().load(LevelConfig.sceneMapPath);
		MapProperties prop = map.getProperties();

		int wPixels = prop.get("width", Integer.class);
		wPixels = wPixels * prop.get("tilewidth", Integer.class);
		// Unit scale 1 keeps the renderer in map pixels; render applies worldScale through the
		// projection matrix.
		this.mapRenderer = new OrthogonalTiledMapRenderer(map, 1f);
		this.mapWidth = wPixels;
		worldWidth = worldScale * mapWidth;
		// Default finish 200 map pixels before this map's right edge; a finishpoint layer
		// overrides it.
		finishX = (mapWidth - 200) * worldScale * pixelToMeter;

        // Every object in these three layers must be a polygon object, or the cast throws.
        for (int i = 0; i < map.getLayers().getCount(); i++) {
            MapLayer layer = map.getLayers().get(i);
            if ("groundbody".equals(layer.getName())) {
            	for (int j = 0; j < layer.getObjects().getCount(); j++) {
            		PolygonMapObject obj = (PolygonMapObject) layer.getObjects().get(j);
                    createGroundBody(obj);
            	}
            }
            // With several objects, the last one sets the start, and the same holds for the finish
            // point.
            if ("bikeinit".equals(layer.getName())) {
            	for (int j = 0; j < layer.getObjects().getCount(); j++) {
            		PolygonMapObject obj = (PolygonMapObject) layer.getObjects().get(j);
            		// A local that shadows the field; it turns map pixels into metres.
            		float pixelScale = pixelToMeter*worldScale;
            		startPos.x=obj.getPolygon().getX()*pixelScale;
            		startPos.y=obj.getPolygon().getY()*pixelScale;
            	}
            }
            if ("finishpoint".equals(layer.getName())) {
            	for (int j = 0; j < layer.getObjects().getCount(); j++) {
            		PolygonMapObject obj = (PolygonMapObject) layer.getObjects().get(j);
            		finishX=obj.getPolygon().getX()*worldScale*pixelToMeter;
            	}
            }
        }
	}

	/**
	 * Level 5 or below uses scale 1, background layer 0 and foreground layer 1. Levels 6 to 9 use
	 * 2.4, background 0-3 and foreground 4-5. Level 10 and up use 3.2 with the same layers, so
	 * level 7 at 800 px gives worldScale 2.4.
	 */
	private void updateStageLayout() {
		int levelNumber = LevelConfig.getLevelNumber();
		if (levelNumber<=5) {
			stageScale = 1f;
			bgLayerIndices = new int[]{0};
			fgLayerIndices = new int[]{1};
		} else if (levelNumber>5 && levelNumber<10) {
			stageScale = 2.4f;
			bgLayerIndices = new int[]{0,1,2,3};
			fgLayerIndices = new int[]{4,5};
		} else {
			stageScale = 3.2f;
			bgLayerIndices = new int[]{0,1,2,3};
			fgLayerIndices = new int[]{4,5};
		} 

	}

	/**
	 * Converts the polygon's origin and its origin-relative vertices from map pixels to metres.
	 * Example: vertex (100,50) at worldScale 1 and pixelToMeter 0.0075 becomes (0.75,0.375).
	 */
	private void createGroundBody(PolygonMapObject obj) {
		float pixelScale = pixelToMeter*worldScale;
		float x=obj.getPolygon().getX()*pixelScale;
		float y=obj.getPolygon().getY()*pixelScale;
		float[] vertices=obj.getPolygon().getVertices();

        // The vertex array holds flat x,y pairs, so it yields half as many points.
        Vector2[] worldCoords = new Vector2[vertices.length / 2];
        for(int i = 0; i < worldCoords.length; i++) {
            float vx = vertices[i*2] * pixelScale;
            float vy = vertices[i*2+1] * pixelScale;
            worldCoords[i] = new Vector2(vx, vy);
        }
        carPhysics.addTerrain(x, y, worldCoords);
        
	}

	/**
	 * Kept in 0.2..0.7; it drives engine pitch and also the smoke's size and opacity.
	 */
	private float enginePitch=0.5f;
	/**
	 * Crash count shown in the HUD; each attempt adds 0.05 s to the starting race time, so 4
	 * attempts start the clock at 0.2.
	 */
	int attempts = 0;
	/**
	 * Limits engine sound updates to one per 0.1 s of simulated time.
	 */
	private float volumeTimer;
	private boolean soundDirty;
	private float soundTimer;
	private ParticleEffect smokeEffect;
	
	/**
	 * Clears the completion flag before unpausing, because setPaused ignores calls while
	 * stageCompleted is true.
	 */
	private void resetState() {
		avgVelX = 0;
		velTimer = 0;
		velSumX = 0;
		velSumY = 0;
		avgVelY = 0;

		crashed = false;
		crashHandled = false;
		setStageComplete(false);
				
		newBestTime = false;
		fallTime = 0;
		exitRequested = false;
		raceStarted = false;
		setPaused(false, false);
		raceTime = attempts*0.05f;
		crashFast = false;
	}
	
	/**
	 * Keeps the loaded stage and rebuilds the car at startPos; the smoke is reset so no old
	 * particles remain.
	 */
	final void respawnBike() {
		resetState();
		cameraBody = carPhysics.createCar(false, startPos.x, startPos.y);
		exhaustBody = carPhysics.getExhaustBody();
		smokeEffect.reset();
	}

	/**
	 * The background is unloaded before nextScene changes sceneBackgroundPath, and terrain is
	 * cleared before loadStage adds the new ground.
	 */
	final void loadNextStage() {
		stopEngine();
		attempts = 0;
		if (mapRenderer!=null) {
			mapRenderer.getMap().dispose();
			mapRenderer.dispose();
			mapRenderer = null;
		}
		AssetStore.getInstance().unload(LevelConfig.sceneBackgroundPath);
		carPhysics.clearTerrain();
		LevelConfig.nextScene();
		if (background!=null) {
			background.dispose();
			background = null;
		}
		loadStage();
		respawnBike();
	}

	/** Longest physics sub-step. */
	private static final float STEP = 1.0f/60.0f;

	/**
	 * Static and shared with onHide and setPaused, which skip pause changes while it is set.
	 */
	private static boolean stageCompleted;

	/**
	 * Built by setStageComplete(true); disposed when completion is cleared or the screen is
	 * disposed.
	 */
	private Stage completeStage;

	/**
	 * Set by keyDown and consumed at the start of update, as is backPending.
	 */
	boolean pauseTogglePending;

	boolean backPending;

	/**
	 * updateStageLayout replaces both layer index arrays per level.
	 */
	private int[] bgLayerIndices = new int[]{0};

	private int[] fgLayerIndices = new int[]{1};

	private float stageScale = 1.0f;

	/**
	 * Left empty; update polls the screen size each frame instead.
	 */
	@Override
	public void resize(int width, int height) { 

	}
	private float[][] emitterBaseValues;
	/**
	 * Set when a crash is handled and cleared on a later frame, where the interstitial is
	 * requested if an ad controller exists.
	 */
	boolean crashNotified =false;
	/**
	 * Set when the rider exceeds 4 m/s at the crash; it slows simulation to a third until
	 * resetState.
	 */
	private boolean crashFast;
	
	/**
	 * Steps in order: pending keys, resize, engine sound, crash, finish or fall state, sub-stepped
	 * physics with input, smoke, then camera. While paused, it only stops the engine.
	 */
	@Override
	public void update(float delta) {
		//check pending resume or menu after pause/back input
		if (pauseTogglePending) {
			setPaused(!paused, false);
			pauseTogglePending=false;
		}
		// Back while paused requests exit with code 1; otherwise back pauses.
		if (backPending) {
			if (paused) {
				exitRequested=true;
				exitCode = 1;
			} else {
				setPaused(true, false);
			}
			backPending=false;
		}
		
		//check resize screen 
		int w = Gdx.graphics.getWidth();
		int h = Gdx.graphics.getHeight();

		// The screen fields are floats, so they are truncated before being compared with the
		// integer size.
		if ((int) screenWidth != w || (int) screenHeight != h) {
			screenWidth = w;
			screenHeight = h;
			updateScale();
      		worldWidth = worldScale * mapWidth;
			carPhysics.resizeParts(pixelToMeter, cameraOffset);
	        // Resets the smoke to base values times screenScaleX; the per-frame loop below then
	        // rescales by pitch.
	        for (int i = 0; i < smokeEffect.getEmitters().size; i++)
	        {
	        	smokeEffect.getEmitters().get(i).getXScale().setHigh(emitterBaseValues[i][0]*screenScaleX);
	        	smokeEffect.getEmitters().get(i).getXScale().setLow(emitterBaseValues[i][1]*screenScaleX);
	        	smokeEffect.getEmitters().get(i).getVelocity().setHigh(emitterBaseValues[i][2]*screenScaleX);
	        	smokeEffect.getEmitters().get(i).getVelocity().setLow(emitterBaseValues[i][3]*screenScaleX);
	        }
	        if (!hudHidden) {
	        	setViewport(stage, 800, 480, false);
	        }
			
			if (paused) {
				setViewport(stage, 800, 480, true);
			} else if (!hudHidden) {
				setViewport(stage, 800, 480, false);				
			}
			// The completion panel also gets a fresh viewport.
			if (stageCompleted && completeStage!=null) {
				setViewport(completeStage, 800, 480, true);
			}
		}
		
		if (!paused) {
			// Starts the engine sound once the race is running, with no crash and no completion.
			if (raceStarted && !engineStarted && !crashed && !stageCompleted) {
				engineSound.stop();
				engineStarted = true;
				soundTimer = 0;
				enginePlayId = engineSound.play(masterVolume * engineVolume, this.enginePitch, 0f);
			}
	        if (engineStarted) {
	        	// The timer grows with pitch, so at 0.5 it passes 5 after 10 s and at 0.7 after
	        	// about 7.1 s; clearing engineStarted makes the next frame stop and replay the
	        	// sound.
	        	soundTimer = soundTimer + enginePitch*delta ;
	        	if (soundTimer > 5f) {
	        		engineStarted = false;
	        	}
	        }
			if ( crashed) {
			    fallTime += delta;
		        if (engineStarted) {
		    		stopEngine();
		        }
				// The first unpaused frame after a crash: joints reset, the car coasts, the fall
				// sound plays and an attempt is counted.
				if (!crashHandled) {
					carPhysics.resetJoints();
					carPhysics.setCoasting();
					fallSound.play(masterVolume);
					
					Vector2 vel = riderBody.getLinearVelocity();
					double speed = Math.hypot(vel.x, vel.y);
					if (speed>4.0) {
						crashFast = true;
					}
					// scl changes vel in place, so a velocity of (1,-0.5) is applied as (10,-5).
					riderBody.setLinearVelocity(vel.scl(10f));
					crashHandled = true;
					if (!stageCompleted) attempts = attempts+1;
					fallTime = 0;
					crashNotified=true;
					setBannerVisible(true);
				} else if (!stageCompleted) {
					Vector2 vel = riderBody.getLinearVelocity();
					// Manhattan speed, compared with a near-zero threshold.
					float speed = Math.abs(vel.x)+Math.abs(vel.y);					
					//restart state conditions
					if (speed < 0.001 && fallTime>5 || fallTime>7f || cameraBody.getWorldCenter().y<0f && fallTime>2f) { 
						respawnBike();
					} else if (fallTime>=0) {
						if (crashNotified) {
							crashNotified = false;
							if (adController!=null) {
								adController.showInterstitial();
							}
						}
					}
				}
			} else if (cameraBody.getWorldCenter().x>=finishX) {
				if (!stageCompleted ) {
					setBannerVisible(true);
					// newBestTime must be set before setStageComplete builds the panel that reads
					// it.
					if (settings.trySetSceneTime(LevelConfig.getCurrentScene(), raceTime)) {
						newBestTime = true;
					}
					
					setStageComplete(true);
					fallTime = 0;
					finishSound.play(masterVolume);
				}
			} else if (cameraBody.getWorldCenter().y<-5f) {
					if (!stageCompleted) { 
					attempts++;
					respawnBike();
				}
			} 

			if (crashFast) {
				delta/=3f;
			}
		    // at least a 5 ms step, split into at most four sub-steps
			float elapsed = 0;
			// Example: delta 0.05 gives two 1/60 steps, then a third that absorbs the leftover
			// under 5 ms; delta 0.02 gives one 0.02 step. At most four sub-steps run, so at most
			// 4/60 s is simulated per frame and any rest is dropped.
			float remaining = delta > 0.005f ? delta : 0.005f;

			for (int i = 0; remaining > 0 && i < 4; i++) {
		        float step = Math.min(remaining, STEP);
		        remaining -= step;
			    if (remaining < 0.005f) {
			        step += remaining;
			        remaining = 0;
			    }
				// Input and engine audio change only while not crashed, but the world keeps
				// stepping.
				if (!crashed) {
					carPhysics.steerFromAccelerometer(settings);
					rightTouch = false;
					leftTouch = false;
					int brakeMode=0;
	
					// Pointer 0: the right fifth is throttle, and the first such touch starts the
					// race, hides the banner and frees the guide and help image. In the left
					// fifth, y counted from the top picks a brake mode: top third 1, bottom third
					// 3, otherwise 2.
					if (Gdx.input.isTouched(0)) {
	
						if (Gdx.input.getX(0) >= 4 * screenWidth / 5) {
							rightTouch = true;
							if (!raceStarted) {
								raceStarted = true;
								setBannerVisible(false);
								if (!hudHidden) {
									hudHidden = true;
									if (hudTable!=null) {
										hudTable.clear();
										hudTable = null;
									}
									if (helpTexture != null) {
										helpTexture.dispose();
										helpTexture = null;
									}
								}
							}
						} else if (Gdx.input.getX(0) < 1 * screenWidth / 5) {
							leftTouch = true;
							brakeMode = Gdx.input.getY(0)<screenHeight/3 ? 1 : Gdx.input.getY(0)>2*screenHeight/3 ? 3 : 2;
							
						}
					}
	
					// Pointer 1 uses the same zones; when it starts the race it only sets the two
					// flags.
					if (Gdx.input.isTouched(1)) {
						if (Gdx.input.getX(1) >= Gdx.graphics.getWidth() * 4 / 5) {
							rightTouch = true;
							if (!raceStarted) {
								raceStarted = true;
								hudHidden = true;
							}
						} else if (Gdx.input.getX(1) < Gdx.graphics.getWidth() * 1 / 5) {
							leftTouch = true;
							brakeMode = Gdx.input.getY(1)<screenHeight/3 ? 1 : Gdx.input.getY(1)>2*screenHeight/3 ? 3 : 2;
						}
					}
	
					// The left side wins when both sides are touched. Volume and pitch fall by
					// step each sub-step, so pitch drops from 0.7 to 0.2 in 0.5 s.
					if (leftTouch && !stageCompleted) {
						if (engineVolume > 0.2) {
							engineVolume -= step;
							if (engineVolume < 0.2) {
								engineVolume = 0.2f;
							}
							if (engineVolume > 1) {
								engineVolume = 1;
							}
							soundDirty = true;
						}
                        if (enginePitch > 0.2f) {
                            enginePitch -= step;
                            if (enginePitch < 0.2f) {
                                enginePitch = 0.2f;
                            }
                            if (enginePitch > 0.7f) {
                            	enginePitch = 0.7f;
                            }
                            soundDirty = true;
                        }
						// Each branch skips its physics call when getState() already returns the
						// value it compares with.
						if (carPhysics.getState() != 2) {
                            carPhysics.setBrakeMode(brakeMode);
							rightTouch = false;
						}
					} else if (rightTouch && !stageCompleted) {
						if (engineVolume < 1) {
							engineVolume += step;
							if (engineVolume < 0.2) {
								engineVolume = 0.2f;
							}
							if (engineVolume > 1) {
								engineVolume = 1;
							}
							soundDirty = true;
						}
                        if (enginePitch < 0.7) {
                            enginePitch += step / 4;
                            if (enginePitch < 0.2) {
                                enginePitch = 0.2f;
                            }
                            if (enginePitch > 0.7) {
                            	enginePitch = 0.7f;
                            }
                            soundDirty = true;
                        }
						if (carPhysics.getState() != 1) {
							carPhysics.accelerate(step);
						}
					} else {
						if (engineVolume > 0.2) {
							engineVolume -= step;
							if (engineVolume < 0.2) {
								engineVolume = 0.2f;
							}
							if (engineVolume > 1) {
								engineVolume = 1;
							}
							soundDirty = true;
						}
                        if (enginePitch > 0.2f) {
                            enginePitch -= step / 4;
                            if (enginePitch < 0.2f) {
                                enginePitch = 0.2f;
                            }
                            if (enginePitch > 0.7f) {
                            	enginePitch = 0.7f;
                            }
                            soundDirty = true;
                        }
						if (carPhysics.getState() != 3) {
							carPhysics.setCoasting();
						}
					}
					volumeTimer += step;
					if (soundDirty && volumeTimer > 0.1f) {
						engineSound.setVolume(enginePlayId, masterVolume*engineVolume);
						engineSound.setPitch(enginePlayId, enginePitch);
						volumeTimer = 0;
						soundDirty = false;
					}
				}
				// The world steps even after a crash, so the fall plays out.
				carPhysics.stepWorld(step);
			    if (!stageCompleted && raceStarted) {
					raceTime += step;
				}
				// Total simulated time this frame, so a crashFast frame advances smoke and camera
				// by a third of delta.
				elapsed = step + elapsed;
			}
			Vector2 position = exhaustBody.getWorldCenter().scl(1f / pixelToMeter);
			smokeEffect.setPosition(position.x, position.y);

			// After a crash, pitch drains by the frame's simulated time down to 0.2, and then the
			// smoke finishes without new particles.
			if (crashHandled) {
                enginePitch -= elapsed;
                if (enginePitch <= 0.2f) {
                     enginePitch = 0.2f;
                    smokeEffect.allowCompletion();

                }
			}
			// velAngle is the velocity direction in radians, taking its sign from vel.y: (0,-3)
			// gives -π/2.
			double bikeAngle = exhaustBody.getAngle();
			Vector2 vel = exhaustBody.getLinearVelocity();
			double speed = Math.hypot(vel.x, vel.y);
			double velAngle=0;
			if (speed!=0) {
				if (vel.y>0) {
				  velAngle = Math.acos(vel.x/speed);
				} else {
					velAngle = -Math.acos(vel.x/speed);					
				}
			}
			// forwardSpeed is the speed along the bike's facing, in pixels; subtracting it from the
			// emitter velocity keeps smoke trailing behind a moving bike.
			float forwardSpeed = (float)((speed*Math.cos(bikeAngle-velAngle))/pixelToMeter);


			// Dividing by 0.7 means that at full pitch the smoke equals the base values times
			// screenScaleX; opacity spans pitch/3 to pitch/2, which is 0.233 to 0.35 at 0.7.
			for (int i = 0; i < smokeEffect.getEmitters().size; i++) {
				float smokeScale = (enginePitch*screenScaleX);
 				float maxScaleHigh = (emitterBaseValues[i][0]*smokeScale);
 				smokeEffect.getEmitters().get(i).getXScale().setHigh(maxScaleHigh/0.7f);
 				smokeEffect.getEmitters().get(i).getXScale().setLow((emitterBaseValues[i][1]*smokeScale)/0.7f);
 				

 				float vMax = (emitterBaseValues[i][2]*smokeScale)/0.7f - forwardSpeed; 
 				smokeEffect.getEmitters().get(i).getVelocity().setHigh(vMax);

				float vMin = (emitterBaseValues[i][3]*smokeScale)/0.7f - forwardSpeed;
				smokeEffect.getEmitters().get(i).getVelocity().setLow(vMin);
				
 				smokeEffect.getEmitters().get(i).getTransparency().setLow(enginePitch/3f);
 				smokeEffect.getEmitters().get(i).getTransparency().setHigh(enginePitch/2f);
			}
			
			// Smoke is emitted backward, 180° ± 20° from the bike's facing, so a 10° tilt gives
			// 170° to 210°.
			float angle = radToDeg*exhaustBody.getAngle();
			for (int i = 0; i < smokeEffect.getEmitters().size; i++) {
				smokeEffect.getEmitters().get(i).getAngle().setLow(180+angle-20f,180+angle+20f);
 				smokeEffect.getEmitters().get(i).getAngle().setHigh(180+angle-20f,180+angle+20f);
			}
			smokeEffect.update(elapsed);
			

			Vector2 cameraVel = cameraBody.getLinearVelocity();
			Vector2 bikePos = cameraBody.getWorldCenter().scl(1f / pixelToMeter);
			
			//velocity smoothing
			velTimer+= elapsed;
			velSumX+=cameraVel.x*elapsed;
			velSumY+=cameraVel.y*elapsed;
			if (velTimer>0.4f) {
				avgVelX = velSumX/velTimer;
				avgVelY = velSumY/velTimer;				
				velTimer = 0;
				velSumX=0;
				velSumY=0;
			}
			
			//treat near-zero velocity as standing still
			if (Math.abs(cameraVel.x)<=0.05f) {
				avgVelX = 0;
			}
			if (Math.abs(cameraVel.y)<=0.05f) {
				avgVelY = 0;
			}
			// The camera drifts by the smoothed velocity, converted from metres to pixels, and is
			// then clamped around the bike.
			cameraPos.x += avgVelX * elapsed / pixelToMeter;
			cameraPos.y += avgVelY * elapsed / pixelToMeter;
			
			// deltaX update of camera x
			if (cameraPos.x > bikePos.x - cameraOffset) {
				cameraPos.x = bikePos.x - cameraOffset;
			} else if (bikePos.x > cameraPos.x +  screenWidth/2f - cameraOffset/3f) {
				cameraPos.x = bikePos.x - screenWidth/2f + cameraOffset/3f;
			}
			// deltaY of camera y 
			if (cameraPos.y > bikePos.y - screenHeight/3f) {
				cameraPos.y = bikePos.y - screenHeight/3;
			} else if (cameraPos.y < bikePos.y - 2*screenHeight/3f) {
				cameraPos.y = bikePos.y - 2*screenHeight/3;
			}
			//limiting cameraX/Y out of left/right/bottom of map
			if (cameraPos.x <= 0) {
				cameraPos.x = 0.1f;
			} else if (cameraPos.x > worldWidth - screenWidth) {
				cameraPos.x = worldWidth - screenWidth;
			}
			if (cameraPos.y <=0 ) {
				cameraPos.y = 0.1f;
			} 
			
		} else {
			if (engineStarted) {
		        stopEngine();
			}
		}
	}

	/**
	 * Clearing engineStarted lets update replay the engine once the race runs again.
	 */
	final void stopEngine() {
		engineSound.stop();
		engineStarted = false;
		enginePlayId = 0;
	}
	
	/**
	 * Draws back to front: the backdrop, the background map layers, car parts and smoke, the
	 * foreground layers, the HUD text, the guide and help image, the completion panel, and then
	 * the pause overlay.
	 */
	@Override
	public void render(float delta) {
		//reset canvas
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		//background
		batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
		batch.begin();
		batch.draw(background, 0, 0, screenWidth, screenHeight);
		batch.end();

		// camera & viewport position
		batch.getProjectionMatrix().setToOrtho2D(cameraPos.x, cameraPos.y, screenWidth, screenHeight);
		//draw background map layers
		if (mapRenderer != null) {
			mapRenderer.getBatch().getProjectionMatrix().setToOrtho2D(cameraPos.x, cameraPos.y, screenWidth, screenHeight);
			// Scaling the projection by worldScale lets map-pixel geometry land in screen pixels;
			// view bounds are in map pixels, so camera x 1600 at worldScale 2.4 becomes 666.7.
			mapRenderer.getBatch().getProjectionMatrix().scale(worldScale, worldScale, 1f);
			mapRenderer.getViewBounds().set(cameraPos.x/worldScale, cameraPos.y/worldScale, screenWidth/worldScale, screenHeight/worldScale);
			mapRenderer.render(bgLayerIndices);
		}

		//draw car parts
		batch.begin();
		for (int i=0; i<carParts.size(); i++) {
			Body b = carParts.get(i).getBody();
			Vector2 origin = carParts.get(i).getOrigin();
			if (carParts.get(i).isSpriteReady()) {
				Sprite s = carParts.get(i).getSprite();
				// Origin is in pixels and converted to metres, on a copy, to find the sprite's
				// corner.
				Vector2 p = b.getPosition().sub(origin.cpy().scl(1f/pixelScale));
				// Example at pixelScale 133.3: a body at (2,1) with origin (20,10) gives p =
				// (1.85,0.925), so the sprite corner is at (246.7,123.3).
				s.setPosition(pixelScale*p.x, pixelScale*p.y);
				s.setOrigin(origin.x, origin.y);
				s.setRotation(radToDeg*b.getAngle());
				s.draw(batch);
			}
		}
		
		if (raceStarted) {
			smokeEffect.draw(batch);
		}
		batch.end();
		
		//draw foreground map layers
		if (mapRenderer != null) {
			mapRenderer.render(fgLayerIndices);
		}
		
		timeText = formatTime(raceTime);

		//draw labels
		batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
		batch.begin();
		// A square death icon 1.5 digit heights wide sits under the timer, with the attempt count
		// to its right.
		batch.draw(skin.getAtlas().findRegion("dead"), 5*screenScaleX, screenHeight-digitHeight*1.5f-hudOffset , digitHeight*1.5f, digitHeight*1.5f);
		normalFont.draw(batch, String.valueOf(attempts), 5*screenScaleX+digitHeight*1.5f, screenHeight-0.25f*digitHeight-hudOffset);
		timeFont.draw(batch, timeText, 5*screenScaleX, screenHeight-5*scaleY);
		// The stage label sits at the bottom left.
		normalFont.draw(batch, stageLabel, 5*screenScaleX, stageLabelHeight+5*screenScaleX);
		batch.end();
		
		//controls guide until the race starts
		if (!hudHidden){
			stage.act(delta);
			stage.draw();
			//draw how to visual guide
			if (!paused && helpTexture!=null) {
				Color oldColor = batch.getColor();
			    batch.setColor(oldColor.r, oldColor.g, oldColor.b, 0.8f);
				// The help image is a square of side min(3/5 width, height), centred in the middle
				// three fifths; at 800x480 it is 480 px at x=160.
				float imageSize = (3f*screenWidth/5f < screenHeight)? 3f*screenWidth/5f : screenHeight;
				batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
				batch.begin();
				batch.draw(helpTexture, screenWidth/5+(3f*screenWidth/5f-imageSize)/2f, (screenHeight-imageSize)/2f, imageSize, imageSize);
				batch.end();
				batch.setColor(oldColor);
			}
		}		

        if (stageCompleted && completeStage!=null) {
			completeStage.act(delta);
			completeStage.draw();
		}

		//pause menu last over complete screen
		if (paused) {
			batch.begin();
			batch.draw(skin.getAtlas().findRegion("default-pause-fill"), 0, 0, screenWidth, screenHeight);
			batch.end();
			stage.act(delta);
			stage.draw();
		}
	}
	
	/**
	 * Sounds are stopped before they are disposed; the physics terrain, map, completion stage and
	 * smoke are freed as well.
	 */
	@Override
	public void dispose() {
		AssetStore.getInstance().unload(LevelConfig.packPath);
		AssetStore.getInstance().unload(LevelConfig.sceneBackgroundPath);
		AssetStore.getInstance().unload(LevelConfig.skinPath);
		stage.dispose();
		skin.dispose();
		engineSound.stop();
		fallSound.stop();
		finishSound.stop();
		batch.dispose();
		if (background!=null) {
			background.dispose();
			background = null;
		}
		engineSound.dispose();
		clickSound.dispose();
		fallSound.dispose();
		finishSound.dispose();
		if (helpTexture!=null) {
			helpTexture.dispose();
		}
		carPhysics.clearTerrain();
		carPhysics.dispose();
		if (mapRenderer!=null) {
			mapRenderer.getMap().dispose();
			mapRenderer.dispose();
			mapRenderer = null;
		}
		if (completeStage!=null) {
			completeStage.dispose();
			completeStage = null;
		}
		smokeEffect.dispose();
	}

	/**
	 * Formats as mm:ss:hh with two-digit padding, so 75.456 gives min 1, sec 15, hundredths 45 and
	 * "01:15:45".
	 */
	private static String formatTime(float time) {
		int min = (int) (time/60f);
		int sec = (int)(time - min*60);
		int hundredths =  (int)(100*(time - min*60 - sec));
		
		String sMin;
		String sSec;
		String sHundredths;
		if (min<10) {
			sMin = "0"+String.valueOf(min);
		} else {
			sMin = String.valueOf(min);
		}
		if (sec<10) {
			sSec = "0"+String.valueOf(sec);
		} else {
			sSec = String.valueOf(sec);
		}
		if (hundredths<10) {
			sHundredths = "0"+String.valueOf(hundredths);
		} else {
			sHundredths = String.valueOf(hundredths);
		}
		return sMin+':'+sSec+':'+sHundredths;
	}

	/**
	 * Going from complete to not complete disposes the panel; going from not complete to complete
	 * builds it; any other call only stores the flag.
	 */
	private void setStageComplete(boolean newComplete) {
		if (stageCompleted && !newComplete) {
			if (completeStage!=null) {
				completeStage.dispose();
				completeStage = null;
			}
			stageCompleted = newComplete;
		} else if (!stageCompleted && newComplete) {
			Table complete = new Table();
			complete.setBackground(skin.getDrawable("default-complete-bkg"));
			Label label = new Label(localizer.localize("STAGE COMPLETED"), skin);
			complete.add(label);
			complete.row();
			// The new-best image is shown at half size, 139 by 179.
			if (newBestTime) {
				final Image image = new Image(skin.getRegion("new-best-time"));
				complete.add(image).size(278*0.5f, 358*0.5f);
				complete.row();
				Label actualTime = new Label(localizer.localize("Best Time:")+"  "+timeText, skin, "normal-red");
				complete.add(actualTime);
			} else {
				complete.add().height(30);
				complete.row();
				Label actualTime = new Label(localizer.localize("Your Time:")+"  "+timeText, skin, "normal");
				complete.add(actualTime);
				complete.row();
				Label bestTime = new Label(localizer.localize("Best Time:")+"  "+formatTime(settings.getSceneTime(LevelConfig.getCurrentScene())), skin, "normal");
				complete.add(bestTime);
			}			
			
			final TextButton btnRetry = new TextButton(localizer.localize("Retry"), skin);
			btnRetry.addListener(new ExitButtonListener(this));
			
			final TextButton btnExit = new TextButton(localizer.localize("Exit"), skin);
			btnExit.addListener(new ResetListener(this));

			final TextButton btnNext = new TextButton(localizer.localize("Next"), skin);
			btnNext.addListener(new OptionsListener(this));

			Table buttons = new Table();
			buttons.setBackground(skin.getDrawable("default-complete-bkg"));
			buttons.add(btnRetry);
			buttons.add(btnNext);
			buttons.add(btnExit);
			Table table = new Table();
			table.setFillParent(true);
			table.add(complete);
			table.row();
			// The button row is given the panel's preferred width so the two line up.
			table.add(buttons).width(complete.getPrefWidth());
			completeStage = new Stage();
			setViewport(completeStage, 800, 480, true);
			completeStage.clear();
			completeStage.addActor(table);
			// Keys now go to the panel, so keyDown is silent until setPaused(false) makes this
			// screen the processor again.
			Gdx.input.setInputProcessor(completeStage);
			// setSceneTime stores only a time below the stored best, so a slower run keeps the
			// record.
			settings.setSceneTime(LevelConfig.getCurrentScene(), raceTime);
			stageCompleted = newComplete;
		} else {
			stageCompleted = newComplete;
		}
	}

	/**
	 * MENU toggles pause and BACK or ESCAPE goes back; returning false leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean keyDown(int keycode) {
		//pending action
		if (keycode == Keys.MENU) pauseTogglePending = true;
		else if (keycode == Keys.BACK || keycode==Keys.ESCAPE) backPending = true;
		return false;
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
	 * Touches are polled in update, so the event handlers do nothing.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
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
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
	/**
	 * Shows or hides the pause menu; skipBanner keeps the banner unchanged when pausing.
	 */
	@Override
	public void setPaused(boolean p, boolean skipBanner) {
		if (p) {
			stopEngine();
		}
		if (!stageCompleted) {
			paused = p;
			if (paused) {
				if (!skipBanner) {
					setBannerVisible(true);
				}
				showPauseMenu();
				Gdx.input.setInputProcessor(stage);
			} else {
				if (raceStarted && !crashHandled && !stageCompleted) {
					setBannerVisible(false);
				}
				if (!hudHidden) {
					showHud();
				}
				Gdx.input.setInputProcessor(this);
			}
		}	}

	/**
	 * Does nothing without an ad controller.
	 */
	private void setBannerVisible(boolean visible) {
		if (adController != null )adController.setBannerVisible(visible); 
	}
}
