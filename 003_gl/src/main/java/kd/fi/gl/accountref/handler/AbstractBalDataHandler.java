/*
 * Shared base for the balance handlers: it holds the gl database route, common field and table
 * names and sizing constants, and writes error messages to the class logger behind a fixed prefix.
 */
package kd.fi.gl.accountref.handler;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractBalDataHandler implements IBalDataHandler{
	protected static final int INIT_CAPACITY = 1024;
	protected static final String ID = "id";
	protected static final String MASTERID = "masterid";
		
	protected static final String GL = "gl";
	protected static final String T_GL_ASSIST = "T_GL_ASSIST";
	
	protected static final int INIT_FLEXFIELDS_CAPACITY = 32;
	protected static final DBRoute gl = DBRoute.of(GL);
	
	private static final Log logger = LogFactory.getLog(AbstractBalDataHandler.class);
	
	/**
	 * The exception is joined to the prefix through its toString, so only its class and message
	 * are logged, without the stack trace.
	 */
	protected void logError(Exception e) {
		logger.error("科目版本化余额结转日志：" + e);
	}
	
	protected void logError(String msg) {
		logger.error("科目版本化余额结转日志：" + msg);
	}
}
