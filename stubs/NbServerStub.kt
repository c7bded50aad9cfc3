/*
 * A plain stand-in for the game's server, not the real one: it serves GET /nb/v1/island-peek on
 * 127.0.0.1 from the island it holds for each session token, and answers 401 to any other token.
 */
package im.avia.nabard

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class NbServerStub {
    class Island(@Volatile var cubes: Int = 0, @Volatile var adminReplyAt: Long = 0L)

    val islands = ConcurrentHashMap<String, Island>()
    @Volatile var requests = 0

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/nb/v1/island-peek") { ex ->
            requests++
            val island = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { islands[it] }
            val body = island?.run { """{"cubes":$cubes,"admin_reply_at":$adminReplyAt}""" }.orEmpty().toByteArray()
            ex.sendResponseHeaders(if (island == null) 401 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
