/*
 * Queues every existing new-account record that UntransAcccurrentDataHandler gathered, across all
 * balance keys, for deletion by the save handler. Nothing is compared or merged.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.List;
import java.util.Map;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;

public class UntransAcccurrentTransHandler extends AbstractBalDataHandler {
	@Override
	public void handle(SingleAccountRefContext context) {
		Map<String, List<AbstractBalData>> existNewAcctDatas = context.getAllExistNewAcctBalDatas();
		
		for (List<AbstractBalData> existBalDatas : existNewAcctDatas.values()) {
			for (AbstractBalData existBalData : existBalDatas) {
				 context.addDeleteBalData(existBalData);
			}
		}
	}
}
