// Stand-in for the gateway server (/api/mobile/v1) and the phone service (/api/phone/v1), which can't
// be had here. Its own endpoints issue pairing codes (POST codes) and queue messages (POST queue).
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

    val codes = mutableMapOf<String, Boolean>() // issued: used
    val devices = mutableMapOf<String, Device>() // by token
    val states = mutableMapOf<String, String>() // by message id
    val phoneTokens = mutableMapOf<String, String>() // code by phone service token
    val calls = mutableMapOf<String, MutableList<JsonElement>>() // by code

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, answer) = try {
                val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let(JsonParser::parseString)
                handle("${ex.requestMethod} ${ex.requestURI.path}", ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), body)
            } catch (e: Exception) {
                400 to e.toString()
            }
            val bytes = Gson().toJson(answer).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun issueCode(): String {
        val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        return "enr_%08x_%s".format(random.nextInt(), secret).also { codes[it] = false }
    }

    @Synchronized
    fun queue(deviceId: String, phoneNumber: String, text: String) = UUID.randomUUID().toString().also {
        devices.values.first { d -> d.id == deviceId }.queue += mapOf("id" to it, "phoneNumber" to phoneNumber, "text" to text)
        states[it] = "Queued"
    }

    @Synchronized
    private fun handle(request: String, token: String?, body: JsonElement?): Pair<Int, Any?> {
        val field = { name: String -> body!!.asJsonObject[name]?.takeIf { !it.isJsonNull }?.asString }
        val device = devices[token]
        val newToken = UUID.randomUUID().toString()
        return when (request) {
            "POST /api/mobile/v1/codes" -> 201 to mapOf("code" to issueCode())
            "POST /api/mobile/v1/queue" -> 201 to mapOf("id" to queue(field("deviceId")!!, field("phoneNumber")!!, field("text")!!))
            "POST /api/mobile/v1/device" -> {
                val code = field("code")
                if (codes[code] != false) return 403 to "unknown or used code"
                codes[code!!] = true
                devices[newToken] = Device(UUID.randomUUID().toString())
                201 to mapOf("id" to devices[newToken]!!.id, "token" to newToken)
            }
            "GET /api/mobile/v1/message" -> 200 to (device ?: return 401 to null).queue.toList().also { device.queue.clear() }
            "PATCH /api/mobile/v1/message" -> {
                device ?: return 401 to null
                body!!.asJsonArray.forEach { states[it.asJsonObject["id"].asString] = it.asJsonObject["state"].asString }
                200 to null
            }
            "POST /api/phone/v1/pair" -> {
                val code = field("code")
                if (code !in codes) return 403 to "unknown code"
                phoneTokens[newToken] = code!!
                200 to mapOf("token" to newToken)
            }
            "POST /api/phone/v1/calls" -> {
                calls.getOrPut(phoneTokens[token] ?: return 401 to null) { mutableListOf() }.addAll(body!!.asJsonArray)
                200 to null
            }
            else -> 404 to null
        }
    }
}
