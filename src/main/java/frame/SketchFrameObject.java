/*
 * Implements a frame: a canvas object that owns a scaled child space and holds other canvas
 * objects, including nested frames, whose coordinates live in that space. Members are kept in four
 * parallel collections: an ordered list, a membership set, a uid map for direct members only, and
 * a list of the nested frames. The add and remove methods keep these four in step. Uid uniqueness
 * is always checked from the root frame, found by walking the owner chain, so a uid must be unique
 * across the whole nested tree. Events from members and nested frames are re-fired through this
 * frame's own listener hub, so they bubble up the chain. attach wires the inner space and the
 * loaded members in, and detach unwires them. save and the storage constructor write and read the
 * same child keys.
 */
package frame;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.canvas.factory.BaseCanvasObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.FrameListenerList;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.SpaceListeners;
import rus.sketchpad.helpers.ComponentPositioner;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.HierarchyException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.SizeProvider;
import rus.sketchpad.model.impl.decorative.components.DefaultBorder;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.FrameStyle;

/**
 * Типичная реализация фрейма.
 * Has it's own child space. Objects inside frame bounds to this child space only.<br/>
 *
 */
@TypeDescription(
        description = "/rus/sketchpad/model/impl/decorative/components/frames/FrameObject.xml"
)
public class SketchFrameObject extends BaseCanvasObject implements IFrameObject {
  /**
   * Used for debug output on lock counts and recalculation.
   */
  private static final Log log = LogFactory.getLog(SketchFrameObject.class);

  /**
   * Set only through attach(ISheet); a non-null value marks this as a root frame, and getSheet
   * falls back to the owner's sheet when it is null.
   */
  private ISheet sheet;
  private String title = "";
  /**
   * Direct members in insertion order; this is the list that save writes and that attach and
   * detach iterate.
   */
  private final List objects = new ArrayList(50);
  /**
   * The subset of direct members that are frames; contains and getObjectByUid descend into each of
   * them.
   */
  private final List frameChildren = new ArrayList();
  /**
   * Membership set for fast contains checks; the listeners reject uid changes for any object
   * missing from it.
   */
  private final Set objectSet = new THashSet(50);
  /**
   * Read-only views wrapping the live lists, so they show later additions and removals without
   * being rebuilt.
   */
  private final transient List unmodifiableObjects = Collections.unmodifiableList(objects);
  private final transient List unmodifiableFrames = Collections.unmodifiableList(frameChildren);
  /**
   * Maps uid to direct member only; objects in nested frames are found through those frames' own
   * maps.
   */
  private final Map objectsByUid = new THashMap(70);
  /**
   * Holds the root of the context passed in, renamed "frame" and scoped to this object.
   */
  private final ScriptingContext scriptingContext;
  /**
   * Скасштабированное дочернее пространство
   */
  private final ScaledSpace innerSpace;
  /**
   * Like the other behaviour flags below, its setter invalidates the frame and save/load store it
   * under its own key.
   */
  private boolean scrollable = false;
  /**
   * Может ли содержимое скроллиться по стрелкам
   */
  private boolean mayScrollByArrows = false;
  /**
   * Может ли содержимое скроллиться таскаясь за центр
   */
  private boolean mayScrollByOrigin = false;
  /**
   * Может ли содержимое растягиваться по X
   */
  private boolean mayChangeScaleX = false;
  /**
   * Может ли содержимое растягиваться по Y
   */
  private boolean mayChangeScaleY = false;
  /**
   * Может ли содержимое растягиваться за счет +-
   */
  private boolean mayChangeScalesByUnit = true;
  /**
   * Может ли содержимое растягиваться таскаясь за угол
   */
  private boolean mayChangeScales = true;
  /**
   * Зафиксированы ли масштабы
   */
  private boolean lockScales = true;
  /**
   * Unlike the flags above, changing it does not invalidate the frame.
   */
  private SnapType snapType = SnapType.NONE;
  /**
   * Repositioned by updateBorder from the inner space's frame; getBorder validates first so the
   * border is current.
   */
  private final transient ComponentBorder border = new DefaultBorder();
  /**
   * Corner (x, maxY) of the frame bounds in parent coordinates; null until recalculate first runs.
   */
  private transient Vector2D location;
  private final transient SizeProvider borderContext = new FrameSizer(this);
  /**
   * Auto-placement helper bound to the inner space; it is saved and loaded under the "positioner"
   * key.
   */
  private final ComponentPositioner positioner;

