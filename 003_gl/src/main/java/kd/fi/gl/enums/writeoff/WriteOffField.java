/*
 * Each constant ties one write-off column to its column name, an algo DataType and a getter that
 * reads that column's value from a ReciprocalRecord; the three accessors at the end hand these
 * back unchanged.
 */
package kd.fi.gl.enums.writeoff;

import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * @description: 核销字段枚举类
 */
public enum  WriteOffField {

    ID("id", DataType.LongType, ReciprocalRecord::getId),
    ORG("orgname",DataType.LongType,ReciprocalRecord::getOrg),
    BOOKTYPE("booktype", DataType.LongType, ReciprocalRecord::getBookType),
    ACCOUNT("accountid", DataType.LongType, ReciprocalRecord::getAccount),
    ASSGRP("assgrp", DataType.LongType, ReciprocalRecord::getAssgrp),
    ASSGRPVALUE("assval", DataType.StringType, ReciprocalRecord::getAssgrpValStr),
    CURRENCYFOR("currencyfor", DataType.LongType, ReciprocalRecord::getCurrency),
    CURRENCYLOCAL("currencylocal",DataType.LongType, ReciprocalRecord::getLocalCurrency),
    AMOUNTBAL("amountbal", DataType.BigDecimalType, ReciprocalRecord::getAmountBal),
    AMOUNTBALFOR("amountbalfor", DataType.BigDecimalType, ReciprocalRecord::getAmountBalFor),
    BIZDATE("bizDate", DataType.DateType, ReciprocalRecord::getBizDate),
    // 到期日
    EXPIREDATE("expiredate", DataType.DateType, ReciprocalRecord::getExpireDate),
    VOUCHERID("voucherid", DataType.LongType, ReciprocalRecord::getVoucherId),
    DESCRIPTION("description", DataType.StringType, ReciprocalRecord::getDescription),
    BIZNUM("biznum", DataType.StringType, ReciprocalRecord::getBizNum);

    private String filed;
    private DataType type;
    /**
     * The getter returns Object, and nothing checks that its value fits the DataType it is paired
     * with, so each constant must keep the two consistent.
     */
    private  Function<ReciprocalRecord,Object> function;
    /**
     * The field parameter is stored in filed, which getFiled returns.
     */
    WriteOffField(String field, DataType type, Function<ReciprocalRecord, Object> function){
        this.filed = field;
        this.type = type;
        this.function = function;
    }

    public String getFiled() {
        return filed;
    }

    public DataType getType() {
        return type;
    }

    public Function<ReciprocalRecord,Object> getFunction() {
        return function;
    }
}
