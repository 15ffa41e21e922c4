/*
 * Canvas text object that keeps an aggregated rich-text renderer in step with its origin, its
 * style and the objects its text names. Changes are recorded by invalidate(UpdateType), which
 * merges a pending level into updateType and asks for presentation invalidation. recalculate then
 * runs the renderer steps that level calls for (restyle, reparse, refit), and after that it always
 * recomputes the border and resyncs parents. The names resolver collects every object resolved
 * from the text, and syncParents turns that collection into dependency links and state listeners.
 * attach must run before recalculate, because it creates the resolver and registers the space
 * listener that detach later removes.
 */
package rus.sketchpad.model.impl.decorative.components;

import gnu.trove.THashMap;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import app.canvas.factory.BaseCanvasObject;
import app.colors.HtmlText;
import app.colors.TexText;
import app.view.FormulaView;
import app.view.FormulaView2;
import app.view.GuardedResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Text (plain, HTML or TeX) placed on the canvas: its position, formatting and
 * the objects referenced from it.<br>
 * Parsing and displaying of the text is performed by the aggregated
 * {@link richtext.TextComponent}, so this object keeps it in sync with its own state.
 */
public abstract class TextComponent extends BaseCanvasObject implements PropertyChangeListener,
    IComponentObject, IObjectStateListener, SpaceListener {

  private static final Log log = LogFactory.getLog(TextComponent.class);

  public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

  protected Vector2D origin;

  /**
   * Border helper. This field is never null.
   */
  private ComponentBorder border = new DefaultBorder();

  protected ParentsNamesResolver namesResolver;

  protected ObjectFormatter formatter = ObjectFormatters.DEFAULT;

  /**
   * Pending work level. A lower constant includes all later steps: REPARSE runs applyStyle,
   * reparse and fitSize; LAYOUT_SIZE only refreshes formula views and refits; NONE skips the
   * renderer steps entirely.
   */
  private transient UpdateType updateType = UpdateType.REPARSE;

  private SizeProvider sizeable;

  /**
   * Objects currently linked as dependencies and listened to; this list is rebuilt from the
   * resolver only while parentsDirty is set.
   */
  private final List parents = new ArrayList();
  private boolean parentsDirty = true;

  private final richtext.TextComponent textRenderer;

  protected TextComponent(ICanvasObjectFactory kind, String uid, String origin, String name,
                   Vector2D position, ComponentStyle style, CanvasView view,
                   richtext.TextComponent textRenderer
  ) {
    super(kind, uid, origin, name, style, view);
    this.origin = position;
    this.textRenderer = textRenderer;
  }

  protected TextComponent(ICanvasObjectFactory factory, String uid, String name,
                          StorageReadNode node, richtext.TextComponent textRenderer
  ) throws StorageException {
    super(factory, uid, name, node);
    this.origin = (Vector2D) node.getChild("vector").getObject();
    this.textRenderer = textRenderer;
  }

  public void shiftLocation(Vector2D delta) {
    // Goes through setOrigin so that moving also invalidates the presentation.
    setOrigin(origin.translate(delta));
  }

  public ComponentBorder getComponentBorder() {
    // Validating first makes the border reflect the current origin, size and screen transform.
    validate();
    return border;
  }

  @Override
  public void attach(IFrame owner) {
    super.attach(owner);
    owner.addSpaceListener(this);
    // Attaching again forces a full reparse and relinking, and the resolver is bound to the new
    // owner's sheet.
    updateType = UpdateType.REPARSE;
    parentsDirty = true;
    namesResolver = new ParentsNamesResolver(getOwner().getSheet());
  }

  @Override
  public void detach() {
    // With the resolver emptied and the flag forced, syncParents unlinks every current parent and
    // then links none.
    namesResolver.clear();
    parentsDirty = true;
    syncParents();
    parents.clear();
    namesResolver = null;
    getOwner().removeSpaceListener(this);
    super.detach();
  }

  /**
   * Overrides behavior defined in the base class to perform actions on changes
   * in object presentation.
   */
  @Override
  public void hierarchyInvalidated(DependencyType type, DependencyTracker resource, Object event) {
    super.hierarchyInvalidated(type, resource, event);
    // Restyle and refit. Merging STYLE and then LAYOUT_SIZE keeps STYLE, or any lower level
    // already pending, and that level already includes the fit.
    if (DependencyType.PRESENTATION == type) {
      invalidate(UpdateType.STYLE);
      invalidate(UpdateType.LAYOUT_SIZE);
    }
  }

  /**
   * Validates the object and returns its content.
   */
  public final RichText getText() {
    // buildText runs afresh on every call, after validation.
    validate();
    return buildText();
  }

  public NamesResolver getNamesResolver() {
    return namesResolver;
  }

  public ObjectFormatter getObjectFormatter() {
    return formatter;
  }

  public void setObjectFormatter(ObjectFormatter formatter) {
    this.formatter = formatter;
  }

  public richtext.TextComponent getTextRenderer() {
    validate();
    return textRenderer;
  }

  abstract protected RichText buildText();

  public Vector2D getOrigin() {
    validate();
    return origin;
  }

  public void setOrigin(Vector2D origin) {
    this.origin = origin;
    // Only the presentation is invalidated; updateType stays as it is, so a pure move redoes the
    // border without touching the renderer.
    invalidate(InvalidationFlags.PRESENTATION);
  }

  /**
   * Updates the {@link #textRenderer} state (if necessary), then the border and
   * the set of objects referenced from the text.
   */
  @Override
  public void recalculate(InvalidationFlags flags) {
    super.recalculate(flags);
    // The renderer is updated only if the base recalculation left the object valid; in both cases
    // updateType is reset to NONE afterwards.
    if (isValid()) {
      JComponent canvasComponent = textRenderer.getComponent();
      textRenderer.setNamesResolver(new GuardedResolver(namesResolver, getUid()));
      textRenderer.setObjectFormatter(formatter);
      textRenderer.setContext(this);

      // The workbook source supplies the base URL for relative resources in applyStyle.
      ResourceStore loader = getOwner().getSheet().getWorkbook().getSource();

      // Every level except NONE passes this test.
      if (UpdateType.NONE != updateType && updateType.precedes(UpdateType.INVALIDATE)) {
        ComponentStyle style = (ComponentStyle) getStyle();

        if (updateType.precedes(UpdateType.STYLE)) {
          applyStyle(textRenderer, style, loader);
        }

        // Without a reparse, the formula views in the existing view tree are only marked dirty so
        // they redraw with current values.
        if (updateType.precedes(UpdateType.REPARSE)) {
          reparse(textRenderer, style);
        } else {
          refreshComponentViews(canvasComponent);
        }

        if (updateType.precedes(UpdateType.LAYOUT_SIZE)) {
          fitSize(textRenderer);
        }
      }

      // Runs on every valid pass, whatever the update level, so screen moves and transforms reach
      // the border.
      updateBorder();
      syncParents();
    }

    updateType = UpdateType.NONE;
  }

  protected void applyStyle(richtext.TextComponent textRenderer, ComponentStyle style, ResourceStore loader) {
    textRenderer.setFont(style.getFont());
    textRenderer.setForeground(style.getColor());
    textRenderer.setBackground(style.getBackgroundColor());
    textRenderer.setOpaque(style.isOpaqueBackground());
    textRenderer.setBorder(style.getBorder());
    textRenderer.setMargin(style.getMargin());
    // With no source, the renderer's base URL is left unchanged.
    if (loader != null) {
      textRenderer.setBaseURL(loader.toURL());
    }
  }

  private void reparse(richtext.TextComponent textRenderer, ComponentStyle style) {
    // Emptying the resolver leaves it holding only the objects resolved for the new text;
    // parentsDirty makes the later syncParents relink to exactly those.
    namesResolver.clear();
    parentsDirty = true;

    updateText();
  }

  protected void updateText() {
    textRenderer.setText(buildText());
  }

  /**
   * HTML mode wraps the text before creating it. TeX text that contains tags is converted from
   * HTML, and that path returns the conversion directly. Any other mode creates the text
   * unchanged.
   */
  public static RichText wrapTextIfNessesary(TextMode mode, String text) {
    if (mode == TextMode.HTML) {
      text = HtmlText.wrapAsHtml(text);
    } else if (mode == TextMode.TEX && HtmlText.containsTag(text)) {
      return TexText.convertToTex(new HtmlText(text), null, null);
    }
    return RichText.create(mode, text);
  }

  /**
   * Adjust style's bounds to the updated rendered bounds.
   */
  public void adjustSize() {
    // The renderer's unconstrained preferred size is compared with its preferred size at the
    // current style width. Only when both are non-empty do the renderer and the style bounds take
    // one of them: the unconstrained size unless usesPreferredSize is overridden to return false.
    int width = ((ComponentStyle) getStyle()).getBounds().width;
    Dimension storedSize = textRenderer.getPreferredSize();
    Dimension freshSize = textRenderer.getPreferredSize(width);
    if (storedSize.width > 0 && storedSize.height > 0
        && freshSize.width > 0 && freshSize.height > 0) {
      Dimension newSize = usesPreferredSize() ? storedSize : freshSize;
      textRenderer.setSize(newSize);
      ((ComponentStyle) getStyle()).setBounds(newSize);
    }
  }

  protected void fitSize(richtext.TextComponent textRenderer) {
    Dimension contentDim = textRenderer.getPreferredSize();
    // An empty preferred size marks the object invalid instead of resizing it. Fixed-size styles
    // force the renderer to the style bounds. Otherwise the height is refit at the style width:
    // with width 200 and a height of 48 at that width, an override returning false gives 200x48,
    // while the default keeps the unconstrained size.
    if (contentDim.width <= 0 || contentDim.height <= 0) {
      markInvalid();
    } else if (!((ComponentStyle) getStyle()).isResizeByContent()) {
      textRenderer.setSize(((ComponentStyle) getStyle()).getBounds());
    } else {
      int width = ((ComponentStyle) getStyle()).getBounds().width;
      Dimension preferredSize = textRenderer.getPreferredSize(width);
      if (preferredSize.width <= 0 || preferredSize.height <= 0) {
        markInvalid();
      } else {
        Dimension newSize = usesPreferredSize() ? contentDim : new Dimension(width, preferredSize.height);
        textRenderer.setSize(newSize);
        ((ComponentStyle) getStyle()).setBounds(newSize);
      }
    }
  }

  /**
   * Subclasses override this to keep the style width and refit only the height.
   */
  protected boolean usesPreferredSize() {
    return true;
  }

  @Deprecated
  private void refreshComponentViews(JComponent content) {
    if (content instanceof JTextComponent) {
      JTextComponent textContent = (JTextComponent) content;
      // Text components expose their root view through the UI delegate.
      View rootView = textContent.getUI().getRootView(textContent);
      refreshViews(rootView);
    } else {
      // Other components are searched for the view Swing's HTML rendering stores under the "html"
      // client property; without one, nothing is refreshed.
      View view = (View) content.getClientProperty("html");
      if (view != null) {
        refreshViews(view);
      }
    }
  }

  /**
   * Marks the formula views among the children of the given view as dirty and
   * descends into all other child views.
   */
  @Deprecated
  private void refreshViews(View view) {
    // Recursion descends only into views that are not formula views, so views nested inside a
    // formula view are not visited.
    for (int i = 0, viewCount = view.getViewCount(); i < viewCount; i++) {
      View childView = view.getView(i);
      if (childView instanceof FormulaView) {
        ((FormulaView) childView).markContentDirty();
      } else if (childView instanceof FormulaView2){
        ((FormulaView2) childView).reserved();
      } else {
        refreshViews(childView);
      }
    }
  }

  private void syncParents() {
    // Every previous parent is unlinked in both trackers and no longer listened to. Then each key
    // of the resolver's map is linked the same way: this tracker gets a CHILD dependency on the
    // parent's, and the parent's gets a PARENT dependency on this.
    if (parentsDirty) {
      DependencyTracker tracker = getDependencyTracker();
      for (Iterator it = parents.iterator(); it.hasNext();) {
        ICanvasObject parent = (ICanvasObject) it.next();
        DependencyTracker pTracker = parent.getDependencyTracker();
        tracker.removeDependency(DependencyType.CHILD, pTracker);
        pTracker.removeDependency(DependencyType.PARENT, tracker);
        parent.removeStateChangeListener(this);
      }
      parents.clear();
      parents.addAll(namesResolver.getParentsNames().keySet());
      for (Iterator it = parents.iterator(); it.hasNext();) {
        ICanvasObject parent = (ICanvasObject) it.next();
        DependencyTracker pTracker = parent.getDependencyTracker();
        tracker.addDependency(DependencyType.CHILD, pTracker);
        pTracker.addDependency(DependencyType.PARENT, tracker);
        parent.addStateChangeListener(this);
      }
      parentsDirty = false;
    }
  }

  public void setStyle(ComponentStyle style) {
    // The identity check avoids registering twice on the same style. The old style loses this
    // listener, so only the current style notifies this object.
    if (getStyle() != style) {
      if (getStyle() != null) {
        ((ComponentStyle) getStyle()).removePropertyChangeListener(this);
      }
      super.setStyle(style);
      ((ComponentStyle) getStyle()).addPropertyChangeListener(this);
      invalidate(UpdateType.STYLE);
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    String propertyName = event.getPropertyName();
    // Colour, background, opacity, font and text-mode changes force a full reparse; any other
    // property only restyles and refits.
    boolean isTextAppearanceProperty = "color".equals(propertyName)
        || "backgroundColor".equals(propertyName)
        || "opaqueBackground".equals(propertyName)
        || "font".equals(propertyName)
        || "textMode".equals(propertyName);
    if (isTextAppearanceProperty) {
      invalidate(UpdateType.REPARSE);
    } else {
      invalidate(UpdateType.STYLE);
    }
  }

  @Override
  public void save(StorageWriteNode node) throws StorageException {
    super.save(node);
    StorageWriteNode posNode = node.createChild("vector");
    posNode.put(origin);
  }

  public final void invalidate(UpdateType type) {
    // A null pending level is replaced outright. Otherwise merge keeps the lower constant, so the
    // more thorough update wins: pending LAYOUT_SIZE plus a requested STYLE gives STYLE.
    if (updateType != null) {
      updateType = updateType.merge(type);
    } else {
      updateType = type;
    }

    // During validation only the level is recorded, and no presentation invalidation is requested.
    if (!isValidating()) {
      invalidate(InvalidationFlags.PRESENTATION);
    }
  }

  /**
   * Recalculates the border from the renderer's size source while the object
   * is attached.
   */
  private void updateBorder() {
    // The border is always invalidated first and stays that way unless the renderer supplies a
    // size source and the object is attached.
    border.invalidate();
    sizeable = textRenderer.getSizeable();
    if (sizeable != null && attached) {
      // The origin is in model space, so it is converted to screen coordinates for the border.
      border.calculate(sizeable, getOwner().getSpace().toScreen(origin));
    }
  }

  //
  // SpaceListener implementation
  //
  public void spaceMoved() {
    // The base invalidate leaves updateType as it is; with nothing else pending, the next
    // recalculate skips the renderer steps and redoes the border at the new screen position.
    invalidate();
  }

  public void spaceResized() {
  }

  public void transformationChanged() {
    invalidate();
  }

  //
  // IObjectStateListener implementation
  //
  public void objectUidChanged(ICanvasObject object, String propertyName, String uid) {
    // A renamed referenced object triggers a restyle and refit without a reparse.
    invalidate(UpdateType.STYLE);
  }

  public void objectUidChanging(ICanvasObject object, String propertyName, String suggestedUid)
      throws PropertyVetoException {
  }

  public void hierarchyChanged(ICanvasObject object, ICanvasObject o1, ICanvasObject o2) {

  }

  public void hierarchyChanged(ICanvasObject object) {

  }

  /**
   * A referenced object changed: its text (a value) may have another size, so the text is refit.
   */
  public void objectChanged(ICanvasObject iCanvasObject, InvalidationFlags flags) {
    invalidate(UpdateType.LAYOUT_SIZE);
  }

  @Override
  public void visitParents(IHierarchyVisitor visitor) {
    super.visitParents(visitor);
    // Base parents are visited first, then each object referenced from the text.
    if (parents.isEmpty()) {
      return;
    }
    for (Iterator it = parents.iterator(); it.hasNext();) {
      visitor.visit((ICanvasObject) it.next());
    }
  }

  @Override
  public List getParents(boolean forceUpdate) {
    // Text parents are appended after the base parents, so their indices start at the base count,
    // which getParentType and setParent rely on: with 2 base parents and 3 text parents, the text
    // parents sit at indices 2 to 4.
    List original = super.getParents(forceUpdate);
    // This object always depends on standard parents set.
    if (forceUpdate) {
      return original;
    } else {
      if (parents.isEmpty()) {
        return original;
      }
      if (original.isEmpty()) {
        // A read-only view backed by the parents list, so it changes whenever syncParents rebuilds
        // that list.
        return Collections.unmodifiableList(parents);
      }
      List list = new ArrayList();
      list.addAll(original);
      list.addAll(parents);
      return list;
    }
  }

  @Override
  public Class getParentType(int index) {
    if (parents.isEmpty()) {
      return super.getParentType(index);
    }
    int basicCount = super.getParents(false).size();
    if (index < basicCount) {
      return super.getParentType(index);
    } else if (index >= basicCount
        && index < basicCount + parents.size()) {
      return ICanvasObject.class;
    } else {
      throw new IndexOutOfBoundsException("Only " + (basicCount + parents.size())
          + " elements are here, but " + index + " queried");
    }
  }

  /**
   * Substitutes a parent of the basic set in the base class. If the given index falls
   * inside the additional parents set, the old and the new UIDs are passed to the
   * {@link #onObjectUidChanged(String, String)} method.
   */
  @Override
  public void setParent(int idx, ICanvasObject parent) throws SubstituteException {
    List original = super.getParents();
    int basicCount = original.size();
    if (idx < original.size()) {
      // change in the basic set
      super.setParent(idx, parent);
    } else {
      // Text parents are not replaced here; onObjectUidChanged does nothing in this class. An
      // index beyond the text parents raises IndexOutOfBoundsException from the list.
      String oldParentUid = ((ICanvasObject) parents.get(idx - basicCount)).getUid();
      onObjectUidChanged(oldParentUid, parent.getUid());
    }
  }

  protected void onObjectUidChanged(String oldUid, String actualUid) {

  }

  /**
   * Resolves uids found in the text against the sheet and records each hit with its formatted
   * text; a uid not on the sheet yields null and is not recorded. The objects are the keys, so an
   * object referenced twice appears once, with its latest formatting.
   */
  public static class ParentsNamesResolver extends ObjectReferences {

    /**
     * Objects resolved from the text with their formatted names.
     */
    private final Map parentsNames = new THashMap();
    /**
     * A live read-only view, so callers see later resolves and clears without being able to change
     * the map.
     */
    private final Map parentsNamesView =
        Collections.unmodifiableMap(parentsNames);

    public ParentsNamesResolver(ISheet sheet) {
      super(sheet);
    }

    @Override
    public RichText resolve(String s, ObjectFormatter formatter) {
      ICanvasObject ordinator = sheet.getObjectByUid(s);
      if (ordinator != null) {
        RichText content = formatter.format(ordinator);
        parentsNames.put(ordinator, content);
        return content;
      } else {
        return null;
      }
    }

    public Map getParentsNames() {
      return parentsNamesView;
    }

    public void clear() {
      parentsNames.clear();
    }
  }

  @Override
  public void setStyle(CanvasStyle style) {
    // Only a ComponentStyle is accepted; any other CanvasStyle raises ClassCastException.
    setStyle((ComponentStyle) style);
  }
}
