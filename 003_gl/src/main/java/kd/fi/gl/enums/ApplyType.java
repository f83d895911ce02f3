/*
 * Maps the manual and electronic voucher kinds, codes "0" and "1", to localized display names
 * through ResManager.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;

public enum  ApplyType {
    MANUAL("0"),
    ELECTRONIC("1");

    private String type;

    ApplyType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
    public String getName(){
       return getName(type);
    }

    /**
     * Looks up by the given code, not this constant's own; any other code returns an empty string,
     * and null throws NullPointerException from the switch.
     */
    public String getName(String type){
        switch (type){
            case "0" :
                return ResManager.loadKDString("手工凭证","ApplyType_0","fi-gl-common",new Object[0]);
            case "1" :
                return ResManager.loadKDString("电子凭证","ApplyType_1","fi-gl-common",new Object[0]);
            default:
                return "";
        }
    }
}
