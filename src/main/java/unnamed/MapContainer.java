/*
 * Gives the set views and iterators indexed access to an ArrayMap: column 0 is the key, 1 the
 * value.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

public final class MapContainer {
    public final ArrayMap map;

    public MapContainer(ArrayMap map) {
        this.map = map;
    }

    public Object value(int index, int column) {
        return map.slots[(index << 1) + column];
    }

    /** Later entries shift down one index, and the freed last pair is cleared. */
    public void removeAt(int index) {
        Object[] slots = map.slots;
        int last = map.size - 1;
        System.arraycopy(slots, (index + 1) << 1, slots, index << 1, (last - index) << 1);
        slots[last << 1] = null;
        slots[(last << 1) + 1] = null;
        map.size = last;
    }

    /** Fills array with the column in index order; a new array of its type when it is too small. */
    public Object[] toArrayFrom(Object[] array, int column) {
        int size = map.size;
        if (array.length < size) array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        for (int i = 0; i < size; i++) array[i] = value(i, column);
        if (array.length > size) array[size] = null;
        return array;
    }

    public static boolean equalsImpl(Set set, Object other) {
        if (set == other) return true;
        if (!(other instanceof Set)) return false;
        Set that = (Set) other;
        return set.size() == that.size() && set.containsAll(that);
    }
}
