/*
 * Holds static asset paths and texture names, and tracks the current scene within a range starting
 * at firstScene. loadScene derives the background and map paths from a scene number and reports
 * whether both files exist. nextScene moves forward to the next scene that loads, wrapping to the
 * first, and resetScenes falls back to scene 0.
 */
package com.alronor.motorracing;

import com.badlogic.gdx.Gdx;

public final class LevelConfig {
	public static String packPath="data/motorpack";
	public static String bodyPath="data/motorbody";
	public static String skinPath="data/ingameskin.json";
	
	//sprite images
	public static String frontWheelTexture="banhtruoc.png";
	public static String rearChainTexture="xichsau.png";
	public static String rearWheelTexture="banhsau.png";
	public static String chassisTexture="thanxe.png";
	public static String frontShockTexture="giamxoctruoc.png";
	public static String rearShockTexture="giamxocsau.png";
	public static String legTexture="chan.png";
	public static String thighTexture="dui.png";
	public static String headTexture="dau.png";
	public static String bodyTexture="body.png";
	public static String forearmTexture="tay.png";
	public static String upperArmTexture="canhtay.png";
	public static String exhaustTexture="ongxa.png";
	
	//paths
	public static String sceneBackgroundPath;
	public static String sceneMapPath;
	private static String mapFolder="maps0";
	
	//scene variables
	private static int firstScene=0;
	private static int sceneCount=10;
	public static int currentScene;
	
	public static boolean loadScene(int sequence){
		currentScene=sequence;
		// Scenes are grouped by five. For example, sequence 7 gives idx "07", background
		// data/sceneBkgImage1 and map maps1/sceneMap07.
		String idx=sequence<10?"0"+String.valueOf(sequence):String.valueOf(sequence);
		sceneBackgroundPath="data/sceneBkgImage"+sequence/5;
		sceneMapPath="maps"+sequence/5+"/sceneMap"+idx;
		// currentScene and both paths are updated even when this returns false; only mapFolder
		// waits for success.
		if(!Gdx.files.internal(sceneBackgroundPath).exists() || !Gdx.files.internal(sceneMapPath).exists()) return false;
		mapFolder="maps"+sequence/5;
		return true;
	}
	
	public static void nextScene(){
		// At or past the last scene, it tries the first one. If that fails it scans forward, and
		// if nothing in range loads it resets to scene 0.
		if(currentScene>=firstScene+sceneCount-1){
			if(!loadScene(currentScene=firstScene)){
				while(currentScene< firstScene+sceneCount-1){
					if(loadScene(++currentScene)) return;
				}
				LevelConfig.resetScenes();
			}
			return;
		}
		while(currentScene< firstScene+sceneCount-1){
			if(loadScene(++currentScene)) return;
		}
		LevelConfig.resetScenes();
	}
	
	public static int getCurrentScene(){
		return currentScene;
	}
	
	public static int getLevelNumber(){
		return currentScene-firstScene+1;
	}
	
	public static void resetScenes(){
		firstScene=0;
		LevelConfig.loadScene(0);
	}
	
	public static void setSceneRange(int first, int count){
		firstScene=first;
		sceneCount=count;
	}
}
