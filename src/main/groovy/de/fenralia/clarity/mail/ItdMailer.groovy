/*
 * Sends e-mail through a configured mail server, either with ready-made content or with subject
 * and body rendered from SimpleTemplateEngine templates. The constructor validates the server
 * settings, which come from the application configuration unless given, and derives the transport
 * settings once. The instance keeps both for every send that follows. Each public send method only
 * builds or updates a Mail, sets whether it is plain text or HTML, and passes it on; the template
 * variants first render subject and body through applyTemplatesToMail. Every path ends in
 * sendMail, which drops mails with no recipients, filters addresses through EMAIL_PATTERN,
 * connects the transport, fills in a missing sender and sends the built MIME message.
 */
package de.fenralia.clarity.mail

import com.niku.union.config.ConfigurationManager
import com.niku.union.config.properties.MailServer

import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.clarity.rest.utils.RestUtils

import groovy.text.SimpleTemplateEngine

import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage

/**
 * After construction an instance only reads its configuration. Sending changes the Mail objects
 * passed in, not the mailer: the format flag, cleaned recipient lists, sender, and rendered
 * subject and body are all written back into the caller's Mail.
 */
class ItdMailer {

    // Static values for mailer class
    static final String DEFAULT_PROTOCOL = "smtp"
    /**
     * Used when the server config gives no port or gives port 0, because Groovy's Elvis operator
     * treats 0 as unset.
     */
    static final int DEFAULT_PORT = 25
    static final String EMAIL_PATTERN = "^[\\w-\\.]+@([\\w-]+\\.)+[\\w-]{2,}\$"
    /**
     * One engine is shared by all instances; each render compiles a new template from the string
     * it is given.
     */
    private static final SimpleTemplateEngine TEMPLATE_ENGINE = new SimpleTemplateEngine()

    // Private instance variables to configure mailer instance
    private ServerConfig serverConfig
    /**
     * Derived from serverConfig in the constructor and holds only transport settings. Username and
     * password stay in serverConfig and are handed over when the transport connects.
     */
    private MailConfig mailConfig
    /**
     * Never null after construction, because it falls back to a logger named after this class.
     */
    private CommonLogger logger

    /**
     * Controls how variables in the templates are handled that are not defined in the binding,
     * i.e. which are not separately mentioned in {@link ItdMailer#defaultBinding} or the {@code customBinding} parameter
     * of the different methods (default {@code true}).
     * To set it to {@code false}, e.g.:
     * <pre>
     *     ItdMailer itdMailer = new ItdMailer()
     *     itdMailer.failOnUnknownTemplateVars = false
     * </pre>
     * Variables which are not defined in the binding are rendered as {@code $varname}.
     */
    boolean failOnUnknownTemplateVars = true

    /**
     * Validation runs before any field is assigned. A config missing host, username or password
     * therefore throws, and no instance is created.
     */
    ItdMailer(ServerConfig serverConfig, CommonLogger logger = null) {
        validateServerConfig(serverConfig)
        this.logger = logger ?: new CommonLogger(ItdMailer)
        this.serverConfig = serverConfig
        // Must come after serverConfig is assigned, because buildMailProperties reads that field.
        this.mailConfig = buildMailProperties()
        this.logger.debug("Using following config for sending mails with this ItdMailer instance:\n" +
                "serverConfig = ${serverConfig}\n" +
                "mailConfig = ${mailConfig}")
    }

    /**
     * Server settings are read from the application configuration once, at construction. Later
     * changes there do not reach an existing instance.
     */
    ItdMailer(CommonLogger logger = null) {
        this(defaultServerConfig(), logger)
    }

    /**
     * Prepare default properties for server configuration when no other properties given.
     * @return default properties for server configuration (from current context)
     */
    static ServerConfig defaultServerConfig() {
        // Current mail server settings from the configuration singleton. The REST base URL below
        // becomes the clarityUrl value that templates can insert.
        MailServer mailServer = ConfigurationManager.instance.properties.mailServer
        // Protocol is turned into a string and the port into an Integer; the authentication flag
        // stays a Boolean. buildMailProperties later copies these into MailConfig.
        return new ServerConfig(
                clarityUrl: RestUtils.getRestBaseUrl(),
                host: mailServer.getHost(),
                username: mailServer.getUsername(),
                password: mailServer.getPassword(),
                defaultSenderAddress: mailServer.getDefaultSenderAddress(),
                protocol: mailServer.getSendProtocol().toString(),
                port: mailServer.getPort() as Integer,
                useAuthentication: mailServer.getUseAuthentication()
        )
    }

