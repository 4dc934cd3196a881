/*
 * Runs JavaScript scraper plugins inside a QuickJS engine and turns what they return into
 * ScraperStream lists. For each run, executePlugin puts executePluginInternal under a timeout.
 * That function creates a fresh engine, registers the console, fetch and HTML-selection host
 * functions, and evaluates a bootstrap script that embeds the plugin code. It then reads the
 * global __sysalinResult the script left behind and decodes it as JSON. The HTML host functions
 * share per-run maps from string handles to parsed documents and elements, so only strings and
 * numbers cross into the script, and executeAllScrapers runs every enabled scraper concurrently
 * and merges their streams.
 */
package com.sysalin.app.features.plugins

import co.touchlab.kermit.Logger
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.define
import com.dokar.quickjs.binding.function
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Document
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.select.Elements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Appended after a cut body or header value, so the kept text grows by these 15 characters: a body
 * cut at 262,144 characters reaches the script as 262,159.
 */
private const val FETCH_TRUNCATION_SUFFIX = "\n...[truncated]"
/**
 * Character limits: 256 * 1024 = 262,144; header values 8,192.
 */
private const val MAX_FETCH_BODY_CHARS = 256 * 1024
/**
 * Applies to each header value on its own; header names and the number of headers are not limited.
 */
private const val MAX_FETCH_HEADER_VALUE_CHARS = 8 * 1024

/** Cheerio's quoted `:contains("x")`, which ksoup reads as `:contains(x)`. */
private val containsRegex = Regex(""":contains\(\s*["'](.*?)["']\s*\)""")

/** Runs the request and returns the JSON the plugin's fetch reads (the fields of the bridge's failure answer). */
private fun performNativeFetch(url: String, method: String, headersJson: String, body: String, followRedirect: Boolean): String {
    // headersJson must be a JSON object whose values are all primitives; a nested object or array
    // makes jsonPrimitive throw, and a non-object makes jsonObject throw, and the bridge turns
    // either into a failed answer. Example: {"A":"x","B":2} becomes A→"x", B→"2", since content
    // gives the raw text of numbers too.
    val headers = Json.parseToJsonElement(headersJson).jsonObject.mapValues { it.value.jsonPrimitive.content }
    // The host function is a plain synchronous lambda, so runBlocking holds the calling thread
    // until the suspend request finishes. The method is upper-cased first ("post" → "POST"), and a
    // null response becomes an IllegalStateException that the bridge's catch handles.
    val response = runBlocking { nativeFetchResponse(method.uppercase(), url, headers, body, followRedirect) }
        ?: error("No response")
    // ok is true only for 200..299: 204 gives true, 304 and 404 give false, while the body and
    // headers are still sent either way.
    return JsonObject(
        mapOf(
            "ok" to JsonPrimitive(response.status in 200..299),
            "status" to JsonPrimitive(response.status),
            "statusText" to JsonPrimitive(response.statusText),
            "url" to JsonPrimitive(response.url),
            "body" to JsonPrimitive(response.body.truncated(MAX_FETCH_BODY_CHARS)),
            "headers" to JsonObject(response.headers.mapValues { JsonPrimitive(it.value.truncated(MAX_FETCH_HEADER_VALUE_CHARS)) }),
        )
    ).toString()
}

/**
 * The comparison is strict, so a string of exactly maxChars stays unchanged. Example: a
 * 300,000-character body keeps its first 262,144 characters plus the suffix.
 */
private fun String.truncated(maxChars: Int): String =
    if (length > maxChars) take(maxChars) + FETCH_TRUNCATION_SUFFIX else this

/**
 * Holds no per-run state of its own; each run's state lives in its own engine and in the maps that
 * setupCheerioBridge creates for that engine.
 */
object PluginRuntime {
    private val log = Logger.withTag("PluginRuntime")
    /**
     * Used only to decode the plugin result. ignoreUnknownKeys lets the objects a plugin returns
     * carry fields that ScraperStream does not declare without failing the whole decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }
    /**
     * 60,000 ms, shown as 60 s in the log. The same limit is applied again around each call in
     * executeAllScrapers.
     */
    private const val PLUGIN_TIMEOUT_MS = 60000L

