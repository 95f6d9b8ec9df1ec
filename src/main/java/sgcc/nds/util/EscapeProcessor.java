package sgcc.nds.util;

import sgcc.nds.jdbc.driver.NdsConnection;

/**
 * Client-side JDBC escape processing (Statement.setEscapeProcessing(true), Connection.nativeSQL).
 * One pass over the text: quoted strings and quoted names are copied untouched, every {...}
 * outside them is replaced by the backend's form, inner escapes first:
 * <ul>
 * <li>{fn f(args)} becomes f(args), with UCASE/LCASE renamed UPPER/LOWER;</li>
 * <li>{d 'v'} DATE 'v'; {ts 'v'} TIMESTAMP 'v'; {t 'v'} TIME 'v', on Oracle (database type 1)
 * TO_DATE('v', 'HH24:MI:SS');</li>
 * <li>{call p(args)} call p(args); {? = call f(args)} ? = call f(args) (the server binds the
 * return value as the first parameter);</li>
 * <li>{oj join} join; {escape 'c'} escape 'c'.</li>
 * </ul>
 * Anything else in braces is left as written.
 */
public final class EscapeProcessor
{
	private EscapeProcessor()
	{
	}

	public static String escapeSQL(NdsConnection conn, String sql)
	{
		// Null and brace-free text come back as the same object with no scan. A null conn gets the
		// non-Oracle forms.
		if (sql == null || sql.indexOf('{') < 0)
		{
			return sql;
		}
		boolean oracle = conn != null && conn.databse_type == 1;
		StringBuilder out = new StringBuilder(sql.length());
		// The position is a one-element array so that nested scan calls advance one shared cursor.
		scan(sql, new int[] { 0 }, oracle, out, false);
		return out.toString();
	}

	/**
	 * Copies sql from pos[0] into out, up to the end or, inside an escape, its closing brace;
	 * answers whether that brace was found.
	 */
	private static boolean scan(String sql, int[] pos, boolean oracle, StringBuilder out, boolean inEscape)
	{
		while (pos[0] < sql.length())
		{
			char c = sql.charAt(pos[0]);
			if (c == '\'' || c == '"')
			{
				// A quote with no closing partner copies through to the end of the text, so braces
				// after it stay untouched. Doubled quotes ('it''s') work because the second quote
				// opens a new quoted run.
				int end = sql.indexOf(c, pos[0] + 1);
				end = end < 0 ? sql.length() : end + 1;
				out.append(sql, pos[0], end);
				pos[0] = end;
			}
			else if (c == '{')
			{
				pos[0]++;
				StringBuilder body = new StringBuilder();
				// Inner escapes are already translated into body. An escape with no closing brace
				// is put back with its opening brace and its body as scanned.
				if (scan(sql, pos, oracle, body, true))
					out.append(translate(body.toString().trim(), oracle));
				else
					out.append('{').append(body);
			}
			else if (c == '}' && inEscape)
			{
				pos[0]++;
				return true;
			}
			else
			{
				out.append(c);
				pos[0]++;
			}
		}
		return false;
	}

	private static String translate(String body, boolean oracle)
	{
		int k = 0;
		while (k < body.length() && Character.isLetter(body.charAt(k)))
		{
			k++;
		}
		String key = body.substring(0, k).toLowerCase();
		String rest = body.substring(k).trim();
		if (key.equals("fn"))
		{
			String lower = rest.toLowerCase();
			// The argument list is kept after the renamed function: "ucase(name)" becomes
			// "UPPER(name)".
			if (lower.startsWith("ucase"))
				return "UPPER" + rest.substring(5);
			if (lower.startsWith("lcase"))
				return "LOWER" + rest.substring(5);
			return rest;
		}
		if (key.equals("d"))
			return "DATE " + rest;
		if (key.equals("ts"))
			return "TIMESTAMP " + rest;
		if (key.equals("t"))
			return oracle ? "TO_DATE(" + rest + ", 'HH24:MI:SS')" : "TIME " + rest;
		if (key.equals("call"))
			return "call " + rest;
		if (key.equals("oj"))
			return rest;
		if (key.equals("escape"))
			return "escape " + rest;
		if (key.length() == 0 && body.startsWith("?"))
		{
			String call = body.substring(1).trim();
			if (call.startsWith("="))
			{
				call = call.substring(1).trim();
				// "call" must be followed by a non-letter, non-digit so that a name like "callx"
				// is not split.
				if (call.toLowerCase().startsWith("call") && call.length() > 4 && !Character.isLetterOrDigit(call.charAt(4)))
				{
					call = call.substring(4).trim();
					return "? = call " + call;
				}
			}
		}
		// Unknown escapes keep their braces, but the body is trimmed and its inner escapes are
		// translated.
		return "{" + body + "}";
	}
}
