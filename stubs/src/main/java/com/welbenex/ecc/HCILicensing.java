package com.welbenex.ecc;

/**
 * Stand-in for the Heirloom licence server client. No licence server can be reached here, so
 * every check is refused: no key, setting or date passes it.
 */
public class HCILicensing {

    /**
     * Checks out licences for a product.
     *
     * @return "" when granted; this stand-in always returns the refusal
     */
    public static String LicenseCheck(String product, int count, boolean flag) {
        return "Failure: licence check for " + product + " (" + count + ") refused: no licence server";
    }
}
