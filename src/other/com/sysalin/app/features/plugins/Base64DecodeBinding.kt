/*
 * Exposes base64 decoding to QuickJS scripts. The first argument becomes a string, which is empty
 * when the argument is absent or null, and is decoded with pluginBase64Decode. The result is
 * returned directly when the engine accepts it, or is otherwise converted to a JsObject through
 * the engine's type converters.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance

private class Base64DecodeBinding(
    private val quickJs: QuickJs,
    private val quickJsInlined: QuickJs
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val typeConverters = quickJs.typeConverters
        val input = args.getOrNull(0)?.toString().orEmpty()
        // Input that cannot be decoded yields an empty string
        val out = runCatching {
            pluginBase64Decode(input)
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
