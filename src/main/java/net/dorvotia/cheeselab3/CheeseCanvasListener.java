/*
 * Callback interface for objects notified when a CheeseCanvas view changes.
 */
package net.dorvotia.cheeselab3;

public interface CheeseCanvasListener {
    public void viewChanged(CheeseCanvas canvas);
}
