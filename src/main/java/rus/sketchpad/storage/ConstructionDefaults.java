/*
 * Keeps one object template per TemplateKind in a map. The constructor first fills the map with
 * built-in defaults and then overlays any templates stored under the session's
 * "construction-defaults" node, together with a colour palette and a selection-spot value. Typed
 * getters cast the entry for their kind. commit writes every kind's template, the palette and the
 * selection spot back to that node and then flushes the session. The nested Template and
 * BaseTemplate types define what a stored template holds: a style, a model restriction,
 * visibility, z-order and a tooltip flag, which setup copies onto a newly created canvas object.
 */
package rus.sketchpad.storage;

import gnu.trove.THashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.ComponentFactory;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.functions.ScalarFunctionFactory;
import rus.sketchpad.model.impl.decorative.stroke.StrokeComponent;
import rus.sketchpad.model.impl.decorative.stroke.StrokeVariant;
import rus.sketchpad.model.impl.geom.cag.AreaComponent;
import rus.sketchpad.model.impl.geom.lines.LineType2;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.AngleStyle;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.DefaultStyles;
import rus.sketchpad.view.styles.FilledStyle;
import rus.sketchpad.view.styles.FrameStyle;
import rus.sketchpad.view.styles.LabelStyle;
import rus.sketchpad.view.styles.LocusStyle;
import rus.sketchpad.view.styles.PointStyle;
import rus.sketchpad.view.styles.VectorStyle;
import rus.sketchpad.global.ResourceHelper;
import glue.PointObjectFactory;
import geom.vector.VectorComponent;
import locus.LocusFactory;
import labels.LabelComponentFactory;
import angles.AngleComponentFactory;
import sketchpad.elements.ComponentTemplate;
import frame.FrameComponent;
import app.transform3.TransformationFactory;
import app.canvas.factory.SheetLoader;
import app.selnonia.CommonModelRestriction;

/**
 * This is holder for commonly used object templates.
 */
@TypeDescription(description = "/rus/sketchpad/storage/ConstructionDefaults.xml")
public class ConstructionDefaults {
    /**
     * Each key is the child node name under construction-defaults where that kind's template is
     * read and written. Changing a key means data stored under the old name is no longer read.
     */
    public enum TemplateKind {
        POINTS("points"),
        LINES("lines"),
        VECTOR("vectors"),
        CIRCLES("circles"),
        PLOT("plot"),
        LOCUS("locus"),
        CURVES("curves"),
        FILLED_POLYGONS("filled"),
        LABELS("labels"),
        ANGLES("angles"),
        STROKES("strokes"),
        TEXT("text"),
        PARAMETERS("parameters"),
        TRANSFORMATIONS("transformations"),
        INPUT_FIELDS("input-fields"),
        EXPRESSION("expressions"),
        FUNCTIONS("functions"),
        BUTTONS("buttons"),
        SLIDERS("sliders"),
        CHECKBOXES("checkboxes"),
        FRAMES("frames"),
        /**
         * SHEETS uses the singular key "sheet".
         */
        SHEETS("sheet");

        private final String key;

