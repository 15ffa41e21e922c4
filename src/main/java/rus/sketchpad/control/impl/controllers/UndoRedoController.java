/*
 * Drives the undo and redo commands for the active sheet: a front command for the latest step,
 * plus a list group with one entry per step in the sheet's undo or redo history. UndoListener is
 * registered on the active sheet's TransactionManager and moved to each newly active sheet. It
 * rebuilds a list when that list's stack changes and updates enabled states when a transaction
 * opens or closes. handleAction undoes or redoes the depth carried by the chosen entry's
 * UndoRedoHint, first asking the owner of any open transaction to release it. Entry texts get a
 * per-sheet names resolver.
 */
package rus.sketchpad.control.impl.controllers;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.event.ChangeListener;

import org.valtenix.command.Face;
import org.valtenix.command.FrontableCommandGroup;

import action.SimpleAction;
import app.undo.TransactionManager.DescribedTransaction;
import app.undo.TransactionListener;
import app.undo.TransactionManager;
import controller.AbstractTool;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.AutoResizeTask;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.view.ObjectFormatters;
import app.colors.HtmlText;

public class UndoRedoController extends AbstractTool implements IWorkbookSheetListener {

    private SimpleAction undoLastCommand;
    private FrontableCommandGroup undoListCommand;
    private SimpleAction redoLastCommand;
    private FrontableCommandGroup redoListCommand;
    private TransactionListener undoListener = new UndoListener();
    /**
     * Names resolvers per sheet, with sheets held as weak keys, so one resolver is reused each
     * time a sheet's lists are rebuilt.
     */
    private final Map resolverCache = new WeakHashMap();

    private final class UndoListener implements TransactionListener {
        /**
         * Opening and closing a transaction only re-checks whether the histories are empty; list
         * texts are rebuilt by the stack callbacks.
         */
        public void transactionOpened() {
           updateEnabledState();
        }

        public void transactionClosed() {
 	      updateEnabledState();
        }

        public void undoStackChanged() {
            // Reads the active sheet, whose manager activeSheetChanged keeps this listener
            // registered on.
            TransactionManager undoManager = getActiveSheet().getUndoManager();
            populateCommandGroup(undoListCommand, undoLastCommand, undoManager.getUndoHistory(), UndoRedoHint.UNDO);
        }

        public void redoStackChanged() {
            TransactionManager undoManager = getActiveSheet().getUndoManager();
            populateCommandGroup(redoListCommand, redoLastCommand, undoManager.getRedoHistory(), UndoRedoHint.REDO);
        }
    }

    public UndoRedoController() {
        super("undo-redo");
    }

    @Override
    public void attachQuietly(IApplicationGlobal application, IActionDispatcher realActionDispatcher) {
        super.attachQuietly(application, realActionDispatcher);
        TransactionManager undoManager = getActiveSheet().getUndoManager();
        // Removing first keeps a repeated attach from registering the listener twice; the workbook
        // listener is handled the same way.
        undoManager.removeTransactionListener(undoListener);
        undoManager.addTransactionListener(undoListener);

        IWorkbook workbook = getWorkbook();
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);

