package ralleren.bsd.backseat.classes;

/**
 * A tag-length-value element of a card reader response (only the parameter type of
 * TripPaymentFragment.handlePclSwipeResponse, which reads nothing from it).
 */
public class TLV {
}
