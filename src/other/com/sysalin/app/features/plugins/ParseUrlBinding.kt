/*
 * Gives scripts a URL-parsing function. The first argument becomes a string, empty when absent or
 * null, and is handed to PluginRuntime.parseUrl. The result is returned as is, or converted to a
 * JsObject when the engine cannot take it directly.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance

private class ParseUrlBinding(
    private val quickJs: QuickJs
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val typeConverters = quickJs.typeConverters
        val input = args.getOrNull(0)?.toString().orEmpty()
        // There is no runCatching here, so any exception from parseUrl propagates to the caller.
        val out = PluginRuntime.parseUrl(input)
        return if (out.canConvertReturnInternally()) {
            out
        } else {
            typeConverters.convert(
                out,
                typeOfInstance(typeConverters, out),
                JsObject::class
            )
        }
    }
}
