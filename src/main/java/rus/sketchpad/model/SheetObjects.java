package rus.sketchpad.model;

import app.polygon.FilledPolygon;
import app.polygon.FilledPolygonType;
import app.transform3.EmptyGlue;
import app.transform3.TransformationFactory2;
import app.transform3.TransformationObject2;
import app.uid.UidGenerator;
import app.uid.UidPresets;

import circle.ArcObject;
import circle.CircleFactory;
import circle.CircleObject;

import angles.AngleComponentFactory;
import angles.AngleObject;
import geom.vector.VectorComponent;
import geom.vector.VectorObject;

import glue.CurveGlue;
import glue.EmptyPointGlue;
import glue.PointObject;
import glue.PointObjectFactory;
import glue.VectorGlue;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;

import labels.Label;
import labels.LabelComponentFactory;

import richtext.RichText;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.ComponentFactory;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.SimpleButton;
import rus.sketchpad.model.impl.decorative.components.SliderObject;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.decorative.components.functions.ScalarFunctionFactory;
import rus.sketchpad.model.impl.decorative.components.functions.TwoVariableScalarFunction;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.model.impl.geom.cag.AreaComponent;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;
import rus.sketchpad.model.impl.geom.lines.LineObject;
import rus.sketchpad.model.impl.geom.lines.LineType2;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.EnumBorder;
import sketchpad.elements.ComponentTemplate;
import tex.EditorBox;
import tex.Formula;
import app.colors.TexText;

/**
 * Class for creating different objects on the sheet. Mostly it incorporates all needed
 * preparations and sets up default object templates.
 */
public final class SheetObjects {
    
    /**
     * Flag for creating single-valued function.
     */
    public static final FunctionKind SINGLE_VARIABLE = new FunctionKind();

    /**
     * Flag for creating two-valued function.
     */
    public static final FunctionKind TWO_VARIABLE = new FunctionKind();
    
