/*
 * Holds two process-wide Guava caches keyed by string: one maps each key to index mappings as
 * nested maps, the other to BocpElasticConfigPo objects, each grouped under a Long key. Entries
 * exist only through the put methods, because both loaders return null and Guava treats a null
 * load as a failure; lookups catch that failure and return null, and the non-exact getters then
 * fall back to the entry stored under "default". Every method swallows exceptions, so if static
 * initialisation fails, the getters and key lists return null, sizes read zero, writes only log a
 * warning and removals do nothing.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.ultraman.adapter.elasticsearch.query.po.BocpElasticConfigPo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class BocpMetabaseCacheUtils {

    /**
     * 日志组件
     */
    private static final Logger log = LoggerFactory.getLogger(BocpMetabaseCacheUtils.class);

    /**
     * GuavaCache过期时间(天)
     */
    private static final long GUAVA_CACHE_DAY = 15L;

    /**
     * Built with no size limit or expiry, so entries stay until removed; both caches record hit
     * and miss statistics.
     */
    private static LoadingCache<String, Map<Long, Map<String, String>>> INDEX_MAPPING_CACHE = null;
    private static LoadingCache<String, Map<Long, BocpElasticConfigPo>> BOCP_CONFIG_CACHE = null;

    static {
        try {
            // A loader that returns null makes LoadingCache.get throw for any key never put, so a
            // miss shows up as an exception instead of as a loaded value.
            INDEX_MAPPING_CACHE = loadIndexMappingCache(new CacheLoader<String, Map<Long, Map<String, String>>>() {
                @Override
                public Map<Long, Map<String, String>> load(String key) {
                    return null;
                }
            });
            BOCP_CONFIG_CACHE = loadBocpConfigCache(new CacheLoader<String, Map<Long, BocpElasticConfigPo>>() {
                @Override
                public Map<Long, BocpElasticConfigPo> load(String key) {
                    return null;
                }
            });
        } catch (Exception e) {
            log.error("\u521d\u59cb\u5316Guava Cache\u51fa\u9519", e);
        }
    }

    // 加载IndexMapping缓存
    private static LoadingCache<String, Map<Long, Map<String, String>>> loadIndexMappingCache(CacheLoader<String, Map<Long, Map<String, String>>> cacheLoader) {
        return CacheBuilder.newBuilder().recordStats().build(cacheLoader);
    }

    // 加载BocpConfig缓存
    private static LoadingCache<String, Map<Long, BocpElasticConfigPo>> loadBocpConfigCache(CacheLoader<String, Map<Long, BocpElasticConfigPo>> cacheLoader) {
        return CacheBuilder.newBuilder().recordStats().build(cacheLoader);
    }

    /**
     * 设置IndexMapping
     *
     * @param key   key
     * @param value value
     */
    public static void putIndexMapping(String key, Map<Long, Map<String, String>> value) {
        try {
            // Replaces any value already under the key; a null key or value is refused by Guava
            // and only logged as a warning.
            INDEX_MAPPING_CACHE.put(key, value);
        } catch (Exception e) {
            log.warn("\u8bbe\u7f6e\u7f13\u5b58\u503c\u51fa\u9519", e);
        }
    }

    /**
     * 设置BocpConfig
     *
     * @param key   key
     * @param value value
     */
    public static void putBocpConfig(String key, Map<Long, BocpElasticConfigPo> value) {
        try {
            BOCP_CONFIG_CACHE.put(key, value);
        } catch (Exception e) {
            log.warn("\u8bbe\u7f6e\u7f13\u5b58\u503c\u51fa\u9519", e);
        }
    }

    /**
     * 获取IndexMapping缓存项，取不到时回退到default
     *
     * @param key 缓存键
     * @return 缓存值
     */
    public static Map<Long, Map<String, String>> getIndexMapping(String key) {
        Map<Long, Map<String, String>> indexMapping = null;
        try {
            // A missing key throws because the loader returns null; the exception is caught, which
            // leaves indexMapping null for the fallback check.
            indexMapping = INDEX_MAPPING_CACHE.get(key);
        } catch (Exception e) {
        }
        // Falls back once to the "default" entry. The key check ignores case, but cache keys match
        // exactly, so "Default" skips the fallback and still misses a "default" entry. For
        // "tenantA" with no entry, the result is the default entry, or null when that is absent
        // too.
        if (indexMapping == null && !"default".equalsIgnoreCase(key)) {
            try {
                indexMapping = INDEX_MAPPING_CACHE.get("default");
            } catch (Exception e) {
            }
        }
        return indexMapping;
    }

    /**
     * 获取IndexMapping缓存项
     *
     * @param key 缓存键
     * @return 缓存值
     */
    public static Map<Long, Map<String, String>> getExactlyIndexMapping(String key) {
        Map<Long, Map<String, String>> indexMapping = null;
        try {
            // The same lookup without the default fallback, so a missing key returns null even
            // when a default entry exists.
            indexMapping = INDEX_MAPPING_CACHE.get(key);
        } catch (Exception e) {
        }
        return indexMapping;
    }

    /**
     * 获取BocpConfig缓存项
     *
     * @param key 缓存键
     * @return 缓存值
     */
    public static Map<Long, BocpElasticConfigPo> getExactlyBocpConfig(String key) {
        Map<Long, BocpElasticConfigPo> bocpConfig = null;
        try {
            bocpConfig = BOCP_CONFIG_CACHE.get(key);
        } catch (Exception e) {
        }
        return bocpConfig;
    }

    /**
     * 获取BocpConfig缓存项，取不到时回退到default
     *
     * @param key 缓存键
     * @return 缓存值
     */
    public static Map<Long, BocpElasticConfigPo> getBocpConfig(String key) {
        Map<Long, BocpElasticConfigPo> bocpConfig = null;
        try {
            bocpConfig = BOCP_CONFIG_CACHE.get(key);
        } catch (Exception e) {
        }
        // Follows the same default fallback rule as getIndexMapping.
        if (bocpConfig == null && !"default".equalsIgnoreCase(key)) {
            try {
                bocpConfig = BOCP_CONFIG_CACHE.get("default");
            } catch (Exception e) {
            }
        }
        return bocpConfig;
    }

    /**
     * 获取IndexMapping缓存中所有key
     *
     * @return 缓存中所有key
     */
    public static List<String> getIndexMappingAllKey() {
        try {
            // Copies the keys into a new list, so later cache changes do not alter the returned
            // list; null means the cache could not be read.
            return new ArrayList<>(INDEX_MAPPING_CACHE.asMap().keySet());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取BocpConfig缓存中所有key
     *
     * @return 缓存中所有key
     */
    public static List<String> getBocpConfigAllKey() {
        try {
            return new ArrayList<>(BOCP_CONFIG_CACHE.asMap().keySet());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 删除IndexMapping缓存
     *
     * @param key 缓存键
     */
    public static void removeIndexMapping(String key) {
        try {
            INDEX_MAPPING_CACHE.invalidate(key);
        } catch (Exception e) {
        }
    }

    /**
     * 删除BocpConfig缓存
     *
     * @param key 缓存键
     */
    public static void removeBocpConfig(String key) {
        try {
            BOCP_CONFIG_CACHE.invalidate(key);
        } catch (Exception e) {
        }
    }

    /**
     * 删除IndexMapping缓存
     *
     * @param keys 缓存键
     */
    public static void removeAllIndexMapping(Iterable<String> keys) {
        try {
            // Keys that are not present are ignored; the others are removed in one call.
            INDEX_MAPPING_CACHE.invalidateAll(keys);
        } catch (Exception e) {
        }
    }

    /**
     * 删除BocpConfig缓存
     *
     * @param keys 缓存键
     */
    public static void removeAllBocpConfig(Iterable<String> keys) {
        try {
            BOCP_CONFIG_CACHE.invalidateAll(keys);
        } catch (Exception e) {
        }
    }

    /**
     * 删除IndexMapping缓存
     */
    public static void removeAllIndexMapping() {
        try {
            INDEX_MAPPING_CACHE.invalidateAll();
        } catch (Exception e) {
        }
    }

    /**
     * 删除BocpConfig缓存
     */
    public static void removeAllBocpConfig() {
        try {
            BOCP_CONFIG_CACHE.invalidateAll();
        } catch (Exception e) {
        }
    }

    /**
     * 获取IndexMapping缓存大小
     *
     */
    public static long indexMappngSize() {
        long size = 0L;
        try {
            // Guava reports an approximate count, which can include entries that are being removed
            // at the same time.
            size = INDEX_MAPPING_CACHE.size();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * 获取BocpConfig缓存大小
     *
     */
    public static long bocpConfigSize() {
        long size = 0L;
        try {
            size = BOCP_CONFIG_CACHE.size();
        } catch (Exception e) {
        }
        return size;
    }
}
