/*
 * Compares a source and a destination general-ledger book so that a voucher conversion can decide
 * what must be recalculated. Callers use create() and then init(src, dest). init wraps each book
 * in a GLBook, which reads its ids, period type, account table, exchange rate table and base
 * currency once. It then records whether each of those four matches between the two books. Until
 * init runs, both books are null and every flag is false.
 */
package kd.fi.gl.operation;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class VoucherConvertInfo {

    private GLBook srcBook;
    private GLBook destBook;
    private boolean samePeriodType;
    private boolean sameAccountTable;
    private boolean sameLocCurrency;
    /**
     * Has no getter and is read only by needCalcLocal.
     */
    private boolean sameExrateTable;

    public static VoucherConvertInfo create() {
        return new VoucherConvertInfo();
    }

    public VoucherConvertInfo init(DynamicObject srcBook, DynamicObject destBook) {
        setSrcBookAndDestBook(srcBook, destBook);
        return this;
    }



    public GLBook getSrcBook() {
        return srcBook;
    }

    public GLBook getDestBook() {
        return destBook;
    }
    public boolean isSamePeriodType() {
        return samePeriodType;
    }

    public boolean isSameAccountTable() {
        return sameAccountTable;
    }

    public boolean isSameLocCurrency() {
        return sameLocCurrency;
    }


    /**
     * Calling this again replaces both books and recomputes every flag, so the flags always
     * describe the latest pair. The id fields are boxed Longs, compared by value through
     * Objects.equals.
     */
    public void setSrcBookAndDestBook(DynamicObject srcBook, DynamicObject destBook) {
        this.srcBook = new GLBook(srcBook);
        this.destBook = new GLBook(destBook);
        this.samePeriodType = Objects.equals(this.srcBook.periodType, this.destBook.periodType);
        this.sameAccountTable = Objects.equals(this.srcBook.accTabId, this.destBook.accTabId);
        this.sameExrateTable = Objects.equals(this.srcBook.exRateTable, this.destBook.exRateTable);
        this.sameLocCurrency = Objects.equals(this.srcBook.locCurrency, this.destBook.locCurrency);
    }

    /**
     * Local amounts must be recalculated unless both the base currency and the exchange rate table
     * match. For example, the same currency with rate tables 10 and 20 gives true, and different
     * currencies with the same table also give true.
     */
    public boolean needCalcLocal() {
        boolean needCalc = true;
        if (this.sameLocCurrency && this.sameExrateTable) {
            needCalc = false;
        }
        return needCalc;
    }

    /**
     * Copies one book's values when it is built; later edits to the wrapped DynamicObject do not
     * change the cached id fields.
     */
    public static class GLBook {
        private DynamicObject book;
        private Long bookId;
        private Long bookOrgId;
        private String booksTypeName;
        private Long periodType;
        private Long accTabId;
        private Long exRateTable;
        private DynamicObject locCurrency;
        private QFilter accBaseDataFilter;
        public GLBook(DynamicObject book) {
            this.book = book;
            this.bookId = book.getLong("id");
            this.bookOrgId = book.getLong("org.id");
            this.booksTypeName = book.getString("bookstype.name");
            this.periodType = book.getLong("periodtype.id");
            this.accTabId = book.getLong("accounttable.id");
            this.exRateTable = book.getLong("exratetable.id");
            this.locCurrency = book.getDynamicObject("basecurrency");
            // Builds, for every GLBook, the filter for bd_accountview base data that the book's
            // organisation may use.
            this.accBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", this.bookOrgId);
        }

        public DynamicObject getBook() {
            return book;
        }

        public Long getBookId() {
            return bookId;
        }

        public Long getBookOrgId() {
            return bookOrgId;
        }

        public String getBooksTypeName() {
            return booksTypeName;
        }

        public Long getAccTabId() {
            return accTabId;
        }

        public Long getExRateTable() {
            return exRateTable;
        }

        public DynamicObject getLocCurrency() {
            return locCurrency;
        }

        public QFilter getAccBaseDataFilter() {
            return accBaseDataFilter;
        }
    }
}
