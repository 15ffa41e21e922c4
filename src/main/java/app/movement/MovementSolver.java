/*
 * Works out how a set of canvas objects shifts when moved by one vector, passing movement from
 * each object to the movement parents its metadata names. The constructor makes one fixed root
 * node per given object, carrying the given vector. It then grows a graph of MovementNode upward
 * through getMovementParents and numbers nodes by their distance from the roots. Next it walks
 * from each root, splitting a node's full movement between the node itself and its parents through
 * the metadata's spread, and finally revisits branch nodes. computeMovements tries the
 * own-movement-first strategy and rebuilds with the grouped strategy when a
 * StopProcessingException reports conflicting movements; collectOwnMovements reads the result.
 */
package app.movement;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectIdentityHashingStrategy;
import gnu.trove.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.Vector2D;

public class MovementSolver {
    private static final Log log = LogFactory.getLog(MovementSolver.class);

    /**
     * Keys are compared by identity, so each object instance gets one node even if another object
     * is equal to it; getOrCreateNode is the only place that adds entries.
     */
    private final THashMap nodesByObject = new THashMap(new TObjectIdentityHashingStrategy());
    /**
     * ВНИМАНИЕ: при добавлении в список обязательно проверить метод expandMovementTree,
     * вызвать его при необходимости
     */
    private final List roots = new ArrayList();
    /**
     * Nodes that kept a movement of their own while still having parents; the constructor applies
     * movement to them once more after all roots are done.
     */
    private final Set branchNodes = new THashSet();
    /**
     * True lets applyMovement use applySpreadMovement for nodes movable on their own; false sends
     * every node through applyGroupedMovement.
     */
    private final boolean ownMovementFirst;

    public MovementSolver(List objectsList, Vector2D rootMovement, boolean ownMovementFirst) {
        this.ownMovementFirst = ownMovementFirst;
        for (Iterator iter = objectsList.iterator(); iter.hasNext();) {
            ICanvasObject root = (ICanvasObject) iter.next();
            createRootNode(root, rootMovement);
        }

        // A copy is walked because linking removes any node that gains a dependent from roots, so
        // the live list changes during expansion.
        for (Iterator iter = new ArrayList(roots).iterator(); iter.hasNext();) {
            MovementNode rootNode = (MovementNode) iter.next();
            expandMovementTree(rootNode);
        }

        // Levels must exist before the sort, since compareTo compares them.
        for(Iterator iter = roots.iterator(); iter.hasNext(); ) {
            MovementNode rootNode = (MovementNode) iter.next();
            assignLevel(rootNode, 0);
        }
        // Ascending level order.
        Collections.sort(roots);
        for (Iterator iter = roots.iterator(); iter.hasNext();) {
            MovementNode p = (MovementNode) iter.next();
            applyMovement(p);
        }
        for (Iterator iter = branchNodes.iterator(); iter.hasNext();) {
            MovementNode branch = (MovementNode) iter.next();
            applyMovement(branch);
        }
    }

    /**
     * строит дерево сдвигов согласно ограничениям
     * @param node начальный сдвиг
     */
    private void expandMovementTree(MovementNode node) {
        // movableByOwn is decided here from the node's own movement at expansion time: the given
        // vector for roots, since createRootNode runs first, and zero for every other node.
        ICanvasObject object = node.object;
        Vector2D ownMovement = node.getOwnMovement();
        IObjectMovementMetadata movementMetadata = node.metadata;
        node.movableByOwn = movementMetadata.canMoveByOwn(object, ownMovement);

        // The loop is bounded by node.parents.length, which was sized from this same list when the
        // node was created; a node reached along several paths is expanded once per path.
        List parents = movementMetadata.getMovementParents(object);
        for (int i = 0; i < node.parents.length; i++) {
            ICanvasObject parent = (ICanvasObject) parents.get(i);
            MovementNode parentNode = getOrCreateNode(parent, node, i);
            node.linkParent(i, parentNode);
            expandMovementTree(parentNode);
        }
    }

