// Stand-in for the video site's content API server (not available here): a small HTTP server on
// 127.0.0.1 over the catalogue data file (stubs/catalogue.json). Every answer is computed from the
// data and the server's state (sign-in, My List, Continue watching, purchases, comments); it also
// serves one placeholder image and keeps the analytics event posts for tests and runs to read.
// The paths and shapes are those of stubs/API.md.
package tv.vhx.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves the catalogue file's JSON over HTTP on an ephemeral local port, bound when the server is
 * built, so baseUrl is known even before start() registers the handler and begins serving. Each
 * request passes through one handler that runs under a lock on this server, so the in-memory
 * users, tokens, comments and per-user lists are changed one request at a time. The handler parses
 * the path, query and bearer token into a signed-in user, records the request, and routes it by
 * method and path segments. An unknown id or a wrong item type in item() throws
 * NoSuchElementException, which becomes a 404. A ByteArray answer is sent as PNG and any other
 * answer as JSON, and list answers are paged 20 per page from page 1 unless the query says
 * otherwise. Changes stay in memory only and are never written back to the data file.
 */
class ContentApiServer(private val dataFile: File = File("stubs/catalogue.json")) {

    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val items: Map<Long, JsonObject> = data.getAsJsonArray("items").associate { it.asJsonObject["id"].asLong to it.asJsonObject }
    private val users: MutableList<JsonObject> = data.getAsJsonArray("users").mapTo(mutableListOf()) { it.asJsonObject }
    private val comments: JsonArray = data.getAsJsonArray("comments")
    private val tokens = mutableMapOf<String, JsonObject>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The bodies of the analytics posts, as `eventName` to JSON text, oldest first. */
    val analyticsPosts: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    /** While true, the analytics endpoint answers 503 (down) and keeps nothing. */
    @Volatile var analyticsDown = false

    /** While true, every content path answers 503 (the server is down); analytics and images go on. */
    @Volatile var contentDown = false

    /** The requests answered, as "METHOD path", oldest first. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The server's base address, e.g. `http://127.0.0.1:4321/`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The analytics endpoint's base address. */
    val analyticsUrl: String get() = "${baseUrl}analytics/"

