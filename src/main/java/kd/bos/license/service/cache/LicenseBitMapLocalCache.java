/*
 * Keeps a per-account, in-process copy of group bitmaps keyed by group ID, plus a version string,
 * in a local memory cache with a configured timeout and at most 10000 items. Both the cache
 * instance and every key are derived from the current request's account ID, so all methods need a
 * request context on the calling thread. putBitMap merges into the stored map and writes it back,
 * while getBitMap picks bitmaps out of that map by group ID.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.roaringbitmap.RoaringBitmap;

public class LicenseBitMapLocalCache {

    static Log logger = LogFactory.getLog(LicenseBitMapLocalCache.class);

    // 限制本地缓存时间
    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        // The timeout is read from LicenseUtil once, when the class loads, and the same config
        // object is passed on every lookup.
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut()); // 控制缓存过期时间
        cacheConfig.setMaxItemSize(10000); // 控制cacheMap的最大数量
    }

    private static final String localCacheName = "LicenseBitMapLocalCache";

    private static final String versionKeyPrefix = "VERSION_LICENSEBITMAP";

    private static final String bitMapKeyPrefix = "LICENSE_BITMAP";


    public static void clear(){
        getLocalCache().clear();
    }

    /**
     * The cache instance is looked up per account, and each key below carries the account ID as
     * well.
     */
    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    public static String getVersion(){
        return (String) getLocalCache().get(versionKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void putVersion(String version){
        // A null version is ignored, so any earlier version stays in place.
        if (null == version){
            return;
        }
        getLocalCache().put(versionKeyPrefix + RequestContext.get().getAccountId(),version);
    }

    @SuppressWarnings("unchecked")
    public static void putAllBitMap(Map<String, RoaringBitmap> bitMap){
        getLocalCache().put(bitMapKeyPrefix + RequestContext.get().getAccountId(),bitMap);
    }

    @SuppressWarnings("unchecked")
    public static void putBitMap(Map<String, RoaringBitmap> bitMap){
        // New entries replace stored ones with the same group ID and the rest are kept; when
        // nothing is stored yet, a fresh map is used.
        Map<String, RoaringBitmap> allBitMap = getAllBitMap();
        if (null == allBitMap){
            allBitMap = new HashMap<>(16);
        }
        allBitMap.putAll(bitMap);

        putAllBitMap(allBitMap);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, RoaringBitmap> getAllBitMap(){
        return (Map<String, RoaringBitmap>) getLocalCache().get(bitMapKeyPrefix + RequestContext.get().getAccountId());
    }

    public static List<RoaringBitmap> getBitMap(List<String> groupIds){
        Map<String, RoaringBitmap> allBitMap = getAllBitMap();
        // With no stored map, or an empty one, the result is an empty list whatever groupIds
        // holds.
        if (CollectionUtils.isEmpty(allBitMap)){
            return Collections.emptyList();
        }

        List<RoaringBitmap> list = new ArrayList<>(groupIds.size());
        for (String groupId : groupIds) {
            // A group with no bitmap adds a null entry, so the result stays aligned by position
            // with groupIds.
            RoaringBitmap bitMap = allBitMap.get(groupId);
            list.add(bitMap);
        }
        return list;
    }

}
