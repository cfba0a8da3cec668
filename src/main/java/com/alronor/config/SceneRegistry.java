package com.alronor.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a part name to its data; HashMap, so lookups by null or duplicate names follow HashMap
 * rules.
 */
public final class SceneRegistry {
	public final Map<String,SceneData> parts=new HashMap<String,SceneData>();
}
