package ralleren.bsd.backseat.common;

/**
 * How the card was read; each name equals the reader SDK's by toString().
 */
public enum POSEntryMode {
    ContactEMV,
    MagStripe,
    Unknown
}
