/*
 * Holds a license JSON array string and, optionally, sets of known group and module numbers, and
 * runs separate checks against them. checkGroupandModule gathers each product's sub-module codes
 * and reports those not known locally. checkXCSPLicense matches configured database types against
 * the tenant's data centers, then validates the dates of the XCSP module. checkCtrlList verifies
 * that control-list files for qualifying product versions can be loaded through a remote service.
 * Most checks return null, empty or "" when license data is blank. The two sets are filled lazily
 * by checkGroupandModule and kept in the fields for later calls.
 */
package kd.bos.license.health;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.config.AESUtil;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.log4j.Logger;

/**
 * 检测license参数的正确性
 *
 */
public class LicenseHealth {

    private static final Logger logger = Logger.getLogger(LicenseHealth.class);

    /**
     * 分组编码
     */
    private Set<String> allGroupNums = new HashSet<>(16);

    /**
     * 组件代码
     */
    private Set<String> allModuleNums = new HashSet<>(16);

    /**
     * 许可数据
     */
    private String licenseData;

    /**
     * 用于检测是否部署的jar包
     */
    private static final String[] requiredJars = {"bd-assistant-common-1.0.jar", "bd-master-common-1.0.jar", "biz-license-1.0.jar"};

    public LicenseHealth() {
    }

    /**
     * Null sets become empty sets, so checkGroupandModule later loads them itself. A null or blank
     * licenseData makes every license-based check return early.
     */
    public LicenseHealth(Set<String> allGroupNums, Set<String> allModuleNums, String licenseData) {
        this.allGroupNums = (null == allGroupNums) ? new HashSet<>(16) : allGroupNums;
        this.allModuleNums = (null == allModuleNums) ? new HashSet<>(16) : allModuleNums;
        this.licenseData = licenseData;
    }

    public Set<String> getAllGroupNums() {
        return allGroupNums;
    }

    public void setAllGroupNums(Set<String> allGroupNums) {
        this.allGroupNums = allGroupNums;
    }

    public Set<String> getAllModuleNums() {
        return allModuleNums;
    }

    public void setAllModuleNums(Set<String> allModuleNums) {
        this.allModuleNums = allModuleNums;
    }

    public String getLicenseData() {
        return licenseData;
    }

    public void setLicenseData(String licenseData) {
        this.licenseData = licenseData;
    }