    /**
     * Creates a point with a label.
     * @param sheet The sheet.
     * @param allLabels All the labels to choose from.
     * @return The created point with label.
     */
    public static IPointObject createPoint(ISheet sheet, Collection allLabels) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        // The factory registered as "component-point" must be a PointObjectFactory; otherwise the
        // cast throws.
        PointObjectFactory pointComponentFactory = (PointObjectFactory)app.getGlobalFactory().getFactory("component-point");
        UidGenerator labelGenerator = pointComponentFactory.getLabelGenerator();
        return createPointWithLabel(sheet, allLabels, labelGenerator);
    }

    /**
     * Creates a point with a label with given label generator.
     * @param sheet The sheet.
     * @param labels All the labels to choose from.
     * @param labelGen Label generator (see UidPreset for more information).
     * @return The created point with label.
     */
    public static IPointObject createPointWithLabel(ISheet sheet, Collection labels, UidGenerator labelGen) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        PointObjectFactory pointComponentFactory = (PointObjectFactory)app.getGlobalFactory().getFactory("component-point");
        String uid = pointComponentFactory.createNextObjectUid(sheet);
        ConstructionDefaults def = app.getConstructionDefaults();
        IPointObject point = new PointObject(pointComponentFactory, uid, null, null, null);
        // The point template is applied before the glue is set, and the new EmptyPointGlue then
        // replaces whatever glue the point had at that moment.
        def.getPointTemplate().setup(point);
        point.setGlue(new EmptyPointGlue());
       
        // A label is created only when the label template enables automatic point labels.
        // Otherwise the point is returned without one.
        if (def.getLabelTemplate().isAutoLabelPoint()) {
            point.setLabel(ModelHelpers.createLabel(sheet, labelGen, point, labels));
        }

        return point;
    }
    
    /**
     * Creates a point with a label without choosing label from existing ones.
     * @param sheet The sheet.
     * @return The created point.
     */
    public static IPointObject createEmptyPoint(ISheet sheet) {
        // An empty list gives the label generator no existing labels to choose from.
        return createPoint(sheet, Collections.EMPTY_LIST);
    }

    /**
     * Glues a point with given parametrized curves to their intersection.
     * @param point The point itself.
     * @param curve1 The first curve.
     * @param curve2 The second curve.
     * @param vector Initial position for the desired intersection.
     */
    public static void glueToIntersection(IPointObject point, IParametricCurveObject curve1, IParametricCurveObject curve2,
            Vector2D vector) {
        GlueFactory.applyGlue(point, curve1, curve2, vector);
    }

    /**
     * Glues a point onto a certain parametrized curve with parameters calculated from
     * init position.
     * @param point The point itself.
     * @param curve The curve to glue to.
     * @param vector Initial position on the curve.
     */
    public static void glueToCurve(IPointObject point, IParametricCurveObject curve, Vector2D vector) {
        // The point is placed at the curve parameter that toParametric gives for the initial
        // position, not at that position itself.
        double t = curve.toParametric(vector);
        glueToCurveAt(point, curve, t);
    }

    /**
     * Glues a point to a certain parameter of a parametric curve.
     * @param point The point itself.
     * @param curve The parametrized curve to glue to.
     * @param t The parameter.
     */
    public static void glueToCurveAt(IPointObject point, IParametricCurveObject curve, double t) {
        // Gluing the point onto a curve that already depends on it would make the point its own
        // ancestor, which is a dependency cycle, so this case is rejected before any glue is
        // changed.
        if (curve.doesStrictlyDependOn(point)) {
            throw new IllegalArgumentException("curve is child of point!");
        }
       
        // A point that already has a CurveGlue keeps that glue object. Only its curve parent and
        // its parameter change, so other holders of the glue still see the same instance.
        if (!(point.getGlue() instanceof CurveGlue)) {
            point.setGlue(new CurveGlue(curve, t));
        } else {
            CurveGlue glue = (CurveGlue)point.getGlue();
            // Parent slot 0 is replaced only when the target curve differs, and the comparison is
            // by identity. For the same curve only the parameter is moved.
            if (glue.getCurve() != curve) {
                point.setParent(0, curve);
            }
            // The parameter is updated in both branches of the existing-glue path, even when the
            // curve is unchanged.
            glue.setParameter(t);
        }
    }

    /**
     * Simply moves a point to a certain position breaking parent glue.
     * @param point The point.
     * @param vector The desired position.
     */
    public static void glueToFreePosition(IPointObject point, Vector2D vector) {
        // An existing EmptyPointGlue is kept and only other kinds of glue are replaced, so calling
        // this again on a free point leaves its glue instance as it is.
        if (!(point.getGlue() instanceof EmptyPointGlue)) {
            point.setGlue(new EmptyPointGlue());
        }
        ((PointObject)point).setVector(vector);
    }

    /**
     * Glues a point to a given vector.
     * @param point The point.
     * @param vector The vector object to glue to.
     */
    public static void glueToVectorObject(IPointObject point, IVectorObject vector) {
        // An existing VectorGlue is retargeted in place rather than replaced. Any other glue is
        // swapped for a new VectorGlue.
        if (!(point.getGlue() instanceof VectorGlue)) {
            point.setGlue(new VectorGlue(vector));
        } else {
            ((VectorGlue)point.getGlue()).setVector(vector);
        }
    }

    /**
     * Glues a point to the other intersection of functions.
     * @param point The point.
     * @param curve1 The first curve.
     * @param curve2 The second curve.
     * @param cursor Initial position of the point.
     */
    public static void glueToOtherIntersection(IPointObject point, IParametricCurveObject curve1, IParametricCurveObject curve2,
            Vector2D cursor) {
        GlueFactory.applyIntersection(point, curve1, curve2, cursor);
    }
    
    /**
     * Checks whether two tangents of curves of an intersection are parallel.
     * @param curve1 The first curve.
     * @param curve2 The second curve.
     * @param cursor Intersection's approximate position.
     * @return True if they are parallel.
     */
    public static boolean tangentsParallel(IParametricCurveObject curve1, 
                                           IParametricCurveObject curve2, 
                                           Vector2D cursor) {
        double v1 = curve1.toParametric(cursor);
        double v2 = curve2.toParametric(cursor);
        
        // The cross product of two unit tangents is the sine of the angle between them, so the
        // result does not depend on how fast either curve is parametrized. A magnitude below 1e-10
        // counts as parallel; for example, tangents (1,0) and (2,0) give 0 after norm() and are
        // treated as parallel.
        return Math.abs(curve1.tangent(v1).norm().crossprod(curve2.tangent(v2).norm())) < 1.e-10;
    }

    /**
     * Creates a line.
     * @param sheet The sheet.
     * @param lt Type of the line.
     * @return The created line.
     */
    public static ILineObject createLine(ISheet sheet, LineVariant lt) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        LineType2 lc = (LineType2)app.getGlobalFactory().getFactory("component-line");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        LineObject line = new LineObject(lc, uid, lt, null, null, false, 0.0);
        m.getLineTemplate().setup(line);
        return line;
    }

    /**
     * Creates a vector.
     * @param sheet The sheet.
     * @return The created vector.
     */
    public static VectorObject createVector(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        VectorComponent lc = (VectorComponent)app.getGlobalFactory().getFactory("component-vector");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        VectorObject vector = new VectorObject(lc, uid, null, null);
        m.getVectorTemplate().setup(vector);
        return vector;
    }

    /**
     * Creates an arc.
     * @param sheet The sheet.
     * @return The created arc.
     */
    public static IArcObject createArc(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        CircleFactory lc = (CircleFactory)app.getGlobalFactory().getFactory("component-circle");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        ArcObject arc = new ArcObject(lc, uid, null, null, null, 0.0);
        m.getCircleTemplate().setup(arc);
        return arc;
    }

    /**
     * Creates a circle.
     * @param sheet The sheet.
     * @return The created circle.
     */
    public static ICircleObject createCircle(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        CircleFactory lc = (CircleFactory)app.getGlobalFactory().getFactory("component-circle");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        CircleObject circle = new CircleObject(lc, uid, null, null, null, 0.0);
        m.getCircleTemplate().setup(circle);
        return circle;
    }

    /**
     * Creates a filled polygon.
     * @param sheet The sheet.
     * @return Created filled polygon.
     */
    public static IFilledPolygonObject createFilledPolygon(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        FilledPolygonType lc = (FilledPolygonType)app.getGlobalFactory().getFactory("component-filledpolygon");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        FilledPolygon fp = new FilledPolygon(lc, uid, null, null);
        m.getFilledTemplate().setup(fp);
        return fp;
    }

    /**
     * Creates an angle.
     * @param sheet The sheet.
     * @return The created angle.
     */
    public static IAngleObject createAngle(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        AngleComponentFactory lc = (AngleComponentFactory)app.getGlobalFactory().getFactory("component-angle");
        String uid = lc.createNextObjectUid(sheet);
        RichText text = RichText.EMPTY;
        ConstructionDefaults m = app.getConstructionDefaults();
        AngleObject angle = new AngleObject(lc, uid, text, null, null);
        m.getAngleTemplate().setup(angle);
        return angle;
    }

    /**
     * Creates a text component.
     * @param sheet The sheet.
     * @return The created text component.
     */
    public static TextObject createText(ISheet sheet) {
        return createTextWithContent(sheet, null);
    }

    /**
     * Creates a text component with given content.
     * @param sheet The sheet.
     * @param text Content of the text component.
     * @return The created text component.
     */
    public static TextObject createTextWithContent(ISheet sheet, RichText text) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        TextComponent2 lc = (TextComponent2)app.getGlobalFactory().getFactory("component-text");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        TextObject textComponent = new TextObject(lc, uid, Vector2D.ZERO, null, null);
        // The empty glue is set before the template runs, unlike input fields, whose glue is set
        // last.
        textComponent.setGlue(new EmptyComponentGlue());
        ComponentTemplate tct = m.getTextTemplate();
        tct.setup(textComponent);
        RichText richText = resolveText(text, tct);
        textComponent.setText(richText);
        return textComponent;
    }

    private static RichText resolveText(RichText text, ComponentTemplate tct) {
        // A null text falls back to the template's default text, which is then styled with the
        // template's flags and alignment.
        if (text == null) {
            text = tct.getDefaultText();
        }
        
        return applyTextStyle(text, tct.isUnderline(), tct.isBold(), tct.isItalic(), tct.getAlignment());
    }
    
    /**
     * Applies some styles to the text.
     * @param text Rich text.
     * @param underline Flag for underlining.
     * @param bold Flag for boldness.
     * @param italic Flag for italicity.
     * @param alignment Flag for aligning.
     * @return Updated rich text.
     */
    public static RichText applyTextStyle(RichText text, boolean underline, boolean bold, boolean italic, int alignment) {
        // Only HTML and TEX texts are styled. Any other mode is returned as given, and the style
        // flags and alignment are ignored.
        if (text.getMode() == TextMode.HTML) {
            return wrapHtml(text.getSource(), underline, bold, italic, alignment);
        } else if (text.getMode() == TextMode.TEX) {
            // The TEX branch relies on a text whose mode is TEX being a TexText, so the cast holds
            // only while that pairing is kept.
            return applyTexStyle((TexText)text, underline, bold, italic, alignment);
        } else {
            return text;
        }
    }

    /**
     * Each style wraps the text built so far, so underline ends up innermost and italic outermost.
     * For example, "a" with all three flags gives "<i><b><u>a</u></b></i>", and with alignment 2
     * that result is wrapped again in a centered paragraph.
     */
    private static RichText wrapHtml(String html, boolean underline, boolean bold, boolean italic, int alignment) {
        String defaultText = html;
        if (underline) {
            defaultText = String.format("<u>%1$s</u>", defaultText);
        }
        
        if (bold) {
            defaultText = String.format("<b>%1$s</b>", defaultText);
        }
        
        if (italic) {
            defaultText = String.format("<i>%1$s</i>", defaultText);
        }
        
        // a left alignment keeps the text without a paragraph wrapper
        if (alignment != ComponentTemplate.LEFT) {
            // Any other value matches no case and leaves the text without a paragraph wrapper, just
            // as LEFT does.
            switch (alignment) {
                case ComponentTemplate.CENTER:
                    defaultText = String.format("<p align='center'>%1$s</p>", defaultText);
                    break;
                case ComponentTemplate.JUSTIFY:
                    defaultText = String.format("<p align='justify'>%1$s</p>", defaultText);
                    break;
                case ComponentTemplate.RIGHT:
                    defaultText = String.format("<p align='right'>%1$s</p>", defaultText);
                    break;
            }
            
        }
        
        return RichText.create(TextMode.HTML, defaultText);
        
    }
    
    private static RichText applyTexStyle(TexText texText, boolean underline, boolean bold, boolean italic, int alignment) {
        Formula document = texText.getDocument();
        EditorBox caret = document.getRoot().getStartPosition();
        // The caret's selection is set to run from the caret offset to the selection offset, so
        // applyFormat below acts on that range of the document.
        caret.setSelection(caret.getCaretPosition(), document.getRoot().getEndPosition().getCaretPosition());
        Format2 format = new SimpleFormat();
        if (underline) {
            format.setValue(FontFormat.UNDERLINE, Boolean.TRUE);
        }
        
        if (bold) {
            format.setValue(FontFormat.BOLD, Boolean.TRUE);
        }
        
        if (italic) {
            format.setValue(FontFormat.ITALIC, Boolean.TRUE);
        }
        
        // Alignment is written on every call, including code 0, while the font flags are added
        // only when they are true.
        format.setValue(AlignmentFormat.ALIGNMENT_KEY, ComponentTemplate.paragraphAlignment(alignment));
        caret.setFormat(format);
        // The styled document is wrapped in a new TexText rather than returned through the
        // incoming object.
        return new TexText(document);

    }

    /**
     * Creates a text input field.
     * @param sheet The sheet.
     * @return The created TextInputField component.
     */
    public static TextInputField createTextInput(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        TextComponent2 lc = (TextComponent2)app.getGlobalFactory().getFactory("component-text");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        TextInputField textComponent = new TextInputField(lc, uid, Vector2D.ZERO, null, null);
        ComponentTemplate tct = m.getTextInputTemplate();
        tct.setup(textComponent);
        // The default text is set as given, without applyTextStyle, unlike createTextWithContent.
        textComponent.setText(tct.getDefaultText());
        ComponentStyle style = (ComponentStyle)textComponent.getStyle();
        style.setEnumBorder(EnumBorder.LOWERED_BEVEL);
        style.setOpaqueBackground(true);
        
        textComponent.setGlue(new EmptyComponentGlue());
        return textComponent;
    }

    /**
     * Creates an expression.
     * @param sheet The sheet.
     * @return The created expression component.
     */
    public static TextObject createExpression(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        TextComponent2 lc = (TextComponent2)app.getGlobalFactory().getFactory("component-text");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        TextObject textComponent = new TextObject(lc, uid, Vector2D.ZERO, null, null);
        ScriptingContext context = sheet.getScriptingContext();
        // The expression glue starts from an empty expression that is bound to the sheet's
        // scripting context.
        textComponent.setGlue(new ExpressionGlue(context, ScriptSource.EMPTY_EXPRESSION));
        m.getExpressionTemplate().setup(textComponent);
        ComponentStyle style = (ComponentStyle)textComponent.getStyle();
        style.setResizeByContent(true);
        return textComponent;
    }

    /**
     * Creates a scalar function.
     * @param sheet The sheet.
     * @param kind Parameter that specifies whether to create one-variable function or two-variable.
     * @return The created scalar function component.
     */
    public static AbstractFunctionComponent createScalarFunction(ISheet sheet, FunctionKind kind) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        ScalarFunctionFactory lc = (ScalarFunctionFactory)app.getGlobalFactory().getFactory("component-scalar-function");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        AbstractFunctionComponent textComponent;
        // FunctionKind has a private constructor, so only the two constants exist and comparing by
        // identity is enough. A kind other than SINGLE_VARIABLE, null included, takes the
        // two-variable branch here and in the naming and variable steps below.
        if (SINGLE_VARIABLE == kind) {
            // A one-variable function starts as the expression "x" and a two-variable one as "0".
            textComponent = new UnivariateScalarFunction(lc, sheet.getScriptingContext(), ScriptSource.ofExpression("x"),
                    uid, Vector2D.ZERO, null, null);
        } else {
            textComponent = new TwoVariableScalarFunction(lc, sheet.getScriptingContext(), ScriptSource.ofExpression("0"),
                    uid, Vector2D.ZERO, null, null);
        }
        textComponent.setGlue(new EmptyComponentGlue());
        if (kind == SINGLE_VARIABLE) {
            // One-variable functions take their names from the lower-case preset and two-variable
            // ones from the upper-case preset. Each call advances the chosen preset.
            textComponent.setFunctionName(((RichText)UidPresets.lowerSimpleUid.next()).getText());
        } else {
            textComponent.setFunctionName(((RichText)UidPresets.upperSimpleUid.next()).getText());
        }
        
        // The variable list must match the kind chosen above: "x" for one variable, "x, y" for
        // two.
        textComponent.setVariableName(SINGLE_VARIABLE == kind ? "x" : "x, y");
        m.getFunctionTemplate().setup(textComponent);
        ComponentStyle style = (ComponentStyle)textComponent.getStyle();
        style.setResizeByContent(true);
        return textComponent;
    }

    /**
     * Function kind class.
     */
    public static final class FunctionKind {
        /**
         * The private constructor keeps the class limited to its two public instances.
         */
        private FunctionKind() {
        }
    }

    /**
     * Creates a transformation component.
     * @param sheet The sheet.
     * @return The created transformation component.
     */
    public static TransformationObject2 createTransformation(ISheet sheet) {
        return createTransformationAt(sheet, null, null);
    }

    /**
     * Creates a transformation component.
     * @param sheet The sheet.
     * @param vector Initial position of the component.
     * @param size Size of the component.
     * @return The created transformation component.
     */
    public static TransformationObject2 createTransformationAt(ISheet sheet, Vector2D vector, Dimension size) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        TransformationFactory2 tc = (TransformationFactory2)app.getGlobalFactory().getFactory("component-transformation");
        String uid = tc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        TransformationObject2 transformage = new TransformationObject2(tc, uid, Vector2D.ZERO, null, null);
        ComponentTemplate tt = m.getTransformationTemplate();
        tt.setup(transformage);
        // The alignment is copied from the template after setup.
        transformage.setAlignment(tt.getAlignment());
        if (vector != null) {
            transformage.setOrigin(vector);
        }
        
        ComponentStyle style = (ComponentStyle)transformage.getStyle();
        // A fixed size is used only when both sides exceed 1. Null or a degenerate size such as
        // 1x100 falls back to sizing by content.
        if (size != null && size.width > 1 && size.height > 1) {
            style.setResizeByContent(false);
            style.setBounds(size);
        } else {
            style.setResizeByContent(true);
        }
        transformage.setGlue(new EmptyGlue());
        return transformage;
    }

    /**
     * Creates a label.
     * @param sheet The sheet.
     * @return The created label.
     */
    public static ILabelObject createLabel(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        LabelComponentFactory lc = (LabelComponentFactory)app.getGlobalFactory().getFactory("component-label");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        Label label = new Label(lc, uid, null, null);
        m.getLabelTemplate().setup(label);
        return label;
    }

    /**
     * Creates a button.
     * @param sheet The sheet.
     * @param origin Initial position of the button.
     * @param size Size of the button.
     * @param actionText Text for the button.
     * @return The created button.
     */
    public static SimpleButton createButton(ISheet sheet, Vector2D origin, Dimension size, RichText actionText) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        ButtonComponent lc = (ButtonComponent)app.getGlobalFactory().getFactory("component-button");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        SimpleButton button = new SimpleButton(lc, sheet.getScriptingContext(), uid, Vector2D.ZERO, null, null);
        ComponentTemplate bt = m.getButtonTemplate();
        bt.setup(button);
        // A null action text is replaced by the button template's default text. Either way the
        // text is styled by that template.
        actionText = resolveText(actionText, bt);
        button.setActionName(actionText);
        ComponentStyle style = (ComponentStyle)button.getStyle();
        // The button style is switched to TEX mode after the template has been applied.
        style.setTextMode(TextMode.TEX);
        // As an input field gets its bevel, a button gets the look-and-feel's button border.
        style.setEnumBorder(EnumBorder.BUTTON);
        if (origin != null) {
            button.setOrigin(origin);
        }
        
        // The same rule as for transformations applies here: both sides must exceed 1 before the
        // given bounds replace sizing by content.
        if (size != null && size.height > 1 && size.width > 1) {
            style.setResizeByContent(false);
            style.setBounds(size);
        } else {
            style.setResizeByContent(true);
        }
        
        button.setGlue(new EmptyComponentGlue());
        return button;
    }

    /**
     * Creates a slider component.
     * @param sheet The sheet.
     * @param origin Initial position of the slider.
     * @param size Size of the slider.
     * @return The created slider.
     */
    public static SliderObject createSlider(ISheet sheet, Vector2D origin, Dimension size) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        ComponentFactory lc = (ComponentFactory)app.getGlobalFactory().getFactory("component-slider");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        SliderObject slider = new SliderObject(lc, uid, Vector2D.ZERO, null, null);
        // The slider's template is looked up through its factory, while the other components use a
        // fixed getter on the defaults.
        ComponentTemplate bt = (ComponentTemplate)lc.findTemplate(m, slider);
        bt.setup(slider);
        ComponentStyle style = (ComponentStyle)slider.getStyle();
        style.setTextMode(TextMode.TEX);
        if (origin != null) {
            slider.setOrigin(origin);
        }
        
        // Both sides must exceed 1 before the given bounds are used; otherwise the slider sizes
        // itself to its content.
        if (size != null && size.height > 1 && size.width > 1) {
            style.setResizeByContent(false);
            style.setBounds(size);
        } else {
            style.setResizeByContent(true);
        }
        
        slider.setGlue(new EmptyComponentGlue());
        return slider;
    }

    /**
     * Creates a parameter component.
     * @param sheet The sheet.
     * @param origin Initial position of the parameter.
     * @param size Size of the parameter.
     * @param name Name of the parameter.
     * @return The created parameter component.
     */
    public static ParameterObject createParameter(ISheet sheet, Vector2D origin, Dimension size, String name) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        // Parameters are created with the button factory, so their uids come from the button
        // factory's sequence.
        ButtonComponent lc = (ButtonComponent)app.getGlobalFactory().getFactory("component-button");
        String uid = lc.createNextObjectUid(sheet);
        ConstructionDefaults m = app.getConstructionDefaults();
        ParameterObject parameter = new ParameterObject(lc, uid, Vector2D.ZERO, null, null);
        m.getParameterTemplate().setup(parameter);
        RichText rt;
        if (name != null) {
            // A given name is read as TEX. A null name takes the next value of the line uid
            // preset.
            rt = RichText.fromTex(name);
        } else {
            rt = (RichText)UidPresets.lineUid.next();
        }
        
        parameter.setParameterName(rt);
        ComponentStyle style = (ComponentStyle)parameter.getStyle();
        // The style's text mode follows the name's mode, so a preset-generated name keeps whatever
        // mode that preset produces.
        style.setTextMode(rt.getMode());
        if (origin != null) {
            parameter.setOrigin(origin);
        }
        
        // Both sides must exceed 1 before the given bounds are used; otherwise the parameter sizes
        // itself to its content.
        if (size != null && size.width > 1 && size.height > 1) {
            style.setResizeByContent(false);
            style.setBounds(size);
        } else {
            style.setResizeByContent(true);
        }
        
        parameter.setGlue(new EmptyComponentGlue());
        return parameter;
    }

    /**
     * Creates an area object (with no parents.)
     * @param sheet The sheet.
     * @return The created area object.
     */
    public static AreaGlue createArea(ISheet sheet) {
        IApplicationGlobal app = sheet.getWorkbook().getApplication();
        AreaComponent ac = (AreaComponent)app.getGlobalFactory().getFactory("component-area");
        ConstructionDefaults m = app.getConstructionDefaults();
        // The area gets a uid from the area factory and starts with empty text and no parents.
        AreaGlue area = new AreaGlue(ac, ac.createNextObjectUid(sheet), RichText.EMPTY, null, null);
        // Areas take their style from the same filled template as filled polygons.
        m.getFilledTemplate().setup(area);
        return area;
    }

    /**
     * Positions a component by its template.
     * @param canvas Component view.
     * @param sheet The sheet.
     * @param text Component required to be positioned.
     * @param area Required area of the component.
     */
    public static void positionByTemplate(ViewCanvas canvas, ISheet sheet, TextComponent text, Rectangle2D area) {
        positionWithFrame(canvas, sheet, text, area, text.getOwner());
    }

    /**
     * Position a component on a frame glue.
     * @param canvas Component view.
     * @param sheet The sheet.
     * @param text Component required to be positioned.
     * @param area Required area of the component.
     * @param frame Frame that the component has to be attached.
     */
    public static void positionWithFrame(ViewCanvas canvas, ISheet sheet, TextComponent text, Rectangle2D area, IFrame frame) {
        ConstructionDefaults def = sheet.getWorkbook().getApplication().getConstructionDefaults();
        ComponentTemplate template = (ComponentTemplate)text.getFactory().getMetadata().findTemplate(def, text);
        ComponentStyle style = (ComponentStyle)text.getStyle();
        ComponentStyle customStyle = (ComponentStyle)template.getStyle();
        // The template's Dimension is cloned so that later changes to this component's bounds do
        // not alter the template's style.
        style.setBounds((Dimension)customStyle.getBounds().clone());
        style.setResizeByContent(customStyle.isResizeByContent());
        boolean pos = false;
        Vector2D vector = null;
        // With no area the frame's positioner chooses the place. The ZERO vector set here is not
        // applied, because the positioner branch is taken instead.
        if (area == null) {
            pos = true;
            vector = Vector2D.ZERO;
        } else {
            Rectangle2D rect = frame.getSpace().toLogical(area);
            // The origin is taken from the left x and the maximum y of the area after it is
            // converted to logical coordinates.
            vector = new Vector2D(rect.getX(), rect.getMaxY());
            // An area at least 10 units wide or tall fixes the bounds to the area's screen size,
            // truncated to int; for example, 12.7 by 3 becomes 12 by 3. A smaller area keeps the
            // template's sizing.
            if (area.getWidth() >= 10 || area.getHeight() >= 10) {
                style.setResizeByContent(false);
                style.setBounds((int)area.getWidth(), (int)area.getHeight());
            }
            
        }
        
        if (pos) {
            frame.getPositioner().position(canvas, text);
        } else {
            text.setOrigin(vector);
        }
    }

}
