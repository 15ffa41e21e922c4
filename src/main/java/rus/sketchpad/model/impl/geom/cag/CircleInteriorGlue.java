/*
 * Turns one circle parent into its full filled disk as a java.awt.geom.Area. validate stores the
 * disk in the owning AreaGlue. analytics returns a FunctionCall that rebuilds it on demand, from
 * another ArcCurve if one is passed. The circle is the single parent, added in both constructors
 * and swapped through substitute, which also notifies the owner.
 */
package rus.sketchpad.model.impl.geom.cag;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Interior glue for Circle objects.
 */
public class CircleInteriorGlue extends MovableCanvasObject implements INamedGlue
{
  private ICircleObject circle;

  public CircleInteriorGlue(ICircleObject circle)
  {
    super("area-glue:circle");
    this.circle = circle;
    addParent(circle);
  }

  public CircleInteriorGlue(StorageReadNode reader) throws StorageException
  {
    super(reader, "area-glue:circle");
    // Storage key "circle" matches the one written by save.
    circle = (ICircleObject) reader.getChild("circle").getObject();
    addParent(circle);
  }

  public Class getParentType(int index)
  {
    if (index == 0)
      return ICircleObject.class;
    else
      throw new IllegalArgumentException("Only 0 index supported");
  }

  public void validate(InvalidationFlags flags)
  {
    Vector2D c = circle.getCenter();
    double r = circle.getRadius();
    // This local named circle hides the field from here on; the field was read on the two lines
    // above. Center (3, 4) and radius 2 give the frame x 1, y 2, width and height 4.
    Ellipse2D.Double circle = new Ellipse2D.Double(
      c.x - r, c.y - r,
      2 * r, 2 * r
    );
    ((AreaGlue)getOwner()).setArea(new Area(circle));
  }

  public IAnalytics analytics()
  {
    return new FunctionCall(1) {
      public Area compute()
      {
        ArcCurve curve;
        if (isArgumentSet(0))
          curve = (ArcCurve) get(0);
        else
          curve = circle;
        
        Vector2D c = curve.getCenter();
        double r = curve.getRadius();
        Ellipse2D.Double circle = new Ellipse2D.Double(
          c.x - r, c.y - r,
          2 * r, 2 * r
        );
        return new Area(circle);
      }
    };
  }

  public boolean doesStrictlyDependsOn(ICanvasObject other)
  {
    return other == circle || circle.doesStrictlyDependOn(other);
  }

  public void visitParents(IHierarchyVisitor visitor)
  {
    visitor.visit(circle);
  }

  public boolean isParentsValid()
  {
    return circle.isValid();
  }

  public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException
  {
    // A false result means the old object was not a parent, so the field and the owner are left
    // untouched.
    if (!replaceParent(oldParent, newParent))
      return false;

    // rebind the properties
    circle = (ICircleObject) newParent;

    // notify the glue's owner
    ((AreaGlue)getOwner()).parentReplaced(oldParent, newParent);

    return true;
  }

  public ICircleObject getCircle()
  {
    return circle;
  }

  public void setCircle(ICircleObject circle)
  {
    setParent(0, circle);
  }

  public Vector2D transferMovement(int k, Vector2D direction)
  {
    return direction;
  }

  public void save(StorageWriteNode writer) throws StorageException
  {
    super.save(writer);
    writer.createChild("circle").put(circle);
  }

  public String name()
  {
    return "CircleInterior";
  }
}
