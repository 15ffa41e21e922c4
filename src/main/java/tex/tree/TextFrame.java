/*
 * Breaks a list of blocks into lines for the render target's current width. Per-line positions,
 * sizes, origins and block lists are kept in parallel lists indexed by line. Every public query
 * and paint first calls layout, which rebuilds those lists only when the width differs from
 * cachedWidth; invalidate and setAlignment force a rebuild by resetting it to -1. Blocks in a line
 * share one baseline. Painting, hit testing and caret moves shift each line by an amount derived
 * from the alignment.
 */
package tex.tree;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import tex.tree.Element2.Metrics;
import tex.tree.Element2.Point2;

/**
 * Lays out blocks into lines for the current rendering width and paints them.
 */
public class TextFrame {

    private final List blocks;
    private AlignmentFormat.Alignment alignment;
    private final RenderTarget context;
    private final LineBreaker lineBreaker;

    /* allowed width for cached values */
    public transient float cachedWidth = -1;

    /**
     * Per line, the top-left of each block relative to the frame, before the alignment shift, in
     * the same order as lineBlocks.
     */
    public transient final List linePositions; //List<List<Point2>>
    /**
     * Per line: total width, tallest block height, largest ascent, and the first block's descent.
     */
    private transient final List lineSizes; //List<Metrics>
    /**
     * Top y of each line; findLineIndex searches these.
     */
    private transient final List lineOrigins; //List<Point2>

    public transient final List lineBlocks; //List<List<Block>>

    private transient Metrics size;


    /**
     * Decides whether a new line may start at a given block index; ALWAYS_ALLOW permits every
     * index.
     */
    public static interface LineBreaker{

        public static LineBreaker ALWAYS_ALLOW = new LineBreaker() {
            public boolean allowsBreakAt(  int index ) {
                return true;
            }
        };

        public boolean allowsBreakAt(  int index );
    }

    public TextFrame( List blocks, AlignmentFormat.Alignment alignment, LineBreaker lineBreaker, RenderTarget context ) {
        this.blocks = blocks;
        this.alignment = alignment;
        this.lineBreaker = lineBreaker;
        this.context = context;

        this.linePositions = new ArrayList();
        this.lineSizes = new ArrayList();
        this.lineOrigins = new ArrayList();

        this.lineBlocks = new ArrayList();

        //initial layout for the current width
        layout( context.renderingAreaWidth() );
    }


    /**
     * Set on a line's last block when the line is ended, unless the incoming block's successor
     * starts with a space.
     */
    private static final RenderHints lineEndHints = new RenderHints();
    static {
        lineEndHints.putHint( RenderHints.PRIMARY_HINT, true);
    }

    /**
     * Set on a block whose next block is a text block starting with a space.
     */
    private static final RenderHints spaceHints;

    static {
        RenderHints l = new RenderHints();
        l.putHint(RenderHints.SECONDARY_HINT, true);
        spaceHints = l;
    }



    /**
     * The layout is checked again because the target width may have changed; each line's alignment
     * shift is taken against the width of the painted area.
     */
    public void paint( Graphics2D g, Rectangle area ){
        //always, as rendering area could have changed
        layout( context.renderingAreaWidth() );

        //for current rendering area, shift for current line, and paint it

        for (int i=0; i<lineBlocks.size();i++) {
            List linePositions1 = (List)linePositions.get( i );
            List l = (List)lineBlocks.get( i );

            Metrics lineSize = (Metrics) lineSizes.get( i );
            float width = lineSize.width;

            float xoffset;

            switch (alignment) {
                case CENTER:
                    xoffset = (area.width-width)/2f;
                    break;

                case RIGHT:
                    xoffset = (area.width-width);
                    break;

                default: xoffset = 0;
            }

            for (int j=0; j<l.size();j++) {
                //paint block
                Block block = (Block) l.get( j );

                View2 view = block.getView( context );
                Metrics m = view.getMetrics();

                Point2 pos = (Point2) linePositions1.get( j );

                // Baseline of the block. The rectangle's top works back to the recorded position
                // and reaches height+ascent down; example: pos.y 4, height 10 and ascent 3 give
                // top 4 and height 13.
                int lineY = (int) (pos.y+m.height);

                Rectangle rect = new Rectangle( area.x + (int)(pos.x+xoffset),
                                                area.y + lineY-(int)m.height,
                                                (int)m.width,
                                                (int)(m.height+m.ascent));

                view.paint(g, rect);
            }
        }
    }


