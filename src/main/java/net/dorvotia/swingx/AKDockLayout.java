/*
 * Components are kept in the order they were added, each with its edge string, and every sizing or
 * layout pass rebuilds per-edge lists of the visible ones from that order. size grows the center's
 * largest size by the edge components. layoutContainer cuts North, South, West and East strips
 * from the insets inward, and the center takes what is left.
 */
package net.dorvotia.swingx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A border layout where several components (toolbars) may dock at the same edge: each edge
 * stacks its components outwards-in, and "Center" gets the rest. A toolbar dragged by its handle
 * is added again with the edge it was dropped at, so it docks there.
 */
public class AKDockLayout implements LayoutManager2{
  /**
   * size applies the edges in this order, so North and South widths are maxed before the East and
   * West widths are added.
   */
  private static final String[] EDGES = { "North", "South", "East", "West" };

  private final Map<Component,String> constraints = new HashMap<Component,String>();
  private final List<Component> order = new ArrayList<Component>();

  public void addLayoutComponent(Component comp, Object constraint){
    // A null constraint means Center; any other object is used by its toString, and a string other
    // than the four edges or Center is stored but never given bounds.
    String edge = (constraint == null) ? "Center" : constraint.toString();
    // Removing first sends a re-added component to the end of order, so a redocked toolbar becomes
    // the innermost one at its new edge.
    removeLayoutComponent(comp);
    constraints.put(comp,edge);
    order.add(comp);
  }

  public void addLayoutComponent(String name, Component comp){
    addLayoutComponent(comp,name);
  }

  public void removeLayoutComponent(Component comp){
    constraints.remove(comp);
    order.remove(comp);
  }

  /** The edge the component was added at, or null if it is not in this layout. */
  public Object getConstraints(Component comp){
    return constraints.get(comp);
  }

  private List<Component> visible(String edge){
    List<Component> list = new ArrayList<Component>();
    for(Component c : order)
      if(c.isVisible() && edge.equals(constraints.get(c)))
        list.add(c);
    return list;
  }

  private Dimension size(Container parent, boolean preferred){
    Dimension center = new Dimension(0,0);
    for(Component c : visible("Center")){
      Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
      center.width = Math.max(center.width,d.width);
      center.height = Math.max(center.height,d.height);
    }
    // Example: a center preferring 200x100, a North toolbar of 300x30 and a West one of 40x150
    // give 300x130 after North, then 340x150 after West, plus the insets.
    int width = center.width, height = center.height;
    for(String edge : EDGES){
      boolean horizontal = edge.equals("North") || edge.equals("South");
      for(Component c : visible(edge)){
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        if(horizontal){
          height += d.height;
          width = Math.max(width,d.width);
        } else {
          width += d.width;
          height = Math.max(height,d.height);
        }
      }
    }
    Insets in = parent.getInsets();
    return new Dimension(width + in.left + in.right,height + in.top + in.bottom);
  }

  public Dimension preferredLayoutSize(Container parent){
    return size(parent,true);
  }

  public Dimension minimumLayoutSize(Container parent){
    return size(parent,false);
  }

  public Dimension maximumLayoutSize(Container target){
    return new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
  }

  public void layoutContainer(Container parent){
    Insets in = parent.getInsets();
    int top = in.top;
    int bottom = parent.getHeight() - in.bottom;
    int left = in.left;
    int right = parent.getWidth() - in.right;
    // North components span the full inner width and stack downward at their preferred heights,
    // and South ones stack upward; West and East then get only the height left between them.
    for(Component c : visible("North")){
      int h = c.getPreferredSize().height;
      c.setBounds(left,top,right - left,h);
      top += h;
    }
    for(Component c : visible("South")){
      int h = c.getPreferredSize().height;
      bottom -= h;
      c.setBounds(left,bottom,right - left,h);
    }
    for(Component c : visible("West")){
      int w = c.getPreferredSize().width;
      c.setBounds(left,top,w,bottom - top);
      left += w;
    }
    for(Component c : visible("East")){
      int w = c.getPreferredSize().width;
      right -= w;
      c.setBounds(right,top,w,bottom - top);
    }
    // Every Center component receives the same remaining rectangle, clamped to zero when the edges
    // take more than the container holds.
    for(Component c : visible("Center"))
      c.setBounds(left,top,Math.max(0,right - left),Math.max(0,bottom - top));
  }

  public float getLayoutAlignmentX(Container target){
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target){
    return 0.5f;
  }

  /**
   * Nothing is cached, since sizes are recomputed on every call.
   */
  public void invalidateLayout(Container target){
  }
}
