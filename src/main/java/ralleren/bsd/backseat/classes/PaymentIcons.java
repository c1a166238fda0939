package ralleren.bsd.backseat.classes;

/**
 * A payment-type icon from the back office (shown by the card type screen).
 */
public class PaymentIcons {
    private String iconID = "";
    private String iconLink = "";
    private String iconName = "";

    public String getIconID() {
        return iconID;
    }

    public void setIconID(String iconID) {
        this.iconID = iconID;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
