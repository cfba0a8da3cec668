/*
 * Decides for Box2D whether two fixtures may touch, using Box2D's usual group and category/mask
 * rule, except that once GameScreen reports a crash a pair with group indexes -1 and -2, in either
 * order, does not collide.
 */
package com.alronor.motorracing.car;

import com.badlogic.gdx.physics.box2d.ContactFilter;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.alronor.motorracing.menu.GameScreen;

public final class CollisionFilter implements ContactFilter {
	@Override
	public final boolean shouldCollide(Fixture fixtureA, Fixture fixtureB) {
		final Filter filterA = fixtureA.getFilterData();
		final Filter filterB = fixtureB.getFilterData();
		boolean result = false;
		
		// after a crash, groups -1 and -2 no longer collide with each other
		if (!GameScreen.isCrashed() || ((filterA.groupIndex != -1 || filterB.groupIndex != -2) &&
		  (filterB.groupIndex != -1 || filterA.groupIndex != -2))) {
			// A shared nonzero group overrides the bit masks: positive collides, negative does
			// not, so two group -1 fixtures give false.
			if (filterA.groupIndex == filterB.groupIndex && filterA.groupIndex != 0) {
				result = filterA.groupIndex > 0;
			} else if ((filterA.maskBits & filterB.categoryBits) != 0 && (filterA.categoryBits & filterB.maskBits) != 0) {
				result = true;
			}
		}
		
		return result;
	}
}
