/*
 * Holds shared, stateful label generators, one per naming category. Each field is a single
 * instance, so every caller of a field advances the same sequence. Fields with equal settings,
 * such as curveUid, lowerTexUid and lineUid, still keep separate sequences.
 */
package app.uid;

import rus.sketchpad.view.TextMode;

/**
 * Набор предустановленных параметров генерации уникальных идентификаторов для типов объектов, которым
 * требуется осмысленное уникальное именование.
 */
public class UidPresets {

    /**
     * The lowercase alphabet leaves out l and o; the uppercase alphabets below leave out I, J and
     * O.
     */
    public static final UidGenerator vectorLowerUid =
            new LabelUidGenerator("abcdefghijkmnpqrstuvwxyz", "\\begin{document}$\\overrightarrow{\\textit{%1$s}_{%2$s}}$\\end{document}", TextMode.TEX);

    public static final UidGenerator curveUid =
            new LabelUidGenerator("abcdefghijkmnpqrstuvwxyz", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    public static final UidGenerator lowerTexUid =
            new LabelUidGenerator("abcdefghijkmnpqrstuvwxyz", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    public static final UidGenerator pointUid =
            new LabelUidGenerator("ABCDEFGHKLMNPQRSTUVWXYZ", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    public static final UidGenerator upperTexUid =
            new LabelUidGenerator("ABCDEFGHKLMNPQRSTUVWXYZ", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    /**
     * A one-letter alphabet wraps on every call after the first, giving O, then O with 1, 2 and so
     * on.
     */
    public static final UidGenerator originUid =
            new LabelUidGenerator("O", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    /**
     * The format has no %2$s, so labels repeat once the alphabet wraps.
     */
    public static final UidGenerator lowerSimpleUid =
            new LabelUidGenerator("fghpqrstuvw", "%1$s", TextMode.SIMPLE);

    public static final UidGenerator upperSimpleUid =
            new LabelUidGenerator("FGHPQRSTUVW", "%1$s", TextMode.SIMPLE);

    public static final UidGenerator lineUid =
            new LabelUidGenerator("abcdefghijkmnpqrstuvwxyz", "\\begin{document}$\\textit{%1$s}_{%2$s}$\\end{document}", TextMode.TEX);

    /**
     * Returns the shared curveUid instance, so its sequence state is shared with direct users of
     * the field.
     */
    public static UidGenerator getCurveUidGenerator(){
        return curveUid;
    }

    public static UidGenerator getPointUidGenerator(){
        return pointUid;
    }
}
