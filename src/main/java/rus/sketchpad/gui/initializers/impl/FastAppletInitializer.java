/*
 * Builds the sketchpad's objects by id, on demand. Each branch of createBean matches one id
 * string, first fetches the beans it needs through getOrCreateBean, then constructs the object,
 * stores it in idToBean and logs how long it took. The type string chosen at construction,
 * "applet" by default, selects the settings file, the command layout file and several flags. The
 * value "application" also moves settings and macros to writable copies in the user's settings
 * folder and adds a workbook controller. Requesting "main-frame" builds nearly everything, because
 * the application it requests depends, directly or through its dependencies, on every other id
 * handled here.
 */
package rus.sketchpad.gui.initializers.impl;

import addons.AddonController;

import angles.AngleComponentFactory;

import app.canvas.factory.SheetLoader;

import circle.CircleFactory;

import controller.ActionDispatcher;

import sketchpad.elements.ObjectLoader;

import extensions.ExtensionActionController;
import extensions.ExtensionCommandController;
import extensions.ExtensionController;
import extensions.ExtensionToolController;

import frame.FrameComponent;

import glue.PointObjectFactory;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import labels.LabelComponentFactory;

import tordelia.TordeLiaFactory;

import locus.LocusFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandManager;
import org.valtenix.command.DropDownGroupMemberFactory;

import plot.transform.InversePlot;
import plot.transform.ScaleXPlot;
import plot.transform.ScaleYPlot;
import plot.transform.TemplatePlot;
import plot.transform.TranslateXPlot;
import plot.transform.TranslateYPlot;

import app.polygon.FilledPolygonType;

import app.resource.ClassPathResource;

