/*
 * Holds SMTP transport settings and copies them into Properties under JavaMail keys for building a
 * mail Session.
 */
package de.fenralia.clarity.mail

import groovy.transform.ToString

@ToString(includeNames = true)
class MailConfig {

    String transportProtocol
    Integer transportPort
    String host
    String smtpAuth

    Properties toMailProperties() {

        def props = new Properties()
        props.setProperty("mail.transport.protocol", transportProtocol)
        props.setProperty("mail.host", host)
        // A null transportPort makes toString throw here.
        props.setProperty("mail.transport.port", transportPort.toString())
        props.setProperty("mail.smtp.auth", smtpAuth)

        return props
    }
}
