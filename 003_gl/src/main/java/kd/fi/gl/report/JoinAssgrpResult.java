/*
 * Holds the three data sets vchSet, beginBalSet and ytdSet from a join by assist group; they are
 * set once by the constructor and read through getters, with no setters.
 */
package kd.fi.gl.report;

import kd.bos.algo.DataSet;

/**
 * 核算维组合的连接查询结果
 * 
 */
public class JoinAssgrpResult {

    private DataSet vchSet;
    private DataSet beginBalSet;
    private DataSet ytdSet;

    public DataSet getVchSet() {
        return vchSet;
    }

    public DataSet getBeginBalSet() {
        return beginBalSet;
    }

    public DataSet getYtdSet() {
        return ytdSet;
    }

    public JoinAssgrpResult(DataSet vchSet, DataSet beginBalSet, DataSet ytdSet) {
        this.vchSet = vchSet;
        this.beginBalSet = beginBalSet;
        this.ytdSet = ytdSet;
    }

}
