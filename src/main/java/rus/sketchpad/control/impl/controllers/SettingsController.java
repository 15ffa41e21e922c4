/*
 * Drives the settings commands: it registers seven actions and handles each by the string hint on
 * the incoming event. Two are toggles, show-hidden and normalize-canvas, whose selected state
 * updateUI re-reads from the active sheet's settings and from the AutoResizeTask instance. The
 * controller listens to the workbook for sheet changes and to the active sheet's settings and
 * selection, refreshing the toggles on each notification. The other actions open property editing
 * dialogs for the sheet, the selected objects, the application settings or the construction
 * defaults; workbook-settings is accepted but does nothing.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.undo.Transaction;
import app.undo.Transaction2;
import app.undo.TransactionManager;
import action.SelectableAction;
import action.SimpleAction;
import controller.AbstractTool;
import monitor.UserMonitor;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.PropertiesDialogs;
import rus.sketchpad.control.impl.canvascontrollers.SetPropertiesDialogCallback;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;

public class SettingsController extends AbstractTool implements ChangeListener, IWorkbookSheetListener {
	private static final Log log = LogFactory.getLog(SettingsController.class);
	private SelectableAction showHiddenAction;
	private SelectableAction normalizeCanvasAction;
	private SimpleAction editObjectAction;
	private SimpleAction sheetSettingsAction;
	private SimpleAction workbookSettingsAction;
	private SimpleAction applicationSettingsAction;
	private SimpleAction constructionDefaultsAction;

	public SettingsController() {
		super("settings");
	}

	@Override
	public void attachQuietly(IApplicationGlobal application, IActionDispatcher ad) {
		super.attachQuietly(application, ad);

		IWorkbook workbook = getWorkbook();
		// Removing first keeps the workbook listener from being added twice if attach runs again.
		workbook.removeWorkbookSheetsListener(this);
		workbook.addWorkbookSheetsListener(this);
		ISheet activeSheet = getActiveSheet();
		// With no active sheet the settings and selection listeners are not added here;
		// activeSheetChanged adds them when a sheet becomes active.
		if (activeSheet == null) return;
		ISheetSettings settings = activeSheet.getSettings();
		settings.removeChangeListener(this);
		settings.addChangeListener(this);

		ISelection selection = getActiveSheet().getSelection();
		selection.removeChangeListener(this);
		selection.addChangeListener(this);
	}

	@Override
	protected void register() {
		IActionDispatcher a = getActionDispatcher();
		showHiddenAction = SelectableAction.createWithLabel(a, "show-hidden", "settings",
				"show-hidden");
		normalizeCanvasAction = SelectableAction.createWithLabel(a, "normalize-canvas", "settings",
				"normalize-canvas");
		editObjectAction = SimpleAction.createWithLabel(a, "edit-object", "settings",
				"edit-object");
		sheetSettingsAction = SimpleAction.createWithLabel(a, "sheet-settings", "settings",
				"sheet-settings");
		workbookSettingsAction = SimpleAction.createWithLabel(a, "workbook-settings", "settings",
				"workbook-settings");
		applicationSettingsAction = SimpleAction.createWithLabel(a, "application-settings", "settings",
				"application-settings");
		constructionDefaultsAction = SimpleAction.createWithLabel(a, "construction-defaults", "settings",
				"construction-defaults");
		// Runs once the actions exist so the toggles start out matching the current state.
		updateUI();
	}

	public void sheetListChanged() {
		updateUI();
	}

	/**
	 * Listeners move from the old sheet's settings and selection to the new sheet's, so the
	 * toggles follow the sheet that is now active.
	 */
	public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
		if (oldSheet != null) {
			oldSheet.getSettings().removeChangeListener(this);
			oldSheet.getSelection().removeChangeListener(this);
		}

		if (newSheet != null) {
			newSheet.getSettings().addChangeListener(this);
			newSheet.getSelection().addChangeListener(this);
		}

		updateUI();
	}

	public void stateChanged(ChangeEvent e) {
		updateUI();
	}

	private void updateUI() {
		ISheet sheet = getActiveSheet();
		// Both toggle fields are null-checked below because listeners can call this before
		// register has created the actions.
		if (null == sheet) return;
		ISheetSettings settings = sheet.getSettings();

		if (showHiddenAction != null)
			showHiddenAction.setSelected(settings.isShowHidden());

		if (normalizeCanvasAction != null) {
			AutoResizeTask autoResize = AutoResizeTask.getInstance();
			// Without an AutoResizeTask instance the normalize toggle is shown as selected.
			if (autoResize != null) {
				normalizeCanvasAction.setSelected(autoResize.isEnabled());
			} else {
				normalizeCanvasAction.setSelected(true);
			}
		}
	}


	public void handleAction(ActionControllerEvent event) {
		try {
			ISheet sheet = getActiveSheet();

			// No settings action runs while the sheet's undo manager is inside a transaction, so
			// these dialogs never open within another edit.
			if (sheet.getUndoManager().isInTransaction()) return;
			ViewCanvas viewCanvas = getViewCanvas();
			if("show-hidden".equals(event.getDefaultHint())) {
				ISheetSettings settings = sheet.getSettings();
				settings.setShowHidden(!settings.isShowHidden());

			} else if("normalize-canvas".equals(event.getDefaultHint())) {
				AutoResizeTask.getInstance().setEnabled(!AutoResizeTask.getInstance().isEnabled());
				// The toggle's state is set straight from the task after flipping it.
				normalizeCanvasAction.setSelected(AutoResizeTask.getInstance().isEnabled());

			} else if("sheet-settings".equals(event.getDefaultHint())) {
				showSheetSettings(sheet, viewCanvas);

			} else if("edit-object".equals(event.getDefaultHint())) {
				editSelectedObjects(sheet, viewCanvas);

			} else if("workbook-settings".equals(event.getDefaultHint())) {
				// workbook settings are ignored here
			} else if("application-settings".equals(event.getDefaultHint())) {
				ApplicationSettings applicationSettings = getApplication().getApplicationSettings();
				// Buffered: without a transaction only a buffered model can be built; OK writes the buffer back.
				PropertiesEditorDialogMulti dlg = new PropertiesEditorDialogMulti(sheet, viewCanvas, Collections.singletonList(applicationSettings), true);
				dlg.setResizable(false);
				UserMonitor.logDialogOpened(dlg);
				dlg.setVisible(true);
				// commit() is called right after setVisible returns, whichever way the dialog was
				// closed.
				applicationSettings.commit();
			} else if("construction-defaults".equals(event.getDefaultHint())) {
				ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();
				// A separate TransactionManager keeps construction-default edits out of the
				// sheet's undo history; OK commits them and any other close rolls them back.
				Transaction2 transaction = new TransactionManager(100).beginTransaction();
				PropertiesEditorDialogMulti dlg = new PropertiesEditorDialogMulti(transaction, sheet, viewCanvas, Collections.singletonList(constructionDefaults), false);
				dlg.setResizable(false);
				UserMonitor.logDialogOpened(dlg);
				dlg.setVisible(true);
				if(dlg.isOKPressed()) {
					transaction.commit();
				} else {
					transaction.rollback();
				}
				// Global settings are refreshed and the defaults committed on both paths, after
				// the transaction is resolved.
				getApplication().getGlobalSettings().refresh();
				constructionDefaults.commit();
			}
		} catch(Exception ex) {
			// Any failure in these handlers is logged and shown to the user instead of propagating
			// to the caller.
			log.error("Error in editing settings", ex);
			ErrorReporter.showError(ex);
		}
	}

	private void editSelectedObjects(ISheet sheet, ViewCanvas viewCanvas) {
		List selection = sheet.getSelection().list();
		if(selection.isEmpty()) return;
		// A set, because several selected objects can yield the same object for editing; each
		// distinct one is passed once.
		Set objects = new HashSet(selection.size());
		for (Object aSelection : selection) {
			ICanvasObject object = (ICanvasObject) aSelection;
			objects.add(object.getController().getObjectForEditing());
		}

		// The transaction is opened with this controller as owner and handed to the dialog and its
		// callback; it is not closed in this method.
		Transaction transaction = sheet.getUndoManager().openTransaction(this);
		PropertiesDialogs.showPropertiesDialog(sheet, viewCanvas,
				transaction, objects, new SetPropertiesDialogCallback(objects, transaction));
	}

	public static void showSheetSettings(ISheet sheet, ViewCanvas viewCanvas) {
		// One transaction wraps the sheet dialog: OK commits it with a single-object description
		// naming the sheet, anything else rolls it back.
		Transaction2 manager = sheet.getUndoManager().beginTransaction();
		if(editSheetProperties(viewCanvas, sheet, manager)) {
			manager.commitWithDescription(ResourceHelper.formatMessage("undo.set-properties.description.single",
					sheet));
		} else {
			manager.rollback();
		}

	}

	/**
	 * Shows a modal, non-resizable editor for the sheet alone, recording edits into the given
	 * transaction, and returns true only when OK was pressed; commit or rollback is left to the
	 * caller.
	 */
	public static boolean editSheetProperties(ViewCanvas viewCanvas, ISheet sheet, final Transaction2 transaction) {
		PropertiesEditorDialogMulti dlg = new PropertiesEditorDialogMulti(transaction, sheet, viewCanvas, Collections.singletonList(sheet), false
		);
		dlg.setModal(true);
		dlg.setResizable(false);
		UserMonitor.logDialogOpened(dlg);
		dlg.setVisible(true);
		return dlg.isOKPressed();
	}

}
