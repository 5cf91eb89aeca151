/*
 * Builds the license control list (LicenseConfig) that maps apps and business objects to license
 * groups, and supplies the decoding, digest and signature helpers it needs. getLicenseConfigImpl
 * first derives a product version and kit flags from the licensed products and, in some modes,
 * validates the system license snapshot. It then merges control-list files chosen by
 * collectIsvConfigFileMap and fetched from this jar or from the owning app's service, plus ISV
 * product lists read from t_lic_licctrllist or classpath files. Each ISV list must pass a
 * signature check over its MD5 digest before its XML becomes AppBizObjGroupInfo entries, and that
 * parse also writes lookup entries into LicenseCacheMrg. getLicenseConfig() instead fetches a
 * finished LicenseConfig from the basedata microservice.
 */
package kd.bos.license.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.health.LicenseHealth;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * All members are static; apart from the shared cryptoAlgorithm instance, the state these methods
 * touch lives in LicenseCache and LicenseCacheMrg.
 */
public class LicenseConfigHelper {


    private static final Log logger = LogFactory.getLog(LicenseConfigHelper.class);

    private static final String groupTableName = "lic_group";

    private static final String isvProdTableName = "lic_isvprod";


    /**
     * Table of ISV control lists stored in the database; parseIsvProdConfig looks up one product
     * number at a time, reading the XML from flicctrllist and its signature from fsignature.
     */
    private static final String licCtrlListTableName = "t_lic_licctrllist";

    /**
     * One instance serves both EncryStringToString and StringToEncryString; it has no fields, so
     * each call depends only on RSA.pkey().
     */
    private static final CryptoAlgorithm cryptoAlgorithm = new RSACryptoAlgorithm();

    /**
     * Remote variant: calls getLicenseConfig on the basedata ILicenseService. Any result that is
     * not a LicenseConfig, null included, is logged and returned as null, so callers must handle
     * null.
     */
    public static LicenseConfig getLicenseConfig() {
        Object result = DispatchServiceHelper.invokeBOSService("basedata", "ILicenseService", "getLicenseConfig");
        if (result instanceof LicenseConfig) {
            return (LicenseConfig) result;
        } else {
            logger.error("微服务调用获取控制清单失败");
        }
        return null;
    }

    /**
     * Returns the raw text of a classpath resource, with lines joined and no separators between
     * them; a missing resource throws KDException configNotFound rather than returning null.
     */
    public static String getLicenseConfig(String fileName) {
        return readResourceText(fileName);
    }

