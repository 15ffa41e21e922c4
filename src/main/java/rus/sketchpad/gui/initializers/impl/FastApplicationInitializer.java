/*
 * Builds the application's object graph on demand from a fixed set of string-named beans, each
 * wired by hand in one branch of createBean. getOrCreateBean is the single lookup path: it returns
 * the instance cached in the beans map, or falls through to createBean, which builds the bean,
 * resolves its dependencies through getOrCreateBean recursively and caches the result.
 * doInitialize starts the chain from "application", which pulls in settings, factories, the
 * workbook, view manager, main panel, dispatcher and scripting context, then hands the dispatcher
 * its list of action controllers. Each branch logs its own build time and the elapsed time since
 * the initializer was constructed.
 */
package rus.sketchpad.gui.initializers.impl;

import java.awt.Frame;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandManager;
import org.valtenix.command.SpecialGroupMemberFactory;

import rus.sketchpad.control.impl.ActionDispatcher;
import rus.sketchpad.control.impl.controllers.ChangePenStyleController;
import rus.sketchpad.control.impl.controllers.ClipboardController;
import rus.sketchpad.control.impl.controllers.CreateMacroController;
import rus.sketchpad.control.impl.controllers.ExitController;
import rus.sketchpad.control.impl.controllers.ExportAsAppletController;
import rus.sketchpad.control.impl.controllers.ExportAsImageController;
import rus.sketchpad.control.impl.controllers.HelpController;
import rus.sketchpad.control.impl.controllers.HighlightParentChildrenController;
import rus.sketchpad.control.impl.controllers.LoadController;
import rus.sketchpad.control.impl.controllers.NewController;
import rus.sketchpad.control.impl.controllers.PaletteController;
import rus.sketchpad.control.impl.controllers.PluralSelectionController;
import rus.sketchpad.control.impl.controllers.RemoveController;
import rus.sketchpad.control.impl.controllers.RunMacroController;
import rus.sketchpad.control.impl.controllers.SaveController;
import rus.sketchpad.control.impl.controllers.ScriptTemplateController;
import rus.sketchpad.control.impl.controllers.SelectAllController;
import rus.sketchpad.control.impl.controllers.SettingsController;
import rus.sketchpad.control.impl.controllers.SettingsExportImportController;
import rus.sketchpad.control.impl.controllers.ShowHideController;
import rus.sketchpad.control.impl.controllers.SingleSelectionController;
import rus.sketchpad.control.impl.controllers.SubstituteController;
import rus.sketchpad.control.impl.controllers.TestController;
import rus.sketchpad.control.impl.controllers.TraceController;
import rus.sketchpad.control.impl.controllers.UndoRedoController;
import rus.sketchpad.control.impl.controllers.WorkbookController;
import rus.sketchpad.control.impl.objcontrollers.AngleBy3PointsController;
import rus.sketchpad.control.impl.objcontrollers.AngleController;
import rus.sketchpad.control.impl.objcontrollers.AnimatorController;
import rus.sketchpad.control.impl.objcontrollers.Arc3PointController;
import rus.sketchpad.control.impl.objcontrollers.ArcCircle2PointsController;
import rus.sketchpad.control.impl.objcontrollers.BisectorController;
import rus.sketchpad.control.impl.objcontrollers.ButtonController;
import rus.sketchpad.control.impl.objcontrollers.CheckboxController;
import rus.sketchpad.control.impl.objcontrollers.Circle2PointController;
import rus.sketchpad.control.impl.objcontrollers.Circle3PointController;
import rus.sketchpad.control.impl.objcontrollers.CirclePointRadiusController;
import rus.sketchpad.control.impl.objcontrollers.CurveIntersectionController;
import rus.sketchpad.control.impl.objcontrollers.Dist2PointsController;
import rus.sketchpad.control.impl.objcontrollers.ExpressionController;
import rus.sketchpad.control.impl.objcontrollers.FilledPolygonAreaController;
import rus.sketchpad.control.impl.objcontrollers.FilledPolygonController;
import rus.sketchpad.control.impl.objcontrollers.FunctionController;
import rus.sketchpad.control.impl.objcontrollers.HorizontalLineController;
import rus.sketchpad.control.impl.objcontrollers.LabelController;
import rus.sketchpad.control.impl.objcontrollers.LineController;
import rus.sketchpad.control.impl.objcontrollers.LineSegmentController;
import rus.sketchpad.control.impl.objcontrollers.MiddlePointController;
import rus.sketchpad.control.impl.objcontrollers.NBisectorController;
import rus.sketchpad.control.impl.objcontrollers.OrthogonalLineController;
import rus.sketchpad.control.impl.objcontrollers.ParallelLineController;
import rus.sketchpad.control.impl.objcontrollers.ParallelogramController;
import rus.sketchpad.control.impl.objcontrollers.PlotController;
import rus.sketchpad.control.impl.objcontrollers.PointController;
import rus.sketchpad.control.impl.objcontrollers.PolyLineController;
import rus.sketchpad.control.impl.objcontrollers.RayController;
import rus.sketchpad.control.impl.objcontrollers.RectangleByDiagonalController;
import rus.sketchpad.control.impl.objcontrollers.RegularPolygonController;
import rus.sketchpad.control.impl.objcontrollers.SegmentPartitionController;
import rus.sketchpad.control.impl.objcontrollers.SquareByDiagonalController;
import rus.sketchpad.control.impl.objcontrollers.SquareBySideController;
import rus.sketchpad.control.impl.objcontrollers.StrokeController;
import rus.sketchpad.control.impl.objcontrollers.TextController;
import rus.sketchpad.control.impl.objcontrollers.TextInputFieldController;
import rus.sketchpad.control.impl.objcontrollers.TriangleAnglesController;
import rus.sketchpad.control.impl.objcontrollers.VerticalLineController;
import rus.sketchpad.control.impl.objcontrollers.quicktransformations.TransformationController;
import rus.sketchpad.control.impl.objcontrollers.transformations.HomothetyController;
import rus.sketchpad.control.impl.objcontrollers.transformations.ReflectionController;
import rus.sketchpad.control.impl.objcontrollers.transformations.RotationController;
import rus.sketchpad.control.impl.objcontrollers.transformations.TranslationController;
import rus.sketchpad.global.GlobalFactory;
import rus.sketchpad.global.ModeSettings;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.global.ViewManager;
import rus.sketchpad.global.Workbook;
import rus.sketchpad.gui.SketchpadFrame;
import rus.sketchpad.gui.SketchpadMainPanel;
import rus.sketchpad.gui.commands.MenuFactoryEx;
import rus.sketchpad.gui.commands.ToolbarFactoryEx;
import rus.sketchpad.gui.components.helpers.CopyPasteSupport;
import rus.sketchpad.gui.components.helpers.ScrollGestureRecognizer;
import rus.sketchpad.gui.initializers.IProgramInitializer;
import rus.sketchpad.helpers.io.ClassPathResource;
import rus.sketchpad.helpers.io.FileResource;
import rus.sketchpad.helpers.macro.MacroFactory;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.scripting.rhino.NullScripting;
import rus.sketchpad.helpers.scripting.rhino.RhinoScript;
import rus.sketchpad.model.impl.SheetFactory;
import rus.sketchpad.model.impl.common.CommonObjectFactory;
import rus.sketchpad.model.impl.decorative.angles.AngleFactory;
import rus.sketchpad.model.impl.decorative.components.ButtonObjectFactory;
import rus.sketchpad.model.impl.decorative.components.TextObjectFactory;
import rus.sketchpad.model.impl.decorative.components.functions.FunctionObjectFactory;
import rus.sketchpad.model.impl.decorative.labels.LabelFactory;
import rus.sketchpad.model.impl.decorative.polygon.FilledPolygonFactory;
import rus.sketchpad.model.impl.decorative.stroke.StrokeObjectFactory;
import rus.sketchpad.model.impl.geom.circles.ArcCircleFactory;
import rus.sketchpad.model.impl.geom.lines.LineFactory;
import rus.sketchpad.model.impl.geom.locus.LocusFactory;
import rus.sketchpad.model.impl.geom.points.PointFactory;
import rus.sketchpad.model.impl.geom.transformations.AffineTransformationFactory;
import rus.sketchpad.storage.StorageSession;
import rus.sketchpad.storage.impl.XmlStorageFormat;
import rus.sketchpad.view.ViewUtils;

