/*
 * Holds mail server connection and sender settings; the generated toString names each field but
 * omits the password.
 */
package de.fenralia.clarity.mail

import groovy.transform.ToString

@ToString(includeNames = true, excludes = "password")
class ServerConfig {

    String host
    int port
    String username
    String password
    String clarityUrl
    String defaultSenderAddress
    String protocol
    boolean useAuthentication
}
