// Stand-in for the host platform: IFormPlugin, written from its callers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** A form plug-in: the events the host fires on it, in the order a form opens. */
public interface IFormPlugin {
    void setView(IFormView view);
    String getPluginName();
    default void setPluginName(String name) { }
    default void initialize() { }
    default void preOpenForm(PreOpenFormEventArgs e) { }
    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) { }
    default void registerListener(EventObject e) { }
    default void onGetControl(OnGetControlArgs e) { }
    default void createNewData(BizDataEventArgs e) { }
    default void afterCreateNewData(EventObject e) { }
    default void afterLoadData(EventObject e) { }
    default void afterCopyData(EventObject e) { }
    default void beforeBindData(EventObject e) { }
    default void afterBindData(EventObject e) { }
    default void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    default void afterDoOperation(AfterDoOperationEventArgs e) { }
    default void closedCallBack(ClosedCallBackEvent e) { }
    default void confirmCallBack(MessageBoxClosedEvent e) { }
    default void customEvent(CustomEventArgs e) { }
    default void beforeClosed(BeforeClosedEvent e) { }
    default void pageRelease(EventObject e) { }
    default void destory() { }
}
