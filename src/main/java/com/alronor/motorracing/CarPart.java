/*
 * Wraps one Box2D body and its sprite for a single physics part. It keeps the body and fixture
 * definitions so the body can be rebuilt at a new position. The constructor creates the body and
 * takes its fixture shape and sprite origin from a PartLoader by shape name. updateSize does
 * nothing until createSprite has run, and rebuildSprite swaps in a region from a new atlas while
 * keeping the sprite's size and origin.
 */
package com.alronor.motorracing;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.alronor.config.PartLoader;

public final class CarPart {
	private FixtureDef fixtureDef;
	private String shapeName;
	private Body body;
	private BodyDef bodyDef;
	private Sprite sprite;
	private Vector2 origin;
	private float scale;
	private boolean spriteReady=false;
	private int index;
	private String textureName;
	
	public CarPart(int index, float x, float y, BodyType type, short group, float density, float friction, float restitution, 
			World world, PartLoader partLoader, String shapeName, float scale, float baseSize){
		this.index=index;
		this.scale=scale; this.shapeName=shapeName;
		
		//body def
		bodyDef=new BodyDef();		
		bodyDef.position.set(x, y);
		bodyDef.type=type;
		
		//fixture def
		fixtureDef=new FixtureDef();
		fixtureDef.density=density;
		fixtureDef.friction=friction;
		fixtureDef.restitution=restitution;
		// Under Box2D filtering, parts sharing a negative group index never collide with each
		// other, and parts sharing a positive one always do.
		fixtureDef.filter.groupIndex=group;
		
		//body
		body=world.createBody(bodyDef);
		// The fixture shape comes from PartLoader by shapeName, scaled by scale.
		partLoader.attachFixture(body, this.shapeName, fixtureDef, scale);
		// cpy() keeps this part's origin separate from the vector the loader returns.
		this.origin=partLoader.getOrigin(shapeName,baseSize).cpy();
	}
	
	public final Body recreateBody(float x, float y, PartLoader partLoader, World world, float baseSize){
		// The old body is destroyed before the new one is created. The saved definitions keep
		// type, density, friction, restitution and group, and only the position changes. Callers
		// must switch to the returned body.
		world.destroyBody(body);
		bodyDef.position.set(x, y);
		body=world.createBody(bodyDef);
		partLoader.attachFixture(body, shapeName, fixtureDef, scale);
		updateSize(partLoader, baseSize);
		return body;
	}
	
	public final void updateSize(PartLoader partLoader, float baseSize){
		// Without a sprite nothing is resized. With one, the sprite becomes square, baseSize by
		// baseSize.
		if(spriteReady){
			origin=partLoader.getOrigin(shapeName, baseSize).cpy();
			sprite.setSize(baseSize, baseSize);
			sprite.setOrigin(origin.x, origin.y);
		}
	}
	
	public final Sprite createSprite(TextureAtlas textureAtlas, String textureName, float width, float height){
		this.textureName=textureName;
		sprite=textureAtlas.createSprite(textureName);
		sprite.setSize(width, height);
		sprite.setOrigin(origin.x, origin.y);
		spriteReady=true;
		return sprite;
	}
	
	public final Sprite rebuildSprite(TextureAtlas textureAtlas){
		// Returns null if createSprite never ran; otherwise the width, height and origin carry
		// over to the new region.
		if(sprite==null) return null;
		float width=sprite.getWidth();
		float height=sprite.getHeight();
		sprite=textureAtlas.createSprite(textureName);
		sprite.setSize(width, height);
		sprite.setOrigin(origin.x, origin.y);
		spriteReady=true;
		return sprite;
	}
	
	public final Vector2 getOrigin(){
		return origin;
	}
	
	public final Body getBody(){
		return body;
	}
	
	public final int getIndex(){
		return index;
	}
	
	public final boolean isSpriteReady(){
		return spriteReady;
	}
	
	public final Sprite getSprite(){
		return sprite;
	}
}
