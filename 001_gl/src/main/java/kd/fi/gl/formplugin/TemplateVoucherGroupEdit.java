/*
 * Fills a new template voucher group with a number, a long number and, when it can be found, the
 * org. It also narrows the parent tree list to that org when the form closes and after an
 * operation. The number is the creation time formatted as yyMMddHHmmss, and the long number
 * appends it to the parent group's long number. The org comes either from the parent list's page
 * cache or from the model of the parent form's own parent.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/**
 *	凭证模板分组插件
 */
public class TemplateVoucherGroupEdit extends AbstractBillPlugIn {

  @Override
  public void initialize() {
    super.initialize();
    // 去掉标题栏
    this.getView().getFormShowParameter().setShowTitle(false);
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    final IDataModel model = this.getModel();
    //取编号
    final String number = this.buildNum();
    // Set before the long number, which is built from this value.
    model.setValue("number", number);
    //取长编号
    final String longNumber = this.buildLongNum(number);
    model.setValue("longnumber", longNumber);
    final Long orgId = getOrgId();
    // -1 means there is no parent view, and in that case the org field is left unset.
    if( -1 != orgId ){
    model.setValue("org" , orgId    );

    }
  }

  private Long getOrgId() {
    final IFormView parentView = this.getView().getParentView();
    if( parentView == null ){
      return -1L;
    }
    String org = "" ;
     // A list parent keeps the org in its page cache under "org".
     if( parentView instanceof ListView ){
         IPageCache pageCache = (IPageCache)parentView.getService(IPageCache.class);
           org = pageCache.get("org");
         } else if (parentView instanceof FormView) {
           // For a form parent, the model of that form's own parent is read, and only when it
           // declares an org property.
           final IDataModel model = parentView.getParentView().getModel();
           if( null != model.getProperty("org") ){
             org = String.valueOf( model.getValue("org_id") );
      }
    }
    return Long.parseLong(org);
  }

  private String buildNum() {
    // Yields 12 digits: two each for year, month, day, hour, minute and second.
    return this.date2String(new Date(), "yyMMddHHmmss");
  }

  private String date2String(final Date date, final String formatString) {
    final SimpleDateFormat simpledateformat = new SimpleDateFormat(formatString);
    final String strDate = simpledateformat.format(date);
    return strDate;
  }

  private String buildLongNum(final String number) {
    String longNumber = "";
    final DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
    // A parent with id 0 counts as no parent, so a root group's long number equals its number.
    // With a parent whose long number is "01", the number is appended to it with no separator.
    if( null != parent && 0 != parent.getLong("id") ) {
      longNumber = parent.getString("longnumber") + number;
    } else {
      longNumber = number;
    }
    return longNumber;
  }

  @Override
  public void beforeClosed(final BeforeClosedEvent e) {
    // Closing the form and finishing an operation both refresh the parent tree, so it shows only
    // the groups of the cached org.
    this.setTreeListFilter();
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
    this.setTreeListFilter();
  }

  private void setTreeListFilter() {
    final IFormView parentView = this.getView().getParentView();
    // Only a list parent has a tree to refresh; other parents are left alone.
    if( parentView instanceof ListView ){
      final ListView listView = (ListView)parentView;
      final IPageCache pageCache = (IPageCache)parentView.getService(IPageCache.class);
      final String org = pageCache.get("org");
      final TreeListView treeListView = (TreeListView)listView.getTreeListView();
      final TreeListModel listModel = (TreeListModel)treeListView.getTreeModel();
      final List<QFilter> qFilters = new ArrayList<QFilter>();
      qFilters.add(new QFilter("org","=",Long.valueOf(org)));
      listModel.setTreeFilter(qFilters);
      // Sets a fixed node id as the current node before the tree is refreshed.
      listModel.setCurrentNodeId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
      treeListView.refreshTreeView();
    }
  }
}
