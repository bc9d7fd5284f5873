/*
 * Validates rows imported into a credit control strategy bill and fills default values on each
 * accepted row. initImportData caches the ids of all ccm_entityconfig records and the enabled
 * ccm_checktype records in tempCache. beforeImportData then resolves the row's entity,
 * assingentity and checktype references through getBaseDataFromCache and runs three checks, each
 * of which can cancel the row with a message. format4ImportAndApi turns each raw field value into
 * a map whose "importprop" key names the field used for matching. afterImportData writes fixed
 * defaults into the model.
 */
package kd.scmc.ccm.formplugin.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.common.enums.EnableStatusEnum;
import kd.scmc.ccm.common.enums.StatusEnum;

/**
 *
 * 信用控制策略导入
 *
 */
public class StrategySettingImportPlugin extends AbstractBillPlugIn {

    /**
     * Shared by the import callbacks of one plugin instance and written only by initImportData: a
     * Set of String ids under "ccm_entityconfig" and a Map from Long primary key to check type
     * under "ccm_checktypes". If an entry is missing, the checks treat every supplied value as
     * unregistered or disabled, so initImportData must run before beforeImportData.
     */
    private Map<String, Object> tempCache = new HashMap<String, Object>();

    public void initImportData(InitImportDataEventArgs e) {
        // All entity configurations are read with no filter. Their ids are stored as Strings, so
        // later checks compare String.valueOf of a primary key; for example, a Long 100 becomes
        // "100".
        DynamicObjectCollection configs = QueryServiceHelper.query("ccm_entityconfig", "id,number", null);
        Set<String> entityKeys = configs.stream().map(config -> config.getString("id")).collect(Collectors.toSet());
        tempCache.put("ccm_entityconfig", entityKeys);
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObject[] checkTypes = BusinessDataServiceHelper.load("ccm_checktype", "name,number,id", enable.toArray());
        Map<Long, DynamicObject> enabledCheckTypes = new HashMap<Long, DynamicObject>(checkTypes.length);
        for (DynamicObject checkType : checkTypes) {
            // The cast expects Long primary keys, and verifyCheckTypeIsEnable relies on the same
            // key type for its containsKey test.
            enabledCheckTypes.put((Long)checkType.getPkValue(), checkType);
        }
        tempCache.put("ccm_checktypes", enabledCheckTypes);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 动态实体(业务单据)
        DynamicObject entity = getBaseDataFromCache(e.getSourceData(), "entity", "ccm_entityconfig", null, null);
        // 动态实体(逾期单据)
        DynamicObject assingentity = getBaseDataFromCache(e.getSourceData(), "assingentity", "ccm_entityconfig", null, null);
        // The three checks run one after another and do not stop after a cancel. When several
        // fail, the message set last is the one kept, and the check type checks still run after an
        // entity failure.
        verifyEntityHasRegister (entity, assingentity, e);
        // 信用控制形式
        DynamicObject checkType = getBaseDataFromCache(e.getSourceData(), "checktype","ccm_checktype", "id,number,name", null);
        verifyCheckTypeIsEnable(checkType, e);
        verifyOtherValuesByCheckType(checkType, e);
    }

