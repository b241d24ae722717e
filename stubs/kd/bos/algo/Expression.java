/*
 * Part of the stand-in for the host platform's data set: the expressions that filter and addField
 * take, parsed once and evaluated per row. Literals ('text', numbers), field names,
 * = != < <= > >=, and, or, parentheses, case x when v then r ... [else r] end and
 * to_date('text', 'pattern').
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.Values;

/**
 * Parses a filter or addField expression once into nested lambdas by recursive descent (or, then
 * and, then comparison, then primary) and evaluates it per row. Text the token pattern cannot
 * read, or tokens left over, throw IllegalArgumentException at parse time; a comparison takes one
 * operator only, so a < b < c is rejected. Comparisons go through Values.test, and a case branch
 * never matches a null subject, which falls to else or null.
 */
interface Expression {

    Pattern TOKEN = Pattern.compile("\\s*('[^']*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|!=|<=|>=|[=<>(),])");

    Object evaluate(Row row);

    static Expression parse(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        Parser parser = new Parser(tokens);
        Expression expression = parser.or();
        parser.expect(null);
        return expression;
    }

    final class Parser {
        private final List<String> tokens;
        private int next;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private String peek() {
            return next < tokens.size() ? tokens.get(next) : null;
        }

        private boolean accept(String token) {
            if (peek() != null && peek().equalsIgnoreCase(token)) {
                next++;
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (token == null ? peek() != null : !accept(token)) {
                throw new IllegalArgumentException("expected " + token + " at " + peek() + " in " + tokens);
            }
        }

        Expression or() {
            Expression left = and();
            while (accept("or")) {
                Expression l = left, r = and();
                left = row -> Boolean.TRUE.equals(l.evaluate(row)) || Boolean.TRUE.equals(r.evaluate(row));
            }
            return left;
        }

        private Expression and() {
            Expression left = comparison();
            while (accept("and")) {
                Expression l = left, r = comparison();
                left = row -> Boolean.TRUE.equals(l.evaluate(row)) && Boolean.TRUE.equals(r.evaluate(row));
            }
            return left;
        }

        private Expression comparison() {
            Expression left = primary();
            String op = peek();
            if (op == null || !op.matches("!=|<=|>=|[=<>]")) {
                return left;
            }
            next++;
            Expression right = primary();
            return row -> Values.test(left.evaluate(row), op, right.evaluate(row));
        }

        private Expression primary() {
            String token = peek();
            if (token == null) {
                throw new IllegalArgumentException("expression ends too soon: " + tokens);
            }
            next++;
            if (token.startsWith("'")) {
                String text = token.substring(1, token.length() - 1);
                return row -> text;
            }
            if (token.matches("-?\\d.*")) {
                BigDecimal number = new BigDecimal(token);
                return row -> number;
            }
            if (token.equals("(")) {
                Expression inner = or();
                expect(")");
                return inner;
            }
            if (token.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (token.equalsIgnoreCase("to_date")) {
                expect("(");
                Expression text = primary();
                expect(",");
                Expression pattern = primary();
                expect(")");
                return row -> {
                    try {
                        return new SimpleDateFormat((String) pattern.evaluate(row)).parse((String) text.evaluate(row));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                };
            }
            return row -> row.get(token);
        }

        private Expression caseWhen() {
            Expression subject = primary();
            List<Expression[]> branches = new ArrayList<>();
            while (accept("when")) {
                Expression when = primary();
                expect("then");
                branches.add(new Expression[]{when, primary()});
            }
            Expression otherwise = accept("else") ? primary() : row -> null;
            expect("end");
            return row -> {
                Object value = subject.evaluate(row);
                for (Expression[] branch : branches) {
                    if (value != null && Values.compare(value, branch[0].evaluate(row)) == 0) {
                        return branch[1].evaluate(row);
                    }
                }
                return otherwise.evaluate(row);
            };
        }
    }
}
