/*
 * Enables the highlight-parents and highlight-children commands only while the active sheet has a
 * non-empty selection. Running either command replaces that selection with the parents or the
 * children of the selected objects. Attaching subscribes to workbook sheet changes and to the
 * active sheet's selection. activeSheetChanged moves the selection listener from the old sheet to
 * the new one, and every change ends in updateUI.
 */
package rus.sketchpad.control.impl.controllers;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.HintChangeListener;

import action.SimpleAction;
import app.UiUtils;
import controller.AbstractTool;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ErrorReporter;

public final class HighlightParentChildController extends AbstractTool implements ChangeListener, IWorkbookSheetListener {
   private static final Log log = LogFactory.getLog(HighlightParentChildController.class);
   private SimpleAction parentsCommand;
   private SimpleAction childrenCommand;

   public HighlightParentChildController() {
      super("highlight-parent-child");
   }

   @Override
   public void attachQuietly(IApplicationGlobal brush, IActionDispatcher dispatcher) {
      super.attachQuietly(brush, dispatcher);

      IWorkbook workbook = getWorkbook();
      // Removing before adding keeps the controller registered only once when it is attached
      // again; the selection listener below is handled the same way.
      workbook.removeWorkbookSheetsListener(this);
      workbook.addWorkbookSheetsListener(this);

      ISelection selection = getActiveSheet().getSelection();
      selection.removeChangeListener(this);
      selection.addChangeListener(this);
      // Called directly once, so the commands start in the right enabled state without waiting for
      // a selection change.
      stateChanged(null);
   }

   @Override
   protected void register() {
      parentsCommand = SimpleAction.createWithLabel(getActionDispatcher(), "highlight-parents", "highlight-parent-child", "parents");
      childrenCommand = SimpleAction.createWithLabel(getActionDispatcher(), "highlight-children", "highlight-parent-child", "children");
      // Both commands re-run updateUI whenever their hint changes.
      parentsCommand.addHintChangeListener(new HintChangeListener() {
         public void hintChanged(Object original, Object oldValue, Object newValue) {
            HighlightParentChildController.this.updateUI();
         }
      });
      childrenCommand.addHintChangeListener(new HintChangeListener() {
         public void hintChanged(Object original, Object oldValue, Object newValue) {
            HighlightParentChildController.this.updateUI();
         }
      });
   }

   public void stateChanged(ChangeEvent e) {
      updateUI();
   }

   private void updateUI() {
      final ISheet activeSheet = getActiveSheet();
      boolean b = activeSheet != null && !(activeSheet.getSelection().empty());
      parentsCommand.setEnabled(b);
      childrenCommand.setEnabled(b);
   }

   public void sheetListChanged() {
   }

   public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
      if (oldSheet != null) {
         oldSheet.getSelection().removeChangeListener(this);
      }

      if (newSheet != null) {
         newSheet.getSelection().addChangeListener(this);
      }
      
      stateChanged(null);
   }

   public void handleAction(ActionControllerEvent event) {
      final ISheet activeSheet = getActiveSheet();

      if ("children".equals(event.getDefaultHint())) {
         final Collection list = findChildren(activeSheet.getSelection().list());

         // A non-empty result replaces the selection; when no child is found the selection is not
         // cleared and a message is shown instead.
         if(!list.isEmpty())
         activeSheet.getSelection().clear();
         else {
             ErrorReporter.show(UiUtils.getRootFrame(), ResourceHelper.getString("controllers.highlight-children.no-children"));
         }

         activeSheet.getSelection().add(list);

      } else if ("parents".equals(event.getDefaultHint())) {
         final Collection list = findParents(activeSheet.getSelection().list());
         if(!list.isEmpty())
         activeSheet.getSelection().clear();
         else {
             ErrorReporter.show(UiUtils.getRootFrame(), ResourceHelper.getString("controllers.highlight-parents.no-parents"));
         }
         activeSheet.getSelection().add(list);
      } else {
         // Only the two hints created in register are expected here; any other hint is rejected.
         throw new IllegalArgumentException("Unrecognized hint:" + event.getDefaultHint());
      }
   }

   /**
    * Starts from the selection itself and swaps each object that has parents for those parents, so
    * objects without parents stay. Example: selecting A with parents P1 and P2 plus a parentless B
    * gives {P1, P2, B}; the set drops duplicates when parents are shared.
    */
   private Collection findParents(Collection selectedObjects) {
      final Set objects = new THashSet(selectedObjects);

      for (Iterator iterator = selectedObjects.iterator(); iterator.hasNext();) {
         ICanvasObject object = (ICanvasObject) iterator.next();
         List parents = object.getParents();
         if (!parents.isEmpty()) {
            objects.remove(object);
            objects.addAll(parents);
         }
      }
      return objects;
   }

   /**
    * Scans every object under the root frame once per selected object and collects those whose
    * parent list contains it; a selected object that adds no new child stays in the result.
    * Example: if A and B share one child C, C is added for A and skipped for B, and B is kept
    * because it found no child of its own.
    */
   private Collection findChildren(Collection selectedObjects) {
      final List list = ModelHelpers.allObjects(getActiveSheet().getRootFrame());
      final Set objects = new THashSet(50);
      for (Iterator iterator = selectedObjects.iterator(); iterator.hasNext();) {
         ICanvasObject object = (ICanvasObject) iterator.next();
         boolean childFound = false;
         for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
            ICanvasObject o = (ICanvasObject) iterator1.next();
            if (!objects.contains(o)) {
               if (o.getParents().contains(object)) {
                  objects.add(o);
                  childFound = true;
               }
            }
         }
         if (!childFound) {
            objects.add(object);
         }
      }
      return objects;
   }
}
