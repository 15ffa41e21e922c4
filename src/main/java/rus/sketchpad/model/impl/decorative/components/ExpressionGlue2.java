/*
 * Binds a canvas text object to a scripted expression and lays its text out as a paragraph of
 * optional prefix, formula, " = ", formatted result and suffix. The script source lives in a root
 * scripting context. A listener on that context marks dependencies and value dirty, and listeners
 * on the four style sets mark only the layout dirty. On validate, the glue relinks
 * dependency-tracker links to the objects the script refers to, rebuilds the layout if needed,
 * runs the script if needed, and hands the value to the owner. Parents loaded from storage are
 * kept by their stored uid until attach, when the script, formula, prefix and suffix are rewritten
 * to the current uids. Uid changes and parent replacement go through uid substitution on the
 * script, and for non-JS sources with formulaByExpression set, the formula tag is regenerated as
 * well.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.measure.unit.Unit;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Undefined;

import app.canvas.factory.AbstractGlue2;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.text.flavours.text.input.ExpressionFormatter;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.helpers.AttributeSet2;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.ISimpleComponentObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ObjectFormatters;

import sketchpad.elements.ComponentTemplate;
import tex.EditorBox;
import tex.Formula;
import app.colors.TexText;
import tex.tree.Block;
import tex.tree.Position2;

public class ExpressionGlue2 extends AbstractGlue2<TextObject2> implements HasScriptingContext, IMovableGlue<TextObject2>, INamedGlue<TextObject2> {
    private static final Log log = LogFactory.getLog(ExpressionGlue2.class);

    public static final String DEFAULT_SCRIPT = "0;";

    /**
     * Always the root of the context passed in, since both constructors call getRootContext; its
     * script source is the glue's expression, read back by getScriptletSource.
     */
    private ScriptingContext scriptingContext;

    /**
     * Style sets for the four parts of the layout; each is loaded and saved under its own storage
     * key and observed by attributesListener between addListeners and removeListeners.
     */
    private final AttributeSet2 prefixAttributes = new AttributeSet2();
    private final AttributeSet2 formulaAttributes = new AttributeSet2();
    private final AttributeSet2 resultAttributes = new AttributeSet2();
    private final AttributeSet2 suffixAttributes = new AttributeSet2();
    /**
     * Index passed to ComponentTemplate.paragraphAlignment when the layout is rebuilt.
     */
    private int alignment = 0;

    private boolean showPrefix = false;
    private String  prefix     = "";
    /**
     * Has effect only while showResult is also true, because rebuildFormat adds the suffix inside
     * the result branch.
     */
    private boolean showSuffix = true;
    private String  suffix     = "";
    private boolean flag = false;
    private Unit unit = null;

    private boolean enabled = true;

    //скрыть/раскрыть формулу
    private boolean showFormula = true;

    /**
     * Either a tag whose text between the first and last double quote is the expression source, or
     * a TeX document with an envelope; null when the source could not be converted, which drops
     * the formula from the layout.
     */
    private String formula = "";
    /**
     * When true and the script is not JS, uid substitutions also regenerate the formula tag from
     * the script.
     */
    private boolean formulaByExpression = true;
    private transient TexText formulaImpl;

    private boolean showResult = true;
    /**
     * MessageFormat pattern applied to the value array, so {0} is its first element; with "#.000"
     * the value 0.5 formats as ".500", while the load default "0.000" gives "0.500".
     */
    private String resultFormatPattern = "{0,number,#.000}";
    private MessageFormat resultFormat = ObjectFormatters.createFormat(resultFormatPattern);
    /**
     * Created by rebuildFormat only when showResult is set, and written by validate only under the
     * same flag; toggling showResult marks the layout dirty, so the block exists before it is
     * filled.
     */
    private transient TextBlock resultBlock;
    /**
     * Each dirty flag gates one step of validate: relinking dependencies, rebuilding the layout,
     * or re-running the script.
     */
    private transient boolean dependenciesDirty = true;

    private transient boolean layoutDirty = true;
    private transient boolean valueDirty = true;

    private transient Object value;
    /**
     * Once false, validate does nothing until scriptingListener sees a script change and resets
     * it.
     */
    private transient boolean scriptValid = true;

    /**
     * A script change can add or drop referenced objects, so dependencies are re-detected, an
     * earlier failure is cleared, the value is recomputed, and the owner's hierarchy is
     * invalidated.
     */
    private final ChangeListener scriptingListener = new ChangeListener() {
        public void stateChanged(final ChangeEvent eventt) {
            dependenciesDirty = true;
            scriptValid = true;
            invalidateFormula();
            if (null != getOwner()) getOwner().invalidateHierarchy();
        }
    };
    /**
     * A style change only needs a new layout; the value is not recomputed.
     */
    private final ChangeListener attributesListener = new ChangeListener() {
        public void stateChanged(final ChangeEvent eventt) {
            layoutDirty = true;
            if (null != getOwner()) getOwner().invalidate();
        }
    };
    /**
     * Target type for converting the script result in evaluateScript.
     */
    private Class valueType = Number.class;
    /**
     * Map of stored uid to parent object from storage; consumed by updateParentUids on attach and
     * then set to null.
     */
    private transient Map pendingParents = null;

    /**
     * Marks only the value as stale and raises MATH invalidation; the layout is left as it is.
     */
    private void invalidateFormula() {
        valueDirty = true;
        invalidate(InvalidationFlags.MATH);
    }

    /**
     * The formula tag is built from the source converted to expression form; if conversion fails,
     * formula is null and no formula is drawn.
     */
    public ExpressionGlue2(ScriptingContext scriptingContext, ScriptSource source) {
        super("expression-glue");
        this.scriptingContext = scriptingContext.getRootContext();
        this.scriptingContext.setScriptSource(source);
        this.scriptingContext.addChangeListener(scriptingListener);
        try {
            formula = "<formula formula=\"" + source.convert(SourceType.EXPRESSION) + "\"></formula>";
        } catch (CantTransformSource ex) {
            formula = null;
        }
    }

    /**
     * Runs before any owner exists, so setSourceAndParents can only record parents here; tracker
     * links are made later by attach and validate. The "parents" child must be present, because
     * its values are read unconditionally.
     */
    public ExpressionGlue2(StorageReadNode data) throws StorageException {
        super(data, "expression-glue");

        resultFormatPattern = data.getChild("result-format-pattern").getString("{0,number,0.000}");
        // Stored patterns may contain the entity "&ndash;", which is turned into the Unicode minus
        // sign before the format is built.
        resultFormatPattern = resultFormatPattern.replaceAll("&ndash;", "\u2212");
        resultFormat = ObjectFormatters.createFormat(resultFormatPattern);
        prefix = data.getChild("prefix").getString("");
        suffix = data.getChild("suffix").getString("");
        formula = data.getChild("formula").getString();
        formulaByExpression = data.getChild("formula-by-expression").getBooleanOrDefault(formulaByExpression);
        showFormula = data.getChild("show-formula").getBooleanOrDefault(showFormula);
        showResult = data.getChild("show-result").getBooleanOrDefault(showResult);
        showPrefix = data.getChild("show-prefix").getBooleanOrDefault(showPrefix);
        showSuffix = data.getChild("show-suffix").getBooleanOrDefault(showSuffix);
        prefixAttributes.load(data.getChild("prefix-style"));
        formulaAttributes.load(data.getChild("formula-style"));
        resultAttributes.load(data.getChild("result-style"));
        suffixAttributes.load(data.getChild("suffix-style"));
        alignment = data.getChild("alignment").getInt(0);
        scriptingContext =
        ((ScriptingContext) data.getObjectAttribute("scripting-context")).getRootContext();
        ScriptSource source = ScriptSource.load(data.getChild("expression"));
        pendingParents = (Map) data.getChild("parents").getObject();
        setSourceAndParents(source, pendingParents.values());
    }

    /**
     * Must stay symmetric with removeListeners so that style sets never keep notifying a released
     * glue.
     */
    @Override
    protected void addListeners() {
        super.addListeners();
        prefixAttributes.addChangeListener(attributesListener);
        formulaAttributes.addChangeListener(attributesListener);
        resultAttributes.addChangeListener(attributesListener);
        suffixAttributes.addChangeListener(attributesListener);
    }

    @Override
    protected void removeListeners() {
        super.removeListeners();
        prefixAttributes.removeChangeListener(attributesListener);
        formulaAttributes.removeChangeListener(attributesListener);
        resultAttributes.removeChangeListener(attributesListener);
        suffixAttributes.removeChangeListener(attributesListener);
    }

    public boolean isShowPrefix() {
        return showPrefix;
    }

    /**
     * Each display setter only marks the layout dirty and fires a change; the layout is rebuilt on
     * the next validate.
     */
    public void setShowPrefix(boolean showPrefix) {
        this.showPrefix = showPrefix;
        layoutDirty = true;
        fireChanged();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        layoutDirty = true;
        fireChanged();
    }

    public boolean isShowSuffix() {
        return showSuffix;
    }

    public void setShowSuffix(boolean showSuffix) {
        this.showSuffix = showSuffix;
        layoutDirty = true;
        fireChanged();
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        layoutDirty = true;
        fireChanged();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        layoutDirty = true;
        fireChanged();
    }

    public boolean isShowFormula() {
        return showFormula;
    }

    public void setShowFormula(boolean showFormula) {
        this.showFormula = showFormula;
        layoutDirty = true;
        fireChanged();
    }

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean b) {
        showResult = b;
        layoutDirty = true;
        fireChanged();
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Null until a layout has been rebuilt with a formula that parsed.
     */
    public TexText getFormulaImpl() {
        return formulaImpl;
    }

    /**
     * Not parsed here; a bad formula only shows up in rebuildFormat, where the error is logged and
     * the formula is left out.
     */
    public void setFormula(String formula) {
        this.formula = formula;
        layoutDirty = true;
        fireChanged();
    }

    public String getResultFormatPattern() {
        return resultFormatPattern;
    }

    public void setResultFormatPattern(String resultFormatPattern) {
        // Built only to validate: an invalid pattern throws IllegalArgumentException before any
        // field changes, so the previous pattern stays in force.
        new MessageFormat(resultFormatPattern);
        this.resultFormatPattern = resultFormatPattern;
        this.resultFormat = ObjectFormatters.createFormat(this.resultFormatPattern);
        layoutDirty = true;
        fireChanged();
    }

    public AttributeSet2 getPrefixAttributes() {
        return prefixAttributes;
    }

    public AttributeSet2 getFormulaAttributes() {
        return formulaAttributes;
    }

    public AttributeSet2 getResultAttributes() {
        return resultAttributes;
    }

    public AttributeSet2 getSuffixAttributes() {
        return suffixAttributes;
    }

    public ScriptSource getScriptletSource() {
        return scriptingContext.getScriptSource();
    }

    /**
     * The script is set first; if the source cannot be converted to expression form, the formula
     * is left unchanged and the exception is not passed on.
     */
    public void setScriptAndFormula(ScriptSource source) throws CantTransformSource {
        setScriptletSource(source);
        try {
            String expr = source.convert(SourceType.EXPRESSION);
            setFormula(String.format("<formula formula=\"%s\" ></formula>", expr));
        } catch (CantTransformSource cts) {
        }
    }

    public void setScriptletSource(ScriptSource source) {
        assert source != null : "source can't be null!";
        // When the source is equal, setScriptSource is not called at all.
        if (!source.equals(this.scriptingContext.getScriptSource()))
            scriptingContext.setScriptSource(source);
    }

    /**
     * Unlike setScriptletSource, this also relinks parents, clears a script failure and fires a
     * change, but it does none of these when the source equals the current one.
     */
    private void setSourceAndParents(ScriptSource source, Collection parents) {
        assert source != null : "source can't be null!";
        if (!source.equals(this.scriptingContext.getScriptSource())) {
            scriptingContext.setScriptSource(source);
            linkDependencies(parents);
            scriptValid = true;
            fireChanged();
        }
    }

    private void refreshDependencies() {
        // Parents are the objects the scripting context detected while processing the current
        // script.
        linkDependencies(scriptingContext.getDetectedDependencies().values());
    }

    /**
     * Old tracker links are removed while parentObjects still holds the previous parents, because
     * clearParents discards that list. New parents are then added and linked both ways: the
     * owner's tracker gets a CHILD link to each parent, and each parent gets a PARENT link back.
     * With no owner, only the parent list changes.
     */
    private void linkDependencies(Collection parents) {
        TextObject2 textObject = getOwner();
        if (null != textObject) {
            DependencyTracker thisTracker = textObject.getDependencyTracker();
            // drop links to the previous parents
            for (Iterator iterator = parentObjects.iterator(); iterator.hasNext();) {
                ICanvasObject canvasObject = (ICanvasObject) iterator.next();
                DependencyTracker childTracker = canvasObject.getDependencyTracker();
                thisTracker.removeLink(DependencyType.CHILD, childTracker);
                childTracker.removeLink(DependencyType.PARENT, thisTracker);
            }
        }

        clearParents();

        for (Iterator iterator = parents.iterator(); iterator.hasNext();) {
            ICanvasObject object = (ICanvasObject) iterator.next();
            addParent(object);
        }

        if (null != textObject) {
            DependencyTracker thisTracker = textObject.getDependencyTracker();
            // link to the new parents
            for (Iterator iterator = parents.iterator(); iterator.hasNext();) {
                ICanvasObject canvasObject = (ICanvasObject) iterator.next();
                DependencyTracker childTracker = canvasObject.getDependencyTracker();
                thisTracker.addLink(DependencyType.CHILD, childTracker);
                childTracker.addLink(DependencyType.PARENT, thisTracker);
            }
            textObject.invalidateHierarchy();
        }
    }

    public void attach(TextObject2 textObject) {
        // Runs before super.attach, so uid rewriting happens while the owner may not be set yet;
        // the tracker links follow on the next validate, because dependenciesDirty is set below.
        updateParentUids();
        super.attach(textObject);
        textObject.setObjectFormatter(ObjectFormatters.DEFAULT_FORMATTER);
        textObject.setFormatted(true);
        // The context is released and renamed to the owner's uid, and its scope object is set to
        // this glue, before listening resumes.
        scriptingContext.release();
        scriptingContext.setName(textObject.getUid());
        scriptingContext.setScopeObject(this);
        scriptingContext.addChangeListener(scriptingListener);
        // All three flags are set, so the first validate does a full pass.
        layoutDirty = true;
        valueDirty = true;
        dependenciesDirty = true;
    }

    @Override
    public void detach() {
        super.detach();
        // Detaching the context and removing the listener keeps later script changes from reaching
        // a detached glue.
        scriptingContext.detach();
        scriptingContext.removeChangeListener(scriptingListener);
    }

    /**
     * Only parents whose uid changed since saving enter the map; for example, a stored key "p1"
     * whose object now has uid "p7" gives {p1=p7}, and the script, formula, prefix and suffix are
     * rewritten with it. If substitution fails, the original source is kept and parents are not
     * relinked here.
     */
    private void updateParentUids() {
        if (null == pendingParents) {
            return;
        }

        ScriptSource source = getScriptletSource();
        Map substitutionMap = new HashMap(5);

        // build substitution map, obsolete uids -> newest uids
        for (Iterator iterator = pendingParents.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String oldUid = (String) entry.getKey();
            ICanvasObject object = (ICanvasObject) entry.getValue();
            if (object.getUid().equals(oldUid)) {
                continue;
            }
            substitutionMap.put(oldUid, object.getUid());
        }

        if (substitutionMap.isEmpty()) {
            setSourceAndParents(source, pendingParents.values());
        } else {
            try {
                // perform substitutions on script
                setSourceAndParents(source.substitute(substitutionMap), pendingParents.values());
                for (Iterator iterator = substitutionMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    formula = ObjectFormatters.replaceUid(formula, (String) entry.getKey(),
                                                          (String) entry.getValue());
                    prefix = ObjectFormatters.replaceUid(prefix, (String) entry.getKey(),
                                                          (String) entry.getValue());
                    suffix = ObjectFormatters.replaceUid(suffix, (String) entry.getKey(),
                                                          (String) entry.getValue());
                }
            } catch (CantTransformSource transformException) {
                setScriptletSource(source);
            }
        }
        pendingParents = null;
    }

    /**
     * Returns the runtime class of the parent at the index; with two parents, index 2 or -1 throws
     * IllegalArgumentException.
     */
    public Class getParentType(final int index) {
        if (index < 0 || index >= getParents().size()) {
            throw new IllegalArgumentException("Index should be >=0 && <" + getParents().size() + " only");
        }
        return getParents().get(index).getClass();
    }

    public void validate(final InvalidationFlags flags) {
        // Checked twice, because updateDependencies can fail and clear scriptValid; past that
        // point the owner is assumed to be set.
        if (!scriptValid) return;
        updateDependencies();
        if (!scriptValid) return;
        TextObject2 owner = getOwner();
        //1. обновим формат
        rebuildFormat();

        evaluateScript();

        if (showResult) {
            String string = resultFormat.format(value);
            resultBlock.setString(string);
        }
        // The value is always passed on, along with whether it is shown.
        owner.setValue(value, isShowResult());
    }

    /**
     * Builds a fresh empty TeX document whose first block tb serves as an anchor; each part is
     * inserted before tb, so the parts appear in the order they are added.
     */
    private void rebuildFormat() {
        if (!layoutDirty) return;
        layoutDirty = false;
        TextObject2 owner = getOwner();
        TexText root = new TexText("\\begin{document}\\end{document}");
        Block tb = root.getDocument().getRoot().getStartPosition().getCaret().block;
        Paragraph par = (Paragraph) tb.getContainer();

        if (showPrefix && prefix.length() > 0) {
            FontFormat fmt = prefixAttributes.toStyle();
            List fs = parseMarkup(prefix, rus.sketchpad.gui.text.flavours.text.input.SourceType.HTML_MARKUP);
            for (Block ch : (List<Block>) fs) {
                ch.applyFormat(fmt, 0, ch.length());
            }
            par.insertBefore(fs, tb);
        }
        if (showFormula && null != formula) {
            try {
                int first = formula.indexOf('"');
                int last = formula.lastIndexOf('"');

                // For a tag such as formula="a+b", first points at the opening quote and last at
                // the closing one, so src is "a+b"; a string with one or no quote falls through to
                // the TeX check.
                if (first > 0 && last != first) {
                    String src = formula.substring(first + 1, last);
                    formulaImpl = new TexText(Formula.parse(rus.sketchpad.gui.text.flavours.text.input.SourceType.EXPRESSION, src,
                            owner.getNamesResolver(), ObjectFormatters.DEFAULT_FORMATTER));
                    par.insertBefore(ExpressionFormatter.layoutTextWithStyle(src, owner.getNamesResolver(), ObjectFormatters.DEFAULT_FORMATTER), tb);
                } else if (TexText.hasDocumentEnvelope(formula)) {
                    formulaImpl = new TexText(formula);
                    par.insertBefore(parseMarkup(formula, rus.sketchpad.gui.text.flavours.text.input.SourceType.TeX_MARKUP), tb);
                } else {
                    // Any failure here is caught below and logged. The formula and " = " are then
                    // left out, but the rest of the layout is still built.
                    throw ParseException.throwExpectedAt("formula tag", "don't know what", -2);
                }
                if (showResult) par.insertBefore(new TextBlock(" = "), tb);
            } catch (Exception e) {
                log.error("error in parse", e);
            }
        }
        if (showResult) {
            resultBlock = new TextBlock("");
            resultBlock.getFormat().copyValuesFrom(resultAttributes.toStyle());
            par.insertBefore(resultBlock, tb);
            if (showSuffix) {
                // A plain space separates the result from the suffix.
                TextBlock space = new TextBlock(" ");
                List fs = parseMarkup(suffix, rus.sketchpad.gui.text.flavours.text.input.SourceType.HTML_MARKUP);
                FontFormat sfmt = suffixAttributes.toStyle();
                for (Block ch : (List<Block>) fs) {
                    ch.applyFormat(sfmt, 0, ch.length());
                }
                par.insertBefore(space, tb);
                par.insertBefore(fs, tb);
            }
        }
        par.getFormat().setAlignment(ComponentTemplate.paragraphAlignment(getAlignment()));
        // The owner receives the whole document as its format pattern.
        owner.setFormatPattern(root);
    }

    /**
     * Parses the markup, selects the first paragraph from its start to its end, serializes that to
     * LaTeX and parses it again as TeX; any failure falls back to parsing the raw markup as TeX.
     */
    private List parseMarkup(String markup, rus.sketchpad.gui.text.flavours.text.input.SourceType type) {
        try {
            EditorBox editor = Formula.parse(type, markup, null, null).getRoot().getStartPosition();
            Position2 orig = editor.getCaret();
            editor.setSelection(orig, ((Paragraph) orig.block.getContainer()).getEndPosition().getCaret());
            LatexSerializer latex = new LatexSerializer();
            editor.serializeSelection(latex);
            return parseTeX(latex.getResult());
        } catch (Exception e) {
            return parseTeX(markup);
        }
    }

    private List parseTeX(final String markup) {
        try {
            return TeXFormulaParser.parseTeXWithOptions(markup, true);
        } catch (TeXFormulaParser.TeXParseException teXParseException) {
            // Markup that is not valid TeX is shown as a single plain text block.
            return Collections.singletonList(new TextBlock(markup));
        }
    }

    /**
     * Undefined or a null conversion becomes NaN. Any value that is not an array is wrapped in a
     * one-element array, so MessageFormat's {0} reaches it; a result of 3 becomes {3} and formats
     * as "3.000".
     */
    private void evaluateScript() {
        if (!valueDirty) return;
        valueDirty = false;
        Object evaluated = scriptingContext.execute();
        value = evaluated instanceof Undefined ? null
                                               : scriptingContext.toType(evaluated, valueType);
        if (null == value) {
            value = Double.NaN;
        }
        if (!value.getClass().isArray()) {
            value = new Object[] { value };
        }
    }

    /**
     * On any Throwable, the error is reported, the owner shows the message in red, and scriptValid
     * is cleared. dependenciesDirty stays true, so the refresh is tried again after the next
     * script change.
     */
    private void updateDependencies() {
        if (!dependenciesDirty) return;
        try {
            refreshDependencies();
            dependenciesDirty = false;
        } catch (Throwable throwable) {
            TextObject2 owner = getOwner();
            ErrorReporter.report(ResourceHelper.formatMessage(
                    "invalid-script.expression-glue", owner), throwable);
            owner.setValue(
                    new Object[]{"<font color='red'>" + throwable.getMessage() + "</font>"}, true);
            scriptValid = false;
        }
    }

    public boolean isFormulaByExpression() {
        return formulaByExpression;
    }

    public void setFormulaByExpression(boolean formulaByExpression) {
        this.formulaByExpression = formulaByExpression;
    }

    /**
     * True if the object is a direct parent or any parent depends on it, which applies the check
     * recursively through the parents' own implementations.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        List parents = getParents();
        if (parents.contains(object)) {
            return true;
        }
        for (Iterator it = parents.iterator(); it.hasNext();) {
            ICanvasObject parent = (ICanvasObject) it.next();
            if (parent.doesStrictlyDependOn(object)) {
                return true;
            }
        }
        return false;
    }

    public void visitParents(IHierarchyVisitor visitor) {
        List parents = getParents();
        if (!parents.isEmpty()) {
            for (Iterator iterator = parents.iterator(); iterator.hasNext();) {
                ICanvasObject object = (ICanvasObject) iterator.next();
                visitor.visit(object);
            }
        }
    }

    public boolean isParentsValid() {
        // Dependencies are refreshed first, so the check uses the parents of the current script.
        updateDependencies();
        for (Iterator it = getParents().iterator(); it.hasNext();) {
            ICanvasObject parent = (ICanvasObject) it.next();
            if (!parent.isValid()) {
                return false;
            }
        }
        return true;
    }

    public Vector2D move(Vector2D shift) {
        ((ISimpleComponentObject) getOwner()).shiftLocation(shift);
        return shift;
    }

    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException {
        ICanvasObject old = getParents().get(index);
        try {
            ScriptSource source = getScriptletSource();
            source = source.substitute(Collections.singletonMap(old.getUid(), parent.getUid()));
            if (SourceType.JS != source.getType()
                && formulaByExpression) {
                setScriptAndFormula(source);
            } else {
                setScriptletSource(source);
            }
        } catch (CantTransformSource cts) {
            throw new SubstituteException(cts);
        }
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException {
        super.save(data);
        data.createChild("expression").put(getScriptletSource());

        // parents by uid
        List parentObjects = getParents();
        Map parentsMap = new HashMap(parentObjects.size() * 2 / 3);
        for (Iterator it = parentObjects.iterator(); it.hasNext();) {
            ICanvasObject parent = (ICanvasObject) it.next();
            parentsMap.put(parent.getUid(), parent);
        }
        data.createChild("parents").put(parentsMap);

        data.createChild("result-format-pattern").setString(resultFormatPattern);
        data.createChild("prefix").setString(prefix);
        data.createChild("suffix").setString(suffix);
        data.createChild("formula").setString(formula);
        data.createChild("formula-by-expression").setBoolean(formulaByExpression);
        data.createChild("show-formula").setBoolean(showFormula);
        data.createChild("show-result").setBoolean(showResult);
        data.createChild("show-prefix").setBoolean(showPrefix);
        data.createChild("show-suffix").setBoolean(showSuffix);
        data.createChild("alignment").setInt(alignment);
        prefixAttributes.save(data.createChild("prefix-style"));
        formulaAttributes.save(data.createChild("formula-style"));
        resultAttributes.save(data.createChild("result-style"));
        suffixAttributes.save(data.createChild("suffix-style"));
    }


    @Override
    public void objectUidChanged(ICanvasObject object, final String oldUid, final String newUid) {
        super.objectUidChanged(object, oldUid, newUid);
        // parent with uid == oldUid changes to uid == newUid
        if (!oldUid.equals(newUid)) {
            ScriptSource source = getScriptletSource();
            try {
                source = source.substitute(Collections.singletonMap(oldUid, newUid));
                if (SourceType.JS != source.getType()
                        && formulaByExpression) {
                    setScriptAndFormula(source);
                } else {
                    setScriptletSource(source);
                }
            } catch (CantTransformSource ctfe) {
            }
        }
    }

    @Override
    public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
        invalidateFormula();
    }

    @Override
    public void hierarchyChanged(ICanvasObject object) {
        super.hierarchyChanged(object);
        invalidateFormula();
    }

    @Override
    public void hierarchyChanged(ICanvasObject object, ICanvasObject oldOnewParent, ICanvasObject newParentOnoldChild) {
        super.hierarchyChanged(object, oldOnewParent, newParentOnoldChild);
        invalidateFormula();
    }

    public ScriptingContext getScriptingContext() {
        return scriptingContext;
    }

    public String name() {
        return "Expression";
    }
}
