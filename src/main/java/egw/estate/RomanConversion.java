package egw.estate;

/**
 * Roman numerals, which name the preface chapters (stored with negative numbers).
 */
public class RomanConversion {
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * The numeral of a positive number, such as "XIV" for 14.
     */
    public static String binaryToRoman(int binary) {
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < VALUES.length; i++) {
            while (binary >= VALUES[i]) {
                roman.append(NUMERALS[i]);
                binary -= VALUES[i];
            }
        }
        return roman.toString();
    }
}
