/*
 * The base renderer for a CheeseCanvas. Its drawing and image methods do nothing except log a
 * level-1 warning through CheeseLab.dmesg, and get_image returns null. Subclasses override the
 * calls they support. prepare and prepare_move do nothing silently, and dispose drops the canvas
 * reference.
 */
package net.dorvotia.cheeselab3;

import java.awt.Image;

class CheeseRenderer {
    protected CheeseCanvas canvas;
    
    public void set_canvas( CheeseCanvas c ) { canvas = c; }

    public void prepare() { }

    public void draw_map( Image mapcache ) {
	CheeseLab.dmesg( 1, "Warning: " + this.getClass() + " does not provide a draw_map()" );
    }

    public void draw_players( Image screencache ) {
	CheeseLab.dmesg( 1, "Warning: " + this.getClass() + " does not provide a draw_players()" );
    }

    public void draw_hud( Image buffer ) {
	CheeseLab.dmesg( 1, "Warning: " + this.getClass() + " does not provide a draw_hud()" );
    }

    public Image get_image( String name, int width, int height ) {
	CheeseLab.dmesg( 1, "Warning: " + this.getClass() + " does not provide a get_image( String, int, int )" );
	return null;
    }

    /**
     * The base version ignores the rooms and returns false.
     */
    public boolean prepare_move( Integer rooms[] ) {
	return false;
    }
    
    public void draw_move( Image buffer, int dx, int dy ) {
	CheeseLab.dmesg( 1, "Warning: " + this.getClass() + " does not provide a draw_move()" );
    }

    /**
     * After this call, canvas is null until set_canvas is called again.
     */
    public void dispose() { canvas = null; }
}
