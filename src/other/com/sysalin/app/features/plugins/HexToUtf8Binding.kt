/*
 * Lets scripts turn hex text into a UTF-8 string through pluginHexToUtf8. A missing or null
 * argument becomes an empty string. The output goes straight back when the engine can take it;
 * otherwise the engine's type converters turn it into a JsObject.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance

private class HexToUtf8Binding(
    private val quickJs: QuickJs,
    private val quickJsInlined: QuickJs
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val typeConverters = quickJs.typeConverters
        val input = args.getOrNull(0)?.toString().orEmpty()
        // Invalid hex input yields an empty string
        val out = runCatching {
            pluginHexToUtf8(input)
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
