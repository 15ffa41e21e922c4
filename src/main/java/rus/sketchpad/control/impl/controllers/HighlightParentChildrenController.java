/*
 * Replaces the active sheet's selection with the parents or the children of its persistent
 * selected objects. Two commands share this controller's type and differ only by hint, and execute
 * picks the direction from the event's default hint. The controller listens to the selection of
 * whichever sheet is active and moves that listener when the active sheet changes. updateUI
 * enables or disables both commands on every selection or hint change. It reads both command
 * fields, so initializeActionCommand must have created them before updateUI first runs.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.HintChangeListener;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.AbstractActionController;
import rus.sketchpad.control.impl.commands.SimpleActionCommand;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewHelpers;

/**
 * Контроллер для подсвечивания дочерних и родительских элементов.
 */
public final class HighlightParentChildrenController extends AbstractActionController
    implements ChangeListener, IWorkbookSheetListener {
    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(HighlightParentChildrenController.class);

    /**
     * Ид типа.
     */
    public static final String TYPE_ID = "highlight-parent-child";

    /**
     * Ид родительского.
     */
    public static final String PARENTS_ID = "highlight-parents";
    /**
     * Ид дочернего.
     */
    public static final String CHILDREN_ID = "highlight-children";

    /**
     * Подсказка о родителях.
     */
    public static final String PARENTS_HINT = "parents";
    /**
     * Подсказка о детях.
     */
    public static final String CHILDREN_HINT = "children";

    /**
     * Команда о родителях.
     */
    private SimpleActionCommand parentsCommand;
    /**
     * Команра о детях.
     */
    private SimpleActionCommand childrenCommand;

    /**
     * конструктор
     */
    public HighlightParentChildrenController() {
        super(TYPE_ID);
    }

    public void initialize(final IApplicationGlobal applicationGlobal, final IActionDispatcher actionDispatcher) {
        // Runs the base initialization before this controller registers its listeners.
        super.initialize(applicationGlobal, actionDispatcher);
        getWorkbook().addWorkbookSheetsListener(this);
        // Only the current sheet's selection is watched here. activeSheetChanged moves this
        // listener when another sheet becomes active.
        getActiveSheet().getSelection().addChangeListener(this);
        // Sets the commands' enabled state once at start, before any selection change arrives.
        stateChanged(null);
    }

    /**
     * Инициализация команды.
     */
    protected void initializeActionCommand() {
        this.parentsCommand = SimpleActionCommand.createCommand(getActionDispatcher(), PARENTS_ID, TYPE_ID, PARENTS_HINT);
        this.childrenCommand = SimpleActionCommand.createCommand(getActionDispatcher(), CHILDREN_ID, TYPE_ID, CHILDREN_HINT);
        // A hint change on either command also refreshes both commands' enabled state.
        this.parentsCommand.addHintChangeListener(new HintChangeListener() {
            public void hintChanged(final Object o, final Object o1, final Object o2) {
                updateUI();
            }
        });
        this.childrenCommand.addHintChangeListener(new HintChangeListener() {
            public void hintChanged(final Object o, final Object o1, final Object o2) {
                updateUI();
            }
        });
    }

    /**
     * Обновление пользовательского интерфейса
     *
     * @param event
     */
    public void stateChanged(final ChangeEvent event) {
        updateUI();
    }

    final void updateUI() {
        // Both commands are enabled exactly when the selection holds persistent objects; otherwise
        // both are disabled.
        final boolean hasPersistentSelection = getActiveSheet().getSelection().hasPersistentObjects();
        parentsCommand.setEnabled(hasPersistentSelection);
        childrenCommand.setEnabled(hasPersistentSelection);
    }

    //
    // WorkbookSheetsListener Members
    //

    /**
     * @see rus.sketchpad.global.IWorkbookSheetListener#sheetListChanged()
     */
    public void sheetListChanged() {
        //do nothing
    }

    /**
     * @see rus.sketchpad.global.IWorkbookSheetListener#activeSheetChanged(rus.sketchpad.global.ISheet, rus.sketchpad.global.ISheet)
     */
    public void activeSheetChanged(final ISheet oldSheet, final ISheet newSheet) {
        // Either sheet may be null, so each side is checked on its own before its selection
        // listener is removed or added.
        if (oldSheet != null) {
            oldSheet.getSelection().removeChangeListener(this);
        }
        if (newSheet != null) {
            newSheet.getSelection().addChangeListener(this);
        }
        // Recomputes the enabled state against the new sheet's selection.
        stateChanged(null);
    }

    public void execute(final ActionControllerEvent e) {
        final ISheet sheet = getActiveSheet();
        // Only the hint decides the direction: children for the children hint, parents for the
        // parents hint. Any other hint throws IllegalArgumentException.
        if (CHILDREN_HINT.equals(e.getDefaultHint())) {
            final Collection<ICanvasObject> children = findChildren(sheet.getSelection().getPersistentObjects());
            // When children exist, the old selection is cleared so they replace it. When none
            // exist, a warning is shown and the selection is not cleared before the empty
            // collection is added.
            if (!children.isEmpty()) {
                sheet.getSelection().clear();
            } else {
                ViewHelpers.showWarningDialog(
                    GuiUtils.getRootFrame(),
                    SketchpadResources.getString("controllers.highlight-children.no-children")
                );
            }
            sheet.getSelection().add(children);
        } else if (PARENTS_HINT.equals(e.getDefaultHint())) {
            // The parents branch mirrors the children branch: it clears the selection only when it
            // has something to put in its place.
            final Collection<ICanvasObject> parents = findParents(sheet.getSelection().getPersistentObjects());
            if (!parents.isEmpty()) {
                sheet.getSelection().clear();
            } else {
                ViewHelpers.showWarningDialog(
                    GuiUtils.getRootFrame(),
                    SketchpadResources.getString("controllers.highlight-parents.no-parents")
                );
            }
            sheet.getSelection().add(parents);
        } else
            throw new IllegalArgumentException("Unrecognized hint:" + e.getDefaultHint());
    }

    private Collection findParents(final Collection selectedObjects) {
        // The set removes duplicates. If selected objects A and B share parent P, P is added once.
        final Set<ICanvasObject> parents = new HashSet<>(30);
        for (final Iterator iterator = selectedObjects.iterator(); iterator.hasNext();) {
            final ICanvasObject object = (ICanvasObject) iterator.next();
            // Parents come directly from each selected object's getParents list, so only one level
            // up is reached.
            for (final ICanvasObject parent : (List<ICanvasObject>) object.getParents()) {
                if (!parents.contains(parent)) {
                    parents.add(parent);
                }
            }
        }
        return parents;
    }

    private Collection findChildren(final Collection selectedObjects) {
        // Children are found by scanning every object under the sheet's root frame and keeping
        // those whose parents list contains a selected object. This is needed because objects
        // store their parents, not their children. The cost grows with selected count times object
        // count: 3 selected and 200 objects give 600 parent-list lookups.
        final List<ICanvasObject> allObjects = ModelHelpers.allObjects(getActiveSheet().getRootFrame());
        final Set<ICanvasObject> children = new HashSet<>(50);
        for (final ICanvasObject selectedObject : (Collection<ICanvasObject>) selectedObjects) {
            for (final ICanvasObject object : allObjects) {
                if (!children.contains(object) && object.getParents().contains(selectedObject)) {
                    children.add(object);
                }
            }
        }
        return children;
    }
}
