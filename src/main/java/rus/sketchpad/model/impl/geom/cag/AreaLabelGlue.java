/*
 * Keeps a Label inside an area object: the label's point is the center of the area's bounding box
 * plus a stored offset. move accepts only steps that keep the point inside the area. validate
 * resets the offset once the area has changed so that the point falls outside it. attach and
 * detach add and remove a PRESENTATION dependency from the label's tracker to the area's, and
 * setParent moves that dependency to a replacement area.
 */
package rus.sketchpad.model.impl.geom.cag;

import java.awt.geom.Rectangle2D;

import labels.AbstractLabelGlue;
import labels.Label;
import labels.LabelGlue;

import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class AreaLabelGlue extends AbstractLabelGlue implements LabelGlue
{
  private IAreaObject area;
  /**
   * Offset from the bounds center, not an absolute position, so the label follows the area when it
   * moves; it is saved under "location".
   */
  private Vector2D labelOffset = Vector2D.ZERO;

  public AreaLabelGlue(IAreaObject area, Vector2D inLocation)
  {
    super("area-label-glue");
    this.area = area;
    if (inLocation != null)
    {
      Rectangle2D bounds = area.area().getBounds2D();
      // Converts the requested point into an offset: bounds center (5, 5) and point (7, 6) give
      // (2, 1). The offset is kept only if (7, 6) lies inside the area; otherwise the label starts
      // at the center.
      move(new Vector2D(inLocation.x - bounds.getCenterX(), inLocation.y - bounds.getCenterY()));
    }
    addParent(area);
  }

  public AreaLabelGlue(StorageReadNode reader) throws StorageException
  {
    super(reader, "area-label-glue");
    this.area = (IAreaObject) reader.getChild("area").getObject();
    this.labelOffset = (Vector2D) reader.getChild("location").getObjectOrDefault(Vector2D.ZERO);
    addParent(area);
  }

  public void attach(Label object)
  {
    super.attach(object);

    DependencyTracker labelTracker = object.getDependencyTracker();
    DependencyTracker target = area.getDependencyTracker();
    labelTracker.addDependency(DependencyType.PRESENTATION, target);
  }

  public void detach()
  {
    DependencyTracker labeltr = ((Label)getOwner()).getDependencyTracker();
    DependencyTracker segmentTr = area.getDependencyTracker();
    // Uses the owner to undo attach's dependency before super.detach runs.
    labeltr.removeDependency(DependencyType.PRESENTATION, segmentTr);

    super.detach();
  }

  public double getDistance()
  {
    return 0;
  }

  public void setDistance(double value)
  {
    /* nothing to do */
  }

  public ILabelable getParent()
  {
    return (ILabelable) area;
  }

  public Vector2D move(Vector2D vector)
  {
    Vector2D newPos = getLocation().translate(vector);
    // Returns the step actually applied: from (5, 5) a step (2, 1) is tried at (7, 6), and it
    // yields ZERO, leaving the offset alone, if that point is outside.
    if (area.area().contains(newPos.x, newPos.y))
    {
      invalidate();
      labelOffset = labelOffset.translate(vector);
      return vector;
    }
    else
      return Vector2D.ZERO;
  }

  public Class getParentType(int index)
  {
    if (index == 0)
      return IAreaObject.class;
    else
      throw new IllegalArgumentException("Index can be 0 only");
  }

  public void validate(InvalidationFlags flags)
  {
    super.validate(InvalidationFlags.ALL);
    Label owner = (Label)getOwner();
    if (area.area().isEmpty())
    {
      // there is no area to place the label in
      owner.markInvalid();
      return;
    }

    Vector2D location = getLocation();
    // if the location is outside the area,
    // move the label back to the center of the area bounds

    if (!area.area().contains(location.x, location.y))
    {
      this.labelOffset = Vector2D.ZERO;
      // The bounds center is not checked again, so it is used even if the area does not contain
      // it.
      location = getLocation();
    }

    owner.setOrigin(location);
  }

  private Vector2D getLocation()
  {
    Rectangle2D bounds = area.area().getBounds2D();
    return new Vector2D(bounds.getCenterX() + labelOffset.x, bounds.getCenterY() + labelOffset.y);
  }

  public boolean isParentsValid()
  {
    return area.isValid();
  }

  public Vector2D transferMovement(int k, Vector2D direction)
  {
    // Dragging the label never moves the area.
    return Vector2D.ZERO;
  }

  public void setParent(int k, ICanvasObject newParent) throws SubstituteException
  {
    ICanvasObject oldParent = getParents().get(k);
    super.replaceParentAt(k, newParent);
    // re-bind after substitute
    DependencyTracker labelTracker = ((Label)getOwner()).getDependencyTracker();
    // Must run before area is reassigned, since it removes the dependency on the old area's
    // tracker.
    labelTracker.removeDependency(DependencyType.PRESENTATION, area.getDependencyTracker());

    area = (IAreaObject) getParents().get(0);
    ((Label)getOwner()).parentReplaced(oldParent, newParent);
    labelTracker.addDependency(DependencyType.PRESENTATION, area.getDependencyTracker());
  }

  public void save(StorageWriteNode writer) throws StorageException
  {
    super.save(writer);
    writer.createChild("area").put(area);
    writer.createChild("location").put(labelOffset);
  }
}
