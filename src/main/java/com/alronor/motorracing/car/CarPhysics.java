package com.alronor.motorracing.car;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.alronor.config.AssetStore;
import com.alronor.config.GameSettings;
import com.alronor.config.PartLoader;
import com.alronor.motorracing.CarPart;
import com.alronor.motorracing.LevelConfig;

import java.util.ArrayList;
import java.util.List;

public final class CarPhysics
{
	private float pixelRatio;
	private float scale;
	private World world;
	private TextureAtlas atlas;
	private short state = 0;
	private List<Body> spareBodies = new ArrayList();
	private List<Body> terrainBodies = new ArrayList();
	private List<CarPart> carParts = null;
	private Vector2 forceVector = new Vector2(0.0F, 0.0F);
	
	private Body wheel1 = null;
	private Body wheel2b2 = null;
	private Body wheel2b3 = null;
	private Body wheel2 = null;
	private Body wheel3 = null;
	private Body wheel4 = null;
	private Body wheel5 = null;
	private Body wheel6 = null;
	private Body wheel7 = null;
	private Body wheel9 = null;
	private Body wheel10 = null;
	private Body wheel11 = null;
	private Body wheel12 = null;
	private Body wheel13 = null;
	private Body wheel14 = null;
	private Body wheel15 = null;
	private Body wheel16 = null;
	
	private float hz1 = 9.0F;
	private float hz2 = 4.0F;
	private float brakeTorque = 2.8F;
	
	private static CarPhysics instance = null;
	private PartLoader partLoader;
	private Vector2 seatOffset;
	
	public final void setScales(float pixelRatio, float scale) {				
		this.pixelRatio = pixelRatio;
		this.scale = scale;
	}
	
	/**
	 * Lazily built single instance. The world has zero gravity, so the only steady push on the
	 * bike is forceVector, applied in stepWorld each step.
	 */
	public static CarPhysics getInstance() {				
		
	       if(instance == null) {
	    	   instance = new CarPhysics();

	    	   instance.world = new World(new Vector2(0.0F, 0.0F), false);
	    	   
	    	   CollisionFilter collissions = new CollisionFilter();
	    	   CollisionListener cl = new CollisionListener();
	    	   
	    	  	instance.world.setContactFilter(collissions);
	    	  	instance.world.setContactListener(cl);
	       }
	       return instance;
	}
	
	/**
	 * Adds one static polygon to the world and keeps it so clearTerrain can remove it. Box2D
	 * polygons must be convex with 3 to 8 vertices; the vertices are relative to (x, y).
	 */
	public final void addTerrain(float x, float y, Vector2[] vertices)
	{
		// First we create a body definition
		BodyDef bodyDef = new BodyDef();
		// Ground doesn't move, so the body is static
		bodyDef.type = BodyType.StaticBody;
		// Set our body's starting position in the world
		bodyDef.position.set(x, y);

		// Create our body in the world using our body definition
		Body body = world.createBody(bodyDef);
		
		PolygonShape shape = new PolygonShape();
		
		shape.set(vertices);		
		
		FixtureDef fixtureDef = new FixtureDef();
		// Static bodies ignore density, so 0 has no effect on mass.
		fixtureDef.density = 0.0F;  
		fixtureDef.friction = 1.0F;
		fixtureDef.restitution = 0.4F; // bounciness
		// A positive group index makes all terrain fixtures in group 1 always collide with each
		// other, overriding category and mask bits.
		fixtureDef.filter.groupIndex = 1;
		fixtureDef.shape = shape;
		// Attach fixture to our body
		body.createFixture(fixtureDef);	
		
		terrainBodies.add(body);	
	}
	
	/**
	 * Destroys every terrain body, then empties the list so a later clear does not destroy the
	 * same bodies twice.
	 */
	public final void clearTerrain()
	{
		for (int k = 0; k < terrainBodies.size(); k++)
		{
			world.destroyBody(terrainBodies.get(k));						
		}
		
		terrainBodies.clear();
	}
	
	/**
	 * Applies the current push to the front wheel when tilted right and to the rear wheel
	 * otherwise, then advances the world by one fixed step.
	 */
	public final void stepWorld(float fixedTimestep)
	{
		if (this.steerRight)
		{
			// Passing false does not wake a sleeping body, so a body at rest stays at rest under
			// this push.
			wheel1.applyForceToCenter(forceVector, false);
		}
		else
		{
			wheel4.applyForceToCenter(forceVector, false);
		}
		
	    // Step the physics simulation forward at a rate of fixedTimestep, velocity iterations and position iterations
		this.world.step(fixedTimestep, 8, 3);
	}
	
