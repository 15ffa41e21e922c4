/*
 * Defines the locus object type. It lists the type ids it handles, rebuilds loci, styles, glues
 * and templates from storage by their type attribute, creates canvas controllers and produces
 * copies. New uids come from the generator found under the name Curve. LocusTemplate holds default
 * sampling, frame, label and color settings. findTemplate chooses the plot or locus template from
 * the construction defaults, and that template's setup pushes its stored values onto a locus's
 * glue and style. LocusTemplate.save and its storage constructor use the same set of keys.
 */
package locus;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.ParentMetadata;
import app.types.AbstractObjectType;
import app.transform.CurveTransformer;
import app.transform.ObjectTransformer;
import app.uid.UidGenerator;
import app.uid.UidPresets;
import richtext.RichText;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.CurveCanvasController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.LocusStyle;
import app.colors.TexText;

public final class LocusFactory extends AbstractObjectType {
    /**
     * Identifier of the factory itself; unlike the ids below it is not added to typeIds.
     */
    public static final String FACTORY_LOCUS_TYPE_ID = "component-locus";
    public static final String LOCUS_TYPE_ID = "locus";
    public static final String LOCUS_STYLE_TYPE_ID = "locus-style";
    public static final String LOCUS_NAME = "Locus";
    public static final String PLOT_NAME = "Plot";
    /**
     * Glue type ids; load dispatches on each of them.
     */
    public static final String LOCUS_GLUE_TYPE_ID = "locus-glue:locus";
    public static final String PLOTXY_GLUE_TYPE_ID = "locus-glue:plot";
    public static final String PLOTXYT_GLUE_TYPE_ID = "locus-glue:plot-parametric";
    public static final String IMPLICIT_CURVES_BUNDLE_GLUE_TYPE_ID = "impilicit-curves-bundle-glue";

    public static final String GRID_STYLE_TYPE_ID = "grid-style";

    /**
     * Holds the type ids handed to the base constructor, filled once by the static block below.
     */
    private static final Set typeIds = new THashSet(10);

    static {
        typeIds.add(LOCUS_TYPE_ID);
        typeIds.add(LOCUS_STYLE_TYPE_ID);
        typeIds.add(LOCUS_GLUE_TYPE_ID);
        typeIds.add(PLOTXY_GLUE_TYPE_ID);
        typeIds.add(PLOTXYT_GLUE_TYPE_ID);
        typeIds.add(IMPLICIT_CURVES_BUNDLE_GLUE_TYPE_ID);
        typeIds.add(GRID_STYLE_TYPE_ID);
        typeIds.add(LocusTemplate.TYPE_ID);
    }

    public LocusFactory() {
        // Passes UidPresets.curveUid, so locus uids follow the curve preset.
        super(typeIds, LOCUS_NAME, FACTORY_LOCUS_TYPE_ID, null, UidPresets.curveUid);
    }

    @Override
    protected UidGenerator findTypeByName(String type) {
        return super.findTypeByName("Curve");
    }

    @Override
    public ObjectRenderer getRenderer(ICanvasObject object) {
        return (ObjectRenderer) object.getController();
    }

    public SheetController createController(final ICanvasObject object) {
        // Only LocusObject instances get a controller; anything else is rejected with
        // IllegalArgumentException.
        if (object instanceof LocusObject) {
            return new CurveCanvasController(this, (LocusObject) object);
        }
        throw new IllegalArgumentException("Object has type that is not supported by LocusFactory: " + object);
    }

    public Object load(StorageReadNode in) throws StorageException {
        // Dispatches on the stored type attribute; a missing or unknown type, null included, falls
        // through to the StorageException.
        final String type = in.getAttribute("type");

        if (LOCUS_TYPE_ID.equals(type)) {
            return new LocusObject(this, in);
        } else if (LOCUS_STYLE_TYPE_ID.equals(type)) {
            return new LocusStyle(in);
        } else if (LOCUS_GLUE_TYPE_ID.equals(type)) {
            return new LocusGlue(in);
        } else if (PLOTXY_GLUE_TYPE_ID.equals(type)) {
            return new PlotGlue(in);
        } else if (PLOTXYT_GLUE_TYPE_ID.equals(type)) {
            return new ParametricPlot(in);
        } else if (IMPLICIT_CURVES_BUNDLE_GLUE_TYPE_ID.equals(type)) {
            return new ImplicitPlotGlue(in);
        } else if (LocusTemplate.TYPE_ID.equals(type)) {
            return new LocusTemplate(in);
        }

        throw new StorageException("Can't load object of type:" + type);
    }

