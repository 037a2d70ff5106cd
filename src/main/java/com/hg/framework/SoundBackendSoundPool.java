/*
 * Wraps Android SoundPool objects behind integer ids kept in a static sparse array, so callers
 * pass plain ints. A pool id from createSoundPool must come first; load, play and unload look the
 * pool up by that id and do nothing, or return -1, if it is absent.
 */
package com.hg.framework;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.io.IOException;

public class SoundBackendSoundPool {
    private static int sPoolIndex = 0;
    private static SparseArray<SoundPool> sSoundPools = new SparseArray<SoundPool>();
    
    static public int createSoundPool(int maxStreams) {
        // Ids start at 1 and only grow, so a deleted pool's id is never handed out again.
        sSoundPools.put(++sPoolIndex, new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0));
        return sPoolIndex;
    }
    
    static public void deleteSoundPool(int pool) {
        SoundPool soundPool = sSoundPools.get(pool);
        if (soundPool != null) {
        	soundPool.release();
        	sSoundPools.delete(pool);
        }
    }
    
    /**
     * Returns the SoundPool sample handle, or -1 when the pool id is unknown or the asset cannot
     * be opened.
     */
    static public int loadFromAsset(String filename, int pool) {
        try {
            SoundPool soundPool = sSoundPools.get(pool);
            if (soundPool != null) {
                // SoundPool keeps its own copy of the descriptor, so the asset's is closed.
                AssetFileDescriptor descriptor = FrameworkWrapper.getActivity().getAssets().openFd(filename);
                int handle = soundPool.load(descriptor, 1);
                descriptor.close();
                return handle;
            }
        } catch (IOException e) {
        }
        return -1;
    }
    
    static public int play(int pool, int priority, int handle, float volumeLeft, float volumeRight) {
        SoundPool soundPool = sSoundPools.get(pool);
        if (soundPool != null) {
            // Loop 0 plays the sound once and rate 1.0 keeps normal speed.
            return soundPool.play(handle, volumeLeft, volumeRight, priority, 0, 1.0f);
        }
        return -1;
    }
    
    static public void unload(int pool, int handle) {
        SoundPool soundPool = sSoundPools.get(pool);
        if (soundPool != null) {
            soundPool.unload(handle);
        }
    }
}