        updateUI();
    }

    @Override
    protected void register() {
        // Front commands start with a depth-1 hint and no step, so triggering one undoes or redoes
        // a single step.
        undoLastCommand = SimpleAction.createWithLabel(getActionDispatcher(), "undo-last", "undo-redo", UndoRedoHint.undo(1, null));
        // The list groups are looked up by id in the view's command manager and cast to
        // FrontableCommandGroup, with the front commands created here placed in front.
        undoListCommand = (FrontableCommandGroup) getApplication().getViewManager().getCommandManager().findCommand("undo-list");
        undoListCommand.setFrontCommand(undoLastCommand);
        redoLastCommand = SimpleAction.createWithLabel(getActionDispatcher(), "redo-last", "undo-redo", UndoRedoHint.redo(1, null));
        redoListCommand = (FrontableCommandGroup) getApplication().getViewManager().getCommandManager().findCommand("redo-list");
        redoListCommand.setFrontCommand(redoLastCommand);
    }

    public void sheetListChanged() {
    }

    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
        if (oldSheet != null) {
           oldSheet.getUndoManager().removeTransactionListener(undoListener);
        }

        if (newSheet != null) {
           newSheet.getUndoManager().addTransactionListener(undoListener);
        }

        updateUI();
    }

    public void handleAction(ActionControllerEvent event) {
        TransactionManager undoManager = getActiveSheet().getUndoManager();
        final UndoRedoHint defaultHint = (UndoRedoHint) event.getDefaultHint();
        final boolean inTransaction = undoManager.isInTransaction();
        if(defaultHint.getType() == UndoRedoHint.UNDO) {

            int depth = defaultHint.getDepth();
            if(undoManager.canUndo(depth)) {
                if (inTransaction) {
                    // The open transaction's owner may refuse to release it, and then nothing is
                    // undone. A release, such as DragCanvasController rolling its transaction
                    // back, counts as one of the depth steps: depth 3 releases it and undoes two
                    // more.
                    if (undoManager.getActiveTransaction().getOwner().release()) {
                        if (depth > 1) undoManager.undo(depth - 1);
                    } else {
                        return;
                    }
                } else {
                    undoManager.undo(depth);
                }
            }
        } else if(defaultHint.getType() == UndoRedoHint.REDO) {
           int depth = defaultHint.getDepth();

           // Redo releases any open transaction first and returns on refusal, then redoes the full
           // depth only if that many steps are available.
           if (inTransaction) {
               final boolean war = undoManager.getActiveTransaction().getOwner().release();
               if (!war) {
                   return;
               }
           }

           if(undoManager.canRedo(depth))
               undoManager.redo(depth);
        }

        AutoResizeTask.checkNow();

    }

    private boolean isInTransaction() {
        return getActiveSheet().getUndoManager().isInTransaction();
    }

    /**
     * Enables all four commands from history emptiness alone, without the in-transaction check
     * that populateCommandGroup applies.
     */
    private void updateEnabledState() {
        TransactionManager undoManager = getActiveSheet().getUndoManager();
        List undoHistory = undoManager.getUndoHistory();
        List redoHistory = undoManager.getRedoHistory();
        boolean undoListEmpty = undoHistory.isEmpty();
        boolean redoListEmpty = redoHistory.isEmpty();
        undoListCommand.setEnabled(!(undoListEmpty));
        redoListCommand.setEnabled(!(redoListEmpty));
        undoLastCommand.setEnabled(!(undoListEmpty));
        redoLastCommand.setEnabled(!(redoListEmpty));
    }

    private void updateUI() {
        final ISheet sheet = getActiveSheet();
        if (sheet != null) {
            TransactionManager undoManager = sheet.getUndoManager();
            List undoHistory = undoManager.getUndoHistory();
            populateCommandGroup(undoListCommand, undoLastCommand, undoHistory, UndoRedoHint.UNDO);
            List redoHistory = undoManager.getRedoHistory();
            populateCommandGroup(redoListCommand, redoLastCommand, redoHistory, UndoRedoHint.REDO);
        }
    }

    /**
     * Rebuilds one list group from scratch. The group and its front command are disabled when the
     * list is empty or a transaction is open. One action per step is then added in list order,
     * with its 1-based index as depth, so picking the third entry undoes or redoes three steps.
     * The front command's text names the first list entry, and rebuildGui runs once at the end.
     */
    private void populateCommandGroup(final FrontableCommandGroup group, final SimpleAction frontCommand, final List list, final int type) {
        NamesResolver resolver = getNamesResolver(getActiveSheet());
        final boolean empty = list.isEmpty();
        group.setEnabled(!(empty || isInTransaction()));
        frontCommand.setEnabled(!(empty || isInTransaction()));
        group.reset(false);
        if (!empty) {
            int index = 1;
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                DescribedTransaction steps = (DescribedTransaction) iterator.next();
                final SimpleAction action = SimpleAction.createWithObject(getActionDispatcher(), "undo-redo",UndoRedoHint.create(index, type, steps));
                Face face = action.getDefaultFace(true);
                face.setText(quote(steps.getDescription()));
                face.setMnemonicIndex(null);
                face.setMnemonic(null);
                face.putClientProperty("namesResolver", resolver);
                face.putClientProperty("objectFormatter", ObjectFormatters.DEFAULT);
                group.add(action, false);
                index++;
            }

            Face face = frontCommand.getDefaultFace();
            face.setText(quote(ResourceHelper.formatMessage(type == UndoRedoHint.UNDO ? "undo.last.name" : "redo.last.name",((DescribedTransaction) list.get(0)).getDescription())));
            face.setMnemonic(null);
            face.setMnemonicIndex(null);
        } else {
            // no step left: the plain command name, not the last step's
            frontCommand.getDefaultFace().setText(ResourceHelper.getString(type == UndoRedoHint.UNDO ? "commands.undo-last.text" : "commands.redo-last.text"));
        }
        group.rebuildGui();
    }

    private NamesResolver getNamesResolver(ISheet sheet) {
        // Creates a CachingSheetModel the first time a sheet is seen and reuses it afterwards.
        NamesResolver resolver = (NamesResolver) resolverCache.get(sheet);
        if (resolver == null) {
            resolver = new CachingSheetModel(sheet);
            resolverCache.put(sheet, resolver);
        }
        return resolver;
    }

    /**
     * Doubles only the first underscore, then wraps text containing both '<' and '>' in html tags
     * unless HtmlText already sees a full HTML document; for example a_b <i>x</i> becomes
     * <html>a__b <i>x</i></html>.
     */
    private static String quote(String s) {
        final String _s = s.replaceFirst("_", "__");
        if (HtmlText.isHtmlDocument(_s)) return _s;
        if (_s.indexOf('<') >= 0 && _s.indexOf('>') >= 0) {
            return "<html>" + _s + "</html>";
        }
        return _s;
    }

    /**
     * Hint carried by every undo/redo action: the type, UNDO or REDO, picks the history, and depth
     * is the number of steps, asserted to be positive.
     */
    private static class  UndoRedoHint {
        public static final int UNDO = 0;
        public static final int REDO = 1;

        private final int type;
        private final DescribedTransaction step;
        private int depth;

        private UndoRedoHint(int type, int depth, DescribedTransaction step) {
           assert type == UNDO  || type == REDO : "Only UNDO/REDO types allowed, but got " + type;
           assert depth > 0 : "depth should be  > 0, but got " + depth;

           this.type = type;
            this.depth = depth;
            this .step = step;
        }

        public static UndoRedoHint undo(int depth, DescribedTransaction step) {
            return new UndoRedoHint(UNDO, depth, step);
        }

        public static UndoRedoHint redo(int depth, DescribedTransaction step) {
            return new UndoRedoHint(REDO, depth, step);
        }

        /**
         * Delegates to undo or redo by type; it takes depth before type, unlike the constructor.
         */
        public static UndoRedoHint create(int depth, int type, DescribedTransaction step) {
            assert type == UNDO  || type == REDO : "Can't recognize type:" + type;
            if (type == UNDO) return undo(depth, step);
            else return redo(depth, step);
        }

        public int getType() {
            return type;
        }

        public int getDepth() {
            return depth;
        }
    }

    /**
     * Names resolver over the sheet's objects that remembers every name it has resolved, so a name
     * the sheet no longer knows still reports hasName and resolves to the last RichText produced
     * for it.
     */
    private static class CachingSheetModel extends ObjectReferences {
        private final Map hintCache = new THashMap();

        public CachingSheetModel(ISheet sheet) {
            super(sheet, false);
        }

        @Override
        public boolean hasName(String name) {
            return super.hasName(name) || hintCache.containsKey(name);
        }

        @Override
        public RichText resolve(String name, ObjectFormatter objectFormatter) {
            if (super.hasName(name)) {
                final RichText richText = super.resolve(name, objectFormatter);
                hintCache.put(name, richText);
                return richText;

            }
            return (RichText) hintCache.get(name);
        }

        /**
         * Listener registration is ignored, so no change listener is attached through this
         * resolver.
         */
        @Override
        public void addChangeListener(String name, ChangeListener object) {
        }
    }

}
