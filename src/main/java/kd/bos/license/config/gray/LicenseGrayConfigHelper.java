/*
 * Loads signed gray-license control lists that ship as classpath resources. Each list has its RSA
 * signature checked against a fixed concatenation of scheme and entry attributes. The list is then
 * either turned into an in-memory map from business object number to feature number, or stored in
 * the t_lic_grayfeaturescheme tables and the gray black-list services. getLicenseGrayConfigImpl
 * picks the files by license mode, then reads, verifies and fills one shared map.
 * parseLicenseGrayControlFile reads one file, verifies it, clears LicenseGrayCache and calls
 * saveGrayFeatureSchemes, which gathers every row in memory before writing them all in its own new
 * transaction. In both paths verification comes before any parsed data is used.
 */
package kd.bos.license.config.gray;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.license.LocalCache.GrayFeatureLocalCache;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.exception.InvalidSignException;
import kd.bos.license.gray.UpdateGrayBlackList;
import kd.bos.license.gray.UpdateGrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;
import kd.bos.util.CollectionUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 灰度许可Helper
 *
 */
public class LicenseGrayConfigHelper {

    private static final Log log = LogFactory.getLog(LicenseGrayConfigHelper.class);

    private static final String featureBizObjMapsTag = "featureBizObjMaps";
    private static final String featureBizObjMapTag = "featureBizObjMap";
    private static final String featureTag = "feature";
    private static final String bizObjTag = "bizObj";


