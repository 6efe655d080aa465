/*
 * Sends e-mail over SMTP, using a server configuration map given at construction. Every public
 * send path ends in sendMail. The plain and HTML variants first set the Mail's isPlain flag, and
 * the template variant first renders the message content from server settings. sendMail connects a
 * transport, fills in the default sender and lets the Mail object build the MIME message. The
 * configuration and the JavaMail properties derived from it are shared by all sends of one
 * instance.
 */
package de.fenralia.clarity.mail

import groovy.text.SimpleTemplateEngine
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage

class Mailer {

    // Transportprotokoll (smtp) + Standard-Port für E-Mail-Versand mittels SMTP
    static final def PROTOCOL = "smtp"
    static final def PORT = 25

    // Konfigurationswerte des Mail-Servers und daraus erzeugte Java properties
    private def serverProps
    private def mailProps

    // Referenz auf den Logger im aufrufenden Script
    private def logger

    /**
     * Initialisiert den Mailer.
     * @param serverProps Konfigurationswerte (Properties) für Mail-Server (Host, Authentifizierung, Mailaccount etc.)
     * @param logger Referenz auf einen Logger.
     */
    Mailer(serverProps, logger) {
        this.serverProps = serverProps
        // Must follow the serverProps assignment, because building the properties reads host and
        // useAuthentication from it.
        this.mailProps = buildMailProperties()
        this.logger = logger
    }

    private def buildMailProperties() {
        Properties mprops = new Properties()
        mprops.setProperty("mail.transport.protocol", PROTOCOL)
        // Properties rejects null values, so serverProps must contain host and useAuthentication,
        // and setProperty's signature expects them as strings.
        mprops.setProperty("mail.host", serverProps["host"])
        mprops.setProperty("mail.smtp.auth", serverProps["useAuthentication"])
        return mprops
    }

    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Versendet eine Mail als Text.
     * @param to Liste von E-Mail-Adressen der Empfänger.
     * @param subject Betreff der E-Mail.
     * @param messageText E-Mail-Nachricht als Text.
     */
    public def sendPlainTextMail(List<String> to, String subject, String messageText) {
        return sendPlainTextMail(new Mail([to:to, subject:subject, messageContent:messageText]))
    }

    public def sendPlainTextMail(Mail mail) {

        // Sets the flag on the caller's own Mail object, so a Mail that is reused keeps isPlain
        // true afterwards.
        mail.isPlain = true

        return sendMail(mail)
    }

    /**
     * Versendet eine Mail als HTML-Nachricht mit Attachments.
     * @param to Liste von E-Mail-Adressen der Empfänger.
     * @param subject Betreff der E-Mail.
     * @param body Body der E-Mail als HTML.
     * @param attachments Optional Liste von Dateianhängen.
     */
    public def sendHtmlMail(List<String> to, String subject, String body, List<MimeBodyPart> attachments = []) {
        return sendHtmlMail(new Mail([to:to, subject:subject, messageContent:body, attachments:attachments]))
    }

    public def sendHtmlMail(Mail mail) {

        mail.isPlain = false

        return sendMail(mail)
    }

    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Versendet eine E-Mail.
     * @param mail Mail-Objekt mit Flag isPlain, Empfängern, Betreff, Inhalt und Anhängen.
     */
    public def sendMail(Mail mail) {

        // Under Groovy truth a null or empty recipient list fails this check, so no connection is
        // opened and the caller gets null.
        if (!mail.to || mail.to.isEmpty()) {
            logger.warn "No email recipients provided."
            return null
        }

        // Each send gets its own session from this instance's mailProps.
        Session lSession = Session.getInstance(mailProps, null)
        Transport transporter = lSession.getTransport(PROTOCOL)
        // Always uses port 25, with host and credentials read from serverProps rather than from
        // mailProps.
        transporter.connect(serverProps["host"], PORT, serverProps["username"], serverProps["password"])

        try {
            // Default-Absenderadresse festlegen für Mails, die OHNE Absenderangabe über Mailer.sendMail abgesandt werden
            if (!mail.from) {
                // Writes the default sender into the caller's Mail, so later sends of the same object
                // keep this address.
                mail.from = serverProps["defaultSenderAddress"]
            }

            // Mail "einpacken"
            MimeMessage msg = mail.buildMessage(lSession)

            // sendMessage returns nothing, so a successful send also yields null, and failures arrive
            // as exceptions.
            return transporter.sendMessage(msg, msg.allRecipients)
        } finally {
            transporter.close()
        }
    }

    /**
     * Erzeugt den Inhalt der Mail aus einem Template und ersetzt evtl.
     * im Template enthaltene Platzhalter.
     * Unterstützte Platzhalter:
     *  - clarityUrl
     *  - mailServerHost
     *  - mailServerUsername
     *  - mailServerPassword (nur sinnvoll für automat. generierte Passworte für einen Account)
     *  - defaultSenderAddress
     * @param mail Zu versendende Mail.
     * @param templateText Text des Templates.
     */
    public def sendTemplateMail(Mail mail, String templateText) {

        // Platzhalter definieren
        def binding = [
                "clarityUrl" : serverProps["clarityUrl"],
                "mailServerHost" : serverProps["host"],
                "mailServerUsername" : serverProps["username"],
                "mailServerPassword" : serverProps["password"],
                "defaultSenderAddress" : serverProps["defaultSenderAddress"]
        ]
        // Template laden
        def template = new SimpleTemplateEngine().createTemplate(templateText)

        // Parameter ersetzen
        mail.messageContent = template.make(binding)

        // Placeholders in ${name} or <%= %> syntax are filled from the binding above, and a
        // template that names any other variable fails while rendering. For example, "Login at
        // ${clarityUrl}" gets the configured URL.
        return sendMail(mail)
    }
    
}
