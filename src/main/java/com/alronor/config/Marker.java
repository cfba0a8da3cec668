/*
 * Plain mutable holder for a circle marker's offset and radius.
 */
package com.alronor.config;

import com.badlogic.gdx.math.Vector2;

public final class Marker {
	public final Vector2 offset=new Vector2();
	public float radius;
}
