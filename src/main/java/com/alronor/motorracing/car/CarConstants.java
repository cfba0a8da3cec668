package com.alronor.motorracing.car;

/**
 * The rider's joint angles in radians, relative to the sitting pose drawn in data/motorbody. A
 * lean angle is the pose at full tilt, scaled by the tilt; limitMargin is the play around it.
 */
final class CarConstants {
	/**
	 * The sitting pose is the zero point, so every rest angle is 0.
	 */
	static final float neckAngle = 0f;
	static final float shoulderAngle = 0f;
	static final float hipAngle = 0f;
	static final float kneeAngle = 0f;
	static final float footrestAngle = 0f;

	// tilted forward: the rider bends over the handlebar
	static final float neckLeanRight = 0.2f;
	static final float shoulderLeanRight = -0.064f;
	static final float hipLeanRight = 0.3f;
	static final float kneeLeanRight = 0f;
	static final float footrestLeanRight = 0f;

	// tilted back: the rider leans back
	static final float neckLeanLeft = -0.1f;
	static final float shoulderLeanLeft = 0.05f;
	static final float hipLeanLeft = -0.1f;
	static final float kneeLeanLeft = 0f;
	static final float footrestLeanLeft = 0f;

	/**
	 * Example: half tilt forward aims the hip at 0.15, with 0.08 of play around that angle.
	 */
	static final float limitMargin = 0.08f;

	// after a crash the rider falls loose within these ranges
	static final float kneeFreeLower = -0.6f;
	static final float kneeFreeUpper = 1.9f;
	static final float neckFreeLower = -0.5f;
	static final float neckFreeUpper = 0.5f;
	static final float hipFreeLower = -1.6f;
	static final float hipFreeUpper = 0.9f;
}
