/*
 * Builds the toolbar of a record form: buttons for saving, clearing, deleting, undo, record
 * navigation, search, forms, menu, password change, printing, help and manual, each with a tooltip
 * and a window-wide keystroke, followed by a status label. Groups are spaced by three-space labels
 * instead of Swing separators. An optional background tint depends on the running Java version and
 * debug mode, settled once for the class, and on the root pane's transparent-title property,
 * settled once per instance. The navigation and search buttons are handed to a NavigationButtons
 * object at the end.
 */
package accounting;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.SystemInfo;
import lib.util.Version;

public class RecordToolBar extends JToolBar {
   
  /**
   * Built last in the constructor, after the buttons it receives have their tooltips and
   * keystrokes.
   */
  public final NavigationButtons navigationButtons;
  
  public final ToolButton saveButton = new ToolButton( Icons.SAVE );
  public final ToolButton clearButton = new ToolButton( Icons.CLEAR );
  public final ToolButton deleteButton = new ToolButton( Icons.DELETE );
  public final ToolButton undoButton = new ToolButton( Icons.UNDO );
  public final ToolButton firstButton = new ToolButton( Icons.FIRST );
  public final ToolButton previousButton = new ToolButton( Icons.PREVIOUS );
  public final ToolButton nextButton = new ToolButton( Icons.NEXT );
  public final ToolButton lastButton = new ToolButton( Icons.LAST );
  public final ToolButton searchButton = new ToolButton( Icons.SEARCH );
  public final ToolButton searchAgainButton = new ToolButton( Icons.SEARCH_AGAIN );
  public final ToolButton openFormButton = new ToolButton( Icons.OPEN_FORM );
  public final ToolButton menuButton = new ToolButton( Icons.MENU );
  public final ToolButton changePasswordButton = new ToolButton( Icons.CHANGE_PASSWORD );
  public final ToolButton printButton = new ToolButton( Icons.PRINT );
  public final ToolButton manualButton = new ToolButton( Icons.MANUAL );
  public final ToolButton helpButton = new ToolButton( Icons.HELP );
  public final StatusLabel2 statusLabel = new StatusLabel2();
  
  /**
   * Stays false unless setBackgroundPainted enables it while an effect is available.
   */
  private boolean paintBackground;
  
  private static final boolean debugMode = UiUtil.isDebugMode();
  private static final Color overlayColor;
  private static final boolean transparentTitleSupported;

  static {
    String version = System.getProperty( "java.version" ).replace( '_', '.' );
    // A light black overlay with alpha 14 out of 255, used only when isRecentJava holds; null
    // disables the flat overlay.
    overlayColor = isRecentJava( version ) ? new Color( 0, 0, 0, 14 ) : null;
    transparentTitleSupported = isLaterJava( version );
  }

  private static boolean isRecentJava( String version ) {
    return debugMode
        && System.getProperty( "app.preferences.id" ) == null
        && (Version.compare( version, "11.0.6" ) >= 0
            || version.startsWith( "1.8.0" ) && Version.compare( version, "1.8.0.252" ) >= 0);
  }

  private static boolean isLaterJava( String version ) {
    // Same debug-mode requirement, on 14.0.2 or later or on an 11.0.x build of at least 11.0.8.
    return debugMode
        && (Version.compare( version, "14.0.2" ) >= 0
            || version.startsWith( "11.0." ) && Version.compare( version, "11.0.8" ) >= 0);
  }
  
  /**
   * Cached result of isTransparentTitleBar; null means not yet computed.
   */
  private Boolean transparentTitle;
  
  public RecordToolBar() {
    setFloatable( false );
    setBorderPainted( true );
    setBorder( new EmptyBorder( 2, 15, 6, 0 ) );
    
    // save --------------------------------------------------------------------
    PreferencesDialog.bindSaveKey( saveButton, "Guardar" );
    
    add( saveButton );
    addSeparator();
    
    
    // clear -------------------------------------------------------------------
    Action action = DoClickAction.getInstance();
    
    // The tooltip text doubles as the key linking the keystroke in the input map to the action in
    // the action map, so both puts must use the same string.
    String text = PreferencesDialog.clearTooltip( "Limpiar" );
    KeyStroke k = PreferencesDialog.clearKeyStroke();
    clearButton.setToolTipText( text );
    // WHEN_IN_FOCUSED_WINDOW makes the keystroke work while any component in the window has focus,
    // not only the button.
    clearButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    // The same action object from DoClickAction.getInstance is registered for every button bound
    // this way.
    clearButton.getActionMap().put( text, action );
    
    add( clearButton );
    addSeparator();
    
    
    // delete ------------------------------------------------------------------
    text = PreferencesDialog.deleteTooltip( "Borrar" );
    k = PreferencesDialog.deleteKeyStroke();
    deleteButton.setToolTipText( text );
    deleteButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    deleteButton.getActionMap().put( text, action );
    
    add(deleteButton);
    addSeparator();
    
    
    // undo --------------------------------------------------------------------
    text = PreferencesDialog.undoTooltip( "Deshacer" );
    k = PreferencesDialog.undoKeyStroke();
    undoButton.setToolTipText( text );
    undoButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    undoButton.getActionMap().put( text, action );
    
    add( undoButton );
    addSeparator();
    
    
    // first -------------------------------------------------------------------
    text = "Primero" + "    Ctrl+Inicio";
    // Fixed texts and keystrokes here, unlike the save, clear, delete, undo and search buttons,
    // whose come from PreferencesDialog.
    k = KeyStroke.getKeyStroke( KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK );
    firstButton.setToolTipText( text );
    firstButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    firstButton.getActionMap().put( text, action );
    
    add( firstButton );
    
    
    // previous ----------------------------------------------------------------
    text = "Anterior" + "    ReP\u00e1g";
    k = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );
    previousButton.setToolTipText( text );
    previousButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    previousButton.getActionMap().put( text, action );
    
