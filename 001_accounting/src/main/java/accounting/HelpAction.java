package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Clicks the help button if it is enabled, otherwise the manual button.
 */
class HelpAction extends AbstractAction {

  final RecordToolBar toolBar;

  HelpAction( RecordToolBar plusTb ) {
    this.toolBar = plusTb;
  }

  @Override
  public void actionPerformed( ActionEvent evt ) {
    ( toolBar.helpButton.isEnabled() ? toolBar.helpButton : toolBar.manualButton ).doClick();
  }
}
