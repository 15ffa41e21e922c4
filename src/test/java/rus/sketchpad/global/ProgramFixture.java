package rus.sketchpad.global;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import circle.TwoPointCircleGlue;
import locus.LocusFactory;
import locus.LocusObject;
import locus.PlotGlue;
import rus.sketchpad.gui.initializers.IProgramInitializer;
import rus.sketchpad.gui.initializers.InitializerFactory;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsSegmentGlue;

/**
 * The program as Main brings it up (without showing the frame): the "application" initializer's
 * beans, and a construction built the way the point, segment and circle tools build theirs (SheetObjects, their glues, one
 * CreateObjectsAction in a transaction of the sheet's undo manager).
 */
public final class ProgramFixture {
    public final IProgramInitializer initializer;
    public final JFrame mainFrame;
    public final SketchpadApplication application;
    public final Workbook workbook;
    public final GlobalFactory globalFactory;

    public ProgramFixture() throws Exception {
        initializer = InitializerFactory.getProgramInitializer("application");
        // Empty properties and an empty map.
        initializer.initialize(new Properties(), Collections.EMPTY_MAP);
        // In Main's order: the frame, then the application.
        mainFrame = (JFrame) initializer.getBean("main-frame");
        application = (SketchpadApplication) initializer.getBean("application");
        workbook = (Workbook) initializer.getBean("workbook");
        globalFactory = (GlobalFactory) initializer.getBean("global-factory");
    }

    /**
     * This always reads the workbook's current active sheet, so after setActiveSheet it returns
     * the new one.
     */
    public ISheet sheet() {
        return workbook.getActiveSheet();
    }

    /** The plot of y = expression, made as the function and plot tools make them. */
    public LocusObject plot(String expression) {
        ISheet sheet = sheet();
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression(expression));
        LocusFactory factory = (LocusFactory) globalFactory.getFactory("component-locus");
        // The uid is the factory's next free uid for this sheet.
        LocusObject plot = new LocusObject(factory, factory.createNextObjectUid(sheet), null, null);
        plot.setGlue(new PlotGlue((IFunction1DObject) f));
        // The construction defaults' template for the plot sets it up before creation.
        factory.findTemplate(application.getConstructionDefaults(), plot).setup(plot);
        // The function and the plot are created together by one CreateObjectsAction in one
        // transaction, which is committed without a description.
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(f, plot)));
        tx.commit();
        return plot;
    }

    /** Free points A(1,1), B(4,5), the segment AB and the circle about A through B. */
    public Construction build() {
        ISheet sheet = sheet();
        Construction c = new Construction();
        c.a = SheetObjects.createEmptyPoint(sheet);
        SheetObjects.glueToFreePosition(c.a, new Vector2D(1, 1));
        c.b = SheetObjects.createEmptyPoint(sheet);
        SheetObjects.glueToFreePosition(c.b, new Vector2D(4, 5));
        c.segment = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
        c.segment.setGlue(new TwoPointsSegmentGlue(c.a, c.b));
        // The circle is centred on A and passes through B, so its radius is |AB| = sqrt(3² + 4²) =
        // 5.
        c.circle = SheetObjects.createCircle(sheet);
        c.circle.setGlue(new TwoPointCircleGlue(c.a, c.b));
        // Each call builds new objects, so calling build() twice leaves two constructions on the
        // sheet.
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(c.a, c.b, c.segment, c.circle)));
        tx.commitWithDescription("construction");
        return c;
    }

    /** A left click on the canvas as the mouse gives it: moved, pressed, released, clicked. */
    public static void click(JComponent canvas, int x, int y) throws Exception {
        // All four events are dispatched in one event-thread task, so the call returns only after
        // the canvas has handled them. Only the press carries BUTTON1_DOWN_MASK, and the click
        // count is 1 from the press onward.
        SwingUtilities.invokeAndWait(() -> {
            mouse(canvas, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y, 1, InputEvent.BUTTON1_DOWN_MASK);
            mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, 1, 0);
            mouse(canvas, MouseEvent.MOUSE_CLICKED, x, y, 1, 0);
        });
    }

    /**
     * dispatchEvent runs the canvas's listeners at once on the calling thread, so callers make
     * this call on the event thread.
     */
    public static void mouse(JComponent canvas, int id, int x, int y, int clicks, int mods) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y, clicks, false, MouseEvent.BUTTON1));
    }

    /**
     * Holds the objects that build() makes, A and B being the segment's ends and the circle's
     * centre and through-point.
     */
    public static final class Construction {
        public IPointObject a, b;
        public ILineObject segment;
        public ICircleObject circle;
    }
}