import rus.sketchpad.control.impl.controllers.CreateMacroController;
import rus.sketchpad.control.impl.controllers.CirclePointStyleController;
import rus.sketchpad.control.impl.controllers.ClipboardController;
import rus.sketchpad.control.impl.controllers.DeleteActionController;
import rus.sketchpad.control.impl.controllers.DragCanvasController;
import rus.sketchpad.control.impl.controllers.ExitController;
import rus.sketchpad.control.impl.controllers.ExportAsAppletController;
import rus.sketchpad.control.impl.controllers.HighlightParentChildController;
import rus.sketchpad.control.impl.controllers.LayoutController;
import rus.sketchpad.control.impl.controllers.OpenController;
import rus.sketchpad.control.impl.controllers.PaletteController;
import rus.sketchpad.control.impl.controllers.PenStyleController;
import rus.sketchpad.control.impl.controllers.PinController;
import rus.sketchpad.control.impl.controllers.RunMacroController;
import rus.sketchpad.control.impl.controllers.SelectionController;
import rus.sketchpad.control.impl.controllers.SettingsController;
import rus.sketchpad.control.impl.controllers.ShowHideController;
import rus.sketchpad.control.impl.controllers.SubstituteController;
import rus.sketchpad.control.impl.controllers.TemplateController;
import rus.sketchpad.control.impl.controllers.TraceController;
import rus.sketchpad.control.impl.controllers.UndoRedoController;
import rus.sketchpad.control.impl.controllers.UnbindPointController;
import rus.sketchpad.control.impl.controllers.WorkbookController;
import rus.sketchpad.control.impl.controllers.ZoomController;
import rus.sketchpad.control.impl.controllers.templates.CheckTemplate;
import rus.sketchpad.control.impl.controllers.templates.HideObjectsTemplate;
import rus.sketchpad.control.impl.controllers.templates.MoveTemplate;
import rus.sketchpad.control.impl.controllers.templates.PolynomTemplate;
import rus.sketchpad.control.impl.controllers.templates.PresentationTemplate;
import rus.sketchpad.control.impl.controllers.templates.ReloadTemplate;
import rus.sketchpad.control.impl.controllers.templates.ScriptTemplateFrameStep;
import rus.sketchpad.control.impl.controllers.templates.ShowObjectsTemplate;
import rus.sketchpad.control.impl.controllers.templates.SmoothMoveTemplate;
import rus.sketchpad.control.impl.controllers.templates.ToggleObjectsTemplate;
import rus.sketchpad.control.impl.objcontrollers.AnimatorController;
import rus.sketchpad.control.impl.objcontrollers.AngleBy3PointsController;
import rus.sketchpad.control.impl.objcontrollers.AngleBisectorController;
import rus.sketchpad.control.impl.objcontrollers.AngleController;
import rus.sketchpad.control.impl.objcontrollers.AreaOperationController;
import rus.sketchpad.control.impl.objcontrollers.ArcCircle2PointsController;
import rus.sketchpad.control.impl.objcontrollers.ArcCircleAreaController;
import rus.sketchpad.control.impl.objcontrollers.ArcThreePointsController;
import rus.sketchpad.control.impl.objcontrollers.ArcValueController;
import rus.sketchpad.control.impl.objcontrollers.BisectorController;
import rus.sketchpad.control.impl.objcontrollers.CircleRadiusController;
import rus.sketchpad.control.impl.objcontrollers.CircleThreePointsController;
import rus.sketchpad.control.impl.objcontrollers.CircleTwoPointsController;
import rus.sketchpad.control.impl.objcontrollers.CirclePointRadiusController;
import rus.sketchpad.control.impl.objcontrollers.ComponentButtonController;
import rus.sketchpad.control.impl.objcontrollers.ComponentExpressionController;
import rus.sketchpad.control.impl.objcontrollers.Dist2PointsController;
import rus.sketchpad.control.impl.objcontrollers.ExpressionArithmeticController;
import rus.sketchpad.control.impl.objcontrollers.ExtremumController;
import rus.sketchpad.control.impl.objcontrollers.FilledLocusAreaController;
import rus.sketchpad.control.impl.objcontrollers.FilledPolygonAreaController;
import rus.sketchpad.control.impl.objcontrollers.FilledPolygonController;
import rus.sketchpad.control.impl.controllers.HelpActionController;
import rus.sketchpad.control.impl.objcontrollers.HorizontalLineController;
import rus.sketchpad.control.impl.objcontrollers.IntersectionPointController;
import rus.sketchpad.control.impl.objcontrollers.LineController;
import rus.sketchpad.control.impl.objcontrollers.LineSegmentController;
import rus.sketchpad.control.impl.objcontrollers.LineSlopeController;
import rus.sketchpad.control.impl.objcontrollers.TordeLiaController;
import rus.sketchpad.control.impl.objcontrollers.LocusController;
import rus.sketchpad.control.impl.objcontrollers.MiddlePerpendicularController;
import rus.sketchpad.control.impl.objcontrollers.OrthogonalLineController;
import rus.sketchpad.control.impl.objcontrollers.ParallelLineController;
import rus.sketchpad.control.impl.objcontrollers.ParallelogramController;
import rus.sketchpad.control.impl.objcontrollers.ParameterController;
import rus.sketchpad.control.impl.objcontrollers.PerimeterController;
import rus.sketchpad.control.impl.objcontrollers.PlotController;
import rus.sketchpad.control.impl.objcontrollers.PlotFunctionsController;
import rus.sketchpad.control.impl.objcontrollers.PointByCoordsController;
import rus.sketchpad.control.impl.objcontrollers.PointCoordsController;
import rus.sketchpad.control.impl.objcontrollers.PolylineController;
import rus.sketchpad.control.impl.objcontrollers.RatioController;
import rus.sketchpad.control.impl.objcontrollers.RayController;
import rus.sketchpad.control.impl.objcontrollers.RectangleByDiagonalController;
import rus.sketchpad.control.impl.objcontrollers.RegularPolygonController;
import rus.sketchpad.control.impl.objcontrollers.ScalarFunctionController;
import rus.sketchpad.control.impl.objcontrollers.SegmentPartitionController;
import rus.sketchpad.control.impl.objcontrollers.SmartPointController;
import rus.sketchpad.control.impl.objcontrollers.SquareByDiagonalController;
import rus.sketchpad.control.impl.objcontrollers.SquareBySideController;
import rus.sketchpad.control.impl.objcontrollers.StrokeController;
import rus.sketchpad.control.impl.objcontrollers.TangentLineController;
import rus.sketchpad.control.impl.objcontrollers.TextComponentController;
import rus.sketchpad.control.impl.objcontrollers.TextInputFieldController;
import rus.sketchpad.control.impl.objcontrollers.TriangleAnglesController;
import rus.sketchpad.control.impl.objcontrollers.VectorController;
import rus.sketchpad.control.impl.objcontrollers.VerticalLineController;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.global.GlobalFactory;
import rus.sketchpad.global.UserRestrictions;
import rus.sketchpad.global.Workbook;
import rus.sketchpad.global.WorkbookViewManager;
import rus.sketchpad.gui.SketchpadFrame;
import rus.sketchpad.gui.SketchpadMainPanel;
import rus.sketchpad.gui.commands.CommandDefinitions;
import rus.sketchpad.gui.commands.CommandSettings;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLoader;
import rus.sketchpad.helpers.scripting.rhino.NullScripting;
import rus.sketchpad.helpers.scripting.rhino.RhinoScript;
import rus.sketchpad.model.dependencies.DependencyChainFactory;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.ComponentFactory;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.functions.ScalarFunctionFactory;
import rus.sketchpad.model.impl.decorative.stroke.StrokeComponent;
import rus.sketchpad.model.impl.geom.cag.AreaComponent;
import rus.sketchpad.model.impl.geom.cag.CAGOperation;
import rus.sketchpad.model.impl.geom.lines.LineType2;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageSession;
import rus.sketchpad.storage.impl.DefaultObjectFactory;
import rus.sketchpad.storage.impl.XmlStorageFormat;
import rus.sketchpad.view.CommandManagerFactory;