    /**
     * Default binding which should work out-of-the box for e.g. (for some also incl. sender account credentials):
     *  - e.g. for content with CA PPM URL, e.g. for one click URL in CA mail
     *  - for CA default sender mail address
     *  - for mail server/account settings for mailing
     */
    protected Map<String, String> getDefaultBinding() {
        // The keys are the variable names every template can use without a custom binding, e.g.
        // ${clarityUrl}. A custom binding entry with the same key replaces the value here, because
        // applyTemplatesToMail adds the custom map on the right.
        return [
                "clarityUrl": this.serverConfig.clarityUrl,
                "defaultSenderAddress": this.serverConfig.defaultSenderAddress,
                "mailServerHost": this.serverConfig.host,
                "mailServerUsername": this.serverConfig.username,
                "mailServerPassword": "***" // Avoid logging of credentials here
        ]
    }

    /**
     * Method to build the object as in the object hierarchy for the mail properties.
     * @return with the given mail configuration properties by user, a set of properties ready for building
     * a javax.mail.Session object
     *
     * Settings about server only (username, password) are passed when connecting the transport
     * and are therefore not contained in this configuration.
     */
    protected MailConfig buildMailProperties() {
        // A null or empty protocol becomes "smtp", and a null or 0 port becomes 25; for example
        // port 0 gives transportPort 25. smtpAuth is copied as given, with no default.
        return new MailConfig(
                transportProtocol: serverConfig.protocol ?: DEFAULT_PROTOCOL,
                transportPort: serverConfig.port ?: DEFAULT_PORT,
                host: serverConfig.host,
                smtpAuth: serverConfig.useAuthentication
        )
    }

    /**
     * Method to validate the provided mail server config.
     * @throws Exception If any mandatory server configuration for mailing is missing
     */
    protected static void validateServerConfig(ServerConfig serverConfig) throws Exception {
        // Checked with Groovy truth, so an empty string counts as missing just like null. For
        // example, host "" and password null give a message listing [host, password]. Protocol,
        // port and sender address are not checked.
        def mandatoryProps = ['host', 'username', 'password']
        // Collect the mandatory properties which are not set in the server config
        def missingMandatoryProps = mandatoryProps.findAll { !serverConfig."$it" }

        if (missingMandatoryProps) {
            throw new Exception("Following mandatory properties for mail server are missing: ${missingMandatoryProps}")
        }
    }

    /**
     * SEND PLAIN TEXT EMAIL WITHOUT ATTACHMENT
     * Method to send a plain text email message, which is a tuned shortcut to
     * {@link ItdMailer#sendMail sendMail(Mail mail)}.
     * @param subject The subject of the email message
     * @param body The content of the email message
     * @param to The recipient email addresses which are directly addressed in the mail header
     * @param cc The recipient email addresses which are visible to all other recipients and mail header
     * @param bcc The recipient email addresses of blind copy receiver which are hidden to all other recipients
     *
     * <p>
     * <b>NOTE:</b> To send email to any userId, one needs to perform a lookup for fetching the email address for this user,
     * validate it and send the mail to this address.
     */
    void sendPlainTextMail(String subject, String body, List<String> to,
                           List<String> cc = null, List<String> bcc = null) {
        // Any recipient list may be null here; sendMail decides whether the mail goes out at all.
        this.sendPlainTextMail(new Mail(to: to, cc: cc, bcc: bcc, subject: subject, messageContent: body))
    }

    /**
     * SEND PLAIN TEXT EMAIL WITHOUT ATTACHMENT (with content and all recipients already provided)
     * @param mail The <code>Mail</code> object to be sent to all recipients
     */
    void sendPlainTextMail(Mail mail) {
        // Overwrites any format flag the caller set, so the same Mail object can later be sent as
        // HTML through sendHtmlMail.
        mail.isPlain = true
        this.sendMail(mail)
    }

    /**
     * SEND PLAIN TEXT EMAIL WITHOUT ATTACHMENT USING TEMPLATING FROM GROOVY'S {@link SimpleTemplateEngine}
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable value from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable value from binding
     * @param customBinding The variable map of variable name to be replaced together with its value to be replaced with,
     * which is used for the {@link SimpleTemplateEngine} templating
     *
     * <p>
     * <b>NOTE:</b> To send email to any userId, one needs to perform a lookup for fetching the email address for this user,
     * validate it and send the mail to this address.
     */
    void sendPlainTextTemplateMail(String subjectTemplate, String bodyTemplate,
                                   Map<String, String> customBinding = null,
                                   List<String> to = null,
                                   List<String> cc = null, List<String> bcc = null) {
        // Subject and content stay unset here; applyTemplatesToMail fills them in before sending.
        // All recipients default to null, so a call that passes only templates reaches sendMail
        // with no recipients and is logged and dropped.
        Mail mail = new Mail(to: to, cc: cc, bcc: bcc)
        this.sendPlainTextTemplateMail(mail, subjectTemplate, bodyTemplate, customBinding)
    }

