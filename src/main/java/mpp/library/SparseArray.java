/*
 * Maps int keys to values on a HashMap with boxed keys. indexOfValue scans for the first key
 * holding an equal value and returns -1 if there is none. keyAt returns its argument unchanged.
 */
package mpp.library;

import java.util.HashMap;

public class SparseArray<V> extends HashMap<Integer, V> {
    private static final long serialVersionUID = 9102063397569520985L;

    public V get(int key) {
        return get(new Integer(key));
    }

    public int indexOfValue(V value) {
        for (int key : keySet()) {
            if (get(key).equals(value))
                return key;
        }
        return -1;
    }

    public int keyAt(int idx) {
        return idx;
    }

    public void put(int key, V value) {
        put(new Integer(key), value);
    }
}
