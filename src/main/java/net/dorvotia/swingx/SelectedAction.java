package net.dorvotia.swingx;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Adds support for setting the selected state of an Action.
 * <p>
 * The selected state is an "isSelected()" attribute in SelectedActions.
 * While there is no direct support for this type of property in an Action,
 * the action framework's putValue()/getValue() calls make this a fairly
 * painless task.
 */

public abstract class SelectedAction extends AbstractAction
{
	public static final String ACTION_SELECTED = "ACTION_SELECTED";

	public SelectedAction()
	{
		putValue(ACTION_SELECTED, new Boolean(false));
	}

	public SelectedAction(String title)
	{
		super(title);

		putValue(ACTION_SELECTED, new Boolean(false));
	}

	public SelectedAction(String title, ImageIcon icon)
	{
		super(title, icon);

		putValue(ACTION_SELECTED, new Boolean(false));
	}

	public boolean isSelected()
	{
		// Every constructor stores false first, so the value is set from construction on.
		return ((Boolean) getValue(ACTION_SELECTED)).booleanValue();
	}

	public void setSelected(boolean val)
	{
		// putValue fires a change only when the value differs, so repeating the current state
		// notifies no one.
		putValue(ACTION_SELECTED, new Boolean(val));
	}
}