    /**
     * Width of the widest line and height down to the last line's baseline, as computed by
     * computeSize.
     */
    public Metrics getSize() {
        layout( context.renderingAreaWidth() );
        return this.size;
    }


    public Point2 positionOf(Element2 inner){
        layout( context.renderingAreaWidth() );

        for (int i=0; i<lineBlocks.size();i++) {
            List l = (List)lineBlocks.get( i );

            float xoffset = lineOffset(i);

            for (int j=0; j<l.size();j++) {
                // Blocks are matched by identity, not equals.
                if (inner==l.get( j )){
                    List li = (List)linePositions.get( i );
                    Point2 innerPos = (Point2)li.get( j );
                    // The result includes the line's alignment shift.
                    return new Point2(innerPos.x+xoffset, innerPos.y);
                }
            }
        }

        throw new IllegalArgumentException(inner+" is not contained in "+this);
    }



    /**
     * Finds the line from y, removes that line's alignment shift from x, picks the block, and
     * hands its view the point relative to the block's top-left. Points outside the layout fall to
     * the nearest line and block.
     */
    public TextCursor hitTest( Point2 pt ){
        layout( context.renderingAreaWidth() );

        int lineIndex = findLineIndex(pt.y);

        float xoffset = lineOffset(lineIndex);

        List linePositions1 = (List)this.linePositions.get(lineIndex);
        int blockIndex = findIndexIn(linePositions1, pt.x-xoffset);

        Block block = (Block)((List)lineBlocks.get(lineIndex)).get( blockIndex );
        Point2 blockPos = (Point2) linePositions1.get( blockIndex );

        Point2 localPos = new Point2( pt.x-blockPos.x-xoffset, pt.y-blockPos.y );

        return block.getView( context ).getCursor(localPos);
    }


    private float lineOffset( int i ){
        float pw = this.context.renderingAreaWidth();
        float lw = ((Metrics)lineSizes.get(i)).width;

        switch (alignment) {
            case CENTER: return (pw-lw)/2f;
            case RIGHT: return pw-lw;
            default: return 0;
        }
    }

    /**
     * Given y in rendering area, return index of the line; points above the first line give the first line,
     * points below the last one give the last line
     *
     */
    private int findLineIndex( float y ){
        // Both bounds are inclusive, so a point exactly on an origin belongs to the earlier line;
        // example: with origins 0, 20, 40, y 25 gives 1, y 20 gives 0, y -5 gives 0 and y 50 gives
        // 2.
        for (int i=0; i<lineOrigins.size()-1; i++){
            float topGap = y-((Point2)lineOrigins.get( i )).y;
            float bottomGap = ((Point2)lineOrigins.get( i+1 )).y-y;
            if (topGap>=0 && bottomGap>=0)
                return i;
        }

        // With a single line the loop does not run and this gives 0.
        return y<=((Point2)lineOrigins.get( 0 )).y  ?  0  :  lineOrigins.size()-1;
    }


    private int findIndexIn(List linePositions1, float x) {
        // The same search over block x positions in one line; example: blocks at 0, 30, 70 with x
        // 45 give 1, and x 90 gives the last block.
        for (int i=0; i<linePositions1.size()-1; i++){
            float topGap = x-((Point2)linePositions1.get( i )).x;
            float bottomGap = ((Point2)linePositions1.get( i+1 )).x-x;
            if (topGap>=0 && bottomGap>=0)
                return i;
        }

        return x<=((Point2)linePositions1.get( 0 )).x ? 0 : linePositions1.size()-1;
    }


