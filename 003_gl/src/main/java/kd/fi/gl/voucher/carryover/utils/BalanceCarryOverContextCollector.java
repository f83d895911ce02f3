/*
 * Turns a stream of carry-over contexts into one string of tuples,
 * "((org,booktype,account,assgrp,currency,measureunit),(...))", for use as the right side of an IN
 * filter. Each context becomes one inner parenthesised group of six values, and the groups are
 * joined by commas inside one outer pair of parentheses.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Collections;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

/**
 * Joins carry-over contexts into a tuple list such as "((org,booktype,account,assgrp,currency,measureunit),...)".
 */
public class BalanceCarryOverContextCollector implements Collector<BalanceCarryOverContext, StringJoiner, String> {
    @Override
    public Supplier<StringJoiner> supplier() {
        // Outer joiner for the whole list; an empty stream finishes as "()".
        return () -> new StringJoiner(",", "(", ")");
    }

    @Override
    public BiConsumer<StringJoiner, BalanceCarryOverContext> accumulator() {
        return (joiner, context) -> {
            // The six values must stay in this order, because the queryExistedEntries filter
            // compares them against the columns
            // (forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid).
            StringJoiner innerJoiner = new StringJoiner(",", "(", ")");
            innerJoiner.add(String.valueOf(context.getOrgId()))
                    .add(String.valueOf(context.getBookTypeId()))
                    .add(String.valueOf(context.getAccountMasterId()))
                    .add(String.valueOf(context.getAssgrpId()))
                    .add(String.valueOf(context.getCurrencyId()))
                    .add(String.valueOf(context.getMeasureunit()));
            joiner.add(innerJoiner.toString());
        };
    }

    @Override
    public BinaryOperator<StringJoiner> combiner() {
        // StringJoiner.merge adds the other joiner's content without its prefix and suffix, so
        // partial results from a parallel stream do not get extra parentheses.
        return StringJoiner::merge;
    }

    @Override
    public Function<StringJoiner, String> finisher() {
        return StringJoiner::toString;
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.emptySet();
    }

}