	public final World getWorld()
	{
		return world;
	}
	
	/**
	 * Builds the rider and bike for a new run and returns the torso body. The first call creates
	 * every part and its sprite; later calls keep the same CarPart list and only recreate bodies
	 * at (x, y), then every call rebuilds all joints. Bodies and joints from a previous run are
	 * not destroyed here.
	 */
	public final Body createCar(boolean isRotating, float x, float y)	
	{
		forceVector.x = 0.0F;
		forceVector.y = 0.0F;
		// Reset to 0 so the applySteering(0.2F) call at the end always re-poses the rider: |0 -
		// 0.2| = 0.2 is not below the 0.1 threshold.
		appliedLean = 0.0F;
		state = 0;
		
		if (!(carParts != null))
		{
			partLoader = new PartLoader(Gdx.files.internal(LevelConfig.bodyPath));
			
			CarPart wheel1p;						
			CarPart wheel2Tiny;
			CarPart wheel2p;			
			CarPart wheel3p;			
			CarPart wheel4p;
			
			CarPart wheel5p;
			CarPart wheel6p;
			CarPart wheel7p;
			CarPart wheel8p;
			CarPart wheel9p;
			CarPart wheel10p;
			CarPart wheel11p;
			CarPart wheel12p;
			CarPart wheel13p;
			CarPart wheel14p;
			CarPart wheel15p;
			CarPart wheel16p;
			
			// Loaded once per part list; later calls reload it only when rotating or after
			// dispose() has set it to null.
			atlas = (TextureAtlas) AssetStore.getInstance().get(LevelConfig.packPath, TextureAtlas.class);
			carParts = new ArrayList<CarPart>();						
			
			// create front wheel - dynamic
			wheel1p = new CarPart(1, x, y, BodyType.DynamicBody, (short) -2, 1F, 0.96F, 0.1F, world, partLoader, LevelConfig.frontWheelTexture, pixelRatio * this.scale, this.scale);
			wheel1p.createSprite(atlas, "banhtruoc", this.scale, this.scale);
			wheel1 = wheel1p.getBody();
			carParts.add(wheel1p);
			
			wheel2Tiny = new CarPart(16, x, y, BodyType.DynamicBody, (short) -2, 0.3F, 0.5F, 0.3F, 
					world, partLoader, LevelConfig.rearChainTexture, pixelRatio * this.scale, this.scale);
			wheel2Tiny.createSprite(atlas, "xichsau", this.scale, this.scale);
			wheel2 = wheel2Tiny.getBody();
			carParts.add(wheel2Tiny);
			
			wheel2p = new CarPart(2, x, y, BodyType.DynamicBody, (short) -2, 1F, 1F, 0.1F, world, 
					partLoader, LevelConfig.rearWheelTexture, pixelRatio * this.scale, this.scale);
			wheel2p.createSprite(atlas, "banhsau", this.scale, this.scale);
			wheel4 = wheel2p.getBody();
			carParts.add(wheel2p);
			
			wheel3p = new CarPart(3, x, y, BodyType.DynamicBody, (short) -2, 2F, 0.5F, 0.3F, world, 
					partLoader, LevelConfig.chassisTexture, pixelRatio * this.scale, this.scale);
			wheel3p.createSprite(atlas, "thanxe", this.scale, this.scale);			
			wheel3 = wheel3p.getBody();
			carParts.add(wheel3p);
			
			wheel4p = new CarPart(4, x, y, BodyType.DynamicBody, (short) -2, 0.2F, 0.2F, 0.5F, world, 
					partLoader, LevelConfig.frontShockTexture, pixelRatio * this.scale, this.scale);
			wheel4p.createSprite(atlas, "giamxoctruoc", this.scale, this.scale);			
			wheel5 = wheel4p.getBody();
			carParts.add(wheel4p);
			
			wheel5p = new CarPart(5, x, y, BodyType.DynamicBody, (short) -2, 0.2F, 0.2F, 0.5F, world,
					partLoader, LevelConfig.rearShockTexture, pixelRatio * this.scale, this.scale);
			wheel5p.createSprite(atlas, "giamxocsau", this.scale, this.scale);
			wheel6 = wheel5p.getBody();
			carParts.add(wheel5p);						
			
			// no sprite for this part
			wheel6p = new CarPart(17, x, y, BodyType.DynamicBody, (short) -2, 0.1F, 0.1F, 0.1F,
					world, partLoader, LevelConfig.axleTexture, pixelRatio * this.scale, this.scale);
			// This body is returned by getAxleBody and is locked to the chassis by the joint built
			// from ye below.
			wheel11 = wheel6p.getBody();
			carParts.add(wheel6p);
			
			wheel7p = new CarPart(6, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.6F, 
					world, partLoader, LevelConfig.legTexture, pixelRatio * this.scale, this.scale);
			wheel7p.createSprite(atlas, "chan", this.scale, this.scale);
			wheel7 = wheel7p.getBody();
			carParts.add(wheel7p);
			
			wheel8p = new CarPart(8, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F,
					world, partLoader, LevelConfig.hipTexture, pixelRatio * this.scale, this.scale);
			wheel8p.createSprite(atlas, "dui", this.scale, this.scale);
			wheel9 = wheel8p.getBody();
			carParts.add(wheel8p);
						
			wheel9p = new CarPart(12, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.5F, 
					world, partLoader, LevelConfig.armTexture, pixelRatio * this.scale, this.scale);
			wheel9p.createSprite(atlas, "tay", this.scale, this.scale);
			wheel10 = wheel9p.getBody();
			carParts.add(wheel9p);
			
			wheel10p = new CarPart(14, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.4F, 
					world, partLoader, LevelConfig.forearmTexture, pixelRatio * this.scale, this.scale);
			wheel10p.createSprite(atlas, "canhtay", this.scale, this.scale);
			wheel12 = wheel10p.getBody();
			carParts.add(wheel10p);
					
			wheel11p = new CarPart(7, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.6F, 
					world, partLoader, LevelConfig.legTexture, pixelRatio * this.scale, this.scale);
			wheel11p.createSprite(atlas, "chan", this.scale, this.scale);
			wheel13 = wheel11p.getBody();
			carParts.add(wheel11p);
			
			wheel12p = new CarPart(9, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F,
					world, partLoader, LevelConfig.hipTexture, pixelRatio * this.scale, this.scale);
			wheel12p.createSprite(atlas, "dui", this.scale, this.scale);
			wheel14 = wheel12p.getBody();
			carParts.add(wheel12p);
			
			wheel13p = new CarPart(10, x, y, BodyType.DynamicBody, (short) -1, 0.2F, 0.2F, 0.7F, 
					world, partLoader, LevelConfig.headTexture, pixelRatio * this.scale, this.scale);
			wheel13p.createSprite(atlas, "dau", this.scale, this.scale);
			wheel15 = wheel13p.getBody();
			carParts.add(wheel13p);
			
			wheel14p = new CarPart(11, x, y, BodyType.DynamicBody, (short) -1, 0.2F, 0.2F, 0.5F, 
					world, partLoader, LevelConfig.bodyTexture, pixelRatio * this.scale, this.scale);
			wheel14p.createSprite(atlas, "body", this.scale, this.scale);
			wheel16 = wheel14p.getBody();
			// The torso origin is kept as seatOffset, and is refreshed on every rebuild in case 11
			// below.
			this.seatOffset = wheel14p.getOrigin();
			carParts.add(wheel14p);
			
			wheel15p = new CarPart(13, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.6F, 
					world, partLoader, LevelConfig.armTexture, pixelRatio * this.scale, this.scale);
			wheel15p.createSprite(atlas, "tay", this.scale, this.scale);
			wheel2b2 = wheel15p.getBody();
			carParts.add(wheel15p);
			
			wheel16p = new CarPart(15, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F, 
					world, partLoader, LevelConfig.forearmTexture, pixelRatio * this.scale, this.scale);
			wheel16p.createSprite(atlas, "canhtay", this.scale, this.scale);
			wheel2b3 = wheel16p.getBody();
			carParts.add(wheel16p);			
		}
		else
		{
			// Taken before the reload below sets atlas, so a null atlas also rebuilds the sprites.
			boolean reloadAtlas = isRotating || atlas == null;
			if (reloadAtlas)
			{
				atlas = (TextureAtlas) AssetStore.getInstance().get(LevelConfig.packPath, TextureAtlas.class);
			}
						
			for (int q = 0; q < carParts.size(); q++)
			{
				if (reloadAtlas)
				{
					// Sprites are rebuilt against the atlas just loaded, so this follows the atlas
					// reload above.
					carParts.get(q).rebuildSprite(atlas);
				}
								
				// Each part is matched by the index given at creation, so every index here must
				// map to the same body field as in the first-time branch, or joints below attach
				// to stale bodies.
				switch (carParts.get(q).getIndex())
				{
				case 1:
				{
					wheel1 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 2:
				{
					wheel4 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 3:
				{
					wheel3 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 4:
				{
					wheel5 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 5:
				{
					wheel6 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 6:
				{
					wheel7 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 7:
				{
					wheel13 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 8:
				{
					wheel9 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 9:
				{
					wheel14 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 10:
				{
					wheel15 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 11:
				{
					wheel16 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
					this.seatOffset = carParts.get(q).getOrigin();
				}
				break;
				case 12:
				{
					wheel10 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 13:
				{
					wheel2b2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 14:
				{
					wheel12 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 15:
				{
					wheel2b3 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 16:
				{
				  wheel2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 17:
				{
				  wheel11 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				default:
				{
					carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				}
			}			
		}
		
		// front wheel on the chassis
		Vector2 axis = new Vector2(0.5F, -0.9F);
		WheelJointDef wheelDef = new WheelJointDef();
		// The front wheel slides along axis (0.5, -0.9) on a spring of hz2 = 4 Hz. The near-zero
		// torque keeps the wheel turning almost freely.
		wheelDef.initialize(wheel3, wheel1, wheel1.getWorldCenter(), axis);
		wheelDef.enableMotor = true;
		wheelDef.motorSpeed = 0.0F;
		wheelDef.frequencyHz = hz2;
		wheelDef.maxMotorTorque = 0.001F;				
		world.createJoint(wheelDef);
		
		// front shock slides along the fork axis
		PrismaticJointDef p = new PrismaticJointDef();
		// The front shock may slide 0.15 units along the same axis toward its lower limit and no
		// further than its start.
		p.initialize(wheel3, wheel5, wheel5.getWorldCenter(), axis);
		p.lowerTranslation = -0.15F;
		p.upperTranslation = 0.0F;
		p.enableLimit = true;
		p.maxMotorForce = 0.0F;
		p.motorSpeed = 0.0F;
		p.enableMotor = false;
		world.createJoint(p);
				
		wheelDef2 = new RevoluteJointDef();
		// The front wheel also pivots on the front shock. This joint is kept as rotationWheelJoint
		// so the drive, brake and coast modes can change its torque.
		wheelDef2.initialize(wheel5, wheel1, wheel1.getWorldCenter());
		wheelDef2.enableMotor = true;
		wheelDef2.motorSpeed = 0.0F;
		wheelDef2.maxMotorTorque = 0.001F;

		this.rotationWheelJoint = (RevoluteJoint)this.world.createJoint(wheelDef2);		
		
		// rear wheel on the chassis
		axis = new Vector2(0.0F, -1.0F);
		WheelJointDef wheelDef3 = new WheelJointDef();
		// The rear wheel rides a vertical spring at hz1 = 9 Hz, stiffer than the front at 4 Hz.
		wheelDef3.initialize(wheel3, wheel4, wheel4.getWorldCenter(), axis);
		wheelDef3.frequencyHz = hz1;
		wheelDef3.enableMotor = false;
		world.createJoint(wheelDef3);
		
		// this is the joint that connects the rear shock part
		// to the rear of the car 
		Vector2 anchor = partLoader.getOrigin("khopgiamxocsau.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
				
		RevoluteJointDef fd1 = new RevoluteJointDef();
		fd1.initialize(wheel3, wheel6, anchor);
		// some swing available
		fd1.enableLimit = true;
		// 0.3926991 rad is pi/8, so the rear shock swings up to 22.5 degrees each way.
		fd1.upperAngle = 0.3926991F;
		fd1.lowerAngle = -0.3926991F;
		
		fd1.enableMotor = true;
		fd1.maxMotorTorque = 0;
		fd1.motorSpeed = 0;
		world.createJoint(fd1);
		
		// rear chain on the same pivot
		fd1.initialize(wheel3, wheel2, anchor);
		world.createJoint(fd1);
		
		RevoluteJointDef point = new RevoluteJointDef();
		// The rear wheel turns on the chain as well as on the rear shock.
		point.initialize(wheel2, wheel4, wheel4.getWorldCenter());
		world.createJoint(point);

		// tire propulsion.
		RevoluteJointDef xdf = new RevoluteJointDef();
		// Drive joint between the rear shock and the rear wheel. Its body A angle and spin feed
		// applySteering, and its motor is set by setDriveMode, applyBrake and setCoasting.
		xdf.initialize(wheel6, wheel4, wheel4.getWorldCenter());
		xdf.motorSpeed = 0.0F;			
		
		xdf.enableMotor = true;
		xdf.maxMotorTorque = 0.05F;
		
		this.gear = (RevoluteJoint)this.world.createJoint(xdf);	

		RevoluteJointDef ye = new RevoluteJointDef();
		// Equal lower and upper limits of 0 plus 150 torque hold the axle part fixed against the
		// chassis.
		ye.initialize(wheel3, wheel11, wheel11.getWorldCenter());
		
		ye.enableLimit = true;
		ye.upperAngle = 0.0F;
		ye.lowerAngle = 0.0F;
		ye.enableMotor = true;
		ye.maxMotorTorque = 150.0F;
		ye.motorSpeed = 0.0F;		
		world.createJoint(ye);			
		
		// torso, head
		anchor = partLoader.getOrigin("khopco.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		
		ydf = new RevoluteJointDef();
		ydf.initialize(wheel16, wheel15, anchor);
		ydf.enableMotor = false;
						
		// no range, its rigid
		ydf.enableLimit = true;		
		// Lower and upper limits are equal, so the neck is held at one angle until frontShockTo or
		// resetJoints widens it.
		ydf.lowerAngle = CarConstants.neckAngle;
		ydf.upperAngle = CarConstants.neckAngle;
		
		this.head = (RevoluteJoint)this.world.createJoint(ydf);
		
		// torso, forearms at the shoulder
		anchor = partLoader.getOrigin("khopvai.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		// Both upper arms share the shoulder anchor and the same fixed angle.
		this.leftShocker = new RevoluteJointDef();
		this.leftShocker.initialize(wheel16, wheel2b3, anchor);		
		this.leftShocker.enableLimit = true;
		this.leftShocker.lowerAngle = CarConstants.shoulderAngle;
		this.leftShocker.upperAngle = CarConstants.shoulderAngle;
		this.leftShocker.enableMotor = false;
		this.leftShocker.maxMotorTorque = 0.0F;	
		this.leftHand = (RevoluteJoint)this.world.createJoint(this.leftShocker);
		
		ShockerDef = new RevoluteJointDef();
		ShockerDef.initialize(wheel16, wheel12, anchor);		
		ShockerDef.enableLimit = true;
		ShockerDef.lowerAngle = CarConstants.shoulderAngle;
		ShockerDef.upperAngle = CarConstants.shoulderAngle;
		this.rightHand2 = (RevoluteJoint)world.createJoint(ShockerDef);
		
		// khopkhuytay.png, forearm, hand
		anchor = partLoader.getOrigin("khopkhuytay.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		RevoluteJointDef centerJoint = new RevoluteJointDef();
		centerJoint.initialize(wheel2b3, wheel2b2, anchor);
		centerJoint.enableMotor = false;
		centerJoint.maxMotorTorque = 0.0F;		
		centerJoint.enableLimit = true;
		
		// The elbow bends from -60 degrees (-1.0471976 rad) to 90 degrees (1.5707964 rad).
		centerJoint.lowerAngle = -1.0471976F;
		centerJoint.upperAngle = 1.5707964F;		
		world.createJoint(centerJoint);			
		
		// Reused def for the second arm, keeping the same elbow range.
		centerJoint.initialize(wheel12, wheel10, anchor);
		world.createJoint(centerJoint);

		// torso, hips
		anchor = partLoader.getOrigin("khopdui.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		
		rotateJointDef = new RevoluteJointDef();
		rotateJointDef.initialize(wheel16, wheel14, anchor);		
		rotateJointDef.enableMotor = true;		
		rotateJointDef.enableLimit = true;
		rotateJointDef.lowerAngle = CarConstants.hipAngle;
		rotateJointDef.upperAngle = CarConstants.hipAngle;		
		rotateJointDef.maxMotorTorque = 0.0F;		
		this.rightHand = (RevoluteJoint)this.world.createJoint(rotateJointDef);
		
		rotateJointDef = new RevoluteJointDef();
		rotateJointDef.initialize(wheel16, wheel9, anchor);
		rotateJointDef.enableLimit = true;
		rotateJointDef.lowerAngle = CarConstants.hipAngle;
		rotateJointDef.upperAngle = CarConstants.hipAngle;		
		this.leftHand2 = (RevoluteJoint)this.world.createJoint(rotateJointDef);		
		
		// khopgoi.png, hip, leg
		anchor = partLoader.getOrigin("khopgoi.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
	    
		ootDef = new RevoluteJointDef();
		ootDef.initialize(wheel14, wheel13, anchor);
		ootDef.enableMotor = true;
		ootDef.enableLimit = true;
		ootDef.lowerAngle = CarConstants.kneeAngle;
		ootDef.upperAngle = CarConstants.kneeAngle;	
		ootDef.maxMotorTorque = 0.0F;
		this.Shocker = (RevoluteJoint)this.world.createJoint(ootDef);
		
		ootDef2 = new RevoluteJointDef();
		ootDef2.initialize(wheel9, wheel7, anchor);
		ootDef2.enableLimit = true;
		ootDef2.lowerAngle = CarConstants.kneeAngle;
		ootDef2.upperAngle = CarConstants.kneeAngle;	
		
		this.Shocker3 = (RevoluteJoint)this.world.createJoint(ootDef2);
		
		// hands on the handlebar
		anchor = partLoader.getOrigin("khoptaylai.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		centerJointDef = new RevoluteJointDef();
		// Both forearms are pinned to the chassis at the handlebar anchor. These two joints are
		// destroyed in resetJoints to release the hands.
		centerJointDef.initialize(wheel3, wheel2b2, anchor);
	    centerJointDef.enableMotor = false;
	    this.center1 = (RevoluteJoint)this.world.createJoint(centerJointDef);								
	    
	    anchor = partLoader.getOrigin("khoptaylai.png", this.scale * this.pixelRatio).cpy();
	    anchor.add(new Vector2(x, y));
	    centerJointDef = new RevoluteJointDef();
		centerJointDef.initialize(wheel3, wheel10, anchor);
	    centerJointDef.enableMotor = false;
	    this.center2 = (RevoluteJoint)this.world.createJoint(centerJointDef);
		
		// khopdechan.png, chassis, legs
		anchor = partLoader.getOrigin("khopdechan.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		kDef = new RevoluteJointDef();
		// The legs are pinned to the chassis at the footrest. These joints are also destroyed in
		// resetJoints.
		kDef.initialize(wheel3, wheel13, anchor);
		kDef.enableMotor = false;
		kDef.enableLimit = true;
		kDef.lowerAngle = CarConstants.footrestAngle;

		kDef.lowerAngle = CarConstants.footrestAngle;

		this.knee = (RevoluteJoint)this.world.createJoint(kDef);
		
		anchor = partLoader.getOrigin("khopdechan.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		kDef = new RevoluteJointDef();
		kDef.initialize(wheel3, wheel7, anchor);
		kDef.enableLimit = true;
		kDef.lowerAngle = CarConstants.footrestAngle;
		kDef.lowerAngle = CarConstants.footrestAngle;
		
		this.knee2 = (RevoluteJoint)this.world.createJoint(kDef);
		
		// Sets the starting pose and push. It needs gear, so it must run after all joints exist.
		this.applySteering(0.2F);
		
		return wheel16;	
	}
	
	/**
	 * Resizes every part in place. createCar must have run first, since carParts and partLoader
	 * are set only there.
	 */
	public final void resizeParts(float newPixelRatio, float newScale) {
		this.pixelRatio = newPixelRatio;
		this.scale = newScale;
		
		for (int i = 0; i < carParts.size(); i++)
		{
			CarPart cp = carParts.get(i);
			cp.updateSize(partLoader, this.scale);
		}					
	}
	
	
	/**
	 * Tilt is offset by the calibration value and divided by the sensitivity. For example, a
	 * reading of 3 with an adjust of 1 and a sensitivity of 4 gives 0.5, a half push to the right.
	 */
	public final void steerFromAccelerometer(GameSettings config) {
		this.applySteering((Gdx.input.getAccelerometerY() - config.getAccelAdjust()) / config.getAccelSensitivity());
	}
	
	private boolean steerRight;
	private float appliedLean;
	private RevoluteJointDef wheelDef2;
	private RevoluteJoint rotationWheelJoint;
	private RevoluteJointDef ydf;
	private RevoluteJointDef ootDef;
	private RevoluteJointDef ootDef2;
	private RevoluteJointDef rotateJointDef;
	private RevoluteJointDef centerJointDef;
	private RevoluteJoint center1;
	private RevoluteJoint center2;
	private RevoluteJointDef kDef;
	private RevoluteJoint knee;
	private RevoluteJoint knee2;
	private RevoluteJoint head;
	private RevoluteJoint leftHand;
	private RevoluteJointDef ShockerDef;
	private RevoluteJoint leftHand2;
	private RevoluteJoint rightHand;
	private RevoluteJoint rightHand2;
	private RevoluteJoint Shocker;
	private RevoluteJoint Shocker3;
			
	// tilt in [-1, 1]; sets the push force and the rider's pose
	private void applySteering(float max) {
		
		float lim = Math.abs(max);
		if (lim > 1)
		{
			lim = 1;
		}
		
		steerRight = max > 0;
		
		// These are body A of gear, which is the rear shock.
		float bodyAngle = this.gear.getBodyA().getAngle();
		float bodyAngle2 = this.gear.getBodyA().getAngularVelocity();		
		
		// The push is refreshed only while the shock spins slower than 5 rad/s in the pushing
		// direction. Otherwise the last push is halved on each call, so 6 becomes 3, then 1.5.
		if ((steerRight && bodyAngle2 > -5) || (!steerRight && bodyAngle2 < 5))
		{
			// The push is 6 * lim along the shock's local down direction. At angle 0 and lim 1 it
			// is (0, -6).
			forceVector.x = (float) (6F * lim * Math.sin(bodyAngle));
			forceVector.y = (float) (-6F * lim * Math.cos(bodyAngle));
		}
		else
		{
			// spinning too fast already, let the push fade
			forceVector.x = forceVector.x / 2F;
			forceVector.y = forceVector.y / 2F;
		}
		
		if (!steerRight)
		{
			// only re-pose when the tilt changed noticeably
			if (Math.abs(appliedLean + lim) < 0.1F)
			{
				return;
			}
			else
			{
				appliedLean = -lim;
				frontShockTo(lim, false);
			}
		}
		else
		{			
			if (Math.abs(appliedLean - lim) < 0.1F)
			{
				return;
			}
			else
			{
				appliedLean = lim;
				frontShockTo(lim, true);
			}			
		}		
		
		
	}
	
	// narrows the rider's joint limits around the pose for the given tilt
	private void frontShockTo(float lim, boolean right)
	{	
		if (!right)
		{
			Shocker.setLimits(CarConstants.kneeLeanLeft * lim - CarConstants.limitMargin, CarConstants.kneeLeanLeft * lim + CarConstants.limitMargin);
			Shocker3.setLimits(CarConstants.kneeLeanLeft * lim - CarConstants.limitMargin, CarConstants.kneeLeanLeft * lim + CarConstants.limitMargin);			
						
			this.head.setLimits(CarConstants.neckLeanLeft * lim - CarConstants.limitMargin, CarConstants.neckLeanLeft * lim + CarConstants.limitMargin);
			leftHand.setLimits(CarConstants.shoulderLeanLeft * lim - CarConstants.limitMargin, CarConstants.shoulderLeanLeft * lim + CarConstants.limitMargin);
			rightHand2.setLimits(CarConstants.shoulderLeanLeft * lim - CarConstants.limitMargin, CarConstants.shoulderLeanLeft * lim + CarConstants.limitMargin);
			
			rightHand.setLimits(CarConstants.hipLeanLeft * lim - CarConstants.limitMargin, CarConstants.hipLeanLeft * lim + CarConstants.limitMargin);
			leftHand2.setLimits(CarConstants.hipLeanLeft * lim - CarConstants.limitMargin, CarConstants.hipLeanLeft * lim + CarConstants.limitMargin);
								
			knee.setLimits(CarConstants.footrestLeanLeft * lim, CarConstants.footrestLeanLeft * lim);
			knee2.setLimits(CarConstants.footrestLeanLeft * lim, lim * CarConstants.footrestLeanLeft);
		}
		else
		{
			Shocker.setLimits(CarConstants.kneeLeanRight * lim - CarConstants.limitMargin, CarConstants.kneeLeanRight  * lim + CarConstants.limitMargin);
			Shocker3.setLimits(CarConstants.kneeLeanRight * lim - CarConstants.limitMargin, CarConstants.kneeLeanRight  * lim + CarConstants.limitMargin);						
			
			this.head.setLimits(CarConstants.neckLeanRight * lim - CarConstants.limitMargin, CarConstants.neckLeanRight * lim + CarConstants.limitMargin);
			leftHand.setLimits(CarConstants.shoulderLeanRight * lim - CarConstants.limitMargin, CarConstants.shoulderLeanRight * lim + CarConstants.limitMargin);
			rightHand2.setLimits(CarConstants.shoulderLeanRight * lim - CarConstants.limitMargin, CarConstants.shoulderLeanRight * lim + CarConstants.limitMargin);

			rightHand.setLimits(CarConstants.hipLeanRight * lim - CarConstants.limitMargin, CarConstants.hipLeanRight  * lim + CarConstants.limitMargin);
			leftHand2.setLimits(CarConstants.hipLeanRight * lim - CarConstants.limitMargin, CarConstants.hipLeanRight  * lim + CarConstants.limitMargin);
								
			knee.setLimits(CarConstants.footrestLeanRight * lim, CarConstants.footrestLeanRight * lim);
			knee2.setLimits(CarConstants.footrestLeanRight * lim, lim * CarConstants.footrestLeanRight);
		}
		
	}
	
	/**
	 * Mode 1 drives with low torque, 0.05; mode 2 drives with 10; mode 3 changes only the rear
	 * drive. Any other value just sets state 2.
	 */
	public final void setDriveMode(int mode)
	{
		this.state = 2;
		
		if (mode == 1)
		{
		  	this.rotationWheelJoint.enableMotor(true);
			this.rotationWheelJoint.setMotorSpeed(0);
			this.rotationWheelJoint.setMaxMotorTorque(10);
			
		 	this.gear.enableMotor(true);
			this.gear.setMotorSpeed(0);
			this.gear.setMaxMotorTorque(0.05F);
		}
		else if (mode == 2)
		{
			this.rotationWheelJoint.enableMotor(true);
			this.rotationWheelJoint.setMotorSpeed(0);
			this.rotationWheelJoint.setMaxMotorTorque(10);
			
			this.gear.enableMotor(true);
			this.gear.setMotorSpeed(0);
			this.gear.setMaxMotorTorque(10F);			
		}
		else if (mode == 3)
		{
			this.gear.enableMotor(true);
			this.gear.setMotorSpeed(0);
			this.gear.setMaxMotorTorque(10F);
		}
	}
	
	/**
	 * Motor speed starts from the lower of the current target and the wheel's actual spin, then
	 * moves by accelRate * dt. With dt = 1/60 that is -0.5 per step. Once it reaches minSpeed
	 * (-30) it is held there and state becomes 1; before that, state is 4.
	 */
	public final void applyBrake(float fixedTimeStep)
	{
		float acc1 = this.gear.getMotorSpeed();
		float acc2 = this.gear.getBodyB().getAngularVelocity();
		
		float acc3 = acc1;
		
		if (acc2 < acc1)
		{
			acc3 = acc2;
		}
		
		acc3 = acc3 + ((fixedTimeStep) * accelRate);
		
		if (acc3 > minSpeed)
		{
			this.state = 4;
		}
		else
		{
			acc3 = minSpeed;
			this.state = 1;
		}
		
		this.gear.enableMotor(true);
		this.gear.setMotorSpeed(acc3);
		this.gear.setMaxMotorTorque(brakeTorque);
		
		// The front wheel is left almost free, with a torque of 0.001.
		this.rotationWheelJoint.enableMotor(true);
		this.rotationWheelJoint.setMotorSpeed(0);
		this.rotationWheelJoint.setMaxMotorTorque(0.001F);
	}
	
	private float accelRate = -30F;
	private float minSpeed = -30F;
	
	/**
	 * Clears the push and frees the rider. The four destroyed joints come back only with the next
	 * createCar, so this must run at most once per createCar.
	 */
	public final void resetJoints()
	{
		forceVector.x = 0.0F;
		forceVector.y = 0.0F;
	
		// let the rider come off the bike
		world.destroyJoint(this.center1);
		world.destroyJoint(this.knee);
		world.destroyJoint(this.center2);
		world.destroyJoint(this.knee2);
		
		// Fixed poses are replaced with wider free ranges, and the shoulders get no limit at all.
		Shocker.setLimits(CarConstants.kneeFreeLower, CarConstants.kneeFreeUpper);
		Shocker3.setLimits(CarConstants.kneeFreeLower, CarConstants.kneeFreeUpper);
		
		this.head.setLimits(CarConstants.neckFreeLower, CarConstants.neckFreeUpper);
		leftHand.enableLimit(false);
		rightHand2.enableLimit(false);
		
		rightHand.setLimits(CarConstants.hipFreeLower, CarConstants.hipFreeUpper);
		leftHand2.setLimits(CarConstants.hipFreeLower, CarConstants.hipFreeUpper);
		
	}
		
	/**
	 * State 3: both motors hold speed 0 with only 0.05 torque, so the wheels roll on.
	 */
	public final void setCoasting()
	{
		this.state = 3;
		
		this.gear.enableMotor(true);
		this.gear.setMotorSpeed(0);
		this.gear.setMaxMotorTorque(0.05F);
		
		this.rotationWheelJoint.enableMotor(true);
		this.rotationWheelJoint.setMotorSpeed(0);
		this.rotationWheelJoint.setMaxMotorTorque(0.05F);
	}
	
	/**
	 * 0 after createCar, 1 held at minSpeed, 2 after setDriveMode, 3 coasting, 4 speeding up under
	 * applyBrake.
	 */
	public final short getState()
	{
		return this.state;
	}
	
	/**
	 * After this, atlas is null, so the next createCar reloads it and rebuilds the sprites.
	 */
	public final void dispose()
	{
		this.atlas.dispose();
		this.atlas = null;		
	}

	public final Body getAxleBody()
	{
		return this.wheel11;
	}
	
	public final List<CarPart> getParts() {
		return this.carParts;
	}
	
	private RevoluteJoint gear;
	private RevoluteJointDef leftShocker;

	/**
	 * Restores the -30 floor used by applyBrake.
	 */
	public final void resetMinSpeed() {
		this.minSpeed = -30F;
	}
}
