// Stand-in for the link-preview library: the callback TextCrawler.makePreview answers on the main looper.
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {

    /** Called before the page is fetched. */
    void onPre();

    /** Called with what was found on the page; isNull is true when the page could not be read. */
    void onPos(SourceContent sourceContent, boolean isNull);
}
