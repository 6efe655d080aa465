/*
 * Holds the parts of one outgoing email and turns them into a JavaMail MimeMessage for a given
 * Session. buildMessage parses every address string into an InternetAddress, sets recipients,
 * sender, optional reply-to and subject, then chooses plain text or HTML content. For HTML,
 * buildContent assembles a "related" multipart whose first part is the UTF-8 HTML body from
 * buildHtmlContentPart, followed by the attachment parts in list order.
 */
package de.fenralia.clarity.mail

import groovy.transform.ToString

import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

@ToString(includeNames = true)
class Mail {

    String from
    List<String> to = []
    List<String> cc = []
    List<String> bcc = []
    String replyTo
    String subject

    String messageContent
    boolean isPlain

    List<MimeBodyPart> attachments = []

    MimeMessage buildMessage(Session lSession){

        MimeMessage msg = new MimeMessage(lSession)
        msg.setRecipients(
                MimeMessage.RecipientType.TO,
                to.collect{ new InternetAddress(it) } as InternetAddress[]
        )
        msg.setRecipients(
                MimeMessage.RecipientType.CC,
                cc.collect{ new InternetAddress(it) } as InternetAddress[]
        )
        msg.setRecipients(
                MimeMessage.RecipientType.BCC,
                bcc.collect{ new InternetAddress(it) } as InternetAddress[]
        )

        msg.from = new InternetAddress(from)

        // Groovy truth skips the Reply-To header when replyTo is null or an empty string.
        if (replyTo) msg.replyTo = new InternetAddress(replyTo)

        msg.subject = subject

        // With isPlain set, attachments are ignored and messageContent becomes a plain text body.
        if (isPlain) msg.text = messageContent
        else msg.content = buildContent()

        return msg
    }

    private MimeMultipart buildContent() {

        MimeMultipart multipart = new MimeMultipart("related")

        // HTML body first, followed by the attachments
        def parts = [buildHtmlContentPart()] + attachments

        parts.each {
            multipart.addBodyPart(it)
        }

        multipart
    }

    private MimeBodyPart buildHtmlContentPart() {

        MimeBodyPart html = new MimeBodyPart()

        html.setText(messageContent, 'utf-8', 'html')

        html
    }
}
