/*
 * Stand-in for the outside org.jocean.util package (no registry serves it): an exception's stack
 * trace as text.
 */
package org.jocean.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String exception2detail(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
