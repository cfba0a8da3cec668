/*
 * Builds a motorbike and rider as Box2D bodies and joints in one shared World, and drives them
 * from tilt and throttle input. getInstance lazily makes that World with zero gravity, with body
 * sleeping turned off, and with a contact filter and listener. setScales must run before
 * createCar, since every part size and joint anchor is scaled by pixelRatio and scale. createCar
 * makes or remakes the seventeen CarPart bodies, pins them together with suspension, drive and
 * rider joints, then calls applySteering to set the first push and pose. After that,
 * steerFromAccelerometer feeds applySteering, which stores a push in forceVector and re-poses the
 * rider through leanRider; stepWorld applies that push to one wheel before stepping the world,
 * while accelerate, setBrakeMode and setCoasting retune the two wheel motors and record the mode
 * in state.
 */
package com.alronor.motorracing.car;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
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

/**
 * Holds every body and joint of one car; the body and joint fields stay null until createCar has
 * run.
 */
public final class CarPhysics
{
	/**
	 * Factor set by setScales or resizeParts; createCar multiplies it by scale for each CarPart
	 * and for each anchor read from partLoader.
	 */
	private float pixelRatio;
	/**
	 * Scale passed to each part's sprite, body and size update, and combined with pixelRatio for
	 * the anchors.
	 */
	private float scale;
	private World world;
	private TextureAtlas atlas;
	/**
	 * Mode code reported by getState; see that method for the values each caller sets.
	 */
	private short state = 0;
	/**
	 * Static bodies made by addTerrain, kept so clearTerrain can destroy them.
	 */
	private List<Body> terrainBodies = new ArrayList<Body>();
	/**
	 * Null until the first createCar; that null check decides between building new parts and
	 * recreating the bodies of existing ones.
	 */
	private List<CarPart> carParts = null;
	/**
	 * Push recomputed by applySteering and applied on each stepWorld; it is changed in place, and
	 * createCar and resetJoints zero it.
	 */
	private Vector2 forceVector = new Vector2(0.0F, 0.0F);
	
	/**
	 * Body fields are filled by createCar from each part's getBody or recreateBody and serve as
	 * the ends of every joint.
	 */
	private Body frontWheel = null;
	private Body forearm2 = null;
	private Body upperArm2 = null;
	private Body rearChain = null;
	private Body chassis = null;
	private Body rearWheel = null;
	private Body frontShock = null;
	private Body rearShock = null;
	private Body leg = null;
	private Body thigh = null;
	private Body forearm = null;
	private Body exhaust = null;
	private Body upperArm = null;
	private Body leg2 = null;
	private Body thigh2 = null;
	private Body head = null;
	private Body torso = null;
	
	/**
	 * Spring frequencies for the rear and front wheel joints, applied on each createCar.
	 */
	private float rearSpringHz = 9.0F;
	private float frontSpringHz = 4.0F;
	/**
	 * Maximum rear motor torque while accelerate drives the wheel.
	 */
	private float driveTorque = 2.8F;
	
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CarPhysics instance = null;
	/**
	 * Loaded from LevelConfig.bodyPath on the first createCar; it supplies the part geometry and
	 * the named joint anchor origins.
	 */
	private PartLoader partLoader;
	/**
	 * Torso part origin, refreshed whenever the torso body is built or recreated.
	 */
	private Vector2 seatOffset;
	
	/**
	 * Sets the factors createCar uses without touching existing parts; resizeParts also resizes
	 * them.
	 */
	public final void setScales(float pixelRatio, float scale) {				
		this.pixelRatio = pixelRatio;
		this.scale = scale;
	}
	
	public static CarPhysics getInstance() {				
		
	       // Later calls return the same object and World, so all terrain and car bodies share one
	       // world.
	       if(instance == null) {
	    	   instance = new CarPhysics();

	    	   // Zero gravity, and the false turns off body sleeping, so bodies keep being
	    	   // simulated even at rest.
	    	   instance.world = new World(new Vector2(0.0F, 0.0F), false);
	    	   
	    	   CollisionFilter contactFilter = new CollisionFilter();
	    	   CollisionListener contactListener = new CollisionListener();
	    	   
	    	  	instance.world.setContactFilter(contactFilter);
	    	  	instance.world.setContactListener(contactListener);
	       }
	       return instance;
	}
	
	/**
	 * Vertices are local to (x, y), since the shape is set relative to a body placed there.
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
		
		// Box2D turns these vertices into one convex polygon, so a concave ground outline has to
		// be split over several addTerrain calls.
		shape.set(vertices);		
		
		FixtureDef fixtureDef = new FixtureDef();
		// Density has no effect on a static body; the friction of 1.0 is mixed with each part's
		// own friction on contact.
		fixtureDef.density = 0.0F;  
		fixtureDef.friction = 1.0F;
		fixtureDef.restitution = 0.4F; // bounciness
		// Group index 1 marks terrain fixtures for the world's contact filtering.
		fixtureDef.filter.groupIndex = 1;
		fixtureDef.shape = shape;
		// Attach fixture to our body
		body.createFixture(fixtureDef);	
		
		// Kept so clearTerrain can remove it later.
		terrainBodies.add(body);	
	}
	
	/**
	 * Must not run inside world.step or a contact callback, when Box2D's world is locked and
	 * cannot destroy bodies.
	 */
	public final void clearTerrain()
	{
		for (int k = 0; k < terrainBodies.size(); k++)
		{
			// Destroying a body also removes its fixtures and any joints attached to it.
			world.destroyBody(terrainBodies.get(k));						
		}
		
		// Emptied after the loop, so a second call finds nothing to destroy.
		terrainBodies.clear();
	}
	
