/*
 * Builds a filled Area between a locus curve and a horizontal baseline, over an X range that is
 * compared with each node's parameter. The baseline is either a fixed value or the minimum or
 * maximum Y of the space frame, depending on fill direction. The range is either the frame's X
 * extent (autoAdjustFrame) or the start and end params. When either setting depends on the frame,
 * the glue listens to the owner's space and invalidates when it moves, resizes or transforms.
 * validate and the FunctionCall from analytics gather the same inputs and call the static
 * buildArea, which walks the locus nodes into closed polygons and clips them.
 */
package rus.sketchpad.model.impl.geom.cag;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.canvas.factory.AbstractGlue2;
import app.geometry.curve.FunctionCall;
import locus.LocusObject;

import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.renderers.RenderUtils;

/**
 * A 'Filled Locus' glue. It fills space of the locus with the area, using the
 * vertical direction.
 *
 */
public class FilledLocusGlue extends AbstractGlue2 implements SpaceListener
{
  private LocusObject locus;
  private boolean autoAdjustFrame = false;
  private boolean fillDown;
  /**
   * Zero for a new glue but -1000 and 1000 when loaded without stored values; only used when
   * autoAdjustFrame is off, and may be given in either order.
   */
  private double startParam, endParam;
  /**
   * False for a new glue, true when loaded without a stored value.
   */
  private boolean useFrameBaseline;
  private double baseLine;

  public FilledLocusGlue(LocusObject locus)
  {
    this(locus, false);
  }

  public FilledLocusGlue(LocusObject locus, boolean autoAdjustFrame)
  {
    super("area-glue:filled-locus");
    this.locus = locus;
    this.autoAdjustFrame = autoAdjustFrame;
    addParent(locus);
  }

  public FilledLocusGlue(StorageReadNode reader) throws StorageException
  {
    super(reader, "area-glue:filled-locus");
    autoAdjustFrame = reader.getChild("auto-adjust-frame").getBooleanOrDefault(autoAdjustFrame);
    locus = (LocusObject) reader.getChild("locus").getObject();
    addParent(locus);
    startParam = reader.getChild("start-param").getDoubleOrDefault(-1000);
    endParam = reader.getChild("end-param").getDoubleOrDefault(1000);
    baseLine = reader.getChild("baseline").getDoubleOrDefault(0);
    useFrameBaseline = reader.getChild("use-frame-baseline").getBooleanOrDefault(true);
    fillDown = reader.getChild("side").getBooleanOrDefault(false);
  }

  public boolean isAutoAdjustFrame()
  {
    return autoAdjustFrame;
  }

  public void setAutoAdjustFrame(boolean autoAdjustFrame)
  {
    this.autoAdjustFrame = autoAdjustFrame;
    invalidate();
  }

  public LocusObject getLocus()
  {
    return locus;
  }

  public void setLocus(LocusObject locus)
  {
    setParent(0, locus);
  }

  public boolean isFillDown()
  {
    return fillDown;
  }

  public void setFillDown(boolean toBottom)
  {
    this.fillDown = toBottom;
    invalidate();
  }

  public double getStartParam()
  {
    return startParam;
  }

  public void setStartParam(double startParam)
  {
    this.startParam = startParam;
    invalidate();
  }

  public double getEndParam()
  {
    return endParam;
  }

  public void setEndParam(double endParam)
  {
    this.endParam = endParam;
    invalidate();
  }

  public boolean isUseFrameBaseline()
  {
    return useFrameBaseline;
  }

  public void setUseFrameBaseline(boolean useFrameBaseline)
  {
    this.useFrameBaseline = useFrameBaseline;
    invalidate();
  }

  public double getBaseLine()
  {
    return baseLine;
  }

  public void setBaseLine(double baseLine)
  {
    this.baseLine = baseLine;
    invalidate();
  }

  public Class getParentType(int index)
  {
    if (index == 0)
      return LocusObject.class;
    else
      throw new IllegalArgumentException("Index can be 0(Locus) only, but got " + index);
  }

  private void updateFrameListener()
  {
    ISpace space = ((AreaGlue)getOwner()).getOwner().getSpace();
    // Removed unconditionally first, so calling this on every validate leaves at most one
    // registration, and none once both frame-dependent options are off.
    space.removeChangeListener(this);
    if (isUseFrameBaseline() || autoAdjustFrame)
      space.addChangeListener(this);
  }

  public void attach(AreaGlue owner)
  {
    // super.attach must run first, since updateFrameListener reaches the space through getOwner.
    super.attach(owner);
    updateFrameListener();
  }

