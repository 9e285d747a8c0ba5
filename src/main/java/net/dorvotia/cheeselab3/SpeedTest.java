/*
 * Benchmarks room storage. It configures CheeseMap with memcache off and a testcache directory,
 * then times serialization, encode/decode, bulk inserts, cache close, sequential and random reads,
 * random updates and lookups by coordinates. starttimer and endtimer share the static rstart
 * field, so they must be called in pairs and not nested. The cache is closed and reopened between
 * phases that measure the first read after opening.
 */
package net.dorvotia.cheeselab3;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import jdbm.helper.DefaultSerializer;

public class SpeedTest {
	static Date rstart = null;

	public static void main( String[] args ) {
		int niter   = 10000;
		int nrooms  = 20000;

		// These static settings are applied before the map is created and its cache is opened.
		CheeseLab.log_level = 1;
		CheeseMap.props = new Properties();
		CheeseMap.props.setProperty( "mapdata_memcache", "false");
		CheeseMap.props.setProperty( "mapdata_memcache_preload", "false" );
		CheeseMap.cachedir = "testcache";

		CheeseMapData map = new CheeseMapData();
		map.initcache();

		starttimer( "Doing "+niter+" serializations of room data (DefaultSerializer)" );
		for( int i=0; i<niter; i++ ) {
			try {
				// The serialized bytes are thrown away; only the time is measured.
				DefaultSerializer.INSTANCE.serialize( create_room( i+1 ) );
			} catch( IOException e ) {
				CheeseLab.stacktrace();
			}
		}
		endtimer();

		starttimer( "Doing "+niter+" encodes/decodes of room data" );
		for( int i=0; i<niter; i++ ) {
			CheeseDecoder.decode_object( 
				CheeseDecoder.encode_object( create_room( i+1 ) ) );
		}
		endtimer();

		starttimer( "Injecting "+nrooms+" rooms into cache" );
		for( int i=0; i<nrooms; i++ ) {
			// Stores rooms with ids 1..nrooms, which later reads depend on.
			map.roomChanged( create_room( i+1 ), null );
		}
		endtimer();

		starttimer( "Closing cache (writing to disk)" );
		map.closecache();
		endtimer();

		// Reopened after the close, so this phase times the first reads from the cache written to
		// disk.
		map.initcache();
		starttimer( "Doing "+nrooms+" sequential reads from room cache (initial read)" );
		for( int i=0; i<nrooms; i++ ) {
			map.get_room( i+1 );
		}
		endtimer();

		starttimer( "Doing "+niter+" sequential reads from room cache" );
		for( int i=0; i<niter; i++ ) {
			// With niter 10000 and nrooms 20000, i%nrooms never wraps, so ids 1..10000 are read.
			map.get_room( (i%nrooms) + 1);
		}
		endtimer();

		starttimer( "Doing "+niter+" random reads from room cache" );
		for( int i=0; i<niter; i++ ) {
			// Math.random()*nrooms lies in [0, nrooms), so adding 1 to the truncated value gives
			// ids 1..nrooms.
			map.get_room( 
				(int)(Math.random()*nrooms) + 1);
		}
		endtimer();

		starttimer( "Doing "+niter+" random updates to room cache" );
		for( int i=0; i<niter; i++ ) {
			map.roomChanged( create_room( (int)(Math.random()*nrooms) + 1 ), null );
		}
		endtimer();

		map.closecache();
		map.initcache();
		starttimer( "Doing "+nrooms+" random reads from room cache (initial read)" );
		for( int i=0; i<nrooms; i++ ) {
			map.get_room( (int)(Math.random()*nrooms) + 1);
		}
		endtimer();

		map.closecache();
		map.initcache();
		starttimer( "Doing "+nrooms+" reads by coordinates (initial read)" );
		for( int i=0; i<nrooms; i++ ) {
			// create_room sets x, y and z to the id, so (i+1, i+1, i+1) is the position of room
			// i+1.
			map.get_room( i+1, i+1, i+1 );
		}
		endtimer();

		starttimer( "Doing "+niter+" random reads by coordinates" );
		for( int i=0; i<niter; i++ ) {
			// Three independent randoms rarely match, and rooms only lie where x, y and z are
			// equal, so most of these lookups hit coordinates with no room.
			map.get_room( 
				(int)(Math.random()*nrooms)+1, (int)(Math.random()*nrooms)+1, (int)(Math.random()*nrooms)+1 );
		}
		endtimer();
	}

	/**
	 * Rooms form a north-south chain: room n leads north to n-1 and south to n+1, so room 1 has
	 * exit_n 0. The other exits are -1.
	 */
	public static CheeseRoomData create_room( int id ) {
		CheeseRoomData room = new CheeseRoomData();
		room.roomid = id;
		room.x = id;
		room.y = id;
		room.z = id;
		room.name = "CheeseMap speedtest room No. "+id;
		room.edesc = "This is an empty room. There is not a simple thing here. The room itself is\n";
		room.edesc += "completely imaginary. Everywhere You look You see a vast void.\n The";
		room.edesc += "void seems so deep that You feel like it is sucking You straight into it.\n";
		room.edesc += "Every bone and muscle in Your body feels like it's about to disintegrate, to\n";
		room.edesc += "become one with the void, to cease to exist. Your mind feels empty and it's\n";
		room.edesc += "getting difficult to breathe. You desperately want to flee from this place.\n";
		room.edesc += "As You look around for possible exits You see some glyphs magically\n";
		room.edesc += "floating in mid-air. You blink Your eyes in amazement and soon You can read\n";
		room.edesc += "the text as the image slowly fades in:\n";
		room.edesc += "   CheeseMap speedtest room No. "+id+".\n";
		room.edesc += "   This room will self destruct in 10 seconds!\n";
		room.edesc += "The display in mid-air starts to count down. You gulp and a sudden rush of\n";
		room.edesc += "panic overwhelms You. There seems to be no way out!\n";
		room.terrain = "v";
		room.exit_n = id-1;
		room.exit_s = id+1;
		room.exit_e = -1;
		room.exit_w = -1;
		room.exit_u = -1;
		room.exit_d = -1;
		room.door_s = "void";
		room.door_n = "void";
		room.terrain = "v";
		return room;
	}

	public static void starttimer( String out ) {
		CheeseLab.dmesg(0,out );
		rstart = new Date();
	}

	/**
	 * Returns the elapsed milliseconds. If starttimer was never called, rstart is null and this
	 * throws.
	 */
	public static double endtimer() {
		Date rend = new Date();
		double rdiff = rend.getTime() - rstart.getTime();
		double secs = rdiff / 1000;
		CheeseLab.dmesg(0,"Time: "+rdiff+"ms ("+secs+" secs)" );
		return rdiff;
	}
}
