/*
 * Mutable, serializable pair with public fields item1 and item2, which can be merged in place with
 * another pair.
 */
package kd.fi.gl.common;

import java.io.Serializable;
import java.util.function.BinaryOperator;

public class Tuple<S1, S2> implements Serializable {

    private static final long serialVersionUID = -5809782578365943987L;

    public S1 item1;

    public S2 item2;

    public static <S1, S2> Tuple<S1, S2> create(S1 item1, S2 item2) {
        return new Tuple<S1, S2>(item1, item2);
    }

    public Tuple() {
    }


    public Tuple(S1 item1, S2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    /**
     * Combines field by field, passing this tuple's value first. With Integer::sum for both
     * fields, (1,2) merged with (3,4) becomes (4,6). This tuple is overwritten and newTuple is
     * left unchanged.
     */
    public void merge(Tuple<S1, S2> newTuple, BinaryOperator<S1> s1Merger,
                      BinaryOperator<S2> s2Merger) {
        this.item1 = s1Merger.apply(this.item1, newTuple.item1);
        this.item2 = s2Merger.apply(this.item2, newTuple.item2);
    }


    @Override
    public String toString() {
        return "Tuple{" +
                "item1=" + item1 +
                ", item2=" + item2 +
                '}';
    }
}
