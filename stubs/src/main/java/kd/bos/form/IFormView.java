// Stand-in for the host platform: IFormView, written from its callers.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    String getFormId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    <T> T getService(Class<?> serviceType);
    IFormView getParentView();
    IFormView getMainView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int rowIndex, String... keys);
    void updateView();
    void updateView(String key);
    void updateView(String key, int rowIndex);
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void createControlIndex(List<Control> controls);
    void cacheFormShowParameter();
    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack);
    void showErrMessage(String errorCode, String msg);
    void showConfirm(String msg, MessageBoxOptions options);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);
    void showTipNotification(String msg);
    void showTipNotification(String msg, int delay);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, int delay);
    void showErrorNotification(String msg);
    void showOperationResult(OperationResult result);
    void showOperationResult(OperationResult result, String opName);
    void showLoading(LocaleString msg);
    void showLoading(LocaleString msg, int delay);
    void hideLoading();
    void download(String url);
    void openUrl(String url);
    void returnDataToParent(Object data);
    Object getReturnData();
    void setReturnData(Object data);
    void close();
    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);
    void sendFormAction(IFormView view);
}
