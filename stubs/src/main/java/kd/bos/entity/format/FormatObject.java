// Stand-in for the host platform: FormatObject, written from its callers.
package kd.bos.entity.format;

/** A user's format settings: currency and number formats (the stand-in user's defaults). */
public class FormatObject {
    private final CurrencyFormat currencyFormat = new CurrencyFormat();
    private final NumberFormat numberFormat = new NumberFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public static class NumberFormat {
        private int minimumFractionDigits = 2;

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }

    public static class CurrencyFormat extends NumberFormat {
        private String currencySymbols = "";

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }
    }
}