    public List getLineBlocks(Block b){
        // A read-only view of that line's list; lineIndexOf checks the layout first and throws if
        // the block is not in the frame.
        return Collections.unmodifiableList( (List)lineBlocks.get( lineIndexOf(b) ) );
    }


    /**
     * returns current caret position one line above of the block, on the same horizontal position as
     * current caret
     * @param b
     */
    public Position2 getCaretAbove( Block b, float x ){
        layout( context.renderingAreaWidth() );

        int i = lineIndexOf(b);
        i = i-1;

        // There is no line above the first one.
        if (0>i)
            return null;

        //point to hit test
        float y = ((Point2)lineOrigins.get( i)).y + ((Metrics)lineSizes.get( i )).height;
        // The hit test runs at the baseline of the line above: its top plus its tallest height.
        TextCursor cursor = hitTest( new Point2(x, y) );


        return cursor.getCaretPosition();
    }


    /**
     * returns current caret position one line below of the block, on the same horizontal position as
     * current caret
     * @param b
     */
    public Position2 getCaretBelow( Block b, float x ){
        layout( context.renderingAreaWidth() );

        int i = lineIndexOf(b); //line index of selected block
        i = i+1;

        // There is no line below the last one.
        if (i==lineBlocks.size())
            return null;

        //point to hit test
        float y = ((Point2)lineOrigins.get(i)).y + ((Metrics)lineSizes.get( i)).height;
        TextCursor cursor = hitTest( new Point2(x, y) );
        return cursor.getCaretPosition();
    }


    private int lineIndexOf(Block b) {
        layout( context.renderingAreaWidth() );

        for (int i=0; i<lineBlocks.size();i++) {
            List l = (List)lineBlocks.get( i );
            
            if (l.contains(b))
                return i;
        }

        throw new IllegalStateException("Block not in the frame: "+b);
    }


    /**
     * The argument is ignored; -1 differs from any non-negative width, so the next query lays out
     * again.
     */
    public void invalidate(int notUsedNow) {
        //invalidate cached size on next repaint
        cachedWidth = -1;
    }

    public void setAlignment( AlignmentFormat.Alignment alignment ){
        this.alignment = alignment;
        // Alignment changes only the shifts, but the cache is reset so the next access lays out
        // anew.
        invalidate( 0 );
    }


    /**
     * Recomputes line breaks, positions and sizes for the given width.
     * Does nothing if the layout was already computed for this width.
     */
    private void layout( float width ) {
        // An unchanged width keeps all four lists as they are.
        if (width==this.cachedWidth)
            return;

        {//invalidate old caches
            this.linePositions.clear();
            this.lineSizes.clear();
            this.lineOrigins.clear();
            this.lineBlocks.clear();

            this.cachedWidth = width;
        }

        List currentLine = new ArrayList();

        float lineW=0;
        float lineY = 0;



        int l = blocks.size();
        for (int j=0; j<l; j++) {
            Block block = (Block)this.blocks.get(j);
            View2 view = block.getView(context);

            // True when the following block is a text block starting with a space; the current
            // view then gets spaceHints before its width is measured.
            boolean next2LineBreak = j!=l-1 && blocks.get(j+1) instanceof AbstractTextBlock &&
                    ((AbstractTextBlock)blocks.get(j+1)).getString().startsWith( " " );

            if (next2LineBreak){
                view.setHints( spaceHints );
            }

            float viewWidth = view.getMetrics().width;

            // A break happens when the block would reach or pass the width, the breaker allows a
            // line to start at j, and the line already holds something, so an oversized block
            // still gets a line of its own. Example: width 100 with widths 40, 50, 30: 90 stays,
            // 120 breaks, giving [40, 50] and [30]; 40+60=100 would also break.
            if ( lineW+viewWidth >= width && lineBreaker.allowsBreakAt(j) && lineW>0) {
                Block lastInLine = (Block) currentLine.get( currentLine.size() - 1 );

                // lineEndHints goes to the line's last block unless the current block's successor
                // starts with a space.
                if (!next2LineBreak){
                    View2 v = lastInLine.getView(context);
                    v.setHints(lineEndHints);
                }

                //switch to next line
                float addoffY =  addLine(currentLine, lineY);
                // The next line starts lower by the finished line's tallest height plus its
                // largest ascent.
                lineY += addoffY;

                lineW = 0;
                currentLine.clear();
            }

            currentLine.add(block);
            lineW += viewWidth;
        }

        // The line still open when the loop ends is added here.
        if (!currentLine.isEmpty())
            addLine(currentLine, lineY);


        computeSize();
    }