    /**
     * One shared transformer instance serves every locus handled by this factory.
     */
    private static final CurveTransformer transformer = new CurveTransformer();

    public ObjectTransformer getObjectTransformer() {
        return transformer;
    }

    public IGeomObject copy(IGeomObject original, final IUIDChecker checker, final ConstructionDefaults style) {
        // Builds a new locus rather than copying fields from original: it gets a fresh uid and
        // null style and restriction arguments, then the template chosen from the style defaults
        // sets it up.
        final String newUid = createNextObjectUid(checker);

        final LocusObject newLocus = new LocusObject(this, newUid, null, null);

        final ConstructionDefaults.Template template = findTemplate(style, newLocus);
        template.setup(newLocus);

        return newLocus;
    }

    public IGeomObject copy(IGeomObject original, final IUIDChecker checker) {
        final LocusObject copy = (LocusObject) original;
        final String newUid = createNextObjectUid(checker);

        // Passes clones of the original's style and model restriction rather than its own
        // instances, under a new uid.
        return new LocusObject(this, newUid, (LocusStyle) ((LocusStyle) copy.getStyle()).clone(), copy.getModelRestriction().clone());
    }

    public ConstructionDefaults.Template findTemplate(ConstructionDefaults style, ICanvasObject object) {
        // Objects whose glue is a BoundedPlot use the plot template; all others, a null glue
        // included, use the locus template.
        if (object.getGlue() instanceof BoundedPlot) {
            return style.getPlotTemplate();
        } else {
            return style.getLocusTemplate();
        }
    }

    @Override
    protected IParentMetadata createParentMetadata(final ICanvasObject object, final int i) {
        // The parent's type comes from the object's getParentType for index i; the two flags are
        // the same for every parent.
        return new ParentMetadata(object.getParentType(i), false, true);
    }


    /**
     * Stored defaults for new loci and plots. Sampling settings apply to any PlotBase glue, and
     * frame bounds plus a TeX label apply only to BoundedPlot glues. safeEval goes to a LocusGlue
     * that is not a BoundedPlot, and the color source to the style. parametric and framed are
     * fixed at construction.
     */
    @TypeDescription(description = "/rus/sketchpad/model/impl/geom/locus/locus-template.xml")
    public static class LocusTemplate extends ConstructionDefaults.BaseTemplate {
        public static final String TYPE_ID = "locus-template";

        private final boolean parametric;
        private final boolean framed;

        /**
         * Initial values double as fallbacks for the storage constructor's OrDefault reads.
         */
        private double smoothness = 0.0;
        private int startPoints = 31;
        private boolean adaptiveGrid = true;
        private boolean safeEval = true;
        private boolean autotune = true;


        private double resolution = 0.05;
        /**
         * transient only excludes the field from Java serialization; save and the storage
         * constructor still write and read it under screen-resolution.
         */
        private transient double screenResolution = 0.5;
        private double maxDerivation = 0.1;
        private double minX = 0.0;
        private double maxX = 1.0;
        private double minT = 0.0;
        private double maxT = 1.0;

        private double minY = 0.0;
        private double maxY = 1.0;
        private boolean autoAdjustFrame = true;

        private ColorSource colorSource;

        public LocusTemplate(boolean parametric, boolean framed, LocusStyle style, CanvasView view) {
            super(style, view);

            this.parametric = parametric;
            this.framed = framed;
            // Starts from a static color source built from the style's current color.
            this.colorSource = new StaticColorSource(((LocusStyle) getStyle()).getColor());
        }

