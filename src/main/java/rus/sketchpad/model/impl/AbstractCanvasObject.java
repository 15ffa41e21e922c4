/*
 * Provides the shared base for objects on a sketch canvas. Each object is placed by a glue that
 * names its parent objects, and it may carry property expressions that add more parents. Setters
 * mark a pending revalidation and notify state listeners and the event support. Readers such as
 * getComment or isValid call validate, which runs recalculate once per pending change and blocks
 * invalidation while it runs. The object must be attached to an owning frame before dependency
 * trackers or scripting contexts are used. Expressions keeps the expression list, and ParentsList
 * shows the glue parents followed by the expression parents as one list.
 */
package rus.sketchpad.model.impl;

import java.beans.PropertyVetoException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections.iterators.IteratorChain;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.ObjectStateListenersList;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.events.impl.EventSupport;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IExpressions;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.IPropertyExpression;
import rus.sketchpad.model.PropertyExpression;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.IStyle;
import rus.sketchpad.view.selnonia.ModelRestrictionFactory;

public abstract class AbstractCanvasObject implements ICanvasObject, ChangeListener {

    /**
     * Set by every invalidate variant and cleared only when recalculate finishes without throwing;
     * it starts true so the first read recalculates.
     */
    private transient boolean needRevalidate = true;
    /**
     * Guards validate against reentry and makes any invalidate call made during recalculate do
     * nothing, so recalculation neither marks itself dirty nor fires events.
     */
    private transient boolean validateInProgress = false;
    /**
     * Result of the last recalculate: false when any glue or expression parent was invalid;
     * markInvalid can also clear it.
     */
    private transient boolean valid = false;

    private final String name;
    private String comment = "";
    private String tooltip = "";
    private boolean showDefaultTooltip = true;

    private final String typeID;
    private int zOrder;
    protected Visibility visibility = Visibility.VISIBLE;
    private String uid = "";
    private IStyle style;

    private IModelRestriction modelRestriction;

    private final ICanvasObjectFactory factory;
    private final SheetController controller;
    protected boolean attached;
    /**
     * Package-private so ParentsList can read the glue parents directly; setGlue refuses null, so
     * once set it stays non-null.
     */
    IGlue glue;

    private IFrame owner;

    /**
     * Package-private so ParentsList can walk the expressions; it starts empty and is filled by
     * add, setExpression or load.
     */
    final Expressions expressions = new Expressions(this);
    private final EventSupport eventSupport = new EventSupport(this);

    /**
     * A live read-only view over glue and expression parents; it stores no copy, so each call
     * reflects the current glue and expressions.
     */
    private ParentsList parentsList = new ParentsList(this);

    /**
     * Receives the uid, state and hierarchy events fired by the invalidate variants; protected so
     * subclasses can reach it.
     */
    protected final ObjectStateListenersList changeListeners = new ObjectStateListenersList(5);

    private static transient int counter = 0;

    /**
     * Registers this object as change listener on both the style and the model restriction, so a
     * change to either reaches stateChanged and thus invalidate; both must be non-null for those
     * calls to succeed.
     */
    protected AbstractCanvasObject(ICanvasObjectFactory factory, String typeID,
                                   String name, String uid, IStyle style, IModelRestriction modelRestriction) {

        this.name = name;
        this.typeID = typeID;
        this.style = style;
        this.modelRestriction = modelRestriction;
        this.modelRestriction.addChangeListener(this);
        this.factory = factory;
        // The controller is created while construction is still running, so the factory receives
        // an instance whose uid and style listener are not yet set.
        this.controller = factory.createController(this);
        this.uid = uid;
        style.addChangeListener(this);
    }

