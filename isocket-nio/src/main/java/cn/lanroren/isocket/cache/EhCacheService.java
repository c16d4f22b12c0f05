package cn.lanroren.isocket.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * The one Ehcache 2 CacheManager of the process, built from the configuration the Context names;
 * sessions put their write queues into its cache named {@value #WRITE_QUEUE_CACHE}.
 */
public class EhCacheService {

    public static final String WRITE_QUEUE_CACHE = "sessionWriteQueue";

    private static EhCacheService instance;

    private Cache writeQueueCache;

    private EhCacheService(String config) {
        CacheManager cacheManager = CacheManager.newInstance(EhCacheService.class.getResource(config));
        writeQueueCache = cacheManager.getCache(WRITE_QUEUE_CACHE);
    }

    /**
     * The first call builds the instance; later calls return it whatever config they pass.
     */
    public static synchronized EhCacheService getInstance(String config) {
        if (instance == null) {
            instance = new EhCacheService(config);
        }
        return instance;
    }

    public void put(Element element) {
        writeQueueCache.put(element);
    }
}
