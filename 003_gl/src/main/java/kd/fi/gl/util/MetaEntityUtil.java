/*
 * Reads the gl_voucher entity metadata and sorts its properties into header field names, header
 * basedata field names and entry field descriptors taken from the "entries" entry. From that
 * result it derives the header and entry fields that are not on the standard lists, so that
 * callers can query them. getGlVoucherField does the metadata walk, and the two expand methods
 * call it and filter its lists against VoucherStandardField. Each name of a basedata field is
 * turned into its "name.number" path, and every other name is kept as it is.
 */
package kd.fi.gl.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.constant.VoucherStandardField;

/**
 * 凭证实体及其字段工具类
 */
public class MetaEntityUtil {
    /**
     * 获取凭证单头字段及分录字段的信息如: 字段名,字段别名,字段类型,是否基础资料
     */
    public static GlVoucherField getGlVoucherField() {
        // The lambda runs only when nothing is cached under this key in the thread cache;
        // otherwise the earlier GlVoucherField is returned without walking the metadata again.
        return ThreadCache.get("gl_voucher_fiel_infos", ()->{
            // 业务实体凭证的类型
            MainEntityType voucherMainEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
            GlVoucherField glVoucherField = new GlVoucherField();
            DataEntityPropertyCollection propertyCollection = voucherMainEntityType.getProperties();
            for (IDataEntityProperty prop : propertyCollection){
                // 非分录属性: 跳过别名为空的字段和以_id结尾的基础资料引用字段
                if (!(prop instanceof EntryProp) && !prop.getAlias().isEmpty() && !prop.getName().endsWith("_id")){
                    // A property that passes the alias test but has a blank name is dropped rather
                    // than added as an empty header field.
                    if (StringUtils.isNotBlank(prop.getName())){
                        //非分录类型属性,加到单头字段
                        glVoucherField.getAllHeadFields().add(prop.getName());
                        if(prop instanceof BasedataProp){
                            //如果是基础资料,加到基础资料集合
                            glVoucherField.getAllHeadBaseDateFields().add(prop.getName());
                        }
                    }
                }else if("entries".equals(prop.getName())){
                    // Only the entry named "entries" is expanded; any other entry property is
                    // skipped entirely.
                    EntryProp entryProp = (EntryProp)prop;
                    //分录动态类型属性收集
                    DataEntityPropertyCollection entryPropertyCollection =
                            entryProp.getDynamicCollectionItemPropertyType().getProperties();
                    for (IDataEntityProperty entryprop : entryPropertyCollection){
                        // 跳过别名为空的字段和以_id结尾的基础资料引用字段
                        if (!entryprop.getAlias().isEmpty() && ! entryprop.getName().endsWith("_id")){
                            EntryFieldInfo entryFieldInfo = new EntryFieldInfo();
                            entryFieldInfo.setName(entryprop.getName());
                            // The full name carries the entry prefix, so an entry field "account"
                            // becomes "entries.account".
                            entryFieldInfo.setFullName("entries."+entryprop.getName());
                            entryFieldInfo.setAlias(entryprop.getAlias());
                            if (entryprop instanceof BasedataProp){
                                entryFieldInfo.setBaseData(true);
                                // Basedata entry fields are typed as LongType whatever their
                                // property type, while the other fields map their property type
                                // through DataSetDataType.
                                entryFieldInfo.setDataType(DataType.LongType);
                            }else {
                                entryFieldInfo.setDataType(DataSetDataType.getDataType(entryprop.getPropertyType()));
                            }
                            glVoucherField.getAllEntryFieldInfos().add(entryFieldInfo);
                        }
                    }
                }
            }
            return glVoucherField;
        });
    }

    /**
     * 获取全头展开字段，包括扩展字段
     */
    public static Set<String> getAllHeadExpandFields() {
        Set<String> allHeadExpandFields = new HashSet<>();
        GlVoucherField glVoucherField = getGlVoucherField();
        List<String> allHeadFields = glVoucherField.getAllHeadFields();
        List<String> allHeadBaseDateFields = glVoucherField.getAllHeadBaseDateFields();
        for (String headField : allHeadFields){
            // A header field is kept only when it is on neither of the two standard lists. For
            // example, an extra basedata field "project" comes out as "project.number", and a
            // plain text field comes out under its bare name.
            if (!VoucherStandardField.ALL_HEAD_PROPS.contains(headField) && !VoucherStandardField.NOREL_HEAD_PROPS.contains(headField)){
                if (allHeadBaseDateFields.contains(headField)){
                    allHeadExpandFields.add(headField+".number");
                }else {
                    allHeadExpandFields.add(headField);
                }

            }
        }
        return allHeadExpandFields;
    }

    /**
     * 获取全分录展开字段, 包括扩展字段
     */
    public static Set<String> getAllEntryExpandFields() {
        Set<String> allEntryExpandFields = new HashSet<>();
        GlVoucherField glVoucherField = getGlVoucherField();
        List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
        for (EntryFieldInfo fieldInfo : allEntryFieldInfos){
            // Entry fields are matched against the standard list by short name, such as "account",
            // not by the "entries." full name. The result is a HashSet, so the order of the entry
            // metadata is lost.
            if (!VoucherStandardField.ALL_ENTRY_PROPS.contains(fieldInfo.getName())){
                if (fieldInfo.isBaseData()){
                    allEntryExpandFields.add(fieldInfo.getName()+".number");
                }else {
                    allEntryExpandFields.add(fieldInfo.getName());
                }
            }
        }
        return allEntryExpandFields;
    }

}
