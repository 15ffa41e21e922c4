/*
 * Provides a name context for a workbook; it stores the workbook and inherits every lookup from
 * NullScripting, so it reports no names and null values.
 */
package rus.sketchpad.helpers.scripting.rhino;

import rus.sketchpad.global.IWorkbook;

public class WorkbookScripting extends NullScripting {
  private final IWorkbook workbook;

  public WorkbookScripting(IWorkbook workbook) {
    this.workbook = workbook;
  }
}
