/*
 * Opens the platform print form as a modal dialog and returns that dialog's page id.
 * showProgressFormV2 builds the print parameters. The print language comes from the user's saved
 * setting for the form, or else the login language. The default template id is tagged as new or
 * old by a template lookup, and optional extra parameters and a close callback are added.
 * showProgressForm is the short variant, with neither extra parameters nor a callback.
 */
package kd.fi.gl.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ShowBosPrintingProgress /* NOSONAR */ {

    private static final int INITIAL_CAPACITY = 1;

    // Utility classes should not have a public or default constructor
    private ShowBosPrintingProgress() {
    	throw new IllegalStateException("Utility class");
    }
    
	/**
	 * 打开打印进度界面，返回打印界面的页面ID
	 */
    public static String showProgressFormV2(int selectRows, String formId, String pageId, Object defaultTemplateId, String pkIds,
                                             IFormView view, Object extParam, IFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        // The calling view's caption becomes the entity name passed to the print form.
        showParameter.getCustomParams().put("entityname", view.getFormShowParameter().getFormConfig().getCaption().toString());
        String printLang = (String) getPrintSetting(formId).get("printlang");
        // 优先获取用户打印配置语言，未设置配置则使用登录语言
        if (StringUtils.isBlank(printLang)) {
            printLang = RequestContext.get().getLang().toString();
        }

        // defaultTemplateId must be non-null, since toString is called on it.
        String defaultTempId = defaultTemplateId.toString();
        Map param = new HashMap<>();
        param.put("lang", printLang);
        param.put("printdataprovidertype", "report");
        param.put("pageid", pageId);
        param.put("formid", formId);
        param.put("defaulttemplateid", defaultTempId);
        param.put("pkids", pkIds);
        // Template type "B" sends the id as newDefaultTplId; a missing template, or any other
        // type, sends it as oldDefaultTplId.
        if (isNewTpl(defaultTempId)) {
            param.put("newDefaultTplId", defaultTempId);
        } else {
            param.put("oldDefaultTplId", defaultTempId);
        }
        // Only a non-empty Map is forwarded; null or any other type is dropped.
        if (extParam instanceof Map && !((Map) extParam).isEmpty()) {
            param.put("extParam", extParam);
        }
        showParameter.getCustomParams().put("printParam", param);
        showParameter.getCustomParams().put("selectrows", selectRows);
        showParameter.setShowTitle(false);
        if (plugin != null) {
            // When the dialog closes, the given plugin is called back with the action id
            // printFormClose.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "printFormClose"));
        }

        // The page id assigned to the parameter is returned, so the caller can address the dialog
        // that showForm opens.
        String printPageID = showParameter.getPageId();

        view.showForm(showParameter);
        return printPageID;
    }

    public static void showProgressForm(int selectRows, String formId, String pageId, Object defaultTemplateId, String pkIds,
                                        IFormView view) {
        showProgressFormV2(selectRows, formId, pageId, defaultTemplateId, pkIds, view, null, null);
    }

    private static Map<String, Object> getPrintSetting(String formId) {
        // Settings are stored per user under formId + "_printsetting"; with no stored value the
        // map stays empty, and the caller's get("printlang") returns null.
        Map<String, Object> myprintsetting = new HashMap<>(INITIAL_CAPACITY);
        // 获取当前业务界面的打印常用设置
        String confignKey = formId + "_printsetting";
        // 当前用户ID
        long userId = RequestContext.get().getCurrUserId();
        String settingData = UserConfigServiceHelper.getSetting(userId, confignKey);
        if (StringUtils.isNotBlank(settingData)) {
            // The stored JSON is parsed into a map, and its printlang entry drives the language
            // choice.
            myprintsetting = (Map) SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myprintsetting;
    }

    private static boolean isNewTpl(String tplId) {
        // Reads the cached template-management record whose PRINTTPLID equals tplId.
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(
                        "bos_manageprinttpl",
                        "id,type,printtplid_id",
                        new QFilter[]{new QFilter("PRINTTPLID",
                                "=", tplId)});
        if (dynamicObject == null) {
            return false;
        }
        String type = dynamicObject.getString("type");
        return "B".equals(type);
    }

}
