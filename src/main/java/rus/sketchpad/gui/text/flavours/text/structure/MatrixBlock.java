/*
 * Holds a grid of cell blocks, stored row by row in its own array rather than in the container's
 * block list, and lays them out as a matrix. Cells can only be swapped for other blocks; inserting
 * or removing single blocks throws. Each render target gets a weakly cached MatrixView. The view
 * measures every cell, sizes each column to its widest cell, stacks rows with padding, centres
 * cells in their columns and aligns them on a line per row. It then uses those origins to paint,
 * locate cells and map a mouse point to a cursor.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.Format2;
import tex.Visitor;
import tex.tree.Block;
import tex.tree.BlockView;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Element2;
import tex.tree.Locator;

public class MatrixBlock extends BlockContainer {

    private final Block[][] cells;
    /**
     * Keys and values are both weak, so a view drops out once its render target or the view itself
     * is no longer strongly held, and getView then builds a new one.
     */
    private final Map viewCache = new ReferenceMap(AbstractReferenceMap.WEAK, AbstractReferenceMap.WEAK, true);
    /**
     * Built once from the block's own format, which the superclass constructor has already set by
     * the time field initializers run.
     */
    private final MatrixFormat matrixFormat = MatrixFormat.wrap5(format);

    public MatrixBlock(Block[][] cells) {
        super(Collections.EMPTY_LIST, false);
        this.cells = cells;
        // The grid is read row by row, with each row as long as cells[i].length, and every cell is
        // told this matrix contains it.
        for (int i = 0; i < cells.length; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                Block block = cells[i][j];
                block.setContainer(this);
            }
        }
    }

    @Override
    public void insertAfter(Block pivotBlock, Block newBlock) {
        throw new IllegalArgumentException("Only rows/columns can be inserted or removed from the matrix!");
    }

    @Override
    public void insertBefore(Block pivotBlock, Block newBlock) {
        throw new IllegalArgumentException("Only rows/columns can be inserted or removed from the matrix!");
    }

    public void insertAfter(List blocks, Block pivotBlock) {
        throw new IllegalArgumentException("Only rows/columns can be inserted or removed from the matrix!");
    }

    public void insertBefore(List blocks, Block pivotBlock) {
        throw new IllegalArgumentException("Only rows/columns can be inserted or removed from the matrix!");
    }

    @Override
    public void replaceBlock(Block oldBlock, Block newBlock) {
        // Cells are matched by identity: the first match is swapped in and the old cell loses its
        // container, while a block not in the grid leaves everything unchanged.
        for (int i = 0; i < cells.length; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                if (oldBlock == cells[i][j]) {
                    cells[i][j] = newBlock;
                    oldBlock.clearContainer();
                    newBlock.setContainer(this);
                    return;
                }
            }
        }
    }

    @Override
    public void removeBlock(Block block) {
        throw new IllegalArgumentException("Only rows/columns can be inserted or removed from the matrix!");
    }

    /**
     * Neighbour links from outside are not passed on to the cells by this or the three setters
     * below.
     */
    @Override
    public void setAdjacentLeftBlock(Block block) {
        // Empty
    }

    @Override
    public void setAdjacentRightBlock(Block block) {
        // Empty
    }

    @Override
    public void setAdjacentTopBlock(Block block) {
        // Empty
    }

    @Override
    public void setAdjacentBottomBlock(Block block) {
        // Empty
    }

    @Override
    public int length() {
        // The whole matrix counts as a single unit in its parent.
        return 1;
    }

    public TextCursor getStartPosition() {
        return cells[0][0].getStartPosition();
    }

    public TextCursor getEndPosition() {
        // The end is that of the last cell of the last row.
        return cells[cells.length - 1][cells[cells.length - 1].length - 1].getEndPosition();
    }

    @Override
    public MatrixFormat getFormat() {
        return matrixFormat;
    }

    @Override
    public void applyFormat(Format2 format, boolean override) {
        // The matrix's own format always takes the values; with override, each cell also gets them
        // over its full range from 0 to its length.
        this.format.copyValuesFrom(format);
        if (override) {
            for (int i = 0, size = cells.length; i < size; ++i) {
                for (int j = 0; j < cells[i].length; ++j) {
                    Block block = cells[i][j];
                    block.applyFormat(format, 0, block.length());
                }
            }
        }
    }

    public void accept(Visitor visitor) {
        visitor.matrix(this);
    }

    @Override
    public Iterator iterator() {
        // Capacity comes from the first row's length; cells are listed row by row, with wrapped
        // boxes replaced by the structure they wrap.
        if (cells.length == 0) return Collections.EMPTY_LIST.iterator();
        List result = new ArrayList(cells.length * cells[0].length);
        for (int i = 0, size = cells.length; i < size; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                Block block = cells[i][j];
                if (block instanceof BoxToBlockWrapper) {
                    result.add(((BoxToBlockWrapper) block).getStructure());
                } else {
                    result.add((tex.Element2) block);
                }
            }
        }
        return result.iterator();
    }

    public Locator getView(RenderTarget context) {
        // One view per render target, created on first request.
        MatrixView view = (MatrixView) viewCache.get(context);
        if (null == view) {
            view = new MatrixView(context);
            viewCache.put(context, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "matrix[" + cells.length + "x" + cells[0].length + "]";
    }

    private class MatrixView extends BlockView {

        /**
         * Set on creation and by update; ensureLayout clears it and recomputes everything.
         */
        private boolean needsLayout = true;

        /**
         * cellOrigins[i][j] is a cell's top-left corner relative to the matrix, and
         * cellMetrics[i][j] is its measured size.
         */
        private Element2.Point2[][] cellOrigins = new Element2.Point2[0][0];
        private Element2.Metrics[][] cellMetrics = new Element2.Metrics[0][0];

        /**
         * Column and row counts taken from the grid, with the column count read from row 0.
         */
        private int width;
        private int height;

        private Element2.Metrics singleRowMetrics;
        private Element2.Metrics multiRowMetrics;

        public MatrixView(RenderTarget context) {
            super(MatrixBlock.this, context);
            resizeArrays();
        }

        public Element2.Metrics getMetrics() {
            ensureLayout();
            // A one-row matrix reports its row's own line; taller ones use metrics centred on the
            // font's mid line.
            return cells.length == 1 ? singleRowMetrics : multiRowMetrics;
        }

        @Override
        public void paint(Graphics2D g, Rectangle allocation) {
            ensureLayout();
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    // As in layout, a cell's line sits its height below its origin, and the clip
                    // extends its ascent below that line.
                    int y = (int) (cellOrigins[i][j].y + cellMetrics[i][j].height);
                    Rectangle clipRect = new Rectangle(allocation.x + (int) cellOrigins[i][j].x, allocation.y + y - (int) cellMetrics[i][j].height, (int) cellMetrics[i][j].width, (int) (cellMetrics[i][j].height + cellMetrics[i][j].ascent));
                    cells[i][j].getView(context).paint(g, clipRect);
                }
            }
            super.paint(g, allocation);
        }

        public Element2.Point2 locate(Element2 child) {
            ensureLayout();
            for (int i = 0; i < cells.length; ++i) {
                for (int j = 0; j < cells[i].length; ++j) {
                    if (child == cells[i][j]) return cellOrigins[i][j];
                }
            }
            throw new IllegalArgumentException(child + " is not contained in " + MatrixBlock.this);
        }

        public TextCursor cursorAt(Element2.Point2 mousePoint) {
            ensureLayout();
            int pivotI = -1;
            int pivotJ = -1;
            // Find the row to which the mouse point is closest:
            float yMinDist = Long.MAX_VALUE;
            for (int i = 0; i < cellOrigins.length; ++i) {
                // A row's line is taken from its first cell: that cell's origin y plus its height.
                float baseline = cellOrigins[i][0].y + cellMetrics[i][0].height;
                float dy = Math.abs(mousePoint.y - baseline);
                // Strict less-than keeps the earlier row on a tie; with lines at 10 and 30, a y of
                // 18 picks row 0, which is 8 away against 12.
                if (dy < yMinDist) {
                    yMinDist = dy;
                    pivotI = i;
                }
            }
            // Find the closest column in the current row:
            float distance = Long.MAX_VALUE;
            for (int j = 0; j < cellOrigins[pivotI].length; ++j) {
                float x = cellOrigins[pivotI][j].x;
                float width = cellMetrics[pivotI][j].width;
                // The distance to a cell is measured to its nearer left or right edge, so a point
                // inside a wide cell can still pick a neighbour whose edge is closer.
                float d = Math.min(Math.abs(mousePoint.x - x), Math.abs(mousePoint.x - x - width));
                if (d < distance) {
                    distance = d;
                    pivotJ = j;
                }
            }
            // The point is moved into the chosen cell's frame before that cell resolves it.
            Element2.Point2 mousePoint2 = new Element2.Point2(mousePoint.x - cellOrigins[pivotI][pivotJ].x, mousePoint.y - cellOrigins[pivotI][pivotJ].y);
            return cells[pivotI][pivotJ].getView(context).cursorAt(mousePoint2);
        }

        public TextCursor getStartPosition() {
            return MatrixBlock.this.getStartPosition();
        }

        public TextCursor getEndPosition() {
            return MatrixBlock.this.getEndPosition();
        }

        @Override
        protected void update() {
            needsLayout = true;
        }

        private void ensureLayout() {
            if (!needsLayout) return;
            // Cleared before the work, so an update arriving while cells are measured still leaves
            // the layout marked stale.
            needsLayout = false;
            resizeArrays();
            // Padding sizes come from the block format as overridden by the render target.
            MatrixFormat format = MatrixFormat.wrap5(context.overrideFormat(MatrixBlock.this, MatrixBlock.this.format));
            float vPadding = format.getScaledVPadding();
            // Get individual cell metrics
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    cellMetrics[i][j] = cells[i][j].getView(context).getMetrics();
                }
            }
            // Every cell must be measured first, because widths and offsets read the whole
            // cellMetrics grid.
            float[] columnWidths = computeColumnWidths();
            float[] columnOffsets = computeColumnOffsets(columnWidths);
            // Lay out rows vertically.
            float[] rowExtent = computeRowExtent(0);
            // rowExtent holds the current row's largest height and largest ascent, and rowOffset
            // is the top of the current row.
            float rowOffset = 0;
            float baseline = FontMetricsUtil.midLine(format.getFont());
            // The one-row case uses the full width, row 0's largest height and ascent, and the
            // descent of row 0's last cell.
            singleRowMetrics = new Element2.Metrics(columnOffsets[width - 1] + columnWidths[width - 1], rowExtent[0], rowExtent[1], cellMetrics[0][cellMetrics[0].length - 1].descent);
            for (int i = 0; i < height; ++i) {
                // Each row's line lies its tallest height below the row's top, so cells of
                // different heights share that line.
                float lineBaseline = rowOffset + rowExtent[0];
                for (int j = 0; j < width; ++j) {
                    // Half the spare column width goes to each side, so a 4-wide cell in a 10-wide
                    // column starts 3 in.
                    float xOffset = (columnWidths[j] - cellMetrics[i][j].width) / 2.0f;
                    cellOrigins[i][j] = new Element2.Point2(columnOffsets[j] + xOffset, lineBaseline - cellMetrics[i][j].height);
                }
                // The next row starts below this row's largest ascent plus the vertical padding.
                rowOffset = lineBaseline + (rowExtent[1] + vPadding);
                rowExtent = computeRowExtent(i + 1);
            }
            // The trailing padding is removed so rowOffset is the total height; two rows of height
            // 8 and ascent 2 with padding 4 give 10 + 4 + 10 = 24.
            rowOffset -= vPadding;
            // The total is split evenly around the font's mid line, so a total of 24 with a mid
            // line of 3 gives a height of 15 and an ascent of 9.
            multiRowMetrics = new Element2.Metrics(columnOffsets[width - 1] + columnWidths[width - 1], rowOffset / 2 + baseline, rowOffset / 2 - baseline, baseline);
        }

        private void resizeArrays() {
            width = cells[0].length;
            height = cells.length;
            // Arrays are reallocated only when the grid's shape changes, and the || stops
            // cellOrigins[0] being read while the arrays are still empty.
            if ((cellOrigins.length != height) || (cellOrigins[0].length != width)) {
                cellOrigins = new Element2.Point2[height][width];
                cellMetrics = new Element2.Metrics[height][width];
            }
        }

        private float[] computeColumnWidths() {
            float[] columnWidths = new float[width];
            for (int i = 0; i < columnWidths.length; ++i) {
                // Each width starts below any real width, so the first cell in each column sets it
                // and the column ends with its widest cell.
                columnWidths[i] = -Long.MAX_VALUE;
            }
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    columnWidths[j] = Math.max(columnWidths[j], cellMetrics[i][j].width);
                }
            }
            return columnWidths;
        }

        private float[] computeColumnOffsets(float[] columnWidths) {
            MatrixFormat format = MatrixFormat.wrap5(context.overrideFormat(MatrixBlock.this, MatrixBlock.this.format));
            float hPadding = format.getScaledHPadding();
            float[] columnOffsets = new float[columnWidths.length];
            // Column 0 starts at 0 and each later column starts after the previous width plus the
            // horizontal padding, so widths 9 and 6 with padding 2 give offsets 0 and 11 and a
            // total width of 17.
            for (int j = 1; j < columnOffsets.length; ++j) {
                columnOffsets[j] = columnOffsets[j - 1] + columnWidths[j - 1] + hPadding;
            }
            return columnOffsets;
        }

        private float[] computeRowExtent(int row) {
            // For the row after the last, it returns zeros, so the layout loop's final lookahead
            // needs no bounds check.
            if (height == row) return new float[2];
            float[] result = new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int j = 0; j < width; ++j) {
                result[0] = Math.max(result[0], cellMetrics[row][j].height);
                result[1] = Math.max(result[1], cellMetrics[row][j].ascent);
            }
            return result;
        }

    }

}
