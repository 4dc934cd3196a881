/*
 * Runs JavaScript plugins through PluginRuntime against a local HTTP server and checks the streams
 * that come back. It covers page scraping with the provided globals and merging of the enabled
 * scrapers with their settings. It also covers failures turning into empty lists, and how refused
 * fetches and oversized bodies look from inside a plugin.
 */
package com.sysalin.app.features.plugins

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginRuntimeTest {
    /**
     * Port 0 lets the system pick a free port. The server answers "/603" with a list of two links
     * and "/big" with 300,000 characters.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        mapOf(
            "/603" to """<ul><li><a href="/v/1.m3u8">Server 1</a></li><li><a href="/v/2.mp4">Server 2</a></li></ul>""",
            "/big" to "x".repeat(300_000),
        ).forEach { (path, page) ->
            createContext(path) { exchange ->
                val body = page.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        // PluginManager and PluginStorage are process-wide objects, so each test resets them to
        // keep later tests unaffected.
        server.stop(0)
        PluginManager.scrapers.value = emptyList()
        PluginStorage.scraperSettings.clear()
    }

    private fun run(code: String) = runBlocking {
        // Every call scrapes id "603" as "tv", season 1, episode 2, under scraper id "test".
        PluginRuntime.executePlugin(code, "603", "tv", season = 1, episode = 2, scraperId = "test")
    }

    @Test
    fun pluginScrapesAFetchedPage() {
        val streams = run(
            """
            async function getStreams(tmdbId, mediaType, season, episode) {
                const page = await fetch("$base/" + tmdbId);
                const $ = cheerio.load(await page.text());
                const streams = [];
                $("li a").each(function (i, el) {
                    streams.push({
                        name: $(el).text(),
                        title: [tmdbId, mediaType, season, episode, CryptoJS.MD5("x").toString(), b64encode("hi")].join("|"),
                        url: "$base" + $(el).attr("href"),
                    });
                });
                return streams;
            }
            module.exports = { getStreams };
            """
        )
        // The expected title is the four arguments in order, then what CryptoJS.MD5 and b64encode
        // return, all joined with "|".
        val title = "603|tv|1|2|9dd4e461268c8034f5c8564e155c67a6|aGk="
        assertEquals(
            listOf(ScraperStream("$base/v/1.m3u8", "Server 1", title), ScraperStream("$base/v/2.mp4", "Server 2", title)),
            streams,
        )
    }

    @Test
    fun allScrapersMergeTheEnabledOnesWithTheirSettings() {
        // Settings stored under id "a" reach that scraper as its scraperSettings object.
        PluginStorage.scraperSettings["a"] = mapOf("quality" to "4K")
        PluginManager.scrapers.value = listOf(
            Scraper("a", "A", """function getStreams() { return [{ url: "https://a/1", quality: scraperSettings.quality }]; }"""),
            Scraper("b", "B", """async function getStreams(id, type) { return { streams: [{ url: "https://b/" + type + "/" + id }] }; }"""),
            Scraper("c", "C", """function getStreams() { return [{ url: "https://c/1" }]; }""", enabled = false),
        )
        // c is disabled and adds nothing. b shows that an async function returning an object with
        // a streams array also counts. The set comparison leaves the merge order open.
        val streams = runBlocking { PluginRuntime.executeAllScrapers("603", "movie") }
        assertEquals(setOf(ScraperStream("https://a/1", quality = "4K"), ScraperStream("https://b/movie/603")), streams.toSet())
    }

    @Test
    fun failingPluginsGiveNoStreams() {
        // A thrown error, a syntax error and a missing getStreams all end as an empty list rather
        // than an exception.
        assertEquals(emptyList<ScraperStream>(), run("""async function getStreams() { throw new Error("boom"); }"""))
        assertEquals(emptyList<ScraperStream>(), run("""function getStreams( {"""))
        assertEquals(emptyList<ScraperStream>(), run("""var noGetStreams = true;"""))
    }

    @Test
    fun failedFetchAndLongBodyReachThePlugin() {
        // Binding and then closing a socket gives a port with nothing listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        val streams = run(
            """
            async function getStreams() {
                const closed = await fetch("http://127.0.0.1:$closedPort/");
                const big = await (await fetch("$base/big")).text();
                return [{ url: "u", name: closed.ok + " " + closed.status, title: big.length + big.slice(-15) }];
            }
            """
        )
        // The refused fetch still resolves, with ok false and status 0. The long body is cut:
        // 262,159 is 262,144 body characters plus the 15-character "\n...[truncated]" marker.
        assertEquals(listOf(ScraperStream("u", "false 0", "262159\n...[truncated]")), streams)
    }
}
