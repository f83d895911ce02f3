/*
 * Models one ACCTAGE formula built from a positional parameter list and accumulates its amounts
 * for each combination of floating dimension values. The constructor reads the currency, assist
 * string, expire date, aging day bounds and flags. getAgeRange turns the expire date and the day
 * bounds into a closed date window. add spreads an amount over every value combination of the
 * dimensions in floatFlexList, keyed by the values joined with a vertical bar. So callers must
 * fill floatFlexList before calling add.
 */
package kd.fi.gl.acccurrentfloat.constant;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * ACCTAGE取数公式对象
 */
public class AcccurrentFormula {
    private static final String IS_UNDUE = "1";
    private static final String CACULATE_BY_EXPIREDATE = "1";
    /**
     * Index 10 equal to "-1" marks local currency. Indices 7 and 9 are compared against the String
     * "1", so only that exact String sets those flags.
     */
    private static final String IS_LOCALCURRENCY = "-1";
    private String key;
    private String acctAssistListStr;
    private String currencyNumber;
    private Date expireDate;
    private int agingDayFrom;
    private int agingDayTo;
    private boolean isCaculatebyExpireDate;
    private boolean isUnDue;
    private boolean isLocalCurrency;
    private Set<Long> accountIds;
    /**
     * 存储非浮动维度条件 e.g. big:1723062323593616384|
     */
    private Map<String, Set<Object>> nonFloatAssgrpMap = new HashMap<>(4);

    public Map<String, Set<Object>> getNonFloatAssgrpMap() {
        return nonFloatAssgrpMap;
    }

    public void setNonFloatAssgrpMap(Map<String, Set<Object>> nonFloatAssgrpMap) {
        this.nonFloatAssgrpMap = nonFloatAssgrpMap;
    }

    /**
     * 存储取数结果,key为组合的辅助核算项编码，value为对应的余额
     */
    Map<String, BigDecimal> resultMap = new HashMap<>(1024);

    /**
     * 用来存储组合表的浮动维度，联动account用的，剩余的像Currency基础关联中的冗余字段与NonFloat逻辑一致
     */
    List<String> floatAssistNumbers = new ArrayList<>(8);

    /**
     * 用来存储浮动维度到引用编码的关系 e.g. big 代表客户
     */
    List<String> floatFlexList = new ArrayList<>(4);

    /**
     * 存储非浮动维度编码
     */
    List<String> nonFloatAssistNumbers = new ArrayList<>(8);

    private String errorMsg;
    private Range<Date> ageDateRange;

    public List<String> getNonFloatAssistNumbers() {
        return nonFloatAssistNumbers;
    }

    public void addNonFloatAssistNumber(String nonFloatAssistNumber) {
        this.nonFloatAssistNumbers.add(nonFloatAssistNumber);
    }

    public List<String> getFloatAssistNumbers() {
        return floatAssistNumbers;
    }

    public List<String> getFloatFlexList() {
        return floatFlexList;
    }

    public void setFloatFlexList(List<String> floatFlexList) {
        this.floatFlexList = floatFlexList;
    }

    /**
     * 计算账龄的RANGE区间。
     *
     * @return RANGE，公式无时间则返回null。
     *
     */
    public Range<Date> getAgeRange() {
        // A cached window exists only when expireDate was set, and setDefaultExpireDate never
        // replaces a set date, so the cache stays in step with the date.
        if (ageDateRange != null) {
            return ageDateRange;
        }
        if (expireDate == null) {
            return null;
        }
        int ageFrom = agingDayFrom;
        Range<Integer> daysRange;
        // Due ranges count days back from the expire date, while undue ranges negate and swap the
        // bounds to count forward. For example, with from 0 and to 30, due gives days [0,30] and a
        // window from 30 days before the expire date up to the expire date itself. Undue gives
        // days [-30,0] and a window from the expire date to 30 days after it.
        if (!isUnDue) {
            daysRange = Range.closed(ageFrom, agingDayTo);
        } else {
            daysRange = Range.closed(-1 * agingDayTo, -1 * ageFrom);
        }
        // The larger day count yields the earlier date, so it goes first to keep the Range lower
        // bound not after its upper bound.
        ageDateRange = Range.closed(getLastDay(expireDate, daysRange.upperEndpoint()),
                getLastDay(expireDate, daysRange.lowerEndpoint()));

        return ageDateRange;
    }

