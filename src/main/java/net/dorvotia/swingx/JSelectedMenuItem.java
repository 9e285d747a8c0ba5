/*
 * Makes a menu item take its label from an action's short description and its action command from
 * the action's command key, first when the action is set and again whenever either property
 * changes.
 */
package net.dorvotia.swingx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class JSelectedMenuItem extends JMenuItem{

  public JSelectedMenuItem(SelectedAction action){
    super(action);
  }
  protected void configurePropertiesFromAction(Action a) {
    super.configurePropertiesFromAction(a);
    setText((String) a.getValue(Action.SHORT_DESCRIPTION));
    // A missing short description or command key leaves the text or command null here.
    setActionCommand((String)a.getValue(Action.ACTION_COMMAND_KEY));
  }

  protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
    a.addPropertyChangeListener(super.createActionPropertyChangeListener(a));
    PropertyChangeListener listener = new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals(Action.SHORT_DESCRIPTION)){
          setText((String)evt.getNewValue());
        }
        if(evt.getPropertyName().equals(Action.ACTION_COMMAND_KEY)){
          setActionCommand((String)evt.getNewValue());
        }
      }
    };
    return listener;
  }

}
