/*
 * Seeds cash flow items for a new tenant by running SQL scripts bundled as resources. The upgrade
 * hook first checks that all ten listed assist item types exist and that no gl_cashflowitem record
 * exists. Only then does doInitCFItem read each table's script through getSqlList and execute it
 * line by line in a new transaction. Otherwise it logs a skip; both paths report success unless an
 * exception occurs.
 */
package kd.fi.gl.upgradeservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 总账基础数据
 */
public class GLBaseDataInitService implements IUpgradeService {
    private static final Log LOG = LogFactory.getLog(GLBaseDataInitService.class);
    private static final DBRoute FI = DBRoute.of("fi");

    private static final String DIR = "glbasedata";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // && short-circuits, so the cash flow item check runs only when the assist items are
            // present.
            if (alreadyInitAssistItem() && !existCFItem()) {
                doInitCFItem();
                result.setLog("init success");
            } else {
                result.setLog("is not new user, skip init");
            }
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void doInitCFItem() {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // The stream handles one table at a time in this order, so a table's script is
                // read only after the previous table's lines have run.
                Stream.of("t_gl_cashflowitem", "t_gl_cashflowitem_l", "t_gl_cashflowitemacttype")
                        .map(this::getSqlList)
                        .flatMap(Collection::stream)
                        .forEach(sql -> DB.execute(FI, sql.replace("100000", String.valueOf(OrgUnitServiceHelper.getRootOrgId()))));
            } catch (Exception e) {
                // Rollback is marked before rethrowing, so no line from any of the three scripts
                // stays applied and the hook reports the failure.
                handle.markRollback();
                throw e;
            }
        }
    }

    private boolean alreadyInitAssistItem() {
        Map<Long, Boolean> assistToExists = Stream.of(
                        251805847271815168L,
                        1318155972065102848L,
                        1318156698132679680L,
                        1318157205878344704L,
                        1318157720443948032L,
                        1318158015420959744L,
                        1318158300910454784L,
                        1318162825901770752L,
                        1318158552140875776L,
                        1318156985559944192L)
                .collect(Collectors.toMap(x -> x, x -> Boolean.FALSE));
        try (DataSet assists = QueryServiceHelper.queryDataSet(GLBaseDataInitService.class.getName() + ".alreadyInitAssistItem", "bd_asstacttype", "id", new QFilter[]{}, "id")) {
            while (assists.hasNext()) {
                // Ids that are not in the map are ignored; a listed id seen in the query flips to
                // TRUE.
                assistToExists.computeIfPresent(assists.next().getLong("id"), (k, v) -> Boolean.TRUE);
            }
        }
        // True only when all ten listed ids were found; for example, if nine are found, one stays
        // FALSE and the method returns false.
        return !(assistToExists.containsValue(false));
    }

    private List<String> getSqlList(String tableName) {
        List<String> result = new ArrayList<>(100);
        try (InputStream inputStream = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(String.format("%s/%s_init.sql", DIR, tableName))) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.add(line);
            }
        } catch (IOException e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }
        return result;
    }

    private boolean existCFItem() {
        // An empty filter array means any cash flow item record counts.
        return QueryServiceHelper.exists("gl_cashflowitem", new QFilter[0]);
    }

}
