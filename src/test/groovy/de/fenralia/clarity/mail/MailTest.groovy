/*
 * Tests ItdMailer and Mailer by sending through a GreenMail SMTP server on localhost port 25 whose
 * single user matches the credentials in config and serverProps. Mailboxes are purged before each
 * test, so received() only sees that test's messages. The logger subclass records warnings,
 * letting tests check which recipients or mails the mailers reject. The last test covers
 * MailingPropsAwareTemplateEngine alone.
 */
package de.fenralia.clarity.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.niku.union.config.ConfigurationManager
import de.fenralia.clarity.logging.CommonLogger
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import javax.mail.internet.MimeBodyPart

import static org.junit.jupiter.api.Assertions.*

class MailTest {

    static GreenMail greenMail
    // ServerConfig used by ItdMailer; serverProps below describes the same server as a map of
    // strings for Mailer.
    static ServerConfig config = new ServerConfig(host: 'localhost', port: 25, username: 'mailer', password: 'secret',
            defaultSenderAddress: 'ppm@example.com', clarityUrl: 'http://ppm.example.com')
    static Map serverProps = [host: 'localhost', useAuthentication: 'true', username: 'mailer', password: 'secret',
                              defaultSenderAddress: 'ppm@example.com', clarityUrl: 'http://ppm.example.com']
    List<String> warnings = []
    // Overrides warn to collect messages; JUnit builds a new test instance per test method, so
    // each test starts with an empty warnings list.
    CommonLogger logger = new CommonLogger(MailTest) {
        void warn(Object message, String detail) { warnings << message.toString() }
    }

    @BeforeAll
    static void start() {
        greenMail = new GreenMail(new ServerSetup(25, 'localhost', 'smtp'))
        // Adds the mailbox user whose login the mailers authenticate with.
        greenMail.setUser('ppm@example.com', 'mailer', 'secret')
        greenMail.start()
    }

    @AfterAll
    static void stop() {
        greenMail.stop()
    }

    @BeforeEach
    void clear() {
        greenMail.purgeEmailFromAllMailboxes()
    }

    static MimeBodyPart attachment() {
        def part = new MimeBodyPart()
        // A text part with a file name, checked below as the second body part of a multipart mail.
        part.setText('a;b', 'utf-8')
        part.fileName = 'data.csv'
        part
    }

    static received() {
        greenMail.receivedMessages as List
    }

    @Test
    void itdMailerSendsPlainMailToValidRecipientsOnly() {
        new ItdMailer(config, logger).sendPlainTextMail('Hi', 'Body', ['to@example.com'], ['cc@example.com'],
                ['bcc@example.com', 'not an address'])
        // GreenMail stores one copy per delivered recipient: to, cc and the valid bcc make three,
        // while 'not an address' is dropped.
        assertEquals(3, received().size())
        def message = received().first()
        // The Bcc header isn't sent, so it reads null.
        assertEquals(['Hi', 'Body', 'ppm@example.com', 'to@example.com', 'cc@example.com', null],
                [message.subject, GreenMailUtil.getBody(message), message.from[0].toString(),
                 message.getHeader('To', ','), message.getHeader('Cc', ','), message.getHeader('Bcc', ',')])
        // The warning names the rejected address in square brackets.
        assertTrue(warnings.any { it.contains('[not an address]') })
    }

    @Test
    void itdMailerSendsHtmlMailWithAttachmentFromDefaultConfig() {
        // ItdMailer's no-argument constructor takes its server from ConfigurationManager's
        // mailServer properties, set here, including useAuthentication false.
        def mailServer = ConfigurationManager.instance.properties.mailServer
        mailServer.with { host = 'localhost'; port = 25; username = 'mailer'; password = 'secret'
            defaultSenderAddress = 'ppm@example.com'; sendProtocol = 'smtp'; useAuthentication = false }
        assertFalse(ItdMailer.defaultServerConfig().useAuthentication)
        new ItdMailer(logger).sendHtmlMail('Report', '<b>Done</b>', ['to@example.com'], null, null, [attachment()])
        def content = received().first().content
        // An HTML body plus one attachment makes a multipart content of two parts.
        assertEquals(2, content.count)
        assertTrue(GreenMailUtil.getBody(content.getBodyPart(0)).contains('<b>Done</b>'))
        assertEquals('data.csv', content.getBodyPart(1).fileName)
    }

    @Test
    void itdMailerRendersTemplatesWithDefaultAndCustomBinding() {
        def mailer = new ItdMailer(config, logger)
        // The binding merges the caller's map (name) with defaults such as clarityUrl from the
        // config; the subject is rendered as a template too.
        mailer.sendPlainTextTemplateMail('Hello ${name}', 'See ${clarityUrl}', [name: 'Ann'], ['to@example.com'])
        assertEquals(['Hello Ann', 'See http://ppm.example.com'], [received()[0].subject, GreenMailUtil.getBody(received()[0])])
        // By default an unknown template variable throws MissingPropertyException and nothing is
        // sent.
        assertThrows(MissingPropertyException) {
            mailer.sendPlainTextTemplateMail('Hi', 'Dear ${unknown}', null, ['to@example.com'])
        }
        // With the flag off, the unknown placeholder stays in the body as '$unknown' instead of
        // throwing.
        mailer.failOnUnknownTemplateVars = false
        mailer.sendHtmlTemplateMail('Hi', 'Dear ${unknown}', null, ['to@example.com'])
        assertTrue(GreenMailUtil.getBody(received()[1]).contains('Dear $unknown'))
    }

    @Test
    void itdMailerRefusesIncompleteConfigAndMailWithoutRecipient() {
        // The constructor rejects a config with blank or missing fields and lists them: the empty
        // host and the absent password give '[host, password]'.
        def error = assertThrows(Exception) { new ItdMailer(new ServerConfig(host: '', username: 'mailer')) }
        assertTrue(error.message.contains('[host, password]'))
        // An empty recipient list sends nothing and logs a 'no recipient' warning.
        new ItdMailer(config, logger).sendPlainTextMail('Hi', 'Body', [], null, null)
        assertEquals(0, received().size())
        assertTrue(warnings.any { it.contains('no recipient') })
    }

    @Test
    void mailerSendsPlainHtmlAndTemplateMail() {
        def mailer = new Mailer(serverProps, logger)
        mailer.sendPlainTextMail(['to@example.com'], 'Plain', 'Body')
        mailer.sendHtmlMail(['to@example.com'], 'Html', '<i>x</i>', [attachment()])
        // sendTemplateMail takes the recipients and subject from the Mail object and renders the
        // body with clarityUrl from serverProps.
        mailer.sendTemplateMail(new Mail(to: ['to@example.com'], subject: 'Login'), 'Login at ${clarityUrl}')
        assertEquals(['Plain', 'Html', 'Login'], received()*.subject)
        assertEquals('Body', GreenMailUtil.getBody(received()[0]))
        assertEquals('data.csv', received()[1].content.getBodyPart(1).fileName)
        assertTrue(GreenMailUtil.getBody(received()[2]).contains('Login at http://ppm.example.com'))
        // Without recipients sendPlainTextMail returns null.
        assertNull(mailer.sendPlainTextMail([], 'None', 'Body'))
    }

    @Test
    void templateEngineKeepsMailingPlaceholders() {
        // name is filled in while ${clarityUrl} is left in place as written.
        def template = new MailingPropsAwareTemplateEngine().createTemplate('Dear ${name}, see ${clarityUrl}')
        assertEquals('Dear Ann, see ${clarityUrl}', template.make(name: 'Ann').toString())
    }
}
