/*
 * A client that sends a XOG request to Clarity and returns the XML of the reply.
 */
package de.fenralia.clarity.scripting.itdcommon.xog

interface ITDXogClient {
    String callXog(String xogRequest)
}
