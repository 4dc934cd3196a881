// Globals that PluginRuntime's scraper bootstrap reads, evaluated by SysalinJsRuntimeFactory.createRuntime()
// before the bridges (console, __nativeFetchJson, __cheerio*) are defined; they are only called later.

// Not bundled in this version: declared, undefined.
var tough, putout, generateHeavenHash;

// require(name): the modules registered by PluginMathBootstrap.sysalinRequireCjsScript and by cheerio.
var __sysalinModules = {};
function require(name) {
    var module = __sysalinModules[String(name).replace("node:", "")];
    if (module === undefined) throw new Error("cannot resolve module '" + name + "'");
    return module;
}
function __sysalinCjs(source) {
    var module = { exports: {} };
    new Function("module", "exports", source)(module, module.exports);
    return module.exports;
}
function require_cryptojs() {
    return __sysalinModules["crypto-js"] || (__sysalinModules["crypto-js"] = __sysalinCjs(__cryptoJsSrc));
}

function __logDebug(message) { console.debug(message); }
function __logError(message) { console.error(message); }

// Fetch: a Promise of the parsed response of __nativeFetchJson (whose arguments come in another order).
async function __performNativeFetch(url, method, body, headersJson, followRedirect) {
    var resp = JSON.parse(__nativeFetchJson(url, method, headersJson, body, followRedirect));
    resp.text = async function() { return resp.body; };
    resp.json = async function() { return JSON.parse(resp.body); };
    return resp;
}
// Headers come as [name, value] pairs.
function __fetchProxy(url, opts) {
    var headers = {};
    (opts.headers || []).forEach(function(pair) { headers[pair[0]] = pair[1]; });
    return __performNativeFetch(url, opts.method || "GET", opts.body || "", JSON.stringify(headers), opts.followRedirect !== false);
}
function peekBody(resp) { return resp.body; }

// Buffer: UTF-8 and base64 text, through crypto-js's encoders.
function Buffer(value, encoding) {
    var enc = require_cryptojs().enc;
    this.words = (encoding === "base64" ? enc.Base64 : enc.Utf8).parse(String(value));
}
Buffer.prototype.toString = function(encoding) {
    var enc = require_cryptojs().enc;
    return (encoding === "base64" ? enc.Base64 : enc.Utf8).stringify(this.words);
};

// cheerio: load(html) gives $, whose selections run on the __cheerio* natives (ksoup).
function __cheerioSelection(ids) {
    var selection = {
        length: ids.length,
        __ids: ids,
        attr: function(name) { return ids.length ? __cheerioAttr(ids[0], name) : undefined; },
        text: function() { return ids.map(function(id) { return __cheerioText(id); }).join(""); },
        html: function() { return ids.length ? __cheerioHtml(ids[0]) : null; },
        find: function(sel) { return many(function(id) { return __cheerioFind(id, sel); }); },
        closest: function(sel) { return each(function(id) { return __cheerioClosest(id, sel); }); },
        parent: function() { return each(function(id) { return __cheerioParent(id); }); },
        children: function(sel) { return many(function(id) { return __cheerioChildren(id, sel); }); },
        next: function(sel) { return each(function(id) { return __cheerioNext(id, sel); }); },
        prev: function(sel) { return each(function(id) { return __cheerioPrev(id, sel); }); },
        siblings: function(sel) { return many(function(id) { return __cheerioSiblings(id, sel); }); },
        index: function() { return ids.length ? __cheerioIndex(ids[0]) : -1; },
        remove: function() { ids.forEach(function(id) { __cheerioRemove(id); }); return selection; },
        get: function(i) { return i === undefined ? ids.map(one) : ids[i] === undefined ? undefined : one(ids[i]); },
        eq: function(i) { var id = ids[i < 0 ? ids.length + i : i]; return __cheerioSelection(id === undefined ? [] : [id]); },
        first: function() { return selection.eq(0); },
        each: function(fn) {
            for (var i = 0; i < ids.length; i++) {
                var el = one(ids[i]);
                if (fn.call(el, i, el) === false) break;
            }
            return selection;
        },
    };
    function one(id) { return __cheerioSelection([id]); }
    function many(idsJsonOf) {
        return __cheerioSelection(ids.reduce(function(all, id) { return all.concat(JSON.parse(idsJsonOf(id))); }, []));
    }
    function each(idOf) { return __cheerioSelection(ids.map(idOf).filter(Boolean)); }
    return selection;
}
var cheerio = {
    load: function(html) {
        var docId = __cheerioParse(String(html));
        return function $(selector) {
            if (selector && selector.__ids) return selector;
            return __cheerioSelection(JSON.parse(__cheerioSelect(docId, String(selector))));
        };
    },
};
__sysalinModules["cheerio"] = __sysalinModules["cheerio-without-node-native"] = cheerio;
