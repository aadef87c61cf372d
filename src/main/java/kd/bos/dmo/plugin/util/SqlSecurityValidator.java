/*
 * Screens a raw SQL string and rejects it unless it looks like a single SELECT. It must start with
 * SELECT, contain no semicolon or comment marker, and contain none of the listed keywords as a
 * whole word anywhere, including inside string literals. validate throws SecurityException on the
 * first failed check, and isSafe turns that into a boolean.
 */
package kd.bos.dmo.plugin.util;

import java.util.regex.Pattern;

public class SqlSecurityValidator {
    
    private static final String[] FORBIDDEN_KEYWORDS = {
        "INSERT", "UPDATE", "DELETE", "DROP", "ALTER", "CREATE", "TRUNCATE",
        "GRANT", "REVOKE", "EXEC", "EXECUTE", "MERGE", "CALL", "SHUTDOWN",
        "UNION", "INTERSECT", "EXCEPT", "INTO"
    };
    
    private static final Pattern[] FORBIDDEN_PATTERNS = new Pattern[FORBIDDEN_KEYWORDS.length];

    static {
        for (int i = 0; i < FORBIDDEN_KEYWORDS.length; i++) {
            // Word boundaries make each match whole-word and case-insensitive, so update_time or
            // CREATED pass while " union " is caught.
            FORBIDDEN_PATTERNS[i] = Pattern.compile("\\b" + FORBIDDEN_KEYWORDS[i] + "\\b", Pattern.CASE_INSENSITIVE);
        }
    }
    
    
    private SqlSecurityValidator() {
    }
    
    
    public static void validate(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new SecurityException("SQL statement cannot be empty");
        }

        String trimmedSql = sql.trim();

        if (!trimmedSql.toUpperCase().startsWith("SELECT")) {
            // Only the first 20 characters are echoed in the message.
            String preview = trimmedSql.substring(0, Math.min(20, trimmedSql.length()));
            throw new SecurityException("Only SELECT statements are allowed. Received: " + preview + "...");
        }

        if (trimmedSql.contains(";")) {
            throw new SecurityException("Semicolons are not allowed in SQL statements");
        }

        if (trimmedSql.contains("--") || trimmedSql.contains("/*")) {
            throw new SecurityException("SQL comments are not allowed");
        }

        for (int i = 0; i < FORBIDDEN_PATTERNS.length; i++) {
            if (FORBIDDEN_PATTERNS[i].matcher(trimmedSql).find()) {
                throw new SecurityException("Forbidden SQL keyword detected: " + FORBIDDEN_KEYWORDS[i]);
            }
        }
    }
    
    
    public static boolean isSafe(String sql) {
        try {
            validate(sql);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
