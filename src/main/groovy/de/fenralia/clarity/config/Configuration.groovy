/*
 * Locates the Clarity config directory, loads a properties file from it and serves string settings
 * with fallback defaults. The directory comes from the running install when the run mode names
 * clarity, and otherwise from environment variables. The constructor joins that directory with the
 * file name and hands the path to ContainerAwareProps. The resulting map is the shared state that
 * getSetting reads and refresh replaces.
 */
package de.fenralia.clarity.config

import com.niku.union.config.ConfigurationManager

import de.fenralia.clarity.logging.CommonLogger

/**
 * Default properties: environment variables or config file 'itd.properties'.
 *
 * Default values for those variables can be configured in the config files through 'group.var = XYZ'.
 * If the environment variable 'GROUP_VAR'  is set, its value is favoured.
 *
 * If not specified otherwise, this file is being accessed:
 *      <NIKU_HOME>/config/itd.properties
 */
class Configuration {

    static CommonLogger logger = new CommonLogger(Configuration)

    /**
     * Returns the Clarity install directory when the run mode starts with 'clarity',
     * otherwise the directory set through ENV-var 'CLARITY_HOME' or 'NIKU_HOME'.
     */
    static String getClarityDir(String runMode = null) {
        // The prefix match ignores case, so 'Clarity-App' also selects the install directory,
        // while a null or empty run mode skips this branch.
        if ( runMode && runMode.toLowerCase().startsWith('clarity') ) {
            return ConfigurationManager.instance.resourceLocator.installDir
        }
        // Elvis treats an empty CLARITY_HOME like an unset one; with neither variable set the
        // result is null.
        return System.getenv('CLARITY_HOME') ?: System.getenv('NIKU_HOME')
    }

    static String getClarityConfigDir(String runMode = null) {
        return getClarityDir(runMode) + File.separatorChar + 'config'
    }

    /** Default properties file in the config dir. */
    static String DEFAULT_PROPERTIES_FILE_NAME = "itd.properties"

    private String configFilePath
    private Properties properties

    Configuration(String runMode = null, String fileName = null) {
        // A null or empty file name falls back to DEFAULT_PROPERTIES_FILE_NAME.
        configFilePath = getClarityConfigDir(runMode) + File.separatorChar + (fileName ?: DEFAULT_PROPERTIES_FILE_NAME)
        logger.info("Using config file: $configFilePath")
        properties = ContainerAwareProps.read(configFilePath)
        logger.debug("Effective properties: ${-> properties}")
    }

    /**
     * Re-reads the same path and replaces the whole map, so environment overrides are applied
     * again and keys removed from the file disappear.
     */
    void refresh() {
        properties = ContainerAwareProps.read(configFilePath)
        logger.debug("Effective properties: ${-> properties}")
    }

    /**
     * @return The config file that was loaded when specified.
     */
    String getConfigFile() {
        configFilePath
    }

    /**
     * Returns a stored configuration setting.
     */
    String getSetting(String key, String defaultValue = null) {
        // Empty values count as missing: a file line 'x.y=' makes getSetting('x.y', 'd') return
        // 'd'.
        return properties.get(key) ?: defaultValue
    }

}
