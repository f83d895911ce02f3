/*
 * Fills a popup from custom params part1 to part5: when part5 is null or empty it shows topflex
 * and midflex and writes part1 to part4 into the labels of the same keys, otherwise it shows
 * botflex and writes part5 into its label.
 */
package kd.fi.gl.formplugin;

import java.util.Map;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CheckitempopupPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void createNewData(BizDataEventArgs e) {

		super.createNewData(e);
		
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String,Object> map = parameter.getCustomParams();
		
		String part1 = (String) map.get("part1");
		String part2 = (String) map.get("part2");
		String part3 = (String) map.get("part3");
		String part4 = (String) map.get("part4");
		String part5 = (String) map.get("part5");
		
		// Only the chosen panels are made visible here; nothing in this method hides the others.
		if(part5 ==null || "".equals(part5))
		{
			getView().setVisible(true, "topflex");
			getView().setVisible(true, "midflex");
			
			Label Labpart1=getControl("part1");
			Labpart1.setText(part1);
			Label Labpart2=getControl("part2");
			Labpart2.setText(part2);
			Label Labpart3=getControl("part3");
			Labpart3.setText(part3);
			Label Labpart4=getControl("part4");
			Labpart4.setText(part4);
		}
		else
		{
			getView().setVisible(true, "botflex");
			
			Label Labpart5=getControl("part5");
			Labpart5.setText(part5);
		}



	}
	
  
}
