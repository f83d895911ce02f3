package kd.fi.gl.formplugin.voucher;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * @Title: IVoucherPropertyChangeService
 * @Description:属性改变后操作
 */
public interface IVoucherPropertyChangeService {

	/**
	 * 属性改变后事件
	 *
	 * @param evt
	 * @param view
	 */
	void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache);


	/**
	 * 属性改变后事件
	 *
	 * @param evt
	 * @param view
	 */
	void propertyChanged(PropertyChangedArgs evt, IFormView view, IDataModel model, IPageCache pageCache,String entryName);

}