    // For persistence
    protected AbstractCanvasObject(ICanvasObjectFactory factory,
                                   String typeID, String name, StorageReadNode in) throws StorageException {
        this.factory = factory;
        this.name = name;
        this.typeID = typeID;
        controller = factory.createController(this);
        // Field initializers have already run, so a missing uid, z-order or visibility node keeps
        // the defaults of empty string, 0 and VISIBLE.
        uid = in.subNode("uid").getString(uid);
        zOrder = in.subNode("z-order").getInt(zOrder);
        tooltip = in.subNode("tooltip").getString("");
        comment = in.subNode("comment").getString("");
        showDefaultTooltip = in.subNode("show-default-tooltip").getBoolean(true);
        visibility = (Visibility) in.subNode("visibility").getObject(visibility);
        style = (IStyle) in.subNode("style").getObject();
        style.addChangeListener(this);
        // save omits the model restriction when it is the factory default, so a missing node falls
        // back to a fresh default instance here.
        modelRestriction = (IModelRestriction) in.subNode("model-restriction").getObject(ModelRestrictionFactory.getInstance().createDefaultInstance());
        modelRestriction.addChangeListener(this);
        // setGlue attaches the loaded glue to this object and fires a hierarchy change; no earlier
        // glue exists yet, so nothing is detached.
        setGlue((IGlue) in.subNode("glue").getObject());
        // Expressions are only loaded here; they get their scripting context and are attached when
        // attach is called.
        expressions.load(in.subNode("expressions"));
        eventSupport.load(in.subNode("listeners"));

        // Marks the loaded object for recalculation on its first read and fires a state change.
        invalidate();
    }

    /**
     * Sets owner before attaching the expressions and reading the dependency tracker, because
     * Expressions.attach asks the owning frame for its scripting context and getDependencyTracker
     * goes through the owner. Each glue parent's tracker is then added to this object's tracker as
     * a CHILD link. A second call without detach throws.
     */
    public void attach(IFrame owner) {
        if (!attached) {
            attached = true;
            this.owner = owner;
            glue.attach(this);
            expressions.attach(this);
            controller.attach();
            IDependencyTracker dt = getDependencyTracker();
            for (Object par : glue.getParents()) {
                dt.addChild(DependencyType.CHILD, ((ICanvasObject) par).getDependencyTracker());
            }
        } else {
            throw new IllegalStateException("Already attached to " + getOwner());
        }
    }

    /**
     * Undoes attach in reverse order and clears owner last; getDependencyTracker then throws
     * NullPointerException until the next attach.
     */
    public void detach() {
        if (attached) {
            attached = false;
            controller.detach();
            expressions.detach();
            glue.detach();
            owner = null;
            return;
        }

        throw new IllegalStateException("Already detached");
    }

    public IFrame getOwner() {
        return owner;
    }

    public final String getName() {
        return name;
    }

    /**
     * Getters like this one call validate first so that any pending recalculation runs before the
     * value is read.
     */
    public String getComment() {
        validate();
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        invalidate();
    }

    public String getTooltip() {
        validate();
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
        invalidate();
    }

    public boolean isShowDefaultTooltip() {
        validate();
        return showDefaultTooltip;
    }

    public void setShowDefaultTooltip(boolean showDefaultTooltip) {
        this.showDefaultTooltip = showDefaultTooltip;
        invalidate();
    }

    public final String getTypeID() {
        return typeID;
    }

    public final String getUid() {
        return uid;
    }

    /**
     * fireUidChanging runs before any field changes, so if it throws PropertyVetoException the uid
     * stays as it was. After the change a uid-change event and then a general state-change event
     * are fired; an equal uid does nothing.
     */
    public final void setUid(String uid) throws PropertyVetoException {
        assert uid != null : "uid can't be null";
        if (!this.uid.equals(uid)) {
            changeListeners.fireUidChanging(this, this.uid, uid);
            String oldUid = this.uid;
            this.uid = uid;
            invalidate(oldUid, uid);
            invalidate();
        }
    }

    public int getZOrder() {
        return zOrder;
    }

    public final void setZOrder(int zOrder) {
        this.zOrder = zOrder;
        invalidate();
    }

    public final IGlue getGlue() {
        return glue;
    }