    /**
     * рассчитывает уровень сдвига - кол-во шагов до самых далеких детей
     * @param node    текущий сдвиг
     * @param level   начальный уровень
     * @return        получившийся уровень
     */
    private int assignLevel(MovementNode node, int level) {
        // Keeps the largest level seen, so a node ends with its longest distance from a root: if A
        // has parents B and C and C has parent B, B first gets 1 via A, then 2 via C.
        if (node.level > level) return node.level;

        node.level = level;
        level++;
        for (int i = 0; i < node.parents.length; i++) {
            MovementNode parent = node.parents[i];
            assignLevel(parent, level);
        }
        return node.level;
    }

    /**
     * НАЗНАЧИТЬ СДВИГИ СВОИМ РОДИТЕЛЯМ
     * рассчитывает окончательную величину сдвига каждого родителя для переданного объекта и
     * назначает ему полный сдвиг родителя
     * @param node  данный сдвиг
     */
    private void applyMovement(MovementNode node) {
        if (ownMovementFirst && node.movableByOwn) {
            applySpreadMovement(node);
        } else {
            applyGroupedMovement(node);
        }
    }

    /**
     * Splits the node's full movement between itself and its parents, writing their shares into
     * them and recursing depth-first, and throws StopProcessingException when a parent already
     * holds a different non-zero movement.
     */
    private void applySpreadMovement(MovementNode node) {
        ICanvasObject object = node.object;
        // Not-fixed parents get their full movement recomputed up the chain first; this throws
        // StopProcessingException if those parents disagree.
        if (!node.allParentsFixed()) node.updateFullMovement(true);
        Vector2D fullMovement = node.getFullMovement();
        IObjectMovementMetadata objectMetadata = node.metadata;

        Vector2D[] parentMovements = node.getParentFullMovements();
        Vector2D nodeMovement = fullMovement;

        boolean skip = false;
        // If an ancestor moves and every parent already has exactly this node's full movement, the
        // node simply moves with them and keeps no movement of its own.
        if (node.hasMovingAncestor()) {
            skip = true;
            for (int i = 0; i < node.parents.length; i++) {
                MovementNode parent = node.parents[i];
                if (!parent.getFullMovement().equals(nodeMovement)) {
                    skip = false; break;
                }
            }
        }
        if (!skip) {
            // spread returns the share the object keeps; the parent shares are read from
            // parentMovements after this call.
            Vector2D spread = objectMetadata.spread(object, fullMovement, parentMovements);
            for (int i = 0; i < parentMovements.length; i++) {
                Vector2D parentMovement = parentMovements[i];
                MovementNode parent = node.parents[i];
                Vector2D currentMovement = parent.getOwnMovement();
                Vector2D currentFullMovement = parent.getFullMovement();
                // A share is accepted only into an empty slot or one holding the same vector: a
                // parent already at (3,0) given (0,2) stops processing, and computeMovements then
                // retries with the grouped strategy.
                if (currentMovement.abs2() == 0 || currentMovement.equals(parentMovement)) {
                    parent.setOwnMovement(parentMovement);
                } else {
                    throw new StopProcessingException(node.toString());
                }
                if (currentFullMovement.abs2() == 0 || currentFullMovement.equals(parentMovement)) {
                    parent.setFullMovement(parentMovement);
                } else {
                    throw new StopProcessingException(node.toString());
                }
                applyMovement(parent);
            }

            if (objectMetadata.canMoveByOwn(object, spread)) {
                node.setOwnMovement(spread);
                // Nodes with parents are recorded so the constructor can run them again after the
                // roots.
                if (node.parents.length > 0) branchNodes.add(node);
            } else {
                node.setOwnMovement(Vector2D.ZERO);
            }
        } else {
            node.setOwnMovement(Vector2D.ZERO);
        }
    }

