/*
 * An inline calculator panel shown on the canvas next to an edited border, which can also pull
 * clicked canvas objects into the expression through its own ObjectGatherer. Keys from the
 * calculator go to editorCallback, whose SUBMIT, RESET or IGNORE answer processResult turns into
 * commit, rollback or nothing. Both commit and rollback first hide the panel, which removes it
 * from the canvas, returns focus to the canvas and releases the gatherer, and then tell the
 * callback. Instances are built only through create, which shows the panel and focuses it.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.NoneFilter;
import filter.Filter;
import editing.EditorBorder;
import editing.LocationListener;
import editing.EditorStyle;
import rus.sketchpad.control.impl.controllers.ObjectGatherer;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.view.SketchCanvas;

/**
 * Inline calculator panel
 * 
 */
@SuppressWarnings("serial")
public class ExpressionInlineEditor2 extends JPanel implements
		EditorListener {

	private static final Log log = LogFactory
			.getLog(ExpressionInlineEditor2.class);

	/**
	 * Only stored; nothing here reads it apart from the getter.
	 */
	private boolean dispatchLastEvent = false;

	private final ObjectGatherer gatherer;

	private final SketchCanvas canvas;

	private final EditorBorder border;

	private final LocationListener locationListener;

	private final EditorStyle style;

	private final CalculatorPanel editor;

	final InlineEditorListener editorCallback;

	/**
	 * The constructor already registers the panel with the canvas; this then shows it and focuses
	 * the text with everything selected.
	 */
	public static ExpressionInlineEditor2 create(EditorBorder border2,
			EditorStyle style, Filter objectFilter, SketchCanvas canvas,
			IApplicationGlobal application, InlineEditorListener editorCallback) {
		ExpressionInlineEditor2 editor = new ExpressionInlineEditor2(border2,
				style, objectFilter, canvas, application, editorCallback);
		editor.setVisible(true);
		editor.focusEditor();
		return editor;
	}
	
	private ExpressionInlineEditor2(EditorBorder border2, EditorStyle style,
			Filter objectFilter, SketchCanvas canvas,
			IApplicationGlobal application, InlineEditorListener editorCallback) {
		this.editor = new CalculatorPanel("/rus/sketchpad/gui/components/expression/EditFunctionShort.xml");
		// This panel is the gatherer's listener, receiving objectGathered and objectMissed.
		gatherer = new ObjectGatherer(application, objectFilter, this);
		this.canvas = canvas;
		this.border = border2;
		this.style = style;
		canvas.addInlineEditor(this);
		editor.setObjectFilter(objectFilter);
		this.editorCallback = editorCallback;

		setupKeyboardEventListener();

		setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.BLACK), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		setLayout(new BorderLayout());
		add(editor, BorderLayout.CENTER);
		// Must run after the calculator is added, because placement uses this panel's preferred
		// size.
		setupEditor();
		editorCallback.editorCreated(editor);

		locationListener = new EditorLocationUpdater(this);
		
		border2.attachToEditor(locationListener);
		// Misses are allowed unless the filter is NONE; a miss then commits through objectMissed.
		gatherer.setMissAllowed(objectFilter != NoneFilter.NONE);
		setCursor(canvas.getCursor());
		addMouseListener(new EditorMouseHandler(this));
		repaint();
	}

	public void focusEditor() {
		editor.requestFocusInWindow();
		editor.selectAll();
	}

	/**
	 * Tries four positions in turn: below-left, above-left, below-right and above-right of the
	 * border, and keeps the last one even if it is not visible. For example, a border at (100,50)
	 * sized 40x20 with an 80-pixel-high editor 200 wide gives (100,70), then (100,-30), then
	 * (-60,70), then (-60,-30).
	 */
	private Rectangle2D getEditorRect(SketchCanvas canvas2) {
		Rectangle2D rect = border.getBounds();
		Point borderPoint = new Point((int) rect.getX(), (int) rect.getMaxY());
		Dimension dim = getPreferredSize();
		Rectangle2D visibleRect = canvas2.getVisibleRectangle();
		Rectangle2D.Double result = new Rectangle2D.Double(borderPoint.getX(),
				borderPoint.getY(), dim.getWidth(), dim.getHeight());
		if (!visibleRect.contains(result)) {
			// try a position on top left corner
			result.setRect(rect.getX(), rect.getMinY() - dim.getHeight(), dim
					.getWidth(), dim.getHeight());
			// if that doesn't work out, try bottom right
			if (!visibleRect.contains(result)) {
				result.setRect(rect.getMaxX() - dim.getWidth(), rect.getMaxY(),
						dim.getWidth(), dim.getHeight());
				// as a last resort, just try top right
				if (!visibleRect.contains(result)) {
					result.setRect(rect.getMaxX() - dim.getWidth(), rect
							.getMinY()
							- dim.getHeight(), dim.getWidth(), dim.getHeight());
				}
			}
		}
		return result;
	}

	private Dimension getEditorSize() {
		Rectangle2D rect = border.getBounds();
		return new Dimension((int) rect.getWidth(), (int) rect.getHeight());
	}

	private void setupEditor() {
		updateEditorPosition();
		editor.setFont(style.getFont());
		editor.invalidate();
		editor.repaint();
	}

	public void updateEditorPosition() {
		Rectangle2D result = getEditorRect(canvas);
		setLocation((int) result.getX(), (int) result.getY());
		setSize((int) result.getWidth(), (int) result.getHeight());
	}

	private void setupKeyboardEventListener() {
		editor.addEditorKeyListener(new EditorKeyHandler(this));
	}

	public void commitAndHide() {
		// Hides first, so the callback gets the content after the panel has left the canvas and
		// the gatherer has stopped.
		hideInlineEditor();
		final ScriptSource content = getContent();

		editorCallback.submitted(content);
	}

	public void rollbackAndHide() {
		hideInlineEditor();
		editorCallback.resetted();
	}

	public ScriptSource getContent() {
		return editor.getSource();
	}

	public void setContent(ScriptSource content) {
		editor.setSource(content);
	}


	public void hideInlineEditor() {
		setVisible(false);
		canvas.removeInlineEditor(this);
		if (!canvas.getComponent().requestFocusInWindow()) {
			log.warn("Failed to obtain focus in window");
		}
		gatherer.releaseFocus();
	}

	public void dispatchEvent(final KeyEvent event) {
		// The callback decides the outcome of each key.
		processResult(editorCallback.dispatchEvent(event));
	}

	final void processResult(InlineEditorCallbackResult result) {
		if (result == InlineEditorCallbackResult.SUBMIT) {
			commitAndHide();
		} else if (result == InlineEditorCallbackResult.RESET) {
			rollbackAndHide();
		} else {
			// do nothing
		}
	}

	/**
	 * A label stands for the object it is attached to, so its parent's uid is inserted instead of
	 * its own.
	 */
	public void objectGathered(ICanvasObject o) {
		if (o instanceof ILabelObject) {
			ILabelObject lblobj = (ILabelObject) o;
			editor.insertObject(lblobj.getParent().getUid());
		} else {
			editor.insertObject(o.getUid());
		}
	}

	/**
	 * A click on no object commits the edit.
	 */
	public void objectMissed() {
		commitAndHide();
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

}
