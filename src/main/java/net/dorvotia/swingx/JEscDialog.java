/*
 * Builds a Swing dialog that closes when the user presses Escape. The root pane it creates binds
 * Escape, while the dialog's window has focus, to posting a window-closing event on the dialog
 * itself. Escape therefore takes the same path as clicking the close box: window listeners are
 * notified, and the dialog's default close operation decides whether it hides, disposes or stays
 * open. The constructors only forward to the matching JDialog constructors.
 */
package net.dorvotia.swingx;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class JEscDialog extends JDialog{
  /**
   * JDialog calls this while it initialises, before any constructor body here runs, so the Escape
   * binding exists whichever constructor is used.
   */
  protected JRootPane createRootPane(){
    final JDialog dialog = this;
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
    JRootPane rootPane = new JRootPane();
    rootPane.registerKeyboardAction(new ActionListener(){

      public void actionPerformed(ActionEvent e) {
        dialog.dispatchEvent(new WindowEvent(dialog,WindowEvent.WINDOW_CLOSING));
      }
    },stroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rootPane;
  }
  public JEscDialog() throws HeadlessException {
    super();
  }

  public JEscDialog(Dialog owner) throws HeadlessException {
    super(owner);
  }

  public JEscDialog(Dialog owner, boolean modal) throws HeadlessException {
    super(owner, modal);
  }

  public JEscDialog(Dialog owner, String title) throws HeadlessException {
    super(owner, title);
  }

  public JEscDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
    super(owner, title, modal);
  }

  public JEscDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
    super(owner, title, modal, gc);
  }

  public JEscDialog(Frame owner) throws HeadlessException {
    super(owner);
  }

  public JEscDialog(Frame owner, String title) throws HeadlessException {
    super(owner, title);
  }

  public JEscDialog(Frame owner, String title, boolean modal) throws HeadlessException {
    super(owner, title, modal);
  }

  public JEscDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
    super(owner, title, modal, gc);
  }

  public JEscDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }
}