    /**
     * 检测组件、组与license清单对应数据使用情况
     *
     * @return 返回数据格式key-value：
     * key：softwareName (产品名称)
     * value：map：
     * key：moduleName（组件名、组件组名）
     * value：未在组件列表中的子组件编码（simpleCode）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Set<String>>> checkGroupandModule() {
        // The shared immutable empty map is returned, so callers must not add to it.
        if (StringUtils.isBlank(licenseData)) {
            return Collections.EMPTY_MAP;
        }
        // Result shape: softwareName, then moduleName, then the set of simpleCode values. Products
        // with the same softwareName merge into one inner map.
        Map<String, Map<String, Set<String>>> ret = new HashMap<>(16);
        try {
            // 获取license清单数据
            JSONArray array = JSON.parseArray(licenseData);
            // 产品
            for (Iterator<Object> iterator = array.iterator(); iterator.hasNext(); ) {
                // Each array element must be an object with a content object. A cast failure or a
                // missing key throws, and the catch below rewraps it.
                JSONObject obj = (JSONObject) iterator.next();
                JSONObject content = obj.getJSONObject("content");
                // 组件
                Map<String, Set<String>> moduleMap = ret.computeIfAbsent(content.getString("softwareName"), name -> new HashMap<>(16));
                for (Iterator<Object> iterator1 = content.getJSONArray("moduleDetails").iterator(); iterator1.hasNext(); ) {
                    JSONObject moudleobj = (JSONObject) iterator1.next();
                    String moduleName = moudleobj.getString("moduleName");
                    // Modules with an empty name are skipped whole, so their sub-modules are never
                    // collected.
                    if (StringUtils.isEmpty(moduleName)) {
                        continue;
                    }
                    // 组件组
                    Set<String> subModules = moduleMap.computeIfAbsent(moduleName, name -> new HashSet<>(16));
                    // 收集子组件编码
                    for (Iterator iterator2 = moudleobj.getJSONArray("subModules").iterator(); iterator2.hasNext(); ) {
                        JSONObject submoudle = (JSONObject) iterator2.next();
                        subModules.add(submoudle.getString("simpleCode"));
                    }
                }
            }
            // 组集合
            if (CollectionUtils.isEmpty(allGroupNums)) {
                // Only when no group numbers were supplied: the local group cache is cleared right
                // before the full list is reloaded.
                LicenseGroupLocalCache.clear();
                Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
                if (!CollectionUtils.isEmpty(allGroupIdAndNumber)) {
                    // The group numbers are the values of the id-to-number map. Storing them in
                    // the field lets later calls skip the reload.
                    allGroupNums = new HashSet<>(allGroupIdAndNumber.values());
                }
            }
            // 组件集合
            if (CollectionUtils.isEmpty(allModuleNums)) {
                LicenseModuleLocalCache.clear();
                Map<String, String> allLicenseModuleName = LicenseModuleUtil.getAllLicenseModuleName();
                if (!CollectionUtils.isEmpty(allLicenseModuleName)) {
                    // The module codes are the keys of the returned map. keySet is a view backed
                    // by that map, not a copy.
                    allModuleNums = allLicenseModuleName.keySet();
                }
            }
            // 已经找到分组的产品
            Set<String> justFound = new HashSet<>(16);
            // Pruning pass over ret. Known module codes are removed from each sub-module set. The
            // first module whose name is a known group marks the product found and stops its scan,
            // and the product is then removed. Example: product P with module A holding {x, y},
            // allModuleNums {x} and no known groups leaves P → A → {y}. If A were a known group, P
            // would be dropped.
            for (Iterator<Map.Entry<String, Map<String, Set<String>>>> iterator = ret.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map<String, Set<String>>> productModules = iterator.next();

                String productCode = productModules.getKey();
                Map<String, Set<String>> groupIdSubModules = productModules.getValue();
                for (Iterator<Map.Entry<String, Set<String>>> iterator2 = groupIdSubModules.entrySet().iterator(); iterator2.hasNext(); ) {
                    Map.Entry<String, Set<String>> groupIdSubModule = iterator2.next();
                    Set<String> subModules = groupIdSubModule.getValue();
                    // 移除已存在的组件
                    subModules.removeAll(allModuleNums);
                    // 检测组件组是否存在组列表中
                    boolean groupExist = allGroupNums.contains(groupIdSubModule.getKey());
                    if (groupExist) {
                        // 首次记录该产品时直接退出循环
                        if (justFound.add(productCode)) {
                            break;
                        }
                    }
                    // 子组件为空并且当前组存在，则移除该键
                    if (subModules.isEmpty() && groupExist) {
                        iterator2.remove();
                    }
                }
                // 删除已经找到某个组的该产品
                // 或者组件已全部移除的产品
                if (groupIdSubModules.isEmpty() || justFound.contains(productCode)) {
                    // Also drops products whose module map is empty, for instance when every
                    // module had a blank name.
                    iterator.remove();
                }
            }

            return ret;
        } catch (Exception e) {
            // Any parse, cast or lookup failure surfaces as KDException carrying only the original
            // message text.
            throw new KDException("checkGroupandModule error. msg: " + e.getMessage());
        }
    }

    /**
     * 检测信创数据库的和xcsp组件的情况
     *
     * @return 提示信息，无需提示时返回null
     */
    public String checkXCSPLicense() {
        if (StringUtils.isBlank(licenseData)) { // 许可数据为空时无需检测
            return null;
        }
        // No check in an OEM environment.
        if (DevVerifyServiceHelper.isOEMEnv()) {
            return null;
        }

        // 1.检测当前系统的信创数据库
        Map<String, String> dbMap = LicenseConfigUtil.getLatestLicenseConfig();
        if (dbMap == null || dbMap.size() < 2) {
            dbMap = LicenseConfigUtil.getCurrLicenseConfig();
        }
        Set<String> elecDbSet = new HashSet<>(32);
        // Keeps only entries whose value and key both start with fixed prefixes. The database type
        // is the key after its 12-character prefix, lowercased to compare with DBType.name().
        for (Iterator iterator = dbMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            if (entry.getValue() == null || !entry.getValue().startsWith("2314657831325859840_SYS")
                    || entry.getKey() == null || !entry.getKey().startsWith("18XSXYEL8//U")) {
                continue;
            }
            elecDbSet.add(entry.getKey().substring(12).toLowerCase());
        }
        // No qualifying database type is configured, so there is nothing to check.
        if (elecDbSet.isEmpty()) {
            return null;
        }
        logger.info("当前信创数据库类型有：" + elecDbSet);
        // 在所有数据中心中，只要有一个使用到该数据库就需要校验云清单数据
        boolean use = false;
        String tenantId = RequestContext.get().getTenantId();
        List<Account> listAccounts = AccountUtils.getAllAccounts(tenantId);
        if (listAccounts == null) {
            return null;
        }
        for (Account account : listAccounts) {
            // 判断所有账套的数据库类型
            Set<DBType> accountDBTypes = AccountUtils.getAccountDBTypes(tenantId, account.getAccountId());
            // Accounts without database type information cannot match and are skipped.
            if (accountDBTypes == null) {
                // 账套没数据库类型，跳过
                continue;
            }
            logger.info(String.format("数据中心%s包含的数据库类型有：%s", account.getAccountId(), accountDBTypes));
            for (DBType dBType : accountDBTypes) {
                if (elecDbSet.contains(dBType.name().toLowerCase())) {
                    use = true;
                    break;
                }
            }
            if (use) {
                break;
            }
        }
        if (!use) {
            return null;
        }

        // 2.检测许可中信创适配器(XCSP)分组的日期
        JSONArray listObj = JSON.parseArray(licenseData);
        // Today is taken in the system time zone, so it compares consistently with license dates
        // converted to the same zone.
        ZoneId zoneId = TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId();
        LocalDate now = LocalDate.now(zoneId);
        // 匹配的产品版本是否均低于8.0
        boolean checkRequires = true;
        // 是否找到有效的信创适配器许可分组
        boolean xcspValid = false;
        for (Iterator iterator = listObj.iterator(); iterator.hasNext(); ) {
            JSONObject licenseMedata = (JSONObject) iterator.next();
            JSONObject content = licenseMedata.getJSONObject("content");
            if (content == null) {
                continue;
            }
            // One public-type product ends the whole check with null, even after other products
            // were examined.
            if (LicenseUtil.isPubType(content)) {
                // 公版不检测
                return null;
            }
            Float productVersion = content.getFloat("productVersion");
            String productTag = content.getString("productTag");
            String softwareName = content.getString("softwareName");
            // 仅检测指定的产品标识或产品名称
            if ("PN-05-2021-0001".equals(productTag) || "PN-05-2022-1160".equals(productTag)
                    || "PN-01-2024-9060".equals(productTag)
                    || "kingdee eas nextcloud V1.0".equals(softwareName)) {
                checkRequires = checkRequires && productVersion < 8.0F;
                if (productVersion < 8.0F) {
                    continue;
                }
            } else {
                continue;
            }

            LocalDate createDate = content.getDate("createDate").toInstant().atZone(zoneId).toLocalDate();
            // The product's expiry date. The XCSP module's end date must not fall before it.
            LocalDate expireDate = content.getDate("expireDate").toInstant().atZone(zoneId).toLocalDate();
            // 获取产品下所有组件的XCSP信息
            JSONArray moudleObjs = content.getJSONArray("moduleDetails");
            for (Iterator iterator1 = moudleObjs.iterator(); iterator1.hasNext(); ) {
                JSONObject licenseModel = (JSONObject) iterator1.next();
                // Only the module named XCSP is date-checked. If none is found in an 8.0+ product,
                // xcspValid stays false.
                if (!"XCSP".equals(licenseModel.getString("moduleName"))) {
                    continue;
                }
                // 计算信创适配器许可分组的开始和结束日期
                LocalDate beginDate = null;
                LocalDate endDate = null;
                Object object = licenseModel.get("rentRange");
                // Without a usable rentRange list, the module's own beginDate and endDate are
                // used. Otherwise the span runs from the earliest begin to the latest end across
                // the ranges. Example: ranges covering days 10–40 and 35–90 give begin day 10 and
                // end day 90.
                if (object == null || StringUtils.isBlank(object.toString()) || JSONObject.parseObject(object.toString(), List.class).isEmpty()) {
                    beginDate = licenseModel.getDate("beginDate").toInstant().atZone(zoneId).toLocalDate();
                    endDate = licenseModel.getDate("endDate").toInstant().atZone(zoneId).toLocalDate();
                } else {
                    List<Map> rentRangeList = JSONObject.parseObject(object.toString(), List.class);
                    for (Map rentRange : rentRangeList) {
                        Object beginObj = rentRange.get("beginDate");
                        Object endObj = rentRange.get("endDate");
                        LocalDate startRent = LicenseUpdateService.parseObject2EndDate(beginObj).toInstant().atZone(zoneId).toLocalDate();
                        if (beginDate == null || (startRent != null && startRent.isBefore(beginDate))) {
                            beginDate = startRent;
                        }
                        LocalDate endRent = LicenseUpdateService.parseObject2EndDate(endObj).toInstant().atZone(zoneId).toLocalDate();
                        if (endDate == null || (endRent != null && endRent.isAfter(endDate))) {
                            endDate = endRent;
                        }
                    }
                }
                // A missing date falls back to today. A missing begin then never counts as
                // starting late.
                beginDate = beginDate != null ? beginDate : now;
                endDate = endDate != null ? endDate : now;
                // 信创适配器开始日期 > 当前日期+30天
                boolean flag1 = beginDate.isAfter(now.plusDays(30));
                // 信创适配器结束日期 < 许可过期时间
                boolean flag2 = endDate.isBefore(expireDate);
                // Messages are tried in priority order: both problems, then late start only, then
                // early end only, then an already expired module.
                if (flag1 && flag2) {
                    // The earliest acceptable update date shown is the XCSP begin date minus 30
                    // days, which is the same threshold as flag1.
                    return ResManager.loadKDString("更新许可日期需大于或等于%1$s（“信创适配器”许可分组开始日期-30天），“信创适配器”许可分组结束日期需大于或等于%2$s（许可的租赁结束时间）。",
                            "LicenseHealth_5", "bos-license-business", beginDate.minusDays(30).toString(), expireDate.toString());
                }
                if (flag1) {
                    return ResManager.loadKDString("更新许可日期需大于或等于%s（“信创适配器”许可分组开始日期-30天）。", "LicenseHealth_4",
                            "bos-license-business", beginDate.minusDays(30).toString());
                }
                if (flag2) {
                    return ResManager.loadKDString("“信创适配器”许可分组结束日期需大于或等于%s（许可的租赁结束时间）。", "LicenseHealth_3",
                            "bos-license-business", expireDate.toString());
                }
                // 3、信创适配器结束日期 < 当前日期
                if (endDate.isBefore(now)) {
                    return ResManager.loadKDString("当前系统使用了信创组件（数据库、中间件或操作系统），请购买信创适配器许可分组。",
                            "LicenseHealth_2", "bos-license-business");
                }
                // 信创适配器许可分组有效
                xcspValid = true;
                break;
            }
            if (xcspValid) {
                break;
            }
        }
        // 产品版本均低于8.0，或已有有效的信创适配器许可分组
        if (checkRequires || xcspValid) {
            return null;
        }
        // 存在8.0及以上版本的产品但没有有效的信创适配器许可分组，提示需要购买信创分组
        return ResManager.loadKDString("当前系统使用了信创组件（数据库、中间件或操作系统），请购买信创适配器许可分组。", "LicenseHealth_2",
                "bos-license-business");
    }

