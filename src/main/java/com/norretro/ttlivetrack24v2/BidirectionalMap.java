package com.norretro.ttlivetrack24v2;

import java.util.HashMap;

/**
 * ActivityList's table from category code to name. Only the forward lookup (put, get) is used, so
 * nothing more than a HashMap is kept.
 */
public class BidirectionalMap<K, V> extends HashMap<K, V> {
}