  public void detach()
  {
    // detach self as listener in any case
    ((AreaGlue)getOwner()).getOwner().getSpace().removeChangeListener(this);
    super.detach();
  }

  public void validate(InvalidationFlags flags)
  {
    // Re-syncs the listener on each validation, so changes to either flag take effect here.
    updateFrameListener();

    Locus curve = locus.getCurve();
    AreaGlue owner = (AreaGlue)getOwner();
    Rectangle2D frame = owner.getOwner().getSpace().getFrame();
    // With the frame's Y running from -5 to 5, the baseline is -5 when filling down and 5
    // otherwise; the fixed baseLine is used when useFrameBaseline is off.
    float baseLine = (float) (isUseFrameBaseline() ? (isFillDown() ? frame.getMinY() : frame.getMaxY()) : this.baseLine);

    double minX = 0, maxX = 0;
    if (autoAdjustFrame)
    {
      minX = frame.getMinX();
      maxX = frame.getMaxX();
    }
    else
    {
      // Start 3 and end -2 give minX -2 and maxX 3.
      minX = Math.min(getStartParam(), getEndParam());
      maxX = Math.max(getStartParam(), getEndParam());
    }
    owner.setArea(buildArea(curve, minX, maxX, isFillDown(), baseLine));
  }

  public IAnalytics analytics()
  {
    return new FunctionCall(1) {
      @Override
      public Area compute()
      {
        // State is read when compute runs, not when the FunctionCall is created, so later setter
        // changes apply.
        AreaGlue glue = (AreaGlue)FilledLocusGlue.this.getOwner();
        Locus curve;
        // A set argument replaces the locus curve; frame, baseline and range still come from this
        // glue.
        if (isArgumentSet(0))
          curve = (Locus) get(0);
        else
          curve = locus.getCurve();

        Rectangle2D frame = glue.getOwner().getSpace().getFrame();
        float baseLine = (float) (isUseFrameBaseline() ? (isFillDown() ? frame.getMinY() : frame.getMaxY()) : FilledLocusGlue.this.getBaseLine());

        double minX = 0, maxX = 0;
        if (autoAdjustFrame)
        {
          minX = frame.getMinX();
          maxX = frame.getMaxX();
        }
        else
        {
          // As in validate, the params are ordered so a reversed pair still gives a valid range.
          minX = Math.min(getStartParam(), getEndParam());
          maxX = Math.max(getStartParam(), getEndParam());
        }

        return buildArea(curve, minX, maxX, isFillDown(), baseLine);
      }
    };
  }

  /**
   * Each run of consecutive non-empty nodes becomes one polygon. It rises from the baseline to the
   * first point, follows the curve and drops back to the baseline under the last point. The runs
   * are joined into one Area, then clipped to minX..maxX and to the band between the baseline and
   * the curve's Y extent. An empty locus yields an empty Area.
   */
  public static Area buildArea(Locus curve, double minX, double maxX, boolean fillDown, float baseLine)
  {
    Area area = new Area();
    int count = curve.size();
    Point2D lastPoint = null;
    float x0 = baseLine;
    GeneralPath path = null;
    // Extremes start far apart so the first point sets both.
    double minY = 8.988465674311579E307;
    double maxY = -8.988465674311579E307;
    for (LocusNode curNode = curve.getFirst(); curNode != null; curNode = curNode.getNext())
    {
      if (!curNode.isEmpty())
      {
        Vector2D v = curNode.getPoint();
        Point2D point = new Point2D.Double(v.x, v.y);
        RenderUtils.clampToBounds(point);
        if (maxY < point.getY())
          maxY = point.getY();
        if (minY > point.getY())
          minY = point.getY();

        LocusNode prevNode = curNode.getPrevious();
        // Continue the current run only when the previous node held a point and a path is open.
        if (prevNode != null && !prevNode.isEmpty() && path != null)
        {
          // Points outside the range are skipped while they stay on one side; when the side code
          // changes, the last skipped point and this one are joined. With range 0..10 and
          // parameters -3, -1, 2, the point at -1 is skipped and then joined to the point at 2.
          if (!isPointInRange(prevNode, minX, maxX))
          {
            int sc1 = getSideCode(curNode, minX, maxX);
            int sc2 = getSideCode(prevNode, minX, maxX);
            if (sc1 != sc2)
            {
              path.lineTo((float) lastPoint.getX(), (float) lastPoint.getY());
              path.lineTo((float) point.getX(), (float) point.getY());
            }
          }
          else
          {
            path.lineTo((float) point.getX(), (float) point.getY());
          }
        }
        else
        {
          // Starts a run with a vertical edge from the baseline to the first point; x0 is the
          // baseline's Y value.
          path = createPath(count);
          path.moveTo((float) point.getX(), x0);
          path.lineTo((float) point.getX(), (float) point.getY());
        }

        lastPoint = point;
      }
      else if (lastPoint != null)
      {
        path.lineTo((float) lastPoint.getX(), (float) lastPoint.getY());
        path.lineTo((float) lastPoint.getX(), x0);
        path.closePath();
        area.add(new Area(path));
        path = null;
        lastPoint = null;
      }
    }
    // Closes the last run when the locus does not end with an empty node.
    if (lastPoint != null)
    {
      path.lineTo((float) lastPoint.getX(), (float) lastPoint.getY());
      path.lineTo((float) lastPoint.getX(), x0);
      path.closePath();
      area.add(new Area(path));
      path = null;
    }

    // clip to the horizontal range and the baseline
    Rectangle2D.Double clipRect = new Rectangle2D.Double(minX, x0, maxX - minX, maxY);
    if (fillDown)
      clipRect.setFrameFromDiagonal(minX, x0, maxX, Math.max(maxY, x0));
    else
      clipRect.setFrameFromDiagonal(minX, minY, maxX, Math.max(x0, minY));

    area.intersect(new Area(clipRect));
    return area;
  }

