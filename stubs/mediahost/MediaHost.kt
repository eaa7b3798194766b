// Stand-in for the media server at www.media-host.example, which can't be had here. It serves HTTPS
// on 127.0.0.1:443 with the key in stubs/media-host.p12; stubs/hosts, and that file as trust store,
// point the name at this machine. /BADP246/listfiles.php?path=P answers the names of the files in
// BADP246/P of the media folder, one a line (404 when there is no such folder); other paths serve
// that folder's files. The media folder is the setting media.root (stubs/media ships with it).
package mediahost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MediaHost(private val mediaRoot: File = File(System.getProperty("media.root", "stubs/media"))) :
    AutoCloseable {

    // Each request's path and query, in the order they came
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "media-host".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/media-host.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/BADP246/", ::serve)
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += uri.toString()
        val body = if (uri.path == "/BADP246/listfiles.php") {
            val folder = URLDecoder.decode(uri.rawQuery.orEmpty().substringAfter("path="), "UTF-8")
            File(mediaRoot, "BADP246/$folder").listFiles()
                ?.filter { it.isFile }?.map { it.name }?.sorted()?.joinToString("\n")?.toByteArray()
        } else {
            File(mediaRoot, uri.path).takeIf { it.isFile }?.readBytes()
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }

    override fun close() = server.stop(1)
}
