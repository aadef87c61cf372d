/*
 * Checks isSafe, which accepts one plain SELECT and refuses null, other statements, chained
 * statements, comments and forbidden keywords such as UNION in any case.
 */
package kd.bos.dmo.plugin.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SqlSecurityValidatorTest {

    @Test
    void acceptsPlainSelectWithKeywordLikeColumnNames() {
        // Leading spaces are allowed, and column names that begin with keywords, such as
        // update_time and created, do not count as forbidden.
        assertTrue(SqlSecurityValidator.isSafe("  select id, update_time, created from t where a = 'x'"));
    }

    @Test
    void rejectsOtherStatementsSemicolonsCommentsAndForbiddenWords() {
        assertFalse(SqlSecurityValidator.isSafe(null));
        assertFalse(SqlSecurityValidator.isSafe("delete from t"));
        assertFalse(SqlSecurityValidator.isSafe("select 1; select 2"));
        assertFalse(SqlSecurityValidator.isSafe("select 1 -- x"));
        assertFalse(SqlSecurityValidator.isSafe("select 1 /* x */"));
        assertFalse(SqlSecurityValidator.isSafe("select a from t Union select b from u"));
    }
}
