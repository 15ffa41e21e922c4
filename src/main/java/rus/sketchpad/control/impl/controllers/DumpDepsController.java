/*
 * Looks up the application's active sheet, casts it to the concrete Sheet class and its root frame
 * to FrameObject, then has that frame dump its dependencies. The event passed to execute is not
 * read.
 */
package rus.sketchpad.control.impl.controllers;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.AbstractActionController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.model.impl.Sheet;
import rus.sketchpad.model.impl.decorative.components.frames.FrameObject;

/**
 * Выводит зависимости объектов корневого фрейма активного листа.
 */
public class DumpDepsController extends AbstractActionController {
    /**
     * ID типа
     */
    public static final String TYPE_ID = "dump-deps";

    /**
     * constructor
     */
    public DumpDepsController() {
        // Passes TYPE_ID to the base controller as this controller's type id.
        super(TYPE_ID);
    }

    /**
     * Выполнить.
     *
     * @param actionControllerEvent
     */
    public void execute(final ActionControllerEvent actionControllerEvent) {
        final IApplicationGlobal app = SketchpadApplication.getApplication();
        final ISheet sheet = app.getWorkbook().getActiveSheet();
        // Neither cast is checked first: a sheet that is not a Sheet, or a root frame that is not
        // a FrameObject, ends execute with a ClassCastException.
        final Sheet s = (Sheet) sheet;
        final FrameObject root = (FrameObject) s.getRootFrame();
        root.dumpDependencies();
    }
}
