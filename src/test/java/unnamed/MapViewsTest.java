/*
 * Tests the set views over an ArrayMap's container: an entry view built with ContainerSetView and
 * byte 0, and the key view from keySet. The first test compares both views in each direction with
 * LinkedHashMap views for equality and hash codes, with a null key and a null value present. It
 * then edits the map through iterators, setValue, retainAll and addAll and checks the outcome. The
 * second test checks that iterators and add reject calls made out of turn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class MapViewsTest {

    /**
     * Arguments alternate key and value and are put in argument order.
     */
    private static ArrayMap map(Object... pairs) {
        ArrayMap map = new ArrayMap();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void viewsReadAndEditTheMap() {
        ArrayMap map = map("a", 1, null, 2, "c", null, "d", 4, "e", 5);
        Set entries = new ContainerSetView(map.container, (byte) 0);
        Set keys = map.keySet();
        LinkedHashMap expected = new LinkedHashMap();
        expected.put("a", 1); expected.put(null, 2); expected.put("c", null); expected.put("d", 4); expected.put("e", 5);

        // Equality is checked both ways so the view's equals agrees with the JDK set's. Equal hash
        // codes follow the Set contract of summing element hashes.
        assertTrue(entries.equals(expected.entrySet()) && expected.entrySet().equals(entries));
        assertEquals(expected.entrySet().hashCode(), entries.hashCode());
        assertTrue(keys.equals(expected.keySet()) && expected.keySet().equals(keys));
        assertEquals(expected.keySet().hashCode(), keys.hashCode());
        assertTrue(entries.contains(new SimpleEntry("c", null)));
        // An entry matches only when both key and value match, so the null value must not match 3.
        assertFalse(entries.contains(new SimpleEntry("c", 3)));

        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // setValue writes through to the map and returns the old value, 1.
            if ("a".equals(entry.getKey())) assertEquals(1, entry.setValue(10));
            if ("c".equals(entry.getKey())) it.remove();
        }
        assertTrue(entries.equals(new HashSet(Arrays.asList(new SimpleEntry("a", 10),
                new SimpleEntry(null, 2), new SimpleEntry("d", 4), new SimpleEntry("e", 5)))));

        // Removing the null key through the key iterator leaves a, d and e in insertion order, as
        // toArray shows.
        for (Iterator it = keys.iterator(); it.hasNext(); ) if (it.next() == null) it.remove();
        assertArrayEquals(new Object[] {"a", "d", "e"}, keys.toArray(new String[0]));
        // Returns true because a and e were removed. x is absent and adds nothing.
        assertTrue(keys.retainAll(Arrays.asList("d", "x")));
        assertArrayEquals(new Object[] {"d"}, keys.toArray());
        assertEquals(4, map.container.value(0, 1));
        // An entry for an existing key changes its value to 40, yet addAll reports false because
        // no new element joined the set.
        assertFalse(entries.addAll(Arrays.asList(new SimpleEntry("d", 40))));
        assertEquals(new HashSet(Arrays.asList(new SimpleEntry("d", 40))), entries);
    }

    @Test
    public void iteratorsRefuseOutOfTurnCalls() {
        ArrayMap map = map("a", 1);
        EntryIterator entries = new EntryIterator(map.container);
        // Before next, both getKey and remove throw. After one remove, getValue and a second
        // remove throw. next past the single entry throws NoSuchElementException.
        assertThrows(IllegalStateException.class, entries::getKey);
        assertThrows(IllegalStateException.class, entries::remove);
        entries.next();
        entries.remove();
        assertThrows(IllegalStateException.class, entries::getValue);
        assertThrows(IllegalStateException.class, entries::remove);
        assertThrows(java.util.NoSuchElementException.class, entries::next);

        map.put("b", 2);
        // Only b remains after the earlier remove, so the key iterator yields just b.
        Iterator keys = map.keySet().iterator();
        assertThrows(IllegalStateException.class, keys::remove);
        assertEquals("b", keys.next());
        keys.remove();
        assertThrows(IllegalStateException.class, keys::remove);
        assertThrows(java.util.NoSuchElementException.class, keys::next);

        Set entrySet = new ContainerSetView(map.container, (byte) 0);
        // The entry view's add casts its argument to an entry, so a string fails with
        // ClassCastException. A real entry with a new key is unsupported, as is add on the key
        // view.
        assertThrows(ClassCastException.class, () -> entrySet.add("b"));
        assertThrows(UnsupportedOperationException.class, () -> entrySet.add(new SimpleEntry("b", 2)));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().add("b"));
    }
}
