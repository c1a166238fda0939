/*
 * Shared base for the card tests. start builds the back and front StandIn objects, passes their
 * ports and the given settings to BackseatHost, and waits up to 90 s until the swiper is ready and
 * the front side has logged the connection. tripAndTip must come after start because it sends
 * through front. shown, seen and count poll the views and the recorded lines, and stop ends both
 * StandIn objects after each test.
 */
package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import java.util.Map;

import ralleren.bsd.backseat.BackseatHost;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

/** The app with the back-office and front-seat stand-ins, driven to the card payment. */
abstract class CardFlow {
    BackseatHost host = new BackseatHost();
    BackseatHost.StandIn back, front;
    MainActivity main;

    void start(Map<String, String> settings) throws Exception {
        back = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        front = new BackseatHost.StandIn("stubs/FrontSeat.java");
        main = host.start(back.port, front.port, settings);
        assertTrue(host.until(() -> StaticDeclarations.IS_SWIPER_READY && !front.lines("backseat connected").isEmpty(), 90000));
    }

    /** The trip, the driver's payment request and the 20 % tip. */
    void tripAndTip(String trip) {
        front.send("trip " + trip);
        // The trip counts as received once the front side logged a 2001 line and tripData is set;
        // host.run then advances one more second before the payment request is sent.
        assertTrue(host.until(() -> !front.lines("\"MessageType\":2001").isEmpty() && StaticDeclarations.tripData != null, 20000));
        host.run(1000);
        front.send("pay");
        assertTrue(host.until(() -> TripPaymentFragment.TAG.equals(StaticDeclarations.fragmentInView) && shown("llbtnTip2"), 20000));
        // For example, a 12.50 fare with the 20 % tip becomes 15.00.
        host.tap("llbtnTip2");
    }

    boolean shown(String id) {
        try {
            // find throws IllegalArgumentException when no view has the id, and shown turns that
            // into false; any other exception still propagates.
            host.find(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Waits for a line of the stand-in containing all the parts. */
    boolean seen(BackseatHost.StandIn standIn, long millis, String... parts) {
        return host.until(() -> count(standIn, parts) > 0, millis);
    }

    int count(BackseatHost.StandIn standIn, String... parts) {
        // parts[0] narrows the lines through lines(), then every part must appear in the same
        // line. At least one part is required, or parts[0] throws.
        return (int) standIn.lines(parts[0]).stream().filter(l -> {
            for (String p : parts) if (!l.contains(p)) return false;
            return true;
        }).count();
    }

    @After
    public void stop() {
        // The null checks cover a test that failed before start created both objects.
        if (back != null) back.stop();
        if (front != null) front.stop();
    }
}
