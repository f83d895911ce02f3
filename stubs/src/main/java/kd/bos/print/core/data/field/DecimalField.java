// Stand-in for the host platform: DecimalField, written from its callers.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {
    private final BigDecimal value;
    private String symbol, code;
    public DecimalField(BigDecimal value) { this.value = value; }
    @Override public BigDecimal getValue() { return value; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
    public String getSymbol() { return symbol; }
    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }
}