    public Map<String, Boolean> checkIsLatest() {
        Map<String, Boolean> map = new HashMap<>(16);
        if (StringUtils.isBlank(licenseData)) { // 许可数据为空时无需检测
            return map;
        }
        JSONArray listObj = JSON.parseArray(licenseData);
        for (Iterator iterator = listObj.iterator(); iterator.hasNext(); ) {
            JSONObject licenseMedata = (JSONObject) iterator.next();
            JSONObject content = licenseMedata.getJSONObject("content");
            if (content == null) {
                continue;
            }
            // Keyed by userName, so a later entry with the same user overwrites an earlier one. A
            // missing isLatest is stored as null.
            map.put(content.getString("userName"), content.getBoolean("isLatest"));
        }

        return map;
    }

    /**
     * 检测控制清单的正确性
     *
     * @param containsCosmic 为false时跳过第一个控制清单文件
     */
    public String checkCtrlList(boolean containsCosmic) {
        if (StringUtils.isBlank(licenseData)) { // 许可数据为空时无需检测
            return null;
        }
        if (DevVerifyServiceHelper.isOEMEnv()) {
            return null;
        }
        JSONArray listObj = JSON.parseArray(licenseData);
        //版本号
        String productVersion = null;
        // The version comes from the first product matching the tag or name list. Later matching
        // products are not looked at.
        for (Iterator iterator = listObj.iterator(); iterator.hasNext(); ) {
            JSONObject licenseMedata = (JSONObject) iterator.next();
            JSONObject content = licenseMedata.getJSONObject("content");
            if (content == null) {
                continue;
            }
            // As in checkXCSPLicense, one public-type product suppresses the check.
            if (LicenseUtil.isPubType(content)) { // 公版不检测
                return null;
            }
            // 仅检测指定的产品标识或产品名称
            String productTag = content.getString("productTag");
            String softwareName = content.getString("softwareName");
            if ("PN-05-2021-0001".equals(productTag) || "PN-05-2022-1160".equals(productTag)
                    || "PN-01-2024-9060".equals(productTag)
                    || "kingdee eas nextcloud V1.0".equals(softwareName)
                    || "1I6COPY94UBO".equals(productTag)
                    || "1I6CUBKTC4GY".equals(productTag)
                    || "1I6CUBKTC4GZ".equals(productTag)) {
                productVersion = content.getString("productVersion");
                break;
            }
        }
        // Same gate as in checkLicenseConfigFiles: no version found, or
        // LicenseUtil.compareVersion("8.0", version) holding, means no message.
        if (StringUtils.isEmpty(productVersion) || LicenseUtil.compareVersion("8.0", productVersion)) {
            return null;
        }
        // 校验指定的jar包是否存在（任一存在即可）
        boolean jarInfo = false;
        // One of the listed jars being present is enough to go ahead. If none is found, no message
        // is shown at all.
        for (String jar : requiredJars) {
            jarInfo = LicenseUtil.getJarInfo(jar);
            if (jarInfo) {
                break;
            }
        }
        if (!jarInfo) {
            // 如果jar包不存在，则不提示
            return null;
        }
        // Status codes: 0 means nothing to report, 1 means some files failed to load, 2 means all
        // files failed. Any other value also yields null.
        int check = checkLicenseConfigFiles(productVersion, containsCosmic);
        if (check == 0) {
            // 可以正常调用,不进行处理
            return null;
        } else if (check == 1) {
            // 部分控制清单文件读取失败,需告知客户
            return ResManager.loadKDString("检测到系统的预置信息不全，请联系产品厂商以获取解决方案。", "LicenseHealth_7",
                    "bos-license-business");
        } else if (check == 2) {
            // 控制清单文件全部读取失败,提示升级版本
            return ResManager.loadKDString("检测到星瀚不是最新版本，请联系运维人员升级星瀚版本。", "LicenseHealth_6", "bos-license-business");
        }
        return null;
    }

