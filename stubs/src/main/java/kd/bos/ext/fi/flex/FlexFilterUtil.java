// Stand-in for the host platform: FlexFilterUtil, written from its callers.
package kd.bos.ext.fi.flex;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Filters on assist (flex) values. Account-level assist filter strategies are host configuration that is
 * not in the repo: none are set, so every value passes and no extra filter is added.
 */
public class FlexFilterUtil {
    /** The filter of an account's assist type (null: no restriction). */
    public static QFilter getAssgrpFilter(long orgId, long accountTableId, long accountId, long assistTypeId,
            MainEntityType valueSource) {
        return null;
    }

    public static boolean checkAssgrpFilter(long orgId, long accountTableId, long accountId, String flexField,
            Object value, String valueField) {
        return true;
    }

    /** The bank accounts usable for the org and book type: all of them. */
    public static FilterInfo getBankQFilter(Long orgId, Long bookTypeId, String entity, SourceType sourceType,
            List<Long> currencyIds, List<?> bankOrgIds) {
        return new FilterInfo(QFilter.isNotNull("id"));
    }

    public static void getAccountbankFilter(String baseDataId, BeforeF7SelectEvent e, Long orgId, long bookTypeId,
            List<Long> currencyIds) {
    }
}
