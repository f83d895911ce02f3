/*
 * Scans invoices through the "ocr" control and turns each recognized invoice into a card row in
 * "entryentity", whose nested "subentryentity" holds voucher lines built from the template given
 * by the "templateId" custom parameter. createNewData and the btnocr toolbar item both start
 * scanAndOCR. Each processOCR callback then runs genList to add the card, genVoucher to rebuild
 * that card's lines, and defaultShow and scanNumShow to refresh panels and the count label. The
 * page cache key "OCRNumber" holds the card count; the static counter helpers change it, and it
 * decides which picture and panels are shown. Saving builds or reloads one gl_voucher per card and
 * writes saved ids back into "vouid", so a later save reloads those vouchers instead of creating
 * new ones.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OCR;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.OCREvent;
import kd.bos.form.control.events.OCRListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.GenVoucherFromInvoiceUtils;

public class ScanAndOCRPlugin extends AbstractFormPlugin implements ItemClickListener{
    private static final Log log = LogFactory.getLog(ScanAndOCRPlugin.class);
    /**
     * The animated image becomes the background of the "scangif" control while scanning runs, and
     * PNGURL restores the still image once finishOCR arrives.
     */
    private static String GIFURL = "/images/pc/other/ying_xiang_GIF.gif";
    private static String PNGURL = "/images/pc/other/ying_xiang.png";
    /**
     * CARDENTRY has one row per recognized invoice, and VOUCHERENTRY is its sub-entry holding the
     * voucher lines of whichever card row is current.
     */
    private static final String CARDENTRY = "entryentity";
    private static final String VOUCHERENTRY = "subentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the line description field opens the voucher abstract picker handled in click
        // and closedCallBack.
        this.addClickListeners("vdescription");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control)evt.getSource();
        final String key = control.getKey();
        if("vdescription".equals(key)){
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setCustomParam("orgid", this.getModel().getValue("org_id"));
            // The action id "voucherabstract" is what closedCallBack switches on to route the
            // returned value.
            this.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit, new CloseCallBack(this, "voucherabstract"));
        }
    }
    private void showForm(final String formKey, final ShowType showType, final FormShowParameter param, final CloseCallBack callBack) {
        param.setFormId(formKey);
        param.getOpenStyle().setShowType(showType);
        param.setCloseCallBack(callBack);
        this.getView().showForm(param);
    }
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final Object result = closedCallBackEvent.getReturnData();
        // A null return leaves the description untouched.
        if (result == null) {
            return;
        }
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "voucherabstract": {
                // Only a Long id is handled; any other return type falls through to break without
                // changing the model.
                if (result instanceof Long) {
                    // set the abstract detail in the model
                    final Long id = (Long)result;
                    DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id, "gl_voucherabstract", "abstract");
                    // The abstract text is written into the sub-entry row that is current, under
                    // the current card row.
                    int curIndex = this.getModel().getEntryCurrentRowIndex(VOUCHERENTRY);
                    this.getModel().setValue("vdescription", vabstract.getString("abstract"), curIndex);
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        EntryGrid grid = this.getView().getControl(CARDENTRY);
		// A row click loads that card's stored picture into the OCR control; only the first
		// selected row is used, and an empty selection does nothing.
		grid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                int[] indexlist = grid.getEntryState().getSelectedRows();
                if (indexlist.length <= 0) {
                    return;
                }
                showPicture(indexlist[0]);
            }
        });

        OCR cor = (OCR)this.getControl("ocr");
        cor.addOCRListener(new OCRListener() {
            @Override
            public void processOCR(OCREvent evt) {
                Map<String, String> data = evt.getData();
                // genList() returns the rowindex from 0.
                int index = genList(data, evt.getPicKey());
                log.info("evt.getPicKey():" + evt.getPicKey());
                // -1 means the total was zero or unparsable and no card row was added, so no
                // voucher is built and the view is not refreshed.
                if (index == -1) {
                    log.info("生成左侧卡票列表失败");
                    return;
                }
                // genList must run first: genVoucher fills the card row it created, and
                // defaultShow and scanNumShow read the counter it incremented.
                genVoucher(data, index);
                defaultShow();
                scanNumShow(true);
            }

            @Override
            public void notifyMsg(int status, String msg) {
            }

            // called by the ocr tool when processing has completed
            @Override
            public void finishOCR() {
                log.info("已接收到finishOCR");
                // restore the static image
                gifProcessing(PNGURL);
            }
        });
    }

    protected void genVoucher(Map<String, String> data, int parentIndex) {
        final FormShowParameter formshow = this.getView().getFormShowParameter();
        // there isn't this parameter:templateId
        if (formshow.getCustomParam("templateId") == null) {
            // With no template there is nothing to build lines from, so processing of this invoice
            // stops with a business exception.
            throw new KDBizException(GLErrorCode.common, new Object[]{ResManager.loadKDString("模式凭证为空。", "ScanAndOCRPlugin_0", "fi-gl-formplugin", new Object[0])});
        }
        // The cast expects the parameter to be a Long, unlike afterCreateNewData, which parses its
        // string form.
        final long id = (Long)formshow.getCustomParam("templateId");
        GenVoucherFromInvoiceUtils utils = new GenVoucherFromInvoiceUtils();
        VoucherInfo vou = utils.buildVoucher(data, id);
        IDataModel model = this.getModel();
        model.setValue("description", vou.getDesc(), parentIndex);
        VoucherEntryCollection entries = vou.getEntries();
        int i = 0;
        // Making parentIndex the current card row is what makes deleteEntryData and
        // createNewEntryRow on the sub-entry act on that card's lines.
        model.setEntryCurrentRowIndex(CARDENTRY, parentIndex);
        model.deleteEntryData(VOUCHERENTRY);
        // the voucher entries are always rebuilt from scratch
        for (final VoucherEntryInfo entry : entries) {
            model.createNewEntryRow(VOUCHERENTRY);
            // The four-argument setValue addresses sub-entry row i under card row parentIndex; i
            // counts from 0 in step with the rows just created, so the first entry lands in row 0.
            model.setValue("vdescription", entry.getDesc(), i, parentIndex);
            model.setValue("account", entry.getAccount(), i, parentIndex);
            model.setValue("assgrp", entry.getAssgrp(), i, parentIndex);
            model.setValue("debitlocal", entry.getDebLoc(), i, parentIndex);
            model.setValue("creditlocal", entry.getCreLoc(), i, parentIndex);
            ++i;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // invoice picture is not exist then hide
        this.getView().setVisible(false, new String[]{"ocrflex"});
        final FormShowParameter formshow = this.getView().getFormShowParameter();
        if (formshow.getCustomParam("templateId") != null) {
            final IDataModel model = this.getModel();
            // When templateId is present, orgId and bookstype must be present too, since all three
            // are parsed through toString; ScanHomePlugin sets them together.
            final long id = Long.parseLong(formshow.getCustomParam("templateId").toString());
            final long orgId = Long.parseLong(formshow.getCustomParam("orgId").toString());
            final long bookstype = Long.parseLong(formshow.getCustomParam("bookstype").toString());
            final AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstype);
            // Without an account book the currency field is left unset, while template, org and
            // book type are still filled.
            if (book != null) {
                final long currency = book.getBaseCurrencyId();
                model.setValue("currency", currency);
            }
            model.setValue("vouchertemplate", id);
            model.setValue("org", orgId);
            model.setValue("booktype", bookstype);
        }
    }

    @Override
    public void createNewData(final BizDataEventArgs e) {
        super.createNewData(e);
        // A new page starts its card count from zero, so the first recognized invoice brings it to
        // 1.
        cleanOCRNumber(this.getPageCache());
        // change the picture
        gifProcessing(GIFURL);
        // background ocr tools
        OCR cor = (OCR)this.getControl("ocr");
        // Scanning starts as soon as the data is created, so opening the form begins the OCR run
        // with no extra click.
        cor.scanAndOCR();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // One row was removed, so the card count drops by one.
        subOCRNumber(this.getPageCache());
        // clear the voucher entries and refill them with two blank rows
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The current card's voucher lines are reset to two blank rows; defaultShow then shows the
        // last card's picture, or the empty panels if the count is now 0.
        model.deleteEntryData(VOUCHERENTRY);
        model.createNewEntryRow(VOUCHERENTRY);
        model.createNewEntryRow(VOUCHERENTRY);
        defaultShow();
        scanNumShow(false);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if (itemKey.equals("btnocr")) {
            // Rescanning discards earlier results: the count, both entries and the card panels are
            // reset before scanAndOCR runs again.
            this.getPageCache().remove("index");
            scanNumShow(false);
            cleanOCRNumber(this.getPageCache());
            this.getView().setVisible(false, new String[]{CARDENTRY});
            this.getView().setVisible(false, new String[]{"ocrflex"});
            this.getView().setVisible(true, new String[]{"defaultleft"});
            this.getView().setVisible(true, new String[]{"defaultright"});
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData(CARDENTRY);
            model.deleteEntryData(VOUCHERENTRY);
            gifProcessing(GIFURL);
            OCR cor = (OCR)this.getControl("ocr");
            cor.scanAndOCR();
        }else if ("save".equals(itemKey)) {
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(VOUCHERENTRY);
            // Save needs at least one voucher line under the current card row.
            if (count <= 0) {
                getView().showTipNotification(ResManager.loadKDString("没有凭证数据。", "ScanAndOCRPlugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // A coding rule for gl_voucher whose billstatus condition matches "A" must exist
            // before vouchers are saved.
            if (!this.hasSetCoderule("A")) {
                getView().showTipNotification(ResManager.loadKDString("没有设置凭证暂存状态的编码规则，请先维护编码规则。", "ScanAndOCRPlugin_2", "fi-gl-formplugin", new Object[0]));
                return;
            }

            saveVoucher(model);
        }
    }

    /**
     * All five filters are combined in one query on bos_coderule: the rule is enabled, bound to
     * gl_voucher, and has a condition on gl_voucher's billstatus property equal to billStatus. It
     * returns true when at least one id matches.
     */
    private boolean hasSetCoderule(String billStatus) {
        QFilter fenable = new QFilter("enable", "=", "1");
        QFilter fbizobjectid = new QFilter("bizobjectid", "=", "gl_voucher");
        QFilter fpro = new QFilter("conditionentry.property.bizobjectid", "=", "gl_voucher");
        QFilter fpro1 = new QFilter("conditionentry.property.number", "=", "billstatus");
        QFilter fvalue = new QFilter("conditionentry.propertyvalue.value", "=", billStatus);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_coderule", "id", new QFilter[]{fenable, fbizobjectid, fpro, fpro1, fvalue});
        return col != null && !col.isEmpty();
    }

    /**
     * For each card row, a non-zero vouid reloads the saved voucher; otherwise a new one is built
     * from the template with a pre-generated id and the card's description. The card's voucher
     * lines are then copied into the voucher's entries by position, and everything is saved in one
     * operation.
     */
    private void saveVoucher(IDataModel model) {
        DynamicObjectCollection entries = model.getEntryEntity(CARDENTRY);
        final FormShowParameter formshow = this.getView().getFormShowParameter();
        long templateId = Long.parseLong(formshow.getCustomParam("templateId").toString());
        GenVoucherFromInvoiceUtils util = new GenVoucherFromInvoiceUtils();
        DynamicObject templateObj = util.getVoucherTemplate(templateId);
        DynamicObject vou = null;
        int count = entries.size();
        DynamicObject[] objs = new DynamicObject[count];
        // Ids are generated for every card row up front; a row that reloads an existing voucher
        // simply leaves its id unused.
        long[] ids = DBServiceHelper.genLongIds("t_gl_voucher", count);
        for (int i = 0; i < count; ++i) {
            long vouid = (long)model.getValue("vouid", i);
            if (vouid != 0) {
                vou = BusinessDataServiceHelper.loadSingle(vouid, "gl_voucher");
            } else {
                vou = util.buildVoucher(templateObj).toDynamicObject();
                vou.set("id", ids[i]);
                vou.set("description", model.getValue("description", i));
            }
            // Setting the current card row makes the sub-entry row count and values below read
            // that card's lines.
            model.setEntryCurrentRowIndex(CARDENTRY, i);
            DynamicObjectCollection vouEntry = vou.getDynamicObjectCollection("entries");
            int subEntrySize = model.getEntryRowCount(VOUCHERENTRY);
            // Line j goes into entries element j and no entries are added, so the voucher must
            // already hold at least as many entries as the card has lines.
            for (int j = 0; j < subEntrySize; ++j) {
                vouEntry.get(j).set("edescription", model.getValue("vdescription", j));
                vouEntry.get(j).set("assgrp", model.getValue("assgrp", j));
                vouEntry.get(j).set("account", model.getValue("account", j));
                vouEntry.get(j).set("debitlocal", model.getValue("debitlocal", j));
                vouEntry.get(j).set("creditlocal", model.getValue("creditlocal", j));
                // The original-currency amounts are copied from the local amounts.
                vouEntry.get(j).set("debitori", model.getValue("debitlocal", j));
                vouEntry.get(j).set("creditori", model.getValue("creditlocal", j));
            }
            objs[i] = vou;
        }
        final OperationResult operationResult = OperationServiceHelper.executeOperate("save", "gl_voucher", objs, OperateOption.create());
        List<Object> list = operationResult.getSuccessPkIds();
        int size = objs.length;
        for (int i = 0; i < size; ++i) {
            Object id = objs[i].get("id");
            // Only vouchers reported as saved get their id written back. For example, with three
            // cards where the second fails, rows 0 and 2 get a vouid, and row 1 keeps 0 and is
            // rebuilt with a fresh id on the next save.
            if (list.contains(id)) {
                model.setValue("vouid", objs[i].getLong("id"), i);
            }
        }
        // On partial or total failure the full operation result is shown instead of the success
        // tip.
        if(operationResult.isSuccess()){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ScanAndOCRPlugin_3", "fi-gl-formplugin", new Object[0]));
        }else{
            getView().showOperationResult(operationResult);
        }
    }

    private int genList(Map<String, String> data, String picKey) {
        try {
            // a zero or unparsable total is treated as a failed recognition
            BigDecimal df = new BigDecimal(data.get(ResManager.loadKDString("价税合计", "ScanAndOCRPlugin_4", "fi-gl-formplugin", new Object[0])));
            if (df.compareTo(BigDecimal.ZERO) == 0) {
                return -1;
            }
        }catch (NumberFormatException e) {
            log.error("价税合计格式化错误。价税合计:" + data.get("价税合计"));
            return -1;
        }catch (Exception e) {
            log.error("价税合计格式化错误。价税合计:" + data.get("价税合计"));
            return -1;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int rowIndex = model.createNewEntryRow(CARDENTRY);
        model.setValue("card_invoicenumber", data.get(ResManager.loadKDString("发票号码", "ScanAndOCRPlugin_5", "fi-gl-formplugin", new Object[0])), rowIndex);
        model.setValue("card_companysale", data.get(ResManager.loadKDString("销方企业名称", "ScanAndOCRPlugin_6", "fi-gl-formplugin", new Object[0])), rowIndex);
        // The amount is stored as display text prefixed with the yuan sign.
        model.setValue("card_amounttax", "￥" + data.get(ResManager.loadKDString("价税合计", "ScanAndOCRPlugin_4", "fi-gl-formplugin", new Object[0])), rowIndex);
        model.setValue("card_invoicecode", data.get(ResManager.loadKDString("发票代码", "ScanAndOCRPlugin_7", "fi-gl-formplugin", new Object[0])), rowIndex);
        // The picture key is kept on the row so showPicture can reload it when the row is clicked.
        model.setValue("card_picurl", picKey, rowIndex);
        log.info("put-pic:" + picKey + "  rowIndex:" + rowIndex);
        // The returned index comes from the counter, not from rowIndex, so it matches only while
        // the counter equals the card row count; for a third invoice the counter goes from 2 to 3
        // and 2 is returned.
        int rowcount = addOCRNumber(this.getPageCache());
        return rowcount - 1;
    }

    /**
     * Loads the card_picurl of the given card row into the OCR control's viewer.
     */
    private void showPicture(int index) {
        String picurl=(String)this.getModel().getValue("card_picurl", index);
        OCR cor = (OCR)this.getControl("ocr");
        cor.loadPicture(picurl);
    }

    private void gifProcessing(String url){
        // Calls setBackgroundImg on the client-side "scangif" control to swap the image shown
        // while scanning.
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("scangif", "setBackgroundImg", url);
    }

    /**
     * With at least one card, it shows the card list, the picture pane and the last card's
     * picture; with none, it shows the two default placeholders instead.
     */
    private void defaultShow(){
        int rowcount = getOCRNumber(this.getPageCache());
        if (rowcount > 0) {
            showPicture(rowcount - 1);
            this.getView().setVisible(true, new String[]{CARDENTRY });
            this.getView().setVisible(true, new String[]{"ocrflex" });
            this.getView().setVisible(false, new String[]{"defaultleft" });
            this.getView().setVisible(false, new String[]{"defaultright" });
        }
        else {
            this.getView().setVisible(false, new String[]{CARDENTRY });
            this.getView().setVisible(false, new String[]{"ocrflex" });
            this.getView().setVisible(true, new String[]{"defaultleft" });
            this.getView().setVisible(true, new String[]{"defaultright" });
        }
    }

    private void scanNumShow(boolean isShow) {
        // The label text is refreshed from the counter whether the flex is shown or hidden.
        this.getView().setVisible(isShow, new String[]{"scannumflex"});
        Label statusLab = (Label)this.getControl("scannum");
        int rowcount = getOCRNumber(this.getPageCache());
        statusLab.setText(String.valueOf(rowcount));
    }

    /**
     * Counters are kept as strings in the page cache, and the static synchronized methods lock on
     * the class; an absent key starts the count at 1.
     */
    private static synchronized int addOCRNumber(IPageCache pageCache) {
        String OCRNumber = pageCache.get("OCRNumber");
        if(OCRNumber == null) {
            pageCache.put("OCRNumber", "1");
            return 1;
        }
        int num = Integer.parseInt(OCRNumber) + 1;
        pageCache.put("OCRNumber", String.valueOf(num));
        return num;
    }

    private static synchronized int subOCRNumber(IPageCache pageCache) {
        String OCRNumber = pageCache.get("OCRNumber");
        // An absent key returns 0 without writing anything back.
        if(OCRNumber == null) {
            return 0;
        }
        int num = Integer.parseInt(OCRNumber) - 1;
        pageCache.put("OCRNumber", String.valueOf(num));
        return num;
    }

    private static synchronized int getOCRNumber(IPageCache pageCache) {
        String OCRNumber = pageCache.get("OCRNumber");
        // An absent key counts as no cards.
        if(OCRNumber == null) {
            return 0;
        }
        return Integer.parseInt(OCRNumber);
    }

    private static synchronized void cleanOCRNumber(IPageCache pageCache) {
        // Removing the key makes the next addOCRNumber start again from 1.
        pageCache.remove("OCRNumber");
    }
}
