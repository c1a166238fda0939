// Stand-in for the link-preview library: what TextCrawler found on a page.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {

    private final List<String> images = new ArrayList<>();

    /** Absolute URLs of the page's preview image (its og:image, else its first img), empty when it has none. */
    public List<String> getImages() {
        return images;
    }
}
