/*
 * Holds one media item whose properties are filled in through setters. The string fields start as
 * empty strings and the appearance time as 10 seconds, so a new object gives usable values before
 * any setter runs.
 */
package ralleren.bsd.backseat.classes;

/**
 * One media item of the back office's list: image, video or web page.
 */
public class MediaInfo {
    private String id = "";
    private String link = "";
    private String mediaType = "";
    private String mediaName = "";
    // Seconds the item stays on screen.
    private int mediaAppearanceTime = 10;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public int getMediaAppearanceTime() {
        return mediaAppearanceTime;
    }

    /**
     * Stores the value unchecked, so zero or a negative count is kept as given.
     */
    public void setMediaAppearanceTime(int mediaAppearanceTime) {
        this.mediaAppearanceTime = mediaAppearanceTime;
    }
}