    /**
     * Local build. Version and kit flags come first because the file map and the latest collection
     * both depend on them; the ISV step runs last and is the only one whose failure does not abort
     * the build.
     */
    public static LicenseConfig getLicenseConfigImpl() {
        LicenseConfig licenseConfig = new LicenseConfig();
        String productVersion = "8.0";
        // 判断是否是碎片化环境，读取产品license版本号逻辑不同
        boolean isFragmentation = DevVerifyServiceHelper.isOEMEnv();
        // 集成、虚拟化标准模式
        int modeType = LicenseServiceHelper.getModeType();
        // Mode 2 or 4 counts as standard mode. That switches the version source to
        // getBaseProductVersion, skips snapshot validation and makes collectIsvConfigFileMap use
        // the xk file list.
        boolean enableStandardMode = 4 == modeType || 2 == modeType;
        boolean baseLicsense = false;
        // Version source: a fragmented (OEM) environment uses the highest licensed version capped
        // at 8.0, standard mode uses the base product's version, and any other environment uses
        // the version LicenseServiceHelper reports.
        if (isFragmentation) {
            // 碎片化环境下，应用和组件的版本可能不一致，取最大产品版本号（组件的集合）
            productVersion = getMaxProductVersion();
        } else if (enableStandardMode) {
            productVersion = getBaseProductVersion();
        } else {
            productVersion = LicenseServiceHelper.getProductVersion();
        }
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("CP_WFS_KIT");
        boolean hasKitLicense;
        // A positive CP_WFS_KIT group check grants the kit license. Without it, only standard mode
        // at exactly version 2.6 still counts as kit-licensed. For example, mode 4 with base
        // version 2.6 gives true, and mode 2 with 2.1 gives false.
        if (null != result && result.getHasLicense()) {
            hasKitLicense = true;
        } else {
            hasKitLicense = enableStandardMode && productVersion.equals("2.6");
        }


        // 是否存在带指定产品标签的产品
        boolean hasTagProduct = hasTaggedProduct();

        // 校验许可快照中的控制清单
        if (!isFragmentation) {
            // Validation runs only in environments that are neither fragmented nor standard. A
            // failed check throws, which aborts the whole build.
            if(!enableStandardMode) {
                validateLicenseSnapshots();
            }
        }
        // Keys are control-list file names and values are the app that owns each file, with
        // basedata for base files. That app decides where fetchLicenseConfigText reads the file
        // from.
        Map<String, String> appBizObjGroupFileMap = collectIsvConfigFileMap(modeType, productVersion, hasKitLicense, hasTagProduct);
        logger.info("License getLicenseConfig : " + appBizObjGroupFileMap);
        for (Map.Entry<String, String> entry : appBizObjGroupFileMap.entrySet()) {
            String configfilename = entry.getKey();
            String appnumber = entry.getValue();
            // Each file is fetched, decrypted and parsed on its own. An exception skips only that
            // file, except in mode 4, where any unreadable file aborts the build with
            // configNotFound.
            try {
                byte[] value = EncryStringToByte(fetchLicenseConfigText(appnumber, configfilename));
                LicenseConfig licenseConfig1 = LicenseConfig.createByString(value);
                licenseConfig.getAppBizObjGroupCol().addAll(licenseConfig1.getAppBizObjGroupCol());
            } catch (Exception e) {
                logger.error("【只是提示，可忽略】License getLicenseConfig Error : Can't parse license configfile,please check!"
                                + "fileName:{},appId:{}",
                        configfilename, appnumber);
                if (4 == modeType) {
                    throw new KDException(BosErrorCode.configNotFound, "License getLicenseConfig Error : Can't parse license configfile,please check!");
                }
            }
        }

        // Unlike the per-file errors above, a failure while building the latest collection is
        // fatal and is rethrown as configNotFound.
        try {
            AppBizObjGroupCollection latestCol = loadLatestConfigCollection(modeType, productVersion, hasKitLicense);
            licenseConfig.setLastestAppBizObjGroupCol(latestCol);
        } catch (Exception e) {
            logger.error("解析最新版本的许可控制清单信息异常", e);
            throw new KDException(BosErrorCode.configNotFound, "Latest licenseconfig file not found ");
        }

        // 读取配置模型文件和签名文件并转换为分组配置信息
        try {
            // On success the isvCtrl circuit-breaker entry is cleared. On failure none of the ISV
            // entries are added, because one failing product aborts loadIsvLicenseConfigs; an app
            // log is written and a one-day breaker entry is stored instead.
            AppBizObjGroupCollection isvCol = loadIsvLicenseConfigs();
            licenseConfig.getAppBizObjGroupCol().addAll(isvCol);
            LicenseCache.clearCircuitBreaker("isvCtrl");
        } catch (Exception e) {
            logger.error("解析ISV许可控制清单信息异常,isv license config file parse error.", e);

            // 记录应用日志
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(
                    ResManager.loadKDString("加载ISV控制清单失败，详情请查看monitor日志，关键字：license config。", "LicenseConfigHelper_6",
                            "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("加载ISV控制清单", "LicenseConfigHelper_7", "bos-license-business"));
            LogServiceHelper.addLog(appLogInfo);
            // 写入一天的熔断缓存，避免频繁加载读取文件
            LicenseCacheMrg.putOneDayCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "isvCtrl", "DATA_LOADED");
        }
        return licenseConfig;
    }

    /**
     * Returns true at the first licensed product whose productTag equals the fixed tag. The result
     * serves as the kit flag for most ISV apps in collectIsvConfigFileMap.
     */
    private static boolean hasTaggedProduct() {
        List<Map<String, Object>> products = LicenseServiceHelper.getProductInfos();
        for (int i = 0; i < products.size(); i++) {
            if ("PN-05-2025-2394".equals(products.get(i).get("productTag"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the license payloads from the decrypted system snapshot and passes them to
     * LicenseHealth.checkCtrlList. A non-null check result means failure and is rethrown as
     * configNotFound. A snapshot that parses to null skips the check entirely.
     */
    private static void validateLicenseSnapshots(){
        // 校验许可快照中的控制清单，不通过时抛出异常
        String system = AESUtil.decrypt(LicenseSnapshotEngine.getSnapshot(SnapshotType.SYSTEM_SNAPSHOT));
        LicenseGeneralSnapshot snapshot = null;
        try {
            // The snapshot JSON is first read with the platform serializer; if that throws, it is
            // parsed again with fastjson.
            snapshot = SerializationUtils.fromJsonString(system,
                    LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            snapshot = JSON.parseObject(system, LicenseGeneralSnapshot.class);
        }
        if(snapshot==null){
            return;
        }
        List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
        JSONArray jsonArray = new JSONArray();
        // licenseOriginal为空时，由快照字段拼装内容
        String licenseOriginal = null;
        // Each snapshot becomes one element with a content field. licenseOriginal is reassigned on
        // every item, so a payload assembled for one item is never carried into the next.
        for(LicenseSnapshot item : licenseSnapshots){
            JSONObject jsonObject = new JSONObject();
            licenseOriginal = item.getLicenseOriginal();
            if(StringUtils.isEmpty(licenseOriginal)){
                JSONObject content = new JSONObject();
                content.put("deployType", item.getDeployType());
                content.put("productTag", item.getProdid());
                content.put("softwareName", item.getSoftwarename());
                content.put("productVersion", item.getProductversion());
                licenseOriginal = content.toJSONString();
            }
            jsonObject.put("content", licenseOriginal);
            jsonArray.add(jsonObject);
        }
        LicenseHealth licenseHealth = new LicenseHealth(null, null, jsonArray.toJSONString());
        String checkRes = licenseHealth.checkCtrlList(true);
        if(checkRes!=null){
            throw new KDException(BosErrorCode.configNotFound, "License getLicenseConfig Error : Can't parse license configfile,please check!");
        }
    }


    /**
     * Starting from the first product, keeps each candidate version for which
     * LicenseUtil.compareVersion(candidate, current) returns true, then caps the result at 8.0
     * using the same comparison. With no products the result is 8.0. For example, if the
     * comparison ranks 9.0 above 7.0 and 8.0, products 7.0 and 9.0 give 9.0, which is then
     * replaced by 8.0.
     */
    private static String getMaxProductVersion() {
        String productVersion = null;
        List<Map<String, Object>> products = LicenseServiceHelper.getProductInfos();
        if (!CollectionUtils.isEmpty(products)) {
            for (Map<String, Object> product : products) {
                String pversion = (String) product.get("productversion");
                if (null == productVersion || LicenseUtil.compareVersion(pversion, productVersion)) {
                    productVersion = pversion;
                }
            }
        }
        if (null == productVersion) {
            // 默认版本为8.0
            productVersion = "8.0";
        } else {
            if (LicenseUtil.compareVersion(productVersion, "8.0")) {
                productVersion = "8.0";
            }
        }
        return productVersion;
    }


    /**
     * 从product infos中，获取基础产品版本
     *
     * @return 基础产品版本，取不到时为默认版本
     */
    private static String getBaseProductVersion() {
        String productVersion = null;
        List<Map<String, Object>> products = LicenseServiceHelper.getProductInfos();
        if (!CollectionUtils.isEmpty(products)) {
            for (Map<String, Object> product : products) {
                String pversion = (String) product.get("productversion");
                String prodid = (String) product.get("prodid");
                // The loop never breaks, so if both base product ids appear, the one listed later
                // wins: matching products at 2.5 then 2.6 yield 2.6. With no match the default 2.1
                // applies, which also fails the 2.6 kit fallback in getLicenseConfigImpl.
                if ("2D3=SA5XL/93".equals(prodid) || "2D3=SA5XL/92".equals(prodid)) {
                    productVersion = pversion;
                }
            }
        }
        if (null == productVersion) {
            // 取不到基础版本,返回默认版本号
            productVersion = "2.1";
        }
        return productVersion;
    }

    /**
     * Fills the collection only in mode 3 with a version other than 8.0, using the 8.0 file list;
     * in every other case it returns an empty collection. Files are read from this jar, and a file
     * that fails is logged and skipped, so the result can be partial.
     */
    private static AppBizObjGroupCollection loadLatestConfigCollection(int modeType, String productVersion, boolean hasKitLicense) {
        AppBizObjGroupCollection appBizObjGroupCollection;
        LicenseConfig licenseConfig = new LicenseConfig();
        // 直接读取对应版本下的控制清单文件

        List<String> fileNames = new ArrayList<>(16);
        if ((modeType == 3 && !productVersion.equals("8.0"))) {
            fileNames.addAll(LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("8.0"));
        }
        for (String fileName : fileNames) {
            try {
                byte[] value = EncryStringToByte(readResourceText(fileName));
                LicenseConfig licenseConfig1 = LicenseConfig.createByString(value);
                licenseConfig.getAppBizObjGroupCol().addAll(licenseConfig1.getAppBizObjGroupCol());
            } catch (Exception e) {
                logger.error("加载Latest许可控制清单失败，控件清单文件名为：" + fileName, e);
            }
        }
        appBizObjGroupCollection = licenseConfig.getAppBizObjGroupCol();
        return appBizObjGroupCollection;
    }


    /**
     * 读取resource下文本内容
     *
     * @param fileName 资源文件名
     * @return 文件内容
     */
    private static String readResourceText(String fileName) {
        try {
            // A missing resource yields a null stream, which makes the reader constructor throw.
            // That lands in the catch, so the method ends in KDException instead of returning.
            InputStream inputStream = LicenseConfig.class.getResourceAsStream(fileName);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String tempStr;
                while ((tempStr = br.readLine()) != null) {
                    // readLine drops line terminators, so the lines are glued together; for
                    // example, lines ab and cd return abcd.
                    sb.append(tempStr);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // 只打印文件名，不打印堆栈
            if (fileName.contains("LICENSE_CONFIGFILE.config")) {
                // Misses of per-app LICENSE_CONFIGFILE.config files are logged at debug level,
                // while misses of any other file are logged at info.
                logger.debug("读取许可控制清单文件失败，文件名为:" + fileName);
            } else {
                logger.info("读取许可控制清单文件失败，文件名为:" + fileName);
            }
        }
        throw new KDException(BosErrorCode.configNotFound, fileName + " not found ");
    }

    /**
     * 调用微服务进行加载文件
     *
     * @param appId    应用编码
     * @param fileName 控制清单文件名
     * @return 文件内容，读取不到时为null
     */
    private static String fetchLicenseConfigText(String appId, String fileName) {
        // 当appId为空或basedata时，直接读取本应用jar包
        if (StringUtils.isEmpty(appId) || "basedata".equals(appId)) {
            // This read sits outside the try below, so a missing file throws KDException to the
            // caller instead of returning null.
            return readResourceText(fileName);
        }
        try {
            // Inside this try, a failing local read or remote call is caught and the method
            // returns null. It also returns null when the app is not deployed or the remote call
            // returns something other than a String.
            if (!Instance.isAppSplit()) { // 应用不分离，直接jar包读取
                return readResourceText(fileName);
            } else if (!ServiceLookup.hasDeployedAppId(appId)) { // 应用未部署
                logger.debug("应用未部署，fileName：{}，appId:{}", fileName, appId);
            } else { // 应用已部署，微服务调用
                Object obj = DispatchServiceHelper.invokeBOSService(appId, "ILicenseService", "getLicenseConfig",
                        new Object[]{fileName});
                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    logger.error("应用已部署，但读取不到许可控制清单，fileName：{}，appId:{}", fileName, appId);
                }
            }
        } catch (Exception e) {
            if (fileName.contains("LICENSE_CONFIGFILE.config")) {
                logger.debug("读取许可控制清单文件失败，fileName：{}，appId：{}，message：{}", fileName, appId, e.getMessage());
            } else {
                logger.info("读取许可控制清单文件失败，fileName：{}，appId：{}，message：{}", fileName, appId, e.getMessage());
            }
        }
        return null;
    }


    private static List<String> getConfigFilePaths(String productVersion, boolean forcePublic) {
        // 高于8.0的版本用8.0的控制清单文件
        if (LicenseUtil.compareVersion(productVersion, "8.0")) {
            productVersion = "8.0";
        }
        List<String> filePaths = new ArrayList<>(10);
        Set<LicenseControlPolicy> licControlPolicys = LicenseServiceHelper.getLicControlPolicy();
        // 按模块控制的控制清单
        if (licControlPolicys.contains(LicenseControlPolicy.MODULE) || forcePublic) {
            List<String> filePathList = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get(productVersion);
            if (CollectionUtils.isEmpty(filePathList)) {
                filePathList = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("8.0");
            }
            filePaths.addAll(filePathList);
        }
        // 按卡件控制的控制清单
        if (licControlPolicys.contains(LicenseControlPolicy.KIT) || forcePublic) {
            List<String> filePathList = LicenseDefauleDataUtil.KIT_LICENSE_CONFIGFILE_PATH_MAP.get(productVersion);
            if (CollectionUtils.isEmpty(filePathList)) {
                filePathList = LicenseDefauleDataUtil.KIT_LICENSE_CONFIGFILE_PATH_MAP.get("8.0");
            }
            filePaths.addAll(filePathList);
        }
        if (CollectionUtils.isEmpty(filePaths)) {
            return getConfigFilePaths(productVersion, true);
        }
        return filePaths;
    }

    /**
     * Builds the file-to-app map in two steps. First come the base files: the xk list in modes 2
     * and 4, otherwise the version's list with 8.0 as fallback. Then each ISV app's
     * LICENSE_CONFIGFILE.config entries are added; only apps whose ISV is a key of
     * LicenseDefauleDataUtil's ISV map, plus xkbase in modes 2 and 4, are scanned. A later put for
     * the same file name overwrites its owning app. An exception in the ISV step stops it but
     * keeps what was already collected.
     */
    private static Map<String, String> collectIsvConfigFileMap(int modeType, String productVersion, boolean hasKitLicense, boolean hasTaggedProduct) {
        Map<String, String> appBizObjGroupFileMap = new HashMap<>(16);
        // 收集ISV在kingdeeISVMap中的应用编码
        Set<String> isvAppIdSet =
                AppMetadataCache.getAllAppInfo().values().stream()
                        .filter(info -> LicenseDefauleDataUtil.kingdeeISVMap.containsKey(info.getIsv()))
                        .map(AppInfo::getNumber).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        // 移除单独的基础域应用basedata，避免读两次
        isvAppIdSet.remove("basedata");

        // 集成环境或虚拟化标准模式，增加基础域文件
        if (modeType == 2 || modeType == 4) {
            List<String> xkFileNames = LicenseDefauleDataUtil.getXkLicConfigFileName(modeType, productVersion, hasKitLicense);
            // Collectors.toMap throws IllegalStateException on a repeated key, and both base-list
            // conversions run outside the try below, so a base list must not contain duplicate
            // file names.
            appBizObjGroupFileMap.putAll(xkFileNames.stream().collect(Collectors.toMap(e -> e, e -> "basedata")));
            // 基础域
            isvAppIdSet.add("xkbase");
        }
        else {
            List<String> fileNameList = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get(productVersion);
            if (CollectionUtils.isEmpty(fileNameList)) {
                fileNameList = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("8.0");
            }
            appBizObjGroupFileMap.putAll(fileNameList.stream().collect(Collectors.toMap(e -> e, e -> "basedata")));
        }


        try {
            for (String tempAppId : isvAppIdSet) {
                // xkbase, gxyportal单独判断是否许可专属版
                boolean temphasKitLicense = hasTaggedProduct;
                // Most apps use the tagged-product flag as their kit flag; only xkbase and
                // gxyportal, matched case-insensitively, use the real kit license result.
                if ("xkbase".equalsIgnoreCase(tempAppId) ||
                        "gxyportal".equalsIgnoreCase(tempAppId)) {
                    temphasKitLicense = hasKitLicense;
                }
                List<ConfigFileInfo> configFileInfos = loadConfigFileInfos(tempAppId, productVersion, temphasKitLicense);
                if (!configFileInfos.isEmpty()) {
                    for (ConfigFileInfo configFileInfo : configFileInfos) {
                        // replace names a file that this entry supersedes. For example, an entry
                        // with file X and replace Y removes the mapping Y to basedata and adds X
                        // mapped to this entry's appid.
                        if (!StringUtils.isEmpty(configFileInfo.getReplace())) {
                            appBizObjGroupFileMap.remove(configFileInfo.getReplace());
                        }
                        appBizObjGroupFileMap.put(configFileInfo.getFile(), configFileInfo.getAppid());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("获取全部ISV产品应用业务对象许可分组集合失败", e);
        }
        return appBizObjGroupFileMap;
    }

    /**
     * Reads /app/LICENSE_CONFIGFILE.config through fetchLicenseConfigText, decrypts it, and keeps
     * entries from collections whose version is empty or equals fileModel, the product version
     * passed in. A missing or empty file yields an empty list, while decryption errors propagate
     * as RuntimeException.
     */
    private static List<ConfigFileInfo> loadConfigFileInfos(String tempAppId, String fileModel, Boolean hasKitLicense) {
        String filePath = "/" + tempAppId + "/LICENSE_CONFIGFILE.config";
        String configKeyValue = fetchLicenseConfigText(tempAppId, filePath);
        List<ConfigFileInfo> list = new ArrayList<>(16);

        if (!StringUtils.isEmpty(configKeyValue)) {
            LicenseConfigFile configFiles =
                    LicenseConfigFile.createByString(EncryStringToByte(configKeyValue));
            for (ConfigFileCollection configFileCollection : configFiles) {
                // 适配指定版本环境下，取指定版本配置
                if (StringUtils.isEmpty(configFileCollection.getVersion()) ||
                        fileModel.equals(configFileCollection.getVersion())) {
                    // Kit filter example: with hasKitLicense false, an entry marked kit true is
                    // skipped, while entries marked false or unmarked are kept. With hasKitLicense
                    // true, only entries marked true or unmarked remain.
                    for (ConfigFileInfo configFileInfo : configFileCollection) {
                        // 满足几种情况需要收集控制清单：1. 不适配卡件控制，可忽略是否卡件控制；2.适配卡件控制，未开卡件许可，无卡件文件；3. 适配卡件控制，开卡件许可，有卡件文件；
                        if (configFileInfo.isKit() == null || hasKitLicense == null
                                || hasKitLicense == configFileInfo.isKit()) {
                            list.add(configFileInfo);
                        }
                    }
                }
            }
        }
        return list;
    }


    /**
     * 加载 ISV 分组配置文件并转换为 AppBizObjGroupCollection
     */
    private static AppBizObjGroupCollection loadIsvLicenseConfigs() {
        AppBizObjGroupCollection aadBizObjGroupCollection = new AppBizObjGroupCollection();

        List<ISVProdInfo> isvProdInfos = LicenseCache.getAllISVProd();
        // With no ISV products, the method skips the database and returns an empty collection.
        if (isvProdInfos == null || isvProdInfos.isEmpty()) {
            return aadBizObjGroupCollection;
        }
        // The group number-to-id map is read once and shared by every product's parse, where group
        // numbers from the XML are replaced by ids.
        Map<String, String> summeryGroupNumberMappingId = DB.query(DBRoute.base
                , "select fid, fnumber from t_lic_group", new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                // 若一个分组编码对应多个id,仅取最后一个id
                Map<String, String> summeryGroupNumberMappingId = new HashMap<>(16);
                while (rs.next()) {
                    String groupId = rs.getString("fid");
                    String groupCode = rs.getString("fnumber");
                    summeryGroupNumberMappingId.put(groupCode, groupId);
                }
                return summeryGroupNumberMappingId;
            }
        });
        // parseIsvProdConfig throws on a missing signature, a failed verification or unparseable
        // XML, and nothing here catches it, so one bad product aborts the whole ISV load.
        for (ISVProdInfo info : isvProdInfos) {
            AppBizObjGroupCollection isvCol = parseIsvProdConfig(info, summeryGroupNumberMappingId);
            if (isvCol != null && !isvCol.isEmpty()) {
                aadBizObjGroupCollection.addAll(isvCol);
            }
        }
        return aadBizObjGroupCollection;
    }

    /**
     * 提取ISV配置文件加载
     *
     * @param info                        产品信息
     * @param summeryGroupNumberMappingId 控制清单分组Id
     * @return 配置集合
     */
    private static AppBizObjGroupCollection parseIsvProdConfig(ISVProdInfo info, Map<String, String> summeryGroupNumberMappingId) {
        AppBizObjGroupCollection appBizObjGroupCollection = new AppBizObjGroupCollection();

        // The product number yields both classpath names: product P gives licenseModel_P.config
        // for the XML and licenseControl_P.config for the signature.
        String prodNumber = info.getProdNumber();
        String licModelFileName =
                "licenseModel_" + prodNumber + ".config";
        String licCtrlFileName =
                "licenseControl_" + prodNumber + ".config";
        String prodSign = null;
        String licCtrlStr = null;

        logger.info("prodNumber:{},licModelFileName:{},licCtrlFileName:{} ",
                prodNumber, licModelFileName, licCtrlFileName);


        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select flicctrllist licCtrl,fsignature prodSign from ").append(licCtrlListTableName).
                append(" where fprodnumber = ?");
        // Rows are keyed by the product number itself, so if several rows match, only the last one
        // read is kept; each value holds the signature first, then the XML.
        Map<String, String[]> licCtrlInfoMap =
                DB.query(DBRoute.basedata, stringBuilder.toString(), new Object[]{prodNumber}, rs -> {
                    Map<String, String[]> resultMap = new HashMap<>(1);
                    while (rs.next()) {
                        String[] licInfos = new String[2];
                        licInfos[0] = rs.getString("prodSign");
                        licInfos[1] = rs.getString("licCtrl");
                        resultMap.put(prodNumber, licInfos);
                    }
                    return resultMap;
                });
        // A database row must carry both a signature and the XML. If either is empty, the method
        // throws configParseException instead of falling back to the files.
        if (null != licCtrlInfoMap && !licCtrlInfoMap.isEmpty()) {
            // 数据库中的控制清单优先于资源文件
            for (Map.Entry<String, String[]> entry : licCtrlInfoMap.entrySet()) {
                String prodnumber = entry.getKey();
                String[] value = entry.getValue();
                prodSign = value[0];
                if (StringUtils.isEmpty(prodSign)) {
                    logger.error(prodnumber + "签名数据为空");
                    throw new KDException(BosErrorCode.configParseException,
                            String.format(ResManager.loadKDString("%1$s签名数据为空",
                                    "LicenseConfigHelper_5",
                                    "bos-license-business"),
                                    prodnumber));
                }
                licCtrlStr = value[1];
                if (StringUtils.isEmpty(licCtrlStr)) {
                    logger.info(prodnumber + "读取到的xml字符串为空");
                    throw new KDException(BosErrorCode.configParseException,
                            String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空",
                                    "LicenseConfigHelper_2",
                                    "bos-license-business"),
                                    prodnumber));
                }
            }
        }

        // Without a database row, the signature comes from the Sign element of
        // licenseControl_P.config.
        if (null == prodSign) {
            prodSign = getBaseProductVersionSign(licCtrlFileName);
        }

        Boolean verify = null;
        // File path: licCtrlStr is still null when passed on, so verifyModelSignature digests the
        // model file name. createChecksum resolves that name to the classpath file and hashes its
        // raw bytes, not the joined text read just above.
        if (null == licCtrlStr) {
            // 数据库取不到，则取控制清单文件，控制清单签名与配置模型文件一致，基于模型文件一起校验
            licCtrlStr = readIsvModelFile(licModelFileName);
            verify = verifyModelSignature(licModelFileName, prodSign, prodNumber, null);
        }

        // verify不为空，证明控制清单签名已校验，无需再次校验配置模型签名
        if (null == verify) {
            verify = verifyModelSignature(licModelFileName, prodSign, prodNumber,
                    licCtrlStr);
        }
        // A failed check rejects the product with configParseException carrying the model file
        // name and the signature.
        if (!verify) {
            logger.error("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： " + licModelFileName + ", 签名: " + prodSign);
            throw new KDException(BosErrorCode.configParseException,
                    ResManager.loadKDString("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： %1$s, 签名: %2$s", "LicenseConfigHelper_0",
                            "bos-license-business"),
                    licModelFileName, prodSign);
        }

        try {
            // 获取微服务与APP对应信息
            Map<String, String> appNumbers = AppMetadataCache.getAppNumbers();
            // Null metadata maps are replaced by empty ones, so resolveAppId always receives
            // non-null maps.
            if (null == appNumbers) {
                appNumbers = new HashMap<>(0);
            }
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            if (null == allAppInfo) {
                allAppInfo = new HashMap<>(0);
            }
            StringReader strReader = new StringReader(licCtrlStr);
            InputSource inputSource = new InputSource(strReader);
            SAXReader saxReader = SAXReader.createDefault();
            Element element = saxReader.read(inputSource).getRootElement();
            // A missing AppBizObjGroupMaps element raises NullPointerException, which the outer
            // catch turns into a parse error for the whole product.
            List<Element> eleAppBizObjGroupMapList = element.element("AppBizObjGroupMaps").elements("AppBizObjGroupMap");
            String appId = null;
            String bizObjId = null;
            String groupId = null;
            String moduleId = null;
            AppBizObjGroupInfo appBizObjGroupInfo = null;
            Element eleAppBizObjGroupMap = null;
            // 业务对象与产品编码对应关系，放入缓存
            Map<String, String> bizObjIsvProdMap = new HashMap<>(eleAppBizObjGroupMapList.size());
            for (Element tempAppBizObjGroupMap : eleAppBizObjGroupMapList) {
                // Each map element is handled on its own. A missing BizModule, ObjectId or
                // ApplicationGroupId attribute makes getValue throw; that element is logged and
                // skipped, and the rest still load.
                try {
                    eleAppBizObjGroupMap = tempAppBizObjGroupMap;
                    appId = eleAppBizObjGroupMap.attribute("BizModule").getValue();
                    appId = resolveAppId(appId, appNumbers, allAppInfo);
                    bizObjId = eleAppBizObjGroupMap.attribute("ObjectId").getValue();
                    groupId = eleAppBizObjGroupMap.attribute("ApplicationGroupId").getValue();
                    // Group numbers found in t_lic_group are replaced by their ids, and unknown
                    // numbers pass through unchanged; for example, G01 with the row id 123, number
                    // G01 becomes 123.
                    if (summeryGroupNumberMappingId != null) {
                        if (summeryGroupNumberMappingId.get(groupId) != null) {
                            groupId = summeryGroupNumberMappingId.get(groupId);
                        }
                    }
                    // 兼容无子模块业务对象
                    moduleId = "";
                    if (eleAppBizObjGroupMap.attribute("SubModule") != null) {
                        moduleId = eleAppBizObjGroupMap.attribute("SubModule").getValue();
                    }

                    appBizObjGroupInfo = new AppBizObjGroupInfo();
                    appBizObjGroupInfo.setAppID(appId);
                    appBizObjGroupInfo.setBizObjID(bizObjId);
                    appBizObjGroupInfo.setGroupID(groupId);
                    appBizObjGroupInfo.setModule(moduleId);
                    appBizObjGroupCollection.add(appBizObjGroupInfo);
                    // A later element with the same ObjectId overwrites the product mapping here,
                    // but every element stays in the collection.
                    bizObjIsvProdMap.put(bizObjId, prodNumber);
                } catch (Exception e) {
                    logger.error("ISV Product LicenseCtrl appID: " + appId + ", bizObjID: " + bizObjId + ", groupID: "
                            + groupId + ", moduleNumber: " + moduleId + ", parse Error.", e);
                }
            }
            // 每个业务对象对应的产品存入缓存
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsvBizObjProd(), bizObjIsvProdMap);

            // 取出模型文件对应的ISV控制清单版本，存入缓存
            Element eleModuleCtrl = element.element("ModuleCtrl");
            // ModuleCtrl is optional. When present, its Version is cached under the key
            // Isv-product, so Isv A and product P give the key A-P.
            if (eleModuleCtrl != null) {
                String isvId = eleModuleCtrl.attributeValue("Isv");
                String valCtrlVersion = eleModuleCtrl.attributeValue("Version");
                String cacheKey = isvId + "-" + prodNumber;
                LicenseCacheMrg.putCache(LicenseCacheMrg.getType4ModuleCtrlVersion(), cacheKey, valCtrlVersion);
            }
        } catch (Exception e) {
            logger.error("解析" + licModelFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configParseException, licModelFileName + " parse error");
        }
        return appBizObjGroupCollection;
    }

    /**
     * Turns an app number from the XML into an app id. When appNumbers is empty, it asks
     * AppMetadataCache directly. When appNumbers holds a non-empty value for the key, the input is
     * returned unchanged. Otherwise it tries allAppInfo, then AppMetadataCache, and keeps the
     * input if both miss. For example, fi absent from appNumbers but present in allAppInfo with id
     * 1ABC returns 1ABC.
     */
    private static String resolveAppId(String appId, @NotNull Map<String, String> appNumbers, @NotNull Map<String, AppInfo> allAppInfo) {
        // appNumbers为空时
        if (appNumbers.isEmpty()) {
            // 单独编码转id
            AppInfo info = AppMetadataCache.getAppInfo(appId);
            if (info != null) {
                appId = info.getId();
            }
        } else if (StringUtils.isEmpty(appNumbers.get(appId))) {
            // appNumbers中取不到时，从应用信息中转换编码为id
            AppInfo appInfo = allAppInfo.get(appId);
            if (null == appInfo) {
                appInfo = AppMetadataCache.getAppInfo(appId);
                if (appInfo == null) {
                    logger.error("allAppInfo 中无编码为" + appId + "的应用，可能是环境中无此元数据。");
                }
            }
            appId = null == appInfo ? appId : appInfo.getId();
        }
        return appId;
    }

    /**
     * 读取ISV 产品业务对象分组配置模型文件
     *
     * @param licModelFileName ISV 产品业务对象分组配置模型文件名
     * @return ISV 产品业务对象分组配置模型文件
     */
    private static String readIsvModelFile(String licModelFileName) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads from the classpath root with the platform default charset, unlike
            // readResourceText, which uses UTF-8.
            InputStream inputStream =
                    LicenseConfig.class.getResourceAsStream("/" + licModelFileName);
            String tempStr;
            try (BufferedReader br =
                         new BufferedReader(new InputStreamReader(inputStream))) {
                // Reading stops at end of file or at the first empty line, and lines are joined
                // with no separator, so only the leading block of non-empty lines is returned.
                while (StringUtils.isNotEmpty(tempStr = br.readLine())) {
                    sb.append(tempStr);
                }
            }
        } catch (Exception e) {
            logger.error("读取" + licModelFileName + "ISV产品许可控制模型文件异常", e);
            throw new KDException(BosErrorCode.configNotFound, "can't found "
                    + licModelFileName);
        }

        String licCtrlStr = sb.toString();
        // A file whose first line is empty therefore gives an empty string, and it is rejected
        // here.
        if (StringUtils.isEmpty(licCtrlStr)) {
            logger.info(licModelFileName + "读取到的xml字符串为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空",
                            "LicenseConfigHelper_2",
                            "bos-license-business"), licModelFileName));
        }
        return licCtrlStr;
    }

    /**
     * Digests either the XML text or, when licCtrlStr is blank, the classpath file named by
     * licModelFileName. It then checks prodSign against that hex MD5 using the product's public
     * key. An exception from RSAUtil.verify is logged and reported as FALSE. A failed digest gives
     * an empty string, which is still passed to verify.
     */
    private static Boolean verifyModelSignature(String licModelFileName, String prodSign,
                                                String prodNumber, String licCtrlStr) {
        Boolean verify = Boolean.FALSE;
        boolean blank = kd.bos.dataentity.utils.StringUtils.isBlank(licCtrlStr);
        String str = blank ? licModelFileName : licCtrlStr;
        String fileDigest = getMD5Checksum(str);

        String pubKey = getPublicKey(prodNumber);
        logger.info("md5:{},publicKey:{},signData:{}", fileDigest, pubKey, prodSign);
        try {
            verify = RSAUtil.verify(fileDigest, pubKey, prodSign);
        } catch (Exception e) {
            logger.error("ISV产品许可控制模型文件验签异常", e);
            verify = Boolean.FALSE;
        }
        return verify;
    }

    /**
     * 根据产品编码获取对应的公钥
     */
    private static String getPublicKey(String prodNumber) {
        // Two exact product numbers and two substrings select dedicated keys from EncryptUtil,
        // tested in this order, so a number matching several rules gets the first match; every
        // other product uses the common ISV key.
        if ("GDF".equals(prodNumber)) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_GDF");
        } else if ("AMDM".equals(prodNumber)) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_AMDM");
        } else if (kd.bos.dataentity.utils.StringUtils.contains(prodNumber, "xn_lsm")) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_XN_LSM");
        } else if (kd.bos.dataentity.utils.StringUtils.contains(prodNumber, "kingdee_cosmicrpa_cloud")) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_COSMICRPA");
        } else {
            return EncryptUtil.getKey("LicenseConfigPublicKey_COMMON_ISV");
        }
    }

    /**
     * The argument is either XML content or a classpath file name: text starting with '<' is
     * hashed itself, and anything else is read from '/' plus the name. Blank input returns an
     * empty array, which getMD5Checksum renders as an empty string.
     */
    public static byte[] createChecksum(String filename) throws Exception {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(filename)) {
            return new byte[0];
        }
        // 兼容从db读取问题
        if (filename.startsWith("<?xml") || filename.startsWith("<")) {
            // 标准化 \r\n 为 \n
            filename = filename.replaceAll("\\r\\n?", "\n");

            // Thanks to the line-ending normalization above, the digest ignores how the text
            // stores line breaks: a\r\nb\rc hashes the same as a\nb\nc. The bytes are then taken
            // as UTF-8.
            byte[] contentBytes = filename.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance(new String(new char[]{'M', 'D', '5'}));

            int bufferLength = 1024;
            int offset = 0;
            // Feeding 1024-byte slices gives the same digest as one update over the whole array;
            // input here is non-blank, so the array has at least one byte.
            while (offset < contentBytes.length) {
                int length = Math.min(bufferLength, contentBytes.length - offset);
                digest.update(contentBytes, offset, length);
                offset += length;
            }
            return digest.digest();
        }
        // A missing resource gives a null stream. try-with-resources accepts null, but read then
        // throws NullPointerException, which getMD5Checksum catches.
        try (InputStream inputStream = LicenseConfig.class.getResourceAsStream("/" + filename)) {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance(new String(new char[]{'M', 'D', '5'}));
            int numRead;
            do {
                // read returns -1 only at end of stream, and zero-byte reads are skipped by the
                // numRead check.
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            return complete.digest();
        }
    }

    /**
     * Hex-encodes the digest. Adding 0x100 to each unsigned byte forces three hex digits, and
     * substring(1) drops the leading 1: byte 0x0A gives 266, then 10a, then 0a, and byte -1 gives
     * 511, then 1ff, then ff. A 16-byte MD5 yields 32 characters. If createChecksum throws, the
     * error is logged and an empty string is returned.
     */
    public static String getMD5Checksum(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] b = createChecksum(filename);
            for (int i = 0; i < b.length; i++) {
                sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return sb.toString();
    }


    /**
     * 读取控制清单文件中的签名数据
     *
     * @param licCtrlFileName 控制清单文件名
     * @return 签名数据
     */
    private static String getBaseProductVersionSign(String licCtrlFileName) {
        String prodSign;
        String licCtrlStr = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Follows the same reading rules as readIsvModelFile: classpath root, default charset,
            // and a stop at the first empty line.
            InputStream inputStream =
                    LicenseConfig.class.getResourceAsStream("/" + licCtrlFileName);
            String tempStr;
            try (BufferedReader br =
                         new BufferedReader(new InputStreamReader(inputStream))) {
                while (StringUtils.isNotEmpty(tempStr = br.readLine())) {
                    sb.append(tempStr);
                }
            }
        } catch (Exception e) {
            logger.error("读取" + licCtrlFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configNotFound, "can't found "
                    + licCtrlFileName);
        }

        licCtrlStr = sb.toString();
        if (StringUtils.isEmpty(licCtrlStr)) {
            logger.info(licCtrlFileName + "读取到的xml字符串为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空",
                            "LicenseConfigHelper_2",
                            "bos-license-business"), licCtrlFileName));
        }
        try {
            StringReader strReader = new StringReader(licCtrlStr);
            InputSource inputSource = new InputSource(strReader);
            SAXReader saxReader = SAXReader.createDefault();
            Element element = saxReader.read(inputSource).getRootElement();
            // The signature is the SignData attribute of the root's Sign child. A missing Sign
            // element throws inside this try and becomes the parse error below.
            Element eleSign = element.element("Sign");
            prodSign = eleSign.attributeValue("SignData");
        } catch (Exception e) {
            logger.error("解析" + licCtrlFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("解析%1$sISV控制清单异常。",
                            "LicenseConfigHelper_3",
                            "bos-license-business"), licCtrlFileName));
        }

        // A SignData attribute that is absent or empty is rejected here.
        if (StringUtils.isEmpty(prodSign)) {
            logger.error(licCtrlFileName + "签名数据为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s签名数据为空",
                            "LicenseConfigHelper_5",
                            "bos-license-business"),
                            licCtrlFileName));
        }
        return prodSign;
    }


    /**
     * Unwraps the text with OneTimePadUtil.processXml2Object, runs cryptoAlgorithm.decrypt over
     * its bytes and builds a String, both with the platform default charset. The decrypted byte
     * array is then zeroed.
     */
    public static String EncryStringToString(String inputString) {
        inputString = (String) OneTimePadUtil.processXml2Object(inputString);
        byte[] result = cryptoAlgorithm.decrypt(inputString.getBytes());
        String resultString = new String(result);
        Arrays.fill(result, (byte) 0);
        return resultString;
    }

    /**
     * Decodes a stored control list with EncryptUtil.decryptString and then unzipString, producing
     * the bytes that LicenseConfig.createByString and LicenseConfigFile.createByString parse. Any
     * failure is logged and rethrown as RuntimeException.
     */
    public static byte[] EncryStringToByte(String inputString) {

        try {
            return EncryptUtil.unzipString(EncryptUtil.decryptString(inputString));
        } catch (Exception e) {
            logger.error("许可控制清单解密失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors EncryStringToString in reverse order: encrypt the bytes, build a String, then wrap
     * it with processObject2Xml.
     */
    public static String StringToEncryString(String inputString) {
        byte[] result = cryptoAlgorithm.encrypt(inputString.getBytes());
        String resultString = new String(result);
        return (String) OneTimePadUtil.processObject2Xml(resultString);
    }

    /**
     * Both directions make the same call, OneTimePadUtil.xor with the bytes of RSA.pkey(), so
     * encrypt and decrypt are one operation; the key is fetched again on every call.
     */
    private static class RSACryptoAlgorithm implements CryptoAlgorithm {
        @Override
        public byte[] encrypt(byte[] bytes) {
            String key = RSA.pkey();
            return OneTimePadUtil.xor(bytes, key.getBytes());
        }

        @Override
        public byte[] decrypt(byte[] bytes) {
            String key = RSA.pkey();
            return OneTimePadUtil.xor(bytes, key.getBytes());
        }
    }
}