        public LocusTemplate(StorageReadNode in) throws StorageException {
            super(in);

            // parametric falls back to false and framed to true when their keys are absent.
            parametric = in.getChild("parametric").getBooleanOrDefault(false);
            framed = in.getChild("framed").getBooleanOrDefault(true);
            autotune = in.getChild("autotune").getBooleanOrDefault(autotune);
            adaptiveGrid = in.getChild("adaptive-grid").getBooleanOrDefault(adaptiveGrid);
            resolution = in.getChild("resolution").getDoubleOrDefault(resolution);
            screenResolution = in.getChild("screen-resolution").getDoubleOrDefault(screenResolution);
            smoothness = in.getChild("smoothness").getDouble();
            startPoints = in.getChild("start-points").getInt(startPoints);
            maxDerivation = in.getChild("max-derivation").getDoubleOrDefault(maxDerivation);

            safeEval = in.getChild("safe-eval").getBooleanOrDefault(safeEval);
            maxX = in.getChild("max-x").getDoubleOrDefault(maxX);
            minX = in.getChild("min-x").getDoubleOrDefault(minX);
            maxT = in.getChild("max-t").getDoubleOrDefault(maxT);
            minT = in.getChild("min-t").getDoubleOrDefault(minT);

            maxY = in.getChild("max-y").getDoubleOrDefault(maxY);
            minY = in.getChild("min-y").getDoubleOrDefault(minY);
            autoAdjustFrame = in.getChild("auto-adjust-frame").getBooleanOrDefault(autoAdjustFrame);

            // Without a stored color source, one is built from the style that super(in) has
            // already loaded.
            colorSource = (ColorSource) in.getChild("color-source").getObjectOrDefault(new StaticColorSource(((LocusStyle) getStyle()).getColor()));
        }

        public String getTypeID() {
            return TYPE_ID;
        }

        /**
         * The setters only store values; an existing locus is unaffected until setup runs on it.
         */
        public double getMinT() {
            return minT;
        }

        public void setMinT(double minT) {
            this.minT = minT;
        }

        public double getMaxT() {
            return maxT;
        }

        public void setMaxT(double maxT) {
            this.maxT = maxT;
        }

        public boolean isAdaptiveGrid() {
            return adaptiveGrid;
        }

        public void setAdaptiveGrid(boolean adaptiveGrid) {
            this.adaptiveGrid = adaptiveGrid;
        }

        public ColorSource getColorSource() {
            return colorSource;
        }

        public void setColorSource(ColorSource colorSource) {
            this.colorSource = colorSource;
        }

        public double getSmoothness() {
            return smoothness;
        }

        public void setSmoothness(double smoothness) {
            this.smoothness = smoothness;
        }

        public int getStartPoints() {
            return startPoints;
        }

        public void setStartPoints(int startPoints) {
            this.startPoints = startPoints;
        }

        public boolean isAutotune() {
            return autotune;
        }

        public void setAutotune(boolean autotune) {
            this.autotune = autotune;
        }

        public double getResolution() {
            return resolution;
        }

        public void setResolution(double resolution) {
            this.resolution = resolution;
        }

        public double getScreenResolution() {
            return screenResolution;
        }

        public void setScreenResolution(double screenResolution) {
            this.screenResolution = screenResolution;
        }

        public double getMaxDerivation() {
            return maxDerivation;
        }

        public void setMaxDerivation(double maxDerivation) {
            this.maxDerivation = maxDerivation;
        }

        public double getMinX() {
            return minX;
        }

