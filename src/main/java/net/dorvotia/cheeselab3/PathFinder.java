/*
 * Base class for path finders. find_path loads both rooms through get_room, which counts lookups
 * and reads from the connection given to set_db. It then delegates to perform_find_path, which
 * subclasses override. The base version only records an error. Failures return null, and the
 * reason is read back with get_error.
 */
package net.dorvotia.cheeselab3;

import java.sql.Connection;

class PathFinder {
	private String error = "No error";
	private Connection db = null;
	private long stat_room_lookups = 0;

	public void set_db( Connection newdb ) {
		db = newdb;
	}

	public String find_path( int fromid, int toid ) {
		CheeseRoomData from = null;
		CheeseRoomData to   = null;
		from = this.get_room( fromid );
		if( from == null ) {
			set_error( "From room is not valid" );
			return null;
		}

		to = this.get_room( toid );
		if( to == null ) {
			set_error( "To room is not valid" );
			return null;
		}

		String ret = perform_find_path( from, to );
		// An empty path is reported the same way as no path.
		if( ret != null && ret.equals( "" )) {
			ret = null; 
		}

		return ret;
	}

	protected void set_error( String newerror ) {
		this.error = newerror;
	}

	public String get_error() {
		return this.error;
	}

	protected String perform_find_path( CheeseRoomData from, CheeseRoomData to ) {
		this.set_error( "Base class does not provide a path finder" );
		return null;
	}

	protected CheeseRoomData get_room( int roomid ) {
		this.stat_room_lookups++;
		return CheeseDecoder.get_room( roomid, this.db );
	}

	public void print_stats() {
		System.out.println( "Room lookups: "+this.stat_room_lookups );
		return;
	}

	/**
	 * Does nothing here. Subclasses can override it to take settings.
	 */
	public void set_option( String key, String value ) {
		return;
	}

	/**
	 * Only the exact lowercase strings yes, 1 and true count as true. A null value throws.
	 */
	protected boolean value_to_boolean( String value ) {
		if( value.equals( "yes" ) || value.equals( "1" ) || value.equals( "true" ) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Text that is not a valid integer gives 0.
	 */
	protected int value_to_int( String value ) {
		int ret = 0;
		try {
			ret = Integer.parseInt( value );
		} catch( Exception e ) {}

		return ret;
	}
}
