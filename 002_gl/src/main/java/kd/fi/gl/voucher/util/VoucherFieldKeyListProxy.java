/*
 * List of operation field keys that rewrites entry fields as it grows. Each add goes through
 * qualify, which puts "entries." in front of a bare key found on the entries entity but not on the
 * header, and a key already present is not added again. The keys handed to the factory are copied
 * unchanged. Only add and addAll are overridden, so other insertion methods store keys as given.
 */
package kd.fi.gl.voucher.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 操作字段列表代理：之后加入的分录字段（未带分录前缀、单据头没有的字段）改为带 "entries." 前缀加入，使其随分录加载
 */
public class VoucherFieldKeyListProxy extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized list holds null here and then qualifies no key.
     */
    private final transient MainEntityType billEntityType;

    private VoucherFieldKeyListProxy(Collection<String> fieldKeys, MainEntityType billEntityType) {
        super(fieldKeys);
        this.billEntityType = billEntityType;
    }

    public static List<String> getProxyInstance(List<String> fieldKeys, MainEntityType billEntityType) {
        return new VoucherFieldKeyListProxy(fieldKeys, billEntityType);
    }

    private String qualify(String key) {
        // Null keys, dotted keys that are already qualified and header keys come back unchanged,
        // as does every key when the entity type is null.
        if (key == null || key.contains(".") || billEntityType == null || billEntityType.getProperties().containsKey(key)) {
            return key;
        }
        // For example, a bare key "amount" missing from the header but present on entries becomes
        // "entries.amount"; a key on neither entity, or a type without an entries entity, leaves
        // the key as it is.
        EntityType entries = (EntityType) billEntityType.getAllEntities().get("entries");
        return entries != null && entries.getProperties().containsKey(key) ? "entries." + key : key;
    }

    @Override
    public boolean add(String key) {
        String qualified = qualify(key);
        // Returns false and adds nothing when the qualified key is already present, so adding "x"
        // after "entries.x" has no effect.
        return contains(qualified) || super.add(qualified);
    }

    @Override
    public boolean addAll(Collection<? extends String> keys) {
        // Sends each key through add, so every key is qualified and checked for duplicates;
        // returns true if at least one was added.
        boolean changed = false;
        for (String key : keys) {
            changed |= add(key);
        }
        return changed;
    }
}
