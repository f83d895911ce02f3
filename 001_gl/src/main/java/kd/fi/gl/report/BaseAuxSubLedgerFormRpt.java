package kd.fi.gl.report;

public class BaseAuxSubLedgerFormRpt {
}
