/*
 * Stand-in for the Clarity server's security identifier: a user's session and its properties.
 */
package com.niku.union.security

class SecurityIdentifier {
    Long userId
    String sessionId
    Map sessionProperties = [:]

    void clearSessionProperties() {
        sessionProperties.clear()
    }
}
