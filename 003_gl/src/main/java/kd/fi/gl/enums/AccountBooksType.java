/*
 * Maps the main and deputy account book kinds to their stored codes "1" and "2", read through
 * getValue.
 */
package kd.fi.gl.enums;

/**
 * 账簿类型
 */
public enum AccountBooksType {

    /**
     * 主账簿
     */
    MAIN_BOOK("1"),
    /**
     * 辅助账簿
     */
    DEPUTY_BOOK("2");


    private String type;


    AccountBooksType(String type) {
        this.type = type;
    }

    public String getValue() {
        return type;
    }

}
