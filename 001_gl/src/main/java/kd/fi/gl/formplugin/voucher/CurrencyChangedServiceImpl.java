package kd.fi.gl.formplugin.voucher;

public class CurrencyChangedServiceImpl {
}
