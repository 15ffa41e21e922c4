/*
 * Static drawing helpers for a sketchpad view. LineType values map to shared Stroke constants and
 * matching widths, and objects get an offset cross-hatch texture and translucent colours. drawGrid
 * draws axes, grid lines and labels by converting model coordinates through ISpace.toScreen, and
 * drawObjects paints the surviving objects in z-order. wrapPoint clamps points in place. setStroke
 * hands back the stroke it replaced so callers can restore it, whereas drawGrid leaves its stroke,
 * font and colour set on the Graphics2D.
 */
package rus.sketchpad.view.renderers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.RenderHints;

public class PaintUtils {

	/**
	 * Spans -50000 to 50000 on both axes; the one-argument wrapPoint clamps to it.
	 */
	private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D.Double( -50000, -50000, 100000, 100000 );


	public static final float MAX_CURVE_WIDTH = 6.0f;

	//----------------------------------------------------------------------------------------------------------------------
	public static final Stroke STROKE_THIN = new BasicStroke(0);

	/**
	 * Width 1 with the default square caps and miter joins.
	 */
	public static final Stroke STROKE_NORMAL = new BasicStroke(1);

	/**
	 * Round caps and round joins, unlike STROKE_NORMAL.
	 */
	public static final Stroke STROKE_DOUBLE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	public static final Stroke STROKE_THICK = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public static final Stroke STROKE_MORE_THICK = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * Built exactly like STROKE_THICK: width 3, round caps and round joins.
	 */
	public static final Stroke STROKE_THICK_BUTT = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/**
	 * Dashes of 4 units on and 4 off, miter limit 10; the phase of 2 starts the pattern halfway
	 * through the first dash.
	 */
	public static final Stroke STROKE_DASHED =  new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4,4}, 2);
	
	/**
	 * One unit on, two off, giving closely spaced dots.
	 */
	public static final Stroke STROKE_DOTTED =  new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {1,2}, 0);

	/**
	 * A 13-unit cycle: 1 on, 3 off, 6 on, 3 off, so a dot then a dash.
	 */
	public static final Stroke STROKE_DASHDOTTED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {1,3,6,3}, 0);
    //-------------------------------------------------------------------------------------------------------------------------
    public static Stroke setStroke (LineType lineType, Graphics2D g2d) {
    	// The previous stroke is returned so the caller can put it back after drawing; on an
    	// unknown or null type the method throws before the stroke is changed.
    	Stroke backup = g2d.getStroke();
    	if (lineType == LineType.NORMAL) {
    		g2d.setStroke(STROKE_NORMAL);
    	}
    	else if (lineType == LineType.THICK) {
    		g2d.setStroke(STROKE_THICK);
    	}
    	else if (lineType == LineType.DASHED) {
    		g2d.setStroke(STROKE_DASHED);
    	}
    	else if (lineType == LineType.DOTTED) {
    		g2d.setStroke(STROKE_DOTTED);
    	}
    	else if (lineType == LineType.DASHDOTTED) {
    		g2d.setStroke(STROKE_DASHDOTTED);
    	}
    	else throw new IllegalArgumentException("Can't recognize LineType:" + lineType);
    	return backup;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public static float getStrokeWidth (LineType lineType) {
    	// Widths match the strokes setStroke picks: 3 for THICK and 1 for every other listed type;
    	// any other value, null included, throws.
    	if (lineType == LineType.NORMAL) {
    		return 1;
    	}
    	else if (lineType == LineType.THICK) {
    		return 3;
    	}
    	else if (lineType == LineType.DASHED)
    		return 1;
    	else if (lineType == LineType.DOTTED)
    		return 1;
    	 else if (lineType == LineType.DASHDOTTED)
      		return 1;
    	else throw new IllegalArgumentException("Can't recognize LineType:" + lineType);
    	
    }
    //-------------------------------------------------------------------------------------------------------------------------
	public static final int TEXTURE_PATTERN_SIZE = 10;
	public static TexturePaint createTexture(ICanvasObject canvasObject, Color fillColor, Color lineColor) {
		// Java's remainder keeps the hash's sign, so i lies in -9..9; a hash of 37 gives an anchor
		// at (7,7), and objects with different offsets get hatches that do not line up.
		int i = canvasObject.getUid().hashCode() % TEXTURE_PATTERN_SIZE;
		BufferedImage buffImage = new BufferedImage(TEXTURE_PATTERN_SIZE, TEXTURE_PATTERN_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = buffImage.createGraphics();
		g2d.setColor(fillColor);
		// The tile is filled first and then crossed by both diagonals, which form an X that
		// repeats across the painted area.
		g2d.fillRect(0, 0, TEXTURE_PATTERN_SIZE, TEXTURE_PATTERN_SIZE);
		g2d.setColor(lineColor);
		g2d.drawLine(0, 0, TEXTURE_PATTERN_SIZE, TEXTURE_PATTERN_SIZE);
		g2d.drawLine(0, TEXTURE_PATTERN_SIZE, TEXTURE_PATTERN_SIZE, 0);
		Rectangle anchor = new Rectangle(i, i, TEXTURE_PATTERN_SIZE, TEXTURE_PATTERN_SIZE);
		return new TexturePaint(buffImage, anchor);
	}
    //-------------------------------------------------------------------------------------------------------------------------
	public static final Rectangle2D EMPTY_RECT = new Rectangle2D.Double(0, 0, 0, 0);
	//-------------------------------------------------------------------------------------------------------------------------

	public static final Color SHADOWS_BASE_COLOR = new Color(171, 180, 219);
	/**
	 * Alpha 50 of 255 is about 20% opacity for the fill, while the border uses 200 and is nearly
	 * opaque.
	 */
	public static final Color SELECTION_RECT_FILL = alpha(SHADOWS_BASE_COLOR, 50);
	public static final Color SELECTION_RECT_BORDER = alpha(SHADOWS_BASE_COLOR, 200);
    //-------------------------------------------------------------------------------------------------------------------------
	public static Color alpha(Color color, int level) {
		// Only RGB is kept and the source alpha is dropped; level must be 0..255 or the Color
		// constructor throws IllegalArgumentException.
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		return new Color(r, g, b, level);
	}
    //-------------------------------------------------------------------------------------------------------------------------
	public static final Comparator ZORDER_COMPARATOR = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			// Sorts ascending, so lower z-orders are drawn first and higher ones paint over them.
			return ((ICanvasObject) obj1).getZOrder() - ((ICanvasObject) obj2).getZOrder();
		}
	};

    //-------------------------------------------------------------------------------------------------------------------------

	public static void drawGrid(Graphics2D g, ISpace space, double spacing,
										boolean showAxes, Color axesColor,
										boolean showGrid, Color gridColor,
										boolean showNumbers, Font font, Color numbersColor) {
		// Nothing is drawn, and the Graphics2D state is left untouched, when all three parts are
		// off.
		if (!showAxes && !showGrid && !showNumbers) return;
		// The frame is the visible region in model coordinates, and every line below spans it
		// before being mapped to the screen.
		Rectangle2D frame = space.getFrame();
		Line2D line = new Line2D.Double(0, 0, 0, 0);
		Point2D pnt = null;
		g.setStroke(PaintUtils.STROKE_THIN);
		g.setFont(font);
		g.setColor(axesColor);
		if(showAxes) {
			// This is the vertical axis at x = 0; the loops below never visit 0 itself.
			line.setLine(space.toScreen(0.0, frame.getMinY()), space.toScreen(0, frame.getMaxY()));
			g.draw(line);
		}
		double curPos = 0.0;
		// The first positive line is the smallest multiple of spacing above both 0 and minX; with
		// minX = 23 and spacing 10, floor(2.3) + 1 = 3 gives 30, and with minX = -40 it starts at
		// 10.
		if(spacing > frame.getMinX())
			curPos = spacing;
		else
			curPos = (Math.floor(frame.getMinX() / spacing) + 1) * spacing;
		// spacing is assumed positive, because each loop steps by it until the position passes the
		// frame edge.
		while(curPos <= frame.getMaxX()) {
			if(showGrid) {
				line.setLine(space.toScreen(curPos, frame.getMaxY()), space.toScreen(curPos, frame.getMinY()));
				g.setColor(gridColor);
				g.draw(line);
			}
			if(showNumbers) {
				pnt = space.toScreen(curPos, 0);
				g.setColor(numbersColor);
				// Each label sits 5 px right of and 2 px above the point where its line meets the
				// x-axis.
				g.drawString(Double.toString(curPos), (float)(pnt.getX() + 5), (float)pnt.getY() - 2);
			}
			curPos += spacing;
		}
		curPos = 0.0;
		// The negative side starts at -spacing and walks left until it passes minX.
		if(-spacing < frame.getMaxX())
			curPos = -spacing;
		else
			curPos = Math.floor((-frame.getMaxX()) / spacing) * spacing;
		while(curPos >= frame.getMinX()) {
			if(showGrid) {
				line.setLine(space.toScreen(curPos, frame.getMaxY()), space.toScreen(curPos, frame.getMinY()));
				g.setColor(gridColor);
				g.draw(line);
			}
			if(showNumbers) {
				g.setColor(numbersColor);
				pnt = space.toScreen(curPos, 0);
				g.drawString(Double.toString(curPos), (float)(pnt.getX() + 5), (float)pnt.getY() - 2);
			}
			curPos -= spacing;
		}
		// The horizontal axis is drawn after the vertical grid lines so it lies on top of them.
		g.setColor(axesColor);
		if(showAxes) {
			line.setLine(space.toScreen(frame.getMinX(), 0), space.toScreen(frame.getMaxX(), 0));
			g.draw(line);
		}
		
		g.setColor(gridColor);
			
		curPos = 0;
		// The same stepping rule is used for y, with minY in place of minX.
		if(spacing > frame.getMinY())
			curPos = spacing;
		else
			curPos =  (Math.floor(frame.getMinY() / spacing) + 1) * spacing;
		while(curPos <= frame.getMaxY()) {
			if(showGrid) {
				line.setLine(space.toScreen(frame.getMaxX(), curPos), space.toScreen(frame.getMinX(), curPos));
				g.setColor(gridColor);
				g.draw(line);
			}
			if(showNumbers) {
				pnt = space.toScreen(0, curPos);
				g.setColor(numbersColor);
				// Labels on the y-axis are lifted 3 px rather than 2.
				g.drawString(Double.toString(curPos), (float)(pnt.getX() + 5), (float)(pnt.getY() - 3));
			}
			curPos += spacing;				
		}
		curPos = 0;
		if(-spacing < frame.getMaxY())
			curPos = -spacing;
		else
			curPos = Math.floor((-frame.getMaxY()) / spacing) * spacing;
		while(curPos >= frame.getMinY()) {
			if(showGrid) {
				line.setLine(space.toScreen(frame.getMaxX(), curPos), space.toScreen(frame.getMinX(), curPos));
				g.setColor(gridColor);
				g.draw(line);
			}
			if(showNumbers) {
				pnt = space.toScreen(0, curPos);
				g.setColor(numbersColor);
				g.drawString(Double.toString(curPos), (float)(pnt.getX() + 5), (float)(pnt.getY() - 3));
			}
			curPos -= spacing;
		}
		// The origin is labelled once here because none of the loops reaches 0.
		if(showNumbers) {
			pnt = space.toScreen(0, 0);
			g.setColor(numbersColor);
			g.drawString("0.0", (float)pnt.getX() + 5, (float)pnt.getY() - 3);
		}
	}
    //-------------------------------------------------------------------------------------------------------------------------
	public static void drawObjects(Graphics2D g, List <ICanvasObject> objects, final boolean paintHidden,
											 final ISheet sheet, final IView view, final RenderHints hints) {
		// Filtering, sorting and removal all work on this copy, so the caller's list is left
		// unchanged.
		List<ICanvasObject> sortedList = new ArrayList(objects);
		ModelHelpers.filter(sortedList, new IBooleanObjectFilter() {
			public boolean evaluate(ICanvasObject object) {
				// An object must be valid, and its visibility is judged with paintHidden taken
				// into account.
				return  object.getVisibility().isActuallyVisible(paintHidden) && object.isValid();
			}
		});
		// Collections.sort is stable, so objects with equal z-order keep their input order.
		Collections.sort(sortedList, ZORDER_COMPARATOR);
		// Selected and rollovered objects, plus highlighted ones when highlighting is shown, are
		// left out of this pass; removeAll matches them by equals.
		sortedList.removeAll(sheet.getSelection().list());
		sortedList.removeAll(view.getRollovered());

		if (view.isShowHighlighted()) {
			sortedList.removeAll(view.getHighlighted());
		}
		for (ICanvasObject object : sortedList) {
			// Each object's own factory supplies the renderer that draws it.
			final IObjectRenderer renderer = object.getFactory().getRenderer(object);
			// hints is shared across iterations, so the hidden flag is reset before each render
			// and still holds the last object's value afterwards.
			hints.setHidden(!object.getVisibility().isVisible());
			renderer.render(sheet, object, g, hints, view);
		}
	}
    //-------------------------------------------------------------------------------------------------------------------------
    public static void wrapPoint (Point2D pnt) {
        // Clamps to the ±50000 default bounds.
        wrapPoint(pnt, DEFAULT_BOUNDS );
    }
    //-------------------------------------------------------------------------------------------------------------------------
    public static void wrapPoint (Point2D pnt, Rectangle2D bounds ) {
        // The point is modified in place, Y first and then X; with the default bounds (60000,
        // -70000) becomes (50000, -50000).
        if ( pnt.getY() > bounds.getMaxY() ) pnt.setLocation( pnt.getX(), bounds.getMaxY()    );
        if ( pnt.getY() < bounds.getMinY() ) pnt.setLocation( pnt.getX(), bounds.getMinY()    );
        if ( pnt.getX() > bounds.getMaxX() ) pnt.setLocation( bounds.getMaxX(), pnt.getY() );
        if ( pnt.getX() < bounds.getMinX() ) pnt.setLocation( bounds.getMinX(), pnt.getY() );
   }
    //-------------------------------------------------------------------------------------------------------------------------

}
