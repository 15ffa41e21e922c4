/*
 * Turns one arc parent into a filled java.awt.geom.Area, either a pie-shaped sector or a
 * chord-closed segment, chosen by the sector flag. validate writes the shape into the owning
 * AreaGlue. analytics returns a FunctionCall that builds the same shape on demand, optionally from
 * another ArcCurve passed as its argument. The arc is registered as the only parent in both
 * constructors, and substitute keeps the field and the owner in step when that parent is replaced.
 */
package rus.sketchpad.model.impl.geom.cag;

import java.awt.geom.Arc2D;
import java.awt.geom.Area;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class ArcGlue extends MovableCanvasObject implements INamedGlue
{
  private IArcObject arc;
  private boolean sector = true;

  public ArcGlue(IArcObject arc, boolean sector)
  {
    super("area-glue:arc");
    this.arc = arc;
    this.sector = sector;
    addParent(arc);
  }

  public ArcGlue(StorageReadNode reader) throws StorageException
  {
    super(reader, "area-glue:arc");
    arc = (IArcObject) reader.getChild("arc").getObject();
    // The field's initial true is the fallback, so a stored node without "sector" loads as a
    // sector.
    sector = reader.getChild("sector").getBooleanOrDefault(sector);
    addParent(arc);
  }

  public Class getParentType(int index)
  {
    if (index == 0)
      return IArcObject.class;
    else
      throw new IllegalArgumentException("Only 0 index supported");
  }

  public void validate(InvalidationFlags flags)
  {
    Vector2D c = arc.getCenter();
    double r = arc.getRadius();
    // The frame is the square around the center: center (3, 4) and radius 2 give x 1, y 2 and size
    // 4. Angles go from radians to degrees and are negated to flip the rotation sense, so start
    // π/2 and extent π/4 become -90° and -45°.
    Arc2D.Double circle = new Arc2D.Double(
      c.x - r, c.y - r,
      2 * r, 2 * r,
      -Math.toDegrees(arc.getAngleStart()),
      -Math.toDegrees(arc.getAngleExtent()),
      sector ? Arc2D.PIE : Arc2D.CHORD
    );
    ((AreaGlue)getOwner()).setArea(new Area(circle));
  }

  public IAnalytics analytics()
  {
    return new FunctionCall(1) {
      public Area compute()
      {
        ArcCurve curve;
        // A set argument replaces the stored arc; otherwise the current parent is read each time
        // compute runs.
        if (isArgumentSet(0))
          curve = (ArcCurve) get(0);
        else
          curve = arc;

        Vector2D c = curve.getCenter();
        double r = curve.getRadius();
        double a1 = curve.getAngleStart();
        double ae = curve.getAngleExtent();
        Arc2D.Double circle = new Arc2D.Double(
          c.x - r, c.y - r,
          2 * r, 2 * r,
          -Math.toDegrees(a1),
          -Math.toDegrees(ae),
          sector ? Arc2D.PIE : Arc2D.CHORD
        );
        return new Area(circle);
      }
    };
  }

  public boolean doesStrictlyDependsOn(ICanvasObject other)
  {
    return other == arc || arc.doesStrictlyDependOn(other);
  }

  public void visitParents(IHierarchyVisitor visitor)
  {
    visitor.visit(arc);
  }

  public boolean isParentsValid()
  {
    return arc.isValid();
  }

  public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException
  {
    if (!replaceParent(oldParent, newParent))
      return false;

    // Only reached when the parent slot accepted the new object, so the field, the slot and the
    // owner's notification agree.
    arc = (IArcObject) newParent;
    ((AreaGlue)getOwner()).parentReplaced(oldParent, newParent);

    return true;
  }

  public IArcObject getArc()
  {
    return arc;
  }

  public void setArc(IArcObject arc)
  {
    setParent(0, arc);
  }

  public boolean isSector()
  {
    return sector;
  }

  public void setSector(boolean sector)
  {
    this.sector = sector;
    invalidate();
  }

  public Vector2D transferMovement(int k, Vector2D direction)
  {
    return direction;
  }

  public void save(StorageWriteNode writer) throws StorageException
  {
    super.save(writer);
    writer.createChild("arc").put(arc);
    writer.createChild("sector").setBoolean(sector);
  }

  public String name()
  {
    return sector ? "CircleSector" : "CircleSegment";
  }
}
