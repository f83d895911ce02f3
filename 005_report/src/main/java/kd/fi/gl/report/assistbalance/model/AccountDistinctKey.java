package kd.fi.gl.report.assistbalance.model;

import java.util.Objects;

/**
 * Identifies an account across orgs and versions by number and name, so the same account of
 * several orgs sums into one row while two accounts sharing a number but not a name stay apart.
 */
public class AccountDistinctKey {

    private final String number;
    private final String name;

    public AccountDistinctKey(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountDistinctKey)) return false;
        AccountDistinctKey that = (AccountDistinctKey) o;
        return Objects.equals(number, that.number) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name);
    }

    @Override
    public String toString() {
        return number + "_" + name;
    }
}
