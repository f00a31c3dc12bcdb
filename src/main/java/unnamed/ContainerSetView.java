/*
 * Presents a MapContainer's ArrayMap as a Set, either its entry set or its key set, chosen by
 * kind. Each call reads or changes the shared map directly, through container.value with column 0
 * for keys and 1 for values, so changes made through the view show in the map. The entry set
 * supports reads, clear and addAll; the key set supports removal but not adding.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// 容器的 entrySet 或 keySet 视图，由 kind 区分
public final class ContainerSetView implements Set {

    // 0=entrySet，其他=keySet
    public final byte kind;
    public final MapContainer container;

    public ContainerSetView(MapContainer container, byte kind) {
        this.kind = kind;
        this.container = container;
    }

    /**
     * Adding is refused for both kinds. The entry case casts first, so a non-entry item raises
     * ClassCastException instead of UnsupportedOperationException.
     */
    @Override public boolean add(Object item) {
        switch (kind) {
            case 0: { Map.Entry entry = (Map.Entry) item; throw new UnsupportedOperationException(); }
            default: throw new UnsupportedOperationException();
        }
    }

    @Override public boolean addAll(Collection collection) {
        switch (kind) {
            // Each entry is put into the map, and the result compares sizes, so replacing the
            // value of an existing key returns false.
            case 0: { ArrayMap map = container.map; int oldSize = map.size; Iterator iterator = collection.iterator(); while (iterator.hasNext()) { Map.Entry entry = (Map.Entry) iterator.next(); map.put(entry.getKey(), entry.getValue()); } return oldSize != map.size; }
            default: throw new UnsupportedOperationException();
        }
    }

    @Override public void clear() {
        switch (kind) {
            case 0: container.map.clear(); break;
            default: container.map.clear(); break;
        }
    }

    @Override public boolean contains(Object item) {
        switch (kind) {
            case 0: {
                boolean result = false;
                // An entry matches only when its key is present and the stored value equals its
                // value; two nulls count as equal.
                if (item instanceof Map.Entry) { Map.Entry entry = (Map.Entry) item; Object key = entry.getKey(); int idx = container.map.indexOf(key); if (idx >= 0) { Object value = container.value(idx, 1); Object expected = entry.getValue(); result = value == expected || (value != null && value.equals(expected)); } }
                return result;
            }
            default: return container.map.indexOf(item) >= 0;
        }
    }

    @Override public boolean containsAll(Collection collection) {
        switch (kind) {
            case 0: {
                Iterator iterator = collection.iterator();
                boolean result = true;
                while (iterator.hasNext()) { if (!contains(iterator.next())) { result = false; break; } }
                return result;
            }
            default: {
                ArrayMap map = container.map;
                Iterator iterator = collection.iterator();
                boolean result = true;
                while (iterator.hasNext()) { if (!map.containsKey(iterator.next())) { result = false; break; } }
                return result;
            }
        }
    }

    @Override public boolean equals(Object obj) {
        switch (kind) {
            case 0: return MapContainer.equalsImpl(this, obj);
            default: return MapContainer.equalsImpl(this, obj);
        }
    }

    @Override public int hashCode() {
        switch (kind) {
            // The entry-set hash is the sum, over all entries, of key hash XOR value hash, with
            // null hashing to 0; the key set sums the key hashes alone.
            case 0: { int hash = 0; for (int i = container.map.size - 1; i >= 0; --i) { Object key = container.value(i, 0); hash += (key == null ? 0 : key.hashCode()) ^ (container.value(i, 1) == null ? 0 : container.value(i, 1).hashCode()); } return hash; }
            default: { int hash = 0; for (int i = container.map.size - 1; i >= 0; --i) hash += container.value(i, 0) == null ? 0 : container.value(i, 0).hashCode(); return hash; }
        }
    }

    @Override public boolean isEmpty() {
        switch (kind) {
            case 0: return container.map.size == 0;
            default: return container.map.size == 0;
        }
    }

    @Override public Iterator iterator() {
        switch (kind) {
            case 0: return new EntryIterator(container);
            default: return new ContainerIterator(container, 0);
        }
    }

    @Override public boolean remove(Object item) {
        switch (kind) {
            case 0: throw new UnsupportedOperationException();
            default: { int idx = container.map.indexOf(item); if (idx >= 0) { container.removeAt(idx); return true; } return false; }
        }
    }

    @Override public boolean removeAll(Collection collection) {
        switch (kind) {
            case 0: throw new UnsupportedOperationException();
            // Each item is removed as a key, and true is returned if the size changed.
            default: { ArrayMap map = container.map; int oldSize = map.size; Iterator iterator = collection.iterator(); while (iterator.hasNext()) map.remove(iterator.next()); return oldSize != map.size; }
        }
    }

    @Override public boolean retainAll(Collection collection) {
        switch (kind) {
            case 0: throw new UnsupportedOperationException();
            // Keys are walked with the map's own key-set iterator, whose remove keeps its index in
            // step, and each key not in the collection is removed.
            default: { ArrayMap map = container.map; int oldSize = map.size; Iterator iterator = map.keySet().iterator(); while (iterator.hasNext()) { if (!collection.contains(iterator.next())) iterator.remove(); } return oldSize != map.size; }
        }
    }

    @Override public int size() {
        switch (kind) {
            case 0: return container.map.size;
            default: return container.map.size;
        }
    }

    @Override public Object[] toArray() {
        switch (kind) {
            case 0: throw new UnsupportedOperationException();
            // Keys are copied into a new array in index order.
            default: { int size = container.map.size; Object[] result = new Object[size]; for (int i = 0; i < size; ++i) result[i] = container.value(i, 0); return result; }
        }
    }

    @Override public Object[] toArray(Object[] array) {
        switch (kind) {
            case 0: throw new UnsupportedOperationException();
            // Filling a caller-supplied array is delegated to toArrayFrom with column 0, the keys.
            default: return container.toArrayFrom(array, 0);
        }
    }
}
