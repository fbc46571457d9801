/*
 * Stand-ins for the outside servers the app calls at fixed https URLs (market, weather, intel, UPMA and LLM
 * services). None of them can be reached here, so the JVM is pointed at this loopback proxy
 * (https.proxyHost/https.proxyPort) and trusts the certificate the build makes for those host names
 * (javax.net.ssl.trustStore): the app's URLs stay as they are. The proxy tunnels a CONNECT for a stand-in host to
 * one loopback HTTPS server, which hands each request to the handler registered for its Host; any other host is
 * refused, so nothing leaves the machine. Handlers answer from the data file (stubs/data/standins.json, or the file
 * named by -Dstubs.data), computed per request. Not the real services: see stubs/README.md.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIns {
    class Request(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String
    )

    class Response(val status: Int, val body: String, val contentType: String = "application/json")

    const val DEFAULT_PROXY_PORT = 18443
    private const val STORE_PASSWORD = "changeit"

    private val handlers = ConcurrentHashMap<String, (Request) -> Response>()
    private val failingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private const val STARTED = "stubs.started"

    /** The stand-ins' data file, read anew on [reset]. */
    @Volatile var data: JSONObject = JSONObject()
        private set

    /** The moment the data describes (its "asOf", else now): the stand-ins answer as of then. */
    val asOf: Instant get() = data.optString("asOf").takeIf { it.isNotEmpty() }?.let(Instant::parse) ?: Instant.now()

    fun json(body: Any, status: Int = 200) = Response(status, body.toString())

    val proxyPort: Int get() = System.getProperty("stubs.proxyPort")?.toInt() ?: DEFAULT_PROXY_PORT

    fun register(host: String, handler: (Request) -> Response) {
        handlers[host] = handler
    }

    /**
     * Starts the proxy, the HTTPS server behind it and the SBX hub stand-in, once per JVM. Sets the JVM's proxy and
     * trust settings when the run didn't (the app's start command).
     */
    @Synchronized
    fun start() {
        // once per JVM: Robolectric loads its own copy of this class, which must find the stand-ins already up
        if (System.getProperty(STARTED) != null) return
        System.setProperty(STARTED, "true")
        val keyStore = File(System.getProperty("stubs.keystore", "target/stubs/stubs.p12"))
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxyPort.toString())
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", keyStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        data = loadData()
        installHandlers()
        val httpsPort = startHttps(keyStore)
        startProxy(httpsPort)
        SbxHub.start()
    }

    /** The handlers of each stand-in: each registers the host names it answers as. */
    private fun installHandlers() {
        LlmProviders.install()
        MarketStandIns.install()
        WeatherStandIns.install()
        IntelStandIns.install()
        UpmaStandIn.install()
    }

    private fun loadData(): JSONObject {
        val file = File(System.getProperty("stubs.data", "stubs/data/standins.json"))
        return JSONObject(file.readText())
    }

    private fun startHttps(keyStoreFile: File): Int {
        val ks = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { ks.load(it, STORE_PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(ks, STORE_PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(kmf.keyManagers, null, null)
        // Robolectric later puts Conscrypt first among the JVM's security providers, and the JDK's TLS set up after
        // that fails (Conscrypt lacks some of its curves): set it up now, before the first test.
        ssl.createSSLEngine()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in https").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val response = try {
                val handler = handlers[host]
                when {
                    host in failingHosts -> Response(503, """{"error":{"message":"stand-in for $host set to fail"}}""")
                    handler == null -> Response(404, """{"error":{"message":"no stand-in for $host"}}""")
                    else -> handler(
                        Request(
                            ex.requestMethod, host, ex.requestURI.rawPath,
                            parseQuery(ex.requestURI.rawQuery),
                            ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                            ex.requestBody.readBytes().toString(Charsets.UTF_8)
                        )
                    )
                }
            } catch (e: Exception) {
                Response(500, JSONObject().put("error", JSONObject().put("message", e.toString())).toString())
            }
            val bytes = response.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", response.contentType)
            ex.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server.address.port
    }

    fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun startProxy(httpsPort: Int) {
        val server = bindWhenFree(proxyPort)
        Thread({
            while (true) {
                val client = server.accept()
                Thread({ serveProxy(client, httpsPort) }, "stand-in proxy").apply { isDaemon = true }.start()
            }
        }, "stand-in proxy accept").apply { isDaemon = true }.start()
    }

    /** Another run (another checkout's tests) may hold the port: wait for it rather than fail. */
    fun bindWhenFree(port: Int): ServerSocket {
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        while (true) {
            try {
                return ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                }
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(1000)
            }
        }
    }

    private fun serveProxy(client: Socket, httpsPort: Int) {
        client.use {
            val input = client.getInputStream()
            val head = readHead(input) ?: return
            val (method, target) = head.first().split(' ').let { it[0] to it.getOrElse(1) { "" } }
            val out = client.getOutputStream()
            when {
                method == "CONNECT" && target.substringBefore(':').lowercase() in handlers.keys -> {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    out.flush()
                    Socket(InetAddress.getLoopbackAddress(), httpsPort).use { upstream ->
                        val back = Thread { pump(upstream.getInputStream(), out) }.apply { isDaemon = true; start() }
                        pump(input, upstream.getOutputStream())
                        back.join()
                    }
                }
                target.startsWith("/__stubs/") -> {
                    control(target)
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray())
                }
                // Any other host: refused, nothing leaves the machine.
                else -> out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
            out.flush()
        }
    }

    /** `/__stubs/fail?host=H` makes H answer 503; `/__stubs/reset` clears that and rereads the data file. */
    private fun control(target: String) {
        val query = parseQuery(target.substringAfter('?', ""))
        when (target.substringBefore('?')) {
            "/__stubs/fail" -> query["host"]?.let { failingHosts += it }
            "/__stubs/reset" -> { failingHosts.clear(); data = loadData() }
        }
    }

    private fun readHead(input: InputStream): List<String>? {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) {
                val text = line.toString().trimEnd('\r')
                if (text.isEmpty()) return lines
                lines += text
                line.setLength(0)
            } else line.append(b.toChar())
        }
    }

    private fun pump(from: InputStream, to: OutputStream) {
        try {
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: Exception) {
        } finally {
            try { to.close() } catch (_: Exception) {}
        }
    }

    // ── For tests, from any class loader: these talk to the running stand-ins over loopback ──

    /** Makes every request to [host] fail with 503 until [reset]. */
    fun failHost(host: String) = call("/__stubs/fail?host=$host")

    /** Back to normal answers, with the data file read anew. */
    fun reset() = call("/__stubs/reset")

    private fun call(path: String) {
        val conn = URL("http://127.0.0.1:$proxyPort$path").openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
        conn.inputStream.use { it.readBytes() }
        conn.disconnect()
    }
}