    /**
     * 检测许可控制清单文件的读取情况
     *
     * @return 0：全部读取成功或无需检测；1：部分读取失败；2：全部读取失败
     */
    private static int checkLicenseConfigFiles(String version, boolean containsCosmic) {

        if (StringUtils.isEmpty(version) || LicenseUtil.compareVersion("8.0", version)) {
            return 0;
        }
        // The file list for a version comes from a static map keyed by the exact version string.
        List<String> configFileName = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get(version);
        // 8.0版本只检测前26个文件
        Map<String, Integer> fileNameInfo = Collections.singletonMap("8.0", 26);
        if (fileNameInfo.containsKey(version)) {
            configFileName = configFileName.subList(0, fileNameInfo.get(version));
        }
        // A version with no list in the map counts as success.
        if (configFileName == null) {
            //没有找到当前平台版本
            return 0;
        }
        // containsCosmic为false时跳过第一个文件
        if (!containsCosmic && configFileName.size() > 1) {
            configFileName = configFileName.subList(1, configFileName.size());
        }
        // isLoadSuccess stays true only if every file loads, and isLoadFailure only if every file
        // fails. Example: results true, false, true leave both false, giving 1. All false gives 2.
        // An empty list leaves both true and gives 0, because success is tested first.
        boolean isLoadSuccess = true;
        boolean isLoadFailure = true;
        for (String s : configFileName) {
            boolean temp = hasLicenseConfig(s);
            if (!temp) {
                logger.warn("读取许可控制清单文件失败，文件名为:" + s);
            }
            isLoadSuccess = isLoadSuccess && temp;
            isLoadFailure = isLoadFailure && !temp;
        }

        if (!isLoadSuccess && !isLoadFailure) {
            // 部分成功部分失败
            return 1;
        } else if (isLoadSuccess) {
            // 全部成功
            return 0;
        } else {
            // 全部失败
            return 2;
        }
    }

