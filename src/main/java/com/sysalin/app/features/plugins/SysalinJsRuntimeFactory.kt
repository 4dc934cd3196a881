/*
 * Creates QuickJS runtimes preloaded with one combined script. The crypto-js source is embedded
 * first as a JSON-quoted string literal, so it is stored rather than run, and plugin-runtime.js
 * follows it. Both resources are read on the first runtime creation and reused after that, and a
 * missing resource throws at that point.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonPrimitive

object SysalinJsRuntimeFactory {
    /** crypto-js's source in `__cryptoJsSrc`, then plugin-runtime.js; read once. */
    private val globalsScript by lazy {
        val cryptoJs = javaClass.getResource("/META-INF/resources/webjars/crypto-js/4.1.1/crypto-js.js")!!.readText()
        "globalThis.__cryptoJsSrc = ${JsonPrimitive(cryptoJs)};\n" + javaClass.getResource("/plugin-runtime.js")!!.readText()
    }

    /**
     * A QuickJS runtime holding the globals the plugin bootstrap reads (plugin-runtime.js), with
     * crypto-js's source in `__cryptoJsSrc`; null when QuickJS cannot be loaded on this platform.
     */
    suspend fun createRuntime(): QuickJs? {
        // Any failure to create the engine yields null instead of an exception.
        val runtime = runCatching { QuickJs.create(Dispatchers.Default) }.getOrNull() ?: return null
        runtime.evaluate<Any?>(globalsScript, "plugin-runtime.js")
        return runtime
    }
}
