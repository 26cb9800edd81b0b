/*
 * Runs XMLDoc.main on a file path, on XML text and with no argument, and checks the printed tags.
 * The main helper swaps System.out for a buffer around the call and returns what was printed. The
 * expected strings depend on the nesting indentation and on the type shown in brackets for each
 * tag and attribute.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.XMLDoc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 29: XMLDoc.main on a file, on an XML text and on its built-in sample.
 */
class XMLDocTest {

    private static String main(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            XMLDoc.main(args);
        } finally {
            // System.out is restored in finally, so a main that throws does not leave later tests
            // printing into the buffer.
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void mainPrintsTheParsedTagsOfAFileATextOrTheSample(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("doc.xml"), "<r><n>12</n></r>");
        // An argument that names a file is read from the file; a text starting with XML is parsed
        // as is; no argument uses the sample.
        assertTrue(main(file.toString()).contains("      tag  r:\n          tag  n[INTEGER]=12\n"));
        String text = main("<r a=\"x\"><t>1963-09-08T08:30:00</t><b>true</b></r>");
        // Values are typed by their text: a date-time is a TIMESTAMP, true is a BOOLEAN and the
        // one-character x is a CHAR.
        assertTrue(text.contains("tag  t[TIMESTAMP]=") && text.contains("tag  b[BOOLEAN]=true\n          attr a[CHAR]=x\n"), text);
        assertTrue(main().contains("          tag  g:\n              tag  h[INTEGER]=44\n"));
    }

    @Test
    void quotesAndCDATAAreSkippedAndValuesKeptWhole() {
        // A > inside quotes does not end the tag, and CDATA, with or without <!, keeps r</c>s and
        // p<q] as whole values.
        String text = main("<r><b n=\"x>y\" m=[CDATA[v w]] k=22><![CDATA[p<q]]]></b><c>[CDATA[r</c>s]]</c></r>");
        assertTrue(text.contains("tag  b[STRING]=p<q]\n              attr n[STRING]=x>y\n              attr m[STRING]=v w\n"
                + "              attr k[INTEGER]=22\n          tag  c[STRING]=[CDATA[r</c>s]]\n"), text);
    }
}