        TemplateKind(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private static final Log log = LogFactory.getLog(ConstructionDefaults.class);

    /**
     * Seed colours, copied into the first list of the palette built in the constructor.
     */
    private static final Color defaultColors[] = {
            Color.RED, Color.BLUE, Color.CYAN, Color.BLACK, Color.YELLOW,
            Color.ORANGE, Color.GREEN, Color.GRAY, Color.MAGENTA, Color.PINK, Color.WHITE
    };

    private final StorageSession settings;

    /**
     * Keys are TemplateKind constants and values are Template instances. The map uses raw types,
     * so getTemplate and the typed getters cast.
     */
    private Map templates = new THashMap();

    private ColorPalette palette;
    /**
     * Read from storage with a fallback of 4 and written back under "selection-spot" on commit.
     */
    private transient int selectionSpot;
    /**
     * When false, a template that fails to load is replaced by null, so its getter returns null.
     * When true, the built-in default stays in place.
     */
    private final boolean tolerant;


    public ConstructionDefaults(StorageSession settings) {
        // The one-argument form uses tolerant mode.
        this(settings, true);
    }

    public ConstructionDefaults(StorageSession settings, boolean tolerant) {
        // Defaults go in before any loading, and all 22 kinds get one. As a result, every kind has
        // a template even when the storage node is absent or holds nothing for that kind.
        DefaultStyles styles = DefaultStyles.getInstance();

        // setup default values
        templates.put(TemplateKind.POINTS, new PointObjectFactory.PointTemplate((PointStyle) styles.createDefaultStyle(PointStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        // LINES, CIRCLES and CURVES all use CurveTemplate. LINES passes true and 32.0 as the last
        // two arguments, while CIRCLES and CURVES both pass false and 0.
        templates.put(TemplateKind.LINES, new LineType2.CurveTemplate((CurveStyle) styles.createDefaultStyle(CurveStyle.class), new CommonModelRestriction(false, true, true, false, false), true, 32.0));
        templates.put(TemplateKind.VECTOR, new VectorComponent.VectorTemplate((VectorStyle) styles.createDefaultStyle(VectorStyle.class), new CommonModelRestriction(false, true, true, false, false)));


        templates.put(TemplateKind.CIRCLES, new LineType2.CurveTemplate((CurveStyle) styles.createDefaultStyle(CurveStyle.class), new CommonModelRestriction(false, true, true, false, false), false, 0));
        templates.put(TemplateKind.CURVES, new LineType2.CurveTemplate((CurveStyle) styles.createDefaultStyle(CurveStyle.class), new CommonModelRestriction(false, true, true, false, false), false, 0));
        templates.put(TemplateKind.FILLED_POLYGONS, new AreaComponent.FilledTemplate((FilledStyle) styles.createDefaultStyle(FilledStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.LABELS, new LabelComponentFactory.LabelTemplate((LabelStyle) styles.createDefaultStyle(LabelStyle.class), new CommonModelRestriction(false, true, true, false, false), 10, false, false, false, false, false, false));
        // TEXT, INPUT_FIELDS, BUTTONS and CHECKBOXES all get a plain ComponentTemplate built from
        // identical arguments. Only the map key tells them apart.
        templates.put(TemplateKind.TEXT, new ComponentTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.INPUT_FIELDS, new ComponentTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.BUTTONS, new ComponentTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.SLIDERS, new ComponentFactory.SliderTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.CHECKBOXES, new ComponentTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.TRANSFORMATIONS, new TransformationFactory.TransformationTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.FUNCTIONS, new ScalarFunctionFactory.FunctionTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.EXPRESSION, new TextComponent2.ExpressionTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false), "##0.0", "", ""));
        templates.put(TemplateKind.PARAMETERS, new ButtonComponent.ParameterTemplate((ComponentStyle) styles.createDefaultStyle(ComponentStyle.class), new CommonModelRestriction(false, true, true, false, false)));

        // LOCUS and PLOT use the same LocusTemplate arguments except for the second boolean, which
        // is false for LOCUS and true for PLOT.
        templates.put(TemplateKind.LOCUS, new LocusFactory.LocusTemplate(true, false, (LocusStyle) styles.createDefaultStyle(LocusStyle.class), new CommonModelRestriction(false, true, true, false, false)));
        templates.put(TemplateKind.PLOT, new LocusFactory.LocusTemplate(true, true, (LocusStyle) styles.createDefaultStyle(LocusStyle.class), new CommonModelRestriction(false, true, true, false, false)));

        // The radii and the arc step are screen pixels (AngleRenderer draws them as they are): 1.0,
        // 2.0, 1.0 and .3 drew marks of one pixel; these are those lengths at 30 px per unit.
        templates.put(TemplateKind.ANGLES, new AngleComponentFactory.AngleTemplate((AngleStyle) styles.createDefaultStyle(AngleStyle.class), new CommonModelRestriction(false, true, true, false, false), false, true, 30.0, 60.0, 30.0, 9.0, 3, false));
        templates.put(TemplateKind.STROKES, new StrokeComponent.StrokeTemplate((CurveStyle) styles.createDefaultStyle(CurveStyle.class), new CommonModelRestriction(false, true, true, false, false), 4, 7, StrokeVariant.STRAIGHT));

        // The scale is in pixels per unit (FrameTemplate.setup): 1 made plot frames 1 px per unit, the
        // smallest scale a frame may have; frames get the sheet's 30 px per unit.
        templates.put(TemplateKind.FRAMES, new FrameComponent.FrameTemplate(30, (FrameStyle) styles.createDefaultStyle(FrameStyle.class), new CommonModelRestriction(false, true, true, false, false)));

        // The sheet gets its own default FrameStyle with clipping, bound drawing and an opaque
        // background switched off. Its restriction is all false, unlike the (false, true, true,
        // false, false) given to every other template.
        FrameStyle sheetStyle = (FrameStyle) styles.createDefaultStyle(FrameStyle.class);
        sheetStyle.setClipBounds(false);
        sheetStyle.setDrawBounds(false);
        sheetStyle.setOpaqueBackground(false);

        templates.put(TemplateKind.SHEETS, new SheetLoader.SheetTemplate(new FrameComponent.FrameTemplate(30, sheetStyle, new CommonModelRestriction(false, false, false, false, false)), Color.WHITE, Color.MAGENTA, true, 1200, 800, 0));
        // Arrays.asList returns a fixed-size list, so it is wrapped in a new ArrayList to let the
        // palette's colour list grow.
        palette = new ColorPalette(new ArrayList(Arrays.asList(defaultColors)), new ArrayList());

        // Both finals are set after the defaults and before loading, so tolerant is already
        // assigned when the catch blocks below read it.
        this.tolerant = tolerant;
        this.settings = settings;

        try {
            // If the load node or this child cannot be read, the outer catch logs the error. All
            // built-in defaults are kept, and selectionSpot stays at 0.
            StorageReadNode node = settings.getLoadNode().getChild("construction-defaults");

            // Falls back to 4 when the child holds no int.
            selectionSpot = node.getChild("selection-spot").getInt(4);

            // load templating
            for (TemplateKind templateKind : TemplateKind.values()) {
                // Each kind has its own try, so one bad template does not stop the rest from
                // loading.
                try {
                    // A stored object that is not a Template makes this cast throw, and that is
                    // handled like any other load error below.
                    Template template = (Template) node.getChild(templateKind.getKey()).getObject();
                    // A null result means nothing is stored, so the default stays; only a non-null
                    // object replaces it.
                    if (template != null) {
                        templates.put(templateKind, template);
                    }
                } catch (Exception e) {
                    log.error("Can't load template: " + templateKind, e);
                    if (!tolerant) {
                        // In strict mode the default is dropped. The getter for this kind then
                        // returns null, and commit passes null to put for it.
                        templates.put(templateKind, null);
                    }
                }
            }
            // load palette
            palette.load(node);
        } catch (Exception e) {
            log.error("Error in loading construction settings", e);
        }
    }

    /**
     * Returns null only for a kind cleared by a strict-mode load failure or by setTemplate with
     * null.
     */
    public Template getTemplate(TemplateKind key) {
        return (Template) templates.get(key);
    }

    /**
     * The template must be of the class that the typed getter for this kind casts to; otherwise
     * that getter throws ClassCastException.
     */
    public void setTemplate(TemplateKind key, Template template) {
        templates.put(key, template);
    }

    /**
     * Each typed getter below casts the entry for one kind. The three curve kinds share
     * CurveTemplate, and the four plain component kinds share ComponentTemplate.
     */
    public PointObjectFactory.PointTemplate getPointTemplate() {
        return (PointObjectFactory.PointTemplate) getTemplate(TemplateKind.POINTS);
    }

    public LineType2.CurveTemplate getLineTemplate() {
        return (LineType2.CurveTemplate) getTemplate(TemplateKind.LINES);
    }

    public VectorComponent.VectorTemplate getVectorTemplate() {
        return (VectorComponent.VectorTemplate) getTemplate(TemplateKind.VECTOR);
    }

    public LineType2.CurveTemplate getCircleTemplate() {
        return (LineType2.CurveTemplate) getTemplate(TemplateKind.CIRCLES);
    }

    public LocusFactory.LocusTemplate getLocusTemplate() {
        return (LocusFactory.LocusTemplate) getTemplate(TemplateKind.LOCUS);
    }

    public LocusFactory.LocusTemplate getPlotTemplate() {
        return (LocusFactory.LocusTemplate) getTemplate(TemplateKind.PLOT);
    }

    public LineType2.CurveTemplate getCurveTemplate() {
        return (LineType2.CurveTemplate) getTemplate(TemplateKind.CURVES);
    }

    public LabelComponentFactory.LabelTemplate getLabelTemplate() {
        return (LabelComponentFactory.LabelTemplate) getTemplate(TemplateKind.LABELS);
    }

    public AreaComponent.FilledTemplate getFilledTemplate() {
        return (AreaComponent.FilledTemplate) getTemplate(TemplateKind.FILLED_POLYGONS);
    }

    public ComponentTemplate getTextTemplate() {
        return (ComponentTemplate) getTemplate(TemplateKind.TEXT);
    }

    public FrameComponent.FrameTemplate getFrameTemplate() {
        return (FrameComponent.FrameTemplate) getTemplate(TemplateKind.FRAMES);
    }

    public ComponentTemplate getTextInputTemplate() {
        return (ComponentTemplate) getTemplate(TemplateKind.INPUT_FIELDS);
    }

    public StrokeComponent.StrokeTemplate getStrokeTemplate() {
        return (StrokeComponent.StrokeTemplate) getTemplate(TemplateKind.STROKES);
    }

    public ScalarFunctionFactory.FunctionTemplate getFunctionTemplate() {
        return (ScalarFunctionFactory.FunctionTemplate) getTemplate(TemplateKind.FUNCTIONS);
    }

    public TransformationFactory.TransformationTemplate getTransformationTemplate() {
        return (TransformationFactory.TransformationTemplate) getTemplate(TemplateKind.TRANSFORMATIONS);
    }

    public TextComponent2.ExpressionTemplate getExpressionTemplate() {
        return (TextComponent2.ExpressionTemplate) getTemplate(TemplateKind.EXPRESSION);
    }

    public ButtonComponent.ParameterTemplate getParameterTemplate() {
        return (ButtonComponent.ParameterTemplate) getTemplate(TemplateKind.PARAMETERS);
    }

    public ComponentFactory.SliderTemplate getSliderTemplate() {
        return (ComponentFactory.SliderTemplate) getTemplate(TemplateKind.SLIDERS);
    }

    public ComponentTemplate getButtonTemplate() {
        return (ComponentTemplate) getTemplate(TemplateKind.BUTTONS);
    }

    public ComponentTemplate getCheckboxTemplate() {
        return (ComponentTemplate) getTemplate(TemplateKind.CHECKBOXES);
    }

    public AngleComponentFactory.AngleTemplate getAngleTemplate() {
        return (AngleComponentFactory.AngleTemplate) getTemplate(TemplateKind.ANGLES);
    }

    public SheetLoader.SheetTemplate getSheetTemplate() {
        return (SheetLoader.SheetTemplate) getTemplate(TemplateKind.SHEETS);
    }

    // different settings

    public ColorPalette getPalette() {
        // Returns the same palette object that commit saves, so edits made to it are written on
        // the next commit.
        return palette;
    }

    public void setPalette(ColorPalette palette) {
        this.palette = palette;
    }

    /**
     * The change stays in memory until commit writes it.
     */
    public void setSelectionSpot(int selectionSpot) {
        this.selectionSpot = selectionSpot;
    }

    public int getSelectionSpot() {
        return selectionSpot;
    }

    // end of construction settings

    public void commit() throws StorageException {
        // Writes templates in enum order, then the palette, then selection-spot, and flushes last.
        StorageWriteNode node = settings.getStoreNode().createChild("construction-defaults");

        for (TemplateKind templateKind : TemplateKind.values()) {
            // Every kind gets a child, including a kind whose entry is null.
            node.createChild(templateKind.getKey()).put(templates.get(templateKind));
        }

        // persist palette
        palette.save(node);

        node.createChild("selection-spot").setInt(selectionSpot);
        settings.flush();
    }

    @Override
    public String toString() {
        // Returns the localized dialog title rather than any field value.
        return ResourceHelper.getString("construction-defaults.dialog.title");
    }

    /**
     * Interface for storable templates for objects providers.
     */
    public interface Template extends Storable {
        /**
         * Takes Object so any template can receive the object it configures. BaseTemplate casts it
         * to ICanvasObject, which throws ClassCastException for other types.
         */
        void setup(Object object);
    }

    /**
     * Base class for all templates.
     */
    public static abstract class BaseTemplate implements Template {
        /**
         * style and modelRestriction are final and are set only by the constructors. setup hands
         * each new object clones of them, never these instances.
         */
        protected final CanvasStyle style;
        /**
         * These defaults (VISIBLE, z-order 0, tooltip on) match the fallbacks the reading
         * constructor uses.
         */
        protected Visibility visibility = Visibility.VISIBLE;
        protected int zOrder = 0;
        protected boolean showDefaultTooltip = true;
        protected final CanvasView modelRestriction;

        public BaseTemplate(CanvasStyle style, CanvasView modelRestriction) {
            this.modelRestriction = modelRestriction;
            this.style = style;
        }

        /**
         * Reads the same child names that save writes. Style and model-restriction have no
         * fallback, while z-order, visibility and the tooltip flag fall back to 0, VISIBLE and
         * true.
         */
        public BaseTemplate(StorageReadNode node) throws StorageException {
            style = (CanvasStyle) node.getChild("style").getObject();
            modelRestriction = (CanvasView) node.getChild("model-restriction").getObject();
            zOrder = node.getChild("z-order").getInt(0);
            visibility = (Visibility) node.getChild("visibility").getObjectOrDefault(Visibility.VISIBLE);
            showDefaultTooltip = node.getChild("show-default-tooltip").getBooleanOrDefault(true);
        }

        public CanvasStyle getStyle() {
            return style;
        }

        public CanvasView getMR() {
            return modelRestriction;
        }

        public Visibility getVisibility() {
            return visibility;
        }

        public void setVisibility(Visibility visibility) {
            this.visibility = visibility;
        }

        public int getZOrder() {
            return zOrder;
        }

        public void setZOrder(int ZOrder) {
            this.zOrder = ZOrder;
        }

        public boolean isShowDefaultTooltip() {
            return showDefaultTooltip;
        }

        public void setShowDefaultTooltip(boolean showDefaultTooltip) {
            this.showDefaultTooltip = showDefaultTooltip;
        }

        public void setup(ICanvasObject object) {
            // Passes clones instead of the template's own style and restriction, so the created
            // object does not hold the template's instances.
            object.setStyle(style.clone());
            object.setModelRestriction(modelRestriction.clone());
            object.setShowDefaultTooltip(showDefaultTooltip);
            object.setZOrder(zOrder);
            object.setVisibility(visibility);
        }

        /**
         * These child names must stay in step with the reading constructor so that a saved
         * template can be read back.
         */
        public void save(StorageWriteNode node) throws StorageException {
            node.createChild("style").put(style);
            node.createChild("model-restriction").put(modelRestriction);
            node.createChild("z-order").setInt(zOrder);
            node.createChild("visibility").put(visibility);
            node.createChild("show-default-tooltip").setBoolean(showDefaultTooltip);
        }

        /**
         * Links the Template interface's Object signature to the typed overload above.
         */
        public void setup(Object object) {
            setup((ICanvasObject) object);
        }
    }
}
