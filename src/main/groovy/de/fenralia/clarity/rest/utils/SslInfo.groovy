/*
 * Plain holder of the protocol, key store and trust store settings needed for SSL connections;
 * Groovy generates getters and setters for each field.
 */
package de.fenralia.clarity.rest.utils

/**
 * Contains the information which is needed to load SSL files from the file system (e.g. keystore, truststore)
 * and other information which is needed to connect to the REST API using SSL.
 */
class SslInfo {
    String sslProtocol
    String keyStoreType
    String keyStoreFilePath
    String keyStorePassword
    String trustStoreType
    String trustStoreFilePath
    String trustStorePassword
}
