/*
 * Callbacks for map changes to rooms, players and tiles, for refresh start and end, and for
 * connection state; CheeseMapData implements them.
 */
package net.dorvotia.cheeselab3;

public interface CheeseMapListener {

	void roomChanged(CheeseRoomData room,CheeseRoomData oldroom);
	void roomDeleted(CheeseRoomData room);

	void playerChanged(CheesePlayerData player,CheesePlayerData oldplayer);

	void tileChanged(String fname);

	// Called when a refresh begins or ends
	void refreshStarted();
	void refreshFinished();

	void onlineChanged(boolean online);
}
