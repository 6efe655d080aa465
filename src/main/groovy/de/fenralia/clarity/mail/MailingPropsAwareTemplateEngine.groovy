/*
 * Compiles templates like SimpleTemplateEngine, but rendering leaves the mailing-property
 * placeholders as literal ${...} text, so they can be filled by a later pass.
 */
package de.fenralia.clarity.mail

import groovy.text.SimpleTemplateEngine
import groovy.text.Template

class MailingPropsAwareTemplateEngine extends SimpleTemplateEngine {
    private static final List<String> SELF_EVALUATING_MAILING_PROPS = [
            "mailServerHost", "mailServerUsername", "mailServerPassword", "defaultSenderAddress", "clarityUrl"
    ]
    // Maps each mailing property to a placeholder that renders itself again, e.g. "clarityUrl" -> '${clarityUrl}'
    private static final Map<String, String> SELF_EVALUATING_BINDING = SELF_EVALUATING_MAILING_PROPS.collectEntries { [(it): '${' + it + '}'] }

    @Override
    Template createTemplate(final Reader reader) {
        final Template template = super.createTemplate(reader)
        // The caller's binding comes first in the sum, so these placeholder entries win on a key
        // clash; make() with no argument renders with only them.
        return [make: { Map binding = [:] ->
            template.make(binding + SELF_EVALUATING_BINDING)
        }] as Template
    }
}
