/*
 * Example of a caller's script: reads a setting, creates and reads a project over REST and queries
 * it over XOG, all against the Clarity host stand-ins in stubs/. Run it as the README says.
 */
import clarity.stub.ClarityHost
import com.niku.union.config.ConfigurationManager
import de.fenralia.clarity.config.Configuration
import de.fenralia.clarity.query.XogQueryClient
import de.fenralia.clarity.rest.ClarityRestClient
import de.fenralia.clarity.session.ClaritySessionManager

def server = ClarityHost.start()
ConfigurationManager.instance.resourceLocator.installDir = new File('example').absolutePath

String name = new Configuration('clarity').getSetting('example.project.name', 'Unnamed')
println "Setting example.project.name: ${name}"

new ClarityRestClient().withCloseable { rest ->
    Map created = rest.POST('/projects', [code: 'PRJ1', name: name]).jsonMap()
    println "REST GET: ${rest.GET("/projects/${created._internalId}").jsonMap()}"
}

def xog = new XogQueryClient(originUrl: server.baseUrl, sessionId: ClaritySessionManager.getNewSessionId('admin'))
println "XOG query: ${xog.retrieveQueryRecords('projects').collect { it.subMap('code', 'name') }}"
