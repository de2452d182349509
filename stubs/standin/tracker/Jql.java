// Part of the tracker stand-in: stands in for the tracker's JQL engine, on the stand-in's data only.
// It reads clauses `field = != > >= < <= ~ !~ value`, `field [not] in (v, ..)`, `field is [not] empty|null`
// and `field was [not] [in] value(s) [during (from, to)]` (through the changelog), joined by and / or / not
// and parentheses, then an optional `order by field [asc|desc], ..`. Fields are found by their clause names
// or names in the data, cf[N], key / issuekey, statusCategory, worklogDate and worklogAuthor; a value matches an item's name,
// key, value, displayName or id (case-insensitive). Dates are yyyy-MM-dd or yyyy/MM/dd [HH:mm], UTC.
// Anything else (functions, relative dates, unknown fields, bad syntax) is rejected: JqlException → 400.
package standin.tracker;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Jql {
	static class JqlException extends Exception {
		JqlException(String message) {
			super(message);
		}
	}

	static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|>=|<=|!~|[=<>~(),]|[^\\s=!<>~(),\"']+)");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	final List<String> tokens = new ArrayList<String>();
	final JsonNode fields;
	int pos;

	Jql(String jql, JsonNode fields) throws JqlException {
		this.fields = fields;
		Matcher m = TOKEN.matcher(jql);
		int end = 0;
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			end = m.end();
			m.region(end, jql.length());
		}
		if (jql.substring(end).trim().length() > 0)
			throw new JqlException("Error in the JQL Query: cannot read '" + jql.substring(end).trim() + "'.");
	}

	static List<JsonNode> filter(String jql, JsonNode fields, JsonNode issues) throws JqlException {
		Jql q = new Jql(jql, fields);
		Predicate<JsonNode> where = q.atEnd() || q.is("order") ? null : q.or();
		final List<Object[]> order = new ArrayList<Object[]>();
		if (q.is("order")) {
			q.next();
			q.expect("by");
			do {
				Function<JsonNode, List<JsonNode>> f = q.field(q.next());
				boolean desc = q.is("desc");
				if (desc || q.is("asc"))
					q.next();
				order.add(new Object[] { f, desc });
			} while (q.is(",") && q.next() != null);
		}
		if (!q.atEnd())
			throw q.error();
		List<JsonNode> out = new ArrayList<JsonNode>();
		for (JsonNode issue : issues)
			if (where == null || where.test(issue))
				out.add(issue);
		Collections.sort(out, (a, b) -> {
			for (Object[] o : order) {
				@SuppressWarnings("unchecked")
				Function<JsonNode, List<JsonNode>> f = (Function<JsonNode, List<JsonNode>>) o[0];
				List<JsonNode> va = f.apply(a), vb = f.apply(b);
				int c = va.isEmpty() || vb.isEmpty() ? Boolean.compare(va.isEmpty(), vb.isEmpty()) : compare(text(va.get(0)), text(vb.get(0)));
				if (c != 0)
					return (Boolean) o[1] ? -c : c;
			}
			return 0;
		});
		return out;
	}

	boolean atEnd() {
		return pos >= tokens.size();
	}

	boolean is(String word) {
		return !atEnd() && tokens.get(pos).equalsIgnoreCase(word);
	}

	String next() throws JqlException {
		if (atEnd())
			throw new JqlException("Error in the JQL Query: the query ends too early.");
		return tokens.get(pos++);
	}

	void expect(String word) throws JqlException {
		if (!is(word))
			throw error();
		pos++;
	}

	JqlException error() {
		return new JqlException(atEnd() ? "Error in the JQL Query: the query ends too early."
				: "Error in the JQL Query: Expecting something else but got '" + tokens.get(pos) + "'.");
	}

	Predicate<JsonNode> or() throws JqlException {
		Predicate<JsonNode> p = and();
		while (is("or") || is("||")) {
			next();
			p = p.or(and());
		}
		return p;
	}

	Predicate<JsonNode> and() throws JqlException {
		Predicate<JsonNode> p = not();
		while (is("and") || is("&&")) {
			next();
			p = p.and(not());
		}
		return p;
	}

	Predicate<JsonNode> not() throws JqlException {
		if (is("not")) {
			next();
			return not().negate();
		}
		if (is("(")) {
			next();
			Predicate<JsonNode> p = or();
			expect(")");
			return p;
		}
		return clause();
	}

	Predicate<JsonNode> clause() throws JqlException {
		final String name = unquote(next());
		final Function<JsonNode, List<JsonNode>> field = field(name);
		String op = next().toLowerCase();
		if (op.equals("not")) {
			expect("in");
			op = "not in";
		}
		if (op.equals("is")) {
			boolean negate = is("not");
			if (negate)
				next();
			if (!is("empty") && !is("null"))
				throw error();
			next();
			Predicate<JsonNode> empty = i -> field.apply(i).isEmpty();
			return negate ? empty.negate() : empty;
		}
		if (op.equals("in") || op.equals("not in")) {
			// list() takes EMPTY as plain text, so `in (EMPTY, x)` does not pick up issues with an
			// empty field as the tracker's JQL does.
			final List<String> values = list();
			Predicate<JsonNode> in = i -> matchesAny(field.apply(i), values);
			// Negating here makes `not in` also match issues whose field is empty, unlike the
			// tracker's JQL, where `not in` (like `!=`) leaves out issues with no value.
			return op.equals("in") ? in : in.negate();
		}
		// Here `was` is accepted for any field found in the changelog, whereas the tracker's JQL
		// allows WAS only for a few fields (status, assignee, reporter, priority, resolution, fix
		// version) and rejects the rest.
		if (op.equals("was"))
			return was(name, field);
		final String value = value();
		final String o = op;
		switch (op) {
			case "=":
				// `= EMPTY` or `= null` compares against the text "empty" or "null" here, so an
				// issue with an empty field never matches, whereas in the tracker's JQL `field =
				// EMPTY` selects such issues like `is empty`.
				return i -> matchesAny(field.apply(i), Collections.singletonList(value));
			case "!=":
				return i -> !field.apply(i).isEmpty() && !matchesAny(field.apply(i), Collections.singletonList(value));
			case "~":
			case "!~":
				// `~` is a case-insensitive substring test on each item's text here, not the
				// tracker's word-based text search, so `summary ~ "port"` matches a summary
				// holding "report".
				return i -> {
					boolean c = false;
					for (JsonNode n : field.apply(i))
						c |= text(n).toLowerCase().contains(value.toLowerCase());
					return o.equals("~") == c;
				};
			case ">":
			case ">=":
			case "<":
			case "<=":
				if (date(value) == null && !value.matches("-?[0-9.]+"))
					throw new JqlException("Date value '" + value + "' for field '" + name + "' is invalid. Valid formats include: 'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd'.");
				return i -> {
					for (JsonNode n : field.apply(i)) {
						int c = compare(text(n), value);
						if (o.equals(">") ? c > 0 : o.equals(">=") ? c >= 0 : o.equals("<") ? c < 0 : c <= 0)
							return true;
					}
					return false;
				};
			default:
				pos--;
				throw error();
		}
	}

	/** field was [not] [in] value(s) [during (from, to)]: some stretch of its history held the value within the period. */
	Predicate<JsonNode> was(final String name, final Function<JsonNode, List<JsonNode>> field) throws JqlException {
		boolean negate = is("not");
		if (negate)
			next();
		final List<String> values;
		if (is("in")) {
			next();
			values = list();
		} else {
			values = Collections.singletonList(value().toLowerCase());
		}
		long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
		if (is("during")) {
			next();
			List<String> period = list();
			if (period.size() != 2 || date(period.get(0)) == null || date(period.get(1)) == null)
				throw new JqlException("Error in the JQL Query: 'during' takes two dates.");
			from = date(period.get(0));
			to = date(period.get(1));
		}
		final long start = from, end = to;
		Predicate<JsonNode> was = i -> {
			List<Object[]> stretches = new ArrayList<Object[]>();
			String value = null;
			for (JsonNode h : i.path("changelog").path("histories"))
				for (JsonNode item : h.path("items"))
					if (item.path("field").asText().equalsIgnoreCase(name)) {
						if (stretches.isEmpty())
							value = item.path("fromString").asText(null);
						stretches.add(new Object[] { date(h.path("created").asText()), item.path("toString").asText(null) });
					}
			if (stretches.isEmpty()) {
				List<JsonNode> now = field.apply(i);
				value = now.isEmpty() ? null : text(now.get(0));
			}
			long since = date(i.path("fields").path("created").asText());
			for (Object[] s : stretches) {
				if (value != null && values.contains(value.toLowerCase()) && since <= end && (Long) s[0] > start)
					return true;
				since = (Long) s[0];
				value = (String) s[1];
			}
			return value != null && values.contains(value.toLowerCase()) && since <= end;
		};
		return negate ? was.negate() : was;
	}

	List<String> list() throws JqlException {
		expect("(");
		List<String> values = new ArrayList<String>();
		do {
			values.add(value().toLowerCase());
		} while (is(",") && next() != null);
		expect(")");
		return values;
	}

	String value() throws JqlException {
		String v = next();
		if (v.length() == 1 && "=!<>~(),".contains(v)) {
			pos--;
			throw error();
		}
		if (is("("))
			throw new JqlException("Error in the JQL Query: the function '" + v + "' is not supported here.");
		return unquote(v);
	}

	static String unquote(String t) {
		if (t.startsWith("\"") || t.startsWith("'"))
			return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
		return t;
	}

	/** A field's items for an issue, or JqlException for an unknown field. */
	Function<JsonNode, List<JsonNode>> field(String name) throws JqlException {
		final String n = unquote(name).toLowerCase();
		if (n.equals("key") || n.equals("issuekey") || n.equals("id"))
			return i -> items(i.get(n.equals("id") ? "id" : "key"));
		if (n.equals("statuscategory"))
			return i -> items(i.path("fields").path("status").get("statusCategory"));
		if (n.equals("worklogdate") || n.equals("worklogauthor"))
			return i -> {
				List<JsonNode> out = new ArrayList<JsonNode>();
				for (JsonNode w : i.path("fields").path("worklog").path("worklogs"))
					out.add(n.equals("worklogdate") ? w.path("started") : w.path("author"));
				return out;
			};
		for (final JsonNode f : fields) {
			boolean match = f.path("name").asText().equalsIgnoreCase(n) || f.path("id").asText().equals(n.replace("cf[", "customfield_").replace("]", ""));
			for (JsonNode c : f.path("clauseNames"))
				match |= c.asText().equalsIgnoreCase(n);
			if (match)
				return i -> items(i.path("fields").get(f.path("id").asText()));
		}
		throw new JqlException("Field '" + unquote(name) + "' does not exist or you do not have permission to view it.");
	}

	static List<JsonNode> items(JsonNode v) {
		List<JsonNode> out = new ArrayList<JsonNode>();
		if (v != null && v.isArray())
			v.forEach(out::add);
		else if (v != null && !v.isNull() && !(v.isTextual() && v.asText().isEmpty()))
			out.add(v);
		return out;
	}

	static boolean matchesAny(List<JsonNode> items, List<String> values) {
		for (JsonNode item : items)
			for (String value : values) {
				if (!item.isObject() && text(item).equalsIgnoreCase(value))
					return true;
				for (String p : new String[] { "name", "key", "value", "displayName", "id" })
					if (item.has(p) && item.get(p).asText().equalsIgnoreCase(value))
						return true;
				if (!item.isObject() && date(text(item)) != null && date(value) != null && date(text(item)).equals(date(value)))
					return true;
			}
		return false;
	}

	static String text(JsonNode n) {
		return n.isObject() ? (n.has("name") ? n.get("name").asText() : n.has("value") ? n.get("value").asText() : n.path("key").asText()) : n.asText();
	}

	/** Dates first, then numbers, then text. */
	static int compare(String a, String b) {
		Long da = date(a), db = date(b);
		if (da != null && db != null)
			return da.compareTo(db);
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	static Long date(String s) {
		if (s == null)
			return null;
		try {
			if (s.contains("T"))
				return OffsetDateTime.parse(s, ISO).toInstant().toEpochMilli();
			String d = s.replace('/', '-');
			if (d.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
				return LocalDate.parse(d, DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			if (d.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}"))
				return LocalDateTime.parse(d, DateTimeFormatter.ofPattern("yyyy-M-d H:mm")).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (Exception e) {
		}
		return null;
	}
}
