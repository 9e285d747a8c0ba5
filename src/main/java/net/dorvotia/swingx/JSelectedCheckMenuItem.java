/*
 * Makes a check box menu item follow a SelectedAction. Its check mark tracks the action's selected
 * property, and its label comes from the action's short description rather than its name, both at
 * setup and on later changes.
 */
package net.dorvotia.swingx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

public class JSelectedCheckMenuItem extends JCheckBoxMenuItem {
  public JSelectedCheckMenuItem(SelectedAction action){
    super(action);
  }
  protected void configurePropertiesFromAction(Action a) {
    super.configurePropertiesFromAction(a);
    setSelected(((SelectedAction) a).isSelected());
    // Runs after the standard setup, so it replaces the text taken from the action's name.
    setText((String) a.getValue(Action.SHORT_DESCRIPTION));
  }

  protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
    a.addPropertyChangeListener(super.createActionPropertyChangeListener(a));
    PropertyChangeListener listener = new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(SelectedAction.ACTION_SELECTED)) {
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
