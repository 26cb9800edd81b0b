/*
 * Captures System.out and System.err around Version.main and checks both. It expects three version
 * lines on standard output and a single licence refusal line on standard error.
 */
package com.welbenex.etp.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Job 30: Version.main prints the version lines, then the licence server's refusal.
 */
class VersionTest {

    @Test
    void mainPrintsTheVersionThenTheLicenceRefusal() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(errors, true));
        try {
            Version.main(new String[0]);
        } finally {
            // Both streams are restored in finally, so a failing main cannot leave them
            // redirected.
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals(String.join(System.lineSeparator(), "Heirloom - Elastic Transaction Platform V26.3.10",
                "Copyright (C) 2010-" + LocalDate.now().getYear() + " Heirloom Computing Inc.", "Build 2026-03-10_23:40:46_UTC on 64f51e3e2b12 by ", ""),
                printed.toString());
        // The error line has the form HCILicensing.LicenseCheck builds, here with a count of 1.
        assertEquals("Failure: licence check for hpaas-cbl-rts (1) refused: no licence server" + System.lineSeparator(), errors.toString());
    }
}
