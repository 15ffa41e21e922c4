package rus.sketchpad.model.dependencies.chainImplementations;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;

/** Job: a tracker's chain collects the trackers of the chains attached to it as its leaves. */
public class DependencyChain2Test {
    private final DependencyTracker p = new DependencyTrackerImpl(null), r = new DependencyTrackerImpl(null),
            x = new DependencyTrackerImpl(null);

    /** A chain of the given root that had another chain attached and then detached again. */
    private static DependencyChain2 afterAttachAndDetach(DependencyTracker root) {
        DependencyChain2 chain = new DependencyChain2(root);
        DependencyChain2 gone = new DependencyChain2(new DependencyTrackerImpl(null));
        chain.attachChainAtGrade(gone, 1);
        chain.detachChainAtGrade(gone, 1);
        return chain;
    }

    /** A child whose leaf set is stale after a detach, attached to a current chain. */
    @Test
    public void staleChildLeavesAreFound() {
        DependencyChain2 child = afterAttachAndDetach(r);
        child.getMaxDepth();
        DependencyChain2 chain = new DependencyChain2(p);
        chain.attachChainAtGrade(child, 1);
        assertEquals(new HashSet(Arrays.asList(p, r)), chain.getLeaves());
    }

    /** A child whose detach is still queued when it is attached. */
    @Test
    public void childDetachStillQueuedIsDoneBeforeItIsCopied() {
        DependencyChain2 child = afterAttachAndDetach(r);
        DependencyChain2 chain = new DependencyChain2(p);
        chain.attachChainAtGrade(child, 1);
        assertEquals(new HashSet(Arrays.asList(p, r)), chain.getLeaves());
    }

    /** A shallow chain attached after a deeper one. */
    @Test
    public void shallowChildKeepsTheDeeperGrades() {
        DependencyChain2 deep = new DependencyChain2(r);
        deep.attachChainAtGrade(new DependencyChain2(x), 1);
        DependencyChain2 chain = new DependencyChain2(p);
        chain.attachChainAtGrade(deep, 1);
        chain.attachChainAtGrade(afterAttachAndDetach(new DependencyTrackerImpl(null)), 1);
        assertTrue(chain.doesContainLeafAtGrade(x, 2));
    }
}
