// Stand-in for the host platform: FormatFactory, written from its callers.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

/** Makes the text format of a kind of value from a user's format settings. */
public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    /** Currency: symbol, grouped thousands, the set fraction digits; number: the same without symbol. */
    public Format getFormat(FormatObject settings) {
        if (type == FormatTypes.Date) {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
        FormatObject.NumberFormat nf = type == FormatTypes.Currency ? settings.getCurrencyFormat()
            : settings.getNumberFormat();
        StringBuilder pattern = new StringBuilder("#,##0");
        if (nf.getMinimumFractionDigits() > 0) {
            pattern.append('.');
            for (int i = 0; i < nf.getMinimumFractionDigits(); i++) {
                pattern.append('0');
            }
        }
        String symbol = type == FormatTypes.Currency ? settings.getCurrencyFormat().getCurrencySymbols() : "";
        String prefix = symbol == null || symbol.isEmpty() ? "" : "'" + symbol.replace("'", "''") + "'";
        return new DecimalFormat(prefix + pattern);
    }
}
