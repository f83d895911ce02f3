/*
 * Checks the organizations, book type and period chosen on a period-close form for voucher number
 * breaks, then asks the user in a confirm dialog whether to open the break list or adjust. On
 * entity "gl_closeperiod_new_gl", organizations and the book type come from the selected rows of a
 * report list, each resolved to its parent row by getParentValue. On other entities they come from
 * the model fields "periodcloseorg" and "bookscombo". beforeCheckBreakPoint validates the input,
 * then calls checkVoucherNumber, which stores one OrgBooktypePeriod per organization in the page
 * cache under "orgBookTypePeriodList". Every confirm dialog reports back to the plugin with the
 * callback id "submit".
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class GLClosePeriodUtil {

    /**
     * Reads the period and book type from the model, builds the organization collection for the
     * current form variant, and stops at the first tip or message it shows. Only when every check
     * passes does it run the number check and open a dialog.
     */
    public void beforeCheckBreakPoint(AbstractFormPlugin plugin){
        IFormView view =plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject period = (DynamicObject) model.getValue("periodedit");
        String booksTypeId = (String) model.getValue("bookscombo");
        DynamicObjectCollection orgColl = new DynamicObjectCollection();

            if (plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")) {
                ReportList control = (ReportList) plugin.getControl("reportlistap");
                int[] rowIdxs = control.getEntryState().getSelectedRows();
                if (rowIdxs.length == 0){
                    plugin.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e", "PeriodcloseHomePlugin_20", "fi-gl-formplugin"));
                    return;
                }
                // A booksType of 0 means no row has been read yet, and every later row must match
                // the first value. For example, rows with book types 5 and 5 pass, while 5 and 7
                // stop with a tip. Rows whose parent lookup gives null are skipped.
                Long booksType = 0L;
                orgColl.clear();
                for (int i = 0; i < rowIdxs.length; i++) {
                    DynamicObject rowData = getParentValue(control, rowIdxs[i]);
                    if (rowData != null) {
                        orgColl.add((DynamicObject) rowData.get("org"));
                        if(booksType != 0 && !booksType.equals(rowData.getLong("bookstype_id"))){
                            plugin.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u540c\u8d26\u7c3f\u7c7b\u578b\u4e0d\u80fd\u540c\u65f6\u68c0\u67e5\u65ad\u53f7", "GLClosePeriodUtil_10", "fi-gl-formplugin"));
                            return;
                        }
                        booksType = rowData.getLong("bookstype_id");
                    }
                }
                // The combo value is replaced by the rows' shared book type, and it stays "0" if
                // no row resolved.
                booksTypeId = booksType.toString();
            } else {
                // Entry rows carry the organization id at index 2 and its name under
                // "fbasedataid", which is why the loops below read these rows differently from
                // report rows.
                orgColl = (DynamicObjectCollection) model.getValue("periodcloseorg");
                // validate parameters
                boolean validParam = checkBreakPointParam(orgColl,booksTypeId,period,plugin);
                if(!validParam){
                    return ;
                }
            }

        String periodId = period.getString("id");
        // Before any numbering check, each organization must have a voucher code rule for type
        // "B". The first one without a rule ends the method with a message naming it.
        for (Object etr : orgColl) {
            String orgId;
            DynamicObject org = (DynamicObject) etr;
            if (plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")) {
                orgId = org.getPkValue().toString();
            } else {
                orgId = String.valueOf(org.get(2));
            }
            CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            if(coderule == null){
                view.showMessage(ResManager.loadKDString("\u51ed\u8bc1\u7f16\u7801\u89c4\u5219\u672a\u8bbe\u7f6e", "GLClosePeriodUtil_3", "fi-gl-formplugin"), String.format(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7%s\u672a\u8bbe\u7f6e\u63d0\u4ea4\u51ed\u8bc1\u7f16\u7801\u89c4\u5219\uff0c\u8bf7\u524d\u5f80\u914d\u7f6e\u5de5\u5177-\u7f16\u7801\u89c4\u5219\u8bbe\u7f6e", "GLClosePeriodUtil_4", "fi-gl-formplugin"), plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")?org.getString("name"):org.getDynamicObject("fbasedataid").getString("name")), MessageTypes.Default);
                return;
            }
        }
        // The slots are: [0] the break flags, [1] the tips or null, [2] the joined break details
        // or null, and [3] "wrongrules" or null.
        Object[] result = checkVoucherNumber(orgColl, booksTypeId, periodId,plugin.getPageCache(),plugin.getView());
        List<String> breakFlag = (List<String>)result[0];

        ConfirmCallBackListener submit = new ConfirmCallBackListener("submit",plugin);
        // If no organization has a break, the dialog depends on the tips. A wrong-rule result
        // shows only the first tip, other tips get a confirm built from the first tip, and with no
        // tips a generic confirm appears. Any break skips all of this and shows the break details
        // as the confirm's second text.
        if (breakFlag.size() == 0) {
            if (result[1] != null) {
                List<String> tipList = (List<String>)result[1];
                if (tipList.size() > 0){
                    // The "wrongrules" marker is looked at only when no break was found, so a
                    // break in one organization takes precedence over a wrong rule in another.
                    if (result[3] != null && "wrongrules".equals(String.valueOf(result[3]))) {
                        view.showMessage(tipList.get(0));
                        return;
                    }
                    view.showConfirm(String.format("%1$s%2$s",tipList.get(0),ResManager.loadKDString(",\u662f\u5426\u9700\u8981\u524d\u5f80\u65ad\u53f7\u5217\u8868", "GLClosePeriodUtil_6", "fi-gl-formplugin")), "",
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, submit);
                }
            } else {
                // The return data "1" is set only in the branch where no organization produced a
                // tip.
                view.setReturnData("1");
                view.showConfirm(ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u4e0d\u5b58\u5728\u65ad\u53f7,\u662f\u5426\u9700\u8981\u524d\u5f80\u65ad\u53f7\u5217\u8868", "GLClosePeriodUtil_7", "fi-gl-formplugin"), "",
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, submit);
            }
        } else {
            view.showConfirm(ResManager.loadKDString("\u6240\u9009\u6838\u7b97\u7ec4\u7ec7\u5b58\u5728\u65ad\u53f7\uff0c\u662f\u5426\u9700\u8981\u8c03\u6574\uff1f", "GLClosePeriodUtil_8", "fi-gl-formplugin"), (String) result[2], MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, submit);
        }
    }

    /**
     * Checks, in order, that there are organizations, that the book type is not blank, that a
     * period is chosen, and that the period has a previous period. The first failure shows a tip
     * and returns false. The book-type tip fills in the page-cache value "formName".
     */
    private boolean checkBreakPointParam(DynamicObjectCollection orgColl,String booksTypeId,DynamicObject period,AbstractFormPlugin plugin ){
        IFormView view =plugin.getView();
        if (orgColl.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u7ed3\u8d26\u7684\u6838\u7b97\u7ec4\u7ec7", "GLClosePeriodUtil_0", "fi-gl-formplugin"));
            return false;
        }
        if (StringUtils.isBlank(booksTypeId)) {
            String formName = plugin.getPageCache().get("formName");
            view.showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u9009\u62e9%s", "GLClosePeriodUtil_1", "fi-gl-formplugin"), formName));
            return false ;
        }
        if (period == null) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u7ed3\u8d26\u5230\u7684\u671f\u95f4", "GLClosePeriodUtil_2", "fi-gl-formplugin"));
            return false ;
        }
        String periodSelected = period.getString("id");
        // the selected period must have a previous period
        DynamicObject periodToCheck = GLUtil.getPreviousPeriod(Long.parseLong(periodSelected));
        if (periodToCheck == null) {
            view.showTipNotification(ResManager.loadKDString("\u671f\u95f4\u8303\u56f4\u4e0d\u7b26", "GLClosePeriodUtil_9", "fi-gl-formplugin"));
            return false ;
        }
        return true;
    }

    /**
     * Checks voucher numbers of the given organizations for breaks.
     * Result: [0] break flags, [1] tips, [2] break details, [3] "wrongrules" if a code rule is invalid.
     */
    private Object[] checkVoucherNumber(DynamicObjectCollection orgColl, String booksTypeId, String periodSelected,IPageCache pageCache,IFormView view) {
        // For each organization, builds an OrgBooktypePeriod with period 0 and always adds it to
        // the cached list. It then runs GLBreakPointUtil.checkConsistent only if that record's
        // book-type map holds the chosen book type, and skips the organization otherwise with no
        // tip.
        Object[] result = new Object[4];
        List<String> breakFlag = new ArrayList<>();
        List<String> tipList = new ArrayList<>();
        StringBuilder breakdetailSb = new StringBuilder();
        BusinessDataServiceHelper.newDynamicObject("gl_voucher");

        List<OrgBooktypePeriod> orgBookTypePeriodList = new ArrayList<>(orgColl.size());
        for (Object etr : orgColl) {
            DynamicObject org = (DynamicObject) etr;
            String orgId;
            if (view.getEntityId().equals("gl_closeperiod_new_gl")) {
                orgId = org.getPkValue().toString();
            } else {
                orgId = String.valueOf(org.get(2));
            }
            CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
            // The organization id is read the same way as in beforeCheckBreakPoint: the primary
            // key for report rows, or element 2 for entry rows.
            OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(Long.valueOf(orgId), Long.parseLong(booksTypeId), 0L);
            orgBookTypePeriodList.add(orgBooktypePeriod);

            Map<Long, Long> bookTypePeriod = orgBooktypePeriod.getBookTypePeriod();
            if (!bookTypePeriod.containsKey(Long.parseLong(booksTypeId))) {
                // Because this skip comes before setChecked, skipped organizations stay in the
                // cached list with the checked flag unset.
                continue;
            }
            // this organization has been checked
            orgBooktypePeriod.setChecked(true);

            List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("orgId", orgId);
            paramMap.put("booktype", booksTypeId);
            // The period sent to the check is whatever the record returns for this book type, not
            // the period chosen on the form.
            paramMap.put("period", String.valueOf(orgBooktypePeriod.getPeriodId(Long.valueOf(Long.parseLong(booksTypeId)))));
            paramMap.put("orgName", view.getEntityId().equals("gl_closeperiod_new_gl") ? org.get("name") : org.getDynamicObject(1).get("name"));
            // whether the code rule applies only to submitted vouchers
            paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));

            // checkConsistent returns a status in [0] and tips in [1], and when the status is "0"
            // its break detail in [2]. Status "0" records a break and status "2" marks wrong
            // rules, while the tip is collected for every status.
            String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap, 0, coderule.getIsNonBreak());
            String isconsistent = consistent[0];
            String tips = consistent[1];
            if ("0".equals(isconsistent)) {
                breakFlag.add("true");
                String breakdetail = consistent[2];
                // Break details from several organizations are appended back to back with no
                // separator, forming the single text shown in the break dialog.
                breakdetailSb.append(breakdetail);
            }

            if ("2".equals(isconsistent)) {
                result[3] = "wrongrules";
            }

            tipList.add(tips);
        }

        result[0] = breakFlag;
        // tipList is empty only when no organization reached checkConsistent, and in that case
        // slot [1] stays null, which beforeCheckBreakPoint treats as the no-tip branch.
        if (tipList.size() != 0 ) {
            result[1] = tipList;
        }
        if (breakdetailSb.length() > 0) {
            result[2] = breakdetailSb.toString();
        }

        // The cache is written before returning, so the "submit" callback that follows the dialog
        // can read it.
        cacheOrgBookTypePeriodList(orgBookTypePeriodList, pageCache);
        return result;
    }

    /**
     * Does nothing for an empty list. Otherwise it fills in the book names when
     * "orgAndBooksForPointList" is cached, then stores the whole list as JSON under
     * "orgBookTypePeriodList".
     */
    private void cacheOrgBookTypePeriodList(List<OrgBooktypePeriod> orgBookTypePeriodList, IPageCache pageCache) {
        if (!orgBookTypePeriodList.isEmpty()) {
            // set the book names
            String orgAndBooksMapStr = pageCache.get("orgAndBooksForPointList");
            if (!StringUtils.isEmpty(orgAndBooksMapStr)) {
                // The cached JSON maps each organization to a list of book maps. These lists are
                // flattened into one lookup from "masterId" to "bookNm".
                Map<String, List<Map<String, String>>> orgAndBooksMap = (Map<String, List<Map<String, String>>>) JSON.parseObject(orgAndBooksMapStr, HashMap.class);
                List<Map<String, String>> allBooks = orgAndBooksMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                Map<String, String> bookTypeMap = new HashMap<>(8);
                allBooks.stream().forEach(e -> {
                    // putIfAbsent keeps the first name seen for a master id. For example, if two
                    // organizations list masterId "5" under different names, the earlier one wins.
                    String s = bookTypeMap.putIfAbsent(e.get("masterId"), e.get("bookNm"));
                });
                orgBookTypePeriodList.stream().forEach(e -> {
                    // Records are matched by their book type id as a string, and a record with no
                    // matching entry gets a null book name.
                    String bookName = bookTypeMap.get(String.valueOf(e.getBooktypeId()));
                    e.setBookName(bookName);
                });
            }
            pageCache.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        }
    }

    /**
     * @description checks the selected organizations, book type and period before opening the broken number list
     */
    public boolean brokenNumberLogBtnCheck(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject period = (DynamicObject) model.getValue("periodedit");
        String booksTypeId = (String) model.getValue("bookscombo");
        DynamicObjectCollection orgColl = new DynamicObjectCollection();


        if (plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")) {
            ReportList control = (ReportList) plugin.getControl("reportlistap");
            int[] rowIdxs = control.getEntryState().getSelectedRows();
            if (rowIdxs.length == 0) {
                plugin.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e", "GLClosePeriodUtil_0", "fi-gl-formplugin"));
                return false;
            }
            Long booksType = 0L;
            for (int i = 0; i < rowIdxs.length; i++) {
                DynamicObject rowData = getParentValue(control, rowIdxs[i]);
                if (rowData != null) {
                    orgColl.add((DynamicObject) rowData.get("org"));
                    if(booksType != 0 && !booksType.equals(rowData.getLong("bookstype_id"))){
                        plugin.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u540c\u8d26\u7c3f\u7c7b\u578b\u4e0d\u80fd\u540c\u65f6\u68c0\u67e5\u65ad\u53f7", "GLClosePeriodUtil_10", "fi-gl-formplugin"));
                        return false;
                    }
                    booksType = rowData.getLong("bookstype_id");
                }
            }
            booksTypeId = booksType.toString();
        } else {
            orgColl = (DynamicObjectCollection) model.getValue("periodcloseorg");
        }
        // validate parameters
        boolean validParam = checkBreakPointParam(orgColl,booksTypeId,period,plugin);
        return validParam;
    }

    /**
     * A row whose "pid" is "0" is returned as it is. Otherwise the method walks upward from the
     * row above and returns the first row whose "rowid" equals that pid. For example, row 3 with
     * pid "A" checks row 2, then row 1.
     */
    public DynamicObject getParentValue(ReportList control, int rowIdx) {
        DynamicObject rowData = (DynamicObject) control.getReportModel().getRowData(rowIdx);
        String pId = rowData.getString("pid");
        if (!"0".equals(pId)) {
            rowIdx -= 1;
            while (rowIdx > 0) {
                rowData = (DynamicObject) control.getReportModel().getRowData(rowIdx);
                String rowId = rowData.getString("rowid");
                if (pId.equals(rowId)) {
                    return rowData;
                }
                rowIdx -= 1;
            }
        }

        return rowData;
    }

}
