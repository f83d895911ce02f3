/*
 * Builds string keys for a cache by joining a fixed prefix with ids such as org, book type,
 * currency, user or code rule, plus a few fixed keys used as they stand. Each builder is a plain
 * concatenation or format call, so its output depends only on its arguments and prefix.
 */
package kd.fi.gl.cache;

/**
 * @Description: 线程缓存常量
 */
public class ThreadCacheKey {

    private ThreadCacheKey(){
        // Throwing here stops the class being created even through reflection, so it is only used
        // through its static members.
        throw new IllegalStateException("Utility class");
    }

    public static final String VOUCHER_DBSTATUS_MAP = "voucherStatusMap";
    public static final String VOUCHER_LOOP_REPEAT_IDS = "voucherLoopRepeatIds";

    public static final String GET_MAIN_BOOK_TYPE_ID="getMainBookTypeId";

    public static String getBookIdKey(Object orgId, Object bookTypeId) {

        // For example, orgId 1 and bookTypeId 2 give "bookid-1-2"; a null argument is written as
        // "null" by string concatenation.
        return "bookid-" + orgId + "-" + bookTypeId;
    }

    public static String getAccountBookKey(Object orgId, Object bookTypeId) {

        return "accountbook-" + orgId + "-" + bookTypeId;
    }

    public static String getDefBookIdKey(Object orgId) {

        return "bookid-default-" + orgId;
    }

    public static String getDefAccountBookIdKey(Object orgId) {

        return "accountbook-default-" + orgId;
    }

    public static String getAllBookIdKey(Object orgId) {

        return "bookid-all-" + orgId;
    }

    public static String getAllBookTypeIdKey(Object orgId) {

        return "booktypeid-all-" + orgId;
    }

    public static String getEnableableAccountBookKey(Object orgId, Object enableDate, Object oldAccountTableId) {
        // The key puts oldAccountTableId before enableDate, the reverse of the parameter order,
        // e.g. (1, d, 5) gives "account_ref-book-1-5-d".
        return "account_ref-book-" + orgId + "-" + oldAccountTableId + "-" + enableDate;
    }

    public static String getDisableableAccountBookKey(Object orgId, Object enableDate, Object oldAccountTableId) {
        // The "dis-" prefix keeps disable keys apart from the enable keys built the same way just
        // above.
        return "dis-account_ref-book-" + orgId + "-" + oldAccountTableId + "-" + enableDate;
    }

    public static String getBookVersionCacheKey(Object orgId, Object bookTypeId) {
        return "accountbook-version-" + orgId + "-" + bookTypeId;
    }

    public static String getCurrencyPrecisionKey(Long currencyId, String prop) {
        // prop goes directly before the id with no separator, e.g. id 7 and prop "amt" give
        // "cur2precision$amt7".
        return "cur2precision$" + prop + currencyId;
    }

    public static String getCurrencyPrecisionKey(Long currencyId) {
        return "cur2precision$" + currencyId;
    }

    public static String getVoucherArgSettingKey(long orgId, long userId) {
        // Each %s prints its long in decimal, e.g. org 1 and user 2 give
        // "voucher-arg-setting-1-2".
        return String.format("voucher-arg-setting-%s-%s", orgId, userId);
    }

    public static String getAssgrRelaPKByOrgKey(long orgId){
        return "GLUtil.getAssgrRelaPKByOrg."+orgId;
    }

    public static String getAllSuperiorOrgIdsOrderByLevelKey(long orgId){
        return "GLUtil.getAllSuperiorOrgIdsOrderByLevel."+orgId;
    }

    public static String buildAssgrpIdKey(String flexValue) {
        return "assgrp-value-" + flexValue;
    }

    // 凭证编码规则
    private static final String CODERULE_VOUCHER = "voucher-coderule-";

    public static String buildVoucherCodeRuleFindKey(Long orgId, String voucherStatus) {
        // CODERULE_VOUCHER becomes part of the format pattern, so it must hold no % sign; org 3
        // and status "A" give "voucher-coderule-sortitem-3-A".
        return String.format(CODERULE_VOUCHER + "sortitem-%s-%s", orgId, voucherStatus);
    }

    public static String buildVoucherCodeRuleLegalityKey(String codeRuleId){
        return CODERULE_VOUCHER + "legality-" + codeRuleId;
    }

    public static String buildVoucherCodeRuleOnlyForSubmitKey(String codeRuleId){
        return CODERULE_VOUCHER + "only-for-submit-" + codeRuleId;
    }

    public static String buildVoucherCodeRuleConditionParseKey(String codeRuleId){
        // The id follows "parse-condition" directly, e.g. "voucher-coderule-parse-condition"
        // followed by the id.
        return CODERULE_VOUCHER + "parse-condition" + codeRuleId;
    }
}
