/*
 * Renders circles and arcs, builds their model-space shapes and reports their screen bounds. draw
 * picks a strategy from the radius in screen pixels. Moderate radii go through drawCircle or
 * drawArc, which build the ellipse or arc in screen space and hand it to drawShapeOutline. Very
 * large radii are replaced by straight lines through drawCircleWithParents, drawSmartCircle or
 * drawArcEnds, which end in drawRay or drawLine. Both outline paths skip work outside the paint
 * context's clip rectangle and add a two-pixel selection halo on each side when the object is
 * selected and not tracing.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ISmartable;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.Snapshot;
import rus.sketchpad.view.styles.CurveStyle;

public class ArcRenderer extends BaseRenderer implements LineRenderer {

	/**
	 * Builds the arc or full circle as a shape in model coordinates.
	 */
	public Snapshot createShape(IArcObject arc, CanvasStyle canvasStyle, Rectangle2D clipBounds) {
		CurveStyle style = (CurveStyle) canvasStyle;
		double radius = arc.getRadius();
		Vector2D center = arc.getCenter();
		ISheet sheet = arc.getOwner().getSheet();
		// Only a circle can be non-smart; any other arc object counts as smart and is built as an
		// arc. A non-smart circle becomes a full ellipse framed by the square of side 2·radius
		// around the center.
		boolean smart = arc instanceof ICircleObject ? ((ICircleObject) arc).isSmart() : true;
		if (!smart)
			return new ShapeRenderer(new Ellipse2D.Double(center.x - radius, center.y - radius, 2
					* radius, 2 * radius), style);
		Arc2D pnt = new Arc2D.Double(center.x - radius, center.y - radius, 2 * radius, 2 * radius, 0, 0, Arc2D.OPEN);
		// The arc's own parameter range is used unless the object is ISmartable and currently
		// smart; then the range computed against the owner's sheet replaces both bounds.
		double rangeLower = arc.getRangeLower();
		double rangeUpper = arc.getRangeUpper();
		if (arc instanceof ISmartable) {
			ISmartable smartable = (ISmartable) arc;
			if (smartable.isSmart()) {
				Range rang = smartable.getSmartRange(sheet);
				rangeLower = rang.getLower();
				rangeUpper = rang.getUpper();
			}
		}
		Vector2D p1 = arc.toCoordinate(rangeLower);
		Vector2D p2 = arc.toCoordinate(rangeUpper);
		// The arc's start and end angles come from the two end points, taken as directions from
		// the center; they are passed in reverse order because model space has y up.
		pnt.setAngles(p2.x, p2.y, p1.x, p1.y);
		return new ShapeRenderer(pnt, style);
	}

	/**
	 * Draws the ellipse or arc with the object's style, skipping it when its bounds miss the clip
	 * rectangle. For a selected object outside tracing it then reuses the same shape, resetting
	 * only its frame, to draw halos at radius plus and minus two pixels. An Arc2D keeps its start
	 * and extent on setFrame, so the halos cover the same span. Example: radii 50 by 50 give halo
	 * frames of radius 52 and 48. The caller's shape is left with the inner frame.
	 */
	protected void drawShapeOutline(Point2D center, ScreenSize radius, RectangularShape shape, Graphics2D g2d,
	                                PaintContext paintContext, CurveStyle style) {
		Rectangle2D bounds = shape.getBounds2D();
		if (!bounds.intersects(paintContext.getClipRect()))
			return;
		applyStyle(paintContext, style, g2d);
		g2d.draw(shape);

		if (!paintContext.isSelected() || paintContext.isTracing())
			return;
		applySelectionStyle(paintContext, style, g2d);
		double rx = radius.width + 2;
		double ry = radius.height + 2;
		shape.setFrame(center.getX() - rx, center.getY() - ry, 2 * rx, 2 * ry);
		g2d.draw(shape);
		rx = radius.width - 2;
		ry = radius.height - 2;
		shape.setFrame(center.getX() - rx, center.getY() - ry, 2 * rx, 2 * ry);
		g2d.draw(shape);
	}

	/**
	 * Line counterpart of drawShapeOutline: draws the segment if it touches the clip rectangle
	 * and, when selected outside tracing, two parallel halo lines.
	 */
	private void drawLine(Graphics2D g2d, Point2D p1, Point2D p2, CurveStyle style,
	                      PaintContext paintContext) {
		Line2D line = new Line2D.Double(p1, p2);
		if (!line.intersects(paintContext.getClipRect()))
			return;
		applyStyle(paintContext, style, g2d);
		g2d.draw(line);

		if (!paintContext.isSelected() || paintContext.isTracing())
			return;
		double dx = p1.getX() - p2.getX();
		double dy = p1.getY() - p2.getY();
		double l = Math.sqrt(dx * dx + dy * dy);
		// (ddx, ddy) is the segment's direction turned a quarter turn and scaled to length 2.
		// Example: p1 (0,0) and p2 (3,4) give dx -3, dy -4, l 5 and offset (-1.6, 1.2), which is 2
		// long and perpendicular to the segment.
		double ddx = 2 * dy / l;
		double ddy = -2 * dx / l;
		applySelectionStyle(paintContext, style, g2d);
		line.setLine(p1.getX() + ddx, p1.getY() + ddy, p2.getX() + ddx, p2.getY() + ddy);
		g2d.draw(line);
		line.setLine(p1.getX() - ddx, p1.getY() - ddy, p2.getX() - ddx, p2.getY() - ddy);
		g2d.draw(line);
	}


	protected void drawCircle(ICircleObject circle, ISpace space, Graphics2D g2d, PaintContext paintContext,
	                          CurveStyle style) {
		// scaleToScreen yields separate horizontal and vertical radii, so the drawn shape is an
		// ellipse framed by them.
		Point2D pos = space.toScreen(circle.getCenter());
		ScreenSize radius = space.scaleToScreen(circle.getRadius(), circle.getRadius());
		drawShapeOutline(pos, radius,
				new Ellipse2D.Double(pos.getX() - radius.width, pos.getY() - radius.height, 2 * radius.width, 2 * radius.height),
				g2d, paintContext, style);
	}

	/**
	 * Screen-space counterpart of createShape for smart objects: the range is chosen the same way,
	 * but the end points are converted to screen points and passed to setAngles in their own
	 * order, where createShape reverses them.
	 */
	protected void drawArc(ISheet sheet, IArcObject arc, ISpace space, Graphics2D g2d, PaintContext paintContext,
	                       CurveStyle style) {
		Point2D pos = space.toScreen(arc.getCenter());
		ScreenSize radius = space.scaleToScreen(arc.getRadius(), arc.getRadius());
		Arc2D pnt = new Arc2D.Double(pos.getX() - radius.width, pos.getY() - radius.height,
		                             2 * radius.width, 2 * radius.height, 0, 0, Arc2D.OPEN);
		double rangeLower = arc.getRangeLower();
		double rangeUpper = arc.getRangeUpper();
		if ( arc instanceof ISmartable) {
			ISmartable smartable = (ISmartable)arc;
			if ( smartable.isSmart()) {
				Range rang = smartable.getSmartRange(sheet);
				rangeLower = rang.getLower();
				rangeUpper = rang.getUpper();
			}
		}
		Vector2D p1 = arc.toCoordinate(rangeLower);
		Vector2D p2 = arc.toCoordinate(rangeUpper);
		pnt.setAngles(space.toScreen(p1), space.toScreen(p2));
		drawShapeOutline(pos, radius, pnt, g2d, paintContext, style);
	}

	/**
	 * Returns the first point from GeometryHelper.circleRectHits for this circle and frame, or
	 * null when that list is empty.
	 */
	protected Vector2D findIntersection(Vector2D center, double radius, Rectangle2D frame) {
		List result = GeometryHelper.circleRectHits(center, radius, frame);
		return result.isEmpty() ? null : (Vector2D)result.get(0);
	}

	/**
	 * Collects the positions of the arc's parents that are point objects and lie on the arc
	 * according to contains; other parents are ignored, and the list keeps parent order.
	 */
	protected List getPointsOnArc(IArcObject circle) {
		List points = circle.getParents();
		List res = new ArrayList(3);
		for (Iterator iterator = points.iterator(); iterator.hasNext();) {
			Object candidate = iterator.next();
			if (!(candidate instanceof IPointObject))
				continue;
			IPointObject p  = (IPointObject) candidate;
			if ( circle.contains(p.getVector()) )
				res.add(p.getVector());
		}
		return res;
	}

	protected boolean hasPointsOnArc(IArcObject circle) {
		return ! getPointsOnArc(circle).isEmpty();
	}

	/**
	 * rayRectRange gives the interval of the parameter t along vector that is drawn; null means
	 * nothing is drawn. Both ends are origin + t·vector at the interval bounds, converted to
	 * screen points.
	 */
	protected void drawRay(Vector2D origin, Vector2D vector, ISpace space, Graphics2D g2d, PaintContext paintContext,
	                       CurveStyle style) {
		Range rang = GeometryHelper.rayRectRange(space.getFrame(), origin, vector);
		if (rang == null)
			return;
		Vector2D p1 = new Vector2D(origin.getX() + rang.getLower() * vector.getX(),
		                           origin.getY() + rang.getLower() * vector.getY());
		Vector2D p2 = new Vector2D(origin.getX() + rang.getUpper() * vector.getX(),
		                           origin.getY() + rang.getUpper() * vector.getY());
		drawLine(g2d, space.toScreen(p1), space.toScreen(p2), style, paintContext);
	}

	/**
	 * Replaces a very large non-smart circle with one straight line in model space, chosen from
	 * the number of parent points lying on it.
	 */
	protected void drawCircleWithParents(IArcObject circle, ISpace space, Graphics2D g2d, PaintContext paintContext,
	                                     CurveStyle style) {
		List points = getPointsOnArc(circle);
		Vector2D origin;
		Vector2D vector;
		Rectangle2D frame = space.getFrame();
		// With exactly three points the line runs parallel to the chord from point 0 to point 1,
		// halfway between that chord and point 2; delta is the signed distance of point 2 from the
		// chord along the unit normal. Example: points (0,0), (2,0) and (1,1) give vector (2,0),
		// normal (0,1) and delta 2, so origin is (0, 0.5) and the line is y = 0.5.
		if (3 == points.size()) {
			Vector2D[] rgPoints = (Vector2D[]) points.toArray(new Vector2D[points.size()]);
			vector =  rgPoints[1].diff(rgPoints[0]);
			Vector2D normal = new Vector2D(-vector.getY(), vector.getX()).norm();
            double delta = (rgPoints[0].x - rgPoints[2].x) * vector.y + vector.x * (rgPoints[2].y - rgPoints[0].y);
            delta /= Math.sqrt(vector.x * vector.x + vector.y * vector.y);
			origin = new Vector2D(rgPoints[0].x + normal.x * delta / 2, rgPoints[0].y + normal.y * delta / 2);
		} else if (1 < points.size()) {
			throw new IllegalStateException("Attempted to render the unknown type of circle! parents: " + points.size());
		} else {
			origin = findIntersection(circle.getCenter(), circle.getRadius(), frame);
			if ( null == origin)
			    return;
			Vector2D line = circle.getCenter().diff(origin);
			vector = new Vector2D(-line.getY(), line.getX());
		}
		drawRay(origin, vector, space, g2d, paintContext, style);
	}

    /**
     * Approximates a very large smart circle by the chord between the two ends of its smart range.
     * Range values are fractions of a full turn: 0.25 maps to π/2, the point center + (0, radius).
     * The chord is skipped when the line from p1 along it gets no range inside the frame.
     */
    protected void drawSmartCircle(ISheet sheet, ICircleObject circle, ISpace space, Graphics2D g2d, PaintContext paintContext, CurveStyle style) {
        Vector2D center = circle.getCenter();
	    double radius = circle.getRadius();
        Range rang = circle.getSmartRange(sheet);
        double angle1 = rang.getLower() * 2 * Math.PI;
        double angle2 = rang.getUpper() * 2 * Math.PI;
        Vector2D p1 = new Vector2D(center.getX() + radius * Math.cos(angle1), center.getY() + radius * Math.sin(angle1));
        Vector2D p2 = new Vector2D(center.getX() + radius * Math.cos(angle2), center.getY() + radius * Math.sin(angle2));
 		Vector2D vector = p2.diff(p1);
 		if (GeometryHelper.rayRectRange(space.getFrame(), p1, vector)==null )
 		    return;
        drawLine(g2d, space.toScreen(p1), space.toScreen(p2), style, paintContext);
    }

	/**
	 * Compares the polar angles phi of p1 and p2 around center. When angle1 is at most π it
	 * returns true if angle2 exceeds π or is at least angle1; otherwise it returns true if angle2
	 * is at most π or at least angle1. Example: angle1 π/2 gives false for angle2 π/4 and true for
	 * 3π/4 or 3π/2.
	 */
	protected boolean isAngleBetween(Vector2D center, Vector2D p1, Vector2D p2) {
		double angle1 = p1.diff(center).phi();
		double angle2 = p2.diff(center).phi();
        if ( angle1 <= Math.PI)
		    return angle2 > Math.PI || (angle2 >=  angle1);
        return angle2 <= Math.PI || (angle2 >=  angle1);
	}

	/**
	 * Approximates a very large arc from its own range ends; the smart range is not consulted
	 * here. When isAngleBetween holds it draws the chord between the ends. Otherwise it draws two
	 * lines leaving the ends outward, each continuing the chord's direction away from the other
	 * end up to the upper bound of its frame range, and skips a line whose range is null.
	 */
	protected void drawArcEnds(IArcObject arc, ISpace space, Graphics2D g2d, PaintContext paintContext, CurveStyle style) {
		double rangeLower = arc.getRangeLower();
		double rangeUpper = arc.getRangeUpper();
        Vector2D rp1 = arc.toCoordinate(rangeLower);
        Vector2D rp2 = arc.toCoordinate(rangeUpper);
		Vector2D center = arc.getCenter();
		Rectangle2D frame = space.getFrame();
        if (isAngleBetween(center, rp1, rp2)) {
			if (GeometryHelper.rayRectRange(frame, rp1, rp2.diff(rp1))==null )
				return;
			drawLine(g2d, space.toScreen(rp1), space.toScreen(rp2), style, paintContext);
		} else {
			Vector2D vector1 = rp2.diff(rp1);
			Vector2D vector2 =rp1.diff(rp2);
			Range rang1 = GeometryHelper.rayRectRange(frame, rp2, vector1);
			Range rang2 = GeometryHelper.rayRectRange(frame, rp1, vector2);
			if (null != rang1) {
				Vector2D p2 = rp2.add(vector1.mul(rang1.getUpper()));
				drawLine(g2d, space.toScreen(rp2), space.toScreen(p2), style, paintContext);
			}
			if (null != rang2) {
				Vector2D p1 = rp1.add(vector2.mul(rang2.getUpper()));
				drawLine(g2d, space.toScreen(rp1), space.toScreen(p1), style, paintContext);
			}
		}
	}

    /**
     * Only a circle takes the chord path through its smart range; other arcs go through
     * drawArcEnds.
     */
    protected void drawArcOrCircle(ISheet sheet, IArcObject obj, ISpace space, Graphics2D g2d, PaintContext paintContext, CurveStyle style) {
        if ( obj instanceof ICircleObject )
            drawSmartCircle(sheet, (ICircleObject) obj, space, g2d, paintContext, style);
        else
            drawArcEnds(obj, space, g2d, paintContext, style);
    }

    /**
	 * Paints the object to given graphics context. <br>
	 * Very large circles and arcs are approximated by straight lines.
	 */
	public void draw(ISheet sheet, IArcObject arc, Graphics2D g2d, PaintContext paintContext, BoundsContext boundsContext) {
		CurveStyle style = (CurveStyle) arc.getStyle();
		ISpace space = arc.getOwner().getSpace();
		ScreenSize radius = space.scaleToScreen(arc.getRadius(), arc.getRadius());
		// Threshold in screen pixels for switching from exact curves to straight lines; it is
		// halved to 20000 when parent points lie on the arc. Example: a 30000-pixel radius is
		// drawn as a curve with no points on it, but as lines when a parent point lies on it.
		final double MAX = 40000;
		double significan = hasPointsOnArc(arc) ? MAX / 2 : MAX;
		boolean smart = arc instanceof ICircleObject ? ((ICircleObject) arc).isSmart() : true;
		if (radius.width < significan && radius.height < significan) {
			// The cast to ICircleObject holds because smart is false only for circles.
			if (!smart)
				drawCircle((ICircleObject)arc, space, g2d, paintContext, style);
			else
				drawArc(sheet, arc, space, g2d, paintContext, style);
		} else
			if (!smart)
				drawCircleWithParents(arc, space, g2d, paintContext, style);
			else
                drawArcOrCircle(sheet, arc, space, g2d, paintContext, style);
	}

	/**
	 * Returns null when either screen radius reaches 20000 pixels. Otherwise the box around the
	 * center grows by 8 pixels on each side: 2 for the selection halo and 6 more. Example: center
	 * (200,200) and radius 100 give (92, 92, 216, 216).
	 */
	public Rectangle2D getBounds(IArcObject arc, ISheet sheet, BoundsContext boundsContext) {
		ISpace space = arc.getOwner().getSpace();
		Point2D pos = space.toScreen(arc.getCenter());
		ScreenSize radius = space.scaleToScreen(arc.getRadius(), arc.getRadius());
		final double MAX = 20000;
		if (radius.width >= MAX || radius.height >= MAX)
			return null;
		double rx = radius.width + 2 + 6;
		double ry = radius.height + 2 + 6;
		return new Rectangle2D.Double(pos.getX() - rx, pos.getY() - ry, 2 * rx, 2 * ry);
	}

	@Override
	public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext) {
		return getBounds((IArcObject) object, sheet, boundsContext);
	}

	public void draw(ISheet sheet, ICanvasObject object, Graphics2D g2d, PaintContext paintContext, BoundsContext boundsContext) {
		draw(sheet, (IArcObject) object, g2d, paintContext, boundsContext);
	}

	public Snapshot createShape(ICanvasObject object, CanvasStyle canvasStyle, Rectangle2D clipBounds) {
		return createShape((IArcObject) object, canvasStyle, clipBounds);
	}

}