    /**
     * @param node  данный сдвиг
     * @return true, если объект сдвинут сам по себе или его распределённый сдвиг ненулевой
     */
    private boolean applyGroupedMovement(MovementNode node) {
        ICanvasObject object = node.object;
        Vector2D fullMovement = node.getFullMovement();
        IObjectMovementMetadata objectMetadata = node.metadata;

        Vector2D[] parentMovements = node.getParentFullMovements();
        Vector2D spread = objectMetadata.spread(object, fullMovement, parentMovements);

        List parents = objectMetadata.getMovementParents(object);
        for (int i = 0; i < parentMovements.length; i++) {
            Vector2D parentMovement = parentMovements[i];
            ICanvasObject parent = (ICanvasObject) parents.get(i);
            // Looks the parent up again by object, which also links it to this node once more.
            MovementNode parentNode = getOrCreateNode(parent, node, i);
            parentNode.setOwnMovement(parentMovement);
            parentNode.setFullMovement(parentMovement);
            applyMovement(parentNode);
        }

        if (objectMetadata.canMoveByOwn(object, spread)) {
            node.setOwnMovement(spread);
            return true;
        } else {
            node.setOwnMovement(Vector2D.ZERO);
        }
        return spread.abs2() > 0;
    }

    /**
     * Returns the single node for an object: an existing node becomes a root when no dependent is
     * given, otherwise it is linked into that dependent's slot at index; a new node's parent slots
     * are sized from its metadata's parent count.
     */
    private MovementNode getOrCreateNode(ICanvasObject object, MovementNode parent, int index) {
        if (nodesByObject.containsKey(object)) {
            MovementNode node = (MovementNode) nodesByObject.get(object);
            if (parent == null) {
                node.makeRoot();
            } else {
                parent.linkParent(index, node);
            }
            return node;
        } else {
            IObjectMovementMetadata movementMetadata = object.getFactory().getMetadata().getMovementMetadata(object);
            List parents = movementMetadata.getMovementParents(object);
            MovementNode node = new MovementNode(object, movementMetadata, parent, index, parents.size());
            nodesByObject.put(object, node);
            return node;
        }
    }

    private MovementNode createRootNode(ICanvasObject object, Vector2D movement) {
        MovementNode node = getOrCreateNode(object, null, -1);
        node.setOwnMovement(movement);
        node.setFullMovement(movement);
        // Marking it fixed keeps this movement through updateFullMovement and makes
        // computeParentMovement read it directly.
        node.fixed = true;
        return node;
    }

    /**
     * Only nodes movable on their own with a non-null, non-zero own movement are reported; the
     * result map uses equals-based keys, unlike nodesByObject.
     */
    public Map collectOwnMovements() {
        final HashMap result = new HashMap();
        nodesByObject.forEachEntry(new TObjectObjectProcedure() {
            public boolean execute(ICanvasObject object, MovementNode node) {
                Vector2D ownMovement = node.getOwnMovement();
                if (node.movableByOwn && ownMovement != null && ownMovement.abs2() > 0) {
                    result.put(object, ownMovement);
                }
                return true;
            }

            public boolean execute(Object key, Object value) {
                return execute((ICanvasObject) key, (MovementNode) value);
            }
        });
        return result;
    }

    public static MovementSolver computeMovements(List objects, Vector2D movementVector) {
        try {
            return new MovementSolver(objects, movementVector, true);
        } catch (StopProcessingException e) {
            // The first attempt's nodes are dropped; the second solver starts from scratch.
            return new MovementSolver(objects, movementVector, false);
        }
    }

    /**
     * One object's place in the movement graph: its own share, the full movement it follows, links
     * to parents above it and dependents below it, and a level used for ordering roots.
     */
    private class MovementNode implements Comparable {
        private final ICanvasObject object;
        private final IObjectMovementMetadata metadata;
        // низкий уровень у детей, высокий - у предков
        private int level = -1;
        private boolean movableByOwn;

        // сдвиг отдельно самого объекта
        private Vector2D ownMovement = Vector2D.ZERO;
        // для свободного объекта -- свой полный сдвиг, для дочернего -- полный сдвиг родителя
        // совпадает с ownMovement если для фиксированный
        private Vector2D fullMovement = Vector2D.ZERO;

        // если не null, то это сдвиг родителя (в единственном или множественном числе)
        private List dependents;
        /**
         * Slots follow the order of getMovementParents and stay null until linked.
         */
        private final MovementNode[] parents;
        /**
         * Set by createRootNode and setFullMovement, never cleared.
         */
        private transient boolean fixed = false;

