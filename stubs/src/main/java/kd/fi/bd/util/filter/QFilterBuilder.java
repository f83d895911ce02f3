// Stand-in for the host platform (its other module, fi.bd): QFilterBuilder, written from its callers.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/** A list of filters (AND-ed) built step by step; null filters are skipped. */
public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public QFilterBuilder(QFilter[] filters) {
        if (filters != null) {
            Arrays.stream(filters).forEach(this::add);
        }
    }

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }

    public QFilterBuilder addIn(String property, Collection<?> values) {
        return add(property, "in", values);
    }

    public QFilterBuilder addIn(String property, Object[] values) {
        return add(property, "in", values);
    }

    public QFilterBuilder clear() {
        filters.clear();
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray(QFilter[] array) {
        return filters.toArray(array);
    }

    /** All filters AND-ed into one (null when there are none). */
    public QFilter buildSingleFilter() {
        QFilter single = null;
        for (QFilter f : filters) {
            single = single == null ? f.copy() : single.and(f);
        }
        return single;
    }

    /** Replaces each matching filter (all when matcher is null) by what modifier gives; null drops it. */
    public static QFilterBuilder modifyFilters(List<QFilter> filters, boolean recursive,
            Function<QFilter, QFilter> modifier, FilterNameMatcher matcher) {
        QFilterBuilder b = new QFilterBuilder();
        for (QFilter f : filters) {
            b.add(f != null && (matcher == null || matcher.match(f.getProperty())) ? modifier.apply(f) : f);
        }
        return b;
    }

    /** Hands each matching filter (and, when recursive, each nested one) with its index to the collector. */
    public static void collectFilterInfos(boolean recursive, List<QFilter> filters,
            BiConsumer<QFilter, Integer> collector, FilterNameMatcher matcher) {
        int i = 0;
        for (QFilter f : filters) {
            List<QFilter> all = new ArrayList<>();
            all.add(f);
            if (recursive) {
                f.getNests(true).forEach(n -> all.add(n.getFilter()));
            }
            for (QFilter one : all) {
                if (matcher == null || matcher.match(one.getProperty())) {
                    collector.accept(one, i);
                }
            }
            i++;
        }
    }

    public interface FilterNameMatcher {
        boolean match(String property);
    }

    public static class RegexFilterNameMatcher implements FilterNameMatcher {
        private final Pattern pattern;

        public RegexFilterNameMatcher(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        @Override
        public boolean match(String property) {
            return property != null && pattern.matcher(property).matches();
        }
    }
}
