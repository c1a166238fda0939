package ralleren.bsd.backseat.classes;

import java.util.regex.Pattern;

/**
 * Card brand told by the leading digits of the card number (used when the reader reports the
 * brand as Unknown). Full names are the brand names the rest of the app uses.
 */
public enum CreditCardType {
    AMEX("AMEX", "^3[47].*"),
    DINERS("Diners", "^3(0[0-5]|[689]).*"),
    JCB("JCB", "^35(2[89]|[3-8][0-9]).*"),
    VISA("VISA", "^4.*"),
    MASTERCARD("MasterCard", "^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720).*"),
    DISCOVER("Discover", "^6(011|5|4[4-9]|22).*"),
    MAESTRO("Maestro", "^(5[06-8]|6[0-9]).*"),
    UNKNOWN("Unknown", "");

    private final String fullName;
    private final Pattern pattern;

    CreditCardType(String fullName, String regex) {
        this.fullName = fullName;
        this.pattern = Pattern.compile(regex);
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The brand of the card number (spaces and dashes ignored), or UNKNOWN.
     */
    public static CreditCardType determineCreditCardType(String number) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        for (CreditCardType type : values()) {
            if (type != UNKNOWN && type.pattern.matcher(digits).matches()) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
