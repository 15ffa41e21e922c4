/*
 * Builds a TeX source string that describes an object, and format wraps that string with
 * RichText.fromTex. For a transformation, the type of its glue selects a localized MessageFormat
 * pattern, which is filled with numbers, centers, or the label sources of its points. Function
 * components, labelled objects, parameters and canvas objects get their own renderings, and a
 * transformation whose glue matches none of the tests falls through to these later checks. Point
 * labels come from getLabelText, which uses ObjectLabelTextProvider when a point has no label.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import app.transform3.TransformationComponent;
import app.transform3.FixedRotationGlue;
import app.transform3.GenericHomothetyGlue;
import app.transform3.GenericRotationGlue;
import app.transform3.Homothety5PointsGlue;
import app.transform3.HomothetyFixedGlue;
import app.transform3.HomothetyFourPointsGlue;
import app.transform3.ReflectionLineGlue;
import app.transform3.RotationFourPointsGlue;
import app.transform3.RotationFourPointsGlue2;
import app.transform3.TranslationFixedGlue;
import app.transform3.TranslationTwoPointsGlue;

import java.text.MessageFormat;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.view.TextMode;
import richtext.ObjectFormatter;
import richtext.RichText;
import app.colors.HtmlText;

public class TransformationFormatter implements ObjectFormatter {

    /**
     * Shared static instance that getLabelText uses for objects without a label.
     */
    public static final ObjectLabelTextProvider labelProvider = new ObjectLabelTextProvider();

    @Override
    public RichText format(Object object) {
        final String text = describe(object);
        return RichText.fromTex(text);
    }

    public String describe(Object object) {
        if (object instanceof TransformationComponent) {
            final IGlue glue = ((TransformationComponent) object).getGlue();

            // The glue tests run in order and the first match returns. In each pattern,
            // MessageFormat fills {0}, {1} and so on from the arguments in the order given,
            // formatting numbers by the default locale.
            if (glue instanceof TranslationFixedGlue) {
                final TranslationFixedGlue glue2 = (TranslationFixedGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.translation.fixed"), glue2.getVector());
            }

            if (glue instanceof TranslationTwoPointsGlue) {
                final TranslationTwoPointsGlue glue2 = (TranslationTwoPointsGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.translation.2points"),
                        getLabelText(glue2.getFirstPoint()), getLabelText(glue2.getSecondPoint()));
            }

            if (glue instanceof GenericRotationGlue) {
                final GenericRotationGlue glue2 = (GenericRotationGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.rotation.generic"),
                        glue2.getAngle(), glue2.getRotationCenter());
            }

            if (glue instanceof FixedRotationGlue) {
                final FixedRotationGlue glue2 = (FixedRotationGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.rotation.fixed"),
                        glue2.getAngle(), getLabelText(glue2.getCenterPoint()));
            }

            if (glue instanceof RotationFourPointsGlue2) {
                final RotationFourPointsGlue2 glue2 = (RotationFourPointsGlue2) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.rotation.3points"),
                        getLabelText(glue2.getFirstPoint()),
                        getLabelText(glue2.getAngleCenterPoint()),
                        getLabelText(glue2.getSecondPoint()),
                        glue2.getRotationCenter());
            }

            if (glue instanceof RotationFourPointsGlue) {
                final RotationFourPointsGlue glue2 = (RotationFourPointsGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.rotation.4points"),
                        getLabelText(glue2.getFirstPoint()),
                        getLabelText(glue2.getAngleCenterPoint()),
                        getLabelText(glue2.getSecondPoint()),
                        getLabelText(glue2.getCenterPoint()));
            }

            if (glue instanceof GenericHomothetyGlue) {
                final GenericHomothetyGlue glue2 = (GenericHomothetyGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.homothety.0"),
                        glue2.getFactor(), glue2.getCenter());
            }

            if (glue instanceof HomothetyFixedGlue) {
                final HomothetyFixedGlue glue2 = (HomothetyFixedGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.homothety.1"),
                        glue2.getFactor(), glue2.getCenter());
            }

            if (glue instanceof HomothetyFourPointsGlue) {
                final HomothetyFourPointsGlue glue2 = (HomothetyFourPointsGlue) glue;
                // This pattern is shared with GenericHomothetyGlue, but the factor here is read as
                // the X scale of the owner's transform.
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.homothety.0"),
                        glue2.getOwner().getTransform().getScaleX(), glue2.getCenter());
            }

            if (glue instanceof Homothety5PointsGlue) {
                final Homothety5PointsGlue glue2 = (Homothety5PointsGlue) glue;
                // Casts the owner to TransformationComponent before reading its transform's X
                // scale.
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.homothety.1"),
                        ((TransformationComponent) glue2.getOwner()).getTransform().getScaleX(), glue2.getCenter());
            }

            if (glue instanceof ReflectionLineGlue) {
                final ReflectionLineGlue glue2 = (ReflectionLineGlue) glue;
                return MessageFormat.format(ResourceHelper.getString("transformations.formatter.reflection"), getLabelText(glue2.getMirror()));
            }
        }

        if (object instanceof AbstractFunctionComponent) {
            final AbstractFunctionComponent component = (AbstractFunctionComponent) object;
            return component.getFunctionName() + "(" + component.getVariableName() + ")";
        }

        if (object instanceof ILabelable) {
            final ILabelable labelable = (ILabelable)object;
            final RichText label = labelable.getLabel();
            if (label != null && !label.isEmpty()) {
                // An HTML label is prefixed with the line variant for line objects, or with the
                // name for others, and wrapped as HTML again. Labels in other modes return their
                // text, and a null or empty label falls back to String.valueOf.
                if (label.getMode() == TextMode.HTML) {
                    final String html = label.getSource();
                    if (object instanceof ILineObject) {
                        final ILineObject line = (ILineObject) object;
                        return HtmlText.wrapAsHtml(String.format("%1$s %2$s", line.getLineVariant(), html));
                    } else {
                        return HtmlText.wrapAsHtml(String.format("%1$s %2$s", labelable.getName(), html));
                    }
                } else {
                    return label.getText();
                }
            } else {
                return String.valueOf(object);
            }
        }

        if (object instanceof ParameterObject) {
            final ParameterObject po = (ParameterObject)object;
            // For example, name "a" with parameter source "t" gives \begin{document}a\
            // t\end{document}; the "\ " puts a TeX space between them.
            return String.format("\\begin{document}%s\\ %s\\end{document}", po.getName(), po.getParameterName().getSource());
        }

        if (object instanceof ICanvasObject)
            return ((ICanvasObject) object).toString(FormatType.RICH_TEXT).getText();

        return String.valueOf(object);
    }

    /**
     * Uses the label's source whenever a label exists, even an empty one, and otherwise the source
     * of ObjectLabelTextProvider's rendering; a null argument throws NullPointerException.
     */
    private static String getLabelText(ILabelable gamut) {
        final RichText x = gamut.getLabel();
        if (null != x)
            return x.getSource();
        else
            return labelProvider.format(gamut).getSource();
    }
}
