/*
 * Iterates the keys or values of a MapContainer by index, reading each slot through
 * container.value.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

// 键或值迭代器
public final class ContainerIterator implements Iterator {

    public final MapContainer container;
    // true 时迭代值，false 时迭代键
    public final boolean iteratesValues;
    public int index;
    public boolean canRemove;
    public int remaining;

    public ContainerIterator(MapContainer container, int column) {
        this.container = container;
        this.canRemove = false;
        this.iteratesValues = column != 0;
        // remaining starts at the map size and shrinks with each remove, so hasNext follows the
        // live size.
        this.remaining = container.map.size;
    }

    @Override
    public boolean hasNext() {
        return index < remaining;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        Object value = container.value(index, iteratesValues ? 1 : 0);
        ++index; canRemove = true;
        return value;
    }

    @Override
    public void remove() {
        if (!canRemove) throw new IllegalStateException();
        // Stepping back lets the element that shifts into the removed slot come next. With size 3,
        // after one next and a remove, index is 0 and remaining is 2.
        --index; --remaining; canRemove = false; container.removeAt(index);
    }
}
