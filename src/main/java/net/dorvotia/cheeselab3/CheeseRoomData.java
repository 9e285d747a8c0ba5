/*
 * Holds one map room as a serializable record: its id, name and text fields, terrain, overlays,
 * grid position, the room id reached through each of six exits, a door string per exit and a
 * modification time.
 */
package net.dorvotia.cheeselab3;

import java.io.Serializable;

class CheeseRoomData implements Serializable {
	static final long serialVersionUID = 1421642323223559658L;

	int roomid = 0;
	String name = new String();
	String edesc = new String();
	String notes = new String();
	String terrain = new String();
	String userid = new String();
	String[] overlays = new String[0];
	int x = 0;
	int y = 0;
	int z = 0;
	int exit_n = 0;
	int exit_s = 0;
	int exit_e = 0; 
	int exit_w = 0;
	int exit_u = 0;
	int exit_d = 0;
	String door_n = new String();
	String door_s = new String();
	String door_e = new String();
	String door_w = new String();
	String door_u = new String(); 
	String door_d = new String();
	long mtime = 0;
}
