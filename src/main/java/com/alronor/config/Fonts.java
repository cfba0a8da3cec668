/*
 * Lazily builds two shared bitmap fonts on the first getInstance call, loading each from its .fnt
 * file when that file exists and otherwise using the library's default font, then sets linear
 * filtering on both textures. The static getters return null until getInstance has run.
 */
package com.alronor.config;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public final class Fonts {
	private static Fonts instance;
	private static BitmapFont normalFont;
	private static BitmapFont timeFont;
	
	public static Fonts getInstance(){
		if(instance==null){
			instance=new Fonts();
			if(Gdx.files.internal("data/font/normal.fnt").exists()){
				normalFont=new BitmapFont(Gdx.files.internal("data/font/normal.fnt") ,false);
			}else{
				normalFont=new BitmapFont();
			}
			if(Gdx.files.internal("data/font/timeFont.fnt").exists()){
				timeFont=new BitmapFont(Gdx.files.internal("data/font/timeFont.fnt"), false);
				timeFont.setColor(Color.WHITE);
			}
			else{
				timeFont=new BitmapFont();
			}
			normalFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
			timeFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		return instance;
	}
	
	public static BitmapFont getNormalFont(){
		return normalFont;
	}
	
	public static BitmapFont getTimeFont(){
		return timeFont;
	}
	
	public static void setFontScale(float sw, float sh){
		// Both fonts are null before getInstance, so call that first. Example: sw=2 and sh=1.5
		// give sc=1.5, so the time font scales to 0.9 and the normal font to 1.5.
		float sc=Math.min(sw, sh);
		timeFont.getData().setScale(0.6f*sc);
		normalFont.getData().setScale(sc);
	}
}
