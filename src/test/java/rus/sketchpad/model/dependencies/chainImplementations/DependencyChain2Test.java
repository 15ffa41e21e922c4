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

    /** A child whose leaf set is stale after a detach, attached to a current chain. */
    @Test
    public void staleChildLeavesAreFound() {
        DependencyChain2 child = new DependencyChain2(r);
        DependencyChain2 gone = new DependencyChain2(x);
        child.attachChainAtGrade(gone, 1);
        child.detachChainAtGrade(gone, 1);
        child.getMaxDepth();
        DependencyChain2 chain = new DependencyChain2(p);
        chain.attachChainAtGrade(child, 1);
        assertEquals(new HashSet(Arrays.asList(p, r)), chain.getLeaves());
    }

    /** A child whose detach is still queued when it is attached. */
    @Test
    public void childDetachStillQueuedIsDoneBeforeItIsCopied() {
        DependencyChain2 child = new DependencyChain2(r);
        DependencyChain2 gone = new DependencyChain2(x);
        child.attachChainAtGrade(gone, 1);
        child.detachChainAtGrade(gone, 1);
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
        DependencyChain2 shallow = new DependencyChain2(new DependencyTrackerImpl(null));
        DependencyChain2 gone = new DependencyChain2(new DependencyTrackerImpl(null));
        shallow.attachChainAtGrade(gone, 1);
        shallow.detachChainAtGrade(gone, 1);
        chain.attachChainAtGrade(shallow, 1);
        assertTrue(chain.doesContainLeafAtGrade(x, 2));
    }
}
