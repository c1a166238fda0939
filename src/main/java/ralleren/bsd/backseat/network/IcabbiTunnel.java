package ralleren.bsd.backseat.network;

import org.json.JSONObject;

import java.util.Locale;

import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * The link to the iCabbi bridge: the same line-per-JSON link and incoming messages as the front
 * seat (see MeterTunnel). A trip received here is kept in StaticDeclarations.icabbiData, so the
 * fare summary takes the trip's total; the end of the trip clears it. Outgoing, MessageType 4001
 * carries a card payment: "paymentMethod", "authCode", "tip", "amount" (two-decimal strings),
 * "email".
 */
public class IcabbiTunnel extends MeterTunnel {

    public static final int PAYMENT_DATA = 4001;

    public IcabbiTunnel(String host, int port) {
        super(host, port);
    }

    public boolean isConnectionAlive() {
        return isConnectionAlive;
    }

    @Override
    public void handleMessage(JSONObject message) {
        int messageType = message.optInt("MessageType");
        if (messageType == TRIP) {
            StaticDeclarations.icabbiData = message;
        } else if (messageType == END_OF_TRIP) {
            StaticDeclarations.icabbiData = null;
        }
        super.handleMessage(message);
    }

    public void sendPaymentData(String method, String authCode, double tip, double amount, String email) {
        try {
            JSONObject note = new JSONObject();
            note.put("paymentMethod", method);
            note.put("authCode", authCode);
            note.put("tip", String.format(Locale.US, "%.2f", tip));
            note.put("amount", String.format(Locale.US, "%.2f", amount));
            note.put("email", email);
            note.put("MessageType", PAYMENT_DATA);
            send(note.toString());
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("IcabbiTunnel", "[Exception in IcabbiTunnel:sendPaymentData] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}
