/*
 * Fills two custom print data sources from the live form model of the page being printed.
 * loadCustomData finds the form view for the page id in the current session and then picks a
 * builder by data source name. The "head" source gets one row with the organization, period and
 * book type names. The "custombody" source gets one row per entry line: for "gl_balancesheet"
 * asset and equity entries are paired by index into shared rows, and other forms print their
 * "entryentity" lines. Money cells are formatted with a currency format built from the form's
 * "basecurrency", and zero amounts get no cell at all.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.exception.BOSException;

public class BalanceSheetPrintPluginNew extends AbstractPrintPlugin {
    /**
     * User format settings loaded once per plugin instance. getCurFormat overwrites its currency
     * symbol and fraction digits in place, so the last call decides what later formats use.
     */
    private final FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();    //获取数据源对象
        String pageId = dataSource.getPageId();               //获取页面标识
        FormDataModel model = this.getModel(pageId);          //获取页面信息
        // If the page's view is no longer in the session there is no model to read, and no rows
        // are added to any data source.
        if (model == null)
        {
            return;
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows(); //获取自定义数据行列表
        //获取标识，判断是哪个数据源
        String dsName = dataSource.getDsName();
        // Data sources other than "head" and "custombody" fall through without rows from this
        // plugin.
        switch (dsName){
            case "head":
                //构建头部数据源对象，加入到列表中
                handleHeadDataSource(customDataRows, model);
                break;

            case "custombody":
                // Any failure while building body rows is rethrown wrapped in BOSException.
                try {
                    handleRowDataSource(customDataRows, model);
                } catch (Exception exp) {
                    throw new BOSException(exp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the single header row. The primary keys of all selected organizations go into one
     * "in" filter, but queryOne yields a single row, so only one organization name is printed even
     * when several are selected; with no match the org cell is an empty string.
     */
    private void handleHeadDataSource(List<DataRowSet> customDataRows, FormDataModel model) {
        DataRowSet dataRowSet = new DataRowSet();
        StringBuilder builder = new StringBuilder();
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
        Collection<Long> orgId = new LinkedList();
        for(DynamicObject org: orgs){
            // The cast requires each organization's primary key to be a Long.
            orgId.add((Long) org.getDynamicObject("fbasedataid").getPkValue());
        }

        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "in",orgId.toArray()).toArray());
        if(orgDyn != null){
            builder.append(orgDyn.getString("name"));
        }

        //封装进DataRowSet表格中
        dataRowSet.put("org", new TextField(builder.toString()));
        // Period and book type are read without a null check, so both must be set on the form
        // before printing.
        DynamicObject period = (DynamicObject) model.getValue("period");
        dataRowSet.put("period", new TextField(period.getString("name")));
        DynamicObject bookType = (DynamicObject) model.getValue("booktype");
        dataRowSet.put("booktype", new TextField(bookType.getString("name")));
        customDataRows.add(dataRowSet);
    }

    private void handleRowDataSource(List<DataRowSet> customDataRows, FormDataModel model) {
        // The entity name of the form decides the layout: the balance sheet has two entry lists
        // that must be merged side by side, while other forms have one list.
        String name = model.getDataEntityType().getName();
        if("gl_balancesheet".equals(name)){
            String[] entries = {"assetentryentity","equityentryentity"};
            setObjects(entries, customDataRows,model);
        }
        else{
            DynamicObjectCollection entryentity = model.getEntityEntity("entryentity");
            // The format is built once before the loop and reused for both amount columns of every
            // row.
            Format format = getCurFormat(model,"basecurrency");
            for(DynamicObject entity : entryentity){
                DataRowSet rowSet = new DataRowSet();
                DynamicObject object = entity.getDynamicObject("project");
                // Lines without a project get no "project" cell.
                if(object != null)
                {
                    rowSet.put("project", new TextField(object.getString("name")));
                }
                rowSet.put("index", new TextField(entity.getString("index")));
                rowSet.put("balrowid",new TextField(entity.getString("balrowid")));

                handleMoneyWithCur(rowSet,format,entity,"currentperiod");
                handleMoneyWithCur(rowSet,format,entity,"yearcount");

                // Rate columns are only added for "gl_taxshow", as raw strings with no currency
                // formatting.
                if("gl_taxshow".equals(name)){
                    rowSet.put("preyearperiodrate", new TextField(entity.getString("preyearperiodrate")));
                    rowSet.put("preperiodrate", new TextField(entity.getString("preperiodrate")));
                    rowSet.put("preyearrate", new TextField(entity.getString("preyearrate")));
                }
                customDataRows.add(rowSet);
            }
        }
    }

    /**
     * Pairs asset row i with equity row i in one print row. flag is true when there are more asset
     * rows. Example: 5 asset rows and 3 equity rows: the first loop fills rows 0–2 with both
     * sides, and the second loop fills rows 3–4 with the asset side only. With equal sizes flag is
     * false, and the second loop runs zero times.
     */
    private void setObjects(String[] entries,List<DataRowSet> objectList,FormDataModel model) {
        DynamicObjectCollection assetColl = model.getEntryEntity(entries[0]);
        DynamicObjectCollection equityColl = model.getEntryEntity(entries[1]);

        boolean flag = assetColl.size() > equityColl.size();
        //获取货币格式
        Format format = getCurFormat(model,"basecurrency");

        DynamicObjectCollection minColl = flag ? equityColl : assetColl;
        for (int i = 0; i < minColl.size(); i++) {
            DataRowSet rowSet = new DataRowSet();
            // In the shared range "seq" comes from the shorter list; in the tail it comes from the
            // longer one.
            if(minColl.get(i) != null) {rowSet.put("seq", new TextField(((DynamicObject)minColl.get(i)).getString("seq")));}
            buildAsset((DynamicObject)assetColl.get(i), rowSet,format);
            buildEquity((DynamicObject) equityColl.get(i),rowSet,format);
            objectList.add(rowSet);
        }

        DynamicObjectCollection maxColl = flag ? assetColl : equityColl;
        for (int i = minColl.size(); i < maxColl.size(); i++) {
            DataRowSet rowSet = new DataRowSet();
            if(maxColl.get(i) != null) {rowSet.put("seq",new TextField(((DynamicObject)maxColl.get(i)).getString("seq")));}
            if(flag){
                buildAsset((DynamicObject)assetColl.get(i), rowSet,format);
            }
            else{
                buildEquity((DynamicObject)equityColl.get(i), rowSet,format);
            }
            objectList.add(rowSet);
        }
    }

    private void buildAsset(DynamicObject dynamicObject, DataRowSet rowSet,Format format) {
        // A null entry leaves the asset cells unset, so that side prints blank.
        if(dynamicObject == null){return;}
        //在这里的dynamicObject是一个资产部分的一行数据
        DynamicObject assetObject = dynamicObject.getDynamicObject("asset");
        String asset = "";
        if(assetObject != null){asset = assetObject.getString("name");}
        rowSet.put("asset",new TextField(asset));
        handleMoneyWithCur(rowSet,format,dynamicObject,"assetbegin");
        handleMoneyWithCur(rowSet,format,dynamicObject,"assetclose");
    }

    private void buildEquity(DynamicObject dynamicObject,DataRowSet rowSet,Format format){
        if(dynamicObject == null){return;}
        //在这里dynamicObject是一个负债部分的一行数据
        DynamicObject equityObject = dynamicObject.getDynamicObject("equity");
        // When the row has no equity reference, the equity cell gets null text rather than an
        // empty string.
        String equity = null;
        if(equityObject != null){
            equity = equityObject.getString("name");
        }
        rowSet.put("equity",new TextField(equity));
        handleMoneyWithCur(rowSet,format,dynamicObject,"equitybegin");
        handleMoneyWithCur(rowSet,format,dynamicObject,"equityclose");
    }

    private FormDataModel getModel(String pageId) {
        FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
        // Returns null when the page's view has left the session; loadCustomData treats that as
        // "nothing to print".
        if (view == null) {
            return null;
        }
        return (FormDataModel) view.getModel();
    }

    //获取用户的货币格式
    private Format getCurFormat(FormDataModel model, String cur) {
        // With no base currency on the form, the fallback is the ￥ symbol with at least four
        // fraction digits.
        DynamicObject curDyn = (DynamicObject) model.getValue(cur);
        if(curDyn == null){
            // 使用默认货币
            fobj.getCurrencyFormat().setCurrencySymbols("￥");
            fobj.getCurrencyFormat().setMinimumFractionDigits(4);

            return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        }
        // The currency's amount precision sets the minimum fraction digits, and a null sign
        // becomes an empty symbol. Example: precision 2 and sign "$" give an amount of 1234.5 at
        // least two decimals with the "$" symbol.
        int amtprecision = curDyn.getInt("amtprecision");
        String sign = curDyn.getString("sign") == null ? "" : curDyn.getString("sign");
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
        return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
    }

    /**
     * Writes a formatted cell under the same key as the field. Zero amounts get no cell and so
     * print blank. The amount must be non-null, because compareTo throws on null.
     */
    private void handleMoneyWithCur(DataRowSet rowSet, Format format, DynamicObject object,String money) {
        if(object == null){return;}

        BigDecimal bigDecimal = object.getBigDecimal(money);
        if(BigDecimal.ZERO.compareTo(bigDecimal) != 0){
            rowSet.put(money, new TextField(format.format(bigDecimal)));
        }
    }
}
