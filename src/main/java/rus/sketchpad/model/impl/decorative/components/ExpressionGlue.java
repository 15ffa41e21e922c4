/*
 * Turns a script held in a ScriptingContext into the displayed value of its owning TextObject,
 * laid out as prefix, formula, " = ", formatted result and suffix in a TeX-style pattern. Changes
 * arrive through two listeners. Script-context changes mark the dependencies stale and the script
 * dirty, and style changes mark the layout dirty. validate() then settles each kind of work in a
 * fixed order: dependencies, then layout, then evaluation, then the result text. The parent
 * objects that the script reads are linked both ways through DependencyTracker. When loaded from
 * storage, those parents are kept by their saved uid until attach() remaps any uids that have
 * changed.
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
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.INamedGlue;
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

import app.canvas.factory.AbstractGlue2;
import app.colors.TexText;
import tex.EditorBox;
import tex.Formula;
import sketchpad.elements.ComponentTemplate;
import tex.tree.Block;
import tex.tree.Position2;

public class ExpressionGlue extends AbstractGlue2<TextObject> implements HasScriptingContext, IMovableGlue<TextObject>, INamedGlue<TextObject> {

    private static final Log log = LogFactory.getLog(ExpressionGlue.class);
    public static final String DEFAULT_SCRIPT = "0;";

    private ScriptingContext scriptingContext;

    /**
     * Each set is wired to attributeListener by addListeners(), so editing a style only forces the
     * pattern to be rebuilt; the script is not re-run.
     */
    private final AttributeSet2 prefixStyle = new AttributeSet2();
    private final AttributeSet2 formulaStyle = new AttributeSet2();
    private final AttributeSet2 resultStyle = new AttributeSet2();
    private final AttributeSet2 suffixStyle = new AttributeSet2();

    /**
     * Integer code that ComponentTemplate.paragraphAlignment maps to the paragraph alignment when
     * the pattern is built; 0 here and when absent from storage.
     */
    private int alignment = 0;

    private boolean showPrefix = false;
    private String prefix = "";

    private boolean showSuffix = true;
    private String suffix = "";

    private boolean formulaParsed = false;


    private Unit unit = null;
    private boolean autoSize = true;

    private boolean showFormula = true;
    /**
     * Holds one of two forms: a wrapper whose quoted attribute is an expression, such as <formula
     * formula="a+b"></formula>, or a full TeX document. buildFormatPattern decides which form it
     * is; null means no formula is shown.
     */
    private String formula = "";
    /**
     * When true, uid substitutions on a non-JS script also regenerate the formula from the
     * substituted script.
     */
    private boolean formulaByExpression = true;
    /**
     * Rebuilt on each layout rebuild from the formula; null until the first build that shows a
     * parsable formula.
     */
    private transient TexText formulaImpl;
    
    private boolean showResult = true;
    private String resultFormatPattern = "{0,number,#.000}";
    /**
     * The result is argument 0. evaluateScript always hands over an Object array, because
     * MessageFormat.format treats its argument as the argument array.
     */
    private MessageFormat resultFormat = ObjectFormatters.createFormat(resultFormatPattern);

    /**
     * The block in the current pattern whose string validate() overwrites on every pass, so a new
     * value needs no relayout. It is replaced whenever the pattern is rebuilt with showResult on.
     */
    private transient TextBlock resultText;
    private transient boolean dependenciesStale = true;
    private transient boolean formatDirty = true;
    private transient boolean scriptDirty = true;
    /**
     * After evaluateScript this is never null: an undefined or null value becomes NaN, and a
     * single value is wrapped in a one-element array.
     */
    private transient Object result;
    /**
     * Set false when dependency collection fails, which turns validate() into a no-op. Only a
     * script change, through scriptListener or setScriptSource, sets it true again.
     */
    private transient boolean valid = true;

    /**
     * Resets valid because a new script may cure the earlier dependency failure. It also marks the
     * dependencies stale so the next validate() re-reads the objects the script references.
     */
    private final ChangeListener scriptListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            dependenciesStale = true;
            valid = true;

            onScriptChanged();

            TextObject owner = getOwner();
            if (owner != null)
                owner.invalidateHierarchy();
        }
    };

    /**
     * Marks only the evaluation as due and invalidates with MATH. The layout and the dependency
     * links are left as they are.
     */
    private void onScriptChanged() {
        scriptDirty = true;
        invalidate(InvalidationFlags.MATH);
    }

    /**
     * Style changes affect the layout alone, so only formatDirty is raised and the owner is
     * repainted.
     */
    private final ChangeListener attributeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            formatDirty = true;
            TextObject owner = getOwner();
            if (owner != null) {
                owner.invalidate();
            }
        }
    };

    /**
     * Works on the root of the given context. The formula is derived from the expression form of
     * the source. If the source can't be converted, the formula is null and buildFormatPattern
     * leaves it out.
     */
    public ExpressionGlue(ScriptingContext context, ScriptSource initialSource) {
        super("expression-glue");
        scriptingContext = context.getRootContext();
        scriptingContext.setScriptSource(initialSource);
        scriptingContext.addChangeListener(scriptListener);
        try {
            formula = "<formula formula=\"" + initialSource.convert(SourceType.EXPRESSION) + "\"></formula>";          
        } catch (CantTransformSource e) {
            formula = null;
        }
    }

    /**
     * Type that the raw script value is converted to through ScriptingContext.toType.
     */
    private Class resultType = Number.class;


    /**
     * For persistence API
     */
    public ExpressionGlue(StorageReadNode node) throws StorageException {
        // Order matters: the scripting context must be restored before setScriptSource runs. The
        // parents map, keyed by the uids current at save time, is kept so that attach() can
        // compare those keys with the objects' present uids.
        super(node, "expression-glue");

        resultFormatPattern = node.getChild("result-format-pattern").getString("{0,number,0.000}");
        // Stored patterns may hold the "&ndash;" entity; it is replaced by U+2212 before the
        // pattern is compiled.
        resultFormatPattern = resultFormatPattern.replaceAll("&ndash;", "\u2212");
        resultFormat = ObjectFormatters.createFormat(resultFormatPattern);

        prefix = node.getChild("prefix").getString("");
        suffix = node.getChild("suffix").getString("");
        formula = node.getChild("formula").getString();
        formulaByExpression = node.getChild("formula-by-expression").getBooleanOrDefault(formulaByExpression);
        showFormula = node.getChild("show-formula").getBooleanOrDefault(showFormula);
        showResult = node.getChild("show-result").getBooleanOrDefault(showResult);
        showPrefix = node.getChild("show-prefix").getBooleanOrDefault(showPrefix);
        showSuffix = node.getChild("show-suffix").getBooleanOrDefault(showSuffix);

        prefixStyle.load(node.getChild("prefix-style"));
        formulaStyle.load(node.getChild("formula-style"));
        resultStyle.load(node.getChild("result-style"));
        suffixStyle.load(node.getChild("suffix-style"));

        alignment = node.getChild("alignment").getInt(0);

        // The root of the context supplied by the reader as an object attribute, not one read from
        // this node's children.
        scriptingContext = ((ScriptingContext) node.getObjectAttribute("scripting-context")).getRootContext();

        ScriptSource source = ScriptSource.load(node.getChild("expression"));
        parents = (Map) node.getChild("parents").getObject();

        // No owner exists yet, so linkDependencies only replaces the parent list here; tracker
        // links are made once the glue is attached.
        setScriptSource(source, parents.values());
    }

    /**
     * Saved uid to object map, set only by the storage constructor and cleared by remapParentUids,
     * so the remap happens once.
     */
    private transient Map parents = null;

    @Override
    protected void addListeners() {
        super.addListeners();
        prefixStyle.addChangeListener(attributeListener);
        formulaStyle.addChangeListener(attributeListener);
        resultStyle.addChangeListener(attributeListener);
        suffixStyle.addChangeListener(attributeListener);
    }

    @Override
    protected void removeListeners() {
        super.removeListeners();
        prefixStyle.removeChangeListener(attributeListener);
        formulaStyle.removeChangeListener(attributeListener);
        resultStyle.removeChangeListener(attributeListener);
        suffixStyle.removeChangeListener(attributeListener);
    }

    public boolean isShowPrefix() {
        return showPrefix;
    }

    /**
     * Like the other display setters below, this only marks the layout dirty and fires a change;
     * the script is not re-evaluated.
     */
    public void setShowPrefix(boolean showPrefix) {
        this.showPrefix = showPrefix;
        formatDirty = true;
        fireChanged();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        formatDirty = true;
        fireChanged();
    }

    public boolean isShowSuffix() {
        return showSuffix;
    }

    public void setShowSuffix(boolean showSuffix) {
        this.showSuffix = showSuffix;
        formatDirty = true;
        fireChanged();
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        formatDirty = true;
        fireChanged();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        formatDirty = true;
        fireChanged();
    }

    public boolean isShowFormula() {
        return showFormula;
    }

    public void setShowFormula(boolean showFormula) {
        this.showFormula = showFormula;
        formatDirty = true;
        fireChanged();
    }

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
        formatDirty = true;
        fireChanged();
    }

    public String getFormula() {
        return formula;
    }

    public TexText getFormulaImpl() {
        return formulaImpl;
    }

    public void setFormula(String formula) {
        this.formula = formula;
        formatDirty = true;
        fireChanged();
    }

    public String getResultFormatPattern() {
        return resultFormatPattern;
    }

    /**
     * The throwaway MessageFormat throws IllegalArgumentException on a malformed pattern before
     * any field is touched, so the previous pattern stays in force.
     */
    public void setResultFormatPattern(String resultFormatPattern) {
        new MessageFormat(resultFormatPattern);
        this.resultFormatPattern = resultFormatPattern;
        resultFormat = ObjectFormatters.createFormat(this.resultFormatPattern);
        formatDirty = true;
        fireChanged();
    }

    public AttributeSet2 getPrefixAttributes() {
        return prefixStyle;
    }

    public AttributeSet2 getFormulaAttributes() {
        return formulaStyle;
    }

    public AttributeSet2 getResultAttributes() {
        return resultStyle;
    }

    public AttributeSet2 getSuffixAttributes() {
        return suffixStyle;
    }

    public ScriptSource getScriptletSource() {
        return scriptingContext.getScriptSource();
    }

    /**
     * The script always changes. The formula is rewritten only if the source converts to an
     * expression; otherwise the old formula stays.
     */
    public void setScriptAndFormula(ScriptSource source) throws CantTransformSource {
        setScriptletSource(source);
        try {
            String text = source.convert(SourceType.EXPRESSION);
            setFormula(String.format("<formula formula=\"%s\" ></formula>", text));
        } catch (CantTransformSource e) {
            // на нет и суда нет
        }
    }

    /**
     * An equal source is ignored, so nothing is invalidated. Unlike setScriptSource, this does not
     * relink parents itself.
     */
    public void setScriptletSource(ScriptSource source) {
        assert source != null : "source can't be null!";
        if (!source.equals(scriptingContext.getScriptSource())) {
            scriptingContext.setScriptSource(source);
        }
    }

    /**
     * Links the given objects instead of the ones detected in the script. It is used where the
     * parents are already known from storage.
     */
    private void setScriptSource(ScriptSource source, Collection dependencies) {
        assert source != null : "source can't be null!";
        if (!source.equals(scriptingContext.getScriptSource())) {
            scriptingContext.setScriptSource(source);

            linkDependencies(dependencies);
            valid = true;
            fireChanged();
        }
    }

    private void collectDependencies() {
        linkDependencies(scriptingContext.getDetectedDependencies().values());
    }

    /**
     * Works in three steps: unlink the current parents from the owner's tracker in both
     * directions, replace the parent list, then link the new objects both ways. The unlink must
     * run before clearParents empties the list. For example, going from parents [A, B] to a script
     * that reads only B unlinks A and B, then relinks B. Without an owner, only the list is
     * replaced.
     */
    private void linkDependencies(Collection objects) {
        TextObject owner = getOwner();

        if (owner != null) {
            DependencyTracker asParent = owner.getDependencyTracker();
            for (Iterator i = parentObjects.iterator(); i.hasNext();) {
                ICanvasObject object = (ICanvasObject) i.next();
                DependencyTracker asChild = object.getDependencyTracker();

                asParent.removeDependency(DependencyType.CHILD, asChild);
                asChild.removeDependency(DependencyType.PARENT, asParent);
            }
        }

        clearParents();

        // заменяем список
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject) i.next();
            addParent(object);
        }

        if (owner != null) {
            DependencyTracker asParent = owner.getDependencyTracker();
            // регистрируем родителей своих
            for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
                ICanvasObject object = (ICanvasObject) iterator.next();
                DependencyTracker asChild = object.getDependencyTracker();
                asParent.addDependency(DependencyType.CHILD, asChild);
                asChild.addDependency(DependencyType.PARENT, asParent);
            }

            owner.invalidateHierarchy();
        }
    }

    /**
     * The uid remap runs before super.attach. The context is then released, renamed to the owner's
     * uid and scoped to this glue. All three dirty flags are raised, so the first validate()
     * collects dependencies, lays out and evaluates.
     */
    public void attach(TextObject owner) {
        remapParentUids();

        super.attach(owner);

        owner.setObjectFormatter(ObjectFormatters.DEFAULT_FORMATTER);
        owner.setFormatted(true);

        scriptingContext.release();
        scriptingContext.setName(owner.getUid());
        scriptingContext.setScopeObject(this);
        scriptingContext.addChangeListener(scriptListener);

        formatDirty = true;
        scriptDirty = true;
        dependenciesStale = true;
    }

    @Override
    public void detach() {
        super.detach();
        scriptingContext.detach();
        scriptingContext.removeChangeListener(scriptListener);
    }

    /**
     * Example: saved key "p1" whose object now has uid "p7" gives the replacement {p1→p7}. The
     * script is substituted, and uid references in formula, prefix and suffix are rewritten. If
     * substitution fails, the unchanged source is kept and the stored parents are not linked. When
     * no uid changed, the stored parents are linked as they are.
     */
    private void remapParentUids()
    {
        if(null == parents)
            return;

        ScriptSource source = getScriptletSource();

        Map replacement = new HashMap(5);
        for (Iterator i = parents.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String uid = (String) entry.getKey();
            ICanvasObject object = (ICanvasObject) entry.getValue();

            if(!object.getUid().equals(uid))
                replacement.put(uid, object.getUid());
        }

        if(!replacement.isEmpty()) {
            try {
                ScriptSource substituted = source.substitute(replacement);
                setScriptSource(substituted, parents.values());

                for (Iterator iterator = replacement.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    formula = ObjectFormatters.replaceUid(formula, (String) entry.getKey(), (String) entry.getValue());
                    prefix = ObjectFormatters.replaceUid(prefix, (String) entry.getKey(), (String) entry.getValue());
                    suffix = ObjectFormatters.replaceUid(suffix, (String) entry.getKey(), (String) entry.getValue());
                }
            } catch (CantTransformSource cantTransformSource) {
                // не получилось так не получилось...
                setScriptletSource(source);
            }
        } else
            setScriptSource(source, parents.values());

        parents = null;
    }

    /**
     * Accepts 0 to size-1 only; for example, with two parents, index 2 throws
     * IllegalArgumentException.
     */
    public Class getParentType(int index) {
        if(index >=0 && index < getParents().size())
            return getParents().get(index).getClass();
        throw new IllegalArgumentException("Index should be >=0 && <" + getParents().size() + " only");
    }

    /**
     * valid is checked twice because ensureDependencies may itself clear it, after putting an
     * error message into the owner. The layout is built before evaluation so that resultText
     * refers to the block in the current pattern.
     */
    public void validate(InvalidationFlags flags) {
        if (!valid)
            return;

        ensureDependencies();
        if (!valid)
            return;

        TextObject owner = getOwner();
        buildFormatPattern();

        evaluateScript();

        if (showResult) {
            String resultText = resultFormat.format(result);
            this.resultText.setString(resultText);
        }

        owner.setValue(result, isShowResult());
    }

    /**
     * Builds a fresh empty document and inserts every piece before the caret's block. The pieces
     * therefore appear in insertion order: prefix, formula, " = ", result, " ", suffix. The prefix
     * needs showPrefix and non-empty text. The suffix appears only with the result, and its space
     * separator is added even when the suffix is empty.
     */
    private void buildFormatPattern() {
        if (!formatDirty) {
            return;
        }
        formatDirty = false;

        final TextObject owner = getOwner();
        TexText pattern = new TexText("\\begin{document}\\end{document}");
        Position2 box = pattern.getDocument().getRoot().getStartPosition().getCaret();
        Block after = box.block;

        Paragraph paragraph = (Paragraph) after.getContainer();
        if (showPrefix && prefix.length() > 0) {
            FontFormat attributes = prefixStyle.toStyle();
            List l = parseMarkup(prefix, rus.sketchpad.gui.text.flavours.text.input.SourceType.HTML_MARKUP);
            for (Iterator iterator = l.iterator(); iterator.hasNext();) {
                Block block = (Block) iterator.next();
                block.applyFormat(attributes, 0, block.length());
            }

            paragraph.insertBefore(l, after);
        }

        if (showFormula && null != formula) {
                    try {
                        // For <formula formula="a+b"></formula>, first is 17 and last is 21, which
                        // yields "a+b". The check first>0 rejects a quote at the very start, and
                        // last != first requires two quotes.
                        int first = formula.indexOf('"');

                        int last = formula.lastIndexOf('"');

                        if(first>0 && last != first) {

                            final String expr = formula.substring(first+1, last);
                            formulaImpl = new TexText(Formula.parse(rus.sketchpad.gui.text.flavours.text.input.SourceType.EXPRESSION, expr,
                                    owner.getNamesResolver(),ObjectFormatters.DEFAULT_FORMATTER));
                            paragraph.insertBefore(ExpressionFormatter.layoutTextWithStyle(expr, owner.getNamesResolver(), ObjectFormatters.DEFAULT_FORMATTER), after);

                        } else if(TexText.hasDocumentEnvelope(formula)) {
                            formulaImpl = new TexText(formula);
                            paragraph.insertBefore(parseMarkup(formula, rus.sketchpad.gui.text.flavours.text.input.SourceType.TeX_MARKUP), after);
                        } else
                            throw ParseException.throwExpectedAt("formula tag", "don't know what", -2);

                        if (showResult) {
                            // добавляем разделитель
                            paragraph.insertBefore(new TextBlock(" = "), after);
                        }
                    } catch (Exception e) {
                        log.error("error in parse", e);
                    }
                }

        if (showResult) {
            resultText = new TextBlock("");
            resultText.getFormat().copyValuesFrom(resultStyle.toStyle());
            paragraph.insertBefore(resultText, after);

            if (showSuffix) {
                TextBlock separator = new TextBlock(" ");

                List suffix = parseMarkup(this.suffix, rus.sketchpad.gui.text.flavours.text.input.SourceType.HTML_MARKUP);
                FontFormat suffixAttributes = suffixStyle.toStyle();
                for (Iterator iterator = suffix.iterator(); iterator.hasNext();) {
                    Block block = (Block) iterator.next();
                    block.applyFormat(suffixAttributes, 0, block.length());
                }
                paragraph.insertBefore(separator, after);
                paragraph.insertBefore(suffix, after);
            }
        }

        paragraph.getFormat().setAlignment(ComponentTemplate.paragraphAlignment(getAlignment()));
        owner.setFormatPattern(pattern);
    }

    /**
     * Parses the markup into an editor, selects from its start to the end of that first paragraph,
     * and serialises the selection to LaTeX. The LaTeX is then reparsed into blocks. Any failure
     * falls back to parsing the raw string.
     */
    private List parseMarkup(String s, rus.sketchpad.gui.text.flavours.text.input.SourceType markupType) {
        try {
            EditorBox box = Formula.parse(markupType, s, null, null).getRoot().getStartPosition();
            Position2 position = box.getCaret();
            Position2 boxEnd = ((Paragraph) position.block.getContainer()).getEndPosition().getCaret();
            box.setSelection(position, boxEnd);

            LatexSerializer serializer = new LatexSerializer();
            box.serializeSelection(serializer);
            return textToStructures(serializer.getResult());
        } catch (Exception e) {
            return textToStructures(s);
        }
    }

    /**
     * If TeX parsing fails, the text becomes one plain TextBlock, so markup is shown literally.
     */
    private List textToStructures(final String s) {
        try {
            return TeXFormulaParser.parseTeXWithOptions(s, true);
        } catch (TeXFormulaParser.TeXParseException e) {
            return Collections.singletonList(new TextBlock(s));
        }
    }

    /**
     * Example: the script "0;" yields 0, converted to a Number and wrapped as Object[]{0}. An
     * array result is kept as is, so its elements fill {0}, {1} and so on.
     */
    private void evaluateScript() {
        if (!scriptDirty) {
            return;
        }
        scriptDirty = false;

        Object before = scriptingContext.execute();
        result = (before instanceof Undefined) ? null : scriptingContext.toType(before, resultType);
        if(null == result) {
            result = Double.NaN;
        }

        if(!result.getClass().isArray()) {
            result = new Object[]{result};
        }
    }

    /**
     * Any Throwable, not just script errors, is reported and shown in red as the owner's value.
     * dependenciesStale stays true, so collection is retried once a script change resets valid.
     */
    private void ensureDependencies() {
        if (!dependenciesStale) {
            return;
        }
        try {
            collectDependencies();
            dependenciesStale = false;
        } catch (Throwable e) {
            TextObject owner = getOwner();
            ErrorReporter.report(ResourceHelper.formatMessage("invalid-script.expression-glue", owner), e);
            owner.setValue(new Object[]{"<font color='red'>" + e.getMessage() + "</font>"}, true);
            valid = false;
        }
    }

    public boolean isFormulaByExpression() {
        return formulaByExpression;
    }

    public void setFormulaByExpression(boolean formulaByExpression) {
        this.formulaByExpression = formulaByExpression;
    }

    /**
     * True for a direct parent, or for an object that any parent itself strictly depends on, asked
     * through each parent.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        final List list = getParents();
        if(list.contains(object))
            return true;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ICanvasObject canvasObject = (ICanvasObject) iterator.next();
            if(canvasObject.doesStrictlyDependOn(object))
                return true;
        }

        return false;
    }

    /**
     * Visits direct parents only; it does not recurse into their parents.
     */
    public void visitParents(IHierarchyVisitor visitor) {
        final List list = getParents();
        if (!list.isEmpty()) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                ICanvasObject canvasObject = (ICanvasObject) iterator.next();
                visitor.visit(canvasObject);
            }
        }
    }

    /**
     * Refreshes the dependencies first, so the check covers the parents of the current script.
     */
    public boolean isParentsValid() {
        ensureDependencies();
        for (Iterator iterator = getParents().iterator(); iterator.hasNext();) {
            ICanvasObject canvasObject = (ICanvasObject) iterator.next();
            if(!canvasObject.isValid())
                return false;
        }
        return true;
    }

    /**
     * Precondition: the owner implements IComponentObject. The whole vector is returned, meaning
     * the full shift was applied.
     */
    public Vector2D move(Vector2D vect) {
        ((IComponentObject)getOwner()).shiftLocation(vect);
        return vect;
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        ICanvasObject oldParent = getParents().get(index);
        try {
            ScriptSource substitution = getScriptletSource().substitute(Collections.singletonMap(oldParent.getUid(), newParent.getUid()));

            if(SourceType.JS != substitution.getType() && formulaByExpression) {
                setScriptAndFormula(substitution);
            } else {
                setScriptletSource(substitution);
            }
        } catch (CantTransformSource e) {
            throw new SubstituteException(e);
        }
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);

        node.createChild("expression").put(getScriptletSource());

        List l = getParents();
        Map parents = new HashMap(l.size()*2/3);
        for (Iterator iterator = l.iterator(); iterator.hasNext();) {
            ICanvasObject object = (ICanvasObject) iterator.next();
            parents.put(object.getUid(), object);
        }
        node.createChild("parents").put(parents);

        node.createChild("result-format-pattern").setString(resultFormatPattern);
        node.createChild("prefix").setString(prefix);
        node.createChild("suffix").setString(suffix);
        node.createChild("formula").setString(formula);
        node.createChild("formula-by-expression").setBoolean(formulaByExpression);
        node.createChild("show-formula").setBoolean(showFormula);
        node.createChild("show-result").setBoolean(showResult);
        node.createChild("show-prefix").setBoolean(showPrefix);
        node.createChild("show-suffix").setBoolean(showSuffix);

        node.createChild("alignment").setInt(alignment);

        prefixStyle.save(node.createChild("prefix-style"));
        formulaStyle.save(node.createChild("formula-style"));
        resultStyle.save(node.createChild("result-style"));
        suffixStyle.save(node.createChild("suffix-style"));
    }

    @Override
    public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
        super.objectUidChanged(object, oldUid, newUid);

        if(!oldUid.equals(newUid)) {

            ScriptSource source = this.getScriptletSource();
            try {
                source = source.substitute(Collections.singletonMap(oldUid, newUid));
                if(SourceType.JS != source.getType() && formulaByExpression) {
                    setScriptAndFormula(source);


                } else {
                    setScriptletSource(source);
                }
            } catch (CantTransformSource cantTransformSource) {
                // пофиг
            }
        }
    }

    @Override
    public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
        onScriptChanged();
    }

    @Override
    public void hierarchyChanged(ICanvasObject object) {
        super.hierarchyChanged(object);
        onScriptChanged();
    }

    @Override
    public void hierarchyChanged(ICanvasObject object, ICanvasObject oldParent, ICanvasObject newParent) {
        super.hierarchyChanged(object, oldParent, newParent);
        onScriptChanged();
    }

    public ScriptingContext getScriptingContext() {
        return scriptingContext;
    }

    public String name() {
        return "Expression";
    }
}
