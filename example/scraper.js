// An example scraper: reads the stream links of a page that `python3 -m http.server 8000 -d example` serves.
async function getStreams(tmdbId, mediaType, season, episode) {
    const base = "http://127.0.0.1:8000";
    const page = await fetch(base + "/" + tmdbId + ".html");
    const $ = cheerio.load(await page.text());
    const streams = [];
    $("li a").each(function (i, el) {
        streams.push({ name: "Example", title: $(el).text(), url: base + $(el).attr("href") });
    });
    return streams;
}
