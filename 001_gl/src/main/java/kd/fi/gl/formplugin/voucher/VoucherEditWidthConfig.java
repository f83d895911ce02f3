/*
 * Maps the ten voucher entry-grid column keys to width percentages, given in a fixed constructor
 * order; a zero width tells the caller to leave that column alone.
 */
package kd.fi.gl.formplugin.voucher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VoucherEditWidthConfig implements Serializable {
    private static final long serialVersionUID = -3227795142442136848L;

    /**
     * Keyed by grid column key. Each instance holds exactly the ten keys set in the constructor.
     */
    private Map<String, Integer> widthMap = new HashMap<>(10);

    protected VoucherEditWidthConfig(int eDescWidth, int acctWidth, int assgrpWidth, int currencyWidth, int oriAmountWidth, int rateLWidth,
                                     int dLocWidth, int cLocWidth, int expireDateWidth, int businessNumWidth) {
        widthMap.put("edescription", eDescWidth);
        widthMap.put("account", acctWidth);
        widthMap.put("assgrp", assgrpWidth);
        widthMap.put("currency", currencyWidth);
        widthMap.put("oriamount", oriAmountWidth);
        widthMap.put("localrate", rateLWidth);
        widthMap.put("debitlocal", dLocWidth);
        widthMap.put("creditlocal", cLocWidth);
        widthMap.put("expiredate", expireDateWidth);
        widthMap.put("businessnum", businessNumWidth);
    }

    /**
     * Returns the internal map itself, so changes made through it alter this shared configuration.
     */
    protected Map<String, Integer> getWidthMap() {
        return widthMap;
    }
}
