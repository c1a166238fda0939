package ralleren.bsd.backseat.common;

/**
 * Card brands as the card reader reports them; each name equals the reader SDK's by toString().
 */
public enum CardType {
    AMEX,
    Discover,
    MasterCard,
    VISA,
    JCB,
    Diners,
    Maestro,
    Unknown
}
