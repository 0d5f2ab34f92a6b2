/*
 * Holds static, shared caches keyed by integer: weakly held bitmaps with their recorded op lists,
 * plus corner radii for weakly held paths. removeCache drops each bitmap entry whose bitmap was
 * collected, together with the op list under the same key, then prunes collected paths the same
 * way.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RecordingPool {
    static public ConcurrentHashMap<Integer,  WeakReference<Bitmap>> cacheMap = new ConcurrentHashMap<>();
    static public ConcurrentHashMap<Integer, ArrayList<Op>> ops = new ConcurrentHashMap<>();
    static public ConcurrentHashMap<WeakReference<Path>, CornerRadii> paths = new ConcurrentHashMap<>();

    public static void removeCache(){
        // ConcurrentHashMap iterators tolerate removal during the loop, so entries can be dropped
        // while walking keySet.
        for(Integer key : cacheMap.keySet()){
            WeakReference<Bitmap> reference = cacheMap.get(key);
            if(reference == null || reference.get() == null){
                cacheMap.remove(key);
                ops.remove(key);
            }
        }
        removeUnusedPaths();
    }

    public static void removeUnusedPaths(){
        for(WeakReference<Path> key : paths.keySet()){
            if(key.get() == null){
                paths.remove(key);
            }
        }
    }
}
