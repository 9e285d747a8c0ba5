/*
 * Finds a route between two rooms by breadth-first search over their six exits and returns it as a
 * string of direction letters, one letter per step. perform_find_path takes room ids off the front
 * of a queue and passes each exit to update_elements. update_elements records a PathElement for
 * each reached room in a map keyed by id and queues the new or improved ones.
 */
package net.dorvotia.cheeselab3;

import java.util.HashMap;
import java.util.Vector;

class PathFinderBFS extends PathFinder {
	/**
	 * These fields outlive a single search: stat_loop_iter keeps counting across calls, so
	 * perform_find_path measures its limit from a snapshot taken at the start.
	 */
	private long stat_loop_iter = 0;
	private long stat_found_better_path = 0;
	private boolean avoid_water = false;
	private int max_iterations = 0;

	/**
	 * path holds one direction letter per step from the start room, so its length is the room's
	 * distance in steps.
	 */
	class PathElement {
		CheeseRoomData room;
		String path;
	} 

	protected String perform_find_path( CheeseRoomData from, CheeseRoomData to ) {
		PathElement ret = new PathElement();
		ret.room = from;
		ret.path = "";

		Vector to_explore = new Vector();
		to_explore.add( new Integer(from.roomid) );
		HashMap elements = new HashMap();
		elements.put( new Integer( from.roomid ), ret );

		boolean looping = true;
		long start_iter = this.stat_loop_iter;
		while( looping ) {
			this.stat_loop_iter++;
			Integer roomid = (Integer)to_explore.get(0);
			to_explore.remove( 0 );
			
			ret = (PathElement)elements.get( roomid );
			if( ret == null ) {
				this.set_error( "NULL element in to_explore?" );
				return null;
			} 

			// If from equals to, the first iteration stops here and the empty path is returned.
			if( ret.room.roomid == to.roomid ) {
				looping = false;
			} else {
				update_elements( elements, to_explore, ret, "n", ret.room.exit_n );
				update_elements( elements, to_explore, ret, "s", ret.room.exit_s );
				update_elements( elements, to_explore, ret, "e", ret.room.exit_e );
				update_elements( elements, to_explore, ret, "w", ret.room.exit_w );
				update_elements( elements, to_explore, ret, "u", ret.room.exit_u );
				update_elements( elements, to_explore, ret, "d", ret.room.exit_d );
			}

			// An empty queue is an error only if the target was not reached; in that case the last
			// dequeued element's path is nulled so that null is returned.
			if( to_explore.isEmpty() ) {
				if( looping == true ) {
					ret.path = null;
					this.set_error( "Unable to find a path, all routes exhausted" );
				}
				looping = false;
			}

			// With max_iterations 5 the search gives up after six dequeues without reaching the
			// target, because the difference must exceed the limit; 0 disables the check.
			if( looping == true && max_iterations != 0 && stat_loop_iter - start_iter > max_iterations ) {
				this.set_error( "Hit max_iterations" );
				ret.path = null;
				looping = false;
			}
		}

		return ret.path;
	}

	private void update_elements( HashMap elements, Vector to_explore, PathElement last, String direction, int toid ) {
		// Room ids below 1 count as no exit.
		if( toid < 1 ) {
			return;
		}

		PathElement next;
		Integer roomid = new Integer(toid);
		next = (PathElement)elements.get( roomid );
		if( next == null ) {
			next = new PathElement();
			next.path = last.path + direction;
			next.room = this.get_room( toid );

			/* may want to make a minimum path length too (since we only return first found) */
			/* that might run us into horribly suboptimal routes though */

			if( avoid_water == true && 
				( next.room.terrain.equals( "U" ) ||
				  next.room.terrain.equals( "w" ) ||
				  next.room.terrain.equals( "W" ) ) ) {
				// A rejected room is not stored, so it is looked up again whenever another room
				// reaches it.
				next = null;
			}

			if( next != null ) {

				to_explore.add( roomid );
				elements.put( roomid, next );
			}
		} else {
			// A known room is queued again only for a strictly shorter route, so its neighbours
			// are revisited from that shorter path.
			if( next.path.length()  > last.path.length() + 1 ) {
				this.stat_found_better_path++;
				to_explore.add( roomid );
				next.path = last.path + direction;
				elements.put( roomid, next );

			}
		}
	}

	public void print_stats() {
		System.out.println( "Loop iterations: "+this.stat_loop_iter );
		System.out.println( "Max iterations: "+this.max_iterations );
		System.out.println( "Better paths found: "+this.stat_found_better_path );
		System.out.println( "Avoid water: "+this.avoid_water );
		super.print_stats();
	}

	public void set_option( String key, String value ) {
		if( key.equals( "avoid_water" ) ) {
			this.avoid_water = value_to_boolean( value );
		} else if( key.equals( "max_iterations" ) ) {
			this.max_iterations = value_to_int( value );
		} else {
			super.set_option( key, value );
		}
	}
}
