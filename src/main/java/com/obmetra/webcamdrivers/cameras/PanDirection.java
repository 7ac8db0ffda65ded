package com.obmetra.webcamdrivers.cameras;

/**
 * A pan / tilt direction. The order is fixed: ordinals travel in messages, and the names are
 * formatted into camera commands.
 */
public enum PanDirection {
	Left, Right, Up, Down
}
