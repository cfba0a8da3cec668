/*
 * Crashes the bike on stage 1 by holding full throttle with the tilt all the way back, then checks
 * what follows: one attempt counted, four rider joints removed, an interstitial asked for through
 * the AdController, and a respawn at the start with every joint back. Dropping all bike parts 10
 * units then counts a second attempt.
 */
package com.alronor.motorracing.menu;

import static com.alronor.motorracing.menu.GameWindow.*;
import static org.junit.Assert.*;

import com.alronor.motorracing.AdController;
import com.badlogic.gdx.physics.box2d.Body;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CrashTest {
	final List<String> adCalls = new ArrayList<>();

	@After
	public void close() throws Exception {
		// The input fields are static, so the touch is released before stopping, keeping it from
		// carrying into the next window.
		touching = false;
		stop();
	}

	@Test
	public void crashReleasesTheRiderCountsAnAttemptAndRespawns() throws Exception {
		// Records interstitial requests only; banner and market calls are ignored.
		start(new AdController() {
			public void setBannerVisible(boolean visible) {
			}

			public void openMarket() {
			}

			public void showInterstitial() {
				adCalls.add("interstitial");
			}
		});
		GameScreen race = race(1);
		Body rider = field(race, "cameraBody");
		// Physics state is read through on(), between frames, not while the world steps.
		float startX = on(() -> rider.getWorldCenter().x);
		int joints = on(() -> race.carPhysics.getWorld().getJointCount());
		// full throttle, tilted all the way back: the bike loops over onto the rider
		accelerometerY = -10f;
		touchX = 780;
		touchY = 240;
		touching = true;
		// crashed is a static flag read straight from this thread; crashHandled is private and
		// read on the render thread.
		waitFor(() -> GameScreen.crashed, 10);
		accelerometerY = 0f;
		touching = false;
		waitOn(() -> (Boolean) field(GameScreen.class, "crashHandled"), 5);
		on(() -> {
			assertEquals(1, race.attempts);
			// the rider's hands and feet come off the bike
			assertEquals(joints - 4, race.carPhysics.getWorld().getJointCount());
			return null;
		});
		waitFor(() -> adCalls.contains("interstitial"), 5);

		// respawned at the start once settled
		waitOn(() -> !GameScreen.crashed, 10);
		Body respawned = field(race, "cameraBody");
		on(() -> {
			assertEquals(startX, respawned.getWorldCenter().x, 0.2f);
			assertEquals(1, race.attempts);
			assertEquals(joints, race.carPhysics.getWorld().getJointCount());
			return null;
		});

		// falling off the map counts an attempt and respawns too
		on(() -> {
			for (com.alronor.motorracing.CarPart part : race.carPhysics.getParts())
				part.getBody().setTransform(part.getBody().getPosition().add(0, -10), 0);
			return null;
		});
		waitOn(() -> race.attempts == 2, 5);
		on(() -> {
			assertEquals(startX, ((Body) field(race, "cameraBody")).getWorldCenter().x, 0.2f);
			return null;
		});
	}
}
