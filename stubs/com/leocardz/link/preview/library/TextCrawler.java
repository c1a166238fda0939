// Stand-in for the link-preview library: fetches a page over HTTP on a background thread and reports its
// og:image, or else its first <img> src, resolved against the page URL.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {

    private static final int MAX_PAGE_BYTES = 512 * 1024;
    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern OG_IMAGE = Pattern.compile("(?:property|name)\\s*=\\s*[\"']og:image[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT = Pattern.compile("\\bcontent\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The fetch in progress; a thread that is no longer the current one delivers nothing.
    private volatile Thread current;
    private volatile HttpURLConnection connection;

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        Thread worker = new Thread(() -> crawl(callback, url), "TextCrawler");
        current = worker;
        mainHandler.post(() -> {
            if (current == worker)
                callback.onPre();
        });
        worker.start();
    }

    /** Stops the fetch in progress; its callback is not called. */
    public void cancel() {
        Thread worker = current;
        current = null;
        HttpURLConnection conn = connection;
        if (conn != null)
            conn.disconnect();
        if (worker != null)
            worker.interrupt();
    }

    private void crawl(final LinkPreviewCallback callback, String pageUrl) {
        final SourceContent content = new SourceContent();
        boolean isNull = true;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            String html;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                html = out.toString(StandardCharsets.UTF_8.name());
            } finally {
                conn.disconnect();
            }
            URL base = conn.getURL();
            String image = null;
            Matcher meta = META_TAG.matcher(html);
            while (image == null && meta.find()) {
                if (OG_IMAGE.matcher(meta.group()).find()) {
                    Matcher c = CONTENT.matcher(meta.group());
                    if (c.find() && !c.group(1).trim().isEmpty())
                        image = c.group(1).trim();
                }
            }
            if (image == null) {
                Matcher img = IMG_SRC.matcher(html);
                if (img.find())
                    image = img.group(1).trim();
            }
            // At most one image URL is added and nothing else about the page is read here, unlike
            // the link-preview library, whose crawler also gathers the page title, description and
            // further images.
            if (image != null)
                content.getImages().add(new URL(base, image).toString());
            isNull = false;
        } catch (Exception e) {
            isNull = true;
        }
        final boolean noPage = isNull;
        final Thread self = Thread.currentThread();
        mainHandler.post(() -> {
            if (current == self) {
                current = null;
                callback.onPos(content, noPage);
            }
        });
    }
}
