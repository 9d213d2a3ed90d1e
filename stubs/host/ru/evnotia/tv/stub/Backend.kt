// Stand-in for the EvnoTia TV backend, which can't be had here: a small HTTPS server for what EvnoTiaApi
// and Updates call (api/tv/v1 and /updates/tv), keeping real state in memory, with the catalogue from
// stubs/host/catalogue.json and the update files that the build leaves in target/update. It also plays
// the phone's part of pairing: POST /stand-in/confirm?code=…[&profile=false] confirms a code.
// Run alone: see the README; tests start it in-process with Backend.start().
package ru.evnotia.tv.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.evnotia.tv.Pack
import ru.evnotia.tv.PackCard
import ru.evnotia.tv.PackPage
import ru.evnotia.tv.Pairing
import ru.evnotia.tv.ProfileItem
import ru.evnotia.tv.ProfilePage
import ru.evnotia.tv.Section
import ru.evnotia.tv.Training
import ru.evnotia.tv.TvSession

const val ORIGIN = "https://fitness.vendor.example"

@Serializable
class CataloguePack(val slug: String, val title: String, val category: String, @SerialName("cover_media") val coverMedia: String?, val trainings: List<Training>)

@Serializable
class Catalogue(val media: Map<String, Int>, val programs: List<CataloguePack>, val courses: List<CataloguePack>) {
    fun packs(section: Section) = if (section == Section.Programs) programs else courses
}

/** A session's profile; one confirmed without a profile has none to give (409). */
class Profile(val granted: Boolean) {
    val favorites: MutableSet<String> = LinkedHashSet()
    val history = ArrayList<String>()
}

private class Http(val status: Int) : Exception()