import app.transform3.TransformationFactory2;

import geom.vector.VectorComponent;

/**
 * Every branch of createBean has the same shape, so a new bean is added as another id branch that
 * requests its dependencies by id before constructing itself. Ids are plain strings, so a misspelt
 * id is not caught at compile time, and an id that matches no branch makes createBean return null.
 */
public class FastAppletInitializer extends BaseFastInitializer {
    /**
     * Static so that the static userSettings helper can log its warning through the same logger as
     * the bean branches.
     */
    private static final Log log = LogFactory.getLog(FastAppletInitializer .class);

    /**
     * With this constructor the type is "applet". Settings then come from
     * /resources/applet-settings.xml and the layout from commands-layout.applet.xml, and settings
     * and macros stay on the class path. mode-settings gets false, no WorkbookController is added,
     * and the application is built with its last flag true.
     */
    public FastAppletInitializer() {
        super("applet");
    }

    /** The same wiring for another kind of start, with that kind's settings and commands layout. */
    public FastAppletInitializer(String type) {
        super(type);
    }

    /**
     * Each id is tested in turn with equals; the ids are distinct, so branch order does not change
     * the result. Dependencies are fetched inside a branch after its timer starts, so a bean's
     * logged time includes any dependencies built during that call. The local startedAt shadows
     * the inherited field, and this.startedAt gives the running total.
     */
    @Override
    protected Object createBean(String id) throws Exception {
        // Loads the message and cursor bundles for ResourceHelper. Nothing is constructed here, so
        // a _Dummy is returned in place of a bean, and this branch does not put anything into
        // idToBean itself.
        if (id.equals("message-resources")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean message-resources ");
            ResourceHelper.loadBundles("resources/message_resources","resources/cursors");
            // The older classes read the same bundles through SketchpadResources.
            SketchpadResources.loadResources("resources/message_resources","resources/cursors");
            long readyAt = System.currentTimeMillis();
            // Example: with this.startedAt at 200, startedAt at 1000 and readyAt at 1040 ms, the
            // log reads "Bean created in 40ms" and "startup time so far = 840". Each timed branch
            // below logs the same two figures.
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return new _Dummy();
        }
        // Passes the chain implementation as a fully qualified class name string rather than as a
        // type. Like message-resources, this branch returns a _Dummy and does not record it in
        // idToBean.
        if (id.equals("dependency-chain-factory-conf")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean dependency-chain-factory-conf ");
            DependencyChainFactory.setup("rus.sketchpad.model.dependencies.chainImplementations.DependencyChain0");
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return new _Dummy();
        }
        if (id.equals("global-factory")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean global-factory ");
            // Requested first so that DependencyChainFactory.setup has run before any of the
            // objects passed to GlobalFactory below is constructed.
            getOrCreateBean("dependency-chain-factory-conf");
            // Four objects go in the first list and seventeen in the second, all newly constructed
            // in this branch. Arrays.asList keeps the written order, so GlobalFactory receives
            // them in exactly this order.
            GlobalFactory bean = new GlobalFactory(
                    Arrays.asList(new Object[] {new DefaultObjectFactory(),new SheetLoader(),new ObjectLoader(),new MacroLoader() }),
                    Arrays.asList(new Object[] {new PointObjectFactory(),new LineType2(),new CircleFactory(),new VectorComponent(),new AngleComponentFactory(),new FilledPolygonType(),new AreaComponent(),new LabelComponentFactory(),new StrokeComponent(),new LocusFactory(),new TordeLiaFactory(),new TransformationFactory2(),new TextComponent2(),new ButtonComponent(),new ComponentFactory(),new ScalarFunctionFactory(),new FrameComponent() })
            );
            // Stored under its id before returning, as every constructing branch below does; only
            // the two setup branches above skip this step.
            idToBean.put("global-factory",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("settings-resource")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean settings-resource ");
            // The path is built from type: "applet" gives /resources/applet-settings.xml, and
            // "application" gives /resources/application-settings.xml before the next step
            // replaces it with the user copy.
            ProjectContext bean = new ClassPathResource("/resources/" + type + "-settings.xml");
            // The application writes its settings back: they live in the user's settings folder,
            // seeded from the class-path defaults (a class-path resource discards what is written).
            if ("application".equals(type)) {
                // userSettings hands back the class-path resource unchanged when the user copy
                // cannot be created, so bean is a usable ProjectContext in both cases.
                bean = userSettings(bean, type + "-settings.xml");
            }
            idToBean.put("settings-resource",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("settings")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean settings ");
            // Java evaluates the arguments left to right, so when neither bean exists yet,
            // settings-resource is built before global-factory. For the application, the XML
            // format reads and writes the user's settings file chosen above.
            StorageSession bean = new StorageSession(
                    new XmlStorageFormat(
                            (ProjectContext)getOrCreateBean("settings-resource")),
                            (GlobalFactory)getOrCreateBean("global-factory")
            );
            idToBean.put("settings",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("construction-defaults")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean construction-defaults ");
            // ConstructionDefaults here and ApplicationSettings in the next branch both take the
            // session requested as "settings", so both read the same settings file; changing that
            // file or its format affects both.
            ConstructionDefaults bean = new ConstructionDefaults(
                    (StorageSession)getOrCreateBean("settings")
            );
            idToBean.put("construction-defaults",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("application-settings")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean application-settings ");
            // Requesting "settings" can in turn build settings-resource, global-factory and
            // dependency-chain-factory-conf, and all of that time is counted in this bean's log
            // line.
            ApplicationSettings bean = new ApplicationSettings(
                    (StorageSession)getOrCreateBean("settings")
            );
            idToBean.put("application-settings",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("mode-settings")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean mode-settings ");
            // Built here with false. Both workbook and application receive this same instance.
            // The desktop application is the editor (the older application wiring's ModeSettings(true)).
            UserRestrictions bean = new UserRestrictions("application".equals(type));
            idToBean.put("mode-settings",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("resource-bundle")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean resource-bundle ");
            // The bundles must be loaded before ResourceHelper can hand one out, so
            // message-resources is requested first, even though its _Dummy result is discarded.
            getOrCreateBean("message-resources");
            // The bundle is taken from ResourceHelper, not from SketchpadResources, so it reflects
            // the loadBundles call in the message-resources branch.
            ResourceBundle bean = ResourceHelper.getResourceBundle(
            );
            idToBean.put("resource-bundle",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("macro-library")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean macro-library ");
            // Requested only so that the bundles are loaded before the library is built; the
            // returned value is not used.
            getOrCreateBean("message-resources");
            // Every type starts from the class-path library; only the application swaps it for the
            // user copy on the next step.
            ProjectContext macros = new ClassPathResource("/resources/macro.mcr");
            // The application writes its library back: like its settings, it lives in the user's
            // settings folder, seeded from the class-path library.
            if ("application".equals(type)) {
                macros = userSettings(macros, "macro.mcr");
            }
            // The library receives global-factory and the macro resource. That resource is
            // /resources/macro.mcr for any type other than "application". For the application it
            // is the user's macro.mcr copy, or the class-path file again if copying failed.
            MacroLibrary bean = new MacroLibrary(
                    (GlobalFactory)getOrCreateBean("global-factory"),
                    macros
            );
            idToBean.put("macro-library",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("scripting-context")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean scripting-context ");
            // The context is built with fixed constructor arguments and a NullScripting for every
            // type.
            RhinoScript bean = new RhinoScript(
                    "global",
                    -1,
                    false,
                    null,
                    new NullScripting()
            );
            // The script source is attached after construction rather than through the
            // constructor, and it comes from /resources/global.js on the class path regardless of
            // type.
            bean.setScriptSourceResource(new ClassPathResource("/resources/global.js"));
            idToBean.put("scripting-context",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("main-panel")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean main-panel ");
            // Both flags are fixed for every type; view-manager and main-frame both request this
            // panel by its id.
            SketchpadMainPanel bean = new SketchpadMainPanel(
                    true,
                    false
            );
            idToBean.put("main-panel",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("command-manager-template")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean command-manager-template ");
            // Requesting resource-bundle also runs message-resources first, so the bundles are
            // loaded before CommandManagerFactory.create receives the bundle. The CommandSettings
            // flags and the true argument are fixed for every type.
            CommandManager bean = CommandManagerFactory.create(
                    (ResourceBundle)getOrCreateBean("resource-bundle"),
                    true,
                    new CommandSettings(
                            false,
                            true
                    ),
                    CommandDefinitions.getInstance(),
                    new DropDownGroupMemberFactory()
            );
            idToBean.put("command-manager-template",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("action-dispatcher")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean action-dispatcher ");
            // Building this bean builds most of the graph. The workbook pulls in macro-library,
            // mode-settings, construction-defaults and scripting-context. The view manager pulls
            // in application-settings, command-manager-template and main-panel. The list below has
            // ArcCircleAreaController in four forms: a one-argument form plus ints 2, 1 and 3. It
            // has RegularPolygonController with 0, 3, 4 and 6, the last three matching the digit
            // in their ids, and ScalarFunctionController with a first flag of false and then true.
            ActionDispatcher bean = new ActionDispatcher(
                    (Workbook)getOrCreateBean("workbook"),
                    (WorkbookViewManager)getOrCreateBean("view-manager")
            );
            // ExpressionArithmeticController takes its keys interleaved (cursor-1, message-1,
            // cursor-2, message-2), while AreaOperationController takes both cursor keys and then
            // both message keys, so copying one line as a pattern for the other mixes up keys. The
            // ScriptTemplateFrameStep entries share their undo, message and cursor keys and differ
            // only in id and formula. The TemplatePlot patterns use positional %1$s and %2$s:
            // formatted with "f" and "x", "-%1$s(%2$s)" reads "-f(x)" and "%1$s(-%2$s)" reads
            // "f(-x)".
            bean.setActionControllers(
                    Arrays.asList(new Object[] {
                            new SmartPointController(),
                            new IntersectionPointController(),
                            new HelpActionController(),
                            new LineController(),
                            new TangentLineController(),
                            new MiddlePerpendicularController(),
                            new LineSegmentController(),
                            new VectorController(),
                            new OrthogonalLineController(),
                            new ParallelLineController(),
                            new RayController(),
                            new BisectorController(),
                            new ArcCircleAreaController("undo.create.circle-area"),
                            new ArcCircleAreaController("arc-segment", 2, "undo.create.segment-area"),
                            new ArcCircleAreaController("arc-sector", 1, "undo.create.sector-area"),
                            new ArcCircleAreaController("circle-interior", 3, "undo.create.circle-area"),
                            new ParallelogramController(),
                            new HorizontalLineController(),
                            new SquareBySideController(),
                            new RegularPolygonController("regularpolygon","undo.create.regularpolygon",0),	/*n-polygon*/
                            new RegularPolygonController("3polygon","undo.create.3polygon",3),
                            new RegularPolygonController("4polygon","undo.create.4polygon",4),
                            new RegularPolygonController("6polygon","undo.create.6polygon",6),
                            new FilledPolygonController(),
                            new AngleBisectorController(),
                            new SquareByDiagonalController(),
                            new RectangleByDiagonalController(),
                            new VerticalLineController(),
                            new Dist2PointsController(),
                            new CircleRadiusController(),
                            new ArcValueController(),
                            new PerimeterController(),
                            new RatioController(),
                            new PointCoordsController(),
                            new PointByCoordsController(),
                            new LineSlopeController(),
                            new FilledPolygonAreaController(),
                            new TriangleAnglesController(),
                            new AngleBy3PointsController(),
                            new PolylineController(),
                            new SegmentPartitionController(),
                            new CircleTwoPointsController(),
                            new CirclePointRadiusController(),
                            new CircleThreePointsController(),
                            new ArcThreePointsController(),
                            new ArcCircle2PointsController(),
                            new LocusController(),
                            new TordeLiaController(),
                            new ExtremumController(),
                            new TextComponentController(),
                            new TextInputFieldController(),
                            new AnimatorController(),
                            new ComponentExpressionController(),
                            new ComponentButtonController(),
                            new ParameterController(),
                            new AngleController(),
                            new ExpressionArithmeticController("expression-plus","+","cursors.calculation-plus-1","controllers.expression.plus-1","cursors.calculation-plus-2","controllers.expression.plus-2"),
                            new ExpressionArithmeticController("expression-minus","-","cursors.calculation-minus-1","controllers.expression.minus-1","cursors.calculation-minus-2","controllers.expression.minus-2"),
                            new ExpressionArithmeticController("expression-mul","*","cursors.calculation-mul-1","controllers.expression.mul-1","cursors.calculation-mul-2","controllers.expression.mul-2"),
                            new ExpressionArithmeticController("expression-div","/","cursors.calculation-div-1","controllers.expression.div-1","cursors.calculation-div-2","controllers.expression.div-2"),
                            new AreaOperationController("union-areas",CAGOperation.UNION,"cursors.union-areas-1","cursors.union-areas-2","controllers.cag.union-1","controllers.cag.union-2"),
                            new AreaOperationController("intersect-areas",CAGOperation.INTERSECT,"cursors.intersect-areas-1","cursors.intersect-areas-2","controllers.cag.intersect-1","controllers.cag.intersect-2"),
                            new AreaOperationController("exclusive-or-areas",CAGOperation.EXCLUSIVE_OR,"cursors.exclusive-or-areas-1","cursors.exclusive-or-areas-2","controllers.cag.exclusive-or-1","controllers.cag.exclusive-or-2"),
                            new AreaOperationController("subtract-areas",CAGOperation.SUBTRUCTIONS,"cursors.subtract-areas-1","cursors.subtract-areas-2","controllers.cag.subtract-1","controllers.cag.subtract-2"),
                            new StrokeController(),
                            new ScalarFunctionController(false,true),
                            new ScalarFunctionController(true,true),
                            new PlotController(),
                            new PlotFunctionsController(),
                            new TranslateYPlot(),
                            new TranslateXPlot(),
                            new ScaleYPlot(),
                            new ScaleXPlot(),
                            new InversePlot(),
                            new ExtensionController(),
                            new ExtensionActionController(),
                            new ExtensionCommandController(),
                            new ExtensionToolController(),
                            new AddonController(),
                            new SelectionController(),
                            new ZoomController(),
                            new DragCanvasController(),
                            new SettingsController(),
                            new LayoutController(),
                            new PaletteController(
                                    new HashMap() {{
                                        // The palette map is an anonymous HashMap subclass filled
                                        // in its instance initializer, with "color:" names as keys
                                        // and java.awt.Color values. A new colour is one more put
                                        // line, but a repeated key would silently replace the
                                        // earlier entry.
                                        put("color:black", Color.BLACK);
                                        // The float Color constructor scales each component from
                                        // 0..1 to 0..255 with rounding, so 0.6f gives
                                        // (int)(0.6*255+0.5) = 153 and this gray is RGB
                                        // 153,153,153.
                                        put("color:gray", new Color(0.6f,0.6f,0.6f));
                                        // 0.4f scales to 102, so dark gray is RGB 102,102,102.
                                        put("color:dark-gray", new Color(0.4f,0.4f,0.4f));
                                        // 0.8f scales to 204, so light gray is RGB 204,204,204.
                                        put("color:light-gray", new Color(0.8f,0.8f,0.8f));
                                        put("color:white", Color.WHITE);
                                        put("color:red", new Color(1.0f,0.0f,0.0f));
                                        put("color:pink", new Color(1.0f,0.8f,0.8f));
                                        // Green is 0, 153, 0, darker than the fully saturated
                                        // Color.GREEN.
                                        put("color:green", new Color(0.0f,0.6f,0.0f));
                                        put("color:pale-green", new Color(0.6f,1.0f,0.6f));
                                        // Orange works out to RGB 255,153,51, since 0.2f scales to
                                        // 51.
                                        put("color:orange", new Color(1.0f,0.6f,0.2f));
                                        // This yellow is RGB 255,255,153, a pale yellow rather
                                        // than Color.YELLOW (255,255,0).
                                        put("color:yellow", new Color(1.0f,1.0f,0.6f));
                                        // Blue is RGB 0,0,204, because 0.8f scales to 204.
                                        put("color:blue", new Color(0.0f,0.0f,0.8f));
                                        put("color:pale-blue", new Color(0.6f,0.8f,1.0f));
                                        // Magenta works out to RGB 204,51,153.
                                        put("color:magenta", new Color(0.8f,0.2f,0.6f));
                                        put("color:pale-magenta", new Color(0.8f,0.6f,1.0f));
                                    }}
                            ),
                            new PenStyleController(),
                            new CirclePointStyleController(),
                            new ShowHideController(),
                            new PinController(),
                            new SubstituteController(),
                            new UnbindPointController(),
                            new DeleteActionController(),
                            new HighlightParentChildController(),
                            new TraceController(),
                            new UndoRedoController(),
                            new CreateMacroController(),
                            new RunMacroController(),
                            new ClipboardController(),
                            new OpenController(),
                            new ExitController(),
                            new ExportAsAppletController(),
                            new FilledLocusAreaController(),
                            new TemplateController("script-template-reload", new ReloadTemplate()),
                            new TemplateController("script-template-show", new ShowObjectsTemplate()),
                            new TemplateController("script-template-hide", new HideObjectsTemplate()),
                            new TemplateController("script-template-toggle", new ToggleObjectsTemplate()),
                            new TemplateController("script-template-presentation", new PresentationTemplate()),
                            new TemplateController("script-template-check", new CheckTemplate(false)),
                            new TemplateController("script-template-move", new MoveTemplate()),
                            new TemplateController("script-template-smove", new SmoothMoveTemplate()),
                            new ScriptTemplateFrameStep("plot-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "x"),
                            new ScriptTemplateFrameStep("plot-x2", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "x^2"),
                            new ScriptTemplateFrameStep("plot-x3", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "x^3"),
                            new ScriptTemplateFrameStep("plot-sqrt-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "sqrt(x)"),
                            new ScriptTemplateFrameStep("plot-sin-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "sin(x)"),
                            new ScriptTemplateFrameStep("plot-cos-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "cos(x)"),
                            new ScriptTemplateFrameStep("plot-tg-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "tg(x)"),
                            new ScriptTemplateFrameStep("plot-exp-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "exp(x)"),
                            new ScriptTemplateFrameStep("plot-ln-x", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame", "ln(x)"),
                            new PolynomTemplate("plot-polynom", "undo.create.plot", "controllers.plot.select-frame", "cursors.plot-frame"),
                            new TemplatePlot("plot-x-inverse", "{0}", "controllers.plot-x-inverse.choose-plot", "cursors.choose-plot", "%1$s(-%2$s)"),
                            new TemplatePlot("plot-f-inverse", "{0}", "controllers.plot-f-inverse.choose-plot", "cursors.choose-plot", "-%1$s(%2$s)"),
                            new TemplatePlot("plot-f-abs", "{0}", "controllers.plot-f-abs.choose-plot", "cursors.choose-plot", "abs(%1$s(%2$s))"),
                            new TemplatePlot("plot-x-abs", "{0}", "controllers.plot-x-abs.choose-plot", "cursors.choose-plot", "%1$s(abs(%2$s))"),
                            new TemplatePlot("plot-f-1", "{0}", "controllers.plot-f-1.choose-plot", "cursors.choose-plot", "1/%1$s(%2$s)"),
                            new TemplatePlot("plot-sqrt-f", "{0}", "controllers.plot-sqrt-f.choose-plot", "cursors.choose-plot", "sqrt(%1$s(%2$s))")
                    })
            );
            // The application also has the workbook's pages, as the older application wiring had.
            if ("application".equals(type)) {
                // Added after the whole list above has been set, and only when type equals
                // "application"; every other type's dispatcher has no WorkbookController.
                bean.addActionController(new WorkbookController());
            }
            // The dispatcher is stored only after its controller list, and for the application the
            // extra controller, are in place.
            idToBean.put("action-dispatcher",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("workbook")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean workbook ");
            // Arguments are evaluated left to right, so macro-library, and through it
            // global-factory and the bundles, is built before mode-settings, construction-defaults
            // and scripting-context.
            Workbook bean = new Workbook(
                    (MacroLibrary)getOrCreateBean("macro-library"),
                    (UserRestrictions)getOrCreateBean("mode-settings"),
                    (ConstructionDefaults)getOrCreateBean("construction-defaults"),
                    (RhinoScript)getOrCreateBean("scripting-context")
            );
            idToBean.put("workbook",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("view-manager")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean view-manager ");
            // Only the layout file name depends on type, for example commands-layout.applet.xml or
            // commands-layout.application.xml. The key bindings, the command definitions and the
            // two trailing flags are the same for every type.
            WorkbookViewManager bean = new WorkbookViewManager(
                    (Workbook)getOrCreateBean("workbook"),
                    (ApplicationSettings)getOrCreateBean("application-settings"),
                    (CommandManager)getOrCreateBean("command-manager-template"),
                    new ClassPathResource("/rus/sketchpad/gui/keybindings.xml"),
                    new ClassPathResource("/rus/sketchpad/gui/commands-definition.xml"),
                    new ClassPathResource("/rus/sketchpad/gui/commands-layout." + type + ".xml"),
                    (SketchpadMainPanel)getOrCreateBean("main-panel"),
                    true,
                    false
            );
            idToBean.put("view-manager",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        if (id.equals("application")) {
            long startedAt = System.currentTimeMillis();
            log.info("Creating bean application ");
            // Arguments are evaluated left to right, so on a fresh start global-factory is built
            // first, then view-manager, which itself builds the workbook, and only then
            // action-dispatcher.
            SketchpadApplication bean = new SketchpadApplication(
                    (GlobalFactory)getOrCreateBean("global-factory"),
                    (WorkbookViewManager)getOrCreateBean("view-manager"),
                    (Workbook)getOrCreateBean("workbook"),
                    (ActionDispatcher)getOrCreateBean("action-dispatcher"),
                    (StorageSession)getOrCreateBean("settings"),
                    (ConstructionDefaults)getOrCreateBean("construction-defaults"),
                    (ApplicationSettings)getOrCreateBean("application-settings"),
                    (UserRestrictions)getOrCreateBean("mode-settings"),
                    (RhinoScript)getOrCreateBean("scripting-context"),
                    // Embedded (URLs through the applet context) only in the applet; the desktop
                    // application opens them in the system browser.
                    !"application".equals(type)
            );
            idToBean.put("application",bean);
            long readyAt = System.currentTimeMillis();
            log.info("Bean created in "+(readyAt-startedAt)+"ms; application startup time so far = "+(readyAt-this.startedAt));
            return bean;
        }
        // Unlike the other branches, this one logs no timing. It stores the frame in idToBean
        // before requesting the application, and it returns the frame even though the application
        // is also requested during this call.
        if (id.equals("main-frame")) {
            // The panel goes into the frame before the application binds the commands, so the
            // menus and toolbars find the frame's root pane (as the applet sets its content pane
            // first).
            SketchpadFrame bean = new SketchpadFrame(
                    (SketchpadMainPanel)getOrCreateBean("main-panel"),
                    (ActionDispatcher)getOrCreateBean("action-dispatcher")
            );
            idToBean.put("main-frame",bean);
            // The application bean's value is not used here; requesting it is what builds it,
            // after the frame already holds the panel.
            getOrCreateBean("application");
            return bean;
        }
        // An unknown id falls through to null; this method throws nothing for it.
        return null;
    }

    /** A writable copy of the default settings in the user's settings folder; the defaults when it can't be made. */
    private static ProjectContext userSettings(ProjectContext defaults, String name) {
        // IoUtils.getSettingsFile chooses the folder; only the file name, such as
        // "application-settings.xml" or "macro.mcr", is chosen by the caller.
        final java.io.File file = rus.sketchpad.helpers.IoUtils.getSettingsFile(name);
        // An existing file is never overwritten. The user's saved changes therefore survive
        // restarts, but later changes to the class-path defaults never reach a user who already
        // has a copy.
        if (!file.exists()) {
            try {
                // The defaults are opened before the output file, so if they cannot be read no
                // file is created. Each stream is closed in its own finally, output first, even
                // when the copy fails.
                final java.io.InputStream in = defaults.getInputStream();
                try {
                    final java.io.OutputStream out = new java.io.FileOutputStream(file);
                    try {
                        rus.sketchpad.helpers.IoUtils.copyStream(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                log.warn("Can't create settings file " + file.getAbsolutePath() + ", settings won't be saved", e);
                // Removes a partly written file so that the existence check above does not treat
                // it as a complete copy, and the next start tries the copy again. If the file was
                // never created, delete just returns false.
                file.delete();
                // Falling back to the class-path resource keeps startup going, but anything
                // written through it is lost, as the warning states.
                return defaults;
            }
        }
        // A freshly copied file and one left from an earlier run both end up here, wrapped as a
        // file resource.
        return new app.resource.FileResource(file);
    }
}