    /**
     * 判断能否读取到指定的许可控制清单文件
     *
     * @return boolean
     */
    @SuppressWarnings("rawtypes")
    private static boolean hasLicenseConfig(String fileName) {
        try {
            // Asks the basedata ILicenseService for the file's content. The content counts as
            // readable only if converting its string form yields at least one byte.
            Object licenseData = DispatchServiceHelper.invokeBOSService("basedata", "ILicenseService", "getLicenseConfig", new Object[]{fileName});
            return LicenseConfigHelper.EncryStringToByte(licenseData.toString()).length > 0;
        } catch (Exception e) {
            // Any failure counts as unreadable, including a null result, which fails on toString.
            return false;
        }
    }

    public String checkJDKAES256() {

        // Round-trips a fixed string through AESUtil. A blank ciphertext is read as missing
        // AES-256 support in the JDK, and a mismatch after decryption as a decryption failure.
        String str = "LICENSE_DATA";
        String enStr = AESUtil.encrypt(str);
        if (StringUtils.isBlank(enStr)) {
            String msg = ResManager.loadKDString("JDK不满足AES-256加密需求，请联系现场实施团队或者产品厂商获取解决方案。",
                    "LicenseHealth_0", "bos-license-business");
            logger.error(msg);
            return msg;
        }
        String deStr = AESUtil.decrypt(enStr);
        if (!str.equals(deStr)) {
            String msg = ResManager.loadKDString("解密失败，请联系现场实施团队或者产品厂商获取解决方案。", "LicenseHealth_1",
                    "bos-license-business");
            logger.error(msg);
            return msg;
        }

        // Success is reported as an empty string, not null as in the other checks.
        return "";
    }