  private static GeneralPath createPath(int count)
  {
    // count + 30 is only the initial capacity; the path grows beyond it as needed.
    return new GeneralPath(GeneralPath.WIND_NON_ZERO, count + 30);
  }

  private static boolean isPointInRange(LocusNode node, double minX, double maxX)
  {
    int sideCode = getSideCode(node, minX, maxX);
    double param = node.getParameter();
    return (sideCode == 0) && (param >= minX) && (param <= maxX);
  }

  private static int getSideCode(LocusNode node, double minX, double maxX)
  {
    // A non-zero node type is returned unchanged as the side code, so only type 0 nodes are
    // classed by parameter: 4 below minX, 8 above maxX, 0 within.
    int type = node.getType();
    if (type != 0)
      return type;
    double param = node.getParameter();
    if (param < minX)
      return 4;
    else if (param > maxX)
      return 8;
    else
      return 0;
  }

  public boolean isParentsValid()
  {
    return locus.isValid();
  }

  public boolean doesStrictlyDependsOn(ICanvasObject other)
  {
    return other == locus || locus.doesStrictlyDependOn(other);
  }

  public void visitParents(IHierarchyVisitor visitor)
  {
    visitor.visit(locus);
  }

  public Vector2D transferMovement(int k, Vector2D direction)
  {
    if (k == 0)
      return direction;
    else
      throw new IllegalArgumentException("Only 0 supported");
  }

  public boolean substitute(ICanvasObject oldObject, ICanvasObject newObject) throws SubstituteException
  {
    // A false result means oldObject was not a parent, and nothing is rebound.
    if (!replaceParent(oldObject, newObject))
      return false;

    // rebind the properties
    this.locus = (LocusObject) getParents().get(0);
    ((AreaGlue)getOwner()).parentReplaced(oldObject, newObject);

    return true;
  }

  public void setParent(int k, ICanvasObject newParent) throws SubstituteException
  {
    ICanvasObject oldParent = getParents().get(k);
    super.replaceParentAt(k, newParent);
    // The field is re-read from slot 0 after the replacement, so it matches the stored parent.
    this.locus = (LocusObject) getParents().get(0);
    ((AreaGlue)getOwner()).parentReplaced(oldParent, newParent);
  }

  public void save(StorageWriteNode writer) throws StorageException
  {
    super.save(writer);
    writer.createChild("locus").put(this.locus);
    writer.createChild("auto-adjust-frame").setBoolean(this.autoAdjustFrame);
    writer.createChild("side").setBoolean(this.fillDown);
    writer.createChild("start-param").setDouble(this.startParam);
    writer.createChild("end-param").setDouble(this.endParam);
    writer.createChild("baseline").setDouble(this.baseLine);
    writer.createChild("use-frame-baseline").setBoolean(this.useFrameBaseline);
  }

  public void objectChanged(ICanvasObject object, InvalidationFlags flags)
  {
    if (flags.intersects(InvalidationFlags.MATH)) {
      invalidate();
    }
  }

  public void spaceMoved()
  {
    // Frame events matter only when the baseline or the X range comes from the frame; otherwise
    // the area does not depend on the space.
    if (useFrameBaseline || autoAdjustFrame)
      invalidate();
  }

  public void spaceResized()
  {
    if (useFrameBaseline || autoAdjustFrame)
      invalidate();
  }

  public void transformationChanged()
  {
    if (useFrameBaseline || autoAdjustFrame)
      invalidate();
  }
}
