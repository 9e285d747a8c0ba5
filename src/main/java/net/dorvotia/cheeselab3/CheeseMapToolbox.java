/*
 * A tool bar of four editing tools, each a toggle button built from its own action, that can also
 * appear as a radio submenu through createMenu. Clicking a tool runs its action, which hands the
 * action command to setActiveTool. setActiveTool marks only the matching enabled tool as selected
 * and passes the name on to CheeseMap.set_edit_tool. getActiveTool reads the first enabled,
 * selected tool back by name.
 */
package net.dorvotia.cheeselab3;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import net.dorvotia.swingx.JSelectedButton;
import net.dorvotia.swingx.JSelectedRadioMenuItem;
import net.dorvotia.swingx.SelectedAction;

public class CheeseMapToolbox extends JToolBar {
    /**
     * Order matters: index 0 starts selected, and this order is the order of buttons and menu
     * items.
     */
    CheeseMapTool tools[] = new CheeseMapTool[4];
    
    CheeseMapToolbox() {
        tools[0] = new CheeseMapTool( new ImageIcon( "ui/ui_select.png" ), "select_tool", "Select Tool", this );
	tools[1] = new CheeseMapTool( new ImageIcon( "ui/ui_merge.png" ), "merge_tool", "Merge Tool", this );
	tools[2] = new CheeseMapTool( new ImageIcon( "ui/ui_move.png" ), "move_tool", "Move Tool", this );
	tools[3] = new CheeseMapTool( new ImageIcon( "ui/ui_delete.png" ), "delete_tool", "Delete Tool", this );

        for ( int i = 0; i < tools.length; i++ ) {
	    JToggleButton tbb = new JSelectedButton( tools[i] );
	    add( tbb );
	}
	
	// Selecting directly rather than through setActiveTool means CheeseMap.set_edit_tool is not
	// called at construction.
	tools[0].setSelected( true );
   }

    /**
     * The action command key holds the tool name, which getName returns and setActiveTool compares
     * against.
     */
    class CheeseMapTool extends SelectedAction {
        CheeseMapToolbox toolbox;

	public CheeseMapTool( ImageIcon icon, String name, String desc, CheeseMapToolbox box ) {
	    putValue( Action.ACTION_COMMAND_KEY, name );
	    putValue( Action.SHORT_DESCRIPTION, desc );
	    putValue( Action.SMALL_ICON, icon );
	    toolbox = box;
	}

	public void actionPerformed( ActionEvent e ) {
	    // The tool name is taken from the event's command, not read from this action.
	    String tool = e.getActionCommand();
	    toolbox.setActiveTool( tool );
	}

	public String getName() { return ( String )getValue( Action.ACTION_COMMAND_KEY ); }
    }
    
    class CheeseMapToolMenuItem extends JSelectedRadioMenuItem {
	CheeseMapToolMenuItem( CheeseMapTool a ) {
	    super( a );
	}

	// !icon because we have a toolbar button for that!
	protected void configurePropertiesFromAction( Action a ) {
	    super.configurePropertiesFromAction( a );
	    setIcon( null );
	}

	protected PropertyChangeListener createActionPropertyChangeListener( Action a ) {
	    // The default listener is attached straight to the action so ordinary property syncing
	    // still happens, while the returned listener clears the icon again whenever SMALL_ICON
	    // changes.
	    a.addPropertyChangeListener( super.createActionPropertyChangeListener( a ) );
	    return new PropertyChangeListener() {
		    public void propertyChange( PropertyChangeEvent evt ) {
			if ( evt.getPropertyName().equals( Action.SMALL_ICON ) )
			    setIcon( null );
		    }
		};
	}
    }

    /**
     * Disabled tools are skipped; returns null when no enabled tool is selected.
     */
    public String getActiveTool() {
        for ( int i = 0; i < tools.length; i++ )
	    if ( tools[i].isEnabled() && tools[i].isSelected() ) return tools[i].getName();
        
	return null;
    }

    /**
     * Disabled tools keep their selection; an unknown name deselects every enabled tool yet is
     * still passed to set_edit_tool, and a null name throws once an enabled tool is reached.
     */
    public void setActiveTool( String toolname ) {
        for ( int i = 0; i < tools.length; i++ )
	    if ( tools[i].isEnabled() )
	        if ( toolname.equals( tools[i].getName() ) )
		    tools[i].setSelected( true );
		else
		    tools[i].setSelected( false );

	CheeseMap.set_edit_tool( toolname );
    }

    public JMenu createMenu( String label ) {
        JMenu submenu = new JMenu( label );

	// Each call builds a new group and new items, making the menu items mutually exclusive.
	ButtonGroup toolbg = new ButtonGroup();
	for ( int i = 0; i < tools.length; i++ ) {
	    CheeseMapToolMenuItem item = new CheeseMapToolMenuItem( tools[i] );
	    
	    toolbg.add( item );
	    submenu.add( item );
	}

	return submenu;
    }
}
