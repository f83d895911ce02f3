/*
 * Maps each multilingual import type key, "account" or "accounttype", to a localized caption, the
 * language table its rows are written to, and a new handler object. Lookups compare keys exactly
 * and return null when nothing matches, a null key included.
 */
package kd.fi.gl.formplugin.multilingual;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.formplugin.multilingual.type.AccMultilingual;
import kd.fi.gl.formplugin.multilingual.type.AccTypeMultilingual;

public enum MultilingualTypeEnum {
    /**
     * The captions come from resource calls made while the enum class initializes, so they are
     * resolved once, in the language active at that moment, and not per request.
     */
    ACCOUNT("account", getAccount(), "t_bd_account_l"),
    ACCOUNTTYPE("accounttype", getAccountType(), "t_bd_accounttype_l");

    private String type;
    private String fileName;
    private String table;

    MultilingualTypeEnum(String type, String fileName, String table) {
        this.type = type;
        this.fileName = fileName;
        this.table = table;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the localized caption of the matching constant, which is held in the fileName field.
     */
    public static String getFileNameByType(String type) {
        MultilingualTypeEnum[] enums = MultilingualTypeEnum.values();
        for (MultilingualTypeEnum typeEnum : enums) {
            if (typeEnum.type.equals(type)) {
                return typeEnum.fileName;
            }
        }
        return null;
    }

    /**
     * Builds a new handler on each call.
     */
    public static Object getMultilingualTypeClassByType(String type) {
        if (ACCOUNT.type.equals(type)) {
            return new AccMultilingual();
        }
        if (ACCOUNTTYPE.type.equals(type)) {
            return new AccTypeMultilingual();
        }
        return null;
    }

    public static String getTableByType(String type) {
        MultilingualTypeEnum[] enums = MultilingualTypeEnum.values();
        for (MultilingualTypeEnum typeEnum : enums) {
            if (typeEnum.type.equals(type)) {
                return typeEnum.table;
            }
        }
        return null;
    }


    private static String getAccount() {
        return ResManager.loadKDString("会计科目", "MultilingualTypeEnum_0", "fi-gl-formplugin");
    }

    private static String getAccountType() {
        return ResManager.loadKDString("科目类型", "MultilingualTypeEnum_1", "fi-gl-formplugin");
    }
}
