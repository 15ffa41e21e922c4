/*
 * Disables the ActionDispatcher while the active sheet's undo manager has a transaction open and
 * enables it again when the transaction closes, so no controller runs in the middle of one. On a
 * sheet switch it moves its undo registration from the old sheet to the new one.
 */
package rus.sketchpad.control.impl;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.helpers.undo.IUndoManagerListener;

final class TransactionStateListener
	implements IUndoManagerListener, IWorkbookSheetListener
{
	final ActionDispatcher dispatcher;


	/**
	 * Registers at once; with no active sheet it listens only to the workbook until a sheet
	 * becomes active.
	 */
	public TransactionStateListener(ActionDispatcher dispatcher, IWorkbook workbook)
	{
		this.dispatcher = dispatcher;
		workbook.addWorkbookSheetsListener(this);
		ISheet activeSheet = workbook.getActiveSheet();
		if (activeSheet != null) 
		{
			activeSheet.getUndoManager().addChangeListener(this);
		}
	}

	public void sheetListChanged()
	{
	}

	public void activeSheetChanged(ISheet oldSheet, ISheet newSheet)
	{
		// Either sheet may be null, as when the first sheet becomes active or the last is removed.
		if (oldSheet != null) 
		{
			oldSheet.getUndoManager().removeChangeListener(this);
		}
		if (newSheet != null) 
		{
			newSheet.getUndoManager().addChangeListener(this);
		}
	}

	public void transactionOpened()
	{
		dispatcher.setEnabled(false);
	}

	public void transactionClosed()
	{
		dispatcher.setEnabled(true);
	}

	public void undoStackChanged()
	{
	}

	public void redoStackChanged()
	{
	}
}
