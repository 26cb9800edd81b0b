package com.welbenex.jcl;

/**
 * The device side of a DD: its UNIT.
 */
public class DCB {
    public String unit;

    public boolean isTapeDCB() {
        return "TAPE".equalsIgnoreCase(unit) || "CART".equalsIgnoreCase(unit);
    }
}