    add( previousButton );
    
    
    // next --------------------------------------------------------------------
    text = "Siguiente" + "    AvP\u00e1g";
    k = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );
    nextButton.setToolTipText( text );
    nextButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    nextButton.getActionMap().put( text, action );
    
    add( nextButton );
    
    
    // last --------------------------------------------------------------------
    text = "\u00daltimo" + "    Ctrl+Fin";
    k = KeyStroke.getKeyStroke( KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK );
    lastButton.setToolTipText( text );
    lastButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    lastButton.getActionMap().put( text, action );
    
    add( lastButton );
    addSeparator();
    
    
    // search ------------------------------------------------------------------
    text = PreferencesDialog.findTooltip( "Buscar" );
    k = PreferencesDialog.findKeyStroke();
    searchButton.setToolTipText( text );
    searchButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    searchButton.getActionMap().put( text, action );
    
    add( searchButton );
    
    
    // search again ------------------------------------------------------------
    text = PreferencesDialog.refindTooltip( "Rebuscar" );
    k = PreferencesDialog.refindKeyStroke();
    searchAgainButton.setToolTipText( text );
    searchAgainButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    searchAgainButton.getActionMap().put( text, action );
    
    add( searchAgainButton );
    addSeparator();
    
    
    // open form ---------------------------------------------------------------
    String s = "Abrir formulario";
    PreferencesDialog.bindKeyAction( openFormButton, s, KeyEvent.VK_F, "F" );
    
    add( openFormButton );
    
    
    // menu --------------------------------------------------------------------
    s = "Men\u00fa";
    PreferencesDialog.bindKeyAction( menuButton, s, KeyEvent.VK_M, "M" );
    
    add( menuButton );
    addSeparator();
    
    
    // change password ---------------------------------------------------------
    s = "Cambiar clave";
    PreferencesDialog.bindKeyAction( changePasswordButton, s, KeyEvent.VK_K, "K" );
    
    add( changePasswordButton );
    addSeparator();
    
    
    // print -------------------------------------------------------------------
    s = "Imprimir";
    PreferencesDialog.bindKeyAction( printButton, s, KeyEvent.VK_P, "P" );
    
    add( printButton );
    addSeparator();
    
    
    // help --------------------------------------------------------------------
    text = PreferencesDialog.helpTooltip( "Ayuda" );
    k = PreferencesDialog.helpKeyStroke();
    helpButton.setToolTipText( text );
    helpButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    helpButton.getActionMap().put( text, action );
    
    add( helpButton );
    
    
    // manual ------------------------------------------------------------------
    text = PreferencesDialog.helpTooltip( "Manual" );
    // Uses the same keystroke as the help button but maps it to a HelpAction, which clicks help
    // when it is enabled and otherwise the manual button itself.
    k = PreferencesDialog.helpKeyStroke();
    manualButton.setToolTipText( text );
    manualButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( k, text );
    
    add( manualButton );
    manualButton.getActionMap().put( text, new HelpAction( this ) );
    
    
    // status label ------------------------------------------------------------
    add( new JLabel( "   " ) );
    // The three-space label added just before separates the status label from the last button.
    add( statusLabel );
    
    navigationButtons = new NavigationButtons( firstButton, previousButton, nextButton,
        lastButton, searchButton, searchAgainButton, openFormButton );
  }
  
  
  // ---------------------------------------------------------------------------

  @Override
  public void addSeparator() {
    // Separators are plain three-space labels, so every addSeparator call in the constructor
    // inserts this label instead of a JToolBar separator.
    add( new JLabel( "   " ) );
  }
  
  
  @Override
  protected void paintChildren( Graphics g ) {
    // With a transparent title bar the toolbar color is filled first, so the children are drawn on
    // top of it.
    if( paintBackground && isTransparentTitleBar() ) {
      g.setColor( UiUtil.toolBarColor );
      g.fillRect( 0, 0, getWidth(), getHeight() );
    }
    
    super.paintChildren( g );
    
    if( paintBackground ) {
      if( isTransparentTitleBar() ) {
        if( !SystemInfo.plainPainting ) {
          Graphics2D g2 = (Graphics2D)g;
          int h = getHeight();
          // Vertical gradient from fully transparent at the top to black with alpha 24 at the
          // bottom, laid over the children; skipped when plain painting is set.
          g2.setPaint( new GradientPaint( 0.0f, 0, new Color( 0, 0, 0, 0 ),
              0.0f, h, new Color( 0, 0, 0, 24 ) ) );
          g2.fillRect( 0, 0, getWidth(), h );
        }
      } else if( overlayColor != null ) {
        // Without a transparent title the flat overlay is drawn over the children instead, if
        // isRecentJava enabled it.
        g.setColor( overlayColor );
        g.fillRect( 0, 0, getWidth(), getHeight() );
      }
    }
  }
  
  public void setBackgroundPainted( boolean b ) {
    // When neither effect is available the request is ignored and paintBackground stays false.
    if( isTransparentTitleBar() || overlayColor != null ) {
      paintBackground = b;
      repaint();
    }
  }
  
  public boolean isTransparentTitleBar() {
    // Computed once and cached, so later changes to the root pane property are not seen.
    if( transparentTitle == null ) {
      if( transparentTitleSupported ) {
        // Needs the toolbar to be inside a root pane on the first call; the property counts only
        // if it is a Boolean true.
        Object b = getRootPane().getClientProperty( "apple.awt.transparentTitleBar" );
        transparentTitle = b instanceof Boolean && ((Boolean)b).booleanValue();
      } else {
        transparentTitle = false;
      }
    }
    return transparentTitle.booleanValue();
  }
}
