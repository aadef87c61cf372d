/*
 * Stands in for the host platform's QFilter: a condition (property, compare operator, value) with
 * nested conditions joined by "and"/"or". Properties are ORM field paths. of() parses a plain
 * where expression; toSerializedString()/fromSerializedString() round-trip through JSON (Gson);
 * toWhereSql() writes the SQL condition with the values as bound parameters, for ORMImpl.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

public class QFilter {

    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like",
        "not like", "in", "not in", "is null", "is not null");

    /** Dates serialise as "yyyy-MM-dd HH:mm:ss" text, which the database reads back as a date. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .registerTypeHierarchyAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
            new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)))
        .create();

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        if (!COMPARES.contains(this.cp)) {
            throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    /** Parses e.g. {@code billno = 'A1' and (amount > 10 or status in ('A','B')) and remark is null}. */
    public static QFilter of(String where) {
        Parser parser = new Parser(where);
        QFilter filter = parser.or();
        if (parser.peek() != null) {
            throw new IllegalArgumentException("unexpected '" + parser.peek() + "' in: " + where);
        }
        return filter;
    }

    public static QFilter fromSerializedString(String text) {
        return GSON.fromJson(text, QFilter.class);
    }

    public String toSerializedString() {
        return GSON.toJson(this);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The nested conditions; with all set, their own nests too, depth first. */
    public List<QFilterNest> getNests(boolean all) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (all) {
                result.addAll(nest.filter.getNests(true));
            }
        }
        return result;
    }

    /**
     * The SQL condition, columns quoted, values appended to params in order. Nests apply left to
     * right: a, and b, or c gives ((a) AND (b)) OR (c).
     */
    public String toWhereSql(List<Object> params) {
        String column = quote(property);
        StringBuilder sql = new StringBuilder();
        if (cp.startsWith("is")) {
            sql.append(column).append(' ').append(cp.toUpperCase(Locale.ROOT));
        } else if (cp.endsWith("in")) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                sql.append("in".equals(cp) ? "1=0" : "1=1");
            } else {
                sql.append(column).append(' ').append(cp.toUpperCase(Locale.ROOT)).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                    params.add(values.get(i));
                }
                sql.append(')');
            }
        } else {
            sql.append(column).append(' ').append(cp.toUpperCase(Locale.ROOT)).append(" ?");
            params.add(value);
        }
        for (QFilterNest nest : nests) {
            sql.insert(0, '(').append(") ").append(nest.op.toUpperCase(Locale.ROOT)).append(" (")
                .append(nest.filter.toWhereSql(params)).append(')');
        }
        return sql.toString();
    }

    /** Quotes an ORM field path as one column name: entryentity.qty gives "entryentity.qty". */
    public static String quote(String name) {
        return '"' + name.trim().replace("\"", "\"\"") + '"';
    }

    private static List<Object> toList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    private QFilter nest(String op, QFilter filter) {
        nests.add(new QFilterNest(op, filter));
        return this;
    }

    public static class QFilterNest {
        private String op;
        private QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Recursive descent over: or := and (OR and)*; and := primary (AND primary)*; primary := ( or ) | condition. */
    private static class Parser {
        private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\"[^\"]+\"|-?\\d+(?:\\.\\d+)?|[\\w.]+|<>|!=|>=|<=|[=<>(),])");
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String where) {
            Matcher matcher = TOKEN.matcher(where);
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                tokens.add(matcher.group(1));
                end = matcher.end();
            }
            if (!where.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot parse where expression at: " + where.substring(end));
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean accept(String word) {
            if (word.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        String next() {
            if (peek() == null) {
                throw new IllegalArgumentException("where expression ends too early");
            }
            return tokens.get(pos++);
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected '" + word + "' but found '" + peek() + "'");
            }
        }

        QFilter or() {
            QFilter filter = and();
            while (accept("or")) {
                filter.nest("or", and());
            }
            return filter;
        }

        QFilter and() {
            QFilter filter = primary();
            while (accept("and")) {
                filter.nest("and", primary());
            }
            return filter;
        }

        QFilter primary() {
            if (accept("(")) {
                QFilter filter = or();
                expect(")");
                return filter;
            }
            String property = next();
            if (property.startsWith("\"")) {
                property = property.substring(1, property.length() - 1);
            }
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return new QFilter(property, not ? "is not null" : "is null", null);
            }
            String not = accept("not") ? "not " : "";
            if (accept("in")) {
                expect("(");
                List<Object> values = new ArrayList<>();
                do {
                    values.add(value(next()));
                } while (accept(","));
                expect(")");
                return new QFilter(property, not + "in", values);
            }
            String cp;
            if (!not.isEmpty()) {
                expect("like");
                cp = "not like";
            } else {
                cp = accept("like") ? "like" : next();
            }
            return new QFilter(property, cp, value(next()));
        }

        static Object value(String token) {
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if (token.matches("-?\\d+")) {
                return Long.valueOf(token);
            }
            if (token.matches("-?\\d+\\.\\d+")) {
                return new BigDecimal(token);
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            throw new IllegalArgumentException("not a value: " + token);
        }
    }
}
