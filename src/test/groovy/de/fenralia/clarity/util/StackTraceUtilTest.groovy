/*
 * Tests StackTraceUtil text: message then 'at' lines indented by four spaces, a placeholder for a
 * missing message, and a length limit, where 4 leaves only 'boom'.
 */
package de.fenralia.clarity.util

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class StackTraceUtilTest {

    @Test
    void writesMessageAndIndentedTraceUpToMaxLength() {
        assertTrue(StackTraceUtil.stackTraceToString(new IllegalStateException('boom'))
                .startsWith('boom\n    at '))
        assertTrue(StackTraceUtil.stackTraceToString(new RuntimeException()).startsWith('(empty exception message)\n'))
        assertEquals('boom', StackTraceUtil.stackTraceToString(new IllegalStateException('boom'), 4))
    }
}
