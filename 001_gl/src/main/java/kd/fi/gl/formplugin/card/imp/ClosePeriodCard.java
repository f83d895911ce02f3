/*
 * Builds a single-row table of card field values for one organization and period, with the field
 * keys chosen by a card type string. The constructors only store their arguments; createCard reads
 * them and picks one of three key groups, leaving the setter empty for any other type.
 */
package kd.fi.gl.formplugin.card.imp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.formplugin.card.ICard;

/**
 * 关账期间卡片
 */
public class ClosePeriodCard implements ICard {

    /**
     * Written into both the name field and the id field of whichever key group is chosen.
     */
    private Object org;
    private Object period;
    /**
     * The three-argument constructor sets this to 0L.
     */
    private Object curPeriod;
    private String cardType;

    public ClosePeriodCard(Object org, Object period, Object curPeriod, String cardType) {
        this.org = org;
        this.period = period;
        this.cardType = cardType;
        this.curPeriod = curPeriod;
    }

    public ClosePeriodCard(Object org, Object period, String cardType) {
        this.org = org;
        this.period = period;
        this.cardType = cardType;
        this.curPeriod = 0L;
    }

    @Override
    public TableValueSetter createCard() {
        TableValueSetter vs = new TableValueSetter();
        // cardType must not be null, because switching on a null String throws
        // NullPointerException; "0" fills company_ keys, "1" finish_ keys, "-1" failed_ keys, and
        // any other value returns an empty setter.
        switch (cardType) {
            case "0":
                vs.addField("company_name", new Object[] {org});
                vs.addField("cur_company_period", new Object[] {curPeriod});
                vs.addField("company_period", new Object[] {period});
                // Each group also gets the same localized current-period label under its own key.
                vs.addField("curperiod",
                    new Object[] {
                        ResManager.loadKDString("当前期间", "ClosePeriodCard_0", "fi-gl-formplugin", new Object[0])});
                vs.addField("company_id", new Object[] {org});
                break;
            case "1":
                vs.addField("finish_name", new Object[] {org});
                vs.addField("finish_period", new Object[] {period});
                vs.addField("cur_finish_period", new Object[] {curPeriod});
                vs.addField("currperiod",
                    new Object[] {
                        ResManager.loadKDString("当前期间", "ClosePeriodCard_0", "fi-gl-formplugin", new Object[0])});
                vs.addField("finish_id", new Object[] {org});
                break;
            case "-1":
                vs.addField("failed_name", new Object[] {org});
                vs.addField("cur_failed_period", new Object[] {curPeriod});
                vs.addField("failed_period", new Object[] {period});
                vs.addField("failed_curperiod",
                    new Object[] {
                        ResManager.loadKDString("当前期间", "ClosePeriodCard_0", "fi-gl-formplugin", new Object[0])});
                vs.addField("faield_id", new Object[] {org});
                break;
            default:
                break;
        }
        return vs;
    }
}