/**
 * Beans that doInitialize does not reach (main-frame, extended-scrolling and copy-paste-support)
 * are built on their first getBean call.
 */
public class FastApplicationInitializer implements IProgramInitializer {

    /**
     * Receives one "Creating bean" line and one timing line per branch of createBean.
     */
    private static final Log log = LogFactory.getLog(FastApplicationInitializer.class);

    /**
     * Cache of built beans keyed by bean name. It is a raw map holding mixed types, so every use
     * casts the value. The default-locale and message-resources branches never store here, so they
     * run again on every lookup.
     */
    private Map beans;

    /**
     * Set once in the constructor; every timing log line reports beanEnd minus this value as the
     * startup time so far.
     */
    private long startTime;

    /**
     * The clock starts here, so reported startup times include any delay between construction and
     * doInitialize.
     */
    public FastApplicationInitializer() {
        // createBean knows 17 names and stores 15 of them. That stays well under HashMap's resize
        // threshold of 48 (64 × 0.75), so the table never grows.
        beans = new HashMap(64);
        startTime = System.currentTimeMillis();
    }

    /**
     * Matches the exact string "application" only. A null type throws NullPointerException because
     * equals is called on the argument.
     */
    public boolean isApplicationTypeSupported(final String type) {
        return type.equals("application");
    }

