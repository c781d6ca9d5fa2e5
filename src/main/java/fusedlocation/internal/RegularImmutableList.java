/*
 * Array-backed ImmutableList: the first size slots of array hold the elements. getOffset is 0 and
 * isPartial is false, so ImmutableList.copyOf returns an instance without copying it. EMPTY is the
 * shared zero-length instance returned by fromArray, empty and subList.
 */
package fusedlocation.internal;

final class RegularImmutableList extends ImmutableList {
    static final ImmutableList EMPTY;
    final transient Object[] array;
    private final transient int size;

    static {
        EMPTY = new RegularImmutableList(new Object[0], 0);
    }

    RegularImmutableList(Object[] array, int size) {
        super();
        this.array = array;
        this.size = size;
    }

    @Override
    final int copyInto(Object[] destination, int offset) {
        // Copies into destination starting at offset.
        System.arraycopy(this.array, 0, destination, offset, this.size);
        // Returns the index just past the copied run; for example, offset 2 with size 3 returns 5.
        return offset + this.size;
    }

    public final Object get(int index) {
        Preconditions.checkElementIndex(index, this.size, "index");
        Object element = this.array[index];
        // getClass throws NullPointerException on a null slot, so a null passed in through
        // fromArray surfaces when it is read.
        element.getClass();
        return element;
    }

    @Override
    final int internalSize() {
        return this.size;
    }

    @Override
    final int getOffset() {
        return 0;
    }

    @Override
    final boolean isPartial() {
        return false;
    }

    @Override
    final Object[] internalArray() {
        return this.array;
    }

    public final int size() {
        return this.size;
    }
}
