/*
 * Runs the screen loop. Each frame updates and then renders the current BaseScreen. When that
 * screen asks to exit, it is disposed and replaced by the screen chosen by its exit code. Resize,
 * pause and resume reach the screen only after create has set one.
 */
package com.alronor.motorracing;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.alronor.motorracing.menu.BaseScreen;
import com.alronor.motorracing.menu.GameScreen;
import com.alronor.motorracing.menu.MenuScreen;

/**
 * Entry point of the game.
 * Starts with the menu screen.
 *
 */
public final class MotorRacingGame extends Game {
	private boolean created=false;
	private AdController adController;
	
	public MotorRacingGame(AdController adController){
		super();
		this.adController=adController;
	}
	
	@Override
	public final void create(){
		setScreen(new MenuScreen(adController));
		created=true;
	}
	
	@Override
	public final void dispose(){
		super.dispose();
		// Game.dispose only hides the screen, so it is disposed here as well.
		if(created) super.getScreen().dispose();
	}
	
	@Override
	public final void render(){
		BaseScreen screen=(BaseScreen)super.getScreen();
		screen.update(Gdx.graphics.getDeltaTime());
		screen.render(Gdx.graphics.getDeltaTime());
		if(screen.isExitRequested()){
			// Exit code 4 starts a new game screen; 1 and every other code return to the menu.
			switch(screen.getExitCode()){
			case 1: 
				screen.dispose();
				setScreen(new MenuScreen(adController));
				break;
			case 4:
				screen.dispose();
				setScreen(new GameScreen(adController));
				break;
			default:
				screen.dispose();
				setScreen(new MenuScreen(adController));
				break;
			}
		}
	}
	
	@Override
	public final void resize(int width, int height){
		if(created) ((BaseScreen)super.getScreen()).resize(width, height);
	}
	
	@Override
	public final void pause(){
		if(created) ((BaseScreen)super.getScreen()).setPaused(true,true);
	}
	
	@Override
	public final void resume(){
		if(created) ((BaseScreen)super.getScreen()).onHide();
	}
}
