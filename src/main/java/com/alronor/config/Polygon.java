/*
 * Holds a polygon's points in a growable list, plus a package-visible vertex array.
 */
package com.alronor.config;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	public final List<Vector2> points=new ArrayList<Vector2>();
	Vector2[] vertices;
}
