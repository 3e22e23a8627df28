// Stand-in for the utility library's passphrase reader.
package com.solrilor.jutils;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.EOFException;
import java.io.IOException;

public class Passphrase {
    /**
     * Shows prompt and reads one line without echo from the console; with no console, reads it
     * from standard input (byte by byte, so nothing after the line is taken from the stream).
     */
    public static String readPassphrase(String prompt) throws IOException {
        Console c = System.console();
        if (c != null) {
            char[] pp = c.readPassword("%s", prompt);
            if (pp == null) throw new EOFException("end of input reading passphrase");
            return new String(pp);
        }
        System.out.print(prompt);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) throw new EOFException("end of input reading passphrase");
        String s = line.toString();
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
