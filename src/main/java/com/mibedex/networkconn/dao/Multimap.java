/*
 * Groups values under keys by keeping one list per key in a HashMap; put appends and creates the
 * list the first time a key appears, duplicates are kept, and values flattens every list into one
 * new list.
 */
package com.mibedex.networkconn.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class Multimap<K, V> {
    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public void clear() {
        map.clear();
    }

    @SuppressWarnings("UnusedDeclaration") List<V> getAll(K key) {
        List<V> list = map.get(key);
        // A missing key yields an empty immutable list instead of null.
        if (list == null) list = Collections.emptyList();
        return list;
    }

    public void put(K key, V val) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>(3);
            map.put(key, list);
        }
        list.add(val);
    }

    public Collection<V> values() {
        List<V> values = new LinkedList<V>();
        for (List<V> list : map.values()) {
            values.addAll(list);
        }
        return values;
    }
}
