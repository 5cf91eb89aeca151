/*
 * Supplies per-account license product information (ids, versions, localized names, expiry dates)
 * to callers, reading it through three cache layers: a per-thread cache, a node-local cache and a
 * shared cache managed by LicenseCacheMrg. The shared cache holds JSON-serialized
 * LicProductRuntime entries plus a "version" entry, and the local cache is only trusted while its
 * version equals the shared one. When the shared cache is empty, reloadRedisCache rebuilds it from
 * the decrypted license snapshot and the ISV product name tables. It then clears the thread cache
 * so the next read in the same thread goes through the layers again.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.license.LocalCache.LicProductRuntimeLocalCache;
import kd.bos.license.bean.LicProductRuntime;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.lock.StringLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseProductUtil {

    /**
     * Shared logger; logInfo also routes through it.
     */
    private static Log log = LogFactory.getLog(LicenseProductUtil.class);

    /**
     * Key of the cache-version entry. It sits in the same maps as product entries, so code that
     * walks those maps skips it.
     */
    private static final String KEY_VERSION = "version";
    /**
     * 快照表
     */
    private static final String LIC_SNAPSHOT_TABLE = "lic_snapshot";

    /**
     * 初始化productInfo的key
     */
    private static final String KEY_PRODUCT_VERSION = "productversion";
    private static final String KEY_SOFTWARE_NAME = "softwarename";
    private static final String SOFTWARE_NAME_NEXTCLOUD = "kingdee eas nextcloud";
    /**
     * 初始化productInfos 的key
     */
    private static final String KEY_PRODUCT_ID = "productID";
    private static final String KEY_SOFTWARE_CODE = "softwareCode";
    private static final String KEY_PROD_ID = "prodid";
    private static final String KEY_PROD_INST_CODE = "prodInstCode";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PRODUCT_NAME = "productName";
    private static final String KEY_SCENE_TYPE = "sceneType";
    private static final String KEY_PRODUCT_TAG = "productTag";
    private static final String KEY_PRODUCT_NO = "productNo";
    private static final String KEY_EXPDATE = "expdate";
    private static final String KEY_EXPDATE_DES = "expdateDes";
    private static final String KEY_PROD_NAME = "prodname";
    private static final String KEY_PRODUCTTAG = "producttag";
    /* 验证码登录标识 */
    private static final String KEY_VALIDATE_CODE_LOGIN = "validateCodeLogin";

    private static final String SOFTWARE_NAME_PAAS_V1 = "kingdee eas nextcloud paas V1.0";
    private static final String SOFTWARE_NAME_SAAS = "kingdee eas nextcloud saas";

    private static final String SOFTWARE_NAME_EDUCATION = "kingdee cloud 5.0 for education";

    /**
     * Builds one flat string map per licensed product for display or transfer. Each map holds the
     * product's identifiers, a display name for the current locale, the expiry date and its
     * description, and the validate-code-login flag as "true" or "false".
     */
    public static List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> productInfos = new ArrayList<>(2);
        // In MC mode no license data is read at all, and the result is a single fixed entry from
        // defaultProductInfo.
        if (isMcMode()) {
            Map<String, String> productInfo = defaultProductInfo();
            productInfos.add(productInfo);
        } else {
            Map<String, LicProductRuntime> licProductInfos = getCachedProductRuntimes();
            Set<Entry<String, LicProductRuntime>> licprodEntr = licProductInfos.entrySet();
            for (Entry<String, LicProductRuntime> licterm : licprodEntr) {
                String productId = licterm.getKey();
                // Maps rebuilt by replaceLocalCache carry a LicProductRuntime for the version
                // string under this key, which is not a product.
                if (KEY_VERSION.equals(productId)) {
                    continue;
                }
                LicProductRuntime licProductRuntime = licterm.getValue();
                Map<String, String> productInfo = new HashMap<>(16);
                productInfo.put(KEY_PRODUCT_ID, licProductRuntime.getProductId());
                productInfo.put(KEY_SOFTWARE_CODE, licProductRuntime.getSoftwareCode());
                productInfo.put(KEY_PRODUCT_VERSION, licProductRuntime.getProductVersion());
                productInfo.put(KEY_PROD_ID, licProductRuntime.getProdId());
                productInfo.put(KEY_PROD_INST_CODE, licProductRuntime.getProductInstCode());
                productInfo.put(KEY_TYPE, licProductRuntime.getType());
                Map<String, String> productNameMap = licProductRuntime.getProductName();
                String productName = null;
                // Name choice: current locale first, then zh_CN when that value is blank, then the
                // software name only when the map is null or empty. A non-empty map that has
                // neither locale yields a null product name.
                if ((null == productNameMap || productNameMap.isEmpty()) == false) {
                    String localeid = Lang.get().toString();
                    productName = productNameMap.get(localeid);
                    if (StringUtils.isBlank(productName)) {
                        productName = productNameMap.get(Lang.zh_CN.toString());
                    }
                } else {
                    productName = licProductRuntime.getSoftwareName();
                }
                productInfo.put(KEY_PRODUCT_NAME, productName);
                productInfo.put(KEY_SCENE_TYPE, licProductRuntime.getSceneType());
                productInfo.put(KEY_PRODUCT_TAG, licProductRuntime.getProductTag());
                productInfo.put(KEY_SOFTWARE_NAME, licProductRuntime.getSoftwareName());
                productInfo.put(KEY_PRODUCT_NO, licProductRuntime.getProductNo());
                productInfo.put(KEY_EXPDATE, licProductRuntime.getExpdate());
                productInfo.put(KEY_EXPDATE_DES, licProductRuntime.getExpdateDes());
                productInfo.put(KEY_VALIDATE_CODE_LOGIN, String.valueOf(licProductRuntime.isValidateCodeLogin()));
                productInfos.add(productInfo);
            }
        }
        return productInfos;
    }

    /**
     * Returns the product instance code, preferring the node-local copy while the local and shared
     * versions match. Otherwise it scans t_lic_license and stores the result locally for later
     * calls.
     */
    public static String getProductInstCode() {
        // 先取local本地缓存
        if (isVersionConsistent()) {
            String prodInstCode = LicProductRuntimeLocalCache.getLicProductInstCode();
            if (prodInstCode != null) {
                return prodInstCode;
            }
        }
        int modeType = LicenseServiceHelper.getModeType();
        // Mode types 2 and 4 select the third prodid branch below; every other mode uses the first
        // two branches.
        boolean isZHCDB = (modeType == 2) || (modeType == 4);
        String productInstCode = DB.query(DBRoute.base,
                "select fprodinstcode,fproductversion,fprodid from t_lic_license", set -> {
                    while (set.next()) {
                        String tempPordInstCode = set.getString("fprodinstcode");
                        String tempProductVersion = set.getString("fproductversion");
                        String tempProdId = set.getString("fprodid");
                        // Because && binds tighter than ||, the first prodid matches at any
                        // version, while the second matches only when
                        // LicenseUtil.compareVersion(version, "6.0") is true. Both require a mode
                        // other than 2 or 4. Rows are read in query order, and the first row that
                        // matches wins.
                        if (("1I6CUBKTC4GZ".equals(tempProdId)
                                || "1I6CUBKTC4GY".equals(tempProdId) && LicenseUtil.compareVersion(tempProductVersion, "6.0"))
                                && !isZHCDB) {
                            return tempPordInstCode;
                        }
                        if ("1I6COPY94UBO".equals(tempProdId) && !isZHCDB) {
                            return tempPordInstCode;
                        }
                        if ("2D3=SA5XL/93".equals(tempProdId) && isZHCDB) {
                            return tempPordInstCode;
                        }
                    }
                    // No matching row gives an empty string, and that empty string is also written
                    // to the local cache.
                    return "";
                });
        // 放入local 本地缓存
        if (productInstCode != null) {
            LicProductRuntimeLocalCache.setLicProductInstCode(productInstCode);
        }
        return productInstCode;
    }

    /**
     * Reads the system property "isMC". A missing or blank value, or anything other than a
     * case-insensitive "true", gives false.
     */
    private static boolean isMcMode() {
        boolean isMC = false;
        String isMCStr = System.getProperty("isMC");

        if (StringUtils.isNotBlank(isMCStr)) {
            try {
                isMC = Boolean.parseBoolean(isMCStr);
            } catch (Exception e) {
                log.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
        return isMC;
    }

    /**
     * Fixed entry used in MC mode. It carries only a product version of "0.1" and the nextcloud
     * software name.
     */
    private static Map<String, String> defaultProductInfo() {
        Map<String, String> defaultProductInfo = new HashMap<>(16);
        defaultProductInfo.put(KEY_PRODUCT_VERSION, "0.1");
        defaultProductInfo.put(KEY_SOFTWARE_NAME, SOFTWARE_NAME_NEXTCLOUD);
        return defaultProductInfo;
    }

    /**
     * Memoizes loadProductRuntimes in ThreadCache under a key made from a fixed prefix plus the
     * current account id. Repeated calls in one thread therefore resolve the caches only once,
     * until clearThreadCache removes the entry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, LicProductRuntime> getCachedProductRuntimes() {
        String cacheKey = String.format("%s%s", "LicenseProductUtil#getLicProductInfosFromThreadCache_",
                RequestContext.get().getAccountId());
        Map<String, LicProductRuntime> licProductInfos = (Map<String, LicProductRuntime>) ThreadCache.get(cacheKey,
                () -> loadProductRuntimes());
        return licProductInfos;
    }

    /**
     * Must build exactly the same key as getCachedProductRuntimes, or the stale thread entry would
     * survive a reload.
     */
    private static void clearThreadCache() {
        String cacheKey = String.format("%s%s", "LicenseProductUtil#getLicProductInfosFromThreadCache_",
                RequestContext.get().getAccountId());
        ThreadCache.remove(cacheKey);
    }

    /**
     * Three paths. Matching versions return the local map. An empty shared cache triggers a full
     * rebuild from the snapshot. Otherwise the local cache is rebuilt from the shared entries.
     */
    private static Map<String, LicProductRuntime> loadProductRuntimes() {
        if (isVersionConsistent()) {
            return getLocalProductRuntimes();
        }
        Map<String, String> redisLicenseCache = getRedisProductInfos();
        if (CollectionUtils.isEmpty(redisLicenseCache)) {
            return reloadRedisCache(null);
        }
        Map<String, LicProductRuntime> replaceLocalCache = replaceLocalCache(redisLicenseCache);
        return replaceLocalCache;
    }

    /**
     * A blank shared version always counts as inconsistent, so a missing shared cache never lets
     * stale local data be served. This holds even when the local version is also blank.
     */
    private static boolean isVersionConsistent() {
        String versionFromRedisCache = getRedisVersion();
        String verisonFromLocalCache = getLocalVersion();
        if (StringUtils.isBlank(versionFromRedisCache)) {
            logInfo("versionFromRedisCache:{},verisonFromLocalCache:{}", versionFromRedisCache, verisonFromLocalCache);
            return false;
        }
        boolean isVersionEquals = StringUtils.equals(versionFromRedisCache, verisonFromLocalCache);
        if (!isVersionEquals) {
            logInfo("versionFromRedisCache:{},verisonFromLocalCache:{}", versionFromRedisCache, verisonFromLocalCache);
        }
        return isVersionEquals;
    }

    /**
     * Converts shared-cache JSON entries into LicProductRuntime objects and installs them as the
     * node-local cache. An empty input, or any failure, returns an empty map.
     */
    private static Map<String, LicProductRuntime> replaceLocalCache(Map<String, String> redisLicenseCache) {
        if (CollectionUtils.isEmpty(redisLicenseCache)) {
            return Collections.emptyMap();
        }
        // Rebuilds are serialized per account id. The versions are read again inside the lock, so
        // a thread that waited while another thread rebuilt just returns that thread's result
        // instead of converting everything again.
        try (StringLock stringLock = new StringLock(RequestContext.get().getAccountId()).lock()) {
            String versionFromRedisCache = getRedisVersion();
            String verisonFromLocalCache = getLocalVersion();
            Map<String, LicProductRuntime> licenseCache = getLocalProductRuntimes();
            // The local map is rebuilt when the versions differ, when the shared version is blank,
            // or when no local map exists. Otherwise the existing local map is returned as is.
            if (!StringUtils.equals(verisonFromLocalCache, versionFromRedisCache)
                    || StringUtils.isBlank(versionFromRedisCache) || null == licenseCache) {
                Map<String, LicProductRuntime> licProductRuntimeInfos = new HashMap<>(8);
                for (Entry<String, String> term : redisLicenseCache.entrySet()) {
                    if (null == term) {
                        continue;
                    }
                    String key = term.getKey();
                    String value = term.getValue();
                    LicProductRuntime licProductRuntime = null;
                    // The version entry is a plain string rather than JSON, so it is wrapped
                    // through the single-argument constructor and stays in the map next to the
                    // products.
                    if (KEY_VERSION.equals(key)) {
                        licProductRuntime = new LicProductRuntime(value);
                    } else {
                        licProductRuntime = SerializationUtils.fromJsonString(value, LicProductRuntime.class);
                    }
                    licProductRuntimeInfos.put(key, licProductRuntime);
                }

                // An empty result is not stored, so the previous local cache remains in place.
                if (!CollectionUtils.isEmpty(licProductRuntimeInfos)) {
                    LicProductRuntimeLocalCache.setLicProductRuntimeInfos(licProductRuntimeInfos);
                }
                licenseCache = licProductRuntimeInfos;
            } else {
                log.debug("LicProductUtil.replaceLocalCache. versionFromRedisCache " + versionFromRedisCache
                        + " verisonFromLocalCache：" + verisonFromLocalCache);
            }
            return licenseCache;
        } catch (Exception e) {
            log.error("LicProductUtil.replaceLocalCache. error", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Rebuilds the shared product cache from license data and returns the new product map. When
     * licenseData is blank, the snapshot stored in lic_snapshot is used instead. Any exception is
     * logged and yields an empty map.
     */
    public static Map<String, LicProductRuntime> reloadRedisCache(String licenseData) {
        // Reentrant DLock named per account. Concurrent rebuilds for one account run one at a
        // time.
        try (DLock lock = DLock.createReentrant("reloadProductInfoRedisCache" + RequestContext.get().getAccountId());) {
            lock.lock();
            String versionFromRedisCache = getRedisVersion();
            boolean isLicDataEmpty = StringUtils.isBlank(licenseData);
            // Another holder of the lock may already have filled the shared cache. In that case,
            // with no new data passed in, the local or shared copy is reused instead of being
            // rebuilt.
            if (!StringUtils.isBlank(versionFromRedisCache) && isLicDataEmpty) {
                Map<String, LicProductRuntime> licenseCache = getLocalProductRuntimes();
                if (null != licenseCache) {
                    return licenseCache;
                }
                Map<String, String> redisLicenseCache = getRedisProductInfos();
                return replaceLocalCache(redisLicenseCache);
            }
            // 未传入许可数据时，取快照类型最大的快照数据
            if (isLicDataEmpty) {
                DynamicObjectCollection dycs = QueryServiceHelper.query(LIC_SNAPSHOT_TABLE, "data, snapshottype",
                        null);
                if (null == dycs || dycs.isEmpty()) {
                    return Collections.emptyMap();
                }
                // The snapshots are sorted by numeric snapshottype in ascending order, and the
                // last one is taken. For example, types 1, 3 and 2 sort to 1, 2, 3, and the data
                // of type 3 is used. A non-numeric type throws and ends in the outer catch.
                dycs.sort((o1, o2) -> {
                    int order1 = Integer.parseInt(o1.getString("snapshottype"));
                    int order2 = Integer.parseInt(o2.getString("snapshottype"));
                    return order1 - order2;
                });
                licenseData = dycs.get(dycs.size() - 1).getString("data");
            }
            // The snapshot data is stored encrypted and is decrypted by AESUtil before the JSON is
            // parsed.
            String decrypt = AESUtil.decrypt(licenseData);
            LicenseGeneralSnapshot licenseSnapshots = null;
            // SerializationUtils 解析失败时改用 fastjson 解析
            try {
                licenseSnapshots = SerializationUtils.fromJsonString(decrypt, LicenseGeneralSnapshot.class);
            } catch (Exception e) {
                licenseSnapshots = JSON.parseObject(decrypt, LicenseGeneralSnapshot.class);
            }
            // A null parse result is raised as a KDException. That exception is caught by the
            // outer handler, which returns an empty map.
            if (null == licenseSnapshots) {
                throw new KDException("LicProductUtil.reloadRedisCache：LicenseSnapshots is Empty.");
            }
            Map<String, LicProductRuntime> licenseCacheResult = new HashMap<>(8);
            Map<String, String> redisVersionAndLicenseCache = new HashMap<>(8);
            // Every rebuild writes a freshly generated id as the version. Every node's local
            // version then differs from the shared one, and each node rebuilds its local cache on
            // its next read.
            redisVersionAndLicenseCache.put(KEY_VERSION, DB.genStringId("lic_license"));
            List<LicenseSnapshot> licenses = licenseSnapshots.getLicenseSnapshots();
            // An empty license list returns before the shared cache is touched, so the old shared
            // entries stay in place.
            if (CollectionUtils.isEmpty(licenses)) {
                return Collections.emptyMap();
            }

            Map<String, Map<String, Object>> prodNames = new HashMap<>(8);
            // The left join gives one row per product and locale. These rows are folded into fid →
            // {prodname: {locale → name}, producttag: tag}.
            DB.query(DBRoute.base,
                    "select a.fproducttag ,a.fid,b.flocaleid ,b.fname " + " from t_lic_isvprod a"
                            + " left join t_lic_isvprod_l b" + " on a.fid  = b.fid;",
                    set -> {
                        while (set.next()) {
                            String prodid = set.getString("fid");
                            // computeIfAbsent reuses the row for each further locale of the same
                            // product. The two put calls that follow only write back the same map
                            // objects.
                            Map<String, Object> prodNameRow = prodNames.computeIfAbsent(prodid,
                                    id -> new HashMap<>(3));
                            Map<String, String> prodNameMap = (Map<String, String>)prodNameRow.computeIfAbsent(KEY_PROD_NAME,
                                    name -> new HashMap<>(8));
                            prodNameMap.put(set.getString("flocaleid"), set.getString("fname"));
                            prodNameRow.put(KEY_PROD_NAME, prodNameMap);
                            prodNameRow.put(KEY_PRODUCTTAG, set.getString("fproducttag"));
                            prodNames.put(prodid, prodNameRow);
                        }
                        return null;
                    });

            for (LicenseSnapshot licenseSnapshot : licenses) {
                if (null == licenseSnapshot) {
                    continue;
                }
                String productId = licenseSnapshot.getProductid();
                String softwarecode = licenseSnapshot.getSoftwarecode();
                String productVersion = licenseSnapshot.getProductversion();
                String prodId = licenseSnapshot.getProdid();
                // A product missing from t_lic_isvprod gets an empty row. Its name then comes from
                // the snapshot under the current locale, and its product tag is null.
                Map<String, Object> prodNameRow = prodNames.get(prodId);
                if (null == prodNameRow) {
                    prodNameRow = new HashMap<>(0);
                }
                String instCode = licenseSnapshot.getProdinstcode();
                String type = licenseSnapshot.getType();
                @SuppressWarnings("unchecked")
                Map<String, String> productName = (Map<String, String>) prodNameRow.get(KEY_PROD_NAME);
                if (null == productName || productName.isEmpty()) {
                    productName = new HashMap<>(1);
                    productName.put(Lang.get().toString(), licenseSnapshot.getName());
                }
                String sceneType = licenseSnapshot.getSceneType();
                String productTag = (String) prodNameRow.get(KEY_PRODUCTTAG);
                String softwarename = licenseSnapshot.getSoftwarename();
                String productno = licenseSnapshot.getProductno();
                // The expiry date is formatted as yyyy-MM-dd. Any year after 2098 shows the
                // localized "不限" text instead of a date, for example an expiry in year 2099.
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
                Date expDate = licenseSnapshot.getExpdate();
                String expdate = formatDate.format(expDate);
                Calendar c = Calendar.getInstance();
                c.setTime(expDate);
                String expdateDes = expdate;
                if (c.get(Calendar.YEAR) > 2098) {
                    expdateDes = ResManager.loadKDString("不限", "LicenseProductUtil_0",
                            "bos-license-business", new Object[0]);
                }
                // The PaaS V1 and SaaS software names replace any looked-up product name with a
                // fixed localized name under the current locale only.
                if (softwarename.startsWith(SOFTWARE_NAME_PAAS_V1)) {
                    productName = new HashMap<>(1);
                    productName.put(Lang.get().toString(), ResManager
                            .loadKDString("苍穹", "LicenseProductUtil_1", "bos-license-business", new Object[0]));
                } else if(softwarename.startsWith(SOFTWARE_NAME_SAAS)){
                    productName = new HashMap<>(1);
                    productName.put(Lang.get().toString(), ResManager
                            .loadKDString("星瀚", "LicenseProductUtil_2", "bos-license-business", new Object[0]));
                }
                // 教育版固定使用 prodid 1I6COPY94UBO 及产品号 PN-05-2021-0001
                if (softwarename.equals(SOFTWARE_NAME_EDUCATION)){
                    prodId = "1I6COPY94UBO";
                    productTag = "PN-05-2021-0001";
                }

                boolean isValidateCodeLogin = licenseSnapshot.isValidateCodeLogin();
                LicProductRuntime productRuntime = new LicProductRuntime(productId, softwarecode, productVersion, prodId,
                        instCode, type, productName, sceneType, productTag, softwarename, productno, expdate,
                        expdateDes, isValidateCodeLogin);
                // Entries are keyed by product tag, falling back to the product id when the tag is
                // null. Two snapshots that share a key overwrite each other, and the last one
                // wins.
                redisVersionAndLicenseCache.put(null == productTag ? productId : productTag,
                        SerializationUtils.toJsonString(productRuntime));
                licenseCacheResult.put(null == productTag ? productId : productTag, productRuntime);
                // 兼容历史代码：prodid 为 1I6COPY94UBO 且版本号小于 5 时，额外补充产品号 PN-05-2022-1160 的运行时信息
                if (prodId.equals("1I6COPY94UBO") && Float.parseFloat(productVersion)<5.0) {
                    Map<String, String> productNameOld = new HashMap<>(1);
                    productNameOld.put(Lang.get().toString(), ResManager
                            .loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license", new Object[0]));
                    // This extra entry goes only into the returned map, not into the map written
                    // to the shared cache. Callers that later load from the shared or local cache
                    // do not see it.
                    licenseCacheResult.put("PN-05-2022-1160",
                            new LicProductRuntime(productId, softwarecode, productVersion, "1I6CUBKTC4GY", instCode,
                                    type, productNameOld, sceneType, "PN-05-2022-1160", softwarename, productno,
                                    expdate,  expdateDes, isValidateCodeLogin));
                }
            }
            // The shared cache is cleared and then refilled as a whole, so no entries from an
            // earlier license remain next to the new version.
            String licProductInfoType = LicenseCacheMrg.getLicProductInfoType();
            LicenseCacheMrg.clearCache(licProductInfoType);
            LicenseCacheMrg.putCache(licProductInfoType, redisVersionAndLicenseCache);
            // The local cache is not written here; the version change makes the next read rebuild
            // it. Clearing the thread entry makes this thread re-read too.
            clearThreadCache();
            return licenseCacheResult;
        } catch (Exception e) {
            log.error("LicProductUtil.reloadRedisCache get license failed.", e);
            return Collections.emptyMap();
        }
    }

    private static String getRedisVersion() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicProductInfoType(), KEY_VERSION);
    }

    private static Map<String, String> getRedisProductInfos() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicProductInfoType());
    }

    private static String getLocalVersion() {
        return LicProductRuntimeLocalCache.getLicProductRuntimeVersion();
    }

    private static Map<String, LicProductRuntime> getLocalProductRuntimes() {
        return LicProductRuntimeLocalCache.getLicProductRuntimeInfos();
    }

    private static void logInfo(String message, Object... args) {
        log.info(message, args);
    }
}
