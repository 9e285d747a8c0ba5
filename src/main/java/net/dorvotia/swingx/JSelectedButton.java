/*
 * Keeps a toggle button's selected state in step with a SelectedAction, both when the action is
 * attached and whenever the action reports a change to its selected property.
 */
package net.dorvotia.swingx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A toggle button to be used with SelectedAction and other Selected Widgets
 */
public class JSelectedButton extends JToggleButton{
  public JSelectedButton(SelectedAction action){
    super(action);
  }
  /**
   * Accepts only a SelectedAction; any other Action fails the cast.
   */
  protected void configurePropertiesFromAction(Action a) {
    super.configurePropertiesFromAction(a);
    setSelected(((SelectedAction) a).isSelected());
  }

  protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
    // The standard listener is attached directly so the usual properties still follow the action;
    // the returned listener handles only selection.
    a.addPropertyChangeListener(super.createActionPropertyChangeListener(a));
    PropertyChangeListener listener = new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(SelectedAction.ACTION_SELECTED)) {
              setSelected((Boolean) evt.getNewValue());
            }
      }
    };
    return listener;
  }

}
