package rus.sketchpad.control;

import app.undo.Transaction2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import monitor.UserMonitor;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

public class PropertiesDialogs  {


	/**
	 * Shows the properties dialog on specified canvas object.
	 * @param sheet an underlying sheet.
	 * @param canvas a canvas to bind
	 * @param canvasObject a canvas object for which the properties dialog
	 * must appear.
	 * @param afterCloseTask if <code>null</code> the dialog is shown modal;
	 * otherwise it is shown non-modal and the task is run after it closes.
	 */
	public static void show(
		ISheet sheet,
		ViewCanvas canvas,
		Transaction2 creationTransaction,
		ICanvasObject canvasObject,
		DialogCloseListener afterCloseTask) {
		// The single object is wrapped in an immutable list so both entry points share one
		// filtering and display path.
		showPropertiesDialog(sheet, canvas, creationTransaction, Collections.singletonList(canvasObject), afterCloseTask);
	}


	/**
	 * Shows the properties dialog on specified collection of <code>ICanvasObject</code>'s.
	 * @param sheet an underlying sheet.
	 * @param canvas a canvas to bind
	 * @param canvasObjects a canvas object for which the properties dialog
	 * must appear. 
	 */
	public static void showPropertiesDialog(
		ISheet sheet,
		ViewCanvas canvas,
		Transaction2 creationTransaction,
		final Collection canvasObjects,
		DialogCloseListener afterCloseTask) {
		List editable = filterEditable(sheet, canvasObjects);
		// Nothing is shown when no object is editable, including for an empty collection;
		// afterCloseTask is then never run.
		if (editable.isEmpty()) return;
		if (null == afterCloseTask) {
			showModalDialog(canvas, sheet, creationTransaction, editable);
		} else {
			// Only one non-modal editor is kept: an open one is confirmed through its OK action
			// before a new one replaces it.
			if (null != propertiesEditor && propertiesEditor.isShowing()) {
				propertiesEditor.okAction.actionPerformed(null);
			}
			propertiesEditor = openDialog(canvas, sheet, creationTransaction, 
					editable, false, afterCloseTask);
		}
	}

	private static List filterEditable(ISheet sheet, final Collection canvasObjectsCollection) {
		List result = new ArrayList(canvasObjectsCollection.size());
		for (Iterator iter = canvasObjectsCollection.iterator(); iter.hasNext();) {
			ICanvasObject element = (ICanvasObject) iter.next();
			// isEditor depends only on the sheet, so when it is false every object is filtered
			// out.
			if (ModelHelpers.isEditable(element, sheet) && ModelHelpers.isEditor(sheet)) {
				result.add(element);
			}
		}
		return result;
	}


	/**
	 * Shows the properties dialog on specified <code>ISheet</code>. <br>
	 * @param sheet a sheet where the action occurs
	 */
	public static boolean showModalDialog(ViewCanvas canvas, ISheet sheet, Transaction2 transaction, List editable) {
		// openDialog returns null on failure, so this line throws NullPointerException whenever
		// the dialog cannot be built.
		return openDialog(canvas, sheet, transaction, editable, true, null).isOKPressed(); 
	}


	public static PropertiesEditorDialogMulti openDialog(
			ViewCanvas canvas, 
			ISheet sheet, 
			Transaction2 creationTransaction,
			Collection editable,
			boolean modal,
			DialogCloseListener afterCloseTask) {
		try {
			PropertiesEditorDialogMulti dialog = 
				new PropertiesEditorDialogMulti(creationTransaction, sheet, canvas, editable, false);
			// For a modal dialog, setVisible below blocks until it closes, so the returned dialog
			// already holds its OK state.
			dialog.setModal(modal);
			dialog.setResizable(false);
			dialog.setAfterCloseTask(afterCloseTask);
			dialog.setVisible(true);
			
			UserMonitor.logDialogOpened(dialog);
			return dialog;
		} catch (Exception exception) {
			// Errors are reported and swallowed; callers receive null in that case.
			ErrorReporter.report(exception);
			return null;
		}
	}

	/**
	 * Holds only the last non-modal editor; modal dialogs are never stored here.
	 */
	private static PropertiesEditorDialogMulti propertiesEditor;
}
