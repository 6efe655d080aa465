/*
 * Tests that Configuration reads settings from a properties file, takes the environment's value
 * over the file's, and falls back to the given default for missing or empty keys. Under the run
 * mode name 'Clarity-App', the file is read from config/itd.properties below the install directory
 * set on ConfigurationManager, and refresh rereads it.
 */
package de.fenralia.clarity.config

import com.niku.union.config.ConfigurationManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class ConfigurationTest {

    @TempDir
    File installDir

    @Test
    void readsSettingsFromClarityHomeWithEnvironmentOverride() {
        def config = new Configuration()
        // An empty value counts as missing, so 'itd.empty' gets the fallback just like an absent
        // key; an absent key with no default gives null.
        assertEquals(['Hello', 'from environment', 'fallback', 'fallback', null],
                [config.getSetting('itd.greeting'), config.getSetting('itd.overridden'),
                 config.getSetting('itd.missing', 'fallback'), config.getSetting('itd.empty', 'fallback'),
                 config.getSetting('itd.missing')])
    }

    @Test
    void clarityRunModeReadsInstallDirAndRefreshes() {
        ConfigurationManager.instance.resourceLocator.installDir = installDir.path
        def file = new File(installDir, 'config/itd.properties')
        file.parentFile.mkdirs()
        file.text = 'a=1'
        def config = new Configuration('Clarity-App')
        assertEquals('1', config.getSetting('a'))
        // refresh drops every setting from the old file text, so after the rewrite key a reads
        // null and only b is left.
        file.text = 'b=2'
        config.refresh()
        assertEquals([null, '2'], [config.getSetting('a'), config.getSetting('b')])
    }

    @Test
    void missingFileLeavesOnlyDefaultsAndEnvironment() {
        assertEquals('none', new Configuration(null, 'missing.properties').getSetting('itd.greeting', 'none'))
        // The file is absent, yet 'extra.key' still takes the EXTRA_KEY value from the given
        // environment map.
        assertEquals('x', ContainerAwareProps.read('missing.properties', ['extra.key'], [EXTRA_KEY: 'x']).getProperty('extra.key'))
    }
}
