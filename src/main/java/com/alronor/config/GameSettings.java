/*
 * Keeps player settings and per-scene best times in a lazily created singleton backed by two
 * preference stores, one for audio and tilt settings and one for scene times. getInstance
 * overwrites the constructor's values with stored ones or their defaults. Setters change memory
 * only until save writes and flushes them, while a faster scene time is written and flushed at
 * once. A time of 10000 means the scene has not been completed.
 */
package com.alronor.config;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public final class GameSettings {
	public final static int ACCEL = 1;
	private static GameSettings instance;
	private float musicVolume;
	private float soundVolume;
	private Preferences prefs;
	private Preferences scenePrefs;
	private int controlMode;
	private float accelAdjust;
	private float accelSensitivity;
	private float[] sceneTimes;
	
	private GameSettings(){
		musicVolume=1;
		soundVolume=1;
		controlMode=ACCEL;
		accelSensitivity=10f;
		accelAdjust=0;
		sceneTimes=new float[100];
		prefs=Gdx.app.getPreferences("mtrsetting");
		scenePrefs=Gdx.app.getPreferences("mtrscene");
	}
	
	public static GameSettings getInstance(){
		if(instance==null){
			instance=new GameSettings();
			// The stored defaults of 0.6 replace the constructor's 1, so a fresh install starts
			// both volumes at 0.6.
			instance.musicVolume=instance.prefs.getFloat("musicvol", 0.6f);
			instance.soundVolume=instance.prefs.getFloat("soundvol", 0.6f);
			instance.controlMode=instance.prefs.getInteger("controlmode",ACCEL);
			instance.accelAdjust=instance.prefs.getFloat("accelermetoradj",0f);
			instance.accelSensitivity=instance.prefs.getFloat("accelermetorsensiv",10);
			// Only indices 0 to 99 are tracked, and a missing key reads as 10000, the
			// not-completed value.
			for(int i=0; i<instance.sceneTimes.length; i++){
				instance.sceneTimes[i]=instance.scenePrefs.getFloat("scene"+i,10000);
			}
		}
		return instance;
	}
	
	public final boolean isSceneCompleted(int sequence){
		return sequence>=0 && sequence < sceneTimes.length && sceneTimes[sequence]<10000;
	}
	
	public final float getSceneTime(int sequence){
		return sequence>=0 && sequence < sceneTimes.length?sceneTimes[sequence]:10000;
	}
	
	public final void setSceneTime(int sequence, float time){
		// Only a strictly lower time is kept, and out-of-range indices are ignored. With a stored
		// 42.5, a time of 40 is written, while 45 or 42.5 change nothing.
		if(sequence>=0 && sequence < sceneTimes.length && time<sceneTimes[sequence]){
			sceneTimes[sequence]=time;
			scenePrefs.putFloat("scene"+sequence, time);
			scenePrefs.flush();
		}
	}
	
	public final boolean trySetSceneTime(int sequence, float time){
		// Same rule as setSceneTime, but returns whether the time was kept.
		if(sequence>=0 && sequence < sceneTimes.length && time<sceneTimes[sequence]){
			sceneTimes[sequence]=time;
			scenePrefs.putFloat("scene"+sequence, time);
			scenePrefs.flush();
			return true;
		}
		else
			return false;
	}
	
	public final void save(){
		prefs.putFloat("musicvol",musicVolume);
		prefs.putFloat("soundvol",soundVolume);
		prefs.putInteger("controlmode", controlMode);
		prefs.putFloat("accelermetoradj", accelAdjust);
		prefs.putFloat("accelermetorsensiv", accelSensitivity);
		prefs.flush();
	}

	public final float getAccelAdjust() {
		return accelAdjust;
	}

	public final float getAccelSensitivity() {
		// A sensitivity of 0 comes back as 1.
		return accelSensitivity!=0?accelSensitivity:1;
	}

	public final void setAccelSensitivity(float accelSensitivity) {
		this.accelSensitivity = accelSensitivity;
	}

	public final void setAccelAdjust(float accelAdjust) {
		this.accelAdjust = accelAdjust;
	}

	public final float getSoundVolume() {
		return soundVolume;
	}

	public final void setSoundVolume(float value) {
		soundVolume=value;
	}

	public final float getMusicVolume() {
		return musicVolume;
	}

	public final void setMusicVolume(float value) {
		musicVolume=value;
	}

}
