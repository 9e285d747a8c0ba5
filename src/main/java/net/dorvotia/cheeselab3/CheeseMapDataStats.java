/*
 * Serializable map statistics that CheeseMapData stores under "stats": coordinate bounds, total
 * rooms and room counts per z level.
 */
package net.dorvotia.cheeselab3;

import java.io.Serializable;
import java.util.HashMap;

public class CheeseMapDataStats implements Serializable {

	private static final long serialVersionUID = -4914600569851829452L;

	// Public properties
	public int min_x = Integer.MAX_VALUE;
	public int min_y = Integer.MAX_VALUE;
	public int min_z = Integer.MAX_VALUE;
	public int max_x = 0;
	public int max_y = 0;
	public int max_z = 0;

	public int total_rooms = 0;

	public HashMap nrooms_z = new HashMap();

}
