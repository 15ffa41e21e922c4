/*
 * Lets a panel inside a properties dialog route gatherer input capture to the nearest
 * PropertiesEditorDialogMulti and look up the BindingDialogContext its container provides. The
 * dialog is found through the panel's window and that window's chain of owners; the context comes
 * from an "information-provider" client property on the panel or the nearest ancestor that holds
 * one. When no dialog is found, capture is only logged, release does nothing and the query answers
 * false.
 */
package rus.sketchpad.gui.components;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.Filter;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.gui.dialogs.BindingDialogContext;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;

public class CanvasInputPanel extends JPanel
{
	private static final Log log = LogFactory.getLog(CanvasInputPanel.class);

	public CanvasInputPanel(LayoutManager layout)
	{
		super(layout);
	}

	public CanvasInputPanel()
	{
	}

	protected void captureGathererInput(EditorListener listener, Filter gatherers)
	{
		PropertiesEditorDialogMulti dialog = getHost();
		if(dialog != null)
		{
			dialog.captureGathererInput(listener, gatherers);
		}
		else
		{
			log.info("dialog is null");
		}
	}

	protected void releaseGathererCapture(EditorListener listener)
	{
		PropertiesEditorDialogMulti dialog = getHost();
		if(dialog != null)
		{
			dialog.releaseGathererCapture(listener);
		}
	}

	protected boolean isGathererCaptured(EditorListener listener)
	{
		PropertiesEditorDialogMulti dialog = getHost();
		if(dialog != null)
		{
			return dialog.isGathererCaptured(listener);
		}
		return false;
	}

	protected PropertiesEditorDialogMulti getHost()
	{
		// ищем диалог среди окна-предка этой панели и его владельцев.
		PropertiesEditorDialogMulti result = null;
		// Null when the panel is not yet inside a window; the loop then does not run and null is
		// returned.
		Window mostClose = SwingUtilities.getWindowAncestor(this);
		if(mostClose instanceof PropertiesEditorDialogMulti)
			return (PropertiesEditorDialogMulti)mostClose;
		else
		{
			// проверяем его владельца.
			Window candidate = mostClose;
			// Example: for a panel in a child dialog owned by a PropertiesEditorDialogMulti, the
			// second pass returns the owner.
			while(candidate != null)
			{
				if(candidate instanceof PropertiesEditorDialogMulti)
				{
					return (PropertiesEditorDialogMulti)candidate;
				}
				else
				{
					candidate = candidate.getOwner();
				}
			}
		}
		return result;
	}

	/**
	 * The search starts at this panel itself, so a property set on the panel wins over any on its
	 * parents.
	 */
	public BindingDialogContext getControls()
	{
		Object component = this;
		// находим первого парента, который содержит в себе свойство.
		// все паренты этой панели должны быть JComponent.
		while(true)
		{
			JComponent asComponent = ((JComponent)component);
			Object informationProvider = asComponent.getClientProperty("information-provider");
			if(null != informationProvider)
				return (BindingDialogContext)informationProvider;
			else
			{
				component = asComponent.getParent();
				// A null parent also fails this test, so a detached panel gets the
				// IllegalStateException too.
				if(!(component instanceof JComponent))
					throw new IllegalStateException(this + " is not contained in panel that has page controls defined.");
			}
		}
	}
}
