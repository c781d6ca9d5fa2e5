/*
 * Read-only ListIterator base: the ListIterator operations add and set always throw
 * UnsupportedOperationException, alongside the throwing remove inherited from ImmutableIterator;
 * subclasses supply movement and index methods.
 */
package fusedlocation.internal;

import java.util.ListIterator;

public abstract class ImmutableListIterator extends ImmutableIterator implements ListIterator {
    protected ImmutableListIterator() {
        super();
    }

    @Deprecated
    public final void add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final void set(Object element) {
        throw new UnsupportedOperationException();
    }
}
