// Stand-in for the two servers that can't be had here, the SMS gateway server (/api/mobile/v1) and
// the phone service (/api/phone/v1): not the real servers, a small one on 127.0.0.1 that keeps its
// state in memory. Its own endpoints issue pairing codes and queue messages for a device.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class StubServer {
    class Device(val id: String, val queue: MutableList<Map<String, String>> = mutableListOf())

    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val codes = mutableMapOf<String, Boolean>() // issued code: used
    val devices = mutableMapOf<String, Device>() // by token
    val states = mutableMapOf<String, String>() // message id: last state
    val phoneTokens = mutableMapOf<String, String>() // phone service token: code
    val calls = mutableMapOf<String, MutableList<JsonElement>>() // code: calls reported

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, answer) = try {
                val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let(JsonParser::parseString)
                synchronized(this) { handle("${ex.requestMethod} ${ex.requestURI.path}", ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), body) }
            } catch (e: Exception) {
                400 to mapOf("error" to e.toString())
            }
            val bytes = Gson().toJson(answer).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(request: String, token: String?, body: JsonElement?): Pair<Int, Any?> {
        val field = { name: String -> body!!.asJsonObject[name]?.takeIf { !it.isJsonNull }?.asString }
        val device = devices[token]
        val newToken = UUID.randomUUID().toString()
        return when (request) {
            "POST /api/mobile/v1/codes" -> {
                val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
                val code = "enr_%08x_%s".format(random.nextInt(), secret)
                codes[code] = false
                201 to mapOf("code" to code)
            }
            "POST /api/mobile/v1/device" -> {
                val code = field("code")
                if (codes[code] != false) return 403 to mapOf("error" to "unknown or used code")
                codes[code!!] = true
                val added = Device(UUID.randomUUID().toString())
                devices[newToken] = added
                201 to mapOf("id" to added.id, "token" to newToken)
            }
            "POST /api/mobile/v1/queue" -> {
                val target = devices.values.find { it.id == field("deviceId") } ?: return 404 to null
                val id = UUID.randomUUID().toString()
                target.queue += mapOf("id" to id, "phoneNumber" to field("phoneNumber")!!, "text" to field("text")!!)
                states[id] = "Queued"
                201 to mapOf("id" to id)
            }
            "GET /api/mobile/v1/message" -> 200 to (device ?: return 401 to null).queue.toList().also { device.queue.clear() }
            "PATCH /api/mobile/v1/message" -> {
                device ?: return 401 to null
                body!!.asJsonArray.forEach { states[it.asJsonObject["id"].asString] = it.asJsonObject["state"].asString }
                200 to null
            }
            "POST /api/phone/v1/pair" -> {
                val code = field("code")
                if (code !in codes) return 403 to mapOf("error" to "unknown code")
                phoneTokens[newToken] = code!!
                200 to mapOf("token" to newToken)
            }
            "POST /api/phone/v1/calls" -> {
                val code = phoneTokens[token] ?: return 401 to null
                calls.getOrPut(code) { mutableListOf() }.addAll(body!!.asJsonArray)
                200 to null
            }
            else -> 404 to null
        }
    }
}