    /**
     * Calls the getLicenseGrayConfig operation of ILicenseGrayService in the basedata app through
     * DispatchServiceHelper and returns the result as a raw Map. Any other result, including null,
     * is logged and returns null, so callers must check for null.
     */
    public static Map<String, String> getLicenseGrayConfig(){
        Object result = DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "getLicenseGrayConfig");
        if (result instanceof Map) {
            return ((Map) result);
        } else {
            log.error("getLicenseGrayConfig error. licenseConfig not instanceof Map");
            return null;
        }
    }

    /**
     * 获取灰度对象从控制清单
     * @return 灰度对象从控制清单
     */
    public static Map<String,String> getLicenseGrayConfigImpl() throws Exception {
        log.info("LicenseGrayConfigHelper getLicenseGrayConfigImpl()");
        // Modes 2 and 4 read only the single /licenseGrayControl_galaxy.config resource; every
        // other mode reads each file in LicenseDefauleDataUtil.cosmicConstellationGrayControlFile
        // List in its order.
        List<String> controlFiles = getControlFileNames(LicenseServiceHelper.getModeType());
        // One map is shared by all files, so when two files map the same business object, the file
        // read later overwrites the earlier value.
        HashMap<String, String> configMap = new HashMap<>(16);
        for(String fileName : controlFiles){
            try{
                String content = readResourceFile(fileName);
                // The signature is checked on the raw text before fillGrayFeatureMap runs, so
                // content whose checksum does not match never reaches the map.
                verifySign(fileName, content);
                fillGrayFeatureMap(content.getBytes(),configMap,fileName);
            } catch (Exception e){
                // Only an InvalidSignException propagates. Any other exception is logged and that
                // file is skipped while the loop continues. This includes a missing resource,
                // malformed XML and the KDBizException built inside verifySign itself.
                if (e instanceof InvalidSignException) {
                    throw e;
                }
                log.error("LicenseGrayConfigHelper.getLicenseGrayConfigImpl: Can't parse license configfile,please check!"+e.getMessage());
            }
        }
        // Never null; the map is empty when no file could be read and parsed.
        return configMap;
    }

    /**
     * Rebuilds the signed string with extractSignedContent, hashes it with
     * RSAUtil.getSHA256Checksum and checks the hash against the sign attribute using publicKey. On
     * mismatch it throws a localized KDBizException that names the file.
     */
    private static void verifySign(String fileName, String content) throws Exception {
        String[] contentAndSign = extractSignedContent(content);
        if (!RSAUtil.verify(RSAUtil.getSHA256Checksum(contentAndSign[0]), publicKey, contentAndSign[1])) {
            log.info("LicenseGrayConfigHelper.verifySign:灰度许可控制清单“{}”验签失败。", fileName);
            throw new KDBizException(String.format(ResManager.loadKDString("灰度许可控制清单“%1$s”验签失败。",
                            "LicenseGrayConfigHelper_0", "bos-license-business", new Object[0]),
                    fileName));
        }
    }

    /**
     * Builds the exact string the signature covers. For each grayFeatureScheme it appends seven
     * scheme attributes, then ten attributes for each configEntry, in a fixed order with no
     * separators. Changing the order or the set of attributes changes the checksum, so every
     * existing signature would stop verifying.
     */
    private static String[] extractSignedContent(String xml) throws DocumentException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
        SAXReader reader = new SAXReader();
        Document document = reader.read(inputStream);
        Element rootElement = document.getRootElement();
        // Both the <sign> element and <grayFeatureSchemes> under the root are required; parsing
        // fails with an exception if either is absent.
        String sign = rootElement.element("sign").attributeValue("sign");
        Element grayFeatureSchemes = rootElement.element("grayFeatureSchemes");
        List<Element> grayFeatureSchemeList = grayFeatureSchemes.elements("grayFeatureScheme");
        StringBuilder builder = new StringBuilder();
        if(grayFeatureSchemeList != null && !grayFeatureSchemeList.isEmpty()){
            for (Element element : grayFeatureSchemeList) {
                // <grayFeatureScheme number="" name="" introduction="" detailurl="" minversion="" expiredate="" comment="">
                builder.append(element.attributeValue("number"));
                builder.append(element.attributeValue("name"));
                builder.append(element.attributeValue("introduction"));
                builder.append(element.attributeValue("detailurl"));
                builder.append(element.attributeValue("minversion"));
                builder.append(element.attributeValue("expiredate"));
                builder.append(element.attributeValue("comment"));
                // <configEntry cloudid="" cloudnumber="" cloudname="" appid="" appnumber="" appname="" entitynumber="" entityname="" controltype=""
                List<Element> configEntryList = element.elements("configEntry");
                for (Element entry : configEntryList) {
                    builder.append(entry.attributeValue("cloudid"));
                    builder.append(entry.attributeValue("cloudnumber"));
                    builder.append(entry.attributeValue("cloudname"));
                    builder.append(entry.attributeValue("appid"));
                    builder.append(entry.attributeValue("appnumber"));
                    builder.append(entry.attributeValue("appname"));
                    builder.append(entry.attributeValue("entitynumber"));
                    builder.append(entry.attributeValue("entityname"));
                    builder.append(entry.attributeValue("controltype"));
                    // onsale is signed as well, so the onsale flags read later by
                    // fillGrayFeatureMap and saveGrayFeatureSchemes are covered by the signature.
                    builder.append(entry.attributeValue("onsale"));
                }
            }
        }
        // Index 0 is the content to hash and index 1 is the signature; a file with no schemes
        // gives an empty content string that is still verified.
        return new String[]{builder.toString(), sign};
    }

    /**
     * Loaded once at class initialization from EncryptUtil under the key name
     * "LicenseGrayConfigPublicKey"; it is read only inside verifySign.
     */
    private final static String publicKey = EncryptUtil.getKey("LicenseGrayConfigPublicKey");

    /**
     * Maps each configEntry's trimmed entitynumber to its scheme's trimmed number. Example: scheme
     * number "F1" with entries entitynumber="bd_a" onsale="true" and entitynumber="bd_b" yields
     * bd_a=F1, bd_a_onSale=DATA_LOADED and bd_b=F1. When a business object appears under several
     * schemes, the last scheme read wins.
     */
    private static void fillGrayFeatureMap(byte[] bytes, @NotNull Map<String, String> configMap, String fileName) throws DocumentException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        SAXReader reader = new SAXReader();
        Document document = reader.read(inputStream);
        Element grayFeatureSchemes = document.getRootElement().element("grayFeatureSchemes");
        List<Element> grayFeatureSchemeList = grayFeatureSchemes.elements("grayFeatureScheme");
        if (grayFeatureSchemeList == null || grayFeatureSchemeList.isEmpty()) {
            return;
        }
        for (Element grayFeatureScheme : grayFeatureSchemeList) {
            String feature = grayFeatureScheme.attributeValue("number");
            // A scheme without a number cannot be a map value, so it is skipped with a warning
            // together with all of its entries.
            if(StringUtils.isBlank(feature)){
                log.warn("getLicenseGrayConfigImpl --warn continue. fileName : " + fileName + "feature: " + feature);
                continue;
            }
            String bizObj = "";
            List<Element> configEntryList = grayFeatureScheme.elements("configEntry");
            for (Element entry : configEntryList) {
                String onsale = entry.attributeValue("onsale");
                bizObj = entry.attributeValue("entitynumber");
                if(StringUtils.isBlank(bizObj)){
                    log.warn("getLicenseGrayConfigImpl --warn continue. fileName : " + fileName + "feature: " + feature + " bizObj: " + bizObj);
                    continue;
                }
                // Boolean.parseBoolean accepts "true" in any letter case and treats null or any
                // other text as false; the _onSale key is built from the untrimmed value.
                if(Boolean.parseBoolean(onsale)){
                    configMap.put(bizObj + "_onSale", "DATA_LOADED");
                }
                configMap.put(bizObj.trim(),feature.trim());
            }

        }
    }

    /**
     * 根据许可模式选择灰度控制清单文件：
     * 模式 2 或 4 使用 /licenseGrayControl_galaxy.config，
     * 其余使用 cosmicConstellationGrayControlFileList
     * @param modeType -模式
     * @return license关联的灰度控制清单列表
     */
    private static List<String> getControlFileNames(int modeType){

        // Compares the raw mode integer from LicenseServiceHelper.getModeType(); only the values 2
        // and 4 take the single-file branch.
        if (2 == modeType || 4 == modeType) {
            log.info("LicenseGrayConfigHelper#getLicenseGrayControlListFileName:xkqj");
            return Collections.singletonList("/licenseGrayControl_galaxy.config");
        }

        // Returns the shared list from LicenseDefauleDataUtil directly rather than a new list.
        return LicenseDefauleDataUtil.cosmicConstellationGrayControlFileList;
    }


    /**
     * 读取灰度特性列表文件
     * @param path 资源文件路径
     * @return 资源文件
     */
    private static String readResourceFile(String path){
        // A path starting with "/" is resolved from the classpath root. A missing resource makes
        // the reader setup fail, and that failure is rethrown as KDException configNotFound
        // carrying the path.
        try (InputStream inputStream = LicenseGrayConfigHelper.class.getResourceAsStream(path);

             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {

            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separators between them. The XML parser and the
                // signature both work only on elements and attributes, so the joined text still
                // parses.
                content.append(line);
            }
            return content.toString();
        }catch (Exception ex){
            log.error("读取灰度许可控制清单文件失败，文件名为:" + path,ex);
            throw new KDException(BosErrorCode.configNotFound,new Object[] {path + " not found "});
        }
    }



    /**
     * 解密并解压字符串
     * @param encry 加密字符串
     * @return 解压后的字节
     */
    public static byte[] EncryStringToByte(String encry) {
        // Decrypts with EncryptUtil.decryptString, then unzips the result to bytes. Any failure in
        // either step is logged and rethrown unchecked as a RuntimeException.
        try {
            encry = EncryptUtil.decryptString(encry);
            return EncryptUtil.unzipString(encry);
        } catch (Exception e) {
            log.error("许可控制清单解密失败",e);
            throw new RuntimeException(e);
        }
    }
    public static LicenseConfigParseResult parseLicenseGrayControlFile(String fileName){
        // The whole read, verify, clear and save sequence runs in a fresh transaction. Any
        // exception, including a failed signature, becomes LicenseConfigParseResult.fail with the
        // exception message instead of being thrown.
        try (TXHandle ignored = TX.requiresNew()) {
            log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile fileName={}", fileName);
            String content = readResourceFile(fileName);
            log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile readLicenseConfig");
            verifySign(fileName, content);
            log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile verifySign");
            // LicenseGrayCache is cleared only after the signature check passes, so a file that
            // fails verification leaves the cache as it was.
            LicenseGrayCache.clearAllCache();
            log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile clearAllGrayFeatureInfo");
            saveGrayFeatureSchemes(fileName,content.getBytes());
        }catch (Exception ex){
            log.error("LicenseGrayConfigHelper.parseLicenseGrayControlFile: Can't parse license configfile,please check!"+ ex);
            return LicenseConfigParseResult.fail(ex.getMessage());
        }
        return LicenseConfigParseResult.success();
    }

    /**
     * Writes every scheme of one file to the database. A scheme whose number already exists keeps
     * its stored fid: it is deleted together with its black-list entries and then inserted again,
     * while a new scheme takes a freshly generated id. Cloud, app and entity rows are
     * de-duplicated by number across the whole file, not per scheme.
     */
    private static void saveGrayFeatureSchemes(String fileName, byte[] content) throws DocumentException{
        log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile parseAndSaveGrayFeatureScheme");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        SAXReader saxReader = new SAXReader();
        Document document = saxReader.read(byteArrayInputStream);
        Element rootElement = document.getRootElement();
        Element grayFeatureSchemes = rootElement.element("grayFeatureSchemes");
        List<Element> grayFeatureSchemeList = grayFeatureSchemes.elements("grayFeatureScheme");
        if(grayFeatureSchemeList == null){
            return;
        }
        String insertMainTableSql = "insert into t_lic_grayfeaturescheme (fid,fnumber,fname,fdetailurl,fintroduction,fminversion) values(?,?,?,?,?,?)";
        String insertMainTableSqlL = "insert into t_lic_grayfeaturescheme_l (fid,fpkid,flocaleid,fname,fintroduction) values(?,?,?,?,?)";
        String insertCloudSql = "insert into t_lic_grayfeatschecld (fid,fentryid,fcloudid,fcloudnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertAppTableSql = "insert into t_lic_grayfeatscheapp (fid,fentryid,fappid,fappnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertEntityTableSql = "insert into  t_lic_grayfeatscheobj (fid,fentryid,fappid,fappnum,fentityid,fentitynum,fproduct,fisblack,fonsale) values(?,?,?,?,?,?,?,?,?)";
        List<Object[]> insertMainTableParams = new ArrayList<>(grayFeatureSchemeList.size());
        List<Object[]> insertMainTableParamsL = new ArrayList<>(grayFeatureSchemeList.size());
        List<Object[]> insertCloudTableParams = new ArrayList<>();
        List<Object[]> insertAppTableParams = new ArrayList<>();
        List<Object[]> insertEntityTableParams = new ArrayList<>();
        // One id is generated per scheme up front; when the number already exists in the table,
        // that id goes unused and the stored fid is used instead.
        long[] ids = ID.genLongIds(grayFeatureSchemeList.size());
        log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType start");
        // Returns 1 or 2. The value goes into every fproduct column and every black-list info
        // built below.
        int licenseModeType = resolveModeType();
        log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType end");
        // 将黑名单对象收集起来，统一调用新增和删除
        List<GrayCloudBLInfo> grayCloudInfos = new ArrayList<>(3);
        // Keeps the queued parameter array for each cloud number so a later entry with controltype
        // "cloud" can still set fisblack to "1" on the row already queued.
        Map<String, Object[]> cloudNumbersMap = new HashMap<>(16);
        // Records which cloud numbers have already been decided for the cloud black list, so each
        // cloud is considered at most once.
        Set<String> cloudNumbers = new HashSet<>();

        List<GrayAppBLInfo> grayAppInfos = new ArrayList<>(3);
        Map<String, Object[]> appNumbersMap = new HashMap<>(16);
        Set<String> appNumbers = new HashSet<>();

        List<GrayEntityBLInfo> grayEntityInfos = new ArrayList<>(3);
        // Records entity numbers so each business object is inserted only once, from its first
        // entry in the file.
        Set<String> bizEntityNumbers = new HashSet<>();

        // 元数据管理中的control里边已有数据 先删除掉 --> 防止初始化时出现重复行
        Map<String, Long> numAndIdMap = getSchemeIdMap();

        // 有效的灰度特性
        Map<String, Long> usefulFeatureMap = getEnabledFeatureIdMap();

        List<Object> deleteGrayFeatureParams = new ArrayList<>();

        List<Object> effectiveFeatureIdParams = new ArrayList<>();

        log.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile forEach");
        if(grayFeatureSchemeList != null && !grayFeatureSchemeList.isEmpty()){
            for (int i = 0; i < grayFeatureSchemeList.size(); i++) {
                long id = ids[i];
                Element grayFeatureScheme = grayFeatureSchemeList.get(i);
                String number = grayFeatureScheme.attributeValue("number");
                // Example: the file holds scheme "F1" and the table already has F1 with fid 100.
                // The row is rebuilt with id 100 and 100 is queued for deletion. If F1 also has a
                // feature with status '10', 100 is queued for deleteBlackList as well.
                if(numAndIdMap.containsKey(number)){
                    id = numAndIdMap.get(number);
                    deleteGrayFeatureParams.add(id);
                    if(usefulFeatureMap.containsKey(number)){
                        effectiveFeatureIdParams.add(id);
                    }
                }
                Object[] mainTableParam = new Object[6];
                // <grayFeatureScheme number="" name="" introduction="" detailurl="" minversion="" expiredate="" comment="">
                mainTableParam[0] = id;
                mainTableParam[1] = number;
                mainTableParam[2] = grayFeatureScheme.attributeValue("name");
                mainTableParam[3] = grayFeatureScheme.attributeValue("detailurl");
                mainTableParam[4] = grayFeatureScheme.attributeValue("introduction");
                mainTableParam[5] = grayFeatureScheme.attributeValue("minversion");
                insertMainTableParams.add(mainTableParam);
                Object[] mainTableParamL = new Object[5];
                mainTableParamL[0] = id;
                mainTableParamL[1] = ID.genStringId();
                // The localized row is written only for zh_CN, with the same name and introduction
                // as the main row.
                mainTableParamL[2] = "zh_CN";
                mainTableParamL[3] = grayFeatureScheme.attributeValue("name");
                mainTableParamL[4] = grayFeatureScheme.attributeValue("introduction");
                insertMainTableParamsL.add(mainTableParamL);
                List<Element> configEntryList = grayFeatureScheme.elements("configEntry");
                // Three ids are reserved per entry, one each for a possible cloud, app and entity
                // row. p advances only when a row is actually created, so it never goes past 3 ×
                // the number of entries, and unused ids are simply dropped.
                long[] entryIds = ID.genLongIds(configEntryList.size() * 3);
                int p = 0;
                for (int j = 0; j < configEntryList.size(); j++) {
                    // <configEntry cloudid="" cloudnumber="" cloudname="" appid="" appnumber="" appname="" entitynumber="" entityname="" controltype=""
                    Element entry = configEntryList.get(j);
                    String cloudControlType = entry.attributeValue("controltype");
                    String cloudnumber = entry.attributeValue("cloudnumber");
                    String cloudid = entry.attributeValue("cloudid");
                    // 相同的云对象不插表
                    if (!cloudNumbersMap.containsKey(cloudnumber)) {
                        Object[] cloudTableParam = new Object[6];
                        cloudTableParam[0] = id; //控制清单主键
                        cloudTableParam[1] = entryIds[p++]; //实体主键
                        cloudTableParam[2] = entry.attributeValue("cloudid");// 云对象id
                        cloudTableParam[3] = cloudnumber;// 云对象number
                        cloudTableParam[4] = licenseModeType; // 授权模式 1-产品模式 2-组织模式
                        cloudTableParam[5] = "cloud".equals(cloudControlType) ? "1" : "0";
                        insertCloudTableParams.add(cloudTableParam);
                        cloudNumbersMap.put(cloudnumber,cloudTableParam);
                    } else {
                        Object[] existingParams = cloudNumbersMap.get(cloudnumber);
                        // 若包含按照组织进行灰度关闭，则覆盖原有逻辑
                        if ("cloud".equals(cloudControlType))
                            existingParams[5] = "1";
                    }



                    // Only the first "cloud"-controlled entry for a cloud number decides its
                    // black-list entry. A later entry for the same number is ignored even if its
                    // onsale value differs. The onsale check here matches exactly "true", in lower
                    // case.
                    if ("cloud".equals(cloudControlType)) {
                        // 重复的控制范围不处理
                        if (cloudNumbers.add(cloudnumber)) {
                            // 过滤掉已经全量的云对象
                            if (!"true".equals(entry.attributeValue("onsale"))) {
                                GrayCloudBLInfo grayCloudInfo = new GrayCloudBLInfo(cloudnumber, licenseModeType);
                                grayCloudInfo.setId(cloudid);
                                grayCloudInfos.add(grayCloudInfo);
                            }
                        }
                    }
                    String appNumber = entry.attributeValue("appnumber");
                    String appId = entry.attributeValue("appid");
                    // Same de-duplication as for clouds, keyed by appnumber. The first row's fid
                    // and appid stay; only fisblack can change later, to "1".
                    if (!appNumbersMap.containsKey(appNumber)) {
                        Object[] appTableParam = new Object[6];
                        appTableParam[0] = id; //控制清单主键
                        appTableParam[1] = entryIds[p++]; //实体主键
                        appTableParam[2] = entry.attributeValue("appid");// 应用id
                        appTableParam[3] = entry.attributeValue("appnumber");// 应用标识
                        appTableParam[4] = licenseModeType; // 授权模式 1-产品模式 2-组织模式
                        appTableParam[5] = "app".equals(cloudControlType) ? "1" : "0";
                        insertAppTableParams.add(appTableParam);
                        appNumbersMap.put(appNumber,appTableParam);
                    }else {
                        Object[] existingParams = appNumbersMap.get(appNumber);
                        // 若包含按照组织进行灰度关闭，则覆盖原有逻辑
                        if ("app".equals(cloudControlType))
                            existingParams[5] = "1";
                    }

                    // Same first-decides rule as for clouds: each app number can add at most one
                    // GrayAppBLInfo, and only when that first app-controlled entry is not onsale.
                    if ("app".equals(cloudControlType)) {
                        // 重复的控制范围不处理
                        if (appNumbers.add(appNumber)) {
                            // 过滤掉已经全量的应用
                            if (!"true".equals(entry.attributeValue("onsale"))) {
                                GrayAppBLInfo grayAppInfo = new GrayAppBLInfo(appNumber, licenseModeType);
                                grayAppInfo.setId(appId);
                                grayAppInfos.add(grayAppInfo);
                            }
                        }
                    }

                    // Set.add returns false for a repeated entitynumber, so both the row and any
                    // entity black-list entry come only from the first entry for that business
                    // object. That first entry's controltype and onsale decide both.
                    if (bizEntityNumbers.add(entry.attributeValue("entitynumber"))) {
                        Object[] entityTableParam = new Object[9];
                        entityTableParam[0] = id; //控制清单主键
                        entityTableParam[1] = entryIds[p++]; //实体主键
                        entityTableParam[2] = entry.attributeValue("appid");// 应用id
                        entityTableParam[3] = entry.attributeValue("appnumber");// 应用标识
                        // fentityid and fentitynum both receive the entity number; no separate
                        // entity id is looked up.
                        entityTableParam[4] = entry.attributeValue("entitynumber");// 业务对象id
                        entityTableParam[5] = entry.attributeValue("entitynumber");// 业务对象标识
                        entityTableParam[6] = licenseModeType; // 授权模式 1-产品模式 2-组织模式
                        entityTableParam[7] = "entity".equals(cloudControlType) ? "1" : "0";
                        // Here onsale uses Boolean.parseBoolean, which ignores letter case, while
                        // the black-list filter below uses an exact lower-case "true" comparison.
                        entityTableParam[8] = Boolean.parseBoolean(entry.attributeValue("onsale")) ? "1" : "0";
                        insertEntityTableParams.add(entityTableParam);

                        if ("entity".equals(cloudControlType)) {
                            // 过滤掉已经全量的业务对象
                            if (!"true".equals(entry.attributeValue("onsale"))) {
                                GrayEntityBLInfo grayEntityInfo = new GrayEntityBLInfo(entry.attributeValue("entitynumber"), licenseModeType, entry.attributeValue("appnumber"));
                                grayEntityInfo.setId(entry.attributeValue("entitynumber"));
                                grayEntityInfos.add(grayEntityInfo);
                            }
                        }
                    }
                }
            }
        }


        // A second new transaction holds every write in order: delete the old schemes, insert the
        // new rows, save black lists, then delete black lists for already-enabled features. Any
        // failure marks the transaction for rollback and rethrows KDException configParseException
        // naming the file.
        try(TXHandle ingore = TX.requiresNew()){
            try {
                log.info("LicenseGrayConfigHelper#parseAndSaveGrayFeatureScheme:insertMainTableParams={},insertMainTableParamsL={},insertCloudTableParams={},insertAppTableParams={},insertEntityTableParams={},grayCloudInfos={},grayAppInfos={},grayEntityInfos={},deleteGrayFeatureParams={}", JSONObject.toJSONString(insertMainTableParams), JSONObject.toJSONString(insertMainTableParamsL), JSONObject.toJSONString(insertCloudTableParams), JSONObject.toJSONString(insertAppTableParams), JSONObject.toJSONString(insertEntityTableParams), JSONObject.toJSONString(grayCloudInfos), JSONObject.toJSONString(grayAppInfos), JSONObject.toJSONString(grayEntityInfos), JSONObject.toJSONString(deleteGrayFeatureParams));
                // Deleting first frees the reused fids, so reinserting the same primary keys
                // cannot collide with the old rows.
                if (deleteGrayFeatureParams.size() > 0) {
                    deleteGrayFeatures(deleteGrayFeatureParams);
                }
                if(insertMainTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertMainTableSql, insertMainTableParams);
                    try{
                        // The localized table is written only when KSQL_USERTABLES lists it. Any
                        // failure in this check or in that insert is logged and not rethrown, and
                        // the main-table insert stays in place.
                        boolean existing = DB.query(DBRoute.basedata, "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LIC_GRAYFEATURESCHEME_L'",
                                new Object[0], resultSet -> resultSet.next());
                        if(existing){
                            DB.executeBatch(DBRoute.basedata, insertMainTableSqlL, insertMainTableParamsL);
                        }
                    }catch (Exception e){
                        // 多语表写入失败时忽略
                        log.error("Failed to write rows of t_lic_grayfeaturescheme_l", e);
                    }
                }

                if (insertCloudTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertCloudSql, insertCloudTableParams);
                }

                if (insertAppTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertAppTableSql, insertAppTableParams);
                }

                if (insertEntityTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertEntityTableSql, insertEntityTableParams);
                }

                if (grayCloudInfos.size() > 0) {
                    // The NoCheck save methods receive the de-duplicated, non-onsale infos
                    // collected above, each built with the resolved mode.
                    GrayBlackListServiceHelper.saveCloudBlackListNoCheck(grayCloudInfos);
                }

                if (grayAppInfos.size() > 0) {
                    GrayBlackListServiceHelper.saveAppBlackListNoCheck(grayAppInfos);
                }

                if (grayEntityInfos.size() > 0) {
                    GrayBlackListServiceHelper.saveEntityBlackListNoCheck(grayEntityInfos);
                }

                // This runs last, after the new black-list entries have been saved, and only for
                // schemes that already existed and had a feature with status '10'.
                if (effectiveFeatureIdParams.size() > 0) {
                    deleteBlackList(effectiveFeatureIdParams);
                }
            }catch (Exception e){
                log.error("灰度特性方案解析失败。",e);
                ingore.markRollback();
                throw new KDException(BosErrorCode.configParseException,new Object[]{String.format(ResManager.loadKDString("文件“%1$s”解析灰度特性方案失败。", "LicenseGrayConfigHelper_1", "bos-license-business", new Object[0]),fileName)});
            }
        }


        // The caches are cleared after the write transaction has closed; a failure here is only
        // logged, so the saved data is kept either way.
        try{
            DataEntityCacheManager licSchemeCache = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_grayfeaturescheme"));
            licSchemeCache.removeByDt();
            GrayFeatureLocalCache.clear();
        }catch (Exception ignore){
            log.warn("clearGrayCache warn.");
        }

    }

    // 删除黑名单
    private static void deleteBlackList (List<Object> ids) {
        // Does nothing for a null or empty list.
        if (CollectionUtils.isNotEmpty(ids)) {
            UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
            updateGrayBlackList.deleteBlackListByFeatureIds(ids);
        }
    }

    // 根据ID删除
    private static void deleteGrayFeatures(List<Object> ids) {
        // The black-list entries for the given ids are removed before the feature rows themselves;
        // the only caller passes a non-empty list.
        UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
        updateGrayBlackList.deleteBlackListByFeatureIds(ids);
        UpdateGrayFeature updateGrayFeature = new UpdateGrayFeature();
        updateGrayFeature.deleteGrayFeatureByIds(ids);
    }

    public static Map<String, Long> getSchemeIdMap() {
        HashMap<String, Long> numAndIdMap = new HashMap<>(16);
        // Reads every stored scheme as number to fid; if the table holds a number twice, the row
        // read last wins.
        DB.query(DBRoute.basedata, "select fid,fnumber from t_lic_grayfeaturescheme", rs -> {
            while (rs.next()) {
                numAndIdMap.put(rs.getString("fnumber"), rs.getLong("fid"));
            }
            return null;
        });
        return numAndIdMap;
    }

    private static Map<String, Long> getEnabledFeatureIdMap() {
        // Selects schemes that have at least one t_lic_grayfeature row with fstatus '10'. The date
        // columns are read, but the filter uses fstatus alone.
        return DB.query(DBRoute.basedata, "select a.fbegindate,a.fenddate,a.fstatus,b.fnumber,b.fid from t_lic_grayfeature a inner join t_lic_grayfeaturescheme b on a.fschemeid = b.fid where a.fstatus = '10';", rs -> {
            Map<String, Long> res = new HashMap<>(16);
            while (rs.next()) {
                res.put(rs.getString("fnumber"), rs.getLong("fid"));
            }
            return res;
        });
    }

    /**
     * 应用的license模式
     *
     * @return 1:产品模式;2:组织模式;
     */
    private static int resolveModeType() {
        // Returns 2 when the enablemultiorg public parameter has any non-null value, whatever that
        // value is. A failure loading it is logged and handled as if the parameter were absent.
        Object enablemultiorg = null;
        try {
            enablemultiorg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        } catch (Exception e) {
            log.warn("获取‘启用多组织’参数异常。", e);
        }
        if (enablemultiorg != null) {
            // 存在启用多组织参数 -> 组织模式
            return 2;
        }
        // 按许可的产品id判断，未查到默认产品模式
        return DB.query(DBRoute.base, "select fprodid from t_lic_license;", rs -> {
            // Scans t_lic_license on DBRoute.base and returns 2 as soon as one row's fprodid
            // equals either of the two listed ids. Otherwise it returns 1, including when the
            // table has no rows.
            while (rs.next()) {
                String fprodid = rs.getString("fprodid");
                if ("2D3=SA5XL/93".equals(fprodid) || "2D3=SA5XL/92".equals(fprodid)) {
                    // 查询到指定产品id -> 组织模式
                    return 2;
                }
            }
            return 1;
        });
    }
}
