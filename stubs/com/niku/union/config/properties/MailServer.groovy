/*
 * Stand-in for the Clarity server's mail server settings (the host cannot be had here).
 */
package com.niku.union.config.properties

class MailServer {
    String host
    int port
    String username
    String password
    String defaultSenderAddress
    String sendProtocol
    Boolean useAuthentication
}
