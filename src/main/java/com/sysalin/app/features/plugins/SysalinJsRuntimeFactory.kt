package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonPrimitive

object SysalinJsRuntimeFactory {
    private const val CRYPTO_JS = "/META-INF/resources/webjars/crypto-js/4.1.1/crypto-js.js"

    /**
     * A QuickJS runtime holding the globals the plugin bootstrap reads (plugin-runtime.js), with
     * crypto-js's source in `__cryptoJsSrc`; null when QuickJS cannot be loaded on this platform.
     */
    suspend fun createRuntime(): QuickJs? {
        val runtime = runCatching { QuickJs.create(Dispatchers.Default) }.getOrNull() ?: return null
        val cryptoJs = javaClass.getResource(CRYPTO_JS)!!.readText()
        val globals = javaClass.getResource("/plugin-runtime.js")!!.readText()
        runtime.evaluate<Any?>("globalThis.__cryptoJsSrc = ${JsonPrimitive(cryptoJs)};\n$globals", "plugin-runtime.js")
        return runtime
    }
}
