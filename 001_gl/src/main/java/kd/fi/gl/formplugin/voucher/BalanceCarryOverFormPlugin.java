/*
 * Drives the balance carry-over dialog. It takes a list of BalanceCarryOverContext objects from
 * the form's custom parameter "contexts" and collects the assist dimensions they add. Each
 * dimension becomes a dynamic field, shown next to the fixed description and voucher-type fields.
 * Dimension data lives in the page cache: the key "flexs" holds the comma-joined dimension fields,
 * and each field key holds its comma-joined name, source entity, detail flag and optional assist
 * type. loadCustomControlMetas writes that cache, and the entity-type, control, listener, panel
 * and F7 hooks read it back. On the "ok" operation it locks the org, builds one voucher from all
 * contexts, submits it and returns the new id to the parent view.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.EntityName;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.MetaUtils;
import kd.fi.gl.util.OrgFilterUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.carryover.genentry.EntryGeneratorFactory;
import kd.fi.gl.voucher.carryover.genentry.EntryGeneratorType;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.carryover.utils.CarryOverCacheManager;

/**
 * 余额结转插件
 *
 */
public class BalanceCarryOverFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(BalanceCarryOverFormPlugin.class);
    /**
     * Operation key that triggers voucher generation in afterDoOperation.
     */
    private static final String OK = "ok";
    /**
     * Id of the container that receives the dynamic fields, both in the metadata and at runtime.
     */
    private static final String ASSIST_PANEL = "assistpanel";
    /**
     * Custom parameter key under which the caller passes the carry-over contexts.
     */
    private static final String PARAM_KEY = "contexts";
    /**
     * Page cache key for the comma-joined list of dimension fields; each field name is also its
     * own cache key.
     */
    private static final String FLEX_KEY = "flexs";
    private static final String DESCRIPTION = "description";
    private static final String VOUCHERY_TYPE = "vouchertype";
    // 重复提交回调id
    private static final String DUPLICATE_CALLBACK = "duplicate";

    /**
     * Hooks beforeF7Select onto each dimension shown as a base-data editor so that its lookup list
     * can be filtered; text dimensions get no listener. It reads the cache written by
     * calInfoToCache.
     */
    @Override
    public void registerListener(EventObject e) {
        String[] split = getPageCache().get(FLEX_KEY).split(",");
        for (String s : split) {
            if (this.getControl(s) instanceof BasedataEdit) {
                BasedataEdit control = this.getControl(s);
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Fills the dimension cache first, because the sizing and the panel both read it. The panel's
     * generated items then become the item list of the assist panel metadata.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        //动态设置控件
        calInfoToCache(e);
        setFormSizeByFlexCount(e);

        FlexPanelAp dynamicPanel = createPanel(e);
        //自定义面板，呈现辅助维度
        HashMap<String, Object> mapHead = new HashMap<>(4);
        mapHead.put("id", ASSIST_PANEL);

        mapHead.put("items", dynamicPanel.createControl()
                .get("items"));
        e.getItems()
                .add(mapHead);
    }

    /**
     * Sizes the dialog from the field count: two fixed fields plus one per dimension, at most five
     * per column. Each column is 280 wide, and each row is 82 high plus 50. For 7 dimensions, 9
     * fields give 2 columns and 5 rows, so 560 by 460. With 15 or more fields the grid stays at 5
     * by 3, which is 840 by 460.
     */
    private void setFormSizeByFlexCount(LoadCustomControlMetasArgs e) {
        String flexs = getPageCache(e).get(FLEX_KEY);
        int panelCount = 2 + (StringUtils.isEmpty(flexs) ? 0 : flexs.split(",")
                .length);
        int row, col;
        if (panelCount >= 15) {
            row = 5;
            col = 3;
        } else {
            col = (int) Math.ceil(panelCount / 5F);
            row = (int) Math.ceil((float) panelCount / col);
        }
        e.setFormWidth(String.valueOf(col * 280));
        e.setFormHeight(String.valueOf(50 + 82 * row));
    }

    /**
     * Rebuilds the same fields as runtime controls and adds them to the assist panel, then
     * registers them in the view's control index so they can be found by key.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //自定义面板呈现辅助核算，重新生成一个新的面板放进去
        FlexPanelAp dynamicPanel = this.createPanel(e);

        Container myPanel = this.getView()
                .getControl(ASSIST_PANEL);
        myPanel.getItems()
                .addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());

        getView().createControlIndex(myPanel.getItems());
    }

    /**
     * Registers the dynamic properties on a clone of the original entity type, and the clone
     * becomes this form's entity type. A failed clone is logged and rethrown as a system error.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDException(ex, BosErrorCode.systemError);
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Supplies the control object for each key. The two fixed keys get fixed types. A dimension
     * key gets a base-data editor when its cache entry has three or more parts, and a text editor
     * when it has exactly one. Keys with no cache entry, or with an entry of two parts, get no
     * control here.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        switch (key) {
            case VOUCHERY_TYPE:
                e.setControl(MetaUtils.createControl(BasedataEdit.class, key, this.getView()));
                break;
            case DESCRIPTION:
                e.setControl(MetaUtils.createControl(TextEdit.class, key, this.getView()));
                break;
            default:
                if (!StringUtils.isEmpty(getPageCache(e).get(key))) {
                    int length = getPageCache(e).get(key)
                            .split(",").length;
                    if (length >= 3) {
                        e.setControl(MetaUtils.createControl(BasedataEdit.class, key, this.getView()));
                    } else if (length == 1) {
                        e.setControl(MetaUtils.createControl(TextEdit.class, key, this.getView()));
                    }
                }
                break;
        }
    }

    /**
     * Registers the entity properties that match the panel fields. Cached entries with three or
     * more parts become base-data properties on the entity id in the second part; all others
     * become text properties.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        registerFixedProps(newMainType);
        String flexs = getPageCache().get(FLEX_KEY);
        if (StringUtils.isEmpty(flexs)) {
            return;
        }
        Stream.of(flexs.split(","))
                .forEach(flex -> {
                    String[] flexInfos = getPageCache().get(flex)
                            .split(",");
                    if (flexInfos.length >= 3) {
                        MetaUtils.registerBaseDataProp(newMainType, flex, flexInfos[1], "org");
                    } else {
                        MetaUtils.registerTextProp(newMainType, flex);
                    }
                });
    }

    private void registerFixedProps(MainEntityType newMainType) {
        MetaUtils.registerBaseDataProp(newMainType, VOUCHERY_TYPE, "gl_vouchertype", "org");
        MetaUtils.registerTextProp(newMainType, DESCRIPTION);
    }

    /**
     * 将辅助维度信息以逗号分隔拼接后存入页面缓存：基础资料为 维度名称,基础资料entityId,是否明细；辅助资料为 维度名称,bos_assistantdata_detail,是否明细,辅助资料类别；其他类型为 维度名称
     *
     * @param e
     */
    private void calInfoToCache(EventObject e) {
        //从表单参数中获取context对象
        List<BalanceCarryOverContext> contexts = (List<BalanceCarryOverContext>) getFowmShowParameter(e).getCustomParam(PARAM_KEY);
        // Union of the assists each context must add and the tree base data that needs leaves,
        // deduplicated. For example, contexts needing {A,B} and {B,C} give "A,B,C".
        String flexs = contexts.stream()
                .map(BalanceCarryOverContext::getAssistDifferentMsg)
                .flatMap(diff -> Stream.of(diff.getAddMustInputAssists(), diff.getTreeBaseAddLeaf()))
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.joining(","));
        // Written before the empty check, so the key is set whether or not any dimension is
        // involved.
        getPageCache(e).put(FLEX_KEY, flexs);
        if (StringUtils.isEmpty(flexs)) {
            return;
        }
        // Dimensions whose detail flag may later be switched on: base data from a detail entity,
        // and all assist data.
        List<String> checkDetailFlexs = new ArrayList<>(contexts.size() * 2);
        Map<String, FlexProperty> flex2Property = FlexUtils.batchGetFlexProperty(flexs.split(","));
        flex2Property.forEach((flexField, flexProperty) -> {
            // Every three- or four-part entry starts with "false" in the detail slot, and
            // rePutAssistCache may flip it. Assist data gets a fourth part, the assist type, which
            // beforeF7Select uses as a group filter.
            switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
                case baseData:
                    String valueSource = flexProperty.getValueSource();
                    if (EntityName.isDetailEntity(valueSource)) {
                        checkDetailFlexs.add(flexField);
                    }
                    getPageCache(e).put(flexField, String.join(",", flexProperty.getName()
                            .toString(), valueSource, "false"));
                    break;
                case assistData:
                    checkDetailFlexs.add(flexField);
                    getPageCache(e).put(flexField, String.join(",", flexProperty.getName()
                            .toString(), "bos_assistantdata_detail", "false", flexProperty.getAssistantType()));
                    break;
                default:
                    getPageCache(e).put(flexField, flexProperty.getName()
                            .toString());
                    break;
            }
        });
        rePutAssistCache(contexts, checkDetailFlexs, e);
    }

    /**
     * Sets the detail flag to true for candidate dimensions that the replacement account marks as
     * detail in its check item entries. A context loads its account by org, account master and
     * search period only when it involves at least one candidate. For example,
     * "Customer,bd_customer,false" becomes "Customer,bd_customer,true", and no later context turns
     * it back.
     */
    private void rePutAssistCache(List<BalanceCarryOverContext> contexts, List<String> checkDetailFlexs, EventObject e) {
        contexts.forEach(context -> {
            Set<String> mustAssists = context.getAssistDifferentMsg()
                    .getAddMustInputAssists();
            Set<String> treeAssists = context.getAssistDifferentMsg()
                    .getTreeBaseAddLeaf();
            List<String> checkFlexs = Stream.of(mustAssists, treeAssists)
                    .flatMap(Collection::stream)
                    .filter(checkDetailFlexs::contains)
                    .collect(Collectors.toList());
            if (checkFlexs.isEmpty()) {
                return;
            }
            DynamicObject curAccountDyn = BalanceCarryOverUtils.getReplaceAccount(context.getOrgId(), context.getAccountMasterId(), context.getSearchPeriodId());
            curAccountDyn.getDynamicObjectCollection("checkitementry").stream()
                    .filter(row -> checkDetailFlexs.contains(row.getString("asstactitem.flexfield")) && row.getBoolean("isdetail"))
                    .forEach(row -> {
                        String flex = row.getString("asstactitem.flexfield");
                        getPageCache(e).put(flex, getPageCache(e).get(flex)
                                .replace(",false", ",true"));
                    });
        });
    }

    /**
     * Only the "ok" operation generates a voucher, and only while holding a data mutex keyed by
     * the org id, so concurrent carry-over generation for the same org is refused with a tip. A
     * GLException, including the already-generated check, is shown as a message, and other
     * exceptions propagate. The finally block releases the lock on every path after it was
     * acquired.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        if (OK.equals(e.getOperateKey())) {
            DataMutex dataMutex = DataMutex.create();
            boolean require = dataMutex.require((this.getModel().getValue(GLField.id_("org")))
                    .toString(), "genvch", "gl_genvch_carryover", "genvch", true);
            if (!require) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("同一时刻其他用户也在生成该组织的结转凭证，请重试。", "BalanceCarryOverFormPlugin_3", "fi-gl-formplugin"));
                return;
            }
            try {
                executeGenVoucher();
            } catch (GLException ex) {
                this.getView()
                        .showMessage(ex.getMessage());
            } finally {
                dataMutex.release((getModel().getValue(GLField.id_("org"))).toString(), "gl_genvch_carryover", "genvch");
            }
        }
    }

    /**
     * Builds one voucher holding the entries of every context and submits it through the
     * gl_voucher "submit" operation. The steps run in a fixed order: abort with a GLException if a
     * log shows the contexts were already carried over; fill the caches, which also checks the
     * defaults; fill the head; then append each context's entries.
     */
    private void executeGenVoucher() {

        List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(this.getView()
                .getFormShowParameter()
                .getCustomParam(PARAM_KEY)
                .toString(), BalanceCarryOverContext.class);

        BalanceCarryOverUtils.logContextsIfEnable(contexts);
        //判断是否有已生成的
        BalanceCarryOverUtils.existLog(contexts)
                .ifPresent(msg -> {
                    throw new GLException(GLErrorCode.common, msg);
                });

        // 初始化静态参数
        initThreadCaches(contexts);

        VoucherInfo voucherInfo = new VoucherInfo();
        // The head comes from the first context only, so the list must not be empty. The org, book
        // type and period of that context apply to the whole voucher.
        constructVoucherHead(voucherInfo, contexts.get(0));
        // A separate CarryOver generator is built per context, and each one appends entries to the
        // same voucher.
        contexts.forEach(context -> EntryGeneratorFactory.get(EntryGeneratorType.CarryOver)
                .build(ImmutableMap.of("carryOverContext", context))
                .generateEntry(voucherInfo));
        voucherInfo.loadRefence();

        //将结转上下文作为操作参数传递
        OperateOption operateOption = OperateOption.create();
        // The contexts travel with the operation as JSON under "carry_info".
        operateOption.setVariableValue("carry_info", SerializationUtils.toJsonString(contexts));

        OperationResult result = OperationServiceHelper.executeOperate("submit", "gl_voucher", new DynamicObject[]{
                voucherInfo.toDynamicObject()
        }, operateOption);
        // On success, the first saved voucher id goes back to the parent and the dialog closes. On
        // failure the dialog stays open and shows every error or validation message, one per line.
        if (result.isSuccess()) {
            Object pkId = result.getSuccessPkIds()
                    .get(0);
            getView().returnDataToParent(pkId);
            getView().close();
        } else {
            logger.error("submit fail, voucher info:" + voucherInfo);
            getView().showTipNotification(result.getAllErrorOrValidateInfo()
                    .stream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n")));
        }
    }

    /**
     * Fills CarryOverCacheManager with the dimension defaults, the account matches for the form's
     * org and the context account masters, the assist values of each assist group, and the amount
     * data of each balance. Master and group ids are deduplicated, while balance ids keep their
     * order and duplicates. collectDefaultVal runs first, so a missing voucher type or dimension
     * default throws before anything is cached.
     */
    private void initThreadCaches(Collection<BalanceCarryOverContext> contexts) {
        Set<Long> masterIds = contexts.stream()
                .map(BalanceCarryOverContext::getAccountMasterId)
                .collect(Collectors.toSet());
        Set<Long> assgrpIds = contexts.stream()
                .map(BalanceCarryOverContext::getAssgrpId)
                .collect(Collectors.toSet());
        List<Long> balances = contexts.stream()
                .map(BalanceCarryOverContext::getBalanceId)
                .collect(Collectors.toList());

        CarryOverCacheManager.initDefaultVal(collectDefaultVal());
        CarryOverCacheManager.initAccountMatchCollection((Long) this.getModel()
                .getValue("org_id"), masterIds);
        CarryOverCacheManager.initHgId2Assvals(assgrpIds);
        CarryOverCacheManager.initBalanceId2AmountInfo(balances);
    }

    /**
     * Takes the description and voucher type from the model, the creator from the current user,
     * and the book type, org and period from the context. The business date and the booked date
     * are both the end date of the search period. The voucher type is known to be set here because
     * collectDefaultVal checked it earlier in executeGenVoucher.
     */
    private void constructVoucherHead(VoucherInfo voucherInfo, BalanceCarryOverContext context) {
        voucherInfo.setDesc((String) this.getModel()
                .getValue(DESCRIPTION));
        voucherInfo.setCreator(RequestContext.get()
                .getCurrUserId());
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        voucherInfo.setStatus("A");
        voucherInfo.setBookType(context.getBookTypeId());
        voucherInfo.setVoucherType(((DynamicObject) this.getModel()
                .getValue(VOUCHERY_TYPE)).getLong("id"));
        voucherInfo.setSourceType("c");
        voucherInfo.setOrg(context.getOrgId());
        Date date = BusinessDataServiceHelper.loadSingleFromCache(context.getSearchPeriodId(), "bd_period")
                .getDate("enddate");
        voucherInfo.setBizDate(date);
        voucherInfo.setBookedDate(date);
        voucherInfo.setPeriod(context.getSearchPeriodId());
    }

    /**
     * Looks up the page cache through the session, using the page id from the event's form
     * parameter. This lets it work in events whose source is the FormShowParameter itself rather
     * than a view.
     */
    IPageCache getPageCache(EventObject e) {
        return SessionManager.getCurrent()
                .getPageCache(getFowmShowParameter(e).getPageId());
    }

    /**
     * Any source that is not a FormShowParameter is treated as a FormView.
     */
    FormShowParameter getFowmShowParameter(EventObject e) {
        if (e.getSource() instanceof FormShowParameter) {
            return (FormShowParameter) e.getSource();
        } else {
            return ((FormView) e.getSource()).getFormShowParameter();
        }
    }

    /**
     * Builds the panel metadata: description and voucher type first, then one field per cached
     * dimension in cached order, labelled with the first part of its entry. Entries with three or
     * more parts become base-data fields on the entity in the second part; others become text
     * fields. It serves both the metadata and the runtime controls, so both get the same fields.
     */
    private FlexPanelAp createPanel(EventObject e) {
        FlexPanelAp flexPanel = new FlexPanelAp();
        addFixedField(flexPanel);
        // 辅助维度
        flexPanel.setKey("ignore");
        String flexs = getPageCache(e).get(FLEX_KEY);
        if (StringUtils.isEmpty(flexs)) {
            return flexPanel;
        }
        Stream.of(flexs.split(","))
                .forEach(flex -> {
                    String[] flexInfo = getPageCache(e).get(flex)
                            .split(",");
                    if (flexInfo.length >= 3) {
                        FieldAp baseDateFieldAp = MetaUtils.buildBaseDateFieldAp(flex, new LocaleString(flexInfo[0]), flexInfo[1], "org", false, true);
                        flexPanel.getItems()
                                .add(baseDateFieldAp);
                    } else {
                        FieldAp textFieldAp = MetaUtils.buildTextFieldAp(flex, new LocaleString(flexInfo[0]), false, true);
                        flexPanel.getItems()
                                .add(textFieldAp);
                    }
                });
        return flexPanel;
    }

    private void addFixedField(FlexPanelAp flexPanel) {
        FieldAp desFieldAp = MetaUtils.buildTextFieldAp(DESCRIPTION, ResManager.getLocaleString("摘要", "BalanceCarryOverFormPlugin_4", "fi-gl-formplugin"), false, true);
        flexPanel.getItems()
                .add(desFieldAp);
        FieldAp voucherTypeField = MetaUtils.buildBaseDateFieldAp(VOUCHERY_TYPE, ResManager.getLocaleString("凭证类型", "BalanceCarryOverFormPlugin_5", "fi-gl-formplugin"), "gl_vouchertype", "org", false, true);
        flexPanel.getItems()
                .add(voucherTypeField);
    }

    /**
     * Seeds the form from the parent report's filter: the org, the default voucher type of the
     * account book for that org and book type, and a default description. The parent view must be
     * a ReportView.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FilterInfo filter = ((ReportView) this.getView()
                .getParentView()).getQueryParam()
                .getFilter();
        this.getModel()
                .setValue("org", filter.getLong("org"));
        this.getModel()
                .setValue(VOUCHERY_TYPE
                        , BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "defaultvouchertype", new QFBuilder("org", "=", filter.getLong("org")).add("bookstype", "=", filter.getLong("booktype"))
                                        .toArray())
                                .getLong(GLField.id_("defaultvouchertype")));
        this.getModel()
                .setValue(DESCRIPTION, ResManager.loadKDString("余额结转", "BalanceCarryOverFormPlugin_1", "fi-gl-formplugin"));
    }

    /**
     * 对涉及到附加过滤条件的进行以下处理：<br/>
     * 若为辅助资料，按辅助资料类别过滤；
     * 若为组织，按维度设置的组织职能或行政组织进行限制；
     * 若为需明细的基础资料，只允许选择叶子节点；
     * otherwise没有处理
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String flex = ((BasedataEdit) evt.getSource()).getKey();
        // Only BasedataEdit controls get this listener, and those are created only for entries of
        // three or more parts, so the second and third parts are present.
        String[] flexInfo = getPageCache().get(flex)
                .split(",");
        // Four parts means assist data, whose fourth part is the assist type id used as the group
        // filter.
        if (flexInfo.length == 4) {
            evt.addCustomQFilter(new QFilter("group.id", "=", Long.parseLong(flexInfo[3])));
        }
        //组织类型、基础资料
        boolean isDetail = Boolean.parseBoolean(flexInfo[2]);
        switch (flexInfo[1]) {
            case "bos_org":
                String orgViewType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", new QFBuilder("flexfield", "=", flex).toArray())
                        .getString("orgfunc.fnumber");
                // Falls back to "15" when the dimension type sets no org function.
                orgViewType = StringUtils.isEmpty(orgViewType) ? "15" : orgViewType;
                OrgFilterUtils.addOrgFilterToF7ByViewType(evt, orgViewType, isDetail);
                break;
            case "bos_adminorg":
                OrgFilterUtils.addOrgFilterToF7ByEntityId(evt, "bos_adminorg", isDetail);
                break;
            default:
                if (EntityName.isDetailEntity(flexInfo[1]) && isDetail) {
                    evt.addCustomQFilter(new QFilter("isleaf", "=", "1"));
                }
                break;
        }
    }


    /**
     * Returns the default value for each dimension field, for the carry-over cache. Base-data
     * fields give their master id, or their id when the control has no masterid property; text
     * fields give the raw model value. It throws if the voucher type is empty, checked before the
     * no-dimension shortcut, or if any base-data dimension has no value.
     */
    private Map<String, Object> collectDefaultVal() {
        String flexs = getPageCache().get(FLEX_KEY);
        if (null == getModel().getValue(VOUCHERY_TYPE)) {
            throw new KDBizException(ResManager.loadKDString("请输入凭证类型。", "BalanceCarryOverFormPlugin_6", "fi-gl-formplugin"));
        }
        if (StringUtils.isEmpty(flexs)) {
            return Collections.emptyMap();
        }
        return Stream.of(flexs.split(","))
                .collect(Collectors.toMap(key -> key, key -> {
                            Control controlBuf;
                            if ((controlBuf = getControl(key)) instanceof BasedataEdit) {
                                boolean hasMasterId = BaseDataUtil.containsProp(controlBuf, "masterid");
                                return ((Optional.ofNullable(((DynamicObject) getModel().getValue(key)))
                                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请输入所有维度默认值。", "BalanceCarryOverFormPlugin_0", "fi-gl-formplugin"))))
                                        .getLong(hasMasterId ? "masterid" : "id"));
                            }
                            return getModel().getValue(key);
                        }
                ));
    }
}
