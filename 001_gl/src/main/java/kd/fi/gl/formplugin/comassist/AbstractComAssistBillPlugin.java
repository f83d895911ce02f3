/*
 * Bill form plugin that fits accounting dimension fields to the common assist table of the bill's
 * organization and book type. getEntityType swaps in an entity type changed by that table, working
 * out org and book type from custom parameters, the stored bill or the loaded model.
 * beforeBindData and propertyChanged then show or hide the dimension fields on the view, and an
 * org or book type change also clears their values. registerListener adds F7 filters built from
 * the same table. The org and book type field keys come from FieldConfig for the current entity
 * id.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AbstractComAssistBillPlugin extends AbstractBillPlugIn {

    // 需要设置默认值的实体
    private static final Set<String> needSetDefValEntitySet =
            new HashSet<>(Arrays.asList("gl_transplprogram", "gl_autotrans", "gl_adjustexchangerate", "gl_voucheramortacheme"));
    // 不需要主动清空辅助核算的实体
    private static final Set<String> noCleanValueEntitySet = new HashSet<>(Collections.singletonList("gl_autotrans"));


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        int index = 0;
        // Org and book type are read once here, so each F7 filter uses the values the model holds
        // when the listeners are registered.
        long orgId = getOrgId();
        long bookTypeId = getBookTypeId();
        BasedataEdit comAssistControl;
        // 为每个核算维度控件注册F7过滤条件
        while ((comAssistControl = (BasedataEdit) getControl(CommonAssistUtil.getComassistField(++index))) != null) {
            // A copy of index for the lambda, which needs an effectively final value.
            int finalIndex = index;
            comAssistControl.addBeforeF7SelectListener(listener -> {
                ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists()
                        .forEach(commonAssist -> {
                            // Only the common assist whose key equals this control's field key
                            // contributes a filter.
                            if (commonAssist.key.equals(CommonAssistUtil.getComassistField(finalIndex))) {
                                listener.getCustomQFilters().add(ComAssistService.generateQFilter(commonAssist, MetadataServiceHelper
                                                .getDataEntityType(commonAssist.valueSource)));
                            }
                        }));
            });
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (!CommonAssistUtil.isCommonAssistEnabled()) {
            return;
        }

        // 导入场景由导入处理取得实体类型
        if (getEntityTypeForImport(e)) {
            return;
        }

        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String formId = billShowParameter.getFormId();
        Object pkId = billShowParameter.getPkId();
        IDataModel model = this.getModel();
        long orgId, booktypeId;
        String orgFieldName = getOrgKey();
        String booktypeFieldName = getBookTypeKey();
        if (!model.isDataLoaded()) {
            // A model that is not loaded and has no primary key is a new bill: only forms in
            // needSetDefValEntitySet go on, and only when some custom parameter whose key begins
            // with comassist holds a non-empty JSONArray, which that value must be or the cast
            // fails.
            if (pkId == null) {
                if (!needSetDefValEntitySet.contains(formId)) {
                    return;
                }
                boolean needSetDefaultValue = false;
                Map<String, Object> customParams = billShowParameter.getCustomParams();
                for (Map.Entry<String, Object> customParamsEntry : customParams.entrySet()) {
                    if (customParamsEntry.getKey().startsWith("comassist") && CollectionUtils
                            .isNotEmpty((JSONArray) customParamsEntry.getValue())) {
                        needSetDefaultValue = true;
                        break;
                    }
                }
                if (!needSetDefaultValue) {
                    return;
                }

                // The org from custom parameters is used only if the user may create bills in it;
                // otherwise the request's org is tried, then the accounting org for which the
                // view's entity grants NEW permission.
                if (StringUtils.isNotBlank(customParams.get(orgFieldName))
                        && GLUtil.hasPermission(PermissonType.NEW.getPermId(),
                        Long.parseLong(customParams.get(orgFieldName).toString()), formId)) {
                    orgId = Long.parseLong(customParams.get(orgFieldName).toString());
                } else {
                    orgId = RequestContext.get().getOrgId();
                    if (!GLUtil.hasPermission(PermissonType.NEW.getPermId(), orgId, formId)) {
                        orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
                    }
                }

                booktypeId = getDefBookTypeByOrg(orgId, booktypeFieldName);
            } else {
                // An existing bill that is not loaded yet is read with only its org and book type
                // fields.
                DynamicObject billDyn = BusinessDataServiceHelper.loadSingle(pkId, formId,
                        String.join(",", orgFieldName, booktypeFieldName));
                orgId = billDyn.getLong(GLField.id_(orgFieldName));
                booktypeId = billDyn.getLong(GLField.id_(booktypeFieldName));
            }
        } else {
            orgId = (long) model.getValue(GLField.id_(orgFieldName));
            booktypeId = (long) model.getValue(GLField.id_(booktypeFieldName));
        }

        // Without a table for this org and book type the original entity type is kept.
        e.setNewEntityType(ComAssistTable.get(orgId, booktypeId)
                .map(table -> ComAssistTableService.modifyEntityType(table, e.getOriginalEntityType()))
                .orElseGet(e::getOriginalEntityType));

        getModel().updateCache();
    }

    /**
     * Reports whether import handling produced a different entity type, compared by reference, and
     * getEntityType stops when it did. The new type is set on e either way.
     */
    protected boolean getEntityTypeForImport(GetEntityTypeEventArgs e) {
        e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
        return e.getOriginalEntityType() != e.getNewEntityType();
    }

    /**
     * 隐藏多余核算维度
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        // Both ids are unboxed with a cast, so the org and book type fields must hold values when
        // binding.
        long orgId = (long) model.getValue(GLField.id_(getOrgKey()));
        long bookTypeId = (long) model.getValue(GLField.id_(getBookTypeKey()));
        ComAssistTable
                .get(orgId, bookTypeId)
                .ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView()));
    }

    /**
     * 组织或账簿类型变化时刷新并清空核算维度
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String orgFieldName = getOrgKey();
        String bookTypeFieldName = getBookTypeKey();
        // The ids are read on every property change, before the property name is checked.
        long orgId = (long) this.getModel().getValue(GLField.id_(orgFieldName));
        long bookTypeId = (long) this.getModel().getValue(GLField.id_(bookTypeFieldName));
        String propName = e.getProperty().getName();
        if (propName.equals(orgFieldName) || propName.equals(bookTypeFieldName)) {
            // Forms in noCleanValueEntitySet skip both the field refresh and the clearing.
            if (!noCleanValueEntitySet.contains(this.getView().getFormShowParameter().getFormId())) {
                ComAssistTable
                        .get(orgId, bookTypeId)
                        .ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView()));
                cleanComAssistValue();
            }
        }
    }

    /**
     * 选择默认账簿
     *
     * @param orgId 组织ID
     * @param bookTypeFieldName 账簿类型字段标识
     */
    protected long getDefBookTypeByOrg(Long orgId, String bookTypeFieldName) {
        // Stays 0 when the org has no books in the accounting system.
        long bookTypeId = 0l;
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        if (!bookIdList.isEmpty()) {
            // 如果界面有账簿类型，则根据账簿类型取账簿
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get(bookTypeFieldName);
            Map<Object, DynamicObject> books =
                    BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            if (booktypeId != null) {
                // For example with custom parameter book type 5 and books of types 3 and 5, the
                // type-5 book is picked; with type 7 none matches and the first book from the map
                // is used instead.
                for (Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
                    DynamicObject accountBook = bookEntry.getValue();
                    long btypeid = accountBook.getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = accountBook;
                        break;
                    }
                }
            }
            if (book == null && !books.isEmpty()) {
                // 如果界面没有账簿类型或者没有找到账簿，则取第一个账簿
                book = books.values().iterator().next();
            }
            if (book != null) {
                // The book type id comes from the primary key of the book's bookstype object.
                bookTypeId = Long.parseLong(((DynamicObject) book.get("bookstype")).getPkValue().toString());
            }
        }
        return bookTypeId;
    }

    // 清空辅助维度字段
    protected void cleanComAssistValue() {
        // Field keys are taken from the model's data entity type, and every field whose key begins
        // with comassist is checked. Only non-null values are written, so empty fields get no
        // setValue call.
        Set<String> comAssistFields = this.getModel().getDataEntityType().getAllFields().keySet().stream()
                .filter(field -> field.startsWith("comassist")).collect(Collectors.toSet());
        comAssistFields.forEach(comAssistField -> {
            Object value = this.getModel().getValue(comAssistField);
            if (Objects.nonNull(value)) {
                this.getModel().setValue(comAssistField, null);
            }
        });
    }

    /**
     * item1 of the pair is the org field key, and item2, read by getBookTypeKey, is the book type
     * field key.
     */
    protected String getOrgKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item1;
    }

    protected String getBookTypeKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item2;
    }

    /**
     * Both getters unbox the id value of the configured field with a cast.
     */
    protected long getOrgId() {
        return (long) this.getModel().getValue(GLField.id_(getOrgKey()));
    }

    protected long getBookTypeId() {
        return (long) this.getModel().getValue(GLField.id_(getBookTypeKey()));
    }
}
