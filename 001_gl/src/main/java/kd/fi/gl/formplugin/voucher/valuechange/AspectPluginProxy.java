/*
 * Dispatches voucher row events to listeners registered once in a static block. Create, init and
 * delete events go to every listener in registration order. An update event goes only to listeners
 * whose onUpdate carries a CaptureField annotation naming the changed property key.
 */
package kd.fi.gl.formplugin.voucher.valuechange;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.formplugin.voucher.valuechange.annotation.CaptureField;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.impl.VoucherBudgetHandler;

public class AspectPluginProxy {
	/**
	 * Keyed by captured field; a set multimap, so a listener naming one field twice is stored once
	 * for it.
	 */
	private static final Multimap<String, IRowValueChangedListener> fieldListenerMap = HashMultimap.create();
	private static final List<IRowValueChangedListener> listeners = new ArrayList<>(6);

	static {
		register(VoucherBudgetHandler.class);
	}

	/**
	 * The listener needs a no-argument constructor and must declare onUpdate itself with a
	 * CaptureField annotation; any failure, including a missing annotation, is rethrown unchecked
	 * and so fails class initialization.
	 */
	private static void register(Class<? extends IRowValueChangedListener> clazz) {
		try {
			IRowValueChangedListener instance = clazz.newInstance();
			String[] captureFields = clazz.getDeclaredMethod("onUpdate", UpdateRowEventArgs.class).getAnnotation(CaptureField.class).fields();
			for (String captureField : captureFields) {
				fieldListenerMap.put(captureField, instance);
			}
			listeners.add(instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void fireOnCreate(CreateRowEventArgs args) {
		for (IRowValueChangedListener listener : listeners) {
			listener.onCreate(args);
		}
	}

	public void fireOnInit(InitRowsEventArgs args) {
		for (IRowValueChangedListener listener : listeners) {
			listener.onInit(args);
		}
	}

	public void fireOnUpdate(UpdateRowEventArgs args) {
		// A property key that no listener captures yields an empty collection, so nothing runs.
		for (IRowValueChangedListener listener : fieldListenerMap.get(args.getPropKey())) {
			listener.onUpdate(args);
		}
	}

	public void fireOnDelete(DeleteRowEventArgs args) {
		for (IRowValueChangedListener listener : listeners) {
			listener.onDelete(args);
		}
	}
}