    private void computeSize() {
        float widthMax = 0;

        for (Iterator iterator = lineSizes.iterator(); iterator.hasNext();) {
            Metrics s = (Metrics) iterator.next();
            widthMax = Math.max(widthMax, s.width);
        }

        float totalY = 0;
        // Each line but the last adds height+ascent and the last adds only its height; example:
        // lines (10, 3) and (12, 4) give 13 + 12 = 25, with ascent 4 taken from the last line.
        for (int j=0; j<lineSizes.size()-1;j++) {
            Metrics m = (Metrics) lineSizes.get( j );
            totalY += m.height+m.ascent;
        }

        Metrics last = (Metrics) lineSizes.get( lineSizes.size()-1 );
        totalY += last.height;

        this.size = new Metrics(widthMax, totalY, last.ascent, last.descent);
    }

    /**
     *
     * @param linePosition - list of Blocks in the line
     * @param lineOffY
     */
    private float addLine(List linePosition, float lineOffY) {

        //в каждом ряду различные шрифты на разной высоте. Чтоб нарисовать их, вначале нужно найти самый
        //высокий из них, а потом поставить поверх него более низкие - например, индексы, и показатели степени
        float[] metrics = computeLineMetrics(linePosition);

        List xl = new ArrayList(linePosition.size());

        float xOffset = 0;

        for (Iterator ii = linePosition.iterator(); ii.hasNext();) {
            Block lineItem = (Block) ii.next();
            View2 v = lineItem.getView(context);
            Metrics size = v.getMetrics();

            // Each block is lowered by its height's shortfall against the tallest, so every
            // baseline sits at lineOffY plus that height; example: heights 14 and 10 put the
            // shorter block 4 lower.
            xl.add(new Point2(xOffset, lineOffY+metrics[0]-size.height));
            xOffset += size.width;
        }

        //descent of the first item in the line
        float lineDescent = ((Block) linePosition.get(0)).getView(context).getMetrics().descent;

        //record results
        this.linePositions.add(xl);
        // Height and ascent are line maxima, but descent comes from the first block only.
        this.lineSizes.add(new Metrics(xOffset, metrics[0], metrics[1], lineDescent));
        this.lineOrigins.add(new Point2(0, lineOffY));
        this.lineBlocks.add(new ArrayList(linePosition));

        // The returned advance becomes the next line's offset from this line's top.
        return metrics[0]+metrics[1];
    }

    /**
     * Returns {largest height, largest ascent}; the local named descent holds the heights.
     */
    private float[] computeLineMetrics(List linePosition) {
        float ascent=0, descent=0;

        for (Iterator ii = linePosition.iterator(); ii.hasNext();) {
            Block lineItem = (Block) ii.next();
            View2 v = lineItem.getView(context);
            Metrics size = v.getMetrics();
            descent = Math.max(descent, size.height);
            ascent = Math.max(ascent, size.ascent);
        }

        float[] metrics = new float[]{descent, ascent};
        return metrics;
    }

}
