package rus.sketchpad.global;

/**
 * Told when the workbook's list of sheets or its active sheet changes.
 */
public interface IWorkbookSheetListener {

   void sheetListChanged();

   /**
    * The sheet left comes first, then the sheet made active.
    */
   void activeSheetChanged(ISheet oldSheet, ISheet newSheet);
}