    /**
     * Moves the date back i days by setting DAY_OF_MONTH; the lenient GregorianCalendar rolls this
     * across month and year borders, and a negative i moves forward. It then zeroes the HOUR,
     * MINUTE and SECOND fields.
     */
    private static Date getLastDay(Date date, int i) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - i);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     * 通过浮动公式解析完成的字段获取到账龄的设置，组装公式对象，为了供后续账龄、科目和核算项的处理，分离余额。
     * index=0，组织编码。
     * index=1，账簿编码。
     * index=2，核算维度。
     * index=3，币别编码。
     * index=4，截至日期。
     * index=5，账龄模型起始天（负表示未到期）。
     * index=6，账龄模型结束天（负表示未到期）。
     * index=7，是否按照截至日期计算账龄，1-是。
     * index=8，指定汇率、按照过账日期，指定汇率的日期。日期字符串，或者null
     * index=9，是否计算未到期的额度（如果是未到期，则存放的是负数，一般用于应付款中预付款、应收款中预收款的计算），1-是，-1 否.
     * index=10, 本币或原币
     *
     * @param entry 浮动表格参数解析entry
     */
    public AcccurrentFormula(Map.Entry<String, Object> entry) throws ParseException {
        this.key = entry.getKey();
        @SuppressWarnings("unchecked")
        List<Object> paramFields = (List) entry.getValue();
        this.acctAssistListStr = (String) paramFields.get(2);
        this.currencyNumber = (String) paramFields.get(3);
        // expiredate从表格传过来是一个String，需要在这里转一下。
        Object expireObj = paramFields.get(4);
        // A blank index 4 leaves expireDate null, so getAgeRange returns null until
        // setDefaultExpireDate supplies a date. A malformed date throws ParseException to the
        // caller.
        if (!StringUtils.isBlank(expireObj)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.expireDate = simpleDateFormat.parse((String) expireObj);
        }
        // Both bounds must be numeric strings. Sorting afterwards lets them arrive in either
        // order, so "30" and "0" become from 0, to 30.
        this.agingDayFrom = Integer.parseInt((String) paramFields.get(5));
        this.agingDayTo = Integer.parseInt((String) paramFields.get(6));
        sortAgeDayFromAndTo();
        this.isCaculatebyExpireDate = CACULATE_BY_EXPIREDATE.equals(paramFields.get(7));
        this.isUnDue = IS_UNDUE.equals(paramFields.get(9));
        // isLocalCurrency stays false when the list has ten or fewer fields. Otherwise a
        // basecurrency or empty currency number forces it true, and any other currency follows
        // index 10.
        if(paramFields.size() > 10) {
            if("basecurrency".equalsIgnoreCase(this.currencyNumber) || StringUtils.isEmpty(this.currencyNumber)) {
                isLocalCurrency = true;
            }else{
                isLocalCurrency = IS_LOCALCURRENCY.equals(paramFields.get(10));
            }
        }

    }

    /**
     * Fills expireDate only when the formula gave none, so a date parsed from the formula is kept.
     */
    public void setDefaultExpireDate(Date defaultExpireDate) {
        if(StringUtils.isBlank(this.expireDate)) {
            this.expireDate = defaultExpireDate;
        }
    }

    private void sortAgeDayFromAndTo() {
        if (this.agingDayFrom > this.agingDayTo) {
            int timesMin = this.agingDayTo;
            int timesMax = this.agingDayFrom;
            this.agingDayFrom = timesMin;
            this.agingDayTo = timesMax;
        }
    }

    /**
     * 记录浮动公式中配置的浮动维度。
     *
     * @param floatAssistNumber 浮动维度编码
     */
    public void addFloatAssistNumber(String floatAssistNumber) {
        floatAssistNumbers.add(floatAssistNumber);
    }

    /**
     * 将金额累加到各浮动维度值编码组合对应的结果上。
     *
     * @param amount            累加的金额
     * @param flexToValNumbersMap 各浮动维度对应的值编码集合
     */
    public void add(BigDecimal amount, Map<String, Set<String>> flexToValNumbersMap) {
        // Builds the cartesian product of value numbers in floatFlexList order, extending each
        // prefix with one value plus a trailing bar. For example, floatFlexList [big, cur] with
        // big mapped to {A, B} and cur to {X} gives A|X| and B|X|. These become keys A|X and B|X,
        // and each is increased by amount.
        Set<StringBuilder> builderSet = new HashSet<>(4);
        Set<StringBuilder> lastBuilderSet = new HashSet<>(4);
        StringBuilder emptyBuilder = new StringBuilder();
        builderSet.add(emptyBuilder);
        for (String refFlex : floatFlexList) {
            lastBuilderSet.clear();
            lastBuilderSet.addAll(builderSet);
            builderSet.clear();
            // An empty value set for any dimension empties the product, so nothing is added for
            // that amount.
            Set<String> valNumbers = flexToValNumbersMap.get(refFlex);
            for (StringBuilder lastBuilder : lastBuilderSet) {
                for (String number : valNumbers) {
                    StringBuilder curBuilder = new StringBuilder();
                    curBuilder.append(lastBuilder);
                    curBuilder.append(number);
                    curBuilder.append("|");
                    builderSet.add(curBuilder);
                }
            }
        }
        // StringBuilder uses identity equality, so the texts are gathered into a String set and
        // each distinct key is credited once.
        Set<String> numbersKeySet = new HashSet<>(8);
        for (StringBuilder builder : builderSet) {
            builder.deleteCharAt(builder.length() - 1);
            String key = builder.toString();
            numbersKeySet.add(key);
        }
        for (String numbersKey : numbersKeySet) {
            // computeIfAbsent seeds a missing key with zero, and put stores the new sum because
            // BigDecimal is immutable.
            BigDecimal assAmount = resultMap.computeIfAbsent(numbersKey, x -> new BigDecimal("0"));
            assAmount = assAmount.add(amount);
            resultMap.put(numbersKey, assAmount);
        }
    }

    /**
     * 取本公式的取值结果。
     *
     * @return 结果
     */
    public Map<String, BigDecimal> getFormulaAmount() {
        // Returns the live map that add updates, which is the same map getResultMap returns.
        return resultMap;
    }

    public String getKey() {
        return key;
    }

    public int getAgingDayFrom() {
        return agingDayFrom;
    }

    public int getAgingDayTo() {
        return agingDayTo;
    }

    public boolean isCaculatebyExpireDate() {
        return isCaculatebyExpireDate;
    }

    public boolean isUnDue() {
        return isUnDue;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public String getAcctAssistListStr() {
        return acctAssistListStr;
    }

    public boolean isLocalCurrency() {
        return isLocalCurrency;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<String, BigDecimal> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, BigDecimal> resultMap) {
        this.resultMap = resultMap;
    }
}
