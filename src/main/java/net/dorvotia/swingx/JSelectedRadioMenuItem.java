/*
 * Makes a radio button menu item follow a SelectedAction. Its selection tracks the action's
 * selected property, and its label tracks the action's short description instead of its name, both
 * at setup and on each change event from the action.
 */
package net.dorvotia.swingx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class JSelectedRadioMenuItem extends JRadioButtonMenuItem {
   public JSelectedRadioMenuItem(SelectedAction action){
    super(action);
  }
  protected void configurePropertiesFromAction(Action a) {
    super.configurePropertiesFromAction(a);
    setSelected(((SelectedAction) a).isSelected());
    setText((String) a.getValue(Action.SHORT_DESCRIPTION));
  }

  protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
    a.addPropertyChangeListener(super.createActionPropertyChangeListener(a));
    PropertyChangeListener listener = new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(SelectedAction.ACTION_SELECTED)) {
              // The new value is unboxed, so a selected-property change must carry a non-null
              // Boolean.
              setSelected((Boolean) evt.getNewValue());
            }
            if(evt.getPropertyName().equals(Action.SHORT_DESCRIPTION)){
              setText((String)evt.getNewValue());
            }
      }
    };
    return listener;
  }

}
