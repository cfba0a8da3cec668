package com.alronor.config;

import com.badlogic.gdx.assets.AssetManager;

/**
 * The game's one AssetManager, shared by the screens and the bike.
 */
public final class AssetStore extends AssetManager {
	private static AssetStore instance;

	/**
	 * Created on the first call and kept as the one instance for the rest of the run.
	 */
	public static AssetStore getInstance() {
		if (instance == null)
			instance = new AssetStore();
		return instance;
	}
}
