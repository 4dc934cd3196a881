/*
 * Parses an HTML string with Ksoup for a script and keeps the resulting Document in a map supplied
 * from outside, returning only a string key. Because the counter and the map are passed in,
 * bindings built with the same ones share numbering and cached documents, and later calls can look
 * documents up by the key.
 */
package com.sysalin.app.features.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Document
import kotlin.jvm.internal.Ref
import kotlin.random.Random

private class ParseHtmlDocumentBinding(
    private val quickJs: QuickJs,
    private val idCounter: Ref.IntRef,
    private val documentCache: MutableMap<String, Document>
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val typeConverters = quickJs.typeConverters
        val html = args.getOrNull(0)?.toString().orEmpty()
        // The parsed document stays cached; scripts refer to it through the returned id
        val documentId = "doc_${idCounter.element++}_${Random.nextInt(Int.MAX_VALUE)}"
        documentCache[documentId] = Ksoup.parse(html = html)
        return if (documentId.canConvertReturnInternally()) {
            documentId
        } else {
            typeConverters.convert(
                documentId,
                typeOfInstance(typeConverters, documentId),
                JsObject::class
            )
        }
    }
}
