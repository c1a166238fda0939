package ralleren.bsd.backseat.classes;

/**
 * A web link of the bottom slider and the URL of its thumbnail ("" until the preview is fetched).
 */
public class BottomMediaSlider {
    private String webUrl = "";
    private String thumbnailUrl = "";

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
