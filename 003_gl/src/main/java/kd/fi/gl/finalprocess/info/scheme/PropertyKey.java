/*
 * Names one field by up to three parts (entity, entry, field). It turns them into the strings the
 * data layer uses: the bare key for row reads, the key_id and key.number forms, and an
 * entry-qualified path for select lists and QFilter conditions. Parts that are not given are
 * stored as empty strings. Equality and hashing cover all three parts, so keys that differ only in
 * entity or entry are separate map keys. PropType sorts a key by which parts are filled.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.constant.Constant;

/**
 * 因为部分账务页面在分录引用上，会存在基础资料二次引用，故初步设计维护entityKey,entryKey,key
 * entityKey:实体名,如autotransplprogram
 * entryKey:分录名
 * key即为字段的标识符,如scheme
 * 当要获取"number"字段时,返回key.number
 * 当要获取某个基础资料的id字段时，返回key_id
 */
public class PropertyKey{

    public final String entityKey;
    public final String entryKey;
    public final String key;

    public PropertyKey(String key){
        this.entityKey = "";
        this.entryKey = "";
        this.key = key;
    }

    public PropertyKey(String entityKey, String key){
        this.entityKey = entityKey;
        this.entryKey = "";
        this.key = key;
    }

    public PropertyKey(String entityKey, String entryKey, String key){
        this.entityKey = entityKey;
        this.entryKey = entryKey;
        this.key = key;
    }

    /**
     * Only the key field of the given PropertyKey is used as the entry name.
     */
    public PropertyKey(String entityKey, PropertyKey entryKey, String key){
        this.entityKey = entityKey;
        this.entryKey = entryKey.key;
        this.key = key;
    }

    public String getEntryKey() {
        return entryKey;
    }


    public String getKey() {
        return key;
    }

    @Deprecated
    @Override
    public String toString(){return key;}

    /**
     * 返回指定单据类型下的key
     */
    public String toString(String schemeType){
        return Constant.getSpecifiedKey(schemeType,this);
    }

    /**
     * 返回PK的ID,如通过autotarcurrency相对应的是字段autotarcurrency_id
     */
    public String toIDString(){
        return this.key+"_id";
    }


    /**
     * 返回PK的number字段,像是accbook相对应的是accbook.number
     */
    public String toNumberString(){
        return this.key+".number";
    }


    /**
     * 将在主单上表示的字段表示为分录字段
     */
    public String toStringOnEntry(){
        // Uses entityKey as the scheme type passed to the key lookup.
        return toStringOnEntry(entityKey);
    }

    public String toStringOnEntry(String schemeType){
        StringBuilder sb = new StringBuilder();
        // Builds "entryKey." followed by Constant.getSpecifiedKey's result, or only that result
        // when entryKey is empty. An empty key leaves just entryKey.
        if(!StringUtils.isEmpty(entryKey)){
            sb.append(entryKey);
        }
        if(!StringUtils.isEmpty(this.key)){
            sb.append(sb.length() == 0 ? "" : ".").append(Constant.getSpecifiedKey(schemeType,this));
        }
        return sb.toString();
    }

    /**
     * 获取全路径的字段名
     */
    public String toFullNameString(){
        StringBuilder sb = new StringBuilder();
        // A non-empty entityKey is written directly in front of the entry path.
        if(!StringUtils.isEmpty(this.entityKey)){
            sb.append(this.entityKey);
        }
        sb.append(this.toStringOnEntry());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyKey that = (PropertyKey) o;
        return Objects.equals(this.entityKey, that.entityKey) && Objects.equals(this.entryKey, that.entryKey) && Objects.equals(this.key, that.key);
    }

    @Override
    public int hashCode() {
        // Equal keys have equal parts and so take the same branch, which keeps hashCode consistent
        // with equals. The branches only change how many parts are hashed.
        if(!StringUtils.isEmpty(this.entityKey)){
            return Objects.hash(this.entityKey,this.entryKey,this.key);
        }else if(!StringUtils.isEmpty(this.entryKey)){
            return Objects.hash(this.entryKey,this.key);
        }else{
            return Objects.hash(this.key);
        }
    }

    /**
     * 获取选择Property
     */
    public static String getSelectPropertyFields(PropertyKey ...prop){
        // Gives one entry path per key, joined by a comma and a space, for use as a select field
        // list.
        return Arrays.stream(prop).map(PropertyKey::toStringOnEntry).collect(Collectors.joining(", "));
    }

    /**
     * 给自己构建filter
     */
    public QFilter getFilter(String qcp,Object value){
        // The filter field is the entry path, with entityKey used as the scheme type.
        return new QFilter(toStringOnEntry(),qcp,value);
    }

    public QFilter getFilter(String systemType,String qcp,Object value){
        return new QFilter(toStringOnEntry(systemType),qcp,value);
    }

    /**
     * A null argument keeps the current part, while an empty string replaces it.
     */
    public PropertyKey cloneProp(String entityKey,String entryKey,String key){
        return new PropertyKey(
                entityKey == null ? this.entityKey : entityKey,
                entryKey == null ? this.entryKey : entryKey,
                key == null ? this.key : key);
    }

    public PropType getPropType(){
        return PropType.getPropType(this);
    }

    // =============================enums===================================

    public enum PropType{
        entityProp,
        entryProp,
        undefine;

        public static PropType getPropType(PropertyKey prop){
            // An empty entityKey with a non-empty key counts as an entity property whatever
            // entryKey holds. An empty key always gives undefine.
            if(StringUtils.isEmpty(prop.entityKey) && !StringUtils.isEmpty(prop.key)){
                //只有key表示属性是一个单据体属性
                return entityProp;
            }else if(!StringUtils.isEmpty(prop.entityKey) && !StringUtils.isEmpty(prop.entryKey) && !StringUtils.isEmpty(prop.key)){
                //entityKey + entryKey + key表示属性是一个分录体属性 (二次引用基础资料)
                return entryProp;
            }else if(!StringUtils.isEmpty(prop.entityKey) && StringUtils.isEmpty(prop.entryKey) && !StringUtils.isEmpty(prop.key)){
                //entityKey +  key表示属性是一个单据体属性 (仅引用基础资料)
                return entityProp;
            }else{
                return undefine;
            }
        }
    }



}