    /**
     * Detaches the previous glue before attaching the new one, then fires a hierarchy change
     * because the set of glue parents may differ.
     */
    public final void setGlue(IGlue glue) {
        assert glue != null : "Glue can't be null!";
        if (this.glue != null) {
            this.glue.detach();
        }
        this.glue = glue;
        this.glue.attach(this);
        invalidateHierarchy();
    }

    /**
     * Only PARENT yields dependencies; any other type gets the immutable empty list.
     */
    public Collection getParents(DependencyType type) {
        if (DependencyType.PARENT == type) {
            return getDependenciesForChainParents();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Collects the trackers of the glue parents and then of each expression's parents, in that
     * order and keeping duplicates. The size is summed first to presize the list: two glue parents
     * and one expression with one parent give three trackers.
     */
    private Collection getDependenciesForChainParents() {
        IteratorChain ic = new IteratorChain();
        int size = 0;

        List aprnts = glue.getParents();
        ic.addIterator(aprnts.iterator());
        size += aprnts.size();

        for (IPropertyExpression nxt : (List<IPropertyExpression>) expressions.getExpressions()) {
            aprnts = nxt.getParents();
            ic.addIterator(aprnts.iterator());
            size += aprnts.size();
        }

        List dep = new ArrayList(size);
        while (ic.hasNext()) {
            ICanvasObject parent = (ICanvasObject) ic.next();
            IDependencyTracker ipar = parent.getDependencyTracker();
            dep.add(ipar);
        }

        return dep;
    }

    /**
     * Requires the object to be attached, since the tracker is looked up through the owning frame.
     */
    public IDependencyTracker getDependencyTracker() {
        return owner.getDependencyTrackerForObject(this);
    }

    public void hierarchyInvalidated(DependencyType dt) {
        // Для наследников
    }

    /**
     * True when either the glue or any expression reports a dependency on obj.
     */
    public boolean isDepends(ICanvasObject obj) {
        return glue.isDepends(obj) || expressions.isDepends(obj);
    }

    public List getParents() {
        return parentsList;
    }

    public Class getParentType(int parentNo) {
        return parentsList.getParentType(parentNo);
    }

    /**
     * With expressions present, both substitutions run before the results are combined, so a
     * short-circuit cannot skip the expressions when the glue already matched. Returns true if
     * either one replaced the parent.
     */
    public boolean substitute(ICanvasObject oldparent, ICanvasObject newparent) {
        if (expressions.isEmpty()) {    //быстрый вариант
            return glue.substitute(oldparent, newparent);
        }

        boolean subsRet1 = glue.substitute(oldparent, newparent);
        boolean subsRet2 = expressions.substitute(oldparent, newparent);
        return subsRet1 || subsRet2;
    }

    /**
     * Movability depends only on the glue's type, so replacing the glue through setGlue can change
     * the answer.
     */
    public boolean isDirectlyMovable() {
        return (glue instanceof IMovableGlue);
    }

    public Vector2D transferMovement(ICanvasObject realchild, Vector2D d) {
        return glue.transferMovement(realchild, d);
    }

    /**
     * Only a glue implementing IMovableGlue can be moved; the returned vector comes from that
     * glue's move.
     */
    public Vector2D move(Vector2D d) {
        if (isDirectlyMovable()) {
            return ((IMovableGlue) glue).move(d);
        } else {
            throw new IllegalStateException("Object is not DirectlyMovable");
        }
    }

    public final void setVisibility(Visibility visibility) {
        this.visibility = visibility;
        invalidate();
    }

    public Visibility getVisibility() {
        return visibility;
    }

    /**
     * Runs any pending recalculation first, so the result reflects recalculate's parent checks.
     */
    public final boolean isValid() {
        validate();
        return valid;
    }

    /**
     * Clears valid without setting needRevalidate, so the flag stays false until some invalidate
     * leads to the next recalculate.
     */
    public final void markInvalid() {
        valid = false;
    }

    public final IStyle getStyle() {
        return style;
    }

    /**
     * Moves this listener from the old style to the new one; passing the same instance, compared
     * by identity, changes nothing.
     */
    public final void setStyle(IStyle s) {
        assert s != null : "Style can't be null";
        if (style != s) {
            style.removeChangeListener(this);
            style = s;
            style.addChangeListener(this);
            invalidate();
        }
    }

    public IModelRestriction getModelRestriction() {
        validate();
        return modelRestriction;
    }

    /**
     * Uses the same listener hand-over as setStyle, here for the model restriction.
     */
    public final void setModelRestriction(IModelRestriction mr) {
        assert mr != null : "ModelRestriction can't be null";
        if (modelRestriction != mr) {
            modelRestriction.removeChangeListener(this);
            modelRestriction = mr;
            modelRestriction.addChangeListener(this);
            invalidate();
        }
    }

    public IExpressions getExpressions() {
        return expressions;
    }

    public String toString() {
        if (uid != null) {
            return uid + " (" + SketchpadResources.getString(name) + ")";
        } else {
            return name;
        }
    }

    public final ICanvasObjectFactory getFactory() {
        return factory;
    }

    public final SheetController getController() {
        return controller;
    }

    public final void addStateChangeListener(IObjectStateListener l) {
        changeListeners.add(l);
    }

    public final void removeStateChangeListener(IObjectStateListener l) {
        changeListeners.remove(l);
    }

    /**
     * Fires uid change, a more detailed form of a state change.
     *
     * @param oldUid old uid
     * @param newUid new uid
     */
    private void fireUidChange(String oldUid, String newUid) {
        changeListeners.fireUidChange(this, oldUid, newUid);
        eventSupport.dispatchMutationEvent(this);
    }

    /**
     * Fires state of the object is changed. No concrete change specified
     */
    private void fireStateChange() {
        changeListeners.fireStateChange(this);
        eventSupport.dispatchMutationEvent(this);
    }

    /**
     * Fires hierarchy change of the object.
     */
    private void fireHierarchyChange() {
        changeListeners.fireHierarchyChange(this);
        eventSupport.dispatchMutationEvent(this);
    }


    protected final boolean isNeedRevalidate() {
        return needRevalidate;
    }

    protected final boolean isValidateInProgress() {
        return validateInProgress;
    }

    /**
     * All three invalidate variants are ignored while validate is running; otherwise they mark
     * revalidation and fire their event, and they differ only in the kind of event.
     */
    public final void invalidate() {
        if (!isValidateInProgress()) {
            needRevalidate = true;
            fireStateChange();
        }
    }

    /**
     * Fires a uid-change event instead of a plain state change; setUid calls it before
     * invalidate(), so listeners receive both.
     */
    public final void invalidate(String oldUid, String newUid) {
        if (!isValidateInProgress()) {
            needRevalidate = true;
            fireUidChange(oldUid, newUid);
        }
    }

    public final void invalidateHierarchy() {
        if (!isValidateInProgress()) {
            needRevalidate = true;
            fireHierarchyChange();
        }
    }

    /**
     * Rewires tracker links both ways: this object's CHILD link moves from the old parent's
     * tracker to the new one, and the PARENT link pointing back to this object moves from the old
     * parent to the new. This object must be attached for its own tracker to resolve.
     */
    public void parentReplaced(ICanvasObject oldp, ICanvasObject newp) {
        IDependencyTracker oldpd = oldp.getDependencyTracker();
        IDependencyTracker newpd = newp.getDependencyTracker();
        IDependencyTracker selfdt = getDependencyTracker();
        selfdt.removeChild(DependencyType.CHILD, oldpd);
        selfdt.addChild(DependencyType.CHILD, newpd);
        oldpd.removeChild(DependencyType.PARENT, selfdt);
        newpd.addChild(DependencyType.PARENT, selfdt);

        invalidateHierarchy();
    }

    /**
     * Called by the style and model restriction that this object listens to.
     */
    public void stateChanged(ChangeEvent ce) {
        invalidate();
    }

    /**
     * Runs recalculate only when a change is pending and no validation is already running. The
     * finally block resets validateInProgress even if recalculate throws, and then needRevalidate
     * stays true, so the next read tries again.
     */
    protected final void validate() {
        if (isNeedRevalidate() && !isValidateInProgress()) {
            try {
                validateInProgress = true;
                recalculate();
                needRevalidate = false;
            } finally {
                validateInProgress = false;
            }
        }

    }

    /**
     * Checks that the parents of the glue and of the expressions are valid and, if they are,
     * validates the expressions and the glue. Otherwise the object is marked not valid.
     */
    protected void recalculate() {

        assert (glue != null) : "Glue can't be null in recalculate";

        // The glue's parents are checked first; if they fail, the method returns at once with
        // valid false and nothing validated.
        valid = glue.isParentsValid();
        if (!valid) {
            return;
        }

        // Expressions are validated before the glue, and only when all of their parents are valid.
        if (!expressions.isEmpty()) {
            valid = expressions.isParentsValid();
            if (!valid) {
                return;
            }
            expressions.validate();
        }

        glue.validate();
    }

    /**
     * Writes the same keys that the persistence constructor reads; the model restriction is
     * skipped when it equals the factory default.
     */
    public void save(StorageWriteNode output) throws StorageException {
        output.subNode("uid").put(uid);
        output.subNode("z-order").put(zOrder);
        output.subNode("visibility").put(visibility);
        output.subNode("style").put(style);
        if (!ModelRestrictionFactory.getInstance().isDefault(modelRestriction)) {
            output.subNode("model-restriction").put(modelRestriction);
        }
        output.subNode("glue").put(glue);
        output.subNode("tooltip").put(tooltip);
        output.subNode("show-default-tooltip").put(showDefaultTooltip);
        output.subNode("comment").put(comment);
        expressions.save(output.subNode("expressions"));
        eventSupport.save(output.subNode("listeners"));
    }

    protected void finalize() {
    }

    public final EventSupport getEventTarget() {
        return eventSupport;
    }

    /**
     * Default implementation of IExpressions.
     */
    final static class Expressions implements IExpressions {

        /**
         * Kept in insertion order; add refuses duplicates, but load appends without that check.
         */
        private final List expressions; // IPropertyExpression
        final AbstractCanvasObject owner;
        /**
         * Set by attach and null until then, so expressions created by autocreate or setExpression
         * before any attach receive a null context.
         */
        private ScriptingContext context;

        Expressions(AbstractCanvasObject owner) {
            this.owner = owner;
            expressions = new ArrayList(2);
        }

        private void setContext(ScriptingContext context) {
            this.context = context;
        }

        // IExpressions implementation
        public void add(IPropertyExpression e) {
            // Attaches the expression to the owning object before storing it and fires a hierarchy
            // change; an expression already present by equals is ignored.
            if (!expressions.contains(e)) {
                e.attach(owner);
                expressions.add(e);
                owner.invalidateHierarchy();
            }
        }

        /**
         * Throws for an expression not in the list; otherwise it detaches it, drops it and fires a
         * hierarchy change.
         */
        public void remove(IPropertyExpression e) {
            if (!expressions.contains(e)) {
                throw new IllegalArgumentException("Can't remove expression not in list");
            }

            e.detach();
            expressions.remove(e);
            owner.invalidateHierarchy();
        }

        public List getExpressions() {
            return Collections.unmodifiableList(expressions);
        }

        /**
         * Normalizes the name by turning each "->" into "." and trimming, so " a->b " matches a
         * property named "a.b"; returns null when nothing matches.
         */
        public String getExpression(String name) {
            String prop = name.replaceAll("->", ".").trim();
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expr = (IPropertyExpression) iterator.next();
                if (prop.equals(expr.getPropertyName())) {
                    return expr.getExpression();
                }
            }
            return null;
        }

        /**
         * Matches the name exactly, without the "->" normalization; with autocreate a new
         * expression for that name is added and its expression returned.
         */
        public String getExpression(String name, boolean autocreate) {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expr = (IPropertyExpression) iterator.next();
                if (name.equals(expr.getPropertyName())) {
                    return expr.getExpression();
                }
            }
            if (autocreate) {
                IPropertyExpression expr = new PropertyExpression(context, name);
                add(expr);
                return expr.getExpression();
            }
            return null;
        }

        /**
         * A null or empty expression removes the matching entry, or does nothing if there is none;
         * otherwise it updates the match or adds a new one. The return after remove is needed
         * because the list changed outside the running iterator, which must not be used after
         * that.
         */
        public void setExpression(String name, String expression) {
            String prop = name.replaceAll("->", ".").trim();
            boolean clear = expression == null || expression.length() <= 0;
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expr = (IPropertyExpression) iterator.next();
                if (prop.equals(expr.getPropertyName())) {
                    if (clear) {
                        remove(expr);
                    } else {
                        expr.setExpression(expression);
                    }
                    return;
                }
            }
            if (!clear) {
                add(new PropertyExpression(context, prop, expression));
            }
        }

