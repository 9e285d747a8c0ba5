/*
 * An Area subtype with a constructor that takes a java.awt.Rectangle.
 */
package net.dorvotia.cheeselab3;

import java.awt.Rectangle;
import java.awt.geom.Area;

public class RectArea extends Area {
	public RectArea( Rectangle r ) {
		return;
	}
}
