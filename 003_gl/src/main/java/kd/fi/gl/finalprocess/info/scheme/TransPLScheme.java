/*
 * Scheme built from an account book whose only own behavior is reporting its fixed type identifier
 * "gl_transplprogram".
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 结转损益方案模型
 */
public class TransPLScheme extends AbstractEndingProcessScheme{
    public TransPLScheme(AccountBookInfo accountBookInfo) {
        super(accountBookInfo);
    }

    @Override
    public String getEndingProcessType() {
        return "gl_transplprogram";
    }
}
