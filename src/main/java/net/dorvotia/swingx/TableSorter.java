/*
 * rows maps each view row to a row of the wrapped model, and getValueAt reads through it. sort
 * rebuilds rows in model order and then orders it by sortColumn. Header clicks and model changes
 * both resort and then fire events so the table reads again, but clicks sort only after
 * setTableHeader is called.
 */
package net.dorvotia.swingx;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model, sorted by a column once its header is
 * clicked. A second click on the same header reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener{
  private final TableModel model;
  private final List<Integer> rows = new ArrayList<Integer>();
  /**
   * -1 means unsorted: rows stay in model order.
   */
  private int sortColumn = -1;
  private boolean ascending = true;

  public TableSorter(TableModel model){
    this.model = model;
    model.addTableModelListener(this);
    sort();
  }

  public void setTableHeader(final JTableHeader header){
    header.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e){
        int view = header.columnAtPoint(e.getPoint());
        if(view < 0)
          return;
        int column = header.getTable().convertColumnIndexToModel(view);
        // A click on a different column starts ascending. The view index is converted because
        // columns may have been moved in the view.
        ascending = (column == sortColumn) ? !ascending : true;
        sortColumn = column;
        sort();
        fireTableDataChanged();
      }
    });
  }

  private void sort(){
    rows.clear();
    for(int i = 0; i < model.getRowCount(); i++)
      rows.add(i);
    // A column past the model's current count, as after the model loses columns, leaves model
    // order.
    if(sortColumn < 0 || sortColumn >= model.getColumnCount())
      return;
    Collections.sort(rows,new Comparator<Integer>(){
      public int compare(Integer a, Integer b){
        int c = compareValues(model.getValueAt(a,sortColumn),model.getValueAt(b,sortColumn));
        // Collections.sort is stable, so rows with equal values keep their model order in either
        // direction.
        return ascending ? c : -c;
      }
    });
  }

  /** Numbers compare as numbers, everything else by its text. */
  private static int compareValues(Object a, Object b){
    // Example: 9 and 10 parse and compare as numbers, with 9 first; 9 against abc fails parsing
    // and falls back to case-insensitive text. A null value becomes the text null.
    String sa = String.valueOf(a), sb = String.valueOf(b);
    try{
      return Double.compare(Double.parseDouble(sa),Double.parseDouble(sb));
    }catch(NumberFormatException e){
      return sa.compareToIgnoreCase(sb);
    }
  }

  public void tableChanged(TableModelEvent e){
    sort();
    // A HEADER_ROW event marks a structure change, so the table rebuilds its columns as well as
    // its rows.
    if(e.getFirstRow() == TableModelEvent.HEADER_ROW)
      fireTableStructureChanged();
    else
      fireTableDataChanged();
  }

  public int getRowCount(){
    return rows.size();
  }

  public int getColumnCount(){
    return model.getColumnCount();
  }

  public String getColumnName(int column){
    return model.getColumnName(column);
  }

  public Object getValueAt(int row, int column){
    return model.getValueAt(rows.get(row),column);
  }
}