  /**
   * Nesting counter for lockObjectChangedEvents; while above zero, objectChanged events from
   * members are not forwarded.
   */
  private int eventsLockCount = 0;

  /**
   * Helper class what holds listeners, and fire events
   **/
  private final FrameListenerList frameEventHub = new FrameListenerList(7);

  /**
   * Хелпер, фаерящий события изменения пространства
   **/
  private final SpaceListeners spaceEventHub = new SpaceListeners(5);

  /**
   * Следилка за объектами
   **/
  private final IObjectStateListener objectStateListener = new IObjectStateListener() {
    // Runs after a member's uid changed: checks only this frame's map for the new uid, confirms
    // the old key maps to this same object, then re-keys the map and fires a property change with
    // the old and new uid.
    public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
      if (objectSet.contains(object)) {
        if (objectsByUid.containsKey(newUid)) {
          throw new IllegalArgumentException("Can't update uid, such uid already exist:'" + newUid + "'");
        }
        Object objectFound = objectsByUid.get(oldUid);
        if (objectFound != object) {
          throw new IllegalArgumentException("Can't update - objects is not the same");
        }
        objectsByUid.remove(oldUid);
        objectsByUid.put(newUid, object);
        frameEventHub.notifyFramePropertyChanged(object, SketchFrameObject.this, oldUid, newUid);
      } else {
        throw new IllegalArgumentException("Can't update uid of object, what is not contained in sheet:" + object);
      }
    }

    // Veto phase before a uid change: an unchanged uid passes, otherwise the new uid must be free
    // across the whole root tree and the old uid must resolve to this very object.
    public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException {
      if (objectSet.contains(object)) {
        if (!newUid.equals(oldUid)) {
          if (isUidOccupiedInRoot(newUid)) {
            throw new PropertyVetoException("Can't update uid, ('" + oldUid + "' -> '" + newUid + "') such uid already exist:'" + newUid + "'", null);
          }
          ICanvasObject obj = getRootObjectByUid(oldUid);
          if (obj != object) {
            throw new IllegalArgumentException("Inconsistency - object " +
                    object + " trying to change uid " + "('" + oldUid + "' -> '" + newUid + "'), but '" +
                    oldUid + "' is registred to " + obj);
          }
        }
      } else {
        throw new IllegalArgumentException("Can't update uid of object, what is not contained in construction:" + object);
      }
    }

    // Hierarchy changes are forwarded even while object events are locked.
    public void hierarchyChanged(ICanvasObject object) {
      frameEventHub.notifyFrameChanged(object, SketchFrameObject.this);
    }

