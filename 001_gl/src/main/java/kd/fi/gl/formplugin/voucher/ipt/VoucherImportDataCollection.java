/*
 * Holds one import batch's voucher rows as a list and, on each add, builds the indexes
 * VoucherImportContext reads. These are the sets of org, book type and period numbers, the
 * earliest and latest booked dates, and a table of dimension base data numbers keyed by dimension
 * key and org number. The list constructor wraps each source map in a VoucherImportInfo and passes
 * it through add, so the indexes match the rows added that way.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @desc: 凭证导入数据集合 维护凭证导入源头数据
 */
public class VoucherImportDataCollection extends ArrayList<VoucherImportInfo> {

    /**
     * 组织编号集合
     */
    private final Set<String> orgNumberSet;
    /**
     * 账簿类型编号集合
     */
    private final Set<String> bookTypeNumberSet;

    /**
     * 期间编号集合
     */
    private final Set<String> periodNumberSet;

    /**
     * 凭证头最小日期
     */
    private Date minDate;

    /**
     * 凭证头最大日期
     */
    private Date maxDate;

    /**
     * 核算维度编号 对应的核算维度基础资料编号
     * 0: 序列化核算维度编号
     * 1: 组织编号
     * 2: 核算维度基础资料编号
     */
    private final Table<String, String, Set<String>> flex_org_baseDataNums;

    /**
     * Creates empty index sets sized to the expected row count, and an empty dimension table.
     */
    protected VoucherImportDataCollection(int size) {
        super(size);
        this.orgNumberSet = new HashSet<>(size);
        this.bookTypeNumberSet = new HashSet<>(size);
        this.periodNumberSet = new HashSet<>(size);
        this.flex_org_baseDataNums = HashBasedTable.create();
    }

    protected VoucherImportDataCollection(List<Map<String, Object>> sourceDataList) {
        this(sourceDataList.size());
        for (Map<String, Object> sourceDataInfoMap : sourceDataList) {
            VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceDataInfoMap);
            this.add(voucherImportInfo);
        }
    }

    /**
     * The indexes follow only rows added through this method. It is final, so subclasses cannot
     * bypass the index updates.
     */
    @Override
    public final boolean add(VoucherImportInfo voucherImportInfo) {
        boolean add = super.add(voucherImportInfo);
        if (add) {
            // Null or repeated numbers are stored as given. The context drops blank ones later.
            this.orgNumberSet.add(voucherImportInfo.getOrgNumber());
            this.bookTypeNumberSet.add(voucherImportInfo.getBookTypeNumber());
            this.periodNumberSet.add(voucherImportInfo.getPeriodNumber());
            Date bookedDate = voucherImportInfo.getBookedDate();
            // 初始化 凭证头 最小日期、最大日期
            if (this.minDate == null || ((bookedDate != null) && this.minDate.compareTo(bookedDate) > 0)) {
                this.minDate = bookedDate;
            }
            if (this.maxDate == null || ((bookedDate != null) && this.maxDate.compareTo(bookedDate) < 0)) {
                this.maxDate = bookedDate;
            }
            // 初始化核算维度基础资料编号
            Map<String, Set<String>> flexFieldBaseDataNumsMap = voucherImportInfo.getVoucherImportEntryInfoCollection().getFlexFieldBaseDataNumsMap();
            // For each dimension key, the base data numbers are unioned under this row's org
            // number. The first set is a new copy, so later merges do not mutate the row's own
            // set.
            for (Map.Entry<String, Set<String>> entry : flexFieldBaseDataNumsMap.entrySet()) {
                Set<String> baseDataNums = this.flex_org_baseDataNums.get(entry.getKey(), voucherImportInfo.getOrgNumber());
                if (baseDataNums == null) {
                    baseDataNums = new HashSet<>(entry.getValue());
                } else {
                    baseDataNums.addAll(entry.getValue());
                }
                this.flex_org_baseDataNums.put(entry.getKey(), voucherImportInfo.getOrgNumber(), baseDataNums);
            }
        }

        return add;
    }

    /**
     * Rebuilds the original source maps in list order.
     */
    protected List<Map<String, Object>> getSourceDataList() {
        return this.stream().map(VoucherImportInfo::getSourceDataInfoMap).collect(Collectors.toList());
    }

    protected Set<String> getOrgNumberSet() {
        return orgNumberSet;
    }

    protected Set<String> getBookTypeNumberSet() {
        return bookTypeNumberSet;
    }

    protected Set<String> getPeriodNumberSet() {
        return periodNumberSet;
    }

    protected Date getMinDate() {
        return minDate;
    }

    protected Date getMaxDate() {
        return maxDate;
    }

    protected Table<String, String, Set<String>> getFlex_org_baseDataNums() {
        return flex_org_baseDataNums;
    }
}
