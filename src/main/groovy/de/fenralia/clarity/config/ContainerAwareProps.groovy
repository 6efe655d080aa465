/*
 * Reads a properties file and lets environment variables override its entries, so a container can
 * supply values without access to the file. read loads the file, then checks each file key plus
 * any extra names passed in against the environment, using the upper-case, underscore form of each
 * key. Matching variables replace the entry or add it.
 */
package de.fenralia.clarity.config

import de.fenralia.clarity.logging.CommonLogger

/**
 * A {@link Properties} file reader that favours values from an environment variable with the matching name
 * (upper case, dots replaced by underscores) over the values read from a file.
 * This makes it possible to set properties from outside a container that cannot access the file.
 */
class ContainerAwareProps {

    static CommonLogger logger = new CommonLogger(ContainerAwareProps)
    
    /**
     * The environment defaults to the process environment but can be passed in, and names in the
     * extra list let variables add keys the file lacks.
     */
    static Properties read(String file, List<String> properties = [], Map<String, String> environment = System.getenv()) {
        Properties result = loadPropertiesFromFile(file)

        return overwritePropertiesFromEnvironment(result, properties.toSet(), environment)
    }

    private static Properties overwritePropertiesFromEnvironment(
            Properties result, Set<String> properties, Map<String, String> environment) {
        (result.keySet() + properties).each { propertyKey ->
            def envVarName = dotCaseToCamelCase(propertyKey.toString())
            // containsKey means a variable set to an empty string still overrides, so GROUP_VAR=''
            // sets group.var to an empty value.
            if ( environment.containsKey(envVarName) ) {
                logger.debug(
                        "Overwriting property '$propertyKey' with ENV value '${-> environment[envVarName]}'. " +
                        "(Original value: '${-> result.getProperty(propertyKey as String)}').")
                result.setProperty(propertyKey as String, environment[envVarName])
            }
        }
        return result
    }

    private static Properties loadPropertiesFromFile(String fileName) {
        // A missing file leaves the result empty instead of failing, so only the environment can
        // then supply values.
        def propertiesFile = new File(fileName)
        def result = new Properties().tap {
            // Read properties from file:
            if ( propertiesFile.exists() ) propertiesFile.withReader { reader -> load(reader) }
        }
        logger.debug("Properties loaded from file '$fileName': ${-> result }")
        return result
    }

    /**
     * For example 'group.var' becomes 'GROUP_VAR'; the dot is escaped because replaceAll takes a
     * regex.
     */
    static String dotCaseToCamelCase(String propertyKey) {
        // todo: do real camel case conversion
        propertyKey.toUpperCase().replaceAll("\\.", "_")
    }

}
