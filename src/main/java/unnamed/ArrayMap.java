/*
 * A map kept in one array, keys and values interleaved: entry i's key at 2i, its value at 2i+1,
 * entries in insertion order. keySet is a live ContainerSetView over it.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

public final class ArrayMap {
    public Object[] slots = new Object[8];
    public int size;
    public final MapContainer container = new MapContainer(this);

    public int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(slots[i << 1], key)) return i;
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public Object put(Object key, Object value) {
        int index = indexOf(key);
        if (index >= 0) {
            Object previous = slots[(index << 1) + 1];
            slots[(index << 1) + 1] = value;
            return previous;
        }
        if ((size << 1) == slots.length) slots = Arrays.copyOf(slots, slots.length << 1);
        slots[size << 1] = key;
        slots[(size << 1) + 1] = value;
        size++;
        return null;
    }

    public Object remove(Object key) {
        int index = indexOf(key);
        if (index < 0) return null;
        Object previous = slots[(index << 1) + 1];
        container.removeAt(index);
        return previous;
    }

    public void clear() {
        Arrays.fill(slots, null);
        size = 0;
    }

    public Set keySet() {
        return new ContainerSetView(container, (byte) 1);
    }
}
