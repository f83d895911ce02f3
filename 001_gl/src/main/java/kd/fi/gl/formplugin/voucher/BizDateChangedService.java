/*
 * Reacts to a voucher business-date change by passing the new date and the voucher model to
 * VoucherEditExpireDateHelper.afterChangeBizDate.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class BizDateChangedService implements IVoucherPropertyChangeService {

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache) {
        // The four-argument form delegates with the default entry name "entries".
        propertyChanged(args, voucherEditView, voucherEditModel, cache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache, String entryName) {
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the set is read. A new value that is not a Date, such as null,
        // triggers nothing.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        if (newValue instanceof Date) {
            VoucherEditExpireDateHelper.afterChangeBizDate((Date) newValue, voucherEditModel);
        }
    }
}
