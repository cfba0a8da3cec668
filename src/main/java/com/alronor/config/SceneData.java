package com.alronor.config;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * One body part's data: its polygons, circle markers, name, image path and origin.
 */
public final class SceneData {
	public final List<Polygon> polygons=new ArrayList<Polygon>();
	public final List<Marker> markers=new ArrayList<Marker>();
	public String name;
	public final Vector2 origin=new Vector2();
	public String imagePath;
}