    /**
     * SEND PLAIN TEXT EMAIL WITHOUT ATTACHMENT USING TEMPLATING FROM GROOVY'S {@link SimpleTemplateEngine} WITH ALL RECIPIENTS PROVIDED IN MAIL OBJECT
     * @param mail The recipients embedded in this <code>Mail</code> object will receive the mail
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable value from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable value from binding
     * @param customBinding The variable map of variable name to be replaced together with its value to be replaced with,
     * which is used for the {@link SimpleTemplateEngine} templating
     */
    void sendPlainTextTemplateMail(Mail mail, String subjectTemplate, String bodyTemplate,
                                   Map<String, String> customBinding = null) {
        // Set before rendering; the flag travels in the same Mail object into buildMessage.
        mail.isPlain = true
        this.sendTemplateMail(mail, subjectTemplate, bodyTemplate, customBinding)
    }

    /**
     * SEND HTML-STYLED EMAIL WITH OPTIONAL ATTACHMENTS
     * Method to send a HTML-styled email message, which is a tuned shortcut to
     * {@link ItdMailer#sendMail sendMail(Mail mail)}.
     * @param subject The subject of the email message
     * @param body The content of the email message
     * @param to The recipient email addresses which are directly addressed in the mail header
     * @param cc The recipient email addresses which are visible to all other recipients and mail header
     * @param bcc The recipient email addresses of blind copy receiver which are hidden to all other recipients
     * @param attachments The attachment of the message as a list of {@link MimeBodyPart} objects
     * (see # {@link MailHelper.generateMimeBodyPartWithAttachment}).
     *
     * The mail message will be tagged with a format according to if it is plain text or not.
     *
     * <p>
     * <b>NOTE:</b> To send email to any userId, one needs to perform a lookup for fetching the email address for this user,
     * validate it and send the mail to this address.
     */
    void sendHtmlMail(String subject, String body, List<String> to,
                      List<String> cc = null, List<String> bcc = null,
                      List<MimeBodyPart> attachments = []) {
        // Unlike the plain-text shortcut, this overload passes attachments into the Mail; an empty
        // list means none.
        this.sendHtmlMail(new Mail(to: to, cc: cc, bcc: bcc, subject: subject, messageContent: body, attachments: attachments))
    }

    /**
     * SEND HTML-STYLED EMAIL WITH OPTIONAL ATTACHMENTS (with content already provided)
     * @param mail The {@code Mail} object to be sent to all recipients
     */
    void sendHtmlMail(Mail mail) {
        // Marks the mail as HTML. The flag travels with the Mail into buildMessage, which builds
        // the MIME message.
        mail.isPlain = false
        this.sendMail(mail)
    }

    /**
     * SEND HTML-STYLED EMAIL USING TEMPLATING FROM GROOVY'S {@link SimpleTemplateEngine}
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param customBinding The variable map of variable name to be replaced together with its value for whom/which
     * the variable name has been defined in the templates. Thus, here it's tight to the use case
     * (i.e. which variables are inserted into the message body):
     *          [
     *                  <pre>"consumerFieldName1": "consumer1"</pre>,
     *                  <pre>"consumerFieldName2": "consumer2"</pre>
     *          ]
     *
     * <p>
     * <b>NOTE:</b> To send email to any userId, one needs to perform a lookup for fetching the email address for this user,
     * validate it and send the mail to this address.
     */
    void sendHtmlTemplateMail(String subjectTemplate, String bodyTemplate,
                              Map<String, String> customBinding = null,
                              List<String> to = null, List<String> cc = null, List<String> bcc = null) {
        // Same flow as the plain-text template overload; only the format flag set in the next
        // overload differs.
        Mail mail = new Mail(to: to, cc: cc, bcc: bcc)
        this.sendHtmlTemplateMail(mail, subjectTemplate, bodyTemplate, customBinding)
    }

