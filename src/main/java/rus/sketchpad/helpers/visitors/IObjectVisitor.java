package rus.sketchpad.helpers.visitors;

import pick.HitVisitor;

/**
 * Older name of {@link HitVisitor}: called once for each object of a traversal.
 */
public interface IObjectVisitor extends HitVisitor {
}
