/*
 * Provides scripts with UTF-8 to hex conversion through pluginUtf8ToHex. The first argument is
 * stringified, with an absent or null argument treated as empty. The hex string is handed back
 * unchanged when the engine supports it, and otherwise goes through the engine's type converters
 * to a JsObject.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance

private class Utf8ToHexBinding(
    private val quickJs: QuickJs,
    private val quickJsInlined: QuickJs
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val typeConverters = quickJs.typeConverters
        val input = args.getOrNull(0)?.toString().orEmpty()
        // A failed conversion yields an empty string
        val out = runCatching {
            pluginUtf8ToHex(input)
        }.getOrNull().orEmpty()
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