        /**
         * Removes only the first entry with that exact name; remove changes the list, so the loop
         * stops right afterwards.
         */
        public void clear(String name) {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expr = (IPropertyExpression) iterator.next();
                if (name.equals(expr.getPropertyName())) {
                    remove(expr);
                    return;
                }
            }
        }

        /**
         * Uses the iterator's own remove so elements can be dropped while iterating; the hierarchy
         * change fires once at the end, even if the list was already empty.
         */
        public void clear() {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expr = (IPropertyExpression) iterator.next();
                expr.detach();
                iterator.remove();
            }
            owner.invalidateHierarchy();
        }

        /**
         * Takes the scripting context from the owner's frame when it has one, otherwise from the
         * object itself if it provides one, and throws if neither applies; every expression is
         * then attached.
         */
        public void attach(ICanvasObject owner) {
            ScriptingContext context;
            if (owner.getOwner() != null) {
                context = owner.getOwner().getScriptingContext();
            } else if (owner instanceof HasScriptingContext) {
                context = ((HasScriptingContext)owner).getScriptingContext();
            } else {
                throw new IllegalStateException("Can't find scriptingContext:" + owner);
            }
            setContext(context);
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                expression.attach(owner);
            }
        }

        public void detach() {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                expression.detach();
            }
        }

        final boolean isEmpty() {
            return expressions.isEmpty();
        }

        final boolean isDepends(ICanvasObject o) {
            if (expressions.isEmpty()) {
                return false;
            }

            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                if (expression.isDepends(o)) return true;
            }

            return false;
        }

        final boolean isParentsValid() {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                if (!expression.isParentsValid()) return false;
            }

            return true;
        }

        /**
         * Every expression is asked to substitute; placing the call before || keeps later
         * expressions from being skipped once ret is true.
         */
        final boolean substitute(ICanvasObject oldparent, ICanvasObject newparent) {
            boolean ret = false;
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                ret = expression.substitute(oldparent, newparent) || ret;
            }
            return ret;
        }

        final void validate() {
            for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                expression.validate();
            }
        }

        final Iterator iterator() {
            return expressions.iterator();
        }

        /**
         * Treats the expressions' parent lists as one run: for lists of sizes 2 and 3, index 3
         * passes the first list, becomes 1 and resolves in the second. An index past the total
         * throws.
         */
        final Class getParentType(int aparentNo) {
            int tsize = expressions.size();
            for (int i = 0; i < tsize; i++) {
                IPropertyExpression expression = (IPropertyExpression) expressions.get(i);
                List aprnts = expression.getParents();
                if (aparentNo < aprnts.size()) {
                    return expression.getParentType(aparentNo);
                }
                aparentNo -= aprnts.size();
            }
            throw new IllegalArgumentException("Too big index :" + aparentNo + " then size = " + tsize);
        }

        final boolean containsParent(ICanvasObject comobj) {
            int tsize = expressions.size();
            for (int i = 0; i < tsize; i++) {
                IPropertyExpression pe = (IPropertyExpression) expressions.get(i);
                if (pe.getParents().contains(comobj)) {
                    return true;
                }
            }
            return false;
        }

        final void save(StorageWriteNode node) throws StorageException {
            node.put(expressions);
        }

        /**
         * Adds loaded expressions without attaching them or checking for duplicates, and fires a
         * hierarchy change once per element; a missing node gives the empty list.
         */
        final void load(StorageReadNode input) {
            Collection temp = (Collection) input.getObject(Collections.EMPTY_LIST);
            for (Object o : temp) {
                expressions.add((IPropertyExpression) o);
                owner.invalidateHierarchy();
            }
        }
    }

    /**
     * A read-only flattened list: glue parents come first, then each expression's parents in
     * order. With two glue parents and expressions that have 1 and 2 parents, indices 0-1 are glue
     * parents, 2 belongs to the first expression and 3-4 to the second. Mutators inherited from
     * AbstractList throw UnsupportedOperationException.
     */
    final static class ParentsList extends AbstractList {
        final AbstractCanvasObject owner;

        ParentsList(AbstractCanvasObject owner) {
            this.owner = owner;
        }

        public Class getParentType(int index) {
            if (index < owner.glue.getParents().size()) {
                return owner.glue.getParentType(index);
            }
            index -= owner.glue.getParents().size();
            return owner.expressions.getParentType(index);
        }

        /**
         * Tracing get(4) in that example: subtracting 2 glue parents gives 2, subtracting the
         * first expression's 1 gives 1, which is the second parent of the second expression.
         */
        public ICanvasObject get(int index) {
            if (index < owner.glue.getParents().size()) {
                return (ICanvasObject) owner.glue.getParents().get(index);
            }
            index -= owner.glue.getParents().size();
            for (Iterator iterator = owner.expressions.iterator(); iterator.hasNext();) {
                IPropertyExpression expression = (IPropertyExpression) iterator.next();
                List aprnts = expression.getParents();
                if (index < aprnts.size()) {
                    return (ICanvasObject) aprnts.get(index);
                }
                index -= aprnts.size();
            }
            throw new ArrayIndexOutOfBoundsException("Too big index :" + index + " then size = " + size());
        }

        /**
         * Recomputed on each call from the current glue and expressions.
         */
        public int size() {
            int size = owner.glue.getParents().size();
            if (!owner.expressions.isEmpty()) {
                for (Iterator iterator = owner.expressions.iterator(); iterator.hasNext();) {
                    IPropertyExpression expression = (IPropertyExpression) iterator.next();
                    size += expression.getParents().size();
                }
            }
            return size;
        }

        /**
         * Without expressions the glue's own iterator is returned directly; otherwise an
         * IteratorChain walks the glue parents and then each expression's parents.
         */
        public Iterator iterator() {
            if (!owner.expressions.isEmpty()) {
                IteratorChain ic = new IteratorChain();
                ic.addIterator(owner.glue.getParents().iterator());
                for (Iterator iterator = owner.expressions.iterator(); iterator.hasNext();) {
                    IPropertyExpression expression = (IPropertyExpression) iterator.next();
                    ic.addIterator(expression.getParents().iterator());
                }
                return ic;
            } else {
                return owner.glue.getParents().iterator();
            }
        }

        /**
         * Checks the glue parents first, then the expressions' parents; as an overload taking
         * ICanvasObject it is chosen only when the argument's static type is ICanvasObject.
         */
        public boolean contains(ICanvasObject comobj) {
            if (owner.glue.getParents().contains(comobj)) {
                return true;
            } else {
                if (!owner.expressions.isEmpty()) {
                    if (owner.expressions.containsParent(comobj)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

}
