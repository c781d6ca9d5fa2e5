/*
 * Read-only, random-access List. RegularImmutableList holds elements in an array, and
 * ImmutableSubList serves index windows. The static factories copyOf, fromArray and empty build
 * instances, and all zero-length results share RegularImmutableList.EMPTY. The index-based add,
 * addAll, remove and set always throw. contains, indexOf, lastIndexOf, equals, hashCode and
 * copyInto work only through size() and get(i). Every iterator comes from listIterator(int), which
 * returns one shared iterator for any empty list.
 */
package fusedlocation.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    private static final ImmutableListIterator EMPTY_ITERATOR;

    static {
        // Built once over EMPTY at position 0, so every empty list can hand out this same
        // iterator.
        EMPTY_ITERATOR = new ImmutableListIteratorImpl(RegularImmutableList.EMPTY, 0);
    }

    ImmutableList() {
        super();
    }

    static ImmutableList fromArray(Object[] elements, int length) {
        // The array is stored, not copied (see the RegularImmutableList constructor), so callers
        // must not change it afterwards; a length of 0 returns the shared EMPTY instead.
        return length == 0 ? RegularImmutableList.EMPTY : new RegularImmutableList(elements, length);
    }

    public static ImmutableList copyOf(Collection collection) {
        // An ImmutableCollection's list form is returned as-is unless it is partial; a partial
        // list is copied into a fresh array through toArray first.
        if (collection instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) collection).asImmutableList();
            if (list.isPartial()) {
                Object[] elements = list.toArray();
                int length = elements.length;
                return fromArray(elements, length);
            } else {
                return list;
            }
        } else {
            // Any other collection is snapshotted with toArray and rejected if it holds a null.
            // For example, [a, null] throws NullPointerException with the message "at index 1". An
            // empty collection yields EMPTY, and a null collection throws when toArray is called.
            Object[] elements = collection.toArray();
            int length = elements.length;

            for (int i = 0; i < length; ++i) {
                if (elements[i] == null) {
                    StringBuilder message = new StringBuilder("at index ");
                    message.append(i);
                    throw new NullPointerException(message.toString());
                }
            }

            return fromArray(elements, length);
        }
    }

    public static ImmutableList empty() {
        return RegularImmutableList.EMPTY;
    }

    @Override
    int copyInto(Object[] destination, int offset) {
        int size = this.size();

        for (int i = 0; i < size; ++i) {
            destination[i] = this.get(i);
        }

        return size;
    }

    public final boolean contains(Object object) {
        // Built on indexOf, so contains(null) returns false instead of throwing.
        return this.indexOf(object) >= 0;
    }

    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        } else {
            // Equal to any List of the same size whose elements match pairwise under
            // ObjectUtil.equal. A RandomAccess list is compared by index, and any other list by
            // walking both iterators.
            if (object instanceof List) {
                List other = (List) object;
                int size = this.size();
                if (size == other.size()) {
                    int i;
                    if (other instanceof RandomAccess) {
                        for (i = 0; i < size; ++i) {
                            if (!ObjectUtil.equal(this.get(i), other.get(i))) {
                                return false;
                            }
                        }

                        return true;
                    }

                    Iterator ownIterator = this.iterator();
                    Iterator otherIterator = other.iterator();

                    // Returns true only if both iterators run out together with every pair equal;
                    // a mismatch, or the other list ending first, falls through to false.
                    do {
                        if (!ownIterator.hasNext()) {
                            return !otherIterator.hasNext();
                        }
                    } while (otherIterator.hasNext() && ObjectUtil.equal(ownIterator.next(), otherIterator.next()));

                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Same formula as List.hashCode: start at 1, then for each element multiply by 31 and add its
     * hash. For example, [a, b] gives (31 + a.hashCode()) * 31 + b.hashCode(). No null check is
     * made, since copyOf rejects null elements.
     */
    public final int hashCode() {
        int size = this.size();
        int hash = 1;

        for (int i = 0; i < size; ++i) {
            hash = hash * 31 + this.get(i).hashCode();
        }

        return hash;
    }

    @Override
    public final ImmutableIterator typedIterator() {
        return this.listIterator(0);
    }

    public final int indexOf(Object object) {
        // Null is never stored by copyOf, so it returns -1 at once; otherwise the first i with
        // object.equals(get(i)) wins.
        if (object == null) {
            return -1;
        } else {
            int size = this.size();

            for (int i = 0; i < size; ++i) {
                if (object.equals(this.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final Iterator iterator() {
        return this.listIterator(0);
    }

    public final int lastIndexOf(Object object) {
        if (object == null) {
            return -1;
        } else {
            // Scans from the end so the highest matching index wins; null also gives -1 without a
            // scan.
            for (int i = this.size() - 1; i >= 0; --i) {
                if (object.equals(this.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final ListIterator listIterator() {
        return this.listIterator(0);
    }

    public ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size());
        // After the bounds check, toIndex is reused as the sublist length. A range covering the
        // whole list returns this, an empty range returns EMPTY, and any other range is a view.
        // For example, subList(2, 5) on a 10-element list gives an ImmutableSubList of length 3
        // starting at 2.
        toIndex -= fromIndex;
        if (toIndex == this.size()) {
            return this;
        } else {
            return toIndex == 0 ? RegularImmutableList.EMPTY : new ImmutableSubList(this, fromIndex, toIndex);
        }
    }

    /**
     * Index-based changes all throw, so contents are fixed once the list is built.
     */
    @Deprecated
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    public final ImmutableListIterator listIterator(int index) {
        // index may equal size, the position after the last element; after the check, an empty
        // list gets the shared EMPTY_ITERATOR instead of a new object.
        Preconditions.checkPositionIndex(index, this.size(), "index");
        return this.isEmpty() ? EMPTY_ITERATOR : new ImmutableListIteratorImpl(this, index);
    }

    @Override
    @Deprecated
    public final ImmutableList asImmutableList() {
        return this;
    }

}
