/*
 * A view that maps a character index to a point; pointAt is only an alias.
 */
package tex.tree;

public interface Indexer extends View2 {
	Element2.Point2 getPoint(int index);

	default Element2.Point2 pointAt(int index) {
		return getPoint(index);
	}
}
