/*
 * Stand-in for the Clarity server's configuration singleton (the host cannot be had here). It only
 * holds the values the library reads; tests and the example set them.
 */
package com.niku.union.config

import com.niku.union.config.properties.MailServer

class ConfigurationManager {

    static final ConfigurationManager instance = new ConfigurationManager()

    final ResourceLocator resourceLocator = new ResourceLocator()
    final ServerProperties properties = new ServerProperties()

    static class ResourceLocator {
        String installDir
    }

    static class ServerProperties {
        MailServer mailServer = new MailServer()
        WebServer webServer = new WebServer()
    }

    static class WebServer {
        String schedulerUrl
    }
}
