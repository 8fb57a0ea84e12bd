/*
 * Keeps a sorted set to its maxSize highest elements by dropping the lowest after each add that
 * makes it too large.
 */
package ca.elnoren.locations;

import java.util.TreeSet;

/**
 * A sorted set of at most maxSize elements. When an add makes it larger, the lowest element is
 * dropped.
 */
public class BoundedSet<E> extends TreeSet<E> {
    private final int maxSize;

    public BoundedSet(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        // A duplicate leaves the size unchanged, so nothing is dropped. If the new element is the
        // lowest, it is the one dropped, yet add still returns true.
        if (size() > maxSize) {
            pollFirst();
        }
        return added;
    }
}
