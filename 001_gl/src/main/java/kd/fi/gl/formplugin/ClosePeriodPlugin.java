/*
 * Drives a period-close progress form. It reads a ClosePeriodInfo from the show parameters, puts
 * every organisation into a waiting entry and publishes the request to a message queue so the
 * close runs asynchronously. A progress bar then calls onProgress repeatedly. Each call reads
 * per-organisation state and period maps from a distributed cache keyed by this page's id. It
 * moves each finished organisation into the success or failure entry and refreshes counts, icons
 * and the highlighted tab. It also shows a pending lock or error message once. Detail links open a
 * close-details form; when that form returns an organisation id, the organisation goes from
 * failure back to waiting and is queued again. On close the page's cache keys are removed and the
 * next period found after a success is handed to the parent view.
 */
package kd.fi.gl.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.formplugin.card.CardFactory;
import kd.fi.gl.formplugin.card.imp.ClosePeriodCard;
import kd.fi.gl.util.GLUtil;

/**
 * Module : 总账管理-结账<br>
 * Description : 结账界面插件<br>
 */

public class ClosePeriodPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ClosePeriodPlugin.class);
    // 数量标签
    private Map<String, Label> labelMap = new HashMap<>();
    /**
     * Entry keys of the three lists on the form: waiting, finished and failed organisations.
     */
    private static final String awaitEntryEntity = "awaitentryentity";
    private static final String finishEntryEntity = "finishentryentity";
    private static final String failedEntryEntity = "failedentryentity";
    /**
     * Distributed cache shared with the close process; each key this plugin reads or clears ends
     * with the page id from getCloseEventId.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

    /**
     * Entity holding per-company close state records, queried by jumpDetail and changeLineStatue.
     */
    private static final String gl_closestate = "gl_closestate";
    /**
     * Single button metadata object reused by changeButtonColor; each call overwrites its colours,
     * name, style and key before pushing it to the view.
     */
    private ButtonAp button = new ButtonAp();


    @Override
    public void initialize() {
        super.initialize();
        // Labels are looked up once here so setNum can update them without fetching controls
        // again.
        labelMap = this.getLabel();
    }

    /**
     * The page id serves as the close-event id: asynQuery sends it inside closeInfo and it
     * suffixes each cache key, so two open close pages keep separate cache entries.
     */
    private String getCloseEventId() {
        return getView().getPageId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // jumpDetail reuses the clicked link's key as its close-callback key.
        this.addClickListeners("lookparticular", "await", "failed", "lookparticular1");
        ProgressBar bar = super.getControl("progressbarap");
        // The plugin listens to its own bar, so each progress tick calls onProgress, which is the
        // polling loop for close results.
        bar.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The two toolbar items act as a toggle: pressing one hides it and shows the other; keys
        // are trimmed before comparison.
        if ("pauseaccounts".equals(key.trim())) {
            this.getView().setVisible(true, "closeperiod");
            this.getView().setVisible(false, "pauseaccounts");
        } else if ("closeperiod".equals(key.trim())) {
            this.getView().setVisible(false, "closeperiod");
            this.getView().setVisible(true, "pauseaccounts");
        }
    }

    /**
     * isUp selects the look: "up" gives a theme-colour background with white text, "down" a white
     * background with theme-colour text, and any other value keeps whatever colours the shared
     * button already had. The border is always the same fixed colour.
     */
    private void changeButtonColor(String key, String btnTitle, String isUp) {
        // The user id comes from the request context as text and is parsed to look up that user's
        // theme.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, Object> userThemeNumAndVer = UserServiceHelper.getUserThemeNumAndVer(userId);
        String themeColorNum = getUserThemeColor(userThemeNumAndVer);
        if ("up".equals(isUp)) {
            button.setBackColor(themeColorNum);
            button.setForeColor("#ffffff");
        } else if ("down".equals(isUp)) {
            button.setBackColor("#ffffff");
            button.setForeColor(themeColorNum);
        }
        Style style = new Style();
        Border border = new Border();
        String borderStyle = "1px_solid_#FC8555";
        border.setBottom(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        border.setTop(borderStyle);
        style.setBorder(border);
        LocaleString name = new LocaleString(btnTitle);
        button.setName(name);
        button.setStyle(style);
        button.setKey(key);
        // Replaces the control's metadata on the client so the new name and colours appear without
        // reloading the form.
        this.getView().updateControlMetadata(button.getKey(), button.createControl());
    }

    private String getUserThemeColor(Map<String, Object> userThemeNumAndVer) {
        // String concatenation turns a missing colour into the text "null" rather than throwing.
        return userThemeNumAndVer.get("color") + "";
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        // Switching tabs by hand clears one auto-switch flag read by isAllFinish: choosing await
        // while the waiting list is empty sets "faile" to false, so the failed tab is no longer
        // brought forward automatically; choosing failed while that list is empty sets "await" to
        // false.
        if ("await".equals(key.trim())) {
            changeFlexAndButton("await", "failed", ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]));
            DynamicObjectCollection awaitEntity = this.getModel().getEntryEntity(awaitEntryEntity);
            if (awaitEntity.size() == 0) {
                this.getPageCache().put("faile", String.valueOf(false));
            }
        } else if ("failed".equals(key.trim())) {
            changeFlexAndButton("failed", "await", ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]));
            DynamicObjectCollection failedEntry = this.getModel().getEntryEntity(failedEntryEntity);
            if (failedEntry.size() == 0) {
                this.getPageCache().put("await", String.valueOf(false));
            }
        } else if (key.equals("lookparticular")) {
            jumpDetail(failedEntryEntity, "faield_id", "2", "failed_period", ctr.getKey());
        } else if (key.equals("lookparticular1")) {
            jumpDetail(finishEntryEntity, "finish_id", "1", "finish_period", ctr.getKey());
        }
    }

    /**
     * Opens the close-details form for the current row of the given entry, and does nothing when
     * the entry is empty or no row is current. The gl_closestate record is matched by company,
     * close state, close form id and period, plus the account book when the close form is
     * gl_accountbook.
     */
    private void jumpDetail(String entryKey, String orgKey, String stateVal, String periodKey, String closeBackKey) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        if (entryEntity.size() != 0 && rowIndex != -1) {
            // closeInfo was stored in the page cache by afterCreateNewData, so this path relies on
            // that handler having run.
            ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);
            QFilter qf = new QFilter("company", "=", ((DynamicObject) entryEntity.get(rowIndex)).getLong(orgKey));
            if ("gl_accountbook".equals(closeInfo.getFormId())) {
                // The book type is held as text in closeInfo and parsed to a long here; a null
                // book just leaves the filter without the book condition.
                AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(((DynamicObject) entryEntity.get(rowIndex)).getLong(orgKey), Long.parseLong((String) closeInfo.getBooktype()));//结账账簿
                if (accountBookInfo != null) {
                    qf.and(new QFilter("accountbooks", "=", accountBookInfo.getId() + ""));
                }
            }
            QFilter state = new QFilter("closestate", "=", stateVal);
            QFilter formId = new QFilter("subsysformnum", "=", closeInfo.getFormId());
            long periodId = ((DynamicObject) entryEntity.get(rowIndex)).getDynamicObject(periodKey).getLong("id");
            QFilter period = new QFilter("period", "=", periodId);
            // For finished rows the state record is searched under the period before the row's
            // period; with no previous period the method returns without any message.
            if ("finish_period".equals(periodKey)) {
                DynamicObject previousPeriod = GLUtil.getPreviousPeriod(periodId);
                if (Objects.isNull(previousPeriod)) {
                    return;
                }
                period = new QFilter("period", "=", previousPeriod.getLong("id"));
            }
            // Sorted by close date ascending, so the first record is the earliest matching close.
            DynamicObjectCollection doc = QueryServiceHelper.query(gl_closestate, "id", new QFilter[]{qf, state, period, formId}, "closedate asc");
            if (doc.size() != 0) {
                FormShowParameter showparam = new FormShowParameter();
                showparam.setFormId("gl_periodclosedetails");
                showparam.setCustomParam("accountId", ((DynamicObject) doc.get(0)).getLong("id"));
                // closeKey matches the cache key createFinishDataEntity reads check items from,
                // built from the page id and the filter's company value.
                showparam.setCustomParam("closeKey", "CLOSE_PERIOD." + getCloseEventId() + "_" + qf.getValue());
                if ("finish_period".equals(periodKey)) {
                    // Only finished rows pass the row's own period to the details form as
                    // curperiod.
                    showparam.setCustomParam("curperiod", periodId);
                }
                showparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                CloseCallBack ccb = new CloseCallBack(this, closeBackKey);
                showparam.setCloseCallBack(ccb);
                this.getView().showForm(showparam);
            } else {
                // No matching record: the combined filter is logged and the user is told the
                // close-state data is still loading.
                String filterText = qf.and(state).and(period).and(formId).toString();
                logger.info("illegal filter on close state for [" + filterText + "]");
                this.getView().showTipNotification(ResManager.loadKDString("正在加载结账状态信息，请稍候。", "ClosePeriodPlugin_2", "fi-gl-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Any key other than "await" shows the failed panel; both branches hide the all-done image.
     */
    private void changeFlex(String key) {
        if (key.equals("await")) {
            getView().setVisible(false, "failedflex", "awaitfleximage");
            getView().setVisible(true, "awaitflex");
        } else {
            getView().setVisible(false, "awaitflex", "awaitfleximage");
            getView().setVisible(true, "failedflex");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bar starts polling as soon as the form data exists; beforeClosed stops it.
        ProgressBar bar = super.getControl("progressbarap");
        bar.start();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // closeInfo must be present in the custom parameters as JSON, since toString is called on
        // the looked-up value.
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(customParams.get("closeInfo").toString(), ClosePeriodInfo.class);
        this.setLabelValue(closeInfo.getOrgFieldName());
        if (closeInfo != null) {
            // Stored before any row is created because createFinishDataEntity reads closeInfo back
            // from the page cache.
            getPageCache().put("closeInfo", SerializationUtils.toJsonString(closeInfo));
            // Each organisation starts in the waiting entry with card type 0 and an empty period
            // map, so its period comes from the book query.
            closeInfo.getOrgs().forEach(org -> createFinishDataEntity(org, "0", ResManager.loadKDString("等待中", "ClosePeriodPlugin_3", "fi-gl-formplugin", new Object[0]), awaitEntryEntity));
            this.changeFlex("await");
            Map<String, String> nummap = getNumberMap();
            setNum(nummap);
            // Published only after the waiting rows exist, so the rows that getParam deletes are
            // already there when results are polled.
            asynQuery(closeInfo);
        }

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Both auto-switch flags start true so isAllFinish may bring the failed or waiting tab
        // forward by itself.
        initializeTrue();
    }

    private void initializeTrue(){
        getPageCache().put("faile", String.valueOf(true));
        getPageCache().put("await", String.valueOf(true));
    }

    /**
     * 异步查询
     *
     * @param closeInfo
     */
    private void asynQuery(ClosePeriodInfo closeInfo) {
        // The page id and a Base64 copy of the current request context are put into closeInfo
        // before it is serialised to JSON and published.
        closeInfo.setPageId(this.getView().getPageId());
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));
        MessagePublisher mp = MQFactory.get().createSimplePublisher("fi", "fi.gl.closeperiod_queue");
        try {
            mp.publish(SerializationUtils.toJsonString(closeInfo));
        } finally {
            mp.close();
        }
    }

    private void getParam() {
        // Handles one polling tick. Each organisation whose cached state is 1 (success) or 2
        // (failure) moves from the waiting entry to the finish or failed entry, and other states
        // are skipped. A missing state map means there is nothing to do.
        IDataModel model = getModel();
        Map<Object, String> numParams = this.getStateMap();
        if (numParams == null) {
            return;
        }
        Map<Object, String> periodMap = this.getPeriodMap();
        for (Map.Entry<Object, String> entry : numParams.entrySet()) {
            Object org = entry.getKey();
            String value = (String) entry.getValue();
            if (!value.equals("1") && !value.equals("2")) {
                continue;
            }

            // JSON map keys arrive as text, so the organisation id is parsed through toString.
            Long orgId = Long.valueOf(org.toString());
            boolean isSuccOrFail = value.equals("1");
            // 判断company是否在当前模型中，不在才进行新增
            String entryentity = isSuccOrFail ? finishEntryEntity : failedEntryEntity;
            String selectField = isSuccOrFail ? "finish_id" : "faield_id";
            String status = isSuccOrFail ? ResManager.loadKDString("成功", "ClosePeriodPlugin_4", "fi-gl-formplugin", new Object[0]) : ResManager.loadKDString("查看详情", "ClosePeriodPlugin_5", "fi-gl-formplugin", new Object[0]);
            // An organisation already present in the target entry is skipped, so repeated ticks
            // with the same cached state add no duplicate rows.
            if (this.notCreateEntity(orgId, entryentity, selectField)) {
                model.deleteEntryRow(awaitEntryEntity, this.getIndex(orgId, awaitEntryEntity, "company_id"));
                // Success rows use card type 1 and failure rows -1; the period map supplies the
                // organisation's period when it has one.
                this.createFinishDataEntity(orgId, isSuccOrFail ? "1" : "-1", status, entryentity, periodMap);
                this.getView().updateView(entryentity);
                String image = isSuccOrFail ? "imageap" : "failed_image";
                this.setImage(isSuccOrFail, image);
                Map<String, String> nummap = this.getNumberMap();
                this.setNum(nummap);
            }
        }
    }

    private Map<Object, String> getStateMap() {
        // Reads this page's cached state map. When the waiting entry is already empty the key is
        // removed, but the text already read is still parsed and returned. A parse failure is
        // rethrown as a BOSException.
        String closeEventId = getCloseEventId();
        String stateJson = cache.get("companyState" + closeEventId);
        if (null == stateJson) {
            return null;
        }
        // 待结账分录为空时清除缓存
        int rowCount = getModel().getEntryRowCount(awaitEntryEntity);
        if (rowCount == 0) {
            cache.remove("companyState" + closeEventId);
        }
        try {
            Map<Object, String> map = (Map<Object, String>) JSONUtils.cast(stateJson, HashMap.class);
            return map;
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    private Map<Object, String> getPeriodMap() {
        // Same pattern as getStateMap for per-organisation periods, except that a missing entry
        // yields an empty map instead of null.
        String closeEventId = getCloseEventId();
        String periodJson = cache.get("companyPeriod" + closeEventId);
        if (null == periodJson) {
            return Collections.emptyMap();
        }
        // 待结账分录为空时清除缓存
        int rowCount = getModel().getEntryRowCount(awaitEntryEntity);
        if (rowCount == 0) {
            cache.remove("companyPeriod" + closeEventId);
        }
        try {
            Map<Object, String> map = (Map<Object, String>) JSONUtils.cast(periodJson, HashMap.class);
            return map;
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    private Map<String, String> getNumberMap() {
        Map<String, String> map = new HashMap<>();
        int noaccountnum = getModel().getEntryRowCount(awaitEntryEntity);
        int failNum = getModel().getEntryRowCount(failedEntryEntity);
        int successNum = getModel().getEntryRowCount(finishEntryEntity);
        // awaitNum counts waiting and failed rows together: with 3 waiting, 2 failed and 4
        // finished it is 5, while noaccountnum is 3 and failNum is 2.
        int awaitNum = noaccountnum + failNum;
        map.put("awaitNum", String.valueOf(awaitNum));
        map.put("successNum", String.valueOf(successNum));
        map.put("noaccountnum", String.valueOf(noaccountnum));
        map.put("failNum", String.valueOf(failNum));
        return map;
    }

    private void setImage(boolean isSuccOrFail, String image) {
        Image imageCtrl = super.getControl(image);
        // Success uses the success icon on the imageap control, failure the fail icon on
        // failed_image, as chosen by getParam.
        String imageUrl = isSuccOrFail ? "/icons/pc/state/success_28_28.png" : "/icons/pc/state/fail_28_28.png";
        imageCtrl.setUrl(imageUrl);
    }

    private int getIndex(Long org, String entity, String fieldName) {
        // Returns the index of the last row whose field equals org, or -1 when none matches; org
        // is unboxed for the comparison.
        int index = -1;
        DynamicObjectCollection awaitvalue = getModel().getEntryEntity(entity);
        for (int i = 0; i < awaitvalue.size(); i++) {
            if (awaitvalue.get(i).getLong(fieldName) == org) {
                index = i;
            }
        }
        return index;
    }

    /**
     * 为 结账完成动态表单 创建数据。状态基本一致，因而做此封装
     *
     * @param org
     * @param cardType
     * @param state
     * @param entryentity
     */
    private boolean createFinishDataEntity(Long org, String cardType, String state, String entryentity) {
        // Shorthand with an empty period map, so the period always comes from the book query or
        // the await period.
        return createFinishDataEntity(org, cardType, state, entryentity, Collections.emptyMap());
    }

    private boolean createFinishDataEntity(Long org, String cardType, String state, String entryentity, Map<Object, String> periodMap) {
        // Adds one card row to the given entry. The period comes from periodMap if present,
        // otherwise from the book's current period in closeInfo's form. When the book is missing
        // or its current period is 0, closeInfo's await period id is used. Always returns true.
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        QFilter qf = new QFilter("org", "=", org);
        Object booktype = null;
        // When a book type is set, the book is also filtered by closeInfo's type field, with the
        // type parsed to a long.
        if (StringUtils.isNotBlank(booktype = closeInfo.getBooktype())) {
            qf.and(new QFilter(closeInfo.getTypeFieldName(), "=", Long.valueOf(booktype.toString())));
        }
        // periodMap keys are text, so the organisation id is looked up as a string.
        Object periodId = periodMap.get(org.toString());
        if (StringUtils.isBlank(periodId)) {
            //查出该账簿当前期间，为空的话为初始期间
            DynamicObject collection = QueryServiceHelper.queryOne(closeInfo.getFormId(), "curperiod", qf.toArray());
            // Example: no book found, or a book whose curperiod is 0, takes the await period; a
            // book whose curperiod is 5 gives 5.
            boolean havePeriod = collection == null || collection != null && collection.getLong("curperiod") == 0;
            periodId = havePeriod ? closeInfo.getAwaitPeriodId() : Long.valueOf(collection.getLong("curperiod"));
        }
        // Rows are built between beginInit and endInit on the form data model.
        model.beginInit();
        // On success, if the closed period's number equals the parent form's current period, the
        // next period id is saved for beforeClosed to return to the parent; with no next period
        // the current period id is saved instead.
        if (cardType.equals("1")) {
            //若结账成功更新单据头上的期间
            IDataModel parentModel = this.getView().getParentView().getModel();
            // Requires the parent view's model to hold a periodedit value.
            DynamicObject currentPeriod = (DynamicObject) parentModel.getValue("periodedit");
            DynamicObject periodNum = QueryServiceHelper.queryOne("bd_period", "number", new QFilter("id", "=", Long.valueOf(periodId.toString())).toArray());
            if (periodNum.getString("number").equals(currentPeriod.getString("number"))) {//若【当前期间】等于 结账成功 账簿中的期间的话
                DynamicObject nextPeriod = null;
                String appid = getView().getFormShowParameter().getAppId();
                // Outside the gl app the next-period lookup is called with false as its second
                // argument.
                if (!"gl".equals(appid)) {
                    nextPeriod = GLUtil.getNextPeriod(currentPeriod.getLong("id"), false);
                } else {
                    nextPeriod = GLUtil.getNextPeriod(currentPeriod.getLong("id"));//获取账簿表 下期期间
                }
                getPageCache().put("nextPeriod", nextPeriod != null ? nextPeriod.getString("id") : currentPeriod.getString("id"));
            }
        }
        TableValueSetter vs;
        // The book is queried again to pick the card form: with no book the card gets only
        // organisation, period and type; otherwise the book's current period is added.
        DynamicObject book = QueryServiceHelper.queryOne(closeInfo.getFormId(), "curperiod", qf.toArray());
        if (null == book) {
            vs = CardFactory.getInstance().createCardInfo(new ClosePeriodCard(org, periodId, cardType));
        } else {
            vs = CardFactory.getInstance().createCardInfo(new ClosePeriodCard(org, periodId, book.getLong("curperiod"), cardType));
        }
        if ("1".equals(cardType)) {
            // The check-item result for this organisation is read from the same cache key that
            // jumpDetail passes to the details form as closeKey.
            String cacheKey = "CLOSE_PERIOD." + this.getCloseEventId() + "_" + org;
            String cacheValue = cache.get(cacheKey);
            if (StringUtils.isNotBlank(cacheValue)) {
                DynamicObject cacheDO = (DynamicObject) DataEntitySerializer.deSerializerFromString(cacheValue, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
                DynamicObjectCollection checkItems = cacheDO.getDynamicObjectCollection("entryentity");
                // Check items whose checkstate is 0 count as warnings: two such items give the
                // text for 2 warning items.
                long count = checkItems.stream().filter(x -> "0".equals(x.getString("checkstate"))).count();
                vs.addField("warninginfo", String.format(ResManager.loadKDString("有%s项警告项", "ClosePeriodPlugin_6", "fi-gl-formplugin", new Object[0]), count));
            } else {
                vs.addField("warninginfo", ResManager.loadKDString("有0项警告项", "ClosePeriodPlugin_7", "fi-gl-formplugin", new Object[0]));
            }
        }
        model.batchCreateNewEntryRow(entryentity, vs);
        model.endInit();
        return true;
    }

    private Boolean notCreateEntity(Long org, String entryentity, String selectField) {
        // Returns true when no row of the entry has the field equal to org, meaning a new row may
        // be added.
        DynamicObjectCollection finishvalue = getModel().getEntryEntity(entryentity);
        if (finishvalue.size() != 0) {
            for (int i = 0; i < finishvalue.size(); i++) {
                if (finishvalue.get(i).getLong(selectField) == org) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setNum(Map<String, String> map) {
        // Writes the four counts to their labels; the two summary labels also get a localized unit
        // suffix unless the language is US English.
        this.labelMap.get("awaitaccount").setText(String.valueOf(map.get("awaitNum")));
        this.labelMap.get("finishaccount").setText(String.valueOf(map.get("successNum")));
        this.labelMap.get("noaccount").setText(String.valueOf(map.get("noaccountnum")));
        this.labelMap.get("failaccount").setText(String.valueOf(map.get("failNum")));
        String suffix = "";
        if (!Lang.en_US.equals(Lang.get())) {
            suffix = ResManager.loadKDString("家", "ClosePeriodPlugin_8", "fi-gl-formplugin", new Object[0]);
        }
        this.labelMap.get("awaitaccount1").setText(String.valueOf(map.get("awaitNum")) + suffix);
        this.labelMap.get("finishaccount2").setText(String.valueOf(map.get("successNum")) + suffix);
    }

    private Map<String, Label> getLabel() {
        // Maps the logical names used by setNum to the actual label controls.
        Map<String, Label> map = new HashMap<>();
        map.put("awaitaccount", super.getControl("awaitaccountnum1"));
        map.put("awaitaccount1", super.getControl("awaitaccountnum2"));
        map.put("finishaccount", super.getControl("finishaccountnum"));
        map.put("finishaccount2", super.getControl("finishaccountnum1"));
        map.put("failaccount", super.getControl("failaccountnum"));
        map.put("noaccount", super.getControl("notaccountnum"));
        return map;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Called on each progress tick. Results are moved first so isAllFinish sees the updated
        // entries. A pending lock or error message is shown once and then blanked in the cache so
        // the next tick does not repeat it. The bar is always reported at 60.
        int progress = 60;
        getParam();
        isAllFinish();
        String closeEventId = this.getCloseEventId();
        String lockInfo = cache.get("lock" + closeEventId);
        if (StringUtils.isNotBlank(lockInfo)) {
            this.getView().showMessage(String.format(ResManager.loadKDString("%s已在结账", "ClosePeriodPlugin_9", "fi-gl-formplugin", new Object[0]), lockInfo));
            cache.put("lock" + closeEventId, "");
        }
        String errorInfo = cache.get("errorInfo" + closeEventId);
        if (StringUtils.isNotBlank(errorInfo)) {
            this.getView().showErrMessage(errorInfo, ResManager.loadKDString("结账服务失败\n", "ClosePeriodPlugin_10", "fi-gl-formplugin", new Object[0]));
            cache.put("errorInfo" + closeEventId, "");
        }
        evt.setProgress(progress);
    }


    private void refreshClose(Long againId, Map<String, Label> labels) {
        // Queues one failed organisation again. Its failed row becomes a waiting row, and counts
        // and both entries are refreshed. Its close-state line is reset, and closeInfo is
        // republished with only that organisation. An id that is not in the failed entry does
        // nothing.
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        IDataModel model = this.getModel();
        int isAgain = getIndex(againId, failedEntryEntity, "faield_id");
        if (isAgain != -1) {
            model.deleteEntryRow(failedEntryEntity, isAgain);
            createFinishDataEntity(againId, "0", ResManager.loadKDString("等待中", "ClosePeriodPlugin_3", "fi-gl-formplugin", new Object[0]), awaitEntryEntity);
            Map<String, String> nummap = this.getNumberMap();
            this.setNum(nummap);
            this.getView().updateView(failedEntryEntity);
            this.getView().updateView(awaitEntryEntity);
            closeInfo.setOrgs(Collections.singletonList(againId));
            this.changeLineStatue(againId);
            asynQuery(closeInfo);
        }

    }

    /**
     * 重新结账时把单据状态改为未执行
     *
     * @param org
     */
    private void changeLineStatue(Long org) {
        // Only the first gl_closestate record of the company with line state 2 is reset to 0; with
        // none it returns.
        QFilter qf = new QFilter("company", "=", org);
        QFilter line = new QFilter("linestate", "=", "2");
        DynamicObjectCollection query = QueryServiceHelper.query(gl_closestate, "id", new QFilter[]{qf, line});
        if (query.isEmpty()) {
            return;
        }
        // The record is loaded fully so it can be saved back through sqlOperate.
        DynamicObject db = BusinessDataServiceHelper.loadSingle(query.get(0).getLong("id"), EntityMetadataCache.getDataEntityType(gl_closestate));
        db.set("linestate", "0");
        sqlOperate(gl_closestate, db);
    }

    /**
     * 查看是否全部结完，若全部结完则隐藏待结账和结账失败
     */
    private void isAllFinish() {
        // Picks the panel to show after each tick. With both entries empty, the all-done image
        // replaces both panels. With only failures left and the "faile" flag true, the failed tab
        // is highlighted. With only waiting rows and the "await" flag true, the waiting tab is
        // highlighted. Other cases leave the view unchanged.
        DynamicObjectCollection awaitEntity = this.getModel().getEntryEntity(awaitEntryEntity);
        DynamicObjectCollection failedEntity = this.getModel().getEntryEntity(failedEntryEntity);
        Boolean fail = Boolean.valueOf(getPageCache().get("faile"));
        Boolean await = Boolean.valueOf(getPageCache().get("await"));
        if ((awaitEntity.isEmpty() && failedEntity.isEmpty())) {
            this.getView().setVisible(false, "awaitflex", "failedflex");
            this.getView().setVisible(true, "awaitfleximage");
        } else if (awaitEntity.isEmpty() && !failedEntity.isEmpty() && fail) {
            //若待结账的数据结完但失败的数据存在则显示
            changeFlexAndButton("failed", "await", ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]));
        } else if ((!awaitEntity.isEmpty() && failedEntity.isEmpty() && await)) {
            changeFlexAndButton("await", "failed", ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]));

        }
    }


    private void changeFlexAndButton(String name, String otherName, String firststatus, String secondStatus) {
        // Highlights the chosen button, dims the other and shows the matching panel; both calls
        // share the one button object, so they run one after the other.
        changeButtonColor(name, firststatus, "up");
        changeButtonColor(otherName, secondStatus, "down");
        this.changeFlex(name);
    }

    private void sqlOperate(String entryName, DynamicObject dynamicObject) {
        // Saves in a new transaction that commits or rolls back on its own; any error marks the
        // rollback and is rethrown, and try-with-resources closes the handle.
        try (TXHandle handle = TX.requiresNew("fi_gl_closeperiod_save_sysstatus")) {
            try {
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(entryName), new DynamicObject[]{dynamicObject});
            } catch (Throwable exception) {
                handle.markRollback();
                throw exception;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Cache keys are cleared before the bar stops; the parent then receives the saved next
        // period id, which is null if no success matched the parent's current period.
        this.remove();
        ProgressBar bar = super.getControl("progressbarap");
        bar.stop();
        this.getView().returnDataToParent(getPageCache().get("nextPeriod"));
    }

    private void remove() {
        String closeEventId = this.getCloseEventId();
        cache.remove("companyState" + closeEventId);
        cache.remove("faile" + closeEventId);
        cache.remove("isnotfinish" + closeEventId);
        cache.remove("await" + closeEventId);
        cache.remove("errorInfo" + closeEventId);
    }

    private void setLabelValue(String value) {
        // value is the organisation field name from closeInfo; the already-closed text goes to the
        // labels from getAwaitLabels and the waiting text to those from getFinishLabels.
        String formatString = ResManager.loadKDString("已结账的%s", "ClosePeriodPlugin_11", "fi-gl-formplugin", new Object[0]);
        String labelText = String.format(formatString, value);
        List<Label> labels = this.getAwaitLabels();
        for (Label label : labels) {
            label.setText(labelText);
        }
        formatString = ResManager.loadKDString("待结账的%s", "ClosePeriodPlugin_12", "fi-gl-formplugin", new Object[0]);
        labelText = String.format(formatString, value);
        labels = this.getFinishLabels();
        for (Label label : labels) {
            label.setText(labelText);
        }

    }

    private List<Label> getAwaitLabels() {
        // Returns the finishname and finishedname labels, which setLabelValue fills with the
        // already-closed text.
        List labels = new ArrayList();
        labels.add(this.getControl("finishname"));
        labels.add(this.getControl("finishedname"));
        return labels;
    }

    private List<Label> getFinishLabels() {
        // Returns the awaitname and awaitingname labels, which setLabelValue fills with the
        // waiting text.
        List labels = new ArrayList();
        labels.add(this.getControl("awaitname"));
        labels.add(this.getControl("awaitingname"));
        return labels;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The details form may return an organisation id; if it does, that organisation is queued
        // again and both auto-switch flags are reset to true. Null return data does nothing.
        super.closedCallBack(closedCallBackEvent);
        Object org = closedCallBackEvent.getReturnData();
        if (org != null) {
            this.refreshClose(Long.parseLong(org + ""), labelMap);
            initializeTrue();
        }
    }

}
