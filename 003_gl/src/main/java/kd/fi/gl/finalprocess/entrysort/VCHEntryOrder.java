/*
 * Entry-order codes "1", "2" and "3", which EntrySortFactory matches by string value.
 */
package kd.fi.gl.finalprocess.entrysort;

public enum VCHEntryOrder {

    /**
     * 凭证分录行排序方式：1 模板顺序
     */
    TemplateOrder("1"),

    /**
     * 凭证分录行排序方式: 2 借方出现顺写
     */
    FirstOut("2"),
    /**
     * 凭证分录行排序方式: 3 借方优先
     */
    FirstDebit("3");


    /**
     * Code that callers compare against plain strings with equals.
     */
    private String value;

    VCHEntryOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
