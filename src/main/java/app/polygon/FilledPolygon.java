/*
 * Area object whose vertex list starts empty or is read from the stored "points" child, and is
 * written back under the same child on save. setPoints refills the list in place and invalidates
 * the object. getPoints validates before returning the live list, so callers see whatever points
 * validation rebuilds.
 */
package app.polygon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import objects.AreaObject;

import richtext.RichText;

import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.FilledStyle;

public class FilledPolygon extends AreaObject implements IFilledPolygonObject {
    
    private final List   points;

    public FilledPolygon( FilledPolygonType type, String uid, FilledStyle style, CanvasView canvasView ) {
        super( type, FilledPolygonType.FILLEDPOLYGON_TYPE_ID, "Polygon", uid, RichText.EMPTY, style, canvasView );
        this.points = new ArrayList();
    }
    
    public FilledPolygon( FilledPolygonType type, StorageReadNode node ) throws StorageException {
        super( type, FilledPolygonType.FILLEDPOLYGON_TYPE_ID, "Polygon", node );
        this.points = (List) node.getChild( "points" ).getObject();
    }
    
    public Vector2D getCenter() {
        // Plain vertex average, e.g. (0,0), (4,0), (4,2) gives (8/3, 2/3); with no points both
        // sums are 0.0 over 0, giving NaN.
        double x = 0, y = 0;
        for ( Iterator i = points.iterator(); i.hasNext(); ) {
            final Vector2D point = (Vector2D) i.next();
            x += point.x; y += point.y;
        }
        return new Vector2D( x / points.size(), y / points.size() );
    }
    
    /*
     * @see rus.sketchpad.model.IFilledPolygonObject#getPoints()
     */
    public List getPoints() {
        validate();
        return points;
    }
    
    public void setPoints( List points ) {
        // Clearing and refilling keeps the same list object, so references already returned by
        // getPoints see the new vertices.
        this.points.clear();
        this.points.addAll( points );
        invalidate();
    }
    
    public void save( StorageWriteNode node ) throws StorageException {
        super.save( node );
        node.createChild( "points" ).put( points );
    }
}
