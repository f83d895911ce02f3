/*
 * Decides whether a given year and period count as closed for an organisation's account book. It
 * first looks up the book's current period, then, only for earlier periods, the periods recorded
 * as opened for that book. The batch method runs the same check once for each distinct
 * organisation.
 */
package kd.fi.gl.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.QFBuilder;

public class GLAccountBookServiceImpl implements GLAccountBookService {
    private static final Log logger = LogFactory.getLog(GLAccountBookServiceImpl.class);
    @Override
    public boolean isAccountBookClose(String org, String bookType, String year, String period){
        //判断说明：
        //参数为空或账簿不存在时，视为已关账
        //传入期间大于等于账簿当前期间时，返回未关账
        //传入期间早于账簿当前期间时，已开启期间中有该期间则返回未关账，否则返回已关账

        if (DebugTrace.enable() && logger.isInfoEnabled()) {
            // Parameters are logged only when DebugTrace is on and info logging is enabled, so
            // normal calls skip building the message.
            logger.info("GLAccountBookServiceImpl.isAccountBookClose is called, params are: org:{},booktype:{},year:{},period:{}",
                        org, bookType, year, period);
        }
        //参数为空
        if(StringUtils.isBlank(org) || StringUtils.isBlank(year) || StringUtils.isBlank(period)){
            // A blank bookType is not part of this check; it only changes how the book is selected
            // below.
            return true;
        }
        //查询账簿信息
        QFBuilder qfBuilder = new QFBuilder();
        // The book is matched by organisation number here, while the opened-period query further
        // down filters by the ids read from the returned book row.
        qfBuilder.add("org.number", "=", org);
        if(StringUtils.isNotBlank(bookType)){
            qfBuilder.add("bookstype.number", "=", bookType);
        }else {
            // With no book type number given, the filter falls back to the main-book account type,
            // so the main book is the one checked.
            qfBuilder.add("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        }
        // The aliases periodyear and periodnumber are the keys read by getInt below; renaming them
        // in the select string breaks those reads.
        DynamicObject accountBookDO = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype,periodtype,curperiod.periodyear periodyear,"
                +"curperiod.periodnumber periodnumber", qfBuilder.toArray());
        //账簿信息为空时，返回已关账
        if(null == accountBookDO){ return true;}
        //计算账簿当前期间和传入期间
        int curPeriodValue = accountBookDO.getInt("periodyear") * 1000 + accountBookDO.getInt("periodnumber");
        // Year and period are folded into one int as year*1000+period, so 2023 period 5 becomes
        // 2023005 and sorts after 2022012. This holds while period numbers stay below 1000; a
        // non-numeric year or period makes parseInt throw NumberFormatException.
        int periodValue = Integer.parseInt(year) * 1000 + Integer.parseInt(period);
        //若传入期间大于等于当前期间，直接返回未关闭
        if(periodValue >= curPeriodValue){ return false;}

        //查询账簿已开启期间
        qfBuilder.clear();
        qfBuilder.add("org","=", accountBookDO.getLong("org"));
        qfBuilder.add("booktype","=", accountBookDO.getLong("bookstype"));
        DynamicObjectCollection openedPeriods = QueryServiceHelper.query("gl_openedperiod",
                "period.periodyear periodyear,period.periodnumber periodnumber", qfBuilder.toArray());
        //如果账簿已开启期间为空，则返回true
        if(openedPeriods.isEmpty()){ return true;}
        // Each opened period is encoded the same way as periodValue, so the contains check
        // compares like with like.
        List<Integer> openedPeriodValues = openedPeriods.stream()
                .map(x-> x.getInt("periodyear") * 1000 + x.getInt("periodnumber"))
                .collect(Collectors.toList());
        //若已开启期间中无此期间，则已关闭
        return !openedPeriodValues.contains(periodValue);
    }

    @Override
    public Map<String,Boolean> isAccountBookCloseBatch(List<String> orgs,String bookType, String year, String period){
        // distinct() is needed because Collectors.toMap throws IllegalStateException on a
        // duplicate key; each organisation then triggers its own pair of queries.
        return orgs.stream().distinct()
                .collect(Collectors.toMap(x->x,x -> isAccountBookClose(x,bookType, year,period)));
    }
}
