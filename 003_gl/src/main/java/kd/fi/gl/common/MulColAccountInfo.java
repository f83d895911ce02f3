/*
 * Wraps one entry row and builds its column key from the entry's direction. A dc of "1" gives
 * "fd_" plus the index, and anything else gives "fc_", so index 3 gives "fd_3" for debit and
 * "fc_3" for credit. The number, name and id are read through the row's accountnum reference.
 * Child entries in a list make the objects a tree of accounts.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MulColAccountInfo
{
    private static final String COLKEY_DEBITFIELD  = "fd_";
    private static final String COLKEY_CREDITFIELD = "fc_";

    private DynamicObject       entry;

    // col key;借方前缀+序号 or 贷方前缀+序号
    private String              colKey;

    // 子科目信息
    private List<MulColAccountInfo> childAccountInfo;

    public MulColAccountInfo(DynamicObject entry, int idx)
    {
        super();
        this.entry = entry;
        // Any dc other than "1", including null, yields the credit prefix.
        if ("1".equals(entry.getString("dc")))
            this.colKey = COLKEY_DEBITFIELD + idx;
        else
            this.colKey = COLKEY_CREDITFIELD + idx;
        this.childAccountInfo = new ArrayList<MulColAccountInfo>();
    }

    public String getColKey()
    {
        return colKey;
    }

    public String getNumber()
    {
        return entry.getString("accountnum.longnumber");
    }

    public String getName()
    {
        return entry.getString("accountnum.name");
    }

    public Long getID()
    {
        return entry.getLong("accountnum.id");
    }

    public String getDC()
    {
        return entry.getString("dc");
    }

    public Boolean hasChild()
    {
        // True once at least one child has been added through addChildAccount.
        return childAccountInfo.size() > 0;
    }

    public List<MulColAccountInfo> getChildAccounts()
    {
        // Returns the live list, so changes by a caller also change this object's children.
        return this.childAccountInfo;
    }

    public void addChildAccount(MulColAccountInfo child)
    {
        this.childAccountInfo.add(child);
    }
}
