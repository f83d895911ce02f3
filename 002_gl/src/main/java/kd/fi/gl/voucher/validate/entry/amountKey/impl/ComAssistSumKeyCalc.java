/*
 * Builds a summary key from the values of the account table's balanced common assist dimensions,
 * so entries are grouped by the combination of those values. Each calc overload streams the
 * balanced keys in order and collects the long read for each key into a ComAssistSumKey. That key
 * is an ArrayList, so it inherits list equality and hashing, and position matters. getDescription
 * walks the balanced assists in the same order, alongside the stored ids, to build a readable
 * label.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.stream.Collector;

import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

public class ComAssistSumKeyCalc implements ISumKeyCalc<ComAssistSumKeyCalc.ComAssistSumKey> {

    @Override
    public ComAssistSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys().stream().collect(Collector.of(
                ComAssistSumKey::new,
                (result, comAssistKey) -> {
                    // Entry wrappers hold the value under the field name GLField.id_ builds from
                    // the key, whereas interface rows below are read by the bare key.
                    result.add(entryWrapper.getLong(GLField.id_(comAssistKey)));
                },
                (r1, r2) -> {
                    // The combiner is used only when the stream is split; it appends r2 after r1,
                    // so the key order still matches the balanced-key order.
                    r1.addAll(r2);
                    return r1;
                }, Collector.Characteristics.IDENTITY_FINISH));
    }

    @Override
    public ComAssistSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys().stream().collect(Collector.of(
                ComAssistSumKey::new,
                (result, comAssistKey) -> {
                    result.add(rowWrapper.getRow().getLong(comAssistKey));
                },
                (r1, r2) -> {
                    r1.addAll(r2);
                    return r1;
                }, Collector.Characteristics.IDENTITY_FINISH));
    }

    public static class ComAssistSumKey extends ArrayList<Long> implements ISumKey {

        public ComAssistSumKey() {
            super(3);
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            StringJoiner tipBuilder = new StringJoiner(",");
            Iterator<CommonAssist> balancedAssistIterator = vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssists().iterator();
            Iterator<Long> pkIterator = this.iterator();
            // The loop stops at the shorter of the two sequences, so a length mismatch drops the
            // extra items instead of throwing. Each part reads name=value. The value is looked up
            // in the context cache under "valueSource,id"; for example, source bos_org with id 100
            // gives the key "bos_org,100".
            while (balancedAssistIterator.hasNext() && pkIterator.hasNext()) {
                CommonAssist commonAssist = balancedAssistIterator.next();
                String searchKey = String.join(",", commonAssist.valueSource, pkIterator.next().toString());
                tipBuilder.add(String.format("%s=%s", commonAssist.name, voucherContext.getAssistValueNameCache().get(searchKey)));
            }
            return tipBuilder.toString();
        }
    }

}
