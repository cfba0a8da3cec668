/*
 * Checks that a touch in the left fifth of the 800-pixel window sets the bike's drive mode by its
 * height, read back as the rear and front wheel motors' maximum torques, and that tilting leans
 * the rider's body against the chassis.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class DriveControlsTest {
	@After
	public void close() throws Exception {
		touching = false;
		accelerometerY = 0f;
		stop();
	}

	/** Holds the left fifth at the height and returns the rear and front motor torques. */
	static float[] driveMode(GameScreen race, int y) throws Exception {
		touching = false;
		// Releasing and waiting for state 3, then pressing and waiting for state 2, makes each
		// mode come from a new press.
		waitOn(() -> race.carPhysics.getState() == 3, 5);
		touchX = 40;
		touchY = y;
		touching = true;
		waitOn(() -> race.carPhysics.getState() == 2, 5);
		RevoluteJoint rear = field(race.carPhysics, "rearWheelJoint");
		RevoluteJoint front = field(race.carPhysics, "frontWheelJoint");
		return on(() -> new float[] {rear.getMaxMotorTorque(), front.getMaxMotorTorque()});
	}

	@Test
	public void leftFifthPicksTheDriveModeByHeightAndTiltLeansTheRider() throws Exception {
		start();
		GameScreen race = race(1);
		// Touch y grows downward: 40 near the top gives rear 0.05 and front 10, 240 gives 10 on
		// both, 440 gives rear 10 and front 0.05.
		assertArrayEquals(new float[] {0.05f, 10f}, driveMode(race, 40), 0.001f);
		assertArrayEquals(new float[] {10f, 10f}, driveMode(race, 240), 0.001f);
		assertArrayEquals(new float[] {10f, 0.05f}, driveMode(race, 440), 0.001f);
		touching = false;

		// tilted forward the rider bends over the bars, tilted back he leans back
		Body torso = field(race, "cameraBody");
		Body frame = field(race.carPhysics, "chassis");
		// Taking off the chassis angle leaves only the rider's lean, whatever the bike's pitch.
		Callable<Float> lean = () -> torso.getAngle() - frame.getAngle();
		accelerometerY = 10f;
		waitOn(() -> lean.call() < -0.2f, 5);
		accelerometerY = -10f;
		waitOn(() -> lean.call() > 0.05f, 5);
	}
}
