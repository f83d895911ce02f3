package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * A report data plug-in made of a detail query and a total query: the detail rows are queried
 * first, then the total rows are added, worked out from the detail rows or, when the detail does
 * not allow it, on their own for the selected object (kept in the context in its string form).
 */
public abstract class TotalCalculateReportPlugin<T> extends AbstractReportListDataPlugin {

    private static final String SELECT_OBJ = "selectobj";

    private final DetailQuery<T> detailQuery;
    private final TotalQuery<T> totalQuery;
    private Context context = new Context();

    protected TotalCalculateReportPlugin(DetailQuery<T> detailQuery, TotalQuery<T> totalQuery) {
        this.detailQuery = detailQuery;
        this.totalQuery = totalQuery;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        setQueryParam(queryParam);
        context = new Context();
        DataSet detail = detailQuery.query(queryParam, (T) selectedObj, context);
        if (needCalculateTotalWithDetailAfterDetailQuery(detailQuery)) {
            return detail.union(totalQuery.query(queryParam, (T) selectedObj, detail.copy(), context));
        }
        // The totals are worked out on their own for the selected object, taken back from the
        // string form it is kept in between requests.
        context.registerContext(SELECT_OBJ, serializeSelectObj(selectedObj));
        T obj = (T) deSerializeSelectObj((String) context.query(SELECT_OBJ));
        return detail.union(totalQuery.query(queryParam, obj, context));
    }

    protected Context getContext() {
        return context;
    }

    /** Whether the totals come from the detail rows just queried. */
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<T> detailQuery) {
        return true;
    }

    protected String serializeSelectObj(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }

    protected Object deSerializeSelectObj(String str) {
        return SerializationUtils.fromJsonString(str, Object.class);
    }
}
