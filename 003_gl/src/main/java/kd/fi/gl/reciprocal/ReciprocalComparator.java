/*
 * Orders reciprocal records first by base key, then within the same key by balance, business date
 * or business number, according to the compare type given at construction. Order type 1 sorts
 * amount and date ascending; any other value reverses them.
 */
package kd.fi.gl.reciprocal;

import java.util.Comparator;

public class ReciprocalComparator implements Comparator<ReciprocalRecord> {
    
    private String compareType;
    private int orderType;
    
    public ReciprocalComparator(String strCompareType, int iOrderType) {
        this.compareType = strCompareType;
        this.orderType = iOrderType;
    }

    @Override
    public int compare(ReciprocalRecord o1, ReciprocalRecord o2) {
        // Records with different base keys are never interleaved, whatever the compare type.
        if (o1.getBaseKey().compareTo(o2.getBaseKey()) > 0) {
            return 1;
        } else if (o1.getBaseKey().compareTo(o2.getBaseKey()) < 0) {
            return -1;
        }

        int comparator = 0;
        // An unrecognised compare type returns 0, leaving records with equal keys as equal.
        switch (compareType) {
        case "amount":
            comparator = getAmtCompareResult(o1, o2);
            break;
        case "date":
            comparator = getDateCompareResult(o1, o2);
            break;
        case "biznum":
            comparator = getBizNumCompareResult(o1, o2);
            break;
        }

        return comparator;
    }

    public int getAmtCompareResult(ReciprocalRecord o1, ReciprocalRecord o2) {

        if (this.orderType == 1) {
            return o1.getAmountBal().compareTo(o2.getAmountBal());
        } else {
            return o2.getAmountBal().compareTo(o1.getAmountBal());
        }
    }

    public int getDateCompareResult(ReciprocalRecord o1, ReciprocalRecord o2) {
        if (this.orderType == 1) {
            return o1.getBizDate().compareTo(o2.getBizDate());
        } else {
            return o2.getBizDate().compareTo(o1.getBizDate());
        }
    }

    public int getBizNumCompareResult(ReciprocalRecord o1, ReciprocalRecord o2) {
        // Business number always sorts ascending; equal numbers fall back to the balance
        // comparison in the configured direction.
        if (o1.getBizNum().compareTo(o2.getBizNum()) == 0) {
            return getAmtCompareResult(o1, o2);
        } else {
            return o1.getBizNum().compareTo(o2.getBizNum());
        }
    }

}
