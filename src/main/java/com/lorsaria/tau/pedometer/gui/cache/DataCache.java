/*
 * Keeps integer values per key in three separate maps, chosen by a position number 0, 1 or 2,
 * behind one lazily created shared instance. The page fragments use their own position as the slot
 * and a period's start key as the key, and read back a stored graph selection from it. A lookup
 * that finds nothing yields -1.
 */
package com.lorsaria.tau.pedometer.gui.cache;

import java.util.HashMap;

/**
 * データキャッシュクラス
 */
public class DataCache {
    private static DataCache instance;
    private static HashMap zeroMap;
    private static HashMap oneMap;
    private static HashMap twoMap;

    private DataCache(){
        zeroMap = new HashMap();
        oneMap = new HashMap();
        twoMap = new HashMap();
    }

    public static DataCache getInstance(){
        if (instance == null){
            instance = new DataCache();
        }
        return instance;
    }

    public void remove(int position, long key){
        if (position == 0){
            zeroMap.remove(key);
        } else if (position == 1){
            oneMap.remove(key);
        } else if (position == 2){
            twoMap.remove(key);
        }
    }

    /**
     * Any position other than 0, 1 or 2 is ignored, so nothing is stored; remove behaves the same
     * way.
     */
    public void put(int position, long key, int value){
        if (position == 0){
            zeroMap.put(key, value);
        } else if (position == 1){
            oneMap.put(key, value);
        } else if (position == 2){
            twoMap.put(key, value);
        }
    }

    public int get(int position, long key) {
        Integer value = null;
        if (position == 0){
            value = (Integer)zeroMap.get(key);
        } else if (position == 1){
            value = (Integer)oneMap.get(key);
        } else if (position == 2){
            value = (Integer)twoMap.get(key);
        }
        // A missing key and a position outside 0 to 2 both return -1, which callers test with
        // resId >= 0.
        if (value == null){
            return -1;
        }
        return value;
    }

    public void clear() {
        zeroMap.clear();
        oneMap.clear();
        twoMap.clear();
    }
}