    /**
     * Entry point for a single plugin run. A timeout is caught here and becomes an empty list.
     * Every other failure is already turned into an empty list by executePluginInternal, so
     * callers always get a list and never an exception from the plugin itself.
     */
    suspend fun executePlugin(
        code: String,
        tmdbId: String,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null,
        scraperId: String,
        scraperSettings: Map<String, Any> = emptyMap(),
    ): List<ScraperStream> {
        return try {
            // Moves the engine work off the caller's dispatcher onto the shared background pool.
            withContext(Dispatchers.Default) {
                // Coroutine cancellation is cooperative, so the limit takes effect when the run
                // next reaches a suspension point.
                withTimeout(PLUGIN_TIMEOUT_MS) {
                    executePluginInternal(
                        code = code,
                        tmdbId = tmdbId,
                        mediaType = mediaType,
                        season = season,
                        episode = episode,
                        scraperId = scraperId,
                        scraperSettings = scraperSettings,
                    )
                }
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // PLUGIN_TIMEOUT_MS / 1000 prints 60.
            log.e(e) { "Plugin $scraperId timed out after ${PLUGIN_TIMEOUT_MS / 1000}s" }
            emptyList()
        }
    }

    /**
     * Creates one engine per run and always closes it in finally. The steps run in order: register
     * the host functions, evaluate the bootstrap, then read __sysalinResult twice, once for its
     * type (only logged) and once as JSON text, which is decoded into streams.
     */
    private suspend fun executePluginInternal(
        code: String,
        tmdbId: String,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null,
        scraperId: String,
        scraperSettings: Map<String, Any> = emptyMap(),
    ): List<ScraperStream> {
        // Returns null where no engine can be made; that case ends the run with no streams rather
        // than an error.
        val jsRuntime = SysalinJsRuntimeFactory.createRuntime()
        if (jsRuntime == null) {
            log.w { "QuickJS runtime is not supported on this platform" }
            return emptyList()
        }
        return try {
            // The host functions must exist before the bootstrap is evaluated, because the script
            // binds console.log and its relatives while it builds its logger objects.
            jsRuntime.setupConsole(scraperId)
            jsRuntime.setupFetchBridge()
            jsRuntime.setupCheerioBridge()

            // Built fresh on every run, so the current token and API key are read each time.
            val config = buildConfigJson()
            val settingsJson = buildSettingsJson(scraperSettings)

            log.d { "Setup console for $scraperId" }
            // Any exception thrown while evaluating the plugin code propagates to the catch below
            // and yields an empty list.
            jsRuntime.evaluate<Any?>(buildScraperBootstrap(code, tmdbId, mediaType, season, episode, config, settingsJson, scraperId), "bootstrap")

            // Only the type name is taken here, for the debug log; the value itself is read by the
            // next evaluation.
            val resultContainer = jsRuntime.evaluate<Any?>("typeof globalThis.__sysalinResult;", "check-result")
            log.d { "Dispatch completed for $scraperId; resultContainer type = $resultContainer" }

            // A string result is passed through as already-serialized JSON; anything else goes
            // through JSON.stringify, and undefined or null becomes [] through ??. Example: an
            // array of two stream objects comes back as the JSON text of that array.
            val serialized = jsRuntime.evaluate<Any?>("typeof globalThis.__sysalinResult === 'string' ? globalThis.__sysalinResult : JSON.stringify(globalThis.__sysalinResult ?? []);", "check-serialized")
            // A null evaluation result decodes as "[]". JSON that is not a list of stream-shaped
            // objects, such as a bare object, throws and is caught below.
            json.decodeFromString<List<ScraperStream>>(serialized?.toString() ?: "[]")
        } catch (e: Throwable) {
            log.e(e) { "Error executing plugin $scraperId: ${e.message}" }
            // Every failure ends as an empty list, so callers cannot tell a failing plugin from
            // one that found nothing.
            emptyList()
        } finally {
            // Runs on success, failure and cancellation alike, so the engine and the host
            // functions bound to it are released every time.
            jsRuntime.close()
        }
    }

    /**
     * Defines a console object whose five methods forward to Logger at matching levels, each line
     * prefixed "Plugin:<scraperId>". Arguments are joined with spaces using toString, with null
     * printed as "null"; for example console.log("a", null) logs "Plugin:x a null".
     */
    private fun QuickJs.setupConsole(scraperId: String) {
        define("console") {
            function("log") { args ->
                log.d { "Plugin:$scraperId ${args.joinToString(" ") { it?.toString() ?: "null" }}" }
                // Hands null back to the script, so console calls produce no useful value there.
                null
            }
            function("error") { args ->
                log.e { "Plugin:$scraperId ${args.joinToString(" ") { it?.toString() ?: "null" }}" }
                null
            }
            function("warn") { args ->
                log.w { "Plugin:$scraperId ${args.joinToString(" ") { it?.toString() ?: "null" }}" }
                null
            }
            function("info") { args ->
                log.i { "Plugin:$scraperId ${args.joinToString(" ") { it?.toString() ?: "null" }}" }
                null
            }
            // debug logs at the same level as log.
            function("debug") { args ->
                log.d { "Plugin:$scraperId ${args.joinToString(" ") { it?.toString() ?: "null" }}" }
                null
            }
        }
    }

    /**
     * Registers one positional global function, url, method, headersJson, body, followRedirect,
     * that always returns a JSON string and never throws into the script, so callers must keep
     * that argument order.
     */
    private fun QuickJs.setupFetchBridge() {
        function("__nativeFetchJson") { args ->
            val url = args.getOrNull(0)?.toString() ?: ""
            val method = args.getOrNull(1)?.toString() ?: "GET"
            // "{}" makes performNativeFetch send no extra headers.
            val headersJson = args.getOrNull(2)?.toString() ?: "{}"
            val body = args.getOrNull(3)?.toString() ?: ""
            // Only a real Boolean counts; anything else, including the string "false", falls back
            // to following redirects.
            val followRedirect = args.getOrNull(4) as? Boolean ?: true
            try {
                performNativeFetch(url, method, headersJson, body, followRedirect)
            } catch (e: Throwable) {
                // Keeps the same six fields as a successful answer, with status 0 and the error
                // message as statusText, so the script can check ok and status the same way in
                // both cases.
                log.e(e) { "Fetch bridge error for $method $url" }
                // Hand the script a failed response instead of throwing into JS
                JsonObject(
                    mapOf(
                        "ok" to JsonPrimitive(false),
                        "status" to JsonPrimitive(0),
                        "statusText" to JsonPrimitive(e.message ?: "Fetch failed"),
                        "url" to JsonPrimitive(url),
                        "body" to JsonPrimitive(""),
                        "headers" to JsonObject(emptyMap()),
                    )
                ).toString()
            }
        }
    }

    /**
     * Gives the script a cheerio-like API over Ksoup using string handles. Documents and elements
     * stay on the Kotlin side in two maps captured by the registered functions. Each function
     * looks up a handle, works on the node, stores any new nodes under derived handles and returns
     * those handles, which arrive as JSON array text where several can come back. Entries are only
     * ever added during a run.
     */
    private fun QuickJs.setupCheerioBridge() {
        // Keyed by the ids that __cheerioParse returns; only __cheerioSelect and __cheerioGet read
        // it.
        val documentCache = mutableMapOf<String, Document>()
        // Keyed by every element id any other bridge function hands out; derived ids extend their
        // source id, so they stay unique per source element.
        val elementCache = mutableMapOf<String, Element>()

        function("__cheerioParse") { args ->
            val html = args.getOrNull(0)?.toString() ?: ""
            // The id combines the hash of the HTML with the current milliseconds, so parsing the
            // same HTML twice within one millisecond yields the same id and the later document
            // replaces the earlier one.
            val id = "doc_${html.hashCode()}_${System.currentTimeMillis()}"
            // On a parse failure the error is logged and nothing is stored, but the id is still
            // returned, so later selects with it find no document and answer "[]".
            runCatching { Ksoup.parse(html) }
                .onFailure { log.e(it) { "Failed to parse HTML in cheerio bridge" } }
                .getOrNull()
                ?.let { documentCache[id] = it }
            id
        }

        function("__cheerioSelect") { args ->
            val docId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString() ?: ""
            // An unknown document id answers an empty JSON array rather than an error.
            val document = documentCache[docId] ?: return@function "[]"
            // Any selector the parser rejects ends here and answers "[]".
            try {
                // Example: a:contains("Next") becomes a:contains(Next). The lazy group stops at
                // the first quote followed by a closing parenthesis, and a single or double quote
                // is accepted on either side.
                val transformedSelector = containsRegex.replace(selector, ":contains($1)")
                // An empty selector gives an empty result directly instead of being handed to
                // select.
                val elements = if (transformedSelector.isNotEmpty()) {
                    document.select(transformedSelector)
                } else Elements()
                // Element ids are cached so later bridge calls can look the elements up again
                val resultIds = elements.mapIndexed { index, element ->
                    val elementId = "${docId}:${index}:${element.hashCode()}"
                    // Ids have the form <docId>:<index>:<hash>, so the same element reached by two
                    // selects gets two ids that both point to it.
                    elementCache[elementId] = element
                    // The ids are returned as a JSON array string, with any double quote inside an
                    // id escaped with a backslash.
                    elementId
                }
                "[${resultIds.joinToString(",") { "\"${it.replace("\"", "\\\"")}\"" }}]"
            } catch (e: Exception) {
                "[]"
            }
        }

        // An unknown id or a missing attribute both answer an empty string, so the script cannot
        // tell the two apart.
        function("__cheerioAttr") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val attrName = args.getOrNull(1)?.toString() ?: ""
            elementCache[elementId]?.attr(attrName) ?: ""
        }

        // wholeText keeps the text's whitespace as it appears in the source instead of normalizing
        // it.
        function("__cheerioText") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            elementCache[elementId]?.wholeText() ?: ""
        }

        // Returns the element's inner HTML, or an empty string for an unknown id.
        function("__cheerioHtml") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            elementCache[elementId]?.html() ?: ""
        }

        // Runs the selector from a cached element and caches every match under a new id.
        function("__cheerioFind") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function "[]"
            // Selector errors become an empty JSON array.
            runCatching {
                val elements = element.select(selector)
                val resultIds = elements.mapIndexed { index, el ->
                    val newId = "${elementId}_find_${index}"
                    // Ids are <elementId>_find_<index>, so a second find from the same element
                    // replaces entries that share an index with the first one's results.
                    elementCache[newId] = el
                    newId
                }
                "[${resultIds.joinToString(",") { "\"${it.replace("\"", "\\\"")}\"" }}]"
            }.getOrDefault("[]")
        }

        // Returns one id for the nearest matching ancestor, as Ksoup's closest picks it, or an
        // empty string when there is none, the id is unknown, or the selector fails.
        function("__cheerioClosest") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function ""
            runCatching {
                val closest = element.closest(selector)
                if (closest != null) {
                    // The suffix is fixed, so calling closest again on the same element with
                    // another selector replaces the cached entry.
                    val newId = "${elementId}_closest"
                    elementCache[newId] = closest
                    newId
                } else ""
            }.getOrDefault("")
        }

        // Each call appends "_parent", so chained calls build ids like x_parent_parent; a root
        // with no parent answers "".
        function("__cheerioParent") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function ""
            runCatching {
                val parent = element.parent()
                if (parent != null) {
                    val newId = "${elementId}_parent"
                    elementCache[newId] = parent
                    newId
                } else ""
            }.getOrDefault("")
        }

        // Lists direct element children, optionally filtered by a selector that each child must
        // match itself.
        function("__cheerioChildren") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            // Left nullable so that a missing argument and an empty string both mean no filter.
            val selector = args.getOrNull(1)?.toString()
            val element = elementCache[elementId] ?: return@function "[]"
            runCatching {
                val children = element.children()
                val filteredChildren = if (!selector.isNullOrEmpty()) {
                    children.filter { it.`is`(selector) }
                } else {
                    children.toList()
                }
                // The index counts positions among the filtered children. Example: children div,
                // span, div with selector "div" give _child_0 for the first div and _child_1 for
                // the third child.
                val resultIds = filteredChildren.mapIndexed { index, el ->
                    val newId = "${elementId}_child_${index}"
                    elementCache[newId] = el
                    newId
                }
                "[${resultIds.joinToString(",") { "\"$it\"" }}]"
            }.getOrDefault("[]")
        }

        // Looks only at the immediate next element sibling; if that sibling fails the selector the
        // answer is "", and no later sibling is searched.
        function("__cheerioNext") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString()
            val element = elementCache[elementId] ?: return@function ""
            runCatching {
                val next = element.nextElementSibling()
                // With no selector any next sibling is accepted.
                if (next != null && (selector.isNullOrEmpty() || next.`is`(selector))) {
                    val newId = "${elementId}_next"
                    elementCache[newId] = next
                    newId
                } else ""
            }.getOrDefault("")
        }

        // Mirrors __cheerioNext for the immediate previous element sibling, with the same selector
        // rule.
        function("__cheerioPrev") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString()
            val element = elementCache[elementId] ?: return@function ""
            runCatching {
                val prev = element.previousElementSibling()
                if (prev != null && (selector.isNullOrEmpty() || prev.`is`(selector))) {
                    val newId = "${elementId}_prev"
                    elementCache[newId] = prev
                    newId
                } else ""
            }.getOrDefault("")
        }

        // Lists the other element children of the element's parent, optionally filtered by
        // selector.
        function("__cheerioSiblings") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val selector = args.getOrNull(1)?.toString()
            val element = elementCache[elementId] ?: return@function "[]"
            runCatching {
                // Returns from the whole host function, so an element without a parent answers
                // "[]" directly.
                val parent = element.parent() ?: return@function "[]"
                val siblings = parent.children().filter { it != element }
                val filteredSiblings = if (!selector.isNullOrEmpty()) {
                    siblings.filter { it.`is`(selector) }
                } else {
                    siblings
                }
                // The index counts positions among the filtered siblings, not among the parent's
                // children.
                val resultIds = filteredSiblings.mapIndexed { index, el ->
                    val newId = "${elementId}_sibling_${index}"
                    elementCache[newId] = el
                    newId
                }
                "[${resultIds.joinToString(",") { "\"$it\"" }}]"
            }.getOrDefault("[]")
        }

        // Answers the element's position among its parent's element children, for example 2 for
        // the third child. An unknown id, a missing parent or a failure all answer -1.
        function("__cheerioIndex") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function -1
            runCatching {
                val parent = element.parent() ?: return@function -1
                parent.children().indexOf(element)
            }.getOrDefault(-1)
        }

        // Detaches the element from its tree and always answers an empty string. The cache entry
        // is kept, so its id still resolves to the detached element.
        function("__cheerioRemove") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function ""
            runCatching {
                element.remove()
                ""
            }.getOrDefault("")
        }

        // An unknown id answers 0, a cached Document answers its number of top-level children, and
        // any other element answers 1.
        function("__cheerioLength") { args ->
            val elementId = args.getOrNull(0)?.toString() ?: ""
            val element = elementCache[elementId] ?: return@function 0
            when (element) {
                is Document -> element.children().size
                else -> 1
            }
        }

        // Indexes the document's top-level element children. For HTML parsed by Ksoup that is the
        // html element, so index 0 gives <docId>_get_0 and larger indexes give "".
        function("__cheerioGet") { args ->
            val docId = args.getOrNull(0)?.toString() ?: ""
            // A non-numeric index becomes -1 and so answers "". A numeric index is truncated by
            // toInt, so 1.0 becomes 1.
            val index = (args.getOrNull(1) as? Number)?.toInt() ?: -1
            val document = documentCache[docId] ?: return@function ""
            val elements = document.children()
            // The half-open range accepts 0 through size − 1 only.
            if (index in 0..<elements.size) {
                val element = elements[index]
                val elementId = "${docId}_get_${index}"
                elementCache[elementId] = element
                elementId
            } else ""
        }
    }

    /**
     * Builds the text that the bootstrap parses into config: an API key, the proxy base from the
     * build config, a token, and default headers that the script's fetch adds to any request
     * lacking them.
     */
    private fun buildConfigJson(): String {
        // A missing token is sent as an empty string, not omitted.
        val fcmToken = TraktAuthService.getFcmToken() ?: ""
        val tmdbKey = TmdbService.effectiveApiKey()
        return """{"tmdbApiKey":"$tmdbKey","proxyUrl":"${BuildKonfig.PROXY_URL}","fcmToken":"$fcmToken","defaultHeaders":{"User-Agent":"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.24 (KHTML, like Gecko) Chrome/19.0.1055.1 Safari/535.24","Referer":"https://vixsrc.to/"}}"""
    }

    /**
     * Turns each setting into a JSON string value. Backslashes are escaped before quotes; the
     * other order would double the backslashes just added for the quotes. Example: a"b\c becomes
     * "a\"b\\c". Every value becomes a string, so true arrives in the script as "true".
     */
    private fun buildSettingsJson(settings: Map<String, Any>): String {
        // No settings give an empty JSON object, which the script parses as scraperSettings.
        if (settings.isEmpty()) return "{}"
        val entries = settings.map { (key, value) ->
            val escapedValue = value.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            "\"$key\":\"$escapedValue\""
        }.joinToString(",")
        return "{$entries}"
    }

    /**
     * Assembles the whole script evaluated for one run. It sets the result globals, builds the
     * __ns module namespace from fetch and logger shims and library snippets supplied by
     * PluginMathBootstrap, then defines fetch, buildUrl and getScraperStreams. getScraperStreams
     * inlines the plugin code, calls getStreams and reduces its answer to an array. It accepts an
     * array itself or an array under data, results or streams, and anything else, including any
     * error or object flagged isCFError, gives []. The final .then stores the answer in
     * __sysalinResult.
     */
    private fun buildScraperBootstrap(
        code: String,
        tmdbId: String,
        mediaType: String,
        season: Int?,
        episode: Int?,
        configJson: String,
        scraperSettings: String,
        scraperId: String,
    ): String {
        // The placeholders are replaced one after another across the entire text, plugin code
        // included. Config and settings are wrapped by JsonPrimitive into quoted JS string
        // literals that JSON.parse reads back; for example {"a":"1"} becomes "{\"a\":\"1\"}". The
        // TMDB id and type go inside single quotes and the scraper id inside double quotes, all
        // unescaped. Season and episode become number literals or null. An error during setup is
        // stored as text in __initError.
        return """
globalThis.__sysalinResult = [];
globalThis.__sysalinResolve = function(v) { globalThis.__sysalinResult = v; };
globalThis.__sysalinReject = function() { globalThis.__sysalinResult = []; };
globalThis.__ns = (function() {
    var exports = {};
    var module = { exports: exports };
    var fetchProxy = {
        json: async function(url, options) {
            options = options || {};
            var opts = {
                method: options.method || "GET",
                body: options.body ? JSON.stringify(options.body) : "{}",
                followRedirect: options.followRedirect !== false,
                headers: [],
            };
            if (options.headers) {
                for (var key in options.headers) {
                    opts.headers.push([key, options.headers[key]]);
                }
            }
            var resp = await __fetchProxy(url, opts);
            if (resp.ok) {
                var wrapped = {
                    ...resp,
                    json: async function() {
                        var text = peekBody(resp);
                        try { return JSON.parse(text); } catch (e) { return {}; }
                    },
                    text: async function() {
                        return peekBody(resp);
                    },
                };
                return wrapped;
            }
            return resp;
        },
        text: async function(url, options) {
            options = options || {};
            var opts = {
                method: options.method || "GET",
                body: options.body ? JSON.stringify(options.body) : "{}",
                followRedirect: options.followRedirect !== false,
                headers: [],
            };
            if (options.headers) {
                for (var key in options.headers) {
                    opts.headers.push([key, options.headers[key]]);
                }
            }
            var resp = await __fetchProxy(url, opts);
            return peekBody(resp);
        },
    };
    if (typeof global !== 'undefined' && typeof global.fetch === 'function') {
        fetchProxy.json = fetchProxy.json || global.fetch.bind(global);
    }
    var logger = {
        info: console.log.bind(console),
        warn: console.warn.bind(console),
        error: console.error.bind(console),
        debug: console.log.bind(console),
        extractWords: function(str) {
            if (!str) return [];
            return str.toLowerCase().replace(/[^a-z0-9\s]/g, "").split(/\s+/).filter(Boolean);
        },
    };
    var CryptoJS = require_cryptojs();
    ${PluginMathBootstrap.sysalinRequireCjsScript("crypto-js", "CryptoJS", "__cryptoJsSrc")}
${PluginMathBootstrap.sysalinRequireCjsScript("@noble/hashes/utils", "NobleUtils", null)}
    ${PluginMathBootstrap.sysalinRequireCjsScript("@noble/hashes/sha3", "NobleSha3", null)}
    ${PluginMathBootstrap.sysalinRequireCjsScript("@noble/hashes/sha2", "NobleSha2", null)}
    ${PluginMathBootstrap.sysalinRequireCjsScript("big-integer", "bigIntegerModule", null)}
        ${PluginMathBootstrap.mathRandomSeedGuardScript}
    module.exports.fetch = fetchProxy.json;
    module.exports.logger = logger;
    module.exports.console = console;
    module.exports.CryptoJS = CryptoJS;
    module.exports.cheerio = cheerio;
    module.exports.tough = tough;
    module.exports.putout = putout;
    module.exports.generateHeavenHash = generateHeavenHash;
    return module.exports;
})();

globalThis.__sysalinResult = [];
globalThis.__sysalinResolve = function(v) { globalThis.__sysalinResult = v; };
globalThis.__sysalinReject = function() { globalThis.__sysalinResult = []; };
var fetch = globalThis.__nsFetch;
var promiseRequire = function(name) {
    var cleaned = name.replace("node:", "");
    if (["cheerio", "cheerio-without-node-native", "crypto-js", "crypto"].includes(cleaned)) {
        return Promise.resolve(require(cleaned));
    }
    if (cleaned === "@noble/hashes/sha3" || cleaned === "@noble/hashes/utils" || cleaned === "@noble/hashes/sha2" || cleaned === "big-integer" || cleaned === "vm" || cleaned === "axios") {
        return Promise.resolve(require(cleaned));
    }
    return Promise.reject(new Error("cannot resolve module '" + name + "'"));
};
var _mockAxios = async function(url) {
    var resp = await __fetchProxy(url, {
        method: "GET",
        body: "{}",
        followRedirect: true,
        headers: [],
    });
    var text = peekBody(resp);
    var status = resp.status || 200;
    var axiosError = new Error("Request failed with status code " + status);
    axiosError.isAxiosError = true;
    axiosError.response = { status: status, data: text, headers: resp.headers || {} };
    axiosError.status = status;
    axiosError.data = text;
    throw axiosError;
};

(function() {
    try {
        ${PluginMathBootstrap.cryptoJsPolyfillScript}

        ${PluginMathBootstrap.mutationObserverPolyfillScript}

        var SCRAPER_ID = "__SCRAPER_ID__";
        var config = JSON.parse(__configJson__);
        var tmdbId = '__tmdbId__';
        var type = '__type__';
        ${if (season != null) "var seasonNum = ${season};" else "var seasonNum = null;"}
        ${if (episode != null) "var episodeNum = ${episode};" else "var episodeNum = null;"}
        var logType = typeof console === 'object' && typeof console.log === 'function' ? 'proxy' : 'direct';
        try { __logDebug("[" + SCRAPER_ID + "] console.log type: " + logType); } catch(e) { }
        var scraperSettings = JSON.parse(__scraperSettings__);
        var npmPackages = null;
        ${PluginMathBootstrap.scopedModulesScript("SCRAPER_ID", "globalThis", "__SYSALIN_GLOBAL__", "MonotoneConvexSpline", "SpeedcurveHermiteSpline", "SpeedcurveLogLogInterpolator", "SpeedcurveMonotoneCubicInterpolator")}

        var scraperId = SCRAPER_ID;
        var b64encode = function(buf) { return new Buffer(buf).toString("base64"); };
        var b64decode = function(str) { return new Buffer(str, "base64").toString("utf8"); };

        function fetch(url, opts) {
            return (function() {
                opts = opts || {};
                var method = opts.method || "GET";
                var reqHeaders = Object.assign({}, opts.headers || {});
                var dh = config.defaultHeaders || {};
                for (var dhKey in dh) { if (!reqHeaders[dhKey]) reqHeaders[dhKey] = dh[dhKey]; }
                var lowerUrl = url.toLowerCase();
                var proxyBase = config.proxyUrl || "";
                if (proxyBase && lowerUrl.indexOf(proxyBase.toLowerCase()) !== 0) {
                    url = proxyBase + encodeURIComponent(url);
                }
                return __performNativeFetch(url, method, opts.body || "{}", JSON.stringify(reqHeaders), opts.followRedirect !== false);
            })();
        }

        var globalDefaultHeaders = config.defaultHeaders || {};

        function buildUrl(baseUrl, query, params, paths, endpoint) {
            paths = paths || {};
            endpoint = endpoint || "";
            var url = baseUrl;
            for (var pk in paths) { url = url.replace(":" + pk, paths[pk]); }
            url = url + endpoint;
            if (Object.keys(query).length > 0) {
                url += "?" + Object.entries(query).map(function(e) { return e[0] + "=" + e[1]; }).join("&");
            }
            return url;
        }

        async function getScraperStreams(__scraper_tmdbId__, type, seasonNum, episodeNum) {
            try {
                var scraperResult = [];
                var headers = {};
                for (var k in globalDefaultHeaders) headers[k] = globalDefaultHeaders[k];
                var module = {
                    exports: {},
                };
                var fetchProxyLocal = {
                    json: async function(url, options) {
                        options = options || {};
                        var opts = {
                            method: options.method || "GET",
                            body: options.body ? JSON.stringify(options.body) : "{}",
                            followRedirect: options.followRedirect !== false,
                            headers: [],
                        };
                        if (options.headers) {
                            for (var key in options.headers) {
                                opts.headers.push([key, options.headers[key]]);
                            }
                        }
                        var resp = await fetch(url, opts);
                        if (resp.ok) {
                            var wrapped = {
                                ...resp,
                                json: async function() {
                                    var text = peekBody(resp);
                                    try { return JSON.parse(text); } catch (e) { return {}; }
                                },
                                text: async function() {
                                    return peekBody(resp);
                                },
                            };
                            return wrapped;
                        }
                        return resp;
                    },
                    text: async function(url, options) {
                        options = options || {};
                        var opts = {
                            method: options.method || "GET",
                            body: options.body ? JSON.stringify(options.body) : "{}",
                            followRedirect: options.followRedirect !== false,
                            headers: [],
                        };
                        if (options.headers) {
                            for (var key in options.headers) {
                                opts.headers.push([key, options.headers[key]]);
                            }
                        }
                        var resp = await fetch(url, opts);
                        return peekBody(resp);
                    },
                    head: async function(url, options) {
                        options = options || {};
                        var opts = {
                            method: "HEAD",
                            body: "{}",
                            followRedirect: options.followRedirect !== false,
                            headers: [],
                        };
                        if (options.headers) {
                            for (var key in options.headers) {
                                opts.headers.push([key, options.headers[key]]);
                            }
                        }
                        return await fetch(url, opts);
                    },
                    get: async function(url, options) {
                        options = options || {};
                        var opts = {
                            method: "GET",
                            body: "{}",
                            followRedirect: options.followRedirect !== false,
                            headers: [],
                        };
                        if (options.headers) {
                            for (var key in options.headers) {
                                opts.headers.push([key, options.headers[key]]);
                            }
                        }
                        return await fetch(url, opts).then(function(resp) {
                            if (resp.ok) {
                                var wrapped = {
                                    data: peekBody(resp),
                                    json: async function() {
                                        var text = peekBody(resp);
                                        try { return JSON.parse(text); } catch (e) { return {}; }
                                    },
                                    text: async function() {
                                        return peekBody(resp);
                                    },
                                    url: resp.url,
                                    status: resp.statusCode,
                                    headers: resp.headers || {},
                                };
                                return wrapped;
                            }
                            return resp;
                        });
                    },
                    post: async function(url, options) {
                        options = options || {};
                        var opts = {
                            method: "POST",
                            body: options.data ? JSON.stringify(options.data) : (options.body ? JSON.stringify(options.body) : "{}"),
                            followRedirect: options.followRedirect !== false,
                            headers: [],
                        };
                        if (options.headers) {
                            for (var key in options.headers) {
                                opts.headers.push([key, options.headers[key]]);
                            }
                        }
                        return await fetch(url, opts);
                    },
                };
                var logger = {
                    info: console.log.bind(console),
                    warn: console.warn.bind(console),
                    error: console.error.bind(console),
                    debug: console.log.bind(console),
                    extractWords: function(str) {
                        if (!str) return [];
                        return str.toLowerCase().replace(/[^a-z0-9\s]/g, "").split(/\s+/).filter(Boolean);
                    },
                };
$code
                if (typeof getStreams !== "function") {
                    return [];
                }

                try {
                    var promise = getStreams(__scraper_tmdbId__, type, seasonNum, episodeNum);
                    if (promise && typeof promise.then !== "function") {
                        var isCFError = promise.isCFError || (promise && String(promise).indexOf("isCFError") !== -1);
                        if (isCFError) {
                            return [];
                        }
                    }
                    if (!promise || typeof promise.then !== "function") {
                        try { __logDebug("[" + scraperId + "] non-promise result: " + JSON.stringify(promise)); } catch(e) {}
                                                if (promise && typeof promise === "object") {
                            if (Array.isArray(promise)) return promise;
                            if (Array.isArray(promise.data)) return promise.data;
                            if (Array.isArray(promise.results)) return promise.results;
                            if (Array.isArray(promise.streams)) return promise.streams;
                        }
                        if (promise && typeof promise === "string" && promise.length > 0) {
                            try { return JSON.parse(promise); } catch (e) { __logError("[" + scraperId + "] Failed to parse string result: " + promise.slice(0, 200)); }
                        }
                        return [];
                    }
                    scraperResult = await promise;
                    if (promise && typeof promise.then !== "function") { try { __logDebug("[" + scraperId + "] promise result value: " + String(promise).slice(0, 300)); } catch(e) {} }
                    var isCFError = promise?.isCFError || (promise && String(promise).indexOf("isCFError") !== -1);
                    if (isCFError) {
                        return [];
                    }
                } catch (err) {
                    var errMsg = (err && err.message) ? err.message : "";
                    var errStr = err ? String(err) : "";
                    var isCF = err?.isCFError === true || errStr.indexOf("isCFError") !== -1;
                    if (isCF) {
                        return [];
                    }
                    return [];
                }

                if (!scraperResult) {
                    return [];
                }

                if (Array.isArray(scraperResult)) {
                    return scraperResult;
                }

                if (typeof scraperResult === "object" && Array.isArray(scraperResult.data)) {
                    return scraperResult.data;
                }

                if (typeof scraperResult === "object" && Array.isArray(scraperResult.results)) {
                    return scraperResult.results;
                }

                if (typeof scraperResult === "object" && Array.isArray(scraperResult.streams)) {
                    return scraperResult.streams;
                }

                return [];
            } catch (e) {
                return [];
            }
        }

        globalThis.__sysalinDefaultHeaders = config.defaultHeaders || {};
        __ns = __ns || { fetch: fetch, console: console };
        getScraperStreams(tmdbId, type, seasonNum, episodeNum).then(__sysalinResolve, __sysalinReject);
    } catch (initErr) {
        globalThis.__initError = String(initErr);
    }
})();
"""
            .replace("__SCRAPER_ID__", scraperId)
            .replace("__configJson__", JsonPrimitive(configJson).toString())
            .replace("__scraperSettings__", JsonPrimitive(scraperSettings).toString())
            .replace("__tmdbId__", tmdbId)
            .replace("__type__", mediaType)
    }

    /**
     * Runs every enabled scraper at once and returns all their streams merged, in the order the
     * runs finish. A failing or timed-out scraper only adds nothing, and a summary is logged at
     * the end, even if the scope throws.
     */
    suspend fun executeAllScrapers(
        tmdbId: String,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null,
    ): List<ScraperStream> {
        // Monotonic, so the elapsed time in the summary is not affected by changes to the wall
        // clock.
        val startTime = kotlin.time.TimeSource.Monotonic.markNow()
        // Takes a snapshot of the list at call time; scrapers enabled or disabled later do not
        // affect this run.
        val enabledScrapers = PluginManager.scrapers.value.filter { it.enabled }
        if (enabledScrapers.isEmpty()) {
            log.d { "No enabled scrapers, skipping" }
            return emptyList()
        }

        log.d { "Will run ${enabledScrapers.size} scrapers in parallel" }

        // These counters are shared by all the child coroutines and are changed only inside
        // synchronized(results).
        var completedCount = 0
        // Always incremented together with successCount, so the two counts end equal.
        var withStreamsCount = 0
        var successCount = 0

        // Also serves as the lock for the counters; each child appends its streams here.
        val results = mutableListOf<ScraperStream>()
        try {
            // Waits for every child to finish. A child failure not caught inside the child would
            // cancel its siblings and surface at the catch below.
            coroutineScope {
                val deferreds = enabledScrapers.map { scraper ->
                    async {
                        val scraperStartTime = kotlin.time.TimeSource.Monotonic.markNow()
                        log.d { "Starting execution: ${scraper.name}" }
                        try {
                            // A second 60 s limit around executePlugin, which catches its own
                            // timeout and returns an empty list; this catch covers the case where
                            // this outer limit fires first.
                            val scraperResults = withTimeout(PLUGIN_TIMEOUT_MS) {
                                // Settings are loaded per scraper id at the moment that scraper
                                // starts.
                                executePlugin(
                                    code = scraper.code,
                                    tmdbId = tmdbId,
                                    mediaType = mediaType,
                                    season = season,
                                    episode = episode,
                                    scraperId = scraper.id,
                                    scraperSettings = PluginStorage.getScraperSettings(scraper.id),
                                )
                            }
                            val elapsed = scraperStartTime.elapsedNow().inWholeMilliseconds
                            log.d { "${scraper.name} got ${scraperResults.size} streams (${elapsed}ms)" }
                            // The children may resume on different threads, so the counters and
                            // the shared list are updated under one lock.
                            synchronized(results) {
                                completedCount++
                                if (scraperResults.isNotEmpty()) {
                                    withStreamsCount++
                                    successCount++
                                    results.addAll(scraperResults)
                                }
                            }
                            // The value returned here is discarded by awaitAll below; the merged
                            // list is built in results instead.
                            scraperResults
                        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                            // A timed-out scraper counts as completed but not as a success.
                            synchronized(results) {
                                completedCount++
                            }
                            // The log text states 60s directly rather than deriving it from
                            // PLUGIN_TIMEOUT_MS.
                            log.e(e) { "${scraper.name} scraper ${scraper.id} timed out after 60s" }
                            emptyList()
                        } catch (e: Exception) {
                            synchronized(results) {
                                completedCount++
                            }
                            log.e(e) { "${scraper.name} scraper ${scraper.id} failed: ${e.message}" }
                            // A failed scraper contributes nothing, and the others keep running.
                            emptyList()
                        }
                    }
                }
                // Only waits for the children to end; the list it returns is not used.
                deferreds.awaitAll()
            }
        } catch (e: Exception) {
            // Logged here and not rethrown, so the streams merged so far are still returned.
            log.e(e) { "executeAllScrapers failed: ${e.message}" }
        } finally {
            val elapsed = startTime.elapsedNow().inWholeMilliseconds
            // failed is the number run minus successCount, so a scraper that finished with zero
            // streams also counts as failed. Example: 5 run with 3 producing streams gives
            // failed=2.
            log.d { "Plugin summary: run=${enabledScrapers.size}, completed=$completedCount, withStreams=$withStreamsCount, totalStreams=${results.size}, failed=${enabledScrapers.size - successCount}, elapsed=${elapsed}ms" }
        }
        // Contains only streams from scrapers that returned a non-empty list.
        return results
    }
}
