package util;

import java.util.Iterator;

import org.apache.commons.collections.iterators.IteratorChain;

/**
 * Iterates over several iterators one after another (commons-collections IteratorChain, with
 * add as the name of addIterator).
 */
public class ChainedIterator extends IteratorChain
{
    public ChainedIterator()
    {
        super();
    }

    public ChainedIterator(Iterator first, Iterator second)
    {
        super(first, second);
    }

    /**
     * Adds an iterator at the end of the chain; commons-collections IteratorChain refuses
     * additions once iteration has started.
     */
    public void add(Iterator iterator)
    {
        addIterator(iterator);
    }
}