object Backend {
    val catalogue = Json.decodeFromString<Catalogue>(File("stubs/host/catalogue.json").readText())
    /** Lifetimes of a pairing code and of a media link; tests shorten them. */
    @Volatile var pairingMillis = 600_000L
    @Volatile var linkMillis = 600_000L
    /** Every request as "METHOD /path", and how many are being answered now, for tests. */
    val requests = CopyOnWriteArrayList<String>()
    val answering = AtomicInteger()
    private class PairingState(val code: String, val expires: Long) { @Volatile var confirmed = false; @Volatile var profile = true }
    private val pairings = ConcurrentHashMap<String, PairingState>()
    val sessions = ConcurrentHashMap<String, Profile>()
    private val json = Json { encodeDefaults = true }
    private var server: HttpsServer? = null

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> answering.incrementAndGet(); try { handle(exchange) } finally { exchange.close(); answering.decrementAndGet() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The phone's part: confirms the pairing that shows this code. */
    fun confirm(code: String, profile: Boolean = true) {
        val pairing = pairings.values.firstOrNull { it.code == code } ?: throw Http(404)
        if (pairing.expires < System.currentTimeMillis()) throw Http(410)
        pairing.profile = profile
        pairing.confirmed = true
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        requests += "$method $path"
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        try {
            val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val (type, bytes) = when {
                path == "/stand-in/confirm" && method == "POST" -> "text/plain" to confirm(query.getValue("code"), query["profile"] != "false").let { "confirmed\n".toByteArray() }
                segments.take(3) == listOf("api", "tv", "v1") -> "application/json" to api(method, segments.drop(3), query, body, exchange.requestHeaders.getFirst("Authorization")).toByteArray()
                segments.firstOrNull() == "media" && method == "GET" -> file(segments.getOrNull(1), query["expires"]?.toLongOrNull())
                segments.size == 3 && segments.take(2) == listOf("updates", "tv") && method == "GET" -> "application/octet-stream" to
                    (File("target/update", segments[2]).takeIf { it.isFile } ?: throw Http(404)).readBytes()
                else -> throw Http(404)
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Http) {
            exchange.sendResponseHeaders(e.status, -1)
        } catch (e: Exception) {
            exchange.sendResponseHeaders(400, -1)
        }
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value)

    /** The section that the API's lower-case name stands for. */
    private fun sectionNamed(name: String?) = Section.entries.firstOrNull { it.name.lowercase() == name }

    private fun pack(section: Section, slug: String) = catalogue.packs(section).firstOrNull { it.slug == slug } ?: throw Http(404)

    private fun api(method: String, path: List<String>, query: Map<String, String>, body: String, authorization: String?): String {
        val route = "$method ${path.joinToString("/")}"
        when (route) {
            "POST pairings" -> {
                val secret = UUID.randomUUID().toString()
                val code = generateSequence { (100_000..999_999).random().toString() }.first { c -> pairings.values.none { it.code == c } }
                val expires = System.currentTimeMillis() + pairingMillis
                pairings[secret] = PairingState(code, expires)
                return encode(Pairing.serializer(), Pairing(code, secret, Instant.ofEpochMilli(expires).toString()))
            }
            "POST pairings/redeem" -> {
                val secret = Json.parseToJsonElement(body).jsonObject.getValue("device_secret").jsonPrimitive.content
                val pairing = pairings[secret] ?: throw Http(404)
                if (pairing.expires < System.currentTimeMillis()) throw Http(410)
                if (!pairing.confirmed) return """{"state":"pending"}"""
                pairings.remove(secret)
                val token = UUID.randomUUID().toString()
                sessions[token] = Profile(pairing.profile)
                return encode(TvSession.serializer(), TvSession(token, Instant.now().plusSeconds(86_400 * 30).toString()))
            }
        }
        val token = authorization?.removePrefix("Bearer ")?.takeIf { sessions.containsKey(it) } ?: throw Http(401)
        val offset = query["offset"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 24
        fun section() = sectionNamed(query["section"]) ?: throw Http(400)
        fun profile() = sessions.getValue(token).takeIf { it.granted } ?: throw Http(409)
        fun <T> page(all: List<T>) = all.drop(offset).take(limit) to (offset + limit).takeIf { it < all.size }
        return when {
            route == "POST logout" -> { sessions.remove(token); "{}" }
            route == "GET categories" -> """{"categories":${encode(ListSerializer(String.serializer()), catalogue.packs(section()).map { it.category }.distinct().sorted())}}"""
            route == "GET packs" -> {
                val section = section()
                val (items, next) = page(catalogue.packs(section).filter { query["category"]?.equals(it.category) ?: true })
                encode(PackPage.serializer(), PackPage(items.map { PackCard(section, it.slug, it.title, it.coverMedia) }, next))
            }
            method == "GET" && path.size == 3 && path[0] == "packs" -> {
                val section = sectionNamed(path[1]) ?: throw Http(404)
                val pack = pack(section, path[2])
                encode(Pack.serializer(), Pack(section, pack.slug, pack.title, pack.coverMedia, pack.trainings))
            }
            method == "GET" && path.size == 2 && path[0] == "media" -> {
                val id = path[1]
                if (id !in catalogue.media && (catalogue.programs + catalogue.courses).none { it.coverMedia == id }) throw Http(404)
                val expires = System.currentTimeMillis() + linkMillis
                """{"url":"$ORIGIN/media/$id?expires=$expires","expires_at":"${Instant.ofEpochMilli(expires)}"}"""
            }
            route == "GET profile/favorite" -> """{"enabled":${query["key"] in profile().favorites}}"""
            route == "POST profile/favorite" -> {
                val change = Json.parseToJsonElement(body).jsonObject
                val key = change.getValue("key").jsonPrimitive.content
                val favorites = profile().favorites
                pack(Section.Courses, key.removePrefix("courses/").takeIf { key.startsWith("courses/") } ?: throw Http(404))
                if (change.getValue("enabled").jsonPrimitive.boolean) favorites += key else favorites -= key
                """{"enabled":${key in favorites}}"""
            }
            route == "POST profile/watch" -> {
                val key = Json.parseToJsonElement(body).jsonObject.getValue("key").jsonPrimitive.content
                val history = profile().history
                val saved = historyItem(key) != null
                if (saved) history.apply { remove(key); add(0, key) }
                """{"saved":$saved}"""
            }
            route == "GET profile/favorites" -> profilePage(page(profile().favorites.toList()).let { (keys, next) -> keys.map { favoriteItem(it) } to next })
            route == "GET profile/history" -> profilePage(page(profile().history.toList()).let { (keys, next) -> keys.mapNotNull { historyItem(it) } to next })
            else -> throw Http(404)
        }
    }

    private fun profilePage(page: Pair<List<ProfileItem>, Int?>) = encode(ProfilePage.serializer(), ProfilePage(page.first, page.second))

    private fun favoriteItem(key: String): ProfileItem {
        val pack = pack(Section.Courses, key.removePrefix("courses/"))
        return ProfileItem(key, "courses", pack.slug, pack.title, coverMedia = pack.coverMedia, href = "$ORIGIN/$key")
    }

    private fun historyItem(key: String): ProfileItem? {
        val (section, slug, id) = key.split('/').takeIf { it.size == 3 } ?: return null
        val pack = catalogue.packs(sectionNamed(section) ?: return null).firstOrNull { it.slug == slug } ?: return null
        val training = pack.trainings.firstOrNull { it.id == id && it.videoMedia != null } ?: return null
        return ProfileItem(key, section, slug, training.title, pack.title, id, training.videoMedia, pack.coverMedia, "$ORIGIN/$key")
    }

    /** A media file: an MP3 clip of the catalogue's length for clips, else a one-colour PNG cover. */
    private fun file(id: String?, expires: Long?): Pair<String, ByteArray> {
        if (id == null || expires == null) throw Http(404)
        if (expires < System.currentTimeMillis()) throw Http(403)
        val seconds = catalogue.media[id]
        if (seconds != null) {
            // MPEG-1 Layer III frames of 1152 samples at 44.1 kHz, 128 kbit/s, mono, silent.
            val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC4.toByte()) + ByteArray(413)
            return "audio/mpeg" to ByteArray(seconds * 44_100 / 1152 * frame.size) { frame[it % frame.size] }
        }
        val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(id.hashCode() or 0x404040); fillRect(0, 0, 16, 9) }
        return "image/png" to ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

fun main() {
    Backend.start()
    println("Backend stand-in on https://127.0.0.1:443 as $ORIGIN")
    Thread.currentThread().join()
}
