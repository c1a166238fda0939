// Stand-in support shared by the reader stand-ins (Ingenico mPOS SDK / Roam reader API in com.ingenico and com.roam,
// SquareReaderStandIn, TriPosReaderStandIn): the simulated card, gateway user and reader read from the settings file
// named by the System property "backseat.reader.settings" (default stubs/reader.properties in the working directory).
package readers;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

public final class ReaderSettings {
    public final String cardNumber;
    public final String cardType;
    /**
     * MMYY, as printed on the card.
     */
    public final String cardExpiry;
    public final String entryMode;
    public final long limitCents;
    public final String userName;
    public final String password;
    public final int batteryLevel;
    public final String firmwareUpdate;
    public final String firmwareVersion;
    public final String deviceName;
    public final String deviceIdentifier;
    public final String deviceType;
    public final String connectionType;
    /**
     * The vendor id of a USB reader, as the host attaches it.
     */
    public final int usbVendorId;

    private ReaderSettings(Properties p) {
        cardNumber = p.getProperty("card.number").trim();
        cardType = p.getProperty("card.type").trim();
        cardExpiry = p.getProperty("card.expiry").trim();
        entryMode = p.getProperty("card.entryMode").trim();
        limitCents = Math.round(Double.parseDouble(p.getProperty("card.limit").trim()) * 100);
        userName = p.getProperty("gateway.userName").trim();
        password = p.getProperty("gateway.password").trim();
        batteryLevel = Integer.parseInt(p.getProperty("reader.batteryLevel").trim());
        firmwareUpdate = p.getProperty("reader.firmwareUpdate").trim();
        firmwareVersion = p.getProperty("reader.firmwareVersion").trim();
        deviceName = p.getProperty("reader.name").trim();
        deviceIdentifier = p.getProperty("reader.identifier").trim();
        deviceType = p.getProperty("reader.deviceType").trim();
        connectionType = p.getProperty("reader.connectionType").trim();
        usbVendorId = Integer.parseInt(p.getProperty("reader.usbVendorId", "0B00").trim(), 16);
    }

    /**
     * Read afresh on every call, so edits take effect on the next card operation. A missing file
     * throws to the caller.
     */
    public static ReaderSettings load() {
        String path = System.getProperty("backseat.reader.settings", "stubs/reader.properties");
        Properties p = new Properties();
        try (Reader reader = new FileReader(path)) {
            p.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Reader settings not readable: " + path, e);
        }
        return new ReaderSettings(p);
    }

    /**
     * The card pays any amount up to its limit.
     */
    public boolean approves(long amountCents) {
        return amountCents <= limitCents;
    }

    /**
     * First six and last four digits kept, the rest masked.
     */
    public String redactedNumber() {
        StringBuilder sb = new StringBuilder(cardNumber);
        for (int i = 6; i < sb.length() - 4; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }

    /**
     * Track 2 as a swipe gives it once decrypted: ";number=YYMM101?" (service code 101).
     */
    public String trackData() {
        return ";" + cardNumber + "=" + cardExpiry.substring(2, 4) + cardExpiry.substring(0, 2) + "101?";
    }

    /**
     * A six digit approval code derived from the transaction and the card.
     */
    public String authCode(String transactionId) {
        return String.format(Locale.US, "%06d", Math.floorMod((transactionId + cardNumber).hashCode(), 1000000));
    }

    /**
     * What is left under the limit after charging the amount, in currency units.
     */
    public double availableAfter(long amountCents) {
        return (limitCents - amountCents) / 100.0;
    }
}
