/*
 * Holds the same three-slot, position-keyed store as the data cache, but a lookup that finds
 * nothing returns Defaults.TYPE_TIMESTAMP instead of -1. The page fragments read it before
 * building the graph and pass the result to graphView.init as the starting value.
 */
package com.lorsaria.tau.pedometer.gui.cache;

import com.lorsaria.tau.pedometer.data.chart.Defaults;

import java.util.HashMap;

/**
 * 既定値付きのキャッシュクラス
 */
public class DefaultCache {
    private static DefaultCache instance;
    private static HashMap zeroMap;
    private static HashMap oneMap;
    private static HashMap twoMap;

    private DefaultCache() {
        zeroMap = new HashMap();
        oneMap = new HashMap();
        twoMap = new HashMap();
    }

    public static DefaultCache getInstance(){
        if (instance == null){
            instance = new DefaultCache();
        }
        return instance;
    }

    public int get(int position, long key){
        Integer value = null;
        if (position == 0){
            value = (Integer)zeroMap.get(key);
        } else if (position == 1){
            value = (Integer)oneMap.get(key);
        } else if (position == 2){
            value = (Integer)twoMap.get(key);
        }
        // Missing keys and positions outside 0 to 2 both fall back to the default, so callers
        // always get a value they can pass on.
        if (value == null){
            return Defaults.TYPE_TIMESTAMP;
        }
        return value;
    }

    public void put(int position, long key, int value) {
        if (position == 0) {
            zeroMap.put(key, value);
        } else if (position == 1) {
            oneMap.put(key, value);
        } else if (position == 2){
            twoMap.put(key, value);
        }
    }

    public void clear(){
        zeroMap.clear();
        oneMap.clear();
        twoMap.clear();
    }

}
