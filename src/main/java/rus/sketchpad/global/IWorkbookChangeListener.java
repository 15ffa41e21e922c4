package rus.sketchpad.global;

/**
 * Told when the workbook's data changes, and when its user interface settings are reconfigured.
 */
public interface IWorkbookChangeListener {

   /**
    * Carries no details; listeners read what they need from the workbook.
    */
   void dataChanged();

   void guiRecofigured();
}