    /**
     * SEND HTML-STYLED EMAIL USING TEMPLATING FROM GROOVY'S {@link SimpleTemplateEngine}
     * WITH ALL RECIPIENTS PROVIDED IN MAIL OBJECT
     * @param mail The recipients embedded in {@code mail} object will receive the mail
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param customBinding The variable map of variable name to be replaced together with its value for whom/which
     * the variable name has been defined in the templates. Thus, here it's tight to the use case
     * (i.e. which variables are inserted into the message body):
     *          [
     *                  <pre>"consumerFieldName1": "consumer1"</pre>,
     *                  <pre>"consumerFieldName2": "consumer2"</pre>
     *          ]
     */
    void sendHtmlTemplateMail(Mail mail, String subjectTemplate, String bodyTemplate,
                              Map<String, String> customBinding = null) {
        // The format is fixed before rendering, so any isPlain value the caller set is overridden.
        mail.isPlain = false
        this.sendTemplateMail(mail, subjectTemplate, bodyTemplate, customBinding)
    }

    /**
     * BASE METHOD TO SEND EMAIL
     * All dynamic attributes of the message such as the message content, subject or attachments are defined with
     * a call parameter and this default mail object {@code mail}.
     * @param mail The object for the email message to be send
     */
    protected void sendMail(Mail mail) {

        // The whole Mail, including recipients and content, is written to the debug log before any
        // address is validated.
        this.logger.debug("Sending following mail: ${mail}")
        // The GString is built before debug is called, so each attachment's content is turned into
        // a string on every send, even when debug output is off.
        this.logger.debug("Attachments of mail: ${mail.attachments.collect {
            it.content.toString()
        }}")

        /** Validate & prepare mail recipients **
         * - RFC 2822 allows for zero To addresses if there is at least one in Cc or Bcc
         * - Bcc recipients do not appear in the message itself */
        // Neither To, nor Cc or Bcc given - message not sent
        if (!mail?.to && !mail?.cc && !mail?.bcc) {
            // Null and empty lists both count as absent. The mail is dropped with a warning, and
            // no connection is opened.
            this.logger.warn("Mail has no recipient and will not be sent. (Subject: ${mail.subject})")
            return
        } else
        // no To given, but Cc or Bcc - message sent, but warn
            if (!mail.to) {
                // Sending continues; only the log records that no To address was given.
                this.logger.warn("No email recipients provided in TO field, but only in CC and BCC. " +
                        "Mail will be sent to CC and BCC recipients without any primary receiver being shown. " +
                        "(Subject: ${mail.subject})")
            }

        // To, Cc or Bcc given, but contain invalid addresses - remove those
        // Unique elements (Cc/Bcc containing duplicate recipients which are allowed in mail protocol)
        mail.to = validateAddresses(mail.to?.toUnique())
        // toUnique keeps the first occurrence of each address, in order, and removes repeats only
        // within one list. The same address in To and Cc therefore stays in both. A null list
        // stays null, because validateAddresses returns null for null input.
        mail.cc = validateAddresses(mail.cc?.toUnique())
        mail.bcc = validateAddresses(mail.bcc?.toUnique())

        // Next, a JavaMail session is created with this instance's transport properties. The
        // transport then connects with host, port and credentials before the message is built, so
        // a connection failure ends the send before any MIME content exists; once connected, it is
        // closed after the send, whether it succeeds or fails.
        // Initialize a Session object with the mail properties
        Session session = Session.getInstance(mailConfig.toMailProperties(), null)

        /** Obtain transport */
        Transport transporter = session.getTransport(mailConfig.transportProtocol)

        /** Connect to outgoing email (SMTP) server */
        transporter.connect(serverConfig.host, mailConfig.transportPort,
                serverConfig.username, serverConfig.password)

