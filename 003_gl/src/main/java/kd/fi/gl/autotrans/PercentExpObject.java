/*
 * Holds one percentage expression: its account book id, its ordered rows, and the description and
 * formula format that PercentExpBuilder fills in. create copies the book id and the rows of the
 * "entryentity" collection of a bill. Row order matters because the builder joins row formula
 * fragments and fills their placeholders in this order.
 */
package kd.fi.gl.autotrans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PercentExpObject implements Serializable {

    private static final long serialVersionUID = 828750378870500952L;

    /**
     * percent expression desc
     */
    private String desc;
    
    /**
     * 公式格式
     */
    private String formulaFormat;

    /**
     * details of the expression
     */
    private List<PercentExpRow> percentRows = new ArrayList<>();
    
    /**
     * 账簿
     */
    private long bookid;


    /**
     * create percent expression object with the values defined in percent-exp-bill entry entity
     * 
     * @param bill
     *            the bill object which correspond percent-exp-bill
     * @return percent exp object
     * @see PercentExpObject
     * @see PercentExpRow
     */
    public static PercentExpObject create(DynamicObject bill) {
        // Desc and formula format stay null until a builder has run over the object.
        PercentExpObject percentExp = new PercentExpObject();
        initPercentRows(percentExp, bill);
        return percentExp;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<PercentExpRow> getPercentRows() {
        return percentRows;
    }

    public void setPercentRows(List<PercentExpRow> percentRows) {
        this.percentRows = percentRows;
    }

    public String getFormulaFormat() {
        return formulaFormat;
    }

    public void setFormulaFormat(String formulaFormat) {
        this.formulaFormat = formulaFormat;
    }

    public long getBookid() {
        return bookid;
    }

    public void setBookid(long bookid) {
        this.bookid = bookid;
    }

    private static void initPercentRows(PercentExpObject percentExp, DynamicObject bill) {
        // The builder later rejects a book id that is not positive.
        long bookid = bill.getLong("accountbook_id");
        percentExp.setBookid(bookid);
        
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            // create percent row
            PercentExpRow percentExpRow = PercentExpRow.create(entry);
        	// Appended in entry order. The list starts empty, so each call to create yields
        	// exactly the bill's rows.
        	percentExp.getPercentRows().add(percentExpRow);
        }
    }
}
