/*
 * List plugin for a dialog that picks a main-book voucher. setFilter narrows the list and the
 * btnok item hands the choice back to the caller. The organisation and book type come from the
 * custom params org and booktype. Vouchers already recorded as sources in gl_voucher_relation for
 * that organisation and destination book type are left out, together with two source types.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 主账簿凭证选择
 */
public class MainVoucherListF7 extends AbstractListPlugin implements ClickListener {

    /**
     * @param e 参数对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick acts only on btnok, so that item must be registered here.
        addItemClickListeners("btnok");
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String name = evt.getItemKey();
        if ("btnok".equals(name)) {
            // Only the first selected row's primary key is returned, even when several rows are
            // selected; the view closes whether or not anything was picked.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (null != selectedRows && selectedRows.size() > 0) {
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                this.getView().returnDataToParent(primaryKeyValue);
            }
            this.getView().close();
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Relations are matched by source-book organisation and destination book type, so a
        // voucher already recorded as a source for this book type cannot be picked again.
        QFBuilder vchQF = new QFBuilder().add("srcbook.org", "=", formShowParameter.getCustomParam("org"))
                .add("destbook.bookstype.id", "=", formShowParameter.getCustomParam("booktype"));
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid", vchQF.toArray());

        // Every srcvoucherid found goes into the not-in filter below.
        List<Long> exIds = new ArrayList<>(10);

        if (dyns != null && dyns.size() > 0) {

            for (DynamicObject dyn : dyns) {
                exIds.add(dyn.getLong("srcvoucherid"));
            }

        }

        //同步子账簿凭证，只能选择主账簿凭证
        QFilter filterOrg = new QFilter("org.id", "=", formShowParameter.getCustomParam("org"));
        QFilter filtervouc = new QFilter("booktype.accounttype", "=", "1");
        QFilter sourceFilter = new QFilter("sourcetype", "not in", new String[]{"1", "2"});
        QFilter exIdF = new QFilter("id", "not in", exIds);
        QFilter[] filter = {filterOrg, filtervouc, sourceFilter, exIdF};
        // The filters are appended to the event's list, so filters set by super.setFilter stay in
        // force.
        List<QFilter> qFilters = e.getQFilters();
        qFilters.addAll(Arrays.asList(filter));
    }
}
