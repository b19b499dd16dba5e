/*
 * Recycles sessions through one static pool shared by all instances. acquire() marks an instance
 * live. release() empties its resources and nulls its five callbacks before pooling it, so the
 * next acquirer starts with neither.
 */
package app.player;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Callback;
import util.ObjectPool;
import util.Resource;

public class PooledSession {

    private static final ObjectPool<PooledSession> POOL = new ObjectPool<PooledSession>(new ObjectPool.PoolFactory<PooledSession>() {
        @Override
        public PooledSession create() {
            return new PooledSession();
        }
    });
    public Callback bufferCache;
    public Callback loadControl;
    public Callback dataSource;
    public Callback renderer;
    public Callback networkCache;
    private final AtomicBoolean released = new AtomicBoolean();
    public final Map<ResourceKey, Resource> resourceMap = new HashMap<ResourceKey, Resource>();

    /**
     * Starts flagged released, so release() on an instance built with new does nothing.
     */
    public PooledSession() {
        this.released.set(true);
    }

    public static PooledSession acquire() {
        PooledSession pooledSession = POOL.acquire();
        pooledSession.released.set(false);
        return pooledSession;
    }

    /**
     * Releases each map value, then clears the map. It leaves the flag alone, so resources can be
     * dropped without ending the session.
     */
    public void releaseResources() {
        for (Resource release : this.resourceMap.values()) {
            release.release();
        }
        this.resourceMap.clear();
    }

    public void release() {
        // Only the first release after acquire returns the session to the pool
        if (this.released.compareAndSet(false, true)) {
            releaseResources();
            this.bufferCache = null;
            this.loadControl = null;
            this.dataSource = null;
            this.renderer = null;
            this.networkCache = null;
            POOL.release(this);
        }
    }
}
