/*
 * After an operation, acts on the text in the "class" field and writes the outcome to
 * "resultinfo". "execute" loads the named class, instantiates it as an IUpgradeService and runs
 * beforeExecuteSqlWithResult for "gl". "setprop" sets a JVM system property from "key=value" text,
 * and "clearprop" removes the named property.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 执行upgrade service.
 */
public class GLAdmin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(GLAdmin.class);

	private static final String RESULT = "resultinfo";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		String text = (String) this.getModel().getValue("class");
		switch (afterDoOperationEventArgs.getOperateKey()) {

			case "execute": {

				try {
					// Any failure in loading, instantiating, casting or running the class is
					// caught, and its stack trace is shown in the result field.
					Class<?> pluginClazz = TypesContainer.getOrRegister(text);
					IUpgradeService instance = (IUpgradeService) pluginClazz.newInstance();
					// Only the "gl" argument is passed; the other three are null.
					UpgradeResult result = instance.beforeExecuteSqlWithResult(null, null, "gl", null);
					if (result.isSuccess()) {

						this.getView().showSuccessNotification("execute success");
						this.getModel().setValue(RESULT, result.getLog());
					} else {
						this.getView().showErrorNotification("execute failed");

						this.getModel().setValue(RESULT,
								String.format("log:%s, errorinfo: %s", result.getLog(), result.getErrorInfo()));
					}

				} catch (Exception e) {
					this.getView().showErrorNotification("exception happens");
					this.getModel().setValue(RESULT, ExceptionUtils.getExceptionStackTraceMessage(e));
				}

			}

				break;

			case "setprop": {
				// The text is split on "=" and only the first two parts are used, so "a=b=c" sets
				// a to b; the property's previous value is shown as the result.
				this.getModel().setValue(RESULT,
						System.setProperty(((String) text).split("=")[0], ((String) text).split("=")[1]));
			}
				break;

			case "clearprop": {

				// Shows the value the property held before it was removed.
				this.getModel().setValue(RESULT, System.clearProperty(text));

			}
				break;

			default:
				break;
		}

	}

}