        try {
            // If from is not set, use the default sender address of the server config
            if (!mail.from) {
                // Only a missing or empty sender is replaced with the server's default sender address;
                // a sender set by the caller is kept.
                mail.from = serverConfig.getProperty("defaultSenderAddress")
            }

            /** Build message from mail POJO */
            MimeMessage msg = mail.buildMessage(session)

            /** Send new message */
            transporter.sendMessage(msg, msg.allRecipients)
        } finally {
            transporter.close()
        }

    }

    /**
     * BASE METHOD TO SEND EMAIL WITH CONTENT COMBINED FROM TEMPLATES AND BINDING VALUES
     * @param mail The recipients embedded in {@code mail} object will receive the mail
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param customBinding The variable map of variable name to be replaced together with its value for whom/which
     * the variable name has been defined in the templates. Thus, here it's tight to the use case
     * (i.e. which variables are inserted into the message body):
     *          [
     *                  <pre>"consumerFieldName1": "consumer1"</pre>,
     *                  <pre>"consumerFieldName2": "consumer2"</pre>
     *          ]
     *
     * The other arguments of the mail are assumed to be already set in object {@code mail}.
     *
     * The subject and body templates are declared with curly braces for Groovy variable substitution which gets
     * together with the passed binding values as per {@link SimpleTemplateEngine}.
     */
    protected void sendTemplateMail(Mail mail, String subjectTemplate, String bodyTemplate,
                                    Map<String, String> customBinding = null) {

        // Apply the (passed) binding to the (default) templates and inject
        // as dynamic content to mail
        applyTemplatesToMail(mail, subjectTemplate, bodyTemplate, customBinding)

        // Next, send the mail in the same way as the other sendMail method above
        sendMail(mail)

    }

    /**
     * BASE METHOD TO APPLY TEMPLATES (SIMPLE TEMPLATE ENGINE) TO PROVIDE CUSTOM VARIABLE INJECTION IN MAIL
     * @param mail The recipients embedded in {@code mail} object will receive the mail
     * @param subjectTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param bodyTemplate The template with definition of curly braces to be augmented with variable values from binding
     * @param customBinding The variable map of variable name to be replaced together with its value for whom/which
     * the variable name has been defined in the templates. Thus, here it's tight to the use case
     * (i.e. which variables are inserted into the message body):
     *          [
     *                  <pre>"consumerFieldName1": "consumer1"</pre>,
     *                  <pre>"consumerFieldName2": "consumer2"</pre>
     *          ]
     *
     * The subject and body templates are declared with curly braces for Groovy variable substitution which gets
     * together with the passed binding values as per {@link SimpleTemplateEngine}.
     */
    protected void applyTemplatesToMail(Mail mail, String subjectTemplate, String bodyTemplate, Map<String, String> customBinding) {
        // Build full binding from default and custom binding
        def binding = (defaultBinding + (customBinding ?: [:])) // Supporting null as binding argument

        // Apply the (passed) binding to the (default) templates and inject
        // as dynamic content to mail
        logger.debug "Applying binding to templates."
        // Templates and binding are logged in full at debug level.
        logger.debug "Subject template = ${subjectTemplate}"
        logger.debug "Body template = ${bodyTemplate}"
        // The password entry holds the masked value from getDefaultBinding, so the logged binding
        // shows *** instead of the credential.
        logger.debug "Binding = ${binding}"

        // Overwrite binding entries if undefined show print string `$exp` if `failOnUnknownTemplateVars` is false
        if (!failOnUnknownTemplateVars) {
            binding = binding.withDefault { '$' + it }
        }

        // Substitute curly braces in templates with Groovy expression (here Strings and parameter $...)
        mail.subject = TEMPLATE_ENGINE.createTemplate(subjectTemplate).make(binding)
        // Subject and body are rendered against the same binding, so any variable in it can appear
        // in either template.
        mail.messageContent = TEMPLATE_ENGINE.createTemplate(bodyTemplate).make(binding)
    }

    /**
     * Method validate an email address by checking it with the regex pattern {@link #EMAIL_PATTERN}.
     * @param emailAddresses The emailAddresses which should be validated.
     * @return the valid email addresses
     */
    protected List<String> validateAddresses(List<String> emailAddresses) {
        // For null input the validation result is null; both lists below are then null, and null
        // is returned.
        def validation = validateEmailAddresses(emailAddresses)
        // Index 0 holds the addresses matching EMAIL_PATTERN and index 1 the rest, each in input
        // order.
        def validEmails = validation?.getAt(0)
        def invalidEmails = validation?.getAt(1)
        // With null input the comparison is against null, which Groovy does not rank above 0, so
        // nothing is logged.
        if (invalidEmails?.size() > 0) {
            logger.warn("The following list of Email addresses is invalid and will be skipped: ${invalidEmails}")
        }
        return validEmails
    }

    /**
     * Public wrapper method providing direct access to a valid/invalid email address classification
     * @param emailAddresses The emailAddresses which should be validated.
     * @return tuple of valid emails (first element) and invalid emails (second element)
     * The emails can be accessed by index e.g. `validateEmailAddresses(addresses)[1]`
     */
    static Tuple2<List<String>, List<String>> validateEmailAddresses(List<String> emailAddresses) {
        emailAddresses?.split { it ==~ EMAIL_PATTERN } // first element holds the addresses matching EMAIL_PATTERN
    }
}
