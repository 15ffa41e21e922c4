/*
 * Draws vector objects as arrows in screen space, builds their model-space line shape and computes
 * their screen bounds. createShape, draw and getBounds share one visibility test: a zero vector,
 * or a segment from origin to origin + vector that does not meet the visible frame, gives an empty
 * snapshot, no drawing or empty bounds. drawArrow draws a shortened shaft, a head from one of the
 * static head builders and, when selected outside tracing, two offset halo lines. drawArrow and
 * drawOffsetLine both reuse the line field, so each call overwrites it.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.Snapshot;
import rus.sketchpad.view.VectorArrowType;
import rus.sketchpad.view.styles.VectorStyle;

public class ArrowRenderer extends BaseRenderer implements LineRenderer {

	public static final double SQRT_2 = Math.sqrt(2);
	protected final Line2D line = new Line2D.Double(0, 0, 0, 0);

	/**
	 * Builds the vector as a line in model coordinates; empty when the vector
	 * has zero length or lies outside the visible frame.
	 */
	public Snapshot createShape(IVectorObject obj, CanvasStyle canvasStyle, Rectangle2D clipBounds) {
		VectorStyle style = (VectorStyle) obj.getStyle();
		Vector2D vector = obj.getVector();
		Vector2D origin = obj.getOrigin();
		if (vector.x == 0 && vector.y == 0)
			return EmptySnapshot.EMPTY;
		ISpace space = obj.getOwner().getSpace();
		Rectangle2D frame = space.getFrame();
		Range rang = GeometryHelper.rayRectRange(frame, origin, vector);
		if (rang == null)
			return EmptySnapshot.EMPTY;
		// A null union with the parameter interval 0 to 1 is taken to mean the segment itself lies
		// outside the frame, even when the ray beyond it reaches the frame.
		if (rang.union(0, 1)==null)
			return EmptySnapshot.EMPTY;
		Vector2D end = origin.translate(vector);
		Line2D line = new Line2D.Double(origin.x, origin.y, end.x, end.y);
		return new ShapeRenderer(line, style);
	}

	public void draw(ISheet sheet, IVectorObject vo, Graphics2D g, PaintContext paintContext, BoundsContext boundsContext) {
		VectorStyle style = (VectorStyle) vo.getStyle();
		Vector2D vector = vo.getVector();
		Vector2D origin = vo.getOrigin();
		if (vector.x == 0 && vector.y == 0)
			return;
		ISpace space = vo.getOwner().getSpace();
		Rectangle2D frame = space.getFrame();
		Range rang = GeometryHelper.rayRectRange(frame, origin, vector);
		if (rang == null)
			return;
		if (rang.union(0, 1)==null)
			return;
		drawArrow(g, vo, style, space, paintContext);
	}

	private void drawArrow(Graphics2D g, IVectorObject vo, VectorStyle style, ISpace space, PaintContext paintContext) {
		Vector2D vector = vo.getVector();
		Vector2D origin = vo.getOrigin();
		Vector2D end = origin.translate(vector);
		Point2D p1 = space.toScreen(origin);
		Point2D p2 = space.toScreen(end);
		// (ux, uy) is the unit vector from the tip p2 back toward the origin p1; the head builders
		// get its negation, which points toward the tip.
		double dx = p1.getX() - p2.getX();
		double dy = p1.getY() - p2.getY();
		double l = Math.sqrt(dx * dx + dy * dy);
		double ux = dx / l;
		double uy = dy / l;
		double w = style.getArrowWidth();
		double h = style.getArrowLength();
		// lw scales how far the shaft stops short of the tip. Example: arrow length 10, width 5
		// and line width 1 stop it 11·1/5 = 2.2 pixels before the tip.
		float lw = RenderUtils.lineWidthFor(style.getLineType());
		// the shaft stops short of the tip so it does not stick out of the arrow head
		line.setLine(p1.getX(), p1.getY(), p2.getX() + ux * (h + 1) *lw/w, p2.getY() + uy * (h + 1) *lw/w);
		// The clip test uses the full end points grown by the head size, so a head that reaches
		// into the clip rectangle still counts.
		Rectangle2D bounds = getArrowBounds(vo, space);
		if (!bounds.intersects(paintContext.getClipRect()))
			return;
		applyStyle(paintContext, style, g);
		g.draw(line);
		VectorArrowType arrowType = style.getArrowType();
		// The head always uses the display color, while applyStyle gives a selected shaft its own
		// style color.
		g.setColor( paintContext.toDisplayColor(style.getColor()) );

		// Only PLAIN and ROUNDED are filled and THIN is stroked; any other arrow type leaves only
		// the shaft.
		if (arrowType == VectorArrowType.PLAIN) {
			g.fill(createPlainHead(p2, -ux, -uy, w, h));
		} else if (arrowType == VectorArrowType.THIN){
			g.draw(createThinHead(p2, -ux, -uy, w, h));
		}  else if (arrowType == VectorArrowType.ROUNDED){
			g.fill(createRoundedHead(p2, -ux, -uy, w, h));
		}

		if (!paintContext.isSelected() || paintContext.isTracing())
			return;
		double ddx = 2 * dy / l;
		double ddy = -2 * dx / l;
		// The halo lines stop h pixels short of the tip, at the base of the head.
		p2.setLocation(p2.getX() + ux * h, p2.getY() + uy * h);
		applySelectionStyle(paintContext, style, g);
		drawOffsetLine(g, p1, p2, ddx, ddy);
		drawOffsetLine(g, p1, p2, -ddx, -ddy);
	}

	/**
	 * (ux, uy) points toward the tip; the base corners are p2 - h·u ± w·(uy, -ux), so h is the
	 * head's length and w its half-width. Example: tip (100,50), u (1,0), w 3 and h 10 give
	 * corners (90,47) and (90,53).
	 */
	public static GeneralPath createPlainHead(Point2D p2, double ux, double uy, double w, double h) {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
		p.moveTo((float) p2.getX(), (float) p2.getY());
		p.lineTo((float) (p2.getX() + (uy * w - ux * h)), (float) (p2.getY() - (ux * w + uy * h)));
		p.lineTo((float) (p2.getX() - (uy * w + ux * h)), (float) (p2.getY() + (ux * w - uy * h)));
		p.closePath();
		return p;
	}

	// p2 = point where line of main axis of arrow head crosses the line of vector
	public static GeneralPath createRoundedHead(Point2D p2, double ux, double uy, double w, double h) {
		GeneralPath p = createThinHead(p2, ux, uy, w, h);
		p.quadTo((float) (p2.getX() - ux * h * 2.0 / 3.0) , (float) (p2.getY() - uy * h * 2.0 / 3.0),  (float) (p2.getX() + (uy * w - ux * h)), (float) (p2.getY() - (ux * w + uy * h)));
		p.closePath();
		return p;
	}

	/**
	 * Open polyline from corner to tip to corner, with the same corners as createPlainHead;
	 * callers stroke it rather than fill it.
	 */
	public static GeneralPath createThinHead(Point2D p2, double ux, double uy, double w, double h) {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
		p.moveTo((float) (p2.getX() + (uy * w - ux * h)), (float) (p2.getY() - (ux * w + uy * h)));
		p.lineTo((float) p2.getX(), (float) p2.getY());
		p.lineTo((float) (p2.getX() - (uy * w + ux * h)), (float) (p2.getY() + (ux * w - uy * h)));
		return p;
	}

	private void drawOffsetLine(Graphics2D g2d, Point2D p1, Point2D p2, double dx, double dy) {
		line.setLine(p1.getX() + dx, p1.getY() + dy, p2.getX() + dx, p2.getY() + dy);
		g2d.draw(line);

	}

	public Rectangle2D getBounds(IVectorObject vo,  ISheet sheet, BoundsContext boundsContext) {
		Vector2D vector = vo.getVector();
		if (vector.x == 0 && vector.y == 0)
			return RenderUtils.EMPTY_BOUNDS;
		ISpace space = vo.getOwner().getSpace();
		Rectangle2D frame = space.getFrame();
		Range rang = GeometryHelper.rayRectRange(frame, vo.getOrigin(), vector);
		if (rang == null)
			return RenderUtils.EMPTY_BOUNDS;
		if (rang.union(0, 1)==null)
			return RenderUtils.EMPTY_BOUNDS;
		return getArrowBounds(vo, space);
	}

	private static Rectangle2D getArrowBounds(IVectorObject vo, ISpace space) {
		VectorStyle style = (VectorStyle) vo.getStyle();
		// The box is grown by arrow width plus length, but never by less than 8 pixels; the head
		// corners lie within that distance of the tip. Example: width 3 and length 10 give 13.
		double delta = Math.max((float) 8, style.getArrowWidth() + style.getArrowLength());
		Vector2D origin = vo.getOrigin();
		Vector2D end = origin.translate(vo.getVector());
		Point2D pnt1 = space.toScreen(origin);
		Point2D pnt2 = space.toScreen(end);
		Rectangle2D.Double res = new Rectangle2D.Double(0, 0, 0, 0);
		res.setFrameFromDiagonal(pnt1.getX(), pnt1.getY(), pnt2.getX(), pnt2.getY());
		GeometryHelper.inflate(res, delta);
		return res;
	}

	@Override
	public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext) {
		return getBounds((IVectorObject) object, sheet, boundsContext);
	}

	public void draw(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext paintContext, BoundsContext boundsContext) {
		draw(sheet, (IVectorObject) object, g, paintContext, boundsContext);
	}

	public Snapshot createShape(ICanvasObject object, CanvasStyle canvasStyle, Rectangle2D clipBounds) {
		return createShape((IVectorObject) object, canvasStyle, clipBounds);
	}

}
