package ralleren.bsd.backseat.classes;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class Utils {

    public static int tryParseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double tryParseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Cuts the amount down to whole cents, e.g. 4.6875 gives 4.68. Binary noise is removed first,
     * so 23.45 * 20 / 100 (4.6899999...) gives 4.69.
     */
    public static double roundDownDecimalFormatter(double value) {
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).setScale(2, RoundingMode.DOWN).doubleValue();
    }
}