    /**
     * 检测证书
     *
     * @return 始终返回空字符串
     */
    @Deprecated
    public String checkWorkKey() {
        // Deprecated, and never inspects anything.
        return "";
    }

    @Deprecated
    private String generateSignatureWithRetry(String cloudLicense, String cloudKey, Map<String, String> signParams, int retryCount, String errorMessage) {
        // 超过重试次数或参数不全时返回上次的错误信息
        if (retryCount >= 3 || StringUtils.isBlank(cloudKey) || StringUtils.isBlank(cloudLicense) || CollectionUtils.isEmpty(signParams)) {
            return errorMessage;
        }
        try {
            try {
                JSONObject signatureDataForPermission = PermissionServiceHelper.generateSignature(signParams, cloudLicense, cloudKey);
                // A result without success true ends the attempt quietly with "". A missing data
                // key throws into the inner catch, which triggers a retry.
                if (!Boolean.TRUE.equals(signatureDataForPermission.getBoolean("success"))) {
                    return "";
                }
                if (!signatureDataForPermission.containsKey("data")) {
                    KDBizException e = new KDBizException("no generateSignature data.");
                    logger.error(String.format("数据中心【%s】许可签名数据DATA不存在...", cloudKey), e);
                    throw e;
                }
                return "";
            } catch (Exception e) {
                // Each failure asks the service to reset the license key for cloudKey, then
                // recurses with the count raised by one. Starting from 0, that gives at most three
                // resets.
                LicenseMCApiUtil.notifyMCResetLicenceKey(cloudKey);
                retryCount++;
                generateSignatureWithRetry(cloudLicense, cloudKey, signParams, retryCount, e.getMessage());
                return "";
            }
        } catch (Exception e) {
            // Reached only if something inside the inner catch throws, for instance the reset
            // notification. Its message is returned.
            return e.getMessage();
        }
    }

}
