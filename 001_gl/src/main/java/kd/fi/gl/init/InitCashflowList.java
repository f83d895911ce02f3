package kd.fi.gl.init;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 期初录入现金流量列表
 *
 */
public class InitCashflowList extends AbstractListPlugin {
}