        public void setMinX(double minX) {
            this.minX = minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public void setMaxX(double maxX) {
            this.maxX = maxX;
        }

        public double getMinY() {
            return minY;
        }

        public void setMinY(double minY) {
            this.minY = minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public void setMaxY(double maxY) {
            this.maxY = maxY;
        }

        public boolean isAutoAdjustFrame() {
            return autoAdjustFrame;
        }

        public void setAutoAdjustFrame(boolean autoAdjustFrame) {
            this.autoAdjustFrame = autoAdjustFrame;
        }

        /**
         * Runs after the base setup; object must be a LocusObject or the cast throws
         * ClassCastException. Each setting goes only to glue kinds that accept it, and a glue that
         * is not a PlotBase receives only the color.
         */
        @Override
        public void setup(ICanvasObject object) {
            super.setup(object);

            final IGlue glue = object.getGlue();
            final LocusObject locus = (LocusObject) object;

            // Sampling parameters shared by every PlotBase; maxDerivation is handed to
            // setMaxDeviation.
            if (glue instanceof PlotBase) {
                final PlotBase plotBase = (PlotBase) glue;


                plotBase.setAutotune(autotune);
                plotBase.setAdaptiveGrid(adaptiveGrid);
                plotBase.setMaxDeviation(maxDerivation);
                plotBase.setResolution(resolution);
                plotBase.setScreenResolution(screenResolution);
                plotBase.setSmoothness(smoothness);
                plotBase.setStartPoints(startPoints);


                // Frame bounds and autoAdjustFrame go only to bounded plots; a LocusGlue that is
                // not bounded gets safeEval instead.
                if (plotBase instanceof BoundedPlot) {
                    BoundedPlot boundedPlot = (BoundedPlot) plotBase;

                    boundedPlot.setAutoAdjustFrame(autoAdjustFrame);
                    boundedPlot.setMaxX(maxX);
                    boundedPlot.setMaxY(maxY);
                    boundedPlot.setMinX(minX);
                    boundedPlot.setMinY(minY);

                    // The label is TeX inside a document block, referencing the defining functions
                    // by escaped uid. For function uid f, an explicit plot gives $\ref{f}$, and an
                    // implicit plot gives $\ref{f} = 0$. A parametric plot with uids x and y gives
                    // the pair in parentheses separated by a thin space.
                    String text = null;

                    if (boundedPlot instanceof PlotGlue) {
                        final PlotGlue plotGlue = (PlotGlue) boundedPlot;
                        text = String.format("\\begin{document}$\\ref{%s}$\\end{document}", TexText.escapeTex(plotGlue.getFunction().getUid()));
                    } else if (boundedPlot instanceof ParametricPlot) {
                        final ParametricPlot parametricPlot = (ParametricPlot) boundedPlot;
                        text = String.format("\\begin{document}$\\left(\\ref{%s}\\,\\ref{%s}\\right)$\\end{document}",
                                TexText.escapeTex(parametricPlot.getFunctionX().getUid()), TexText.escapeTex(parametricPlot.getFunctionY().getUid()));
                    } else if (boundedPlot instanceof ImplicitPlotGlue) {
                        final ImplicitPlotGlue lineObject = (ImplicitPlotGlue) boundedPlot;
                        text = String.format("\\begin{document}$\\ref{%s} = 0$\\end{document}", TexText.escapeTex(lineObject.getFunction().getUid()));
                    }

                    // Any other BoundedPlot subtype leaves text null, so the locus keeps its
                    // existing label.
                    if (text != null) {
                        locus.setLabel(RichText.create(TextMode.TEX, text));
                    }
                    
                } else if (plotBase instanceof LocusGlue) {
                    ((LocusGlue) plotBase).setSafeEval(safeEval);
                }
            }

            // A null color source leaves the style's color untouched; otherwise the source is
            // queried once per setup.
            if (colorSource != null) {
                ((LocusStyle) locus.getStyle()).setColor(colorSource.get());
            }
        }

        public boolean isSafeEval() {
            return safeEval;
        }

        public void setSafeEval(boolean safeEval) {
            this.safeEval = safeEval;
        }

        public boolean isParametric() {
            return parametric;
        }

        public boolean isFramed() {
            return framed;
        }

        @Override
        public void save(StorageWriteNode out) throws StorageException {
            // Writes every key the storage constructor reads, so a reloaded template gets back all
            // these fields, the transient screenResolution included.
            super.save(out);

            out.createChild("parametric").setBoolean(parametric);
            out.createChild("framed").setBoolean(framed);
            out.createChild("adaptive-grid").setBoolean(adaptiveGrid);
            out.createChild("safe-eval").setBoolean(safeEval);
            out.createChild("resolution").setDouble(resolution);
            out.createChild("screen-resolution").setDouble(screenResolution);
            out.createChild("autotune").setBoolean(autotune);
            out.createChild("smoothness").setDouble(smoothness);
            out.createChild("start-points").setInt(startPoints);
            out.createChild("max-derivation").setDouble(maxDerivation);

            out.createChild("min-x").setDouble(minX);
            out.createChild("max-x").setDouble(maxX);
            out.createChild("min-t").setDouble(minT);
            out.createChild("max-t").setDouble(maxT);

            out.createChild("min-y").setDouble(minY);
            out.createChild("max-y").setDouble(maxY);
            out.createChild("auto-adjust-frame").setBoolean(autoAdjustFrame);

            out.createChild("color-source").put(colorSource);
        }
    }
}
