/*
 * A combo box model over the players from CheeseMap.map, sorted online first and then by name. The
 * array and the listener list are static, so every instance shares them. Only the first instance
 * registers for map events and builds the list. Each instance keeps its own selection. A new
 * player or a change of online state triggers a full rebuild and notification; any other update is
 * swapped into place.
 */
package net.dorvotia.cheeselab3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class CheesePlayersDataModel implements ComboBoxModel, CheeseMapListener {
    // there can only be one!
    private static CheesePlayerData players[] = null;
    private static ArrayList listeners = new ArrayList();
    private static Object firstInstance = null;

    // which item we have selected
    private Object selected = "Select a player";

    CheesePlayersDataModel() {
	if ( firstInstance == null ) {
	    firstInstance = this;

	    // set up listener...
	    CheeseMap.addCheeseMapListener( this );

	    // build list...
	    rebuildList();
	}
    }  
  
  //-----------------------------------------------------------------------------
  // Non-Public

    private void rebuildList() {
	players = CheeseMap.map.get_players();
	// Online players sort ahead of offline ones: online "bob" and offline "alice" sort as bob,
	// alice.
	Arrays.sort( players, new Comparator() {
		public int compare( Object o1, Object o2 ) {
		    CheesePlayerData p1 = ( CheesePlayerData )o1;
		    CheesePlayerData p2 = ( CheesePlayerData )o2;

		    if ( p1.online != p2.online ) return ( p1.online ) ? -1 : 1;
		    return p1.name.compareTo( p2.name );
		}
	    } );

	// The selection is fetched again by name so that it points at the refreshed player object.
	if ( selected instanceof CheesePlayerData )
	    selected = CheeseMap.map.get_player( ( ( CheesePlayerData )selected ).name );
	
	notifyListeners();
    }
  //-----------------------------------------------------------------------------
  // ComboBoxModel funcs
    
    public void setSelectedItem( Object anItem ) {
	// A null selection is ignored and the previous one is kept.
	if ( anItem == null ) return;

	selected = anItem;
	notifyListeners();
    }

    public Object getSelectedItem() { return selected; }

  //-----------------------------------------------------------------------------
  // ListModel funcs

    public int getSize() { return players.length; }

    public Object getElementAt( int index ) { return players[index]; }
    
    public void removeListDataListener( ListDataListener l ) { listeners.remove( l ); }

    public void addListDataListener( ListDataListener l ) { listeners.add( l ); }
    
  //-----------------------------------------------------------------------------
  // listeners

    private void notifyListeners() {
	// The event covers indices 0 to getSize(); with 3 players that is 0 to 3.
	ListDataEvent le = new ListDataEvent( this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() );
	for ( int i = 0; i < listeners.size(); i++ )
	    ( ( ListDataListener )listeners.get( i ) ).contentsChanged( le );
    }

    //-----------------------------------------------------------------------------
    // cheesemaplistener funcs
    public void playerChanged( CheesePlayerData player, CheesePlayerData oldplayer ) {
	// A new player, or a change in online state, can change the sort order and forces a rebuild.
	// Otherwise the position stays the same, so the entry is replaced without notifying listeners.
	// A name that is not found changes nothing.
	if ( ( oldplayer == null ) || ( oldplayer.online != player.online ) )
	    rebuildList();
	else
	    for ( int i = 0; i < players.length; i++ )
		if ( players[i].name.equals( player.name ) ) {
		    players[i] = player;
		    return;
		}
    }

    public void roomDeleted( CheeseRoomData room ) { }
    public void roomChanged( CheeseRoomData newroom, CheeseRoomData oldroom ) { }
    public void tileChanged( String fname ) {}
    
    public void refreshStarted() {}
    public void refreshFinished() {}
    public void onlineChanged( boolean online ) {}
}
