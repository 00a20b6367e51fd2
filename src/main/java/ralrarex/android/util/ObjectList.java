/*
 * Growable array list of objects with public fields, comparing elements by identity or equals. add
 * and insert grow the backing array by growth slots when it is full, while removeAt and remove
 * shift later elements down.
 */
package ralrarex.android.util;

public final class ObjectList {
    public int size;
    public Object[] elements;
    public int capacity;
    /**
     * Slots added each time the array grows; 2 by default, so capacity goes 2, 4, 6.
     */
    public int growth;

    public ObjectList() {
        growth = 2;
    }

    /**
     * Returns the last element and throws on an empty list.
     */
    public final Object peek() {
        return elements[size - 1];
    }

    public final Object get(int index) {
        return elements[index];
    }

    public final void add(Object value) {
        if (size + 1 > capacity) {
            // When capacity is 0, elements may be null, hence the guarded copy.
            Object[] next = new Object[capacity + growth];
            if (capacity > 0) {
                System.arraycopy(elements, 0, next, 0, capacity);
            }
            elements = next;
            capacity = elements.length;
        }
        elements[size] = value;
        size++;
    }

    public final void insert(Object obj, int index) {
        if (size + 1 > capacity) {
            Object[] newElements = new Object[capacity + growth];
            if (capacity > 0) {
                System.arraycopy(elements, 0, newElements, 0, capacity);
            }
            elements = newElements;
            capacity = elements.length;
        }
        // Shifts from the end so nothing is overwritten before it moves; index must lie in
        // 0..size.
        for (int i = size - 1; i >= index; i--) {
            elements[i + 1] = elements[i];
        }
        elements[index] = obj;
        size++;
    }

    /**
     * Drops the array entirely; the next add allocates a fresh one of growth slots.
     */
    public final void clear() {
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i] = null;
            }
            elements = null;
        }
        size = 0;
        capacity = 0;
    }

    public final boolean contains(Object value) {
        for (int i = 0; i < size; i++) {
            // Matches by reference first, then by equals, so a null value finds a null element.
            if (elements[i] == value || (value != null && value.equals(elements[i]))) {
                return true;
            }
        }
        return false;
    }

    public final int size() {
        return size;
    }

    @Override
    public final String toString() {
        return super.toString() + ":size=" + capacity;
    }

    public final int indexOf(Object target) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == target || (target != null && target.equals(elements[i]))) {
                return i;
            }
        }
        return -1;
    }

    public final boolean remove(Object value) {
        int index = indexOf(value);
        if (index == -1) {
            return false;
        }
        removeAt(index);
        return true;
    }

    public final void removeAt(int index) {
        elements[index] = null;
        for (int i = index + 1; i < size; i++) {
            elements[i - 1] = elements[i];
        }
        size--;
    }
}
