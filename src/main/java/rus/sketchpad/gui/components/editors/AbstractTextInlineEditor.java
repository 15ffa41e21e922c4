package rus.sketchpad.gui.components.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import editing.EditorBorder;
import editing.EditorStyle;
import editing.LocationListener;
import filter.Filter;
import filter.NoneFilter;
import richtext.NamesResolver;
import richtext.RichText;
import rus.sketchpad.control.impl.controllers.ObjectPickController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.components.editors.richeditor.RichTextInlineEditor;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewCanvas;

/**
 * Abstract class for text inline editors in sketches.
 */
public abstract class AbstractTextInlineEditor extends JComponent
  implements MouseListener, MouseMotionListener, EditorListener {

  private static final Log log = LogFactory.getLog(AbstractTextInlineEditor.class);

  // editor behavior properties
  private boolean dispatchLastEvent = false;
  /** The edited text sizes by content: the editor grows to its preferred height while typing. */
  private boolean sizeByContent = false;


  /** Show toolbar or not. */
  protected final boolean showToolbar;

  /** Object that gathers objects to put into text. */
  protected final ObjectPickController gatherer;

  /** Canvas on which the editor instance is located. */
  protected final ViewCanvas canvas;

  /** Editable sheet. */
  protected final ISheet sheet;

  /** Border around editor. */
  protected final EditorBorder border;

  protected final LocationListener locationListener;

  /** Editor style. */
  protected final EditorStyle style;

  /** Source text of inline editor. */
  protected final String text;

  /** Editor component. */
  protected final JComponent editor;

  protected final InlineEditor helper;

  /** Editor toolbar. */
  protected final JToolBar toolbar;

  protected final InlineEditorCallback editorCallback;

  
  /**
   * Picks the editor by text mode: any mode other than TEX gets the rich text editor, TEX gets the
   * TeX editor. Both are made visible and focused before return, so callers receive an editor
   * ready for input.
   */
  public static AbstractTextInlineEditor create(EditorBorder border, EditorStyle style,
      Filter objectFilter,
      RichText text,
      boolean showToolbar,
      boolean selectAll,
      ViewCanvas canvas, IApplicationGlobal global,
      ISheet sheet,       
      InlineEditorCallback editorCallback)  {
    if (text.getMode() != TextMode.TEX) {
      AbstractTextInlineEditor editor = RichTextInlineEditor.create(border, style,
          objectFilter, text.getText(), showToolbar, selectAll, canvas, sheet,
          global, new ObjectReferences(sheet, false), editorCallback);
    editor.setVisible(true);
    editor.focusEditor();
    return editor;
  } else { // tex mode
    AbstractTextInlineEditor editor = TeXTextInlineEditor.create(border, style, objectFilter, 
        text.getText(), showToolbar, selectAll, canvas, sheet, global, new ObjectReferences(sheet, false), editorCallback);
    editor.setVisible(true);
    editor.focusEditor();
    return editor;
  }                        
  }

  /**
   * Order matters here: the editor must be added to the canvas before getParent() is read, and
   * toolbar and listeners are wired before setupEditor and editorCreated run.
   */
  protected AbstractTextInlineEditor(final EditorBorder border, final EditorStyle style,
      Filter objectFilter, String text, boolean showToolbar, boolean selectAll,
      final ViewCanvas canvas, final ISheet sheet,
      IApplicationGlobal global, NamesResolver namesResolver,
      InlineEditorCallback editorCallback, JComponent editor, InlineEditor helper) {
    this.showToolbar = showToolbar;
    this.text = text;
    this.canvas = canvas;
    this.editorCallback = editorCallback;
    this.sheet = sheet;
    this.border = border;
    this.style = style;
    this.editor = editor;
    this.helper = helper;
    this.gatherer = new ObjectPickController(global, objectFilter, this);
    
    // attach the inline editor to the canvas
    canvas.addInlineEditor(this);

    // cover the whole parent component
    Rectangle rect = getParent().getBounds();
    // Parent bounds are in the grandparent's coordinates, so the origin is reset to make this
    // overlay cover the parent exactly from its own top-left corner.
    rect.x = 0;
    rect.y = 0;
    setBounds(rect);

    // load palette from document store
    helper.setPalette(sheet.getWorkbook().getConstructionDefaults().getPalette());
    helper.setObjectFilter(objectFilter);

    // Key handling is attached to the inner editor component, not to this overlay, because the
    // editor holds keyboard focus.
    setupKeyboardEventListener();

    // show different components
    setLayout(null);

    add(editor);

    // create toolbar
    if( this.showToolbar ) {
      // The shared toolbar is wrapped in a private JToolBar so that border, cursor and float
      // settings apply here only, not to the shared instance.
      final JToolBar sharedToolBar = helper.getSharedToolBar();
      toolbar = new JToolBar();
      toolbar.add( sharedToolBar );
      setupActionsAndToolbar();
      add(toolbar);
    }
    else {
      // Final field must be assigned on every path; a null toolbar is what later code checks when
      // showToolbar is false.
      toolbar = null;
    }

    // Runs after the toolbar exists because subclasses may touch it; notifies the callback only
    // afterwards.
    setupEditor(canvas, namesResolver);

    // notify about everything is done
    editorCallback.editorCreated(editor);

    // add location listener
    locationListener = new LocationListener() {
      public void locationChanged() {
        updateEditorPosition();
      }
    };
    // Every later border move repositions the editor through this listener.
    border.attachToEditor(locationListener);

    // update position
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Deferred so that the first positioning runs after the current layout pass has given this
        // component real bounds.
        locationListener.locationChanged();
      }
    });

    // enable/disable object picking
    gatherer.activate( objectFilter != NoneFilter.NONE );

    // update cursor
    setCursor(canvas.getCursor());
    // The cursor is copied on every move because the canvas cursor changes while objects are
    // picked.
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        setCursor(canvas.getCursor());
      }
    });

    // redirect all events to event handler methods
    addMouseListener(this);
    addMouseMotionListener(this);

    // make the editor component focusable
    setFocusable(true);

    // Selecting all is only possible when the editor is a RawTextPane; for other editors the flag
    // has no effect.
    if(selectAll && editor instanceof RawTextPane)
      ((RawTextPane) editor).selectAll();
  }

  /**
   * Sets focus to inline editor.
   */
  public abstract void focusEditor();

  /**
   * Get origin point of editor, usually it is required point position.
   * @param canvas View canvas.
   * @return Point of editor origin.
   */
  private Point getEditorOrigin(ViewCanvas canvas) {
    // Coordinates are truncated toward zero, so 10.9 becomes 10.
    final Rectangle2D rect = border.getBounds();
    return new Point((int) rect.getX(), (int) rect.getY());
  }

  /**
   * Get editor current size.
   * @return Size of editor.
   */
  private Dimension getEditorSize() {
    Rectangle2D rect = border.getBounds();
    // A text that sizes by content keeps its width and takes the height its content needs at it.
    int height = sizeByContent ? Math.max((int)rect.getHeight(), getPreferredSize().height) : (int)rect.getHeight();
    return new Dimension( (int)rect.getWidth(), height);
  }

  /**
   * Setup editor style, text and other required conditions.
   * @param canvas View canvas.
   * @param namesResolver Resolver for object names.
   */
  protected abstract void setupEditor(ViewCanvas canvas, NamesResolver namesResolver);

  /**
   * Updates editor position to correspond with required point.
   */
  public void updateEditorPosition() {
    // Can be called from the deferred runnable after the editor was already removed from the
    // canvas; then there is nothing to place.
    if( getParent() == null )
      return;
    Point asPoint = getEditorOrigin(canvas);
    Dimension size = getEditorSize();

    editor.setLocation(asPoint);
    editor.setSize(size);

    // update toolbar position and size if it is required
    if( showToolbar ) {
      updateToolbarSizeAndLocation(size);
    }
  }

  /**
   * Update toolbar size and its current position on the screen. Method
   * attempts to locate it above editor component as it currently defined and
   * will search for better toolbar position in case if there is no space.
   * @param editorSize Size of the editor itself.
   */
  private void updateToolbarSizeAndLocation(Dimension editorSize) {
    // Without a toolbar there is nothing to place.
    if( null == toolbar )
      return;

    final Point location = editor.getLocation();

    // set preferred size
    toolbar.invalidate();
    // Invalidating first makes the preferred size reflect the toolbar's current contents.
    final Dimension toolbarSize = toolbar.getPreferredSize();
    toolbar.setSize(toolbarSize);

    // defines alternative locations for toolbar
    location.y -= toolbarSize.height;
    final Rectangle toolbarBounds    = new Rectangle(location, toolbarSize);
    // create bounds that corresponds to parent component
    Rectangle componentBounds        = getParent().getBounds();

    // Each candidate must lie fully inside the parent bounds to be accepted; candidates are tried
    // in a fixed order.
    if( componentBounds.contains(toolbarBounds) ) {
      toolbar.setLocation(location);
      return;
    }

    // attempt 1: align toolbar right border with editor border
    Rectangle newBounds = new Rectangle(toolbarBounds);
    newBounds.setLocation(location.x + editorSize.width - toolbarSize.width, location.y);
    if( componentBounds.contains(newBounds) ) {
      toolbar.setLocation(newBounds.getLocation());
      return;
    }

    // attempt 2: place below the component left and right ways
    newBounds  = new Rectangle(toolbarBounds);
    // Below means shifting back down by the toolbar height plus the editor height, e.g. 26+24+40 =
    // 90 for a 40 px editor.
    newBounds.setLocation( location.x, location.y + toolbarSize.height + editorSize.height );
    if( componentBounds.contains(newBounds) ) {
      toolbar.setLocation(newBounds.getLocation());
      return;
    }
    newBounds  = new Rectangle(toolbarBounds);
    newBounds.setLocation( location.x + editorSize.width - toolbarSize.width,
        location.y + toolbarSize.height + editorSize.height );
    if( componentBounds.contains(newBounds) ) {
      toolbar.setLocation(newBounds.getLocation() );
      return;
    }

    // no attempt found a place for the toolbar, so keep it above the
    // editor's left corner
    toolbar.setLocation(location);
  }

  /**
   * Expects the toolbar field to be set already when showToolbar is true; the popup is attached
   * whatever the flag.
   */
  protected void setupActionsAndToolbar() {
    // remove default toolbar look and make it non-movable
    if( showToolbar ) {
      toolbar.setSize( toolbar.getPreferredSize() );
      toolbar.setFocusable(false);
      toolbar.setFloatable(false);
      // enable rollover effect for the tool buttons
      toolbar.setRollover(true);
      // add border to toolbar and set default cursor
      toolbar.setBorder( BorderFactory.createLineBorder(Color.BLACK) );
      toolbar.setCursor(Cursor.getDefaultCursor());
    }

    // attach popup menu
    helper.attachPopup();
  }

  protected void setupKeyboardEventListener() {
    // add class to process data input from plain and RTF editor pane
    editor.addKeyListener( new KeyListener() {
      public void keyTyped(KeyEvent e) {
        // Every key phase goes to the callback; a SUBMIT or RESET result closes the editor right
        // away.
        processResult(editorCallback.dispatchEvent(e));
      }
      public void keyPressed(KeyEvent e) {
        processResult(editorCallback.dispatchEvent(e));
      }
      public void keyReleased(KeyEvent e) {
        processResult(editorCallback.dispatchEvent(e));
      }
    });
  }

  /**
   * The editor is hidden before the content is read and handed to the callback.
   */
  public void commitAndHide() {
    hideInlineEditor(true);
    RichText text = getDocumentContent();
    editorCallback.submitted(text);
  }

  public void rollbackAndHide() {
    hideInlineEditor(true);
    editorCallback.resetted();
  }

  protected abstract RichText getDocumentContent();


  /**
   * Removing from the canvas comes first; if focus cannot return to the drawing panel only a
   * warning is logged, and picking and the helper are still torn down.
   */
  public void hideInlineEditor(boolean moveFocusTheDrawingPanel) {
    canvas.removeInlineEditor(this);
    if( moveFocusTheDrawingPanel ) {
      if (!canvas.getComponent().requestFocusInWindow())
        log.warn("Failed to obtain focus in window");
    }
    gatherer.deactivate();
    helper.detach();
  }


  public void mouseClicked(MouseEvent e) {
    processMouseEvents(e);
  }

  public void mousePressed(MouseEvent e) {
    processMouseEvents(e);
  }

  public void mouseReleased(MouseEvent e) {
    processMouseEvents(e);
  }

  /**
   * Enter and exit are swallowed and never forwarded to the canvas.
   */
  public void mouseEntered(MouseEvent e) {
    e.consume();
  }

  public void mouseExited(MouseEvent e) {
    e.consume();
  }

  public void mouseDragged(MouseEvent e) {
    processMouseEvents(e);
  }

  public void mouseMoved(MouseEvent e) {
    processMouseEvents(e);
  }

  /**
   * Process all required mouse clicks and pass required events into page.
   * It requires to pass events that are located outside of the editor to
   * commit events and reset the caret.
   * @param event Event to process and forward.
   */
  private void processMouseEvents(MouseEvent event) {
    // ignore click events created when mouse is pressed on text, labels or
    // other components that belong to editor. Otherwise events are forwarded
    // to canvas and caret resetted if mouse press happened outside of
    // the inline editor.
    if( isClickTargetedToEditor(event) )
      return;

    // re-target the mouse event to the canvas component
    final Component listener = canvas.getComponent();
    // Points are converted from this overlay into canvas coordinates; the new event still names
    // this component as its source.
    Point sourcePoint        = event.getPoint();
    Point targetPoint        = SwingUtilities.convertPoint(this, sourcePoint, listener);
    MouseEvent retargetedEvent = new MouseEvent(
        this, event.getID(), event.getWhen(),
        event.getModifiers(),
        targetPoint.x, targetPoint.y,
        event.getClickCount(), event.isPopupTrigger(),
        event.getButton() );
    listener.dispatchEvent( retargetedEvent );

    // after mouse event we allow to take another action by calling callback
    if( !retargetedEvent.isConsumed() ) {
      InlineEditorCallback.Result result = editorCallback.dispatchEvent( retargetedEvent );
      if( result == InlineEditorCallback.Result.IGNORE )
        return;
      processResult(result);
      // to do additional processing we should work with translated mouse event
      if( dispatchLastEvent ) {
        listener.dispatchEvent( new MouseEvent(
            this, MouseEvent.MOUSE_PRESSED, event.getWhen(), event.getModifiers(), targetPoint.x, targetPoint.y,
            event.getClickCount(), event.isPopupTrigger(), event.getButton() ) );
        listener.dispatchEvent( new MouseEvent(
            this, MouseEvent.MOUSE_RELEASED, event.getWhen(), event.getModifiers(), targetPoint.x, targetPoint.y,
            event.getClickCount(), event.isPopupTrigger(), event.getButton() ) );
        listener.dispatchEvent( new MouseEvent(
            this, MouseEvent.MOUSE_CLICKED, event.getWhen(), event.getModifiers(), targetPoint.x, targetPoint.y,
            event.getClickCount(), event.isPopupTrigger(), event.getButton() ) );
      }
    }
  }

  /**
   * Checks if there is a component that received mouse click event and it is
   * belong in the hierarchy of this component.
   * @param event Event to check.
   * @return <code>true</code> in case if event targeted to this component and
   * <code>false</code> otherwise.
   */
  private boolean isClickTargetedToEditor(MouseEvent event) {
    // mouse moves and drags are never treated as targeted to the editor
    if( event.getID() == MouseEvent.MOUSE_MOVED ||
        event.getID() == MouseEvent.MOUSE_DRAGGED )
      return false;

    // lookup for the component that currently contains mouse with the event and
    // check if it belongs to inline editor. In this case we leave processing to
    // it
    Point point   = event.getPoint();
    // Walks up from the deepest component so a click on any child of the editor or toolbar counts
    // as inside.
    Component component = SwingUtilities.getDeepestComponentAt(this, point.x, point.y);
    while (component != null) {
      if( component.equals(editor) )
        return true;
      if( showToolbar ) {
        if( component.equals(toolbar) )
          return true;
      }
      component      = component.getParent();
    }
    return false;
  }

  /**
   * Dispatch the specified event to the text component.
   * @param event Event to dispatch.
   */
  public void dispatchEvent(KeyEvent event) {
    processResult(editorCallback.dispatchEvent(event));
  }

  /**
   * Results other than SUBMIT and RESET leave the editor open.
   */
  private void processResult(InlineEditorCallback.Result result) {
    if( result == InlineEditorCallback.Result.SUBMIT ) {
      commitAndHide();
    }
    else if( result == InlineEditorCallback.Result.RESET ) {
      rollbackAndHide();
    }
  }

  public void objectGathered(ICanvasObject object) {
    // The reference inserted is the uid of the substituted object, not necessarily the picked one.
    ICanvasObject model = ModelHelpers.standartSubstitution(object);
    helper.insertReference(model.getUid());
  }

  public void objectMissed() {
  }

  public void focusCaptured() {
  }

  public void focusReleased() {
  }

  public boolean isDispatchLastEvent() {
    return dispatchLastEvent;
  }

  public void setDispatchLastEvent(boolean dispatchLastEvent) {
    this.dispatchLastEvent = dispatchLastEvent;
  }

  public void setSizeByContent(boolean sizeByContent) {
    this.sizeByContent = sizeByContent;
  }

  /**
   * Indicates if editor is locked and allows or disallows interactions with
   * user during lock period of time.
   * @return <code>true</code> in case if editor is locked and should not accept
   * any interactions with user.
   */
  public abstract boolean isLocked();

  /** Preferred size of the editor. */
  @Override public abstract Dimension getPreferredSize();

  /** Performs layout of the editor. */
  @Override
  public void doLayout() {
    super.doLayout();
    // Lays the editor out again after each layout (the pane revalidates on every edit), so it
    // follows size changes; the toolbar follows the editor.
    updateEditorPosition();
  }
}
