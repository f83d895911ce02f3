// Stand-in for the host platform (its other module, fi.bd): AccountBookSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

public class AccountBookSchema extends BaseDataWithCtrlStrategySchema {
    public final BaseDataProp<OrgSchema> org = new BaseDataProp<>(new OrgSchema(), entity, "org");
    public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<>(new BookTypeSchema(), entity, "bookstype");
    public final BaseDataProp<CurrencySchema> localeCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "basecurrency");
    public final Prop enable = new Prop(entity, "enable");
    public final Prop isBizUnit = new Prop(entity, "isbizunit");

    public AccountBookSchema() {
        super("gl_accountbook");
    }
}
