/*
 * Holds five fixed column-width layouts for the voucher entry grid and applies one of them when
 * fields are shown or hidden. setVisibleAndWidth first sets visibility for the given keys. It
 * keeps "ratetype" hidden when indirect rate conversion is off. Then it writes each positive width
 * of the chosen layout to the matching grid column as a percentage.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.bd.rate.RateServiceHelper;

public class VoucherEditVisibleHelper {
    /**
     * Column property key used for the width setting.
     */
    private static final String W = "w";
    /**
     * Widths in percent, in constructor order: description, account, assist group, currency,
     * original amount, local rate, debit, credit, expire date, business number. A zero leaves that
     * column's width unchanged.
     */
    private static final VoucherEditWidthConfig CONFIG_1 = new VoucherEditWidthConfig(18, 16, 14, 6, 12, 10, 12, 12, 0, 0);
    private static final VoucherEditWidthConfig CONFIG_2 = new VoucherEditWidthConfig(25, 20, 23, 0, 0, 0, 15, 15, 0, 0);
    private static final VoucherEditWidthConfig CONFIG_3 = new VoucherEditWidthConfig(22, 18, 22, 8, 0, 0, 15, 15, 0, 0);
    private static final VoucherEditWidthConfig CONFIG_4 = new VoucherEditWidthConfig(18, 18, 16, 12, 0, 12, 12, 12, 0, 0);
    private static final VoucherEditWidthConfig CONFIG_5 = new VoucherEditWidthConfig(18, 16, 14, 0, 0, 0, 12, 12, 6, 12);
    private static final Map<Integer, VoucherEditWidthConfig> CONFIG_MAP = new HashMap<>(5);

    static {
        CONFIG_MAP.put(1, CONFIG_1);
        CONFIG_MAP.put(2, CONFIG_2);
        CONFIG_MAP.put(3, CONFIG_3);
        CONFIG_MAP.put(4, CONFIG_4);
        CONFIG_MAP.put(5, CONFIG_5);
    }

    private VoucherEditVisibleHelper() {
    }

    /**
     * An index outside 1 to 5 finds no layout, so only visibility changes. Showing "ratetype" is
     * undone when indirect conversion is disabled, while hiding it is never reversed.
     */
    protected static void setVisibleAndWidth(IFormView voucherEditView, int widthConfigIndex, boolean visiable, String... keys) {
        voucherEditView.setVisible(visiable, keys);


        boolean containRateType = ArrayUtils.contains(keys, "ratetype") && visiable;
        if (containRateType) {
            boolean enableIndirectRateConversion = RateServiceHelper.isEnableIndirectRateConversion();
            if (!enableIndirectRateConversion) {
                voucherEditView.setVisible(Boolean.FALSE, "ratetype");
            }
        }

        EntryGrid entryGrid = voucherEditView.getControl("entries");
        VoucherEditWidthConfig voucherEditWidthConfig = CONFIG_MAP.get(widthConfigIndex);
        if (!Objects.isNull(voucherEditWidthConfig)) {
            Map<String, Integer> widthMap = voucherEditWidthConfig.getWidthMap();
            for (Map.Entry<String, Integer> entry : widthMap.entrySet()) {
                Integer width = entry.getValue();
                // Skips zero widths. With index 2, for example, edescription becomes "25%" while
                // currency, oriamount, localrate, expiredate and businessnum keep their current
                // widths.
                if (width > 0) {
                    entryGrid.setColumnProperty(entry.getKey(), W, new LocaleString(width + "%"));
                }
            }
        }
    }
}
