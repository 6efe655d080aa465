/*
 * Stand-in for the Clarity server's request context: a security identifier and a connection.
 */
package com.niku.union.odf.context

import com.niku.union.security.SecurityIdentifier

import java.sql.Connection

class ContextImpl {
    SecurityIdentifier securityIdentifier
    Connection connection
}
