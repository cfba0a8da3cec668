/*
 * Turns a contact between a group -1 fixture and a group 1 fixture into a crash, passing
 * GameScreen.onCrash the body on the group -1 side. The other three callbacks do nothing.
 */
package com.alronor.motorracing.car;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.alronor.motorracing.menu.GameScreen;

public final class CollisionListener implements ContactListener {
	@Override
	public final void beginContact(Contact contact) {
		// While GameScreen reports a crash, further contacts report nothing, so one collision
		// cannot be reported again.
		if (!GameScreen.isCrashed()) {
			final Filter a = contact.getFixtureA().getFilterData();
			final Filter b = contact.getFixtureB().getFilterData();
			
			// Box2D gives the two fixtures in no fixed order, so both orderings are tested.
			if (a.groupIndex == -1 && b.groupIndex == 1) {
				GameScreen.onCrash(contact.getFixtureA().getBody());
			} else if (b.groupIndex == -1 && a.groupIndex == 1) {
				GameScreen.onCrash(contact.getFixtureB().getBody());
			}
		}
	}
	
	@Override
	public final void endContact(Contact contact) {
		// Does nothing
	}
	
	@Override
	public final void preSolve(Contact contact, Manifold oldManifold) {
		// Does nothing
	}
	
	@Override
	public final void postSolve(Contact contact, ContactImpulse impulse) {
		// Does nothing
	}
	
}
