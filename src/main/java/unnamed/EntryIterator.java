/*
 * Walks the entries of a MapContainer and serves as the Map.Entry itself. next advances position
 * and returns this object, so getKey, getValue, setValue, equals and hashCode read whichever index
 * is current. A returned entry stays valid only until the next call. hasEntry is false before the
 * first next and after remove, and in that state the entry methods throw IllegalStateException.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

// entrySet 迭代器；next() 直接自返回为 Map.Entry
public final class EntryIterator implements Iterator, Map.Entry {

    public final MapContainer container;
    public boolean hasEntry;
    public int end;
    public int position;

    public EntryIterator(MapContainer container) {
        this.container = container;
        this.hasEntry = false;
        // position starts one before the first index and end at the last index, so for an empty
        // map end is -1 and hasNext is false at once.
        this.end = container.map.size - 1;
        this.position = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (!hasEntry) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        if (!(obj instanceof Map.Entry)) return false;
        Map.Entry entry = (Map.Entry) obj;
        Object keyValue = entry.getKey();
        boolean keyMatch = keyValue == container.value(position, 0) || (keyValue != null && keyValue.equals(container.value(position, 0)));
        if (!keyMatch) return false;
        Object valueValue = entry.getValue();
        return valueValue == container.value(position, 1) || (valueValue != null && valueValue.equals(container.value(position, 1)));
    }

    @Override
    public Object getKey() {
        if (!hasEntry) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        return container.value(position, 0);
    }

    @Override
    public Object getValue() {
        if (!hasEntry) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        return container.value(position, 1);
    }

    @Override
    public boolean hasNext() {
        return position < end;
    }

    @Override
    public int hashCode() {
        if (!hasEntry) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        int hash = 0;
        Object key = container.value(position, 0);
        hash += key == null ? 0 : key.hashCode();
        Object value = container.value(position, 1);
        return hash ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        ++position; hasEntry = true;
        return this;
    }

    @Override
    public void remove() {
        if (!hasEntry) throw new IllegalStateException();
        container.removeAt(position);
        // removeAt shifts later entries down, so stepping position and end back makes next return
        // the entry that moved into the freed index.
        --position; --end; hasEntry = false;
    }

    @Override
    public Object setValue(Object value) {
        if (!hasEntry) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        // 值位于键值交错数组中键的后一位
        Object[] slots = container.map.slots;
        // Slots hold keys and values alternately, so entry i's value is at 2i+1; for example,
        // position 2 writes slot 5.
        int slot = (position << 1) + 1;
        Object previous = slots[slot];
        slots[slot] = value;
        return previous;
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