	/**
	 * Needs createCar to have run, since both wheel fields start null; the push in forceVector
	 * comes from the latest applySteering call.
	 */
	public final void stepWorld(float fixedTimestep)
	{
		// steerRight is true only for a positive tilt, so a zero or negative tilt pushes the rear
		// wheel.
		if (this.steerRight)
		{
			// false means this call does not wake the body; with sleeping turned off in
			// getInstance the body is never asleep anyway.
			frontWheel.applyForceToCenter(forceVector, false);
		}
		else
		{
			rearWheel.applyForceToCenter(forceVector, false);
		}
		
	    // Step the physics simulation forward at a rate of fixedTimestep, velocity iterations and position iterations
		this.world.step(fixedTimestep, 8, 3);
	}
	
	public final World getWorld()
	{
		// The one World that all terrain and car bodies live in.
		return world;
	}
	
	/**
	 * Returns the torso body. x and y offset every part and anchor from the layout in partLoader,
	 * and isRotating forces the atlas to be fetched again and every sprite rebuilt when the parts
	 * already exist.
	 */
	public final Body createCar(boolean isRotating, float x, float y)	
	{
		// Clearing the push and appliedLean means the applySteering call at the end always
		// re-poses the rider, since |0 - 0.2| is above the 0.1 threshold.
		forceVector.x = 0.0F;
		forceVector.y = 0.0F;
		appliedLean = 0.0F;
		state = 0;
		
		// The first call builds every CarPart; later calls keep the parts and rebuild only their
		// bodies.
		if (carParts == null)
		{
			partLoader = new PartLoader(Gdx.files.internal(LevelConfig.bodyPath));
			
			CarPart frontWheelPart;						
			CarPart rearChainPart;
			CarPart rearWheelPart;			
			CarPart chassisPart;			
			CarPart frontShockPart;
			
			CarPart rearShockPart;
			CarPart exhaustPart;
			CarPart legPart;
			CarPart thighPart;
			CarPart forearmPart;
			CarPart upperArmPart;
			CarPart leg2Part;
			CarPart thigh2Part;
			CarPart headPart;
			CarPart torsoPart;
			CarPart forearm2Part;
			CarPart upperArm2Part;
			
			// The atlas comes from AssetStore at LevelConfig.packPath; each createSprite picks a
			// region by the name it is given.
			atlas = AssetStore.getInstance().get(LevelConfig.packPath, TextureAtlas.class);
			// Parts are added in build order; the reuse branch tells them apart by getIndex, not
			// by list position.
			carParts = new ArrayList<CarPart>();						
			
			// create front wheel - dynamic
			frontWheelPart = new CarPart(1, x, y, BodyType.DynamicBody, (short) -2, 1F, 0.96F, 0.1F, world, partLoader, LevelConfig.frontWheelTexture, pixelRatio * this.scale, this.scale);
			frontWheelPart.createSprite(atlas, "banhtruoc", this.scale, this.scale);
			frontWheel = frontWheelPart.getBody();
			carParts.add(frontWheelPart);
			
			// Index 16. Like every bike part it passes (short) -2 as the fifth argument, while the
			// rider parts, indices 6 to 15, pass -1.
			rearChainPart = new CarPart(16, x, y, BodyType.DynamicBody, (short) -2, 0.3F, 0.5F, 0.3F, 
					world, partLoader, LevelConfig.rearChainTexture, pixelRatio * this.scale, this.scale);
			rearChainPart.createSprite(atlas, "xichsau", this.scale, this.scale);
			rearChain = rearChainPart.getBody();
			carParts.add(rearChainPart);
			
			rearWheelPart = new CarPart(2, x, y, BodyType.DynamicBody, (short) -2, 1F, 1F, 0.1F, world, 
					partLoader, LevelConfig.rearWheelTexture, pixelRatio * this.scale, this.scale);
			rearWheelPart.createSprite(atlas, "banhsau", this.scale, this.scale);
			rearWheel = rearWheelPart.getBody();
			carParts.add(rearWheelPart);
			
			chassisPart = new CarPart(3, x, y, BodyType.DynamicBody, (short) -2, 2F, 0.5F, 0.3F, world, 
					partLoader, LevelConfig.chassisTexture, pixelRatio * this.scale, this.scale);
			chassisPart.createSprite(atlas, "thanxe", this.scale, this.scale);			
			chassis = chassisPart.getBody();
			carParts.add(chassisPart);
			
			frontShockPart = new CarPart(4, x, y, BodyType.DynamicBody, (short) -2, 0.2F, 0.2F, 0.5F, world, 
					partLoader, LevelConfig.frontShockTexture, pixelRatio * this.scale, this.scale);
			frontShockPart.createSprite(atlas, "giamxoctruoc", this.scale, this.scale);			
			frontShock = frontShockPart.getBody();
			carParts.add(frontShockPart);
			
			rearShockPart = new CarPart(5, x, y, BodyType.DynamicBody, (short) -2, 0.2F, 0.2F, 0.5F, world,
					partLoader, LevelConfig.rearShockTexture, pixelRatio * this.scale, this.scale);
			rearShockPart.createSprite(atlas, "giamxocsau", this.scale, this.scale);
			rearShock = rearShockPart.getBody();
			carParts.add(rearShockPart);						
			
			// no sprite for this part
			exhaustPart = new CarPart(17, x, y, BodyType.DynamicBody, (short) -2, 0.1F, 0.1F, 0.1F,
					world, partLoader, LevelConfig.exhaustTexture, pixelRatio * this.scale, this.scale);
			// This body is returned by getExhaustBody and is locked to the chassis by the joint
			// built from exhaustDef below.
			exhaust = exhaustPart.getBody();
			carParts.add(exhaustPart);
			
			// From here on the rider parts are built, each passing (short) -1.
			legPart = new CarPart(6, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.6F, 
					world, partLoader, LevelConfig.legTexture, pixelRatio * this.scale, this.scale);
			legPart.createSprite(atlas, "chan", this.scale, this.scale);
			leg = legPart.getBody();
			carParts.add(legPart);
			
			thighPart = new CarPart(8, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F,
					world, partLoader, LevelConfig.thighTexture, pixelRatio * this.scale, this.scale);
			thighPart.createSprite(atlas, "dui", this.scale, this.scale);
			thigh = thighPart.getBody();
			carParts.add(thighPart);
						
			forearmPart = new CarPart(12, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.5F, 
					world, partLoader, LevelConfig.forearmTexture, pixelRatio * this.scale, this.scale);
			forearmPart.createSprite(atlas, "tay", this.scale, this.scale);
			forearm = forearmPart.getBody();
			carParts.add(forearmPart);
			
			upperArmPart = new CarPart(14, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.4F, 
					world, partLoader, LevelConfig.upperArmTexture, pixelRatio * this.scale, this.scale);
			upperArmPart.createSprite(atlas, "canhtay", this.scale, this.scale);
			upperArm = upperArmPart.getBody();
			carParts.add(upperArmPart);
					
			// Second leg reuses legTexture and the sprite name chan under its own index 7; the
			// second thigh and arm parts below do the same.
			leg2Part = new CarPart(7, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.6F, 
					world, partLoader, LevelConfig.legTexture, pixelRatio * this.scale, this.scale);
			leg2Part.createSprite(atlas, "chan", this.scale, this.scale);
			leg2 = leg2Part.getBody();
			carParts.add(leg2Part);
			
			thigh2Part = new CarPart(9, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F,
					world, partLoader, LevelConfig.thighTexture, pixelRatio * this.scale, this.scale);
			thigh2Part.createSprite(atlas, "dui", this.scale, this.scale);
			thigh2 = thigh2Part.getBody();
			carParts.add(thigh2Part);
			
			headPart = new CarPart(10, x, y, BodyType.DynamicBody, (short) -1, 0.2F, 0.2F, 0.7F, 
					world, partLoader, LevelConfig.headTexture, pixelRatio * this.scale, this.scale);
			headPart.createSprite(atlas, "dau", this.scale, this.scale);
			head = headPart.getBody();
			carParts.add(headPart);
			
			torsoPart = new CarPart(11, x, y, BodyType.DynamicBody, (short) -1, 0.2F, 0.2F, 0.5F, 
					world, partLoader, LevelConfig.bodyTexture, pixelRatio * this.scale, this.scale);
			torsoPart.createSprite(atlas, "body", this.scale, this.scale);
			torso = torsoPart.getBody();
			// The torso origin is kept as seatOffset, and the torso is also the body createCar
			// returns.
			this.seatOffset = torsoPart.getOrigin();
			carParts.add(torsoPart);
			
			forearm2Part = new CarPart(13, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.2F, 0.6F, 
					world, partLoader, LevelConfig.forearmTexture, pixelRatio * this.scale, this.scale);
			forearm2Part.createSprite(atlas, "tay", this.scale, this.scale);
			forearm2 = forearm2Part.getBody();
			carParts.add(forearm2Part);
			
			upperArm2Part = new CarPart(15, x, y, BodyType.DynamicBody, (short) -1, 0.4F, 0.1F, 0.5F, 
					world, partLoader, LevelConfig.upperArmTexture, pixelRatio * this.scale, this.scale);
			upperArm2Part.createSprite(atlas, "canhtay", this.scale, this.scale);
			upperArm2 = upperArm2Part.getBody();
			carParts.add(upperArm2Part);			
		}
		else
		{
			// Taken before the reload below sets atlas, so a null atlas also rebuilds the sprites.
			boolean reloadAtlas = isRotating || atlas == null;
			if (reloadAtlas)
			{
				atlas = AssetStore.getInstance().get(LevelConfig.packPath, TextureAtlas.class);
			}
						
			// Walks the parts in build order; the switch puts each new body back into its field by
			// the part's index.
			for (int q = 0; q < carParts.size(); q++)
			{
				if (reloadAtlas)
				{
					// Sprites are rebuilt against the freshly fetched atlas only when it was
					// reloaded.
					carParts.get(q).rebuildSprite(atlas);
				}
								
				// Indices 1 to 17 match the numbers given to the CarPart constructors in the first
				// branch.
				switch (carParts.get(q).getIndex())
				{
				case 1:
				{
					frontWheel = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 2:
				{
					rearWheel = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 3:
				{
					chassis = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 4:
				{
					frontShock = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 5:
				{
					rearShock = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 6:
				{
					leg = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 7:
				{
					leg2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 8:
				{
					thigh = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 9:
				{
					thigh2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 10:
				{
					head = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 11:
				{
					torso = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
					// Refreshes seatOffset together with the torso body, as the first build does.
					this.seatOffset = carParts.get(q).getOrigin();
				}
				break;
				case 12:
				{
					forearm = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 13:
				{
					forearm2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 14:
				{
					upperArm = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 15:
				{
					upperArm2 = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 16:
				{
				  rearChain = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				case 17:
				{
				  exhaust = carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				default:
				{
					// An index outside 1 to 17 still gets a new body, but no field points at it.
					carParts.get(q).recreateBody(x, y, partLoader, world, this.scale);
				}
				break;
				}
			}			
		}
		
		// front wheel on the chassis
		Vector2 axis = new Vector2(0.5F, -0.9F);
		// The same axis is used for the front shock's prismatic joint below, so the spring and the
		// shock slide the same way.
		WheelJointDef frontSuspensionDef = new WheelJointDef();
		// The front wheel slides along axis (0.5, -0.9) on a spring of frontSpringHz = 4 Hz. The
		// near-zero torque keeps the wheel turning almost freely.
		frontSuspensionDef.initialize(chassis, frontWheel, frontWheel.getWorldCenter(), axis);
		frontSuspensionDef.enableMotor = true;
		frontSuspensionDef.motorSpeed = 0.0F;
		frontSuspensionDef.frequencyHz = frontSpringHz;
		frontSuspensionDef.maxMotorTorque = 0.001F;				
		world.createJoint(frontSuspensionDef);
		
		// front shock slides along the fork axis
		PrismaticJointDef frontShockDef = new PrismaticJointDef();
		// The shock may slide from 0 down to -0.15 along the axis, and no motor holds it.
		frontShockDef.initialize(chassis, frontShock, frontShock.getWorldCenter(), axis);
		frontShockDef.lowerTranslation = -0.15F;
		frontShockDef.upperTranslation = 0.0F;
		frontShockDef.enableLimit = true;
		frontShockDef.maxMotorForce = 0.0F;
		frontShockDef.motorSpeed = 0.0F;
		frontShockDef.enableMotor = false;
		world.createJoint(frontShockDef);
				
		frontWheelJointDef = new RevoluteJointDef();
		// The front wheel also pivots on the front shock. This joint is kept as frontWheelJoint
		// so the drive, brake and coast modes can change its torque.
		frontWheelJointDef.initialize(frontShock, frontWheel, frontWheel.getWorldCenter());
		frontWheelJointDef.enableMotor = true;
		frontWheelJointDef.motorSpeed = 0.0F;
		frontWheelJointDef.maxMotorTorque = 0.001F;

		// The cast holds because a RevoluteJointDef always makes a RevoluteJoint.
		this.frontWheelJoint = (RevoluteJoint)this.world.createJoint(frontWheelJointDef);		
		
		// rear wheel on the chassis
		axis = new Vector2(0.0F, -1.0F);
		WheelJointDef rearSuspensionDef = new WheelJointDef();
		// The rear wheel rides a vertical spring at rearSpringHz = 9 Hz, stiffer than the front at
		// 4 Hz.
		rearSuspensionDef.initialize(chassis, rearWheel, rearWheel.getWorldCenter(), axis);
		rearSuspensionDef.frequencyHz = rearSpringHz;
		// No motor here; the rear wheel is driven through rearWheelJoint instead.
		rearSuspensionDef.enableMotor = false;
		world.createJoint(rearSuspensionDef);
		
		// this is the joint that connects the rear shock part
		// to the rear of the car 
		Vector2 anchor = partLoader.getOrigin("khopgiamxocsau.png", this.scale * this.pixelRatio).cpy();
		// Adding (x, y) to the copied origin moves the layout anchor to where this car was placed;
		// every anchor below is built the same way.
		anchor.add(new Vector2(x, y));
				
		RevoluteJointDef rearShockDef = new RevoluteJointDef();
		rearShockDef.initialize(chassis, rearShock, anchor);
		// some swing available
		rearShockDef.enableLimit = true;
		// Swing is limited to ±0.3926991 rad, that is pi/8 or 22.5 degrees either way.
		rearShockDef.upperAngle = 0.3926991F;
		rearShockDef.lowerAngle = -0.3926991F;
		
		// With maxMotorTorque 0 the enabled motor adds no resistance.
		rearShockDef.enableMotor = true;
		rearShockDef.maxMotorTorque = 0;
		rearShockDef.motorSpeed = 0;
		world.createJoint(rearShockDef);
		
		// rear chain on the same pivot
		rearShockDef.initialize(chassis, rearChain, anchor);
		// The def is re-initialized, so the chain gets the same pivot, ±pi/8 limit and zero-torque
		// motor as the rear shock.
		world.createJoint(rearShockDef);
		
		// The rear wheel ends up joined to the chain, the chassis and the rear shock, so all three
		// move with it.
		RevoluteJointDef chainWheelDef = new RevoluteJointDef();
		chainWheelDef.initialize(rearChain, rearWheel, rearWheel.getWorldCenter());
		world.createJoint(chainWheelDef);

		// tire propulsion.
		RevoluteJointDef rearWheelJointDef = new RevoluteJointDef();
		// Drive joint between the rear shock and the rear wheel. Its body A angle and spin feed
		// applySteering, and its motor is set by setBrakeMode, accelerate and setCoasting.
		rearWheelJointDef.initialize(rearShock, rearWheel, rearWheel.getWorldCenter());
		rearWheelJointDef.motorSpeed = 0.0F;			
		
		rearWheelJointDef.enableMotor = true;
		// 0.05 is the starting drag; setBrakeMode, accelerate and setCoasting overwrite it later.
		rearWheelJointDef.maxMotorTorque = 0.05F;
		
		this.rearWheelJoint = (RevoluteJoint)this.world.createJoint(rearWheelJointDef);	

		RevoluteJointDef exhaustDef = new RevoluteJointDef();
		// Limits of 0 and 0 plus a 150-torque motor at speed 0 hold the exhaust at its starting
		// angle to the chassis.
		exhaustDef.initialize(chassis, exhaust, exhaust.getWorldCenter());
		
		exhaustDef.enableLimit = true;
		exhaustDef.upperAngle = 0.0F;
		exhaustDef.lowerAngle = 0.0F;
		exhaustDef.enableMotor = true;
		exhaustDef.maxMotorTorque = 150.0F;
		exhaustDef.motorSpeed = 0.0F;		
		world.createJoint(exhaustDef);			
		
		// torso, head
		anchor = partLoader.getOrigin("khopco.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		
		neckDef = new RevoluteJointDef();
		neckDef.initialize(torso, head, anchor);
		neckDef.enableMotor = false;
						
		// no range, its rigid
		neckDef.enableLimit = true;		
		// Lower and upper limits are equal, so the neck is held at one angle until leanRider or
		// resetJoints widens it.
		neckDef.lowerAngle = CarConstants.neckAngle;
		neckDef.upperAngle = CarConstants.neckAngle;
		
		// Kept so leanRider and resetJoints can change its limits.
		this.neck = (RevoluteJoint)this.world.createJoint(neckDef);
		
		// torso, upper arms at the shoulder
		anchor = partLoader.getOrigin("khopvai.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		// Both upper arms hinge at the same shoulder anchor, each with equal limits, so they hold
		// CarConstants.shoulderAngle.
		this.shoulderDef2 = new RevoluteJointDef();
		this.shoulderDef2.initialize(torso, upperArm2, anchor);		
		this.shoulderDef2.enableLimit = true;
		this.shoulderDef2.lowerAngle = CarConstants.shoulderAngle;
		this.shoulderDef2.upperAngle = CarConstants.shoulderAngle;
		this.shoulderDef2.enableMotor = false;
		this.shoulderDef2.maxMotorTorque = 0.0F;	
		this.shoulder2 = (RevoluteJoint)this.world.createJoint(this.shoulderDef2);
		
		// This def leaves enableMotor at Box2D's default of false.
		shoulderDef = new RevoluteJointDef();
		shoulderDef.initialize(torso, upperArm, anchor);		
		shoulderDef.enableLimit = true;
		shoulderDef.lowerAngle = CarConstants.shoulderAngle;
		shoulderDef.upperAngle = CarConstants.shoulderAngle;
		this.shoulder = (RevoluteJoint)world.createJoint(shoulderDef);
		
		// khopkhuytay.png, upper arm, forearm
		anchor = partLoader.getOrigin("khopkhuytay.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		RevoluteJointDef elbowDef = new RevoluteJointDef();
		elbowDef.initialize(upperArm2, forearm2, anchor);
		elbowDef.enableMotor = false;
		elbowDef.maxMotorTorque = 0.0F;		
		elbowDef.enableLimit = true;
		
		// The elbow bends from -60 degrees (-1.0471976 rad) to 90 degrees (half pi).
		elbowDef.lowerAngle = -1.0471976F;
		elbowDef.upperAngle = MathUtils.HALF_PI;		
		world.createJoint(elbowDef);			
		
		// The elbow def is reused for the other arm at the same anchor, with the same -60 to 90
		// degree range.
		elbowDef.initialize(upperArm, forearm, anchor);
		world.createJoint(elbowDef);

		// torso, thighs
		anchor = partLoader.getOrigin("khopdui.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		
		// The second thigh is jointed first; hipDef is then replaced by a fresh def for the first
		// thigh, which leaves that joint's motor off.
		hipDef = new RevoluteJointDef();
		hipDef.initialize(torso, thigh2, anchor);		
		// An enabled motor with maxMotorTorque 0 adds no torque.
		hipDef.enableMotor = true;		
		hipDef.enableLimit = true;
		hipDef.lowerAngle = CarConstants.hipAngle;
		hipDef.upperAngle = CarConstants.hipAngle;		
		hipDef.maxMotorTorque = 0.0F;		
		this.hip2 = (RevoluteJoint)this.world.createJoint(hipDef);
		
		hipDef = new RevoluteJointDef();
		hipDef.initialize(torso, thigh, anchor);
		hipDef.enableLimit = true;
		hipDef.lowerAngle = CarConstants.hipAngle;
		hipDef.upperAngle = CarConstants.hipAngle;		
		this.hip = (RevoluteJoint)this.world.createJoint(hipDef);		
		
		// khopgoi.png, thigh, leg
		anchor = partLoader.getOrigin("khopgoi.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
	    
		// Knees follow the hip pattern: the second knee has a zero-torque motor, the first none,
		// and both hold kneeAngle until leanRider widens them.
		kneeDef2 = new RevoluteJointDef();
		kneeDef2.initialize(thigh2, leg2, anchor);
		kneeDef2.enableMotor = true;
		kneeDef2.enableLimit = true;
		kneeDef2.lowerAngle = CarConstants.kneeAngle;
		kneeDef2.upperAngle = CarConstants.kneeAngle;	
		kneeDef2.maxMotorTorque = 0.0F;
		this.knee2 = (RevoluteJoint)this.world.createJoint(kneeDef2);
		
		kneeDef = new RevoluteJointDef();
		kneeDef.initialize(thigh, leg, anchor);
		kneeDef.enableLimit = true;
		kneeDef.lowerAngle = CarConstants.kneeAngle;
		kneeDef.upperAngle = CarConstants.kneeAngle;	
		
		this.knee = (RevoluteJoint)this.world.createJoint(kneeDef);
		
		// hands on the handlebar
		anchor = partLoader.getOrigin("khoptaylai.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		// Handlebar joints have no limit, so each forearm pivots freely on the chassis until
		// resetJoints destroys the joint.
		handlebarDef = new RevoluteJointDef();
		handlebarDef.initialize(chassis, forearm2, anchor);
	    handlebarDef.enableMotor = false;
	    this.handlebar2 = (RevoluteJoint)this.world.createJoint(handlebarDef);								
	    
	    // The same anchor is read again for the other forearm.
	    anchor = partLoader.getOrigin("khoptaylai.png", this.scale * this.pixelRatio).cpy();
	    anchor.add(new Vector2(x, y));
	    handlebarDef = new RevoluteJointDef();
		handlebarDef.initialize(chassis, forearm, anchor);
	    handlebarDef.enableMotor = false;
	    this.handlebar = (RevoluteJoint)this.world.createJoint(handlebarDef);
		
		// khopdechan.png, chassis, legs
		anchor = partLoader.getOrigin("khopdechan.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		// Footrests lock each leg to the chassis at CarConstants.footrestAngle; leanRider moves
		// that angle and resetJoints destroys these joints.
		footrestDef = new RevoluteJointDef();
		footrestDef.initialize(chassis, leg2, anchor);
		footrestDef.enableMotor = false;
		footrestDef.enableLimit = true;
		footrestDef.lowerAngle = CarConstants.footrestAngle;

		footrestDef.upperAngle = CarConstants.footrestAngle;

		this.footrest2 = (RevoluteJoint)this.world.createJoint(footrestDef);
		
		anchor = partLoader.getOrigin("khopdechan.png", this.scale * this.pixelRatio).cpy();
		anchor.add(new Vector2(x, y));
		footrestDef = new RevoluteJointDef();
		footrestDef.initialize(chassis, leg, anchor);
		footrestDef.enableLimit = true;
		footrestDef.lowerAngle = CarConstants.footrestAngle;
		footrestDef.upperAngle = CarConstants.footrestAngle;
		
		this.footrest = (RevoluteJoint)this.world.createJoint(footrestDef);
		
		// Sets the starting pose and push. It needs rearWheelJoint, so it must run after all joints
		// exist.
		this.applySteering(0.2F);
		
		return torso;	
	}
	
	/**
	 * Needs carParts to exist, so createCar must have run first. Joint anchors are not moved here;
	 * the new factors reach them at the next createCar.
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
	
	
	public final void steerFromAccelerometer(GameSettings config) {
		// Accelerometer Y minus the calibration offset, divided by the sensitivity, gives the
		// tilt. For example Y 3, adjust 1 and sensitivity 4 give 0.5, and applySteering clamps
		// anything beyond ±1.
		this.applySteering((Gdx.input.getAccelerometerY() - config.getAccelAdjust()) / config.getAccelSensitivity());
	}
	
	/**
	 * True when the last tilt was positive; stepWorld then pushes the front wheel instead of the
	 * rear.
	 */
	private boolean steerRight;
	/**
	 * Signed lean last applied to the rider, positive for right and negative for left;
	 * applySteering compares new leans against it.
	 */
	private float appliedLean;
	private RevoluteJointDef frontWheelJointDef;
	/**
	 * Front wheel to front shock joint whose motor the brake, drive and coast modes set.
	 */
	private RevoluteJoint frontWheelJoint;
	private RevoluteJointDef neckDef;
	private RevoluteJointDef kneeDef2;
	private RevoluteJointDef kneeDef;
	private RevoluteJointDef hipDef;
	private RevoluteJointDef handlebarDef;
	/**
	 * Joints that pin the hands and feet to the chassis, destroyed by resetJoints.
	 */
	private RevoluteJoint handlebar2;
	private RevoluteJoint handlebar;
	private RevoluteJointDef footrestDef;
	private RevoluteJoint footrest2;
	private RevoluteJoint footrest;
	/**
	 * Rider joints whose limits leanRider narrows and resetJoints widens.
	 */
	private RevoluteJoint neck;
	private RevoluteJoint shoulder2;
	private RevoluteJointDef shoulderDef;
	private RevoluteJoint hip;
	private RevoluteJoint hip2;
	private RevoluteJoint shoulder;
	private RevoluteJoint knee2;
	private RevoluteJoint knee;
			
	// tilt in [-1, 1]; sets the push force and the rider's pose
	private void applySteering(float tilt) {
		
		// Only the size of the tilt sets the push and the pose, while its sign picks the side; a
		// tilt of -1.7 becomes lean 1 on the left.
		float lean = Math.abs(tilt);
		if (lean > 1)
		{
			lean = 1;
		}
		
		steerRight = tilt > 0;
		
		// These are body A of rearWheelJoint, which is the rear shock.
		float bodyAngle = this.rearWheelJoint.getBodyA().getAngle();
		// The spin of the rear shock decides whether a new push may be set.
		float angularVelocity = this.rearWheelJoint.getBodyA().getAngularVelocity();		
		
		// A new push is set unless the shock already spins past -5 while steering right, or past 5
		// while steering left.
		if ((steerRight && angularVelocity > -5) || (!steerRight && angularVelocity < 5))
		{
			// The push is 6 * lean along the shock's local down direction. At angle 0 and lean 1 it
			// is (0, -6).
			forceVector.x = (float) (6F * lean * Math.sin(bodyAngle));
			// With angle pi/2 and lean 0.5 the push is (3, 0).
			forceVector.y = (float) (-6F * lean * Math.cos(bodyAngle));
		}
		else
		{
			// spinning too fast already, let the push fade
			forceVector.x = forceVector.x / 2F;
			// Halving on each call makes a held push decay, for example 6 to 3 to 1.5.
			forceVector.y = forceVector.y / 2F;
		}
		
		// The push is already updated before these checks, so a skipped re-pose still keeps the
		// new force.
		if (!steerRight)
		{
			// only re-pose when the tilt changed noticeably
			if (Math.abs(appliedLean + lean) < 0.1F)
			{
				// Left leans are stored negative, so the sum measures closeness: stored -0.5 and
				// lean 0.55 give 0.05 and return early.
				return;
			}
			else
			{
				// Switching sides always re-poses: stored 0.5 followed by a left lean of 0.5 gives
				// |0.5 + 0.5| = 1.
				appliedLean = -lean;
				leanRider(lean, false);
			}
		}
		else
		{			
			// Right leans compare directly: stored 0.2 and lean 0.25 differ by 0.05, so no
			// re-pose.
			if (Math.abs(appliedLean - lean) < 0.1F)
			{
				return;
			}
			else
			{
				appliedLean = lean;
				leanRider(lean, true);
			}			
		}		
		
		
	}
	
	// narrows the rider's joint limits around the pose for the given tilt
	private void leanRider(float lean, boolean right)
	{	
		// Each rider joint gets a window of its lean constant times lean, widened by limitMargin
		// on either side; for lean 0.5 the knees allow kneeLeanRight * 0.5 ± limitMargin.
		// Footrests get no margin, so the legs stay fixed at the scaled angle.
		if (!right)
		{
			knee2.setLimits(CarConstants.kneeLeanLeft * lean - CarConstants.limitMargin, CarConstants.kneeLeanLeft * lean + CarConstants.limitMargin);
			knee.setLimits(CarConstants.kneeLeanLeft * lean - CarConstants.limitMargin, CarConstants.kneeLeanLeft * lean + CarConstants.limitMargin);			
						
			this.neck.setLimits(CarConstants.neckLeanLeft * lean - CarConstants.limitMargin, CarConstants.neckLeanLeft * lean + CarConstants.limitMargin);
			shoulder2.setLimits(CarConstants.shoulderLeanLeft * lean - CarConstants.limitMargin, CarConstants.shoulderLeanLeft * lean + CarConstants.limitMargin);
			shoulder.setLimits(CarConstants.shoulderLeanLeft * lean - CarConstants.limitMargin, CarConstants.shoulderLeanLeft * lean + CarConstants.limitMargin);
			
			hip2.setLimits(CarConstants.hipLeanLeft * lean - CarConstants.limitMargin, CarConstants.hipLeanLeft * lean + CarConstants.limitMargin);
			hip.setLimits(CarConstants.hipLeanLeft * lean - CarConstants.limitMargin, CarConstants.hipLeanLeft * lean + CarConstants.limitMargin);
								
			footrest2.setLimits(CarConstants.footrestLeanLeft * lean, CarConstants.footrestLeanLeft * lean);
			footrest.setLimits(CarConstants.footrestLeanLeft * lean, lean * CarConstants.footrestLeanLeft);
		}
		else
		{
			knee2.setLimits(CarConstants.kneeLeanRight * lean - CarConstants.limitMargin, CarConstants.kneeLeanRight  * lean + CarConstants.limitMargin);
			knee.setLimits(CarConstants.kneeLeanRight * lean - CarConstants.limitMargin, CarConstants.kneeLeanRight  * lean + CarConstants.limitMargin);						
			
			this.neck.setLimits(CarConstants.neckLeanRight * lean - CarConstants.limitMargin, CarConstants.neckLeanRight * lean + CarConstants.limitMargin);
			shoulder2.setLimits(CarConstants.shoulderLeanRight * lean - CarConstants.limitMargin, CarConstants.shoulderLeanRight * lean + CarConstants.limitMargin);
			shoulder.setLimits(CarConstants.shoulderLeanRight * lean - CarConstants.limitMargin, CarConstants.shoulderLeanRight * lean + CarConstants.limitMargin);

			hip2.setLimits(CarConstants.hipLeanRight * lean - CarConstants.limitMargin, CarConstants.hipLeanRight  * lean + CarConstants.limitMargin);
			hip.setLimits(CarConstants.hipLeanRight * lean - CarConstants.limitMargin, CarConstants.hipLeanRight  * lean + CarConstants.limitMargin);
								
			footrest2.setLimits(CarConstants.footrestLeanRight * lean, CarConstants.footrestLeanRight * lean);
			footrest.setLimits(CarConstants.footrestLeanRight * lean, lean * CarConstants.footrestLeanRight);
		}
		
	}
	
	/**
	 * Mode 1 brakes the front wheel, keeping 0.05 on the rear; mode 2 brakes both wheels with 10;
	 * mode 3 brakes only the rear wheel. Any other value just sets state 2.
	 */
	public final void setBrakeMode(int mode)
	{
		// A motor with speed 0 resists spin up to its max torque, so torque 10 acts as a strong
		// brake and 0.05 as light drag.
		this.state = 2;
		
		if (mode == 1)
		{
		  	this.frontWheelJoint.enableMotor(true);
			this.frontWheelJoint.setMotorSpeed(0);
			this.frontWheelJoint.setMaxMotorTorque(10);
			
		 	this.rearWheelJoint.enableMotor(true);
			this.rearWheelJoint.setMotorSpeed(0);
			this.rearWheelJoint.setMaxMotorTorque(0.05F);
		}
		else if (mode == 2)
		{
			this.frontWheelJoint.enableMotor(true);
			this.frontWheelJoint.setMotorSpeed(0);
			this.frontWheelJoint.setMaxMotorTorque(10);
			
			this.rearWheelJoint.enableMotor(true);
			this.rearWheelJoint.setMotorSpeed(0);
			this.rearWheelJoint.setMaxMotorTorque(10F);			
		}
		else if (mode == 3)
		{
			// Mode 3 leaves the front joint with whatever motor the previous mode gave it.
			this.rearWheelJoint.enableMotor(true);
			this.rearWheelJoint.setMotorSpeed(0);
			this.rearWheelJoint.setMaxMotorTorque(10F);
		}
	}
	
	public final void accelerate(float fixedTimeStep)
	{
		// The current motor target, which the previous accelerate call set.
		float targetSpeed = this.rearWheelJoint.getMotorSpeed();
		// Rear wheel spin; body B of this joint is the rear wheel.
		float wheelSpeed = this.rearWheelJoint.getBodyB().getAngularVelocity();
		
		float speed = targetSpeed;
		
		// Starts from the lower of the two, so a wheel already spinning past the target in the
		// negative direction is not slowed.
		if (wheelSpeed < targetSpeed)
		{
			speed = wheelSpeed;
		}
		
		// accelRate is -30, so each step moves the speed further negative: with a step of 1/60
		// from 0 it becomes -0.5.
		speed = speed + ((fixedTimeStep) * accelRate);
		
		// Above the floor the wheel is still speeding up; from -29.9 a step of 1/60 reaches -30.4,
		// which is clamped to -30 and gives state 1.
		if (speed > minSpeed)
		{
			this.state = 4;
		}
		else
		{
			speed = minSpeed;
			this.state = 1;
		}
		
		this.rearWheelJoint.enableMotor(true);
		this.rearWheelJoint.setMotorSpeed(speed);
		// driveTorque of 2.8 caps how hard the motor can push toward that speed.
		this.rearWheelJoint.setMaxMotorTorque(driveTorque);
		
		// The front wheel is left almost free while driving.
		this.frontWheelJoint.enableMotor(true);
		this.frontWheelJoint.setMotorSpeed(0);
		this.frontWheelJoint.setMaxMotorTorque(0.001F);
	}
	
	/**
	 * Speed change per second of step time, and the most negative motor speed accelerate allows.
	 */
	private float accelRate = -30F;
	private float minSpeed = -30F;
	
	/**
	 * Needs the joints built by createCar.
	 */
	public final void resetJoints()
	{
		// Clearing the push stops stepWorld from driving a wheel once the rider lets go.
		forceVector.x = 0.0F;
		forceVector.y = 0.0F;
	
		// let the rider come off the bike
		world.destroyJoint(this.handlebar2);
		world.destroyJoint(this.footrest2);
		world.destroyJoint(this.handlebar);
		world.destroyJoint(this.footrest);
		
		// Knees, neck and hips get wide free ranges from CarConstants, while the shoulders lose
		// their limits entirely.
		knee2.setLimits(CarConstants.kneeFreeLower, CarConstants.kneeFreeUpper);
		knee.setLimits(CarConstants.kneeFreeLower, CarConstants.kneeFreeUpper);
		
		this.neck.setLimits(CarConstants.neckFreeLower, CarConstants.neckFreeUpper);
		shoulder2.enableLimit(false);
		shoulder.enableLimit(false);
		
		hip2.setLimits(CarConstants.hipFreeLower, CarConstants.hipFreeUpper);
		hip.setLimits(CarConstants.hipFreeLower, CarConstants.hipFreeUpper);
		
	}
		
	public final void setCoasting()
	{
		// Both wheels get the same light 0.05 drag.
		this.state = 3;
		
		this.rearWheelJoint.enableMotor(true);
		this.rearWheelJoint.setMotorSpeed(0);
		this.rearWheelJoint.setMaxMotorTorque(0.05F);
		
		this.frontWheelJoint.enableMotor(true);
		this.frontWheelJoint.setMotorSpeed(0);
		this.frontWheelJoint.setMaxMotorTorque(0.05F);
	}
	
	/**
	 * 0 after createCar, 1 held at minSpeed, 2 after setBrakeMode, 3 coasting, 4 speeding up under
	 * accelerate.
	 */
	public final short getState()
	{
		return this.state;
	}
	
	public final void dispose()
	{
		// After this the next createCar sees the null atlas, fetches it again and rebuilds every
		// sprite.
		this.atlas.dispose();
		this.atlas = null;		
	}

	/**
	 * Null until the first createCar.
	 */
	public final Body getExhaustBody()
	{
		return this.exhaust;
	}
	
	public final List<CarPart> getParts() {
		// Returns the live list itself, not a copy, so changes to it affect later createCar and
		// resizeParts calls.
		return this.carParts;
	}
	
	/**
	 * Rear shock to rear wheel drive joint, set in createCar and read by applySteering and the
	 * motor modes.
	 */
	private RevoluteJoint rearWheelJoint;
	private RevoluteJointDef shoulderDef2;

	/**
	 * Restores the -30 floor used by accelerate.
	 */
	public final void resetMinSpeed() {
		// -30 matches the value minSpeed starts with.
		this.minSpeed = -30F;
	}
}
