package com.alronor.config;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Reads a Physics Body Editor file: each rigid body's polygons and circles, in units of its image
 * width, around its origin. Parts are kept in a SceneRegistry under their names.
 */
public final class PartLoader {
	private final SceneRegistry registry = new SceneRegistry();
	private final Vector2 origin = new Vector2();

	public PartLoader(FileHandle file) {
		JsonValue root = new JsonReader().parse(file);
		for (JsonValue rigidBody : root.get("rigidBodies")) {
			SceneData part = new SceneData();
			part.name = rigidBody.getString("name");
			// imagePath is optional in the file; a body without one keeps null.
			part.imagePath = rigidBody.getString("imagePath", null);
			JsonValue origin = rigidBody.get("origin");
			part.origin.set(origin.getFloat("x"), origin.getFloat("y"));
			for (JsonValue points : rigidBody.get("polygons")) {
				Polygon polygon = new Polygon();
				for (JsonValue point : points)
					polygon.points.add(new Vector2(point.getFloat("x"), point.getFloat("y")));
				// One scratch vector per point, overwritten by every attachFixture call instead of
				// allocating new vectors for each fixture.
				polygon.vertices = new Vector2[polygon.points.size()];
				for (int i = 0; i < polygon.vertices.length; i++)
					polygon.vertices[i] = new Vector2();
				part.polygons.add(polygon);
			}
			for (JsonValue circle : rigidBody.get("circles")) {
				Marker marker = new Marker();
				marker.offset.set(circle.getFloat("cx"), circle.getFloat("cy"));
				marker.radius = circle.getFloat("r");
				part.markers.add(marker);
			}
			registry.parts.put(part.name, part);
		}
	}

	/**
	 * Adds one fixture for each polygon and circle of the part, scaled and moved so that the
	 * part's origin is at the body's position.
	 */
	public void attachFixture(Body body, String name, FixtureDef fixtureDef, float scale) {
		SceneData part = registry.parts.get(name);
		Vector2 scaledOrigin = part.origin.cpy().scl(scale);
		for (Polygon polygon : part.polygons) {
			for (int i = 0; i < polygon.vertices.length; i++)
				polygon.vertices[i].set(polygon.points.get(i)).scl(scale).sub(scaledOrigin);
			PolygonShape shape = new PolygonShape();
			// Box2D takes only convex polygons of at most 8 vertices by default, so the editor
			// file must already hold shapes split that way.
			shape.set(polygon.vertices);
			fixtureDef.shape = shape;
			body.createFixture(fixtureDef);
			// createFixture copies the shape into the fixture, so its native memory can be freed
			// right away.
			shape.dispose();
		}
		for (Marker marker : part.markers) {
			CircleShape shape = new CircleShape();
			// The circle's centre gets the same scale and shift as the polygon points.
			shape.setPosition(marker.offset.cpy().scl(scale).sub(scaledOrigin));
			shape.setRadius(marker.radius * scale);
			fixtureDef.shape = shape;
			body.createFixture(fixtureDef);
			shape.dispose();
		}
	}

	/** The part's origin times scale; the vector is reused by the next call. */
	public Vector2 getOrigin(String name, float scale) {
		return origin.set(registry.parts.get(name).origin).scl(scale);
	}
}