        private MovementNode(ICanvasObject object, IObjectMovementMetadata metadata,
                             MovementNode parent, int index, int parentsCount) {
            this.object = object;
            this.metadata = metadata;
            if (parent == null) {
                makeRoot();
            } else {
                parent.linkParent(index, this);
            }
            this.parents = new MovementNode[parentsCount];
        }

        public void makeRoot() {
            this.dependents = null;
            if (!roots.contains(this)) roots.add(this);
        }

        /**
         * A parent that gains its first dependent stops being a root.
         */
        public void linkParent(int index, MovementNode parent) {
            if (parent.dependents == null) {
                roots.remove(parent);
                parent.dependents = new ArrayList(5);
            }
            parent.dependents.add(this);
            this.parents[index] = parent;
        }

        public Vector2D[] getParentFullMovements() {
            Vector2D[] movements = new Vector2D[this.parents.length];
            for (int i = 0; i < parents.length; i++) {
                MovementNode parent = parents[i];
                if (parent == null) {
                    movements[i] = null;
                } else {
                    movements[i] = parent.fullMovement;
                }
            }
            return movements;
        }

        public boolean allParentsFixed() {
            for (int i = 0; i < parents.length; i++) {
                MovementNode parent = parents[i];
                if (!parent.fixed) return false;
            }
            return true;
        }

        /**
         * Full movements of fixed nodes stay as they are; recursion still continues to their
         * parents.
         */
        public void updateFullMovement(boolean recursive) {
            if (!fixed) fullMovement = computeParentMovement();
            if (recursive) {
                for (int i = 0; i < parents.length; i++) {
                    MovementNode parent = parents[i];
                    parent.updateFullMovement(recursive);
                }
            }
        }

        /** ПЕРЕСЧЕТ ПОЛНОГО СДВИГА ДЛЯ ОБЪЕКТА */
        public Vector2D computeParentMovement() {
            // All parents must agree: a fixed parent gives its full movement, any other parent
            // gives its own recomputed value, so (1,0) and (1,0) yield (1,0), while (1,0) and
            // (0,1) throw.
            if (parents.length == 0) return Vector2D.ZERO;
            Vector2D result = null;
            for (int i = 0; i < parents.length; i++) {
                MovementNode parent = parents[i];
                Vector2D movement;
                if (parent.fixed) {
                    movement = parent.fullMovement;
                } else {
                    movement = parent.computeParentMovement();
                }
                if (result == null) {
                    result = movement;
                } else if (!result.equals(movement)) {
                    throw new StopProcessingException(
                            "Parents movements are different:"  + result + " <> " + movement);
                }
            }
            return result;
        }

        /**
         * True if any parent has a non-zero full movement, or if a not-fixed parent has such an
         * ancestor higher up.
         */
        public boolean hasMovingAncestor() {
            for (int i = 0; i < parents.length; i++) {
                MovementNode parent = parents[i];
                if (!parent.fixed && parent.hasMovingAncestor()) return true;
                if (parent.fullMovement != null && parent.fullMovement.abs2() > 0) return true;
            }
            return false;
        }

        public String toString() {
            return String.format("%s[%s]:%d %s own: %s, full: %s",
                    parents.length == 0 ? "Leaf" : "Node",
                    object.getUid(), level, movableByOwn ? "moveable, " : "",
                    ownMovement, fullMovement);
        }

        public Vector2D getOwnMovement() {
            return ownMovement;
        }

        public void setOwnMovement(Vector2D ownMovement) {
            this.ownMovement = ownMovement;
        }

        public Vector2D getFullMovement() {
            return fullMovement;
        }

        /**
         * Setting the full movement also fixes the node.
         */
        public void setFullMovement(Vector2D parentsMovement) {
            if (parentsMovement == null) throw new IllegalStateException("can't be null");
            this.fullMovement = parentsMovement;
            fixed = true;
        }

        /**
         * Subtracting levels is safe because they are small non-negative counts of steps, or -1
         * before assignLevel runs.
         */
        public int compareLevel(MovementNode node) {
            return this.level - node.level;
        }

        public int compareTo(Object o) {
            return this.compareLevel((MovementNode)o);
        }
    }
}
