/*
 * Caches map rooms for the client in a JDBM store keyed by room id, with a persisted index from
 * "x,y,z" to room ids and an optional in-memory room cache in front. As a CheeseMapListener it
 * saves changed rooms and keeps the indexes and stats current. Going online runs initcache to open
 * the store, going offline closes it, and refreshFinished commits. remap sends padded "map"
 * requests one at a time, and update_map handles each reply. get_room serves lookups and asks the
 * server for rooms that are missing or older than a wanted mtime.
 */
package net.dorvotia.cheeselab3;

import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.htree.HTree;

class CheeseMapData implements CheeseMapListener {

	// Counters used to hold back remap requests
	// while an earlier one is still outstanding
	private volatile long last_map = 0;
	/**
	 * remap copies last_map into changed_map when it sends, and refuses requests while the two are
	 * equal; update_map or a cached-area hit advances last_map to release the next one.
	 */
	private volatile long changed_map = 1;

	/**
	 * These count remaps held back versus remaps replayed by catchup_remap; only the newest
	 * held-back box is kept.
	 */
	private volatile long last_request_map = 0;
	private volatile long request_map = 0;
	private Point3d request_start = new Point3d();
	private Point3d request_end = new Point3d();

	// Size of memory cache
	private int memcache_size = 10000;

	// JDBM Database
	private RecordManager db = null;

	// Misc config vars
	private HTree cvars = null;

	// Index of roomid->record
	Map index = null;

	// Index of "x,y,z"->Integer[]{roomid,...}
	private Map memcoords = null;

	// In-memory player list
	private HashMap players = new HashMap();

	// In-memory room cache
	private Map memrooms = Collections.synchronizedMap(new HashMap(memcache_size));

	// Hashmap of room requests by roomid (Integer), valued by last requested mtime (Long)
	private HashMap lastrequest = new HashMap();

	// If this is true, everything is
	// also cached to a memory cache first
	private boolean use_memcache = false;

	private long highest_mtime = 0;

	class RemappedWindow {
		Point3d start = new Point3d();
		Point3d end = new Point3d();
	}

	/**
	 * Sent windows in request order; update_map pairs each reply with the head, so replies must
	 * come back in that order.
	 */
	private Vector remap_events = new Vector();

	/**
	 * Maps a z level to an Area; remap sends nothing when every z of a box is covered, and
	 * update_world clears it.
	 */
	private HashMap mapped_areas = new HashMap();

	// Public properties
	public CheeseMapDataStats stats = null;

	// Constructor
	CheeseMapData() {
		CheeseLab.dmesg(2,"Creating map data instance");
		CheeseMap.addCheeseMapListener(this);
	}

	public long get_highest_mtime() {
		return highest_mtime;
	}

