package com.alronor.config;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * One scene's data: its polygons, markers, map and background names, and a start position.
 */
public final class SceneData {
	public final List<Polygon> polygons=new ArrayList<Polygon>();
	public final List<Marker> markers=new ArrayList<Marker>();
	public String mapName;
	public final Vector2 start=new Vector2();
	public String backgroundName;
}