    /**
     * 校验实体(业务单据)(逾期单据)是否有注册
     * @param entity entity
     * @param assingentity assingentity
     * @param e BeforeImportDataEventArgs对象
     */
    private void verifyEntityHasRegister(DynamicObject entity, DynamicObject assingentity, BeforeImportDataEventArgs e) {
        Set<String> entityKeys = (Set<String>) tempCache.get("ccm_entityconfig");
        // A row is rejected when "entity" was supplied but did not resolve to a record, or
        // resolved to one whose id is absent from the registered ccm_entityconfig ids. The id is
        // compared as a String via the set's contains check against the String id set. A row with
        // no "entity" passes.
        if (e.getSourceData().get("entity") != null
                && ( entity == null || entity != null
                && (entityKeys == null || !entityKeys.contains(String.valueOf(entity.getPkValue()))))
        ) {
            // The message shows the value of the field that was used for matching. For example,
            // {"number":"X"} gets importprop "number", so the text shows X.
            Map<?, ?> propEntiMap = format4ImportAndApi(e.getSourceData().get("entity"));
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("业务单据【%s】未进行单据注册，请检查【单据注册】。", "StrategySettingImportPlugin_0", "scmc-ccm-formplugin")
                    , propEntiMap.get(propEntiMap.get("importprop"))));
            e.setFireAfterImportData(false);
            // Returning here keeps the overdue bill check below from replacing the message already
            // set for the business bill.
            return;
        }
        if (e.getSourceData().get("assingentity") != null
                && ( assingentity == null || assingentity != null
                && (entityKeys == null || !entityKeys.contains(String.valueOf(assingentity.getPkValue()))))
        ) {
            Map<?, ?> propAssEntiMap = format4ImportAndApi(e.getSourceData().get("assingentity"));
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("逾期单据【%s】未进行单据注册，请检查【单据注册】。", "StrategySettingImportPlugin_5", "scmc-ccm-formplugin")
                    , propAssEntiMap.get(propAssEntiMap.get("importprop"))));
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 校验信用控制形式是否可用
     * @param checkType checkType
     * @param e BeforeImportDataEventArgs对象
     */
    private void verifyCheckTypeIsEnable(DynamicObject checkType, BeforeImportDataEventArgs e) {
        Map<Long, DynamicObject> enabledCheckTypes = (Map<Long, DynamicObject>)tempCache.get("ccm_checktypes");
        // A check type that resolved but is absent from the enabled map is rejected. An unresolved
        // one (null) passes this check and is also skipped by verifyOtherValuesByCheckType.
        if (checkType != null
            && (enabledCheckTypes == null || !enabledCheckTypes.containsKey(checkType.getPkValue()))
        ) {
            Map<?, ?> propMap = format4ImportAndApi(e.getSourceData().get("checktype"));
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("信用控制形式【%s】不可用，请检查【信控形式】。", "StrategySettingImportPlugin_1", "scmc-ccm-formplugin")
                    , propMap.get(propMap.get("importprop"))));
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 根据信用管控形式校验其它字段的值
     * @param checkType checkType
     * @param e BeforeImportDataEventArgs对象
     */
    private void verifyOtherValuesByCheckType(DynamicObject checkType, BeforeImportDataEventArgs e) {
        if (checkType == null) {return ;}
        String check_type_number = checkType.getString("number");
        // propMap is non-null here, because checkType can only resolve from a non-null normalized
        // map.
        Map<?, ?> propMap = format4ImportAndApi(e.getSourceData().get("checktype"));
        // 1. KZFW002、KZFW006  校验 信用占用操作+信用返还操作
        if ("KZFW002".equals(check_type_number)
                || "KZFW006".equals(check_type_number)) {
            // Only null is tested, so any supplied value in either operation field cancels a
            // KZFW002 or KZFW006 row.
            if ((e.getSourceData().get("reduceops") != null)
                    || (e.getSourceData().get("increaseops") != null)
            ) {
                e.setCancel(true);
                e.setCancelMessage(String.format(
                        ResManager.loadKDString("信用控制形式:【%s】不允许配置【信用占用操作】及【信用返还操作】。", "StrategySettingImportPlugin_2", "scmc-ccm-formplugin")
                        , propMap.get(propMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }
            // 1.2 校验检查策略分录字段
            Map<?, ?> checkEntry = format4ImportAndApi(e.getSourceData().get("checkentry"));
            if (checkEntry != null) {
                // A JSON array or ArrayList arrives here wrapped by format4ImportAndApi under
                // "sourceData". Each entry is then read as a Map.
                List<Map> checkEntrys = (List<Map>) checkEntry.get("sourceData");
                for (Map entry : checkEntrys) {
                    if ((entry.get("checkformula") != null)
                            || (entry.get("newcheckformula") != null)) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(
                                ResManager.loadKDString("信用控制形式:【%s】不允许配置【检查策略.取值公式】及【检查策略.公式(后台)】。", "StrategySettingImportPlugin_3", "scmc-ccm-formplugin")
                                , propMap.get(propMap.get("importprop"))));
                        e.setFireAfterImportData(false);
                        // The first entry that has either formula ends the loop. The isCancel test
                        // below then returns.
                        break;
                    }
                }
                if (e.isCancel()) {
                    return;
                }
            }

        } else {
            // 2. 其它形式  校验 逾期条件、过滤条件(后台)、计算日期
            if ((e.getSourceData().get("datafilter") != null)
                    || (e.getSourceData().get("newdatafilter") != null)
                    || (e.getSourceData().get("calculatedate") != null)
            ) {
                e.setCancel(true);
                e.setCancelMessage(String.format(
                        ResManager.loadKDString("信用控制形式:【%s】不允许配置【逾期条件】、【过滤条件(后台)】及【计算日期】。", "StrategySettingImportPlugin_4", "scmc-ccm-formplugin")
                        , propMap.get(propMap.get("importprop"))));
                e.setFireAfterImportData(false);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        // These values overwrite whatever the import supplied for enable, status, both plugin
        // types and issys.
        setImportDefaultValues(model);
    }

    /**
     * 设置导入数据的默认值
     * @param model  iDataModel
     */
    private void setImportDefaultValues(IDataModel model) {
        model.setValue("enable", EnableStatusEnum.ENABLE.getValue());
        model.setValue("status", StatusEnum.SAVE.getValue());
        model.setValue("plugintype", "java");
        model.setValue("recalculateplugintype", "java");
        // When only the business bill is given, the overdue bill is copied from it. For example, a
        // row with entity A and no assingentity ends with both fields set to A.
        if (!ObjectUtils.isEmpty(model.getValue("entity"))
            && ObjectUtils.isEmpty(model.getValue("assingentity"))) {
            model.setValue("assingentity", model.getValue("entity"));
        }
        model.setValue("issys", Boolean.FALSE);
    }

    /**
     * Resolves one reference field of a row to a record. The raw value is normalized first, then
     * looked up in tempCache under propName_value, and otherwise loaded with one equality filter
     * on the matching field. Returns null when sourceData is null or when the value is not a map,
     * JSON object, JSON array or ArrayList.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            // tempCache is only filled with "ccm_entityconfig" and "ccm_checktypes" in this
            // class, so a key like "entity_<value>" finds nothing and the lookup falls through to
            // the query below.
            DynamicObject value = (DynamicObject)tempCache.get(propName + "_" + propMap.get(importProp));
            // Looked up by id as by number or name; a bill's id is the number of its ccm_entityconfig.
            if (value == null) {
                // Callers that pass no select list get only the id field loaded.
                select = select == null ? "id" : select;
                String matchProp = "id".equals(importProp) && "ccm_entityconfig".equals(propEntityName) ? "number" : importProp;
                // Caller-supplied filters replace the match filter entirely; every call in this
                // class passes null. For example, {"number":"KZFW002"} on ccm_checktype gives the
                // filter number = "KZFW002".
                qFilters = qFilters == null ? new QFilter[]{new QFilter(matchProp, "=", propMap.get(importProp))} : qFilters;
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }

    /**
     * Normalizes a raw import value into a map. Map inputs are changed in place by adding
     * "importprop". JSON arrays and ArrayLists are wrapped as {"sourceData": list}. Any other
     * input, including null, yields null.
     */
    public Map<Object, Object> format4ImportAndApi(Object sourceData) {
        // A fastjson JSONObject also implements Map, so this branch must come before the Map
        // branch. It returns a fresh map that gets its "importprop" key as a Map does, so the
        // caller's JSONObject is not modified.
        if (sourceData instanceof JSONObject) {
            return format4ImportAndApi(SerializationUtils.fromJsonString(sourceData.toString(),Map.class));
        } else if (sourceData instanceof Map) {
            Map<String, String> propMap = (Map<String, String>)sourceData;
            // The order of these tests sets the priority: id wins over number, and number over
            // name. For example, {"number":"N","name":"M"} gets importprop "number". A map with
            // none of the three gets no importprop.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map<Object, Object>)sourceData;
        } else if (sourceData instanceof JSONArray) {
            // Items are copied into a new list, so the returned wrapper does not share the JSON
            // array itself.
            List list = new ArrayList(((JSONArray)sourceData).size());
            Map<Object, Object> propMap = new HashMap<Object, Object>(((JSONArray)sourceData).size());
            JSONArray jsonArray = (JSONArray) sourceData;
            for (int i = 0 ; i < jsonArray.size(); i++) {
                Object item = jsonArray.toArray()[i];
                list.add(item);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            // Unlike the JSON array branch, the ArrayList is placed in the wrapper as it is,
            // without copying.
            Map<Object, Object> propMap = new HashMap<Object, Object>(((ArrayList<?>) sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        return null;
    }
}