    // Suppressed while any lock is held, so bulk updates do not fire one event per member.
    public void objectChanged(ICanvasObject object, InvalidationFlags flag) {
      if (eventsLockCount == 0) {
        frameEventHub.notifyFrameChanged(object, SketchFrameObject.this);
      }
    }
  };

  /**
   * Фрейм листенер, следящий за детьми и форвардящий события на единый эвент хаб фрейма
   **/
  private final IFrameListener frameChildListener = new IFrameListener() {
    // Keeps the original source but names this frame as the frame, so each outer frame re-fires
    // with itself until the root is reached.
    public void framePropertyChanged(ICanvasObject source, IFrameObject frame, String oldValue, String newValue) {
      frameEventHub.notifyFramePropertyChanged(source, SketchFrameObject.this, oldValue, newValue);
    }

    public void frameChanged(ICanvasObject source, IFrameObject frame) {
      frameEventHub.notifyFrameChanged(source, SketchFrameObject.this);
    }

    public void frameAdded(ICanvasObject source, IFrameObject frame) {
      frameEventHub.notifyFrameAdded(source, SketchFrameObject.this);
    }

    public void frameRemoved(ICanvasObject source, IFrameObject frame) {
      frameEventHub.notifyFrameRemoved(source, SketchFrameObject.this);
    }
  };

  /**
   * Пустой слушатель, регистрируемый у владельца
   **/
  private final IFrameListener noopFrameListener = new IFrameListener() {
    // No-op listener registered on the owner in attach and removed in detach.
    public void frameAdded(ICanvasObject source, IFrameObject frame) {
    }

    public void frameRemoved(ICanvasObject source, IFrameObject frame) {
    }

    public void framePropertyChanged(ICanvasObject source, IFrameObject frame, String oldValue, String newValue) {
    }

    public void frameChanged(ICanvasObject source, IFrameObject frame) {
    }
  };

  /**
   * Слушатель, следящий за изменениями в пространстве
   */
  private final SpaceListener spaceChangeListener = new SpaceListener() {
    // Invalidates this frame, and fires to space listeners only outside this frame's own
    // validation.
    public void spaceResized() {
      // инвалидируем себя
      invalidate();
      if (!isValidating()) {
        spaceEventHub.fireSpaceResized();
      }
    }

    // Same pattern as spaceResized for transformation changes.
    public void transformationChanged() {
      // инвалидируем себя
      invalidate();
      if (!isValidating()) {
        spaceEventHub.fireTransformationChanged();
      }
    }

    // A move only repositions the border; it does not invalidate the frame.
    public void spaceMoved() {
      updateBorder();
      if (!isValidating()) {
        spaceEventHub.fireSpaceMoved();
      }
    }
  };

  /**
   * Public entry point using type name "frame" and descriptor "Frame".
   */
  public SketchFrameObject(FrameComponent hierarchyRoot, String uid, String title, Rectangle2D bounds, ISpace sheetSpace,
                           ScriptingContext scriptingCtx, FrameStyle style, CanvasView canvas) {
    this(hierarchyRoot, "frame", "Frame", uid, title, bounds, sheetSpace, scriptingCtx, style, canvas);
  }

  /**
   * Создание
   */
  protected SketchFrameObject(FrameComponent hierarchyRoot, String typeName, String typeDescriptor,
                              String uid, String title, Rectangle2D bounds, ISpace sheetSpace,
                              ScriptingContext scriptingCtx, FrameStyle style, CanvasView canvas) {
    // The inner space is a child of sheetSpace covering bounds, with origin at the bounds centre
    // and scale 1.0; e.g. bounds (0,0,100,50) give origin (50,25).
    super(hierarchyRoot, typeName, typeDescriptor, uid, style, canvas);
    this.title = title;
    innerSpace = (ScaledSpace) sheetSpace.createChild(bounds, new Vector2D(bounds.getCenterX(), bounds.getCenterY()), 1.0);
    // Uses the root of the given context, not the context itself.
    scriptingContext = scriptingCtx.getRootContext();
    scriptingContext.setName("frame");
    scriptingContext.setScopeObject(this);
    scriptingContext.setScriptSource(ScriptSource.EMPTY_JS);
    // Created after innerSpace is assigned, since the positioner is bound to it.
    positioner = new ComponentPositioner(innerSpace);
  }

  /**
   * Восстановление из хранилища
   *
   * @param hierarchyRoot
   * @param reader
   * @throws rus.sketchpad.storage.StorageException
   */
  public SketchFrameObject(FrameComponent hierarchyRoot, StorageReadNode reader)
          throws StorageException {
    // Storage constructor with the default type name and descriptor.
    this(hierarchyRoot, "frame", "Frame", reader);
  }

  /**
   * Protected, открыт для классов - наследников
   *
   * @param hierarchyRoot
   * @param typeName
   * @param typeDescriptor
   * @param reader
   */
  protected SketchFrameObject(FrameComponent hierarchyRoot,
                              String typeName, String typeDescriptor,
                              StorageReadNode reader) throws StorageException {

    super(hierarchyRoot, typeName, typeDescriptor, reader);
    // Falls back to the localized "Frame" string when no title was stored.
    title = reader.getChild("title").getString(ResourceHelper.getString("Frame"));
    innerSpace = (ScaledSpace) reader.getChild("space").getObject();

    // Stores the root context back under the same attribute key that it was read from.
    scriptingContext = ((ScriptingContext) reader.getObjectAttribute("scripting-context")).getRootContext();
    reader.putAttribute("scripting-context", scriptingContext);

    scriptingContext.setName("frame");
    scriptingContext.setScopeObject(this);
    scriptingContext.setScriptSource((ScriptSource) reader.getChild("script").getObjectOrDefault(ScriptSource.EMPTY_JS));

    // Fills only the ordered list and the uid map; the membership set, nested-frame list and
    // listeners are filled later by attach.
    addLoadedObjects((List) reader.getChild("objects").getObject());

    // считываем конфигурацию
    scrollable = reader.getChild("scrollable").getBooleanOrDefault(scrollable);
    mayScrollByArrows = reader.getChild("may-scroll-by-arrows").getBooleanOrDefault(mayScrollByArrows);
    mayScrollByOrigin = reader.getChild("may-scroll-by-origin").getBooleanOrDefault(mayScrollByOrigin);
    mayChangeScaleX = reader.getChild("may-change-scale-x").getBooleanOrDefault(mayChangeScaleX);
    mayChangeScaleY = reader.getChild("may-change-scale-y").getBooleanOrDefault(mayChangeScaleY);
    mayChangeScales = reader.getChild("may-change-scales").getBooleanOrDefault(mayChangeScales);
    mayChangeScalesByUnit = reader.getChild("may-change-scales-by-unit").getBooleanOrDefault(mayChangeScalesByUnit);
    lockScales = reader.getChild("lock-scales").getBooleanOrDefault(lockScales);
    snapType = (SnapType) reader.getChild("snap-type").getObjectOrDefault(snapType);

    // Loaded after the space so the positioner is bound to the restored space.
    positioner = new ComponentPositioner(innerSpace);
    positioner.load(reader.getChild("positioner"));
  }

  public boolean isScrollable() {
    return scrollable;
  }

  /**
   * Each setter below invalidates so the change is applied on the next validation.
   */
  public void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
    invalidate();
  }

  public boolean isMayScrollByArrows() {
    return mayScrollByArrows;
  }

  public void setMayScrollByArrows(boolean mayScrollByArrows) {
    this.mayScrollByArrows = mayScrollByArrows;
    invalidate();
  }

  public boolean isMayScrollByOrigin() {
    return mayScrollByOrigin;
  }

  public void setMayScrollByOrigin(boolean mayScrollByOrigin) {
    this.mayScrollByOrigin = mayScrollByOrigin;
    invalidate();
  }

  public boolean isLockScales() {
    return lockScales;
  }

  public void setLockScales(boolean lockScales) {
    this.lockScales = lockScales;
    invalidate();
  }

  public boolean isMayChangeScaleY() {
    return mayChangeScaleY;
  }

  public void setMayChangeScaleY(boolean mayChangeScaleY) {
    this.mayChangeScaleY = mayChangeScaleY;
    invalidate();
  }

  public boolean isMayChangeScaleX() {
    return mayChangeScaleX;
  }

  public void setMayChangeScaleX(boolean mayChangeScaleX) {
    this.mayChangeScaleX = mayChangeScaleX;
    invalidate();
  }

  public boolean isMayChangeScalesByUnit() {
    return mayChangeScalesByUnit;
  }

  public void setMayChangeScalesByUnit(boolean mayChangeScalesByUnit) {
    this.mayChangeScalesByUnit = mayChangeScalesByUnit;
    invalidate();
  }

  public boolean isMayChangeScales() {
    return mayChangeScales;
  }

  public void setMayChangeScales(boolean mayChangeScales) {
    this.mayChangeScales = mayChangeScales;
    invalidate();
  }

  /**
   * Фон фрейма
   */
  public ComponentBorder getBorder() {
    // Validation runs recalculate if needed, which places the border before it is returned.
    this.validate();
    return border;
  }

  /**
   * Calls must be balanced with unlockObjectChangedEvents; locks nest by counting.
   */
  public void lockObjectChangedEvents() {
    eventsLockCount++;
    if (log.isDebugEnabled()) log.debug("'" + title + "' locked:" + eventsLockCount);
  }

  public void unlockObjectChangedEvents() {
    eventsLockCount--;
    // Checked only when assertions are enabled; otherwise the count can go negative.
    assert eventsLockCount >= 0 : "Events lock/unlock is inconsistent";
    if (log.isDebugEnabled()) log.debug("'" + title + "' unlocked:" + eventsLockCount);
  }

  public ISheet getSheet() {
    // A root frame answers with its own sheet; any other frame asks its owner, recursing up the
    // chain.
    return sheet != null ? sheet : getOwner().getSheet();
  }

  /**
   * Storing the sheet first makes the following attach(null) bind the inner space to the sheet's
   * root space.
   */
  public void attach(ISheet sheet) {
    this.sheet = sheet;
    this.attach((IFrame) null);
  }

  @Override
  public void attach(IFrame owner) {
    // A frame with a sheet is a root and may not be given an owner.
    if (sheet != null && owner != null) {
      throw new IllegalStateException("Frame attached to sheet is a root frame and can't be reattached");
    }
    // Work happens only when not already attached.
    if (!attached) {
      super.attach(owner);
      if (owner != null) {
        // A nested frame's space becomes a child of the owner's space; a root frame's space hangs
        // off the sheet's root space.
        owner.addFrameListener(noopFrameListener);
        innerSpace.attachTo(owner.getSpace());
      } else {
        innerSpace.attachTo(sheet.getRootSpace());
      }
      innerSpace.addChangeListener(spaceChangeListener);
      // включаем все объекты в список
      for (Iterator iter = objects.iterator(); iter.hasNext();) {
        ICanvasObject o = (ICanvasObject) iter.next();
        if (o instanceof IFrameObject) {
          IFrameObject frameObject = (IFrameObject) o;
          frameChildren.add(frameObject);
          frameObject.addFrameListener(frameChildListener);
        }
        objectSet.add(o);
        o.addStateChangeListener(objectStateListener);
        o.attach(this);
        frameEventHub.notifyFrameAdded(o, this);
      }
    }
  }

  @Override
  public void detach() {
    super.detach();
    if (attached) {
      // Only an owned frame unhooks its space and its owner listener.
      if (getOwner() != null) {
        getOwner().removeFrameListener(noopFrameListener);
        innerSpace.detach();
        innerSpace.removeChangeListener(spaceChangeListener);
      }
      // Members stay in all collections; only frames without a sheet detach them.
      if (sheet == null) {
        // фрейм, не прикреплённый к листу, отсоединяет свои объекты
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
          ICanvasObject o = (ICanvasObject) iter.next();
          o.detach();
        }
      }
      // Clears root status, so a later attach may give this frame an owner.
      sheet = null;
    }
  }

  /**
   * Отладочная штука
   */
  public void dumpDependencies() {
    // Prints the dependency tracker of each direct member.
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject obj = (ICanvasObject) iter.next();
      obj.getDependencyTracker().dumpDependencies();
    }
  }

  public ISpace getSpace() {
    // Validates first so the returned space matches the current frame state.
    validate();
    return innerSpace;
  }

  public Vector2D getLocation() {
    validate();
    return location;
  }

  /**
   * Shifts bounds and origin by the difference from the current location; e.g. location (10,40) to
   * (15,30) gives a shift of (5,-10), so bounds (10,20,30,20) become (15,10,30,20), whose corner
   * (x, maxY) is (15,30).
   */
  public void setLocation(Vector2D location) {
    // валидируем себя
    this.validate();
    final Rectangle2D newBounds = getFrameBounds();
    double xDiff = location.x - this.location.x;
    double yDiff = location.y - this.location.y;
    GeometryHelper.translate(newBounds, xDiff, yDiff);
    // Moving the origin by the same amount carries the content along with the frame.
    innerSpace.setFrame(newBounds, innerSpace.getParentOrigin().translate(xDiff, yDiff));
    invalidate();
  }

  public void setFrameBounds(Rectangle2D bounds) {
    // Passes the current parent origin, so only the frame window changes.
    innerSpace.setFrame(bounds, innerSpace.getParentOrigin());
  }

  public Rectangle2D getFrameBounds() {
    // Returns a clone so callers can modify it without touching the space.
    return (Rectangle2D) innerSpace.getParentFrame().clone();
  }

  public void setTitle(String text) {
    // An equal title does not invalidate the frame.
    assert text != null : "Text can't be null!";
    if (!text.equals(title)) {
      this.title = text;
      invalidate();
    }
  }

  public String getTitle() {
    validate();
    return title;
  }

  public SnapType getSnapType() {
    return snapType;
  }

  public void setSnapType(SnapType snapType) {
    this.snapType = snapType;
  }

  /**
   * Пересчитывание фрейма.
   *
   * @param mask -
   */
  @Override
  protected void recalculate(InvalidationFlags mask) {
    // Location is computed before the base recalculation, which may use it, and re-read afterwards
    // from the space.
    log.debug("recalculate:" + this);
    // рассчитываем геометрию
    Rectangle2D bounds = innerSpace.getParentFrame();
    this.location = new Vector2D(bounds.getX(), bounds.getMaxY());
    // позиционируем как обычный объект
    super.recalculate(mask);

    // перепозиционируем только если объект валиден
    if (isValid()) {
      // перепозиционируем себя
      bounds = innerSpace.getParentFrame();
      this.location = new Vector2D(bounds.getX(), bounds.getMaxY());
      updateBorder();
    }
  }

  /**
   * Обновить фон компонента
   */
  private void updateBorder() {
    // размещаем фон и фрейм
    final Rectangle2D r = innerSpace.getFrame();
    // угол фрейма в координатах пространства
    final Vector2D topAngle = new Vector2D(r.getX(), r.getMaxY());
    // позиционируем фон относительно угла в экранных координатах
    border.invalidate();
    border.update(borderContext, innerSpace.toScreen(topAngle));

  }

  @Override
  public void save(StorageWriteNode writer) throws StorageException {
    super.save(writer);
    writer.createChild("title").setString(title);
    writer.createChild("space").put(innerSpace);
    // сохраняем объекты
    List sorted = ModelHelpers.sortChildToParent(objects, objects, true, true); // сохраняем child -> parent
    Collections.reverse(sorted);
    writer.createChild("objects").put(sorted);
    // сохраняем конфигурацию
    writer.createChild("scrollable").setBoolean(scrollable);
    writer.createChild("may-scroll-by-arrows").setBoolean(mayScrollByArrows);
    writer.createChild("may-scroll-by-origin").setBoolean(mayScrollByOrigin);
    writer.createChild("may-change-scales").setBoolean(mayChangeScales);
    writer.createChild("may-change-scales-by-unit").setBoolean(mayChangeScalesByUnit);
    writer.createChild("may-change-scale-x").setBoolean(mayChangeScaleX);
    writer.createChild("may-change-scale-y").setBoolean(mayChangeScaleY);
    writer.createChild("lock-scales").setBoolean(lockScales);
    writer.createChild("snap-type").put(snapType);
    writer.createChild("script").put(scriptingContext.getScriptSource());

    positioner.save(writer.createChild("positioner"));
  }

  /**
   * Содержится ли объект во фрейме
   *
   * @param o         -
   * @param recursive true - искать и в рекурсивных фреймах
   * @return -
   */
  public boolean contains(ICanvasObject o, boolean recursive) {
    // Non-recursive checks only direct members; recursive also asks each nested frame, depth
    // first, stopping at the first hit.
    if (!recursive) {
      return objectSet.contains(o);
    }
    if (objectSet.contains(o)) {
      return true;
    }
    for (Iterator infIter = frameChildren.iterator(); infIter.hasNext();) {
      IFrameObject child = (IFrameObject) infIter.next();
      if (child.contains(o, true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Searches this frame and, through getObjectByUid, every nested frame.
   */
  public boolean isUidOccuped(String uid) {
    return getObjectByUid(uid) != null;
  }

  /**
   * Checks from the root frame, so the whole tree is searched.
   */
  private boolean isUidOccupiedInRoot(String uid) {
    return getRootFrame().isUidOccuped(uid);
  }

  /**
   * Follows owners up until one has no owner; a root frame returns itself.
   */
  private IFrame getRootFrame() {
    IFrame owner = this;
    while (owner.getOwner() != null)
      owner = owner.getOwner();
    return owner;
  }

  /**
   * Поиск объекта
   *
   * @param uid - -
   * @return -
   */
  public ICanvasObject getObjectByUid(String uid) {
    // Checks the direct map first, then each nested frame in order; the first match wins and null
    // means no match anywhere below.
    ICanvasObject r = (ICanvasObject) objectsByUid.get(uid);
    if (r != null)
      return r;
    for (Iterator infIter = frameChildren.iterator(); infIter.hasNext();) {
      IFrameObject child = (IFrameObject) infIter.next();
      r = child.getObjectByUid(uid);
      if (r != null)
        return r;
    }
    return null;
  }

  private ICanvasObject getRootObjectByUid(String uid) {
    return getRootFrame().getObjectByUid(uid);
  }

  /**
   * список объектов фрейма
   *
   * @return -
   */
  public List getObjects() {
    return unmodifiableObjects;
  }

  public List getFrames() {
    return unmodifiableFrames;
  }

  /**
   * Добавление объекта к фрейму
   *
   * @param o -
   * @throws rus.sketchpad.model.HierarchyException
   */
  public void addObject(ICanvasObject o) throws HierarchyException {
    // Adding an existing member is silently ignored.
    if (objectSet.contains(o)) {
      // игнорируем если добавляется уже добавленный объект
      return;
    }
    // проверяем чтобы не был использован такой uid
    if (isUidOccupiedInRoot(o.getUid())) {
      throw new IllegalArgumentException("Can't add object with duplicate uid:'" + o.getUid() + "'");
    }
    // проверяем чтобы все родители были
    for (ICanvasObject parent : (List<ICanvasObject>) o.getGlue().getParents()) {
      if ((parent != null) && (parent.getOwner() == null)) {
        throw new HierarchyException("Object " + parent + " is parent of " + o + " and should be added first");
      }
    }
    // добавляем в коллекции
    if (o instanceof IFrameObject) {
      IFrameObject frameObject = (IFrameObject) o;
      frameChildren.add(frameObject);
      frameObject.addFrameListener(frameChildListener);
    }
    objects.add(o);
    objectSet.add(o);
    objectsByUid.put(o.getUid(), o);
    // включаем в себя
    o.addStateChangeListener(objectStateListener);
    o.attach(this);
    frameEventHub.notifyFrameAdded(o, this);
  }

  /**
   * Удаление объекта из фрейма
   *
   * @param o -
   */
  public void removeObject(ICanvasObject o) throws HierarchyException {
    // Removing a non-member is silently ignored.
    if (!objectSet.contains(o)) {
      // игнорируем если удаляется неизвестный объект
      return;
    }
    // проверяем чтобы никто на нас не ссылался
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject child = (ICanvasObject) iter.next();
      if (child.doesStrictlyDependOn(o)) {
        throw new HierarchyException("Object " + child + " is depends on " + o + " and should be removed first");
      }
    }
    // проверяем контейнерность
    if (frameChildren.contains(o)) {
      IFrameObject frameObject = (IFrameObject) o;
      if (frameObject.getObjects().isEmpty() && frameObject.getFrames().isEmpty()) {
        frameObject.removeFrameListener(frameChildListener);
        frameChildren.remove(frameObject);
      } else {
        throw new HierarchyException("Object " + o + " non-empty frame, children should be removed first!");
      }
    }
    // удаляем из коллекций
    objects.remove(o);
    objectSet.remove(o);
    objectsByUid.remove(o.getUid());
    // отключаем от себя
    o.removeStateChangeListener(objectStateListener);
    o.detach();
    frameEventHub.notifyFrameRemoved(o, this);
  }

  /**
   * Добавление вложенного фрейма; родители должны уже быть в этом фрейме
   *
   * @param frameObject -
   */
  public void addFrame(IFrameObject frameObject) {
    // Unlike addObject, every parent must be a direct member of this frame.
    if (objectSet.contains(frameObject)) {
      // игнорируем если добавляется уже добавленный объект
      return;
    }
    // проверяем чтобы не был использован такой uid
    if (isUidOccupiedInRoot(frameObject.getUid())) {
      throw new IllegalArgumentException("Can't add frame with duplicate uid:'" + frameObject.getUid() + "'");
    }
    // проверяем чтобы все родители были
    for (Iterator iter = frameObject.getGlue().getParents().iterator(); iter.hasNext();) {
      ICanvasObject parent = (ICanvasObject) iter.next();
      if (!objectSet.contains(parent)) {
        throw new HierarchyException("Object " + parent + " is parent of " + frameObject + " and should be added (to this frame) first");
      }
    }
    // добавляем в коллекции
    frameChildren.add(frameObject);
    frameObject.addFrameListener(frameChildListener);
    objects.add(frameObject);
    objectSet.add(frameObject);
    objectsByUid.put(frameObject.getUid(), frameObject);
    // включаем в себя
    frameObject.addStateChangeListener(objectStateListener);
    frameObject.attach(this);
    frameEventHub.notifyFrameAdded(frameObject, this);
  }

  /**
   * Удаление вложенного фрейма
   *
   * @param frameObject -
   */
  public void removeFrame(IFrameObject frameObject) {
    // Same dependency and emptiness checks as removeObject, applied unconditionally since the
    // argument is a frame.
    if (!objectSet.contains(frameObject)) {
      // игнорируем если удаляется неизвестный объект
      return;
    }
    // проверяем чтобы никто на нас не ссылался
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject child = (ICanvasObject) iter.next();
      if (child.doesStrictlyDependOn(frameObject)) {
        throw new HierarchyException("Object " + child + " is depends on " + frameObject + " and should be removed first");
      }
    }
    // проверяем контейнерность
    if (frameObject.getObjects().isEmpty() && frameObject.getFrames().isEmpty()) {
      frameObject.removeFrameListener(frameChildListener);
      frameChildren.remove(frameObject);
    } else {
      throw new HierarchyException("Object " + frameObject + " is non-empty frame, children should be removed first!");
    }
    // удаляем из коллекций
    objects.remove(frameObject);
    objectSet.remove(frameObject);
    objectsByUid.remove(frameObject.getUid());
    // отключаем от себя
    frameObject.removeStateChangeListener(objectStateListener);
    frameObject.detach();
    frameEventHub.notifyFrameRemoved(frameObject, this);
  }

  /**
   * Each uid is checked against the root before being mapped, so a repeated uid in the loaded list
   * fails on its second copy: with two objects "a", the first is mapped and the second finds "a"
   * taken.
   */
  private void addLoadedObjects(List objects) {
    this.objects.addAll(objects);
    // заносим в мэпу значения uid
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject o = (ICanvasObject) iter.next();
      if (isUidOccupiedInRoot(o.getUid())) {
        throw new IllegalArgumentException("Can't add object with duplicate uid:'" + o.getUid() + "'");
      }
      objectsByUid.put(o.getUid(), o);
    }
  }

  public ScriptingContext getScriptingContext() {
    return scriptingContext;
  }

  /**
   * Модуль, отвечающий за аутоплейсмент
   */
  public ComponentPositioner getPositioner() {
    return positioner;
  }

  /**
   * Добавить слушателя
   *
   * @param listener -
   */
  public void addFrameListener(IFrameListener listener) {
    // These listeners also receive the events re-fired from members and nested frames.
    frameEventHub.addListener(listener);
  }

  /**
   * Убрать слушателя
   *
   * @param listener -
   */
  public void removeFrameListener(IFrameListener listener) {
    frameEventHub.removeListener(listener);
  }

  /**
   * Space listeners are fired by spaceChangeListener only outside validation.
   */
  public void addSpaceListener(SpaceListener listener) {
    spaceEventHub.addListener(listener);
  }

  public void removeSpaceListener(SpaceListener listener) {
    spaceEventHub.removeListener(listener);
  }
}