    fun start(): ContentApiServer = apply {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private class Answer(val code: Int, val body: Any? = null)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        requests += "${exchange.requestMethod} $path"
        val answer = try {
            route(exchange.requestMethod, path.split('/'), query, body, user)
        } catch (e: NoSuchElementException) {
            Answer(404, error(404, "not found"))
        }
        if (answer.body is ByteArray) {
            exchange.responseHeaders.add("Content-Type", "image/png")
            send(exchange, answer.code, answer.body)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json")
            send(exchange, answer.code, answer.body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, body: String, user: JsonObject?): Answer {
        val id = p.getOrNull(1)?.toLongOrNull()
        val sub = p.getOrNull(2)
        fun page(list: List<JsonElement>) = Answer(200, page(list, q))
        fun needUser(block: (JsonObject) -> Answer) = if (user == null) Answer(401, error(401, "sign in")) else block(user)
        return when {
            p[0] == "images" -> Answer(200, placeholderPng)
            contentDown && p[0] != "analytics" -> Answer(503, error(503, "down"))
            p[0] == "analytics" && method == "POST" ->
                if (analyticsDown) Answer(503, error(503, "down")) else { analyticsPosts += p.last() to body; Answer(200, JsonObject()) }
            p == listOf("site", "configuration") -> Answer(200, data["site"])
            p == listOf("browse") -> page(data.getAsJsonArray("browse").map { item(it.asLong) })
            p[0] == "collections" && sub == null -> Answer(200, item(id!!, "collection"))
            p[0] == "collections" && sub == "items" -> page(sorted(children(item(id!!, "collection")), q["sort"]))
            p[0] == "videos" && sub == null -> Answer(200, item(id!!, "video"))
            p[0] == "videos" && (sub == "live_status") -> Answer(200, liveStatus(item(id!!, "video")))
            p[0] == "videos" && sub == "delivery" -> delivery(id!!, user)
            p[0] == "videos" && sub == "comments" && method == "GET" ->
                page(comments.map { it.asJsonObject }.filter { it["video_id"].asLong == id && !isBlocked(user, it) }
                    .sortedByDescending { it["created_at"].asString })
            p[0] == "videos" && sub == "comments" && method == "POST" -> needUser { u ->
                Answer(200, addComment(id!!, u, JsonParser.parseString(body).asJsonObject["text"].asString))
            }
            p[0] == "comments" && method == "DELETE" -> needUser { u -> deleteComment(id!!, u) }
            p[0] == "comments" && sub == "report" -> Answer(204)
            p[0] == "products" && sub == null -> Answer(200, item(id!!, "product"))
            p[0] == "products" && sub == "items" -> page(children(item(id!!, "product")))
            p[0] == "live_events" && sub == null -> Answer(200, item(id!!, "live_event"))
            p[0] == "live_events" && sub == "status" -> Answer(200, liveStatus(item(id!!, "live_event")))
            p[0] == "search" -> page(search(p.getOrNull(1), q))
            p == listOf("auth", "login") -> login(JsonParser.parseString(body).asJsonObject)
            p == listOf("auth", "signup") -> signUp(JsonParser.parseString(body).asJsonObject)
            p[0] == "me" -> needUser { u -> me(method, p.drop(1), q, body, u) }
            else -> Answer(404, error(404, "not found"))
        }
    }

    private fun me(method: String, p: List<String>, q: Map<String, String>, body: String, user: JsonObject): Answer {
        val itemId = p.getOrNull(1)?.toLongOrNull()
        return when (p.firstOrNull()) {
            null -> Answer(200, userJson(user))
            "watchlist" -> {
                val list = user.getAsJsonArray("watchlist")
                when {
                    itemId == null -> Answer(200, page(list.reversed().map { item(it.asLong) }, q))
                    method == "GET" -> Answer(200, JsonObject().apply { addProperty("on_list", list.any { it.asLong == itemId }) })
                    method == "PUT" -> { item(itemId); if (list.none { it.asLong == itemId }) list.add(itemId); Answer(204) }
                    else -> { list.removeAll { it.asLong == itemId }; Answer(204) }
                }
            }
            "resume" -> {
                val list = user.getAsJsonArray("resume")
                list.removeAll { itemId != null && it.asJsonObject["video_id"].asLong == itemId }
                when {
                    itemId == null -> Answer(200, page(list.reversed().map { resumed(it.asJsonObject) }, q))
                    method == "PUT" -> {
                        val position = JsonParser.parseString(body).asJsonObject["position"].asLong
                        list.add(JsonObject().apply { addProperty("video_id", itemId); addProperty("position", position) })
                        Answer(204)
                    }
                    else -> Answer(204)
                }
            }
            "purchases" -> {
                val list = user.getAsJsonArray("purchases")
                when {
                    p.getOrNull(1) == "expired" -> Answer(200, JsonArray().apply {
                        list.filter { expired(it.asJsonObject) }.forEach { add(JsonObject().apply { add("product_id", it.asJsonObject["product_id"]) }) }
                    })
                    itemId != null && method == "DELETE" -> { list.removeAll { it.asJsonObject["product_id"].asLong == itemId }; Answer(204) }
                    method == "POST" -> {
                        val productId = JsonParser.parseString(body).asJsonObject["product_id"].asLong
                        item(productId, "product")
                        list.add(JsonObject().apply { addProperty("product_id", productId); addProperty("expires_at", Instant.now().plusSeconds(30L * 24 * 3600).toString()) })
                        Answer(204)
                    }
                    else -> Answer(200, page(list.map { item(it.asJsonObject["product_id"].asLong) }, q))
                }
            }
            "blocked_users" -> {
                val list = user.getAsJsonArray("blocked_users")
                if (itemId != null && method == "PUT") { list.add(itemId); Answer(204) } else Answer(200, list)
            }
            else -> Answer(404, error(404, "not found"))
        }
    }

    private fun login(body: JsonObject): Answer {
        val user = users.firstOrNull {
            it["email"].asString.equals(body["email"]?.asString, true) && it["password"].asString == body["password"]?.asString
        } ?: return Answer(401, error(401, "Invalid email or password"))
        return Answer(200, auth(user))
    }

    private fun signUp(body: JsonObject): Answer {
        val email = body["email"]?.asString.orEmpty()
        if (users.any { it["email"].asString.equals(email, true) }) return Answer(409, error(409, "Email already registered"))
        if (!email.contains('@') || (body["password"]?.asString?.length ?: 0) < 6) return Answer(422, error(422, "Invalid email or password"))
        val user = JsonObject().apply {
            addProperty("id", (users.maxOfOrNull { it["id"].asLong } ?: 0) + 1)
            addProperty("name", body["name"]?.asString ?: email.substringBefore('@'))
            addProperty("email", email); add("password", body["password"]); addProperty("subscribed", false)
            listOf("watchlist", "resume", "purchases", "blocked_users").forEach { add(it, JsonArray()) }
        }
        users.add(user)
        return Answer(200, auth(user))
    }

    private fun auth(user: JsonObject) = JsonObject().apply {
        val token = "token-${user["id"].asLong}-${tokens.size + 1}"
        tokens[token] = user
        addProperty("token", token)
        add("user", userJson(user))
    }

    private fun userJson(user: JsonObject) = JsonObject().apply {
        listOf("id", "name", "email", "subscribed").forEach { add(it, user[it]) }
        val unlocked = user.getAsJsonArray("purchases").map { it.asJsonObject }.filterNot(::expired).map { it["product_id"].asLong }
        add("unlocked_product_ids", gson.toJsonTree(unlocked))
        addProperty("unlocked_tvod_count", unlocked.size)
    }

    private fun expired(purchase: JsonObject) = Instant.parse(purchase["expires_at"].asString).isBefore(Instant.now())

    private fun resumed(entry: JsonObject) = item(entry["video_id"].asLong).deepCopy().apply { add("position", entry["position"]) }

    private fun item(id: Long, type: String? = null): JsonObject {
        val item = items[id] ?: throw NoSuchElementException()
        if (type != null && item["item_type"].asString != type) throw NoSuchElementException()
        return withImages(item)
    }

    private fun children(parent: JsonObject): List<JsonObject> =
        parent.getAsJsonArray("item_ids")?.map { item(it.asLong) }.orEmpty()

    private fun sorted(list: List<JsonObject>, sort: String?) = when (sort) {
        "alphabetical" -> list.sortedBy { it["title"].asString }
        "scheduled_date", "release_date" -> list.sortedByDescending { it[sort]?.asString.orEmpty() }
        else -> list
    }

    /** Free-text search over titles and descriptions, or (`search/videos`) videos by a metadata key and value. */
    private fun search(kind: String?, q: Map<String, String>): List<JsonObject> {
        val all = items.values.filter { !it.has("is_trailer") && it["type"]?.asString != "season" }
        return if (kind == "videos") {
            all.filter { it["item_type"].asString == "video" }.filter { video ->
                // The data keeps tags under "tags"; the key names the kind ("tag").
                video.getAsJsonObject("metadata")?.getAsJsonArray(if (q["key"] == "tag") "tags" else q["key"].orEmpty())
                    ?.any { it.asJsonObject["name"].asString.equals(q["value"], true) } == true
            }
        } else {
            val words = q["q"].orEmpty().lowercase()
            if (words.isBlank()) emptyList()
            else all.filter { "${it["title"].asString} ${it["description"]?.asString.orEmpty()}".lowercase().contains(words) }
                .filter { it["item_type"].asString != "product" }
        }.map(::withImages)
    }

    private fun liveStatus(item: JsonObject): JsonObject {
        val event = if (item["item_type"].asString == "live_event") item
        else items.values.firstOrNull { it["video_id"]?.asLong == item["id"].asLong } ?: item
        return JsonObject().apply {
            add("video_id", event["video_id"] ?: item["id"])
            addProperty("status", event["status"]?.asString ?: "scheduled")
            add("scheduled_at", event["scheduled_at"])
        }
    }

    /** The streams, or 403 code 5100 when the user's active streams of the video reach its `stream_limit`. */
    private fun delivery(id: Long, user: JsonObject?): Answer {
        val limit = item(id, "video")["stream_limit"]?.asInt
        val active = user?.getAsJsonArray("active_streams")?.count { it.asJsonObject["video_id"].asLong == id } ?: 0
        if (limit != null && active >= limit) return Answer(403, error(5100, "Too many devices")
            .apply { add("details", JsonObject().apply { addProperty("limit", limit) }) })
        return Answer(200, streams(id))
    }

    /** A video with `drm` in the data has one DRM DASH stream (its `offline_license` from the data); others DASH and HLS. */
    private fun streams(id: Long) = JsonObject().apply {
        val drm = items.getValue(id)["drm"]?.asJsonObject
        add("streams", JsonArray().apply {
            if (drm != null) add(JsonObject().apply {
                addProperty("url", "${baseUrl}streams/$id-drm.mpd"); addProperty("method", "dash"); addProperty("drm", true)
                addProperty("license_url", "${baseUrl}licenses/$id"); add("offline_license", drm["offline_license"])
            }) else {
                add(JsonObject().apply { addProperty("url", "${baseUrl}streams/$id.mpd"); addProperty("method", "dash") })
                add(JsonObject().apply { addProperty("url", "${baseUrl}streams/$id.m3u8"); addProperty("method", "hls") })
            }
        })
    }

    private fun addComment(videoId: Long, user: JsonObject, text: String) = JsonObject().apply {
        item(videoId, "video")
        addProperty("id", (comments.maxOfOrNull { it.asJsonObject["id"].asLong } ?: 0) + 1)
        addProperty("video_id", videoId); add("user_id", user["id"]); add("user_name", user["name"])
        addProperty("text", text); addProperty("created_at", Instant.now().toString())
        comments.add(this)
    }

    private fun deleteComment(id: Long, user: JsonObject): Answer {
        val comment = comments.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id } ?: return Answer(404, error(404, "not found"))
        if (comment["user_id"].asLong != user["id"].asLong) return Answer(403, error(403, "not yours"))
        comments.remove(comment)
        return Answer(204)
    }

    private fun isBlocked(user: JsonObject?, comment: JsonObject) =
        user?.getAsJsonArray("blocked_users")?.any { it.asLong == comment["user_id"].asLong } == true

    /** The item with its images pointing at this server's placeholder. */
    private fun withImages(item: JsonObject) = item.deepCopy().apply {
        val image = JsonObject().apply { addProperty("source", "${baseUrl}images/${item["id"]}.png") }
        add("thumbnails", JsonObject().apply { listOf("aspect_ratio_16by9", "aspect_ratio_2by3", "aspect_ratio_1by1").forEach { add(it, image) } })
        remove("password")
    }

    private fun page(list: List<JsonElement>, q: Map<String, String>): JsonObject {
        val perPage = q["per_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        val current = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return JsonObject().apply {
            add("items", JsonArray().apply { list.drop((current - 1) * perPage).take(perPage).forEach(::add) })
            add("pagination", JsonObject().apply {
                addProperty("current_page", current)
                addProperty("total_pages", (list.size + perPage - 1) / perPage)
                addProperty("count", list.size)
            })
        }
    }

    private fun error(code: Int, message: String) = JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    private val placeholderPng: ByteArray by lazy { File(dataFile.parentFile, "placeholder.png").readBytes() }

    companion object {
        private val gson = Gson()
    }
}