    /**
     * Calls createBean directly rather than getOrCreateBean, so a second call builds a new
     * application and controller list. Dependencies already in the cache are reused, and the map
     * entry is replaced.
     */
    public void doInitialize() {
        createBean("application");
    }

    /**
     * Returns null for a name that createBean does not recognise, since such a name falls through
     * to its final return null.
     */
    public Object getBean(final String name) {
        return getOrCreateBean(name);
    }

    /**
     * Dispatches on the bean name with a chain of equals tests. Each branch builds its bean, pulls
     * dependencies through getOrCreateBean, stores the result under the same name and returns it.
     * A bean is stored only after its constructor arguments are resolved, so a dependency cycle
     * between branches would recurse until the stack overflows; the branches as written form no
     * cycle.
     */
    private Object createBean(final String name) {
        // Sets the JVM-wide default locale. The branch returns a _Dummy that is not cached, so
        // each request applies the locale again.
        if (name.equals("default-locale")) {
            // Measured per branch, so the duration includes the time spent building any dependency
            // this branch pulls in.
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // Splitting on "_" without returning delimiters yields three tokens, "ru", "RU" and
            // "Cp1251". They are consumed in order as language, country and variant.
            final StringTokenizer tokenizer = new StringTokenizer("ru_RU_Cp1251", "_", false);
            // The new default applies process-wide to every later locale-sensitive call, including
            // any ResourceBundle.getBundle call made without an explicit locale.
            Locale.setDefault(new Locale(tokenizer.nextToken(), tokenizer
                    .nextToken(), tokenizer.nextToken()));

            long beanEnd = System.currentTimeMillis();
            // Logs the branch duration and, measured against startTime, the cumulative startup
            // time; every branch closes with the same pair of values.
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return new _Dummy();
        }

        // Loads message and icon resources as a side effect. Like default-locale, it returns an
        // uncached _Dummy, so resource-bundle and macro-library each trigger a fresh load when
        // they request it.
        if (name.equals("message-resources")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // Requested first so the locale is already in place when the resources are loaded.
            getOrCreateBean("default-locale");
            SketchpadResources.loadResources("resources/message_resources", "resources/icon_resources");

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return new _Dummy();
        }

        // Builds the one GlobalFactory. Settings and macro-library both receive this cached
        // instance.
        if (name.equals("global-factory")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // The first list holds the sheet, common-object and macro factories; the second holds
            // the factories for geometric and decorative object kinds. Both lists go to
            // GlobalFactory in the order written.
            final GlobalFactory globalFactory = new GlobalFactory(Arrays.asList(new Object[] {
                    new SheetFactory(), new CommonObjectFactory(), new MacroFactory()}),
                    Arrays.asList(new Object[] { new PointFactory(), new ArcCircleFactory(),
                            new LineFactory(), new LabelFactory(), new AngleFactory(),
                            new FilledPolygonFactory(), new AffineTransformationFactory(),
                            new TextObjectFactory(), new ButtonObjectFactory(),
                            new FunctionObjectFactory(), new LocusFactory(),
                            new StrokeObjectFactory() }));
            beans.put(name, globalFactory);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return globalFactory;
        }

        // Wraps application-settings.xml in an XML storage session bound to the global factory,
        // which is created here if it is not yet cached.
        if(name.equals("settings")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // When reached from the application branch, this lookup is what first builds
            // global-factory.
            final StorageSession settings = new StorageSession(new XmlStorageFormat(
                    new FileResource("application-settings.xml")), (GlobalFactory) getOrCreateBean("global-factory"));
            beans.put(name, settings);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return settings;
        }

        // Exposes the bundle that SketchpadResources holds once resources are loaded. The command
        // manager is its consumer in this class.
        if (name.equals("resource-bundle")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // Requested first so the resources are loaded before getResourceBundle reads them.
            getOrCreateBean("message-resources");
            final ResourceBundle resourceBundle = SketchpadResources.getResourceBundle();
            beans.put(name, resourceBundle);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return resourceBundle;
        }

        // Caches the ScrollGestureRecognizer singleton under this name. Nothing in this class
        // requests it, so it is built only through getBean.
        if (name.equals("extended-scrolling")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final ScrollGestureRecognizer scrollGestureRecognizer = ScrollGestureRecognizer
                    .getInstance();
            beans.put(name, scrollGestureRecognizer);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return scrollGestureRecognizer;
        }

        // Same pattern for the CopyPasteSupport singleton, likewise reachable only through
        // getBean.
        if (name.equals("copy-paste-support")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final CopyPasteSupport copyPasteSupport = CopyPasteSupport.getInstance();
            beans.put(name, copyPasteSupport);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return copyPasteSupport;
        }

        // Builds the macro library over the default macro file and the global factory. The
        // workbook is its only consumer here.
        if (name.equals("macro-library")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // message-resources is never cached, so this reloads the resources even if
            // resource-bundle already loaded them.
            getOrCreateBean("message-resources");

            final MacroLibrary macroLibrary = new MacroLibrary((GlobalFactory) getOrCreateBean("global-factory"),
                    new FileResource("./macros/macros-default.mcr"));
            beans.put(name, macroLibrary);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return macroLibrary;
        }

        // Creates the script context named "global" with a NullScripting argument. Only the
        // application receives it.
        if (name.equals("scripting-context")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final RhinoScript rhinoLibrary = new RhinoScript(
                    "global", -1, new NullScripting());

            // The script source is attached from the classpath after construction, before the
            // context is cached or handed to the application.
            rhinoLibrary.setScriptSourceResource(new ClassPathResource("/resources/global.js"));

            beans.put(name, rhinoLibrary);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return rhinoLibrary;
        }

        // Builds the command manager from the resource bundle, a toolbar factory with zero insets,
        // the shared MenuFactoryEx instance and a SpecialGroupMemberFactory. The view manager is
        // its only consumer here.
        if (name.equals("command-manager")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final CommandManager commandManager = ViewUtils
                    .createCommandManager((ResourceBundle) getOrCreateBean("resource-bundle"), true,
                            new ToolbarFactoryEx(new Insets(0, 0, 0, 0), false, true),
                            MenuFactoryEx.getInstance(), new SpecialGroupMemberFactory());
            beans.put(name, commandManager);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return commandManager;
        }

        // Creates the dispatcher with key bindings read from the classpath but no controllers; the
        // application branch attaches those later.
        if (name.equals("action-dispatcher")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final ActionDispatcher actionDispatcher = new ActionDispatcher(new ClassPathResource(
                    "/rus/sketchpad/gui/keybindings.xml"));
            beans.put(name, actionDispatcher);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return actionDispatcher;
        }

        // The workbook needs the macro library, which in turn pulls in message resources and the
        // global factory.
        if (name.equals("workbook")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final Workbook workbook = new Workbook((MacroLibrary) getOrCreateBean("macro-library"));
            beans.put(name, workbook);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return workbook;
        }

        // Arguments resolve left to right: workbook, then command-manager, then main-panel. By the
        // time the view manager is built, the main panel exists, and through it the action
        // dispatcher and mode settings. The same commands-definition.xml path is also given to
        // ExportAsAppletController in the application branch.
        if (name.equals("view-manager")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final ViewManager viewManager = new ViewManager((Workbook) getOrCreateBean("workbook"),
                    (CommandManager) getOrCreateBean("command-manager"),
                    "/rus/sketchpad/gui/commands-definition.xml",
                    "/rus/sketchpad/gui/commands-layout.0.xml",
                    (SketchpadMainPanel) getOrCreateBean("main-panel"), true, false);
            beans.put(name, viewManager);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return viewManager;
        }

        // Shared mode settings; the main panel and the application receive the same cached
        // instance.
        if (name.equals("mode-settings")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final ModeSettings modeSettings = new ModeSettings(true);
            beans.put(name, modeSettings);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return modeSettings;
        }

        // Root of the graph built by doInitialize.
        if (name.equals("application")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            // Builds settings, and with it global-factory, ahead of the view manager and workbook.
            // The later settings argument then comes from the cache.
            getOrCreateBean("settings");

            // Constructor arguments resolve left to right. The view-manager lookup builds the
            // workbook, macro library, command manager, resource bundle, main panel, action
            // dispatcher and mode settings. The later lookups for these hit the cache, and only
            // scripting-context is still built at this point.
            final SketchpadApplication application = new SketchpadApplication(
                    (GlobalFactory) getOrCreateBean("global-factory"),
                    (ViewManager) getOrCreateBean("view-manager"),
                    (Workbook) getOrCreateBean("workbook"),
                    (ActionDispatcher) getOrCreateBean("action-dispatcher"),
                    (StorageSession) getOrCreateBean("settings"),
                    (ModeSettings) getOrCreateBean("mode-settings"),
                    (RhinoScript) getOrCreateBean("scripting-context"), false);

            ((ActionDispatcher) application.getActionDispatcher()).setActionControllers(Arrays
                    .asList(new Object[] {

                    // point-related controllers
                    new PointController(), new CurveIntersectionController(),
                            new MiddlePointController(),

                            // line-related controllers
                            new LineController(), new OrthogonalLineController(),
                            new ParallelLineController(), new RayController(),
                            new LineSegmentController(), new PolyLineController(),
                            new BisectorController(), new ParallelogramController(),
                            new HorizontalLineController(), new SquareBySideController(),
                            new RegularPolygonController("regularpolygon"),
                            new RegularPolygonController("3polygon"),
                            new RegularPolygonController("4polygon"),
                            new RegularPolygonController("6polygon"),
                            new FilledPolygonController(
                                    "component-filledpolygon"),
                            new FilledPolygonController(
                                    "component-filledpolygon-w-border"),
                            new NBisectorController(),
                            new SquareByDiagonalController(),
                            new RectangleByDiagonalController(),
                            new VerticalLineController(),

                            // measure controllers
                            new Dist2PointsController(), new FilledPolygonAreaController(),
                            new TriangleAnglesController(), new AngleBy3PointsController(),
                            new SegmentPartitionController(),

                            // circle-related controllers
                            new Circle2PointController(), new CirclePointRadiusController(),
                            new Circle3PointController(), new Arc3PointController(),
                            new ArcCircle2PointsController(),

                            new LabelController(), new TextController(),
                            new TextInputFieldController(), new AnimatorController(),
                            new ExpressionController(), new ButtonController(),
                            new CheckboxController(), new AngleController(),
                            new StrokeController(), new FunctionController(),
                            new PlotController(), new TranslationController(),
                            new RotationController(), new ReflectionController(),
                            new HomothetyController(), new TransformationController(),

                            // utility actions
                            new PluralSelectionController(), new SingleSelectionController(),
                            new SelectAllController(), new LoadController(),
                            new SaveController(), new ExportAsImageController(),
                            new ExportAsAppletController("/rus/sketchpad/gui/commands-definition.xml",
                                    "/rus/sketchpad/gui/commands-toolbox.xml",
                                    "/rus/sketchpad/gui/commands-toolbox-preset.xml"),
                            new SettingsExportImportController(), new NewController(),
                            new ExitController(), new HelpController(), new SettingsController(),
                            new PaletteController(new FastApplicationInitializerClosure(this)), new ChangePenStyleController(),

                            new ShowHideController(), new SubstituteController(),
                            new RemoveController(), new HighlightParentChildrenController(),
                            new TraceController(), new UndoRedoController(),
                            new CreateMacroController(), new RunMacroController(),
                            new WorkbookController(), new ClipboardController(),
                            new ScriptTemplateController(), new TestController() }));

            // The application is stored only after the dispatcher it returns has received the
            // controller list. In that list, RegularPolygonController and FilledPolygonController
            // appear several times with distinct id strings, and PaletteController holds a closure
            // over this initializer. A later getBean("application") therefore sees a wired
            // dispatcher.
            beans.put(name, application);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return application;
        }

        // Built with the shared dispatcher and mode settings. When reached through view-manager
        // during the application branch, this happens before the dispatcher has any controllers.
        if (name.equals("main-panel")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            final SketchpadMainPanel sketchpadMainPanel = new SketchpadMainPanel(
                    (ActionDispatcher) getOrCreateBean("action-dispatcher"),
                    (ModeSettings) getOrCreateBean("mode-settings"), false);
            beans.put(name, sketchpadMainPanel);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return sketchpadMainPanel;
        }

        // Requests the application first, so the whole graph exists before the frame is created,
        // including the dispatcher's controllers. The panel and dispatcher then come from the
        // cache.
        if (name.equals("main-frame")) {
            long beanStart = System.currentTimeMillis();
            log.info("Creating bean " + name);

            getOrCreateBean("application");
            final SketchpadFrame sketchpadFrame = new SketchpadFrame(
                    (SketchpadMainPanel) getOrCreateBean("main-panel"),
                    (ActionDispatcher) getOrCreateBean("action-dispatcher"));
            // MAXIMIZED_HORIZ (2) ORed with MAXIMIZED_VERT (4) gives 6, the same value as
            // MAXIMIZED_BOTH, so the frame asks to be maximized in both directions.
            sketchpadFrame.setExtendedState(Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
            beans.put(name, sketchpadFrame);

            long beanEnd = System.currentTimeMillis();
            log.info("Bean created in " + (beanEnd-beanStart) + "ms; application startup time so far = " + (beanEnd-startTime));

            return sketchpadFrame;
        }

        // Unknown names end here. getOrCreateBean and getBean pass the null on, and nothing is
        // cached for the name.
        return null;
    }

    /**
     * Every dependency lookup goes through here: a cache hit returns the stored instance, and a
     * miss delegates to createBean. Each call also prints one progress line to standard output,
     * separate from the logging messages.
     */
    private Object getOrCreateBean(final String name) {
        System.out.print("Looking for bean " + name + ": ");
        final Object bean = beans.get(name);
        // Stored beans are never null, so null means a miss. The _Dummy results always miss
        // because they are never stored.
        if (null != bean) {
            System.out.println("the bean has already been created.");
            return bean;
        } else {
            System.out.println("the bean has not been previously created.");
            return createBean(name);
        }
    }

    // placeholder result for beans that are created only for their side effects
    private class _Dummy {
    }
}