	public void initcache() {

		if(memrooms != null)
			memrooms.clear();
		if(memcoords != null)
			memcoords.clear();

		opencache(true);

		use_memcache = CheeseMap.prop_get_boolean("mapdata_memcache",true);
		CheeseLab.dmesg(2,"Use memcache for map data: " + use_memcache);

		long max = Long.MAX_VALUE;

		try {
			Long tmp_mtime = (Long)cvars.get("highest_mtime");
			if(tmp_mtime != null) {
				CheeseLab.dmesg(2,"Got last highest mtime: " + tmp_mtime);
				max = tmp_mtime.longValue();
			} else {
				max = 0;
			}
			stats = (CheeseMapDataStats)cvars.get("stats");
			if(stats == null)
				stats = new CheeseMapDataStats();
		} catch (Exception e) {
			e.printStackTrace();
		}

		highest_mtime = max;

		// Preload reads every indexed room into memrooms and rebuilds memcoords from them, which
		// is why opencache starts memcoords empty in this mode.
		if(CheeseMap.prop_get_boolean("mapdata_memcache_preload")) {
			try {
				CheeseLab.dmesg(2,"Preloading room cache in to memory");
				for (Iterator keys = index.keySet().iterator(); keys.hasNext(); ) {
					Integer key = (Integer)keys.next();
					CheeseRoomData room = fetch_room(key);
					memrooms.put(key,room);
					put_roomid_by_coord(key,room.x,room.y,room.z);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Opens rooms.cache under CheeseMap.cachedir, closing any open store first, and loads or
	 * creates the named index map, cvars HTree and coordindex map; trans false disables JDBM
	 * transactions.
	 */
	public void opencache(boolean trans) {
		if(db != null) 
			closecache();
		try {
			File cache = new File(CheeseMap.cachedir + "/tiles");
			cache.mkdirs();
			Properties o = new Properties();
			o.put("jdbm.cache.size","2000");
			if(!trans)
				o.setProperty("jdbm.disableTransactions","true");
			db = RecordManagerFactory.createRecordManager(CheeseMap.cachedir + "/rooms.cache",o);

			// getNamedObject returns 0 for a name never set, so a new store gets empty records.
			long recid = db.getNamedObject("index");
			if(recid != 0) {
				index = (Map)db.fetch(recid);
			} else {
				index = Collections.synchronizedMap(new HashMap());
				db.setNamedObject("index",db.insert(index));
			}

			recid = db.getNamedObject("cvars");
			if(recid != 0) {
				cvars = HTree.load(db,recid);
			} else {
				cvars = HTree.createInstance(db);
				db.setNamedObject("cvars",cvars.getRecid());
			}

			recid = db.getNamedObject("coordindex");
			if(recid != 0) {
				// When preloading, the coord index is rebuilt
				// from the rooms, so don't load it from disk too.
				if(!CheeseMap.prop_get_boolean("mapdata_memcache_preload")) {
					memcoords = (Map)db.fetch(recid);
				} else {
					memcoords = Collections.synchronizedMap(new HashMap());
				}
			} else {
				memcoords = Collections.synchronizedMap(new HashMap());
				db.setNamedObject("coordindex",db.insert(memcoords));
			}

		} catch (Exception e) {
			e.printStackTrace();
			CheeseLab.die(this,1,"Unable to create room cache");
		}

	}

	/**
	 * Commits before closing; afterwards index is null, so update_map returns early and lookups by
	 * id return null until initcache runs again.
	 */
	public synchronized void closecache() {

		try {
			if(db != null) {
				commitcache();
				db.close();
			}
			index = null;
			cvars = null;
		} catch (Exception e) {
			CheeseLab.stacktrace();
			CheeseLab.die(this,1,"Unable to close room cache: " + e.toString());
		}

		db = null;
		use_memcache = false;

	}

	/**
	 * index and memcoords change only in memory, so their records are rewritten here with stats
	 * and highest_mtime, and all of it is committed together.
	 */
	private void commitcache() {

		if(db == null)
			return;

		try {
			db.update(db.getNamedObject("index"),index);
			db.update(db.getNamedObject("coordindex"),memcoords);
			cvars.put("stats",stats);
			CheeseLab.dmesg(2,"Saving highest_mtime: " + highest_mtime);
			cvars.put("highest_mtime",new Long(highest_mtime));
			db.commit();
		} catch (IOException e) {
			CheeseLab.stacktrace();
			CheeseLab.die(this,1,"Unable to save room cache: " + e.toString());
		}
	}

	// Private routines to fetch/save/delete rooms
	private synchronized CheeseRoomData fetch_room(Integer roomid) throws IOException {
		Long ie = (Long)index.get(roomid);
		CheeseRoomData room = null;
		if(ie != null)
			room = (CheeseRoomData)db.fetch(ie);
		return room;
	}

	/**
	 * Returns at once unless sync_on_world is set false, since it defaults to true.
	 */
	public void remap(int sx,int sy,int sz,int ex,int ey,int ez) {

		if(CheeseMap.prop_get_boolean("sync_on_world",true)) {
			return;
		}

		if(last_map == changed_map) {
			request_start.x = sx;
			request_start.y = sy;
			request_start.z = sz;
			request_end.x = ex;
			request_end.y = ey;
			request_end.z = ez;
			request_map++;
			CheeseLab.dmesg(1,"Skipping overactive remap, queuing for later: " + request_map);
			return;
		}
		changed_map = last_map;

		boolean found = true;
		for(int z=sz; z<=ez; z++) {

			Area area51 = (Area)mapped_areas.get(new Integer(z));
			if(area51 == null || ! area51.contains(sx,sy,ex-sx,ey-sy)) {
				found = false;
				break;
			}
		}

		if(found) {
			CheeseLab.dmesg(3,"Area already cached, map request not sent");
			// No reply will come, so last_map advances here to release the throttle.
			last_map++;
			return;
		}

		// Pads 10 cells in x and y and one level in z, clamping starts at 0: (5,5,0)-(20,20,0)
		// becomes (0,0,0)-(30,30,1).
		int pfx = 10;
		int pfy = pfx;
		int pfz = 1;

		sx -= pfx;
		ex += pfx;
		sy -= pfy;
		ey += pfy;
		sz -= pfz;
		ez += pfz;

		if(sx < 0)
			sx = 0;
		if(sy < 0)
			sy = 0;
		if(sz < 0)
			sz = 0;

		RemappedWindow w = new RemappedWindow();
		w.start.x = sx;
		w.start.y = sy;
		w.start.z = sz;
		w.end.x = ex;
		w.end.y = ey;
		w.end.z = ez;
		remap_events.add(w);
		CheeseMap.send_tx(1,"map",sx + "," + sy + "," + sz + " " + ex + "," + ey + "," + ez);
	}

	// Resend the last queued remap request, if any
	public void catchup_remap() {
		if(request_map != last_request_map) {
			CheeseLab.dmesg(1,"Trying to catch up remap requests: " + last_request_map);
			last_request_map = request_map;
			remap(request_start.x,request_start.y,request_start.z,request_end.x,request_end.y,request_end.z);
		}
	}

	/**
	 * Each reply line is "roomid,x,y,z,mtime": the room is looked up with that mtime, which
	 * requests it if stale or missing, and its id is added at its cell; window cells that no line
	 * named get the {-1} empty marker.
	 */
	public void update_map(byte[] buffer) {
		// Handle incoming map data
		String s = new String(buffer);
		BufferedReader in = new BufferedReader(new StringReader(s));
		String line;

		// Returning here skips the last_map increment, so the throttle stays held until
		// onlineChanged resets it.
		if(index == null)
			return;

		RemappedWindow w = remap_events.isEmpty() ? null : (RemappedWindow)remap_events.get(0);
		boolean clean_keys[][][] = null;
		if(w != null) {	
			// Indexed [z][x][y] from the window start; window (0,0,0)-(30,30,1) gives 2 by 31 by
			// 31.
			clean_keys = new boolean[w.end.z-w.start.z+1][w.end.x-w.start.x+1][w.end.y-w.start.y+1];
			remap_events.remove(0);
			for(int x=w.start.x; x<=w.end.x; x++) {
				for(int y=w.start.y; y<=w.end.y; y++) {
					for(int z=w.start.z; z<=w.end.z; z++) {
						clean_keys[z-w.start.z][x-w.start.x][y-w.start.y] = true;
					}
				}
			}
		}

		try {
			// A malformed line jumps to the outer catch, skipping later lines and the empty-cell
			// pass, but last_map still advances.
			while((line = in.readLine()) != null) {
				String values[] = line.split(",");

				int roomid = Integer.parseInt(values[0]);
				int x = Integer.parseInt(values[1]);
				int y = Integer.parseInt(values[2]);
				int z = Integer.parseInt(values[3]);

				get_room(roomid,Long.parseLong(values[4]));

				try {
					if(w != null)
						clean_keys[z-w.start.z][x-w.start.x][y-w.start.y] = false;
					Integer val = new Integer(roomid);
					put_roomid_by_coord(val,x,y,z);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(w != null)
			for(int x=w.start.x; x<=w.end.x; x++) {
				for(int y=w.start.y; y<=w.end.y; y++) {
					for(int z=w.start.z; z<=w.end.z; z++) {
						if(clean_keys[z-w.start.z][x-w.start.x][y-w.start.y]) {
							String coordkey = x + "," + y + "," + z;
							// {-1} marks a cell as checked and empty, unlike a cell with no entry.
							memcoords.put(coordkey,new Integer[]{new Integer(-1)});
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		last_map++;
	}

	public void update_world() {
		CheeseLab.dmesg(3,"World changed! Killing area cache.");
		mapped_areas.clear();
	}

	private synchronized void save_room(Integer roomid,CheeseRoomData room) throws IOException {

		Long ie = (Long)index.get(roomid);

		if(ie == null) {
			ie = new Long(db.insert(room));
			index.put(roomid,ie);
		} else {
			db.update(ie,room);
		}

	}

	private synchronized void delete_room(Integer roomid) throws IOException {

		Long ie = (Long)index.get(roomid);

		if(ie != null) {
			db.delete(ie);
		}
		index.remove(roomid);
	}

	// Player routines
	public CheesePlayerData[] get_players() {
		Vector data = new Vector();
		try {
			for (Iterator values = players.values().iterator(); values.hasNext(); ) {
				data.add(values.next());
			}
		} catch (Exception e) {
			CheeseLab.dmesg(0,"Exception in get_players: " + e);
			e.printStackTrace();
		}
		return (CheesePlayerData[])data.toArray(new CheesePlayerData[0]);
	}
	public CheesePlayerData get_player(String name) {
		try {
			return (CheesePlayerData)players.get(name);
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the first roomid at this location
	public Integer get_roomid_by_coord(int x,int y,int z) {
		Integer roomids[] = null;
		String coordkey = x + "," + y + "," + z;
		// Values are id arrays, newest first; a cell found empty holds {-1}, which is returned as
		// is, while an unknown cell gives null.
		roomids = (Integer[])memcoords.get(coordkey);

		if(roomids == null)
			return null;

		return roomids[0];
	}
	// Add roomid to coord map
	private void put_roomid_by_coord(Integer roomid,int x,int y,int z) {
		String coordkey = x + "," + y + "," + z;
		Integer old_roomids[] = (Integer[])memcoords.get(coordkey);
		// The new id goes in front unless already present, e.g. {7} plus 9 gives {9,7}; no entry
		// or {-1} becomes {roomid}.
		if(old_roomids != null && old_roomids[0].intValue() != -1) {
			int i;
			for(i=0; i<old_roomids.length; i++) {
				if(old_roomids[i].equals(roomid)) {
					break;
				}
			}
			if(i<old_roomids.length)
				return;
			Integer new_roomids[] = new Integer[old_roomids.length+1];
			System.arraycopy(old_roomids,0,new_roomids,1,old_roomids.length);
			new_roomids[0] = roomid;
			
			memcoords.put(coordkey,new_roomids);

		} else {
			memcoords.put(coordkey,new Integer[]{roomid});
		}
	}
	// Delete roomid from coord map
	private void del_roomid_by_coord(Integer roomid,int x,int y,int z) {
		String coordkey = x + "," + y + "," + z;
		Integer old_roomids[] = (Integer[])memcoords.get(coordkey);
		// Removing the only id, or touching a cell with no entry, leaves {-1}; otherwise the id is
		// cut out keeping order, e.g. {9,7} minus 9 gives {7}.
		if(old_roomids == null || (old_roomids.length == 1 && old_roomids[0].equals(roomid))) {
			memcoords.put(coordkey,new Integer[]{new Integer(-1)});
			return;
		}

		int i;
		for(i=0; i<old_roomids.length; i++) {
			if(old_roomids[i].equals(roomid)) {
				break;
			}
		}
		if(i==old_roomids.length)
			return;
		
		Integer new_roomids[] = new Integer[old_roomids.length-1];

		System.arraycopy(old_roomids,0,new_roomids,0,i);
		System.arraycopy(old_roomids,i+1,new_roomids,i,old_roomids.length-i-1);

		memcoords.put(coordkey,new_roomids);

	}
	/**
	 * Both an unknown cell and the {-1} marker give null, as does a call before opencache.
	 */
	public CheeseRoomData get_room(int x,int y,int z) {
		Integer roomid = null;

		if(memcoords == null)
			return null;

		roomid = get_roomid_by_coord(x,y,z);

		if(roomid != null && roomid.intValue() == -1)
			roomid = null;

		if(roomid == null) {
			return null;
		}

		return get_room(roomid.intValue());
	}

	/**
	 * mtime 1 asks the server only for rooms not stored, because their placeholder has mtime 0.
	 */
	public CheeseRoomData get_room(int id) {
		return get_room(id,1);
	}

	public CheeseRoomData get_room(int id,long mtime) {
		return get_room(id,mtime,true);
	}
	public CheeseRoomData get_room(int id,long mtime,boolean askserver) {
		if(use_memcache)
			return mem_get_room(id,mtime,askserver);
		return disk_get_room(id,mtime,askserver);
	}

	/**
	 * A missing entry, or one older than the wanted mtime, is fetched through disk_get_room, and
	 * that result, even null, replaces the entry.
	 */
	private CheeseRoomData mem_get_room(int id,long mtime,boolean askserver) {

		CheeseRoomData room = (CheeseRoomData)memrooms.get(new Integer(id));
		
		// If it's in cache, but too old
		// We'll set room to null so it gets forced to disk
		if(room != null && mtime > room.mtime)
			room = null;

		// Once the cache is 95% full, trim back 20% of it
		if(room == null) {
			room = disk_get_room(id,mtime,askserver);

			// With memcache_size 10000 this trims at 9500 entries, removing 2000 keys in HashMap
			// iteration order, not by age.
			if(memrooms.size() >= memcache_size * 0.95) {
				Iterator it = memrooms.keySet().iterator();
				int n = memcache_size/5;
				Object keys[] = new Object[n];
				try {
					for(int i=0; i<n; i++)
						keys[i] = it.next();
				} catch (ConcurrentModificationException e) {
				}
				for(int i=0; i<n; i++) {
					memrooms.remove(keys[i]);
				}
			}
			memrooms.put(new Integer(id),room);
		}

		return room;
	}

	/**
	 * Returns null on any exception, or when the room is not stored and askserver is false; ids
	 * below 1 get an "Invalid room" object that is never written to disk.
	 */
	private CheeseRoomData disk_get_room(int id,long mtime,boolean askserver) {
		CheeseRoomData room;

		if(id < 1) {
			CheeseLab.dmesg(1,"Invalid roomid requested: " + id);
			CheeseLab.stacktrace();
			room = new CheeseRoomData();
			room.name = "Invalid room";
			room.terrain = "?";
			room.overlays = new String[0];
			room.mtime = 0;
			return room;
		}

		try {
			room = fetch_room(new Integer(id));
			if(room == null && askserver) {
				// Not cached yet, return a placeholder while the server is asked
				room = new CheeseRoomData();
				room.name = "Uncached Room (loading)";
				room.terrain = "?";
				room.overlays = new String[0];
				room.mtime = 0;
			}

			if(askserver && room.mtime < mtime) {
				// Only ask again if a newer mtime is wanted than last requested
				Long last_requesttime = (Long)lastrequest.get(new Integer(id));
				// lastrequest keeps the highest mtime asked for per room, so repeated lookups
				// don't resend: cached mtime 5 with wanted 7 sends get id:5 once, and a later
				// lookup wanting 8 sends again.
				if(last_requesttime == null || last_requesttime < mtime) {
					CheeseLab.dmesg(2,"Requesting room " + room.roomid + " (" + room.mtime + "<" + mtime + ")");
					CheeseMap.send_tx(1,"get",id + ":" + room.mtime);
					lastrequest.put(new Integer(id),new Long(mtime));
				}
			}

			return room;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Old coordinates are cleared before the new ones are added: for a room that did not move,
	 * adding first and then deleting would drop the id just added.
	 */
	public void roomChanged(CheeseRoomData room,CheeseRoomData oldroom) {
		CheeseLab.dmesg(2,"Updating room " + room.roomid + " in cache");
		Integer roomid = new Integer(room.roomid);
		try {
			save_room(roomid,room);
			if(room.mtime > highest_mtime) {
				highest_mtime = room.mtime;
			}
			if(oldroom != null)
				del_roomid_by_coord(new Integer(oldroom.roomid),oldroom.x,oldroom.y,oldroom.z);
			put_roomid_by_coord(roomid,room.x,room.y,room.z);
			if(use_memcache)
				memrooms.put(roomid,room);
		} catch (Exception e) {
			CheeseLab.dmesg(0,"Error saving object room: " + e);
			e.printStackTrace();
		}
		// Max fields start at 0 and min fields at Integer.MAX_VALUE, so the first room sets the
		// minima.
		if(stats.max_x < room.x) stats.max_x = room.x;
		if(stats.max_y < room.y) stats.max_y = room.y;
		if(stats.max_z < room.z) stats.max_z = room.z;
		if(stats.min_x > room.x) stats.min_x = room.x;
		if(stats.min_y > room.y) stats.min_y = room.y;
		if(stats.min_z > room.z) stats.min_z = room.z;

		// Only rooms without a previous version count; the first room at z 2 sets nrooms_z entry 2
		// to 1.
		if(oldroom == null) {

			stats.total_rooms++;
			int n = 0;
			Integer zkey = new Integer(room.z);
			Integer nr = (Integer)stats.nrooms_z.get(zkey);
			if(nr != null)
				n = nr.intValue();
			n++;
			stats.nrooms_z.put(zkey,new Integer(n));

		}

	}

	public void roomDeleted(CheeseRoomData room) {
		CheeseLab.dmesg(2,"Deleting room " + room.roomid + " from cache");
		Integer roomid = new Integer(room.roomid);
		del_roomid_by_coord(roomid,room.x,room.y,room.z);
		if(use_memcache)
			memrooms.remove(roomid);
		try {
			delete_room(roomid);
		} catch (IOException e) {
			CheeseLab.dmesg(0,"Error deleting room from cache: " + e);
			e.printStackTrace();
		}
	}

	public void onlineChanged(boolean online) {
		if(online) {
			// A request left outstanding by the last connection gets no reply.
			changed_map = last_map + 1;
			// Emptying the queue pairs the next reply with a window of this connection.
			remap_events.clear();
			initcache();
		} else {
			closecache();
		}
	}

	public void playerChanged(CheesePlayerData player,CheesePlayerData oldplayer) {
		CheeseLab.dmesg(2,"Updating player");

		try {
			CheeseLab.dmesg(3,"Saving player: " + player.name);
			// Keyed by name, so an update replaces the earlier object; players are never written
			// to the store.
			players.put(player.name,player);
		} catch (Exception e) {
			CheeseLab.dmesg(0,"Error saving player object player: " + e);
			e.printStackTrace();
		}
	}

	public void tileChanged(String fname) {
	}

	public void refreshStarted() {
	}
	public void refreshFinished() {
			// The room changes of a refresh are committed together here.
			commitcache();
	}

	public String get_sysinfo() {
		String sysinfo = "";

		if(stats != null)
			sysinfo += "Total rooms on map: " + stats.total_rooms + "\n";
		if(memrooms != null)
			sysinfo += "Rooms in memcache: " + memrooms.size() + "\n";

		return sysinfo;
	}

}
