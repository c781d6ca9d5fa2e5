/*
 * Base for read-only iterators: subclasses supply hasNext and next, and remove always throws
 * UnsupportedOperationException.
 */
package fusedlocation.internal;

import java.util.Iterator;

public abstract class ImmutableIterator implements Iterator {
    protected ImmutableIterator() {
        super();
    }

    @Deprecated
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
