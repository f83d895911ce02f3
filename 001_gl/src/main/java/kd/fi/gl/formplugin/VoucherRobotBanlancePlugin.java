package kd.fi.gl.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 凭证自动配平插件
 *
 */
public class VoucherRobotBanlancePlugin extends AbstractFormPlugin implements ClickListener {
  
}
