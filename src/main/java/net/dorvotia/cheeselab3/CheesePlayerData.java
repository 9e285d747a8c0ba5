/*
 * A serializable snapshot of one player: position, room, online flag, current and maximum mana,
 * hit and move values, and text fields. Permissions are single letters found by substring search,
 * and "A" passes every permission check. equals compares every field: the text fields null-safely
 * and the future array element by element.
 */
package net.dorvotia.cheeselab3;

import java.io.Serializable;
import java.util.Arrays;

class CheesePlayerData implements Serializable {
    /**
     * Changing this value stops earlier serialized instances from deserializing.
     */
    static final long serialVersionUID = 1675674564462909324L;
    
    String name;             // player's name
    int    x,y,z;            // x,y,z the player is at
    int    roomid;

    boolean online;  // true if the player is online

    int mana_curr, mana_max;
    int hit_curr,  hit_max;
    int move_curr, move_max;

    // text fields
    String preferences;
    String permissions;      // String with permission letters!

    // "future" array of strings that we may send over the wire
    String future[];

    public boolean has_permission( String permission ) {
	if ( permissions == null ) return false;
	// A substring test: with permissions "su", can_save and can_modify_users are true but
	// is_administrator is false.
	return permissions.indexOf( permission ) != -1;
    }
    
    public boolean can_save() { return has_permission( "A" ) || has_permission( "s" ); }
    public boolean can_modify_users() { return has_permission( "A" ) || has_permission( "u" ); }
    public boolean is_administrator() { return has_permission( "A" ); }
    
    public String toString() {
	return name + ( ( online ) ? " - online" : "" );
    }

    public boolean equals( Object obj ) {
	// The classes must match exactly, so a subclass instance is never equal.
	if ( ( obj == null ) || !( obj.getClass().equals( getClass() ) ) )
	    return false;
	CheesePlayerData p = ( CheesePlayerData )obj;
	// name must be non-null on this side or this throws; a null p.name just gives false.
	if ( !name.equals( p.name ) ) return false;
	if ( x != p.x ) return false;
	if ( y != p.y ) return false;
	if ( z != p.z ) return false;
	if ( roomid != p.roomid ) return false;
	if ( online != p.online ) return false;
	if ( mana_curr != p.mana_curr ) return false;
	if ( mana_max != p.mana_max ) return false;
	if ( hit_curr != p.hit_curr ) return false;
	if ( hit_max != p.hit_max ) return false;
	if ( move_curr != p.move_curr ) return false;
	if ( move_max != p.move_max ) return false;
	if ( !compare_objs( preferences, p.preferences ) ) return false;
	if ( !compare_objs( permissions, p.permissions ) ) return false;
	// Two null arrays compare equal here.
	if ( !Arrays.equals( future, p.future ) ) return false;

	return true;
    }

    /**
     * Both null count as equal, and exactly one null counts as unequal.
     */
    private boolean compare_objs( Object o1, Object o2 ) {
	if ( ( o1 == null ) && ( o2 != null ) ) return false;
	if ( ( o2 == null ) && ( o1 != null ) ) return false;
	if ( ( o1 == null ) && ( o2 == null ) ) return true;
	return o1.equals( o2 );
    }
}
