/*
 * Builds JavaScript source text for a bootstrap to run before a plugin's code, either as constants
 * or as strings assembled from the given names. Nothing here runs JavaScript. The caller joins and
 * evaluates the pieces, so their order matters: for instance, "crypto-js" has to be registered for
 * require before cryptoJsPolyfillScript calls it.
 */
package com.sysalin.app.features.plugins

/** JavaScript snippets that the scraper bootstrap puts in front of a plugin. */
object PluginMathBootstrap {
    /**
     * Makes `require(name)` give the value of [exportName]; when that is not defined, the CommonJS
     * source held in the global [sourceVar] (if any) is run for it.
     */
    fun sysalinRequireCjsScript(name: String, exportName: String, sourceVar: String?): String {
        // With sourceVar null the else-if branch is left out, so require(name) stays unset while
        // exportName is undefined. Example: name "crypto-js", exportName "CryptoJS" and sourceVar
        // "__cryptoJsSrc" give an if on CryptoJS followed by an else if that passes that string to
        // __sysalinCjs.
        val fromSource = if (sourceVar == null) "" else
            """ else if (typeof $sourceVar === "string") { __sysalinModules["$name"] = __sysalinCjs($sourceVar); }"""
        return """if (typeof $exportName !== "undefined") { __sysalinModules["$name"] = $exportName; }$fromSource"""
    }

    /** Keeps the engine's Math.random: a plugin cannot replace it with a seeded generator. */
    const val mathRandomSeedGuardScript =
        """Object.defineProperty(Math, "random", { value: Math.random, writable: false, configurable: false });"""

    /** Gives the plugin `CryptoJS` as a variable, as in a browser. */
    const val cryptoJsPolyfillScript = """var CryptoJS = require("crypto-js");"""

    /** A MutationObserver that observes nothing, where the engine has none. */
    const val mutationObserverPolyfillScript = """var MutationObserver = globalThis.MutationObserver || function() {
            this.observe = function() {};
            this.disconnect = function() {};
            this.takeRecords = function() { return []; };
        };"""

    /**
     * Declares [names] as variables taken from the scope of one scraper, `[globalObject].[registry][<scopeIdVar>]`,
     * so that what a plugin keeps there stays apart from other scrapers; a name not kept there is undefined.
     */
    fun scopedModulesScript(scopeIdVar: String, globalObject: String, registry: String, vararg names: String): String =
        "$globalObject.$registry = $globalObject.$registry || {};\n" +
            "        var __sysalinScope = $globalObject.$registry[$scopeIdVar] = $globalObject.$registry[$scopeIdVar] || {};\n" +
            names.joinToString("\n") { "        var $it = __sysalinScope.$it;" }
}
