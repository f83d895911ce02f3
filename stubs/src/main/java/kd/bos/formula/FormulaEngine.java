// Stand-in for the host platform: FormulaEngine, written from its callers.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates spreadsheet-style formulas: numbers, + - * / and parentheses, unary signs, and ABS, ROUND, MIN, MAX,
 * SUM; a leading '=' is allowed. The result is a BigDecimal; division by zero throws ArithmeticException.
 */
public class FormulaEngine {
    public static Object execExcelFormula(String formula) {
        Parser p = new Parser(formula.trim().startsWith("=") ? formula.trim().substring(1) : formula);
        BigDecimal v = p.sum();
        p.skip();
        if (p.pos < p.s.length()) {
            throw new IllegalArgumentException("unexpected '" + p.s.charAt(p.pos) + "' in formula: " + formula);
        }
        v = v.stripTrailingZeros();
        return v.scale() < 0 ? v.setScale(0) : v;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        BigDecimal sum() {
            BigDecimal v = product();
            while (true) {
                if (eat('+')) {
                    v = v.add(product());
                } else if (eat('-')) {
                    v = v.subtract(product());
                } else {
                    return v;
                }
            }
        }

        BigDecimal product() {
            BigDecimal v = unary();
            while (true) {
                if (eat('*')) {
                    v = v.multiply(unary());
                } else if (eat('/')) {
                    v = v.divide(unary(), MathContext.DECIMAL128);
                } else {
                    return v;
                }
            }
        }

        BigDecimal unary() {
            if (eat('-')) {
                return unary().negate();
            }
            if (eat('+')) {
                return unary();
            }
            return atom();
        }

        BigDecimal atom() {
            skip();
            if (eat('(')) {
                BigDecimal v = sum();
                expect(')');
                return v;
            }
            int start = pos;
            if (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) {
                    pos++;
                }
                return call(s.substring(start, pos).toUpperCase());
            }
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == 'E'
                    || s.charAt(pos) == 'e' || ((s.charAt(pos) == '-' || s.charAt(pos) == '+') && pos > start
                    && (s.charAt(pos - 1) == 'E' || s.charAt(pos - 1) == 'e')))) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + pos + " in formula: " + s);
            }
            return new BigDecimal(s.substring(start, pos));
        }

        BigDecimal call(String name) {
            expect('(');
            List<BigDecimal> args = new ArrayList<>();
            if (!eat(')')) {
                do {
                    args.add(sum());
                } while (eat(','));
                expect(')');
            }
            switch (name) {
                case "ABS":
                    return args.get(0).abs();
                case "ROUND":
                    return args.get(0).setScale(args.size() > 1 ? args.get(1).intValue() : 0, RoundingMode.HALF_UP);
                case "MIN":
                    return args.stream().reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
                case "MAX":
                    return args.stream().reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
                case "SUM":
                    return args.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                default:
                    throw new IllegalArgumentException("unknown function " + name + " in formula: " + s);
            }
        }

        void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos + " in formula: " + s);
            }
        }
    }
}
