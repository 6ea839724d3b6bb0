// Stand-in for the TeaLeaf engine's logger: prints its arguments.
package com.tealeaf;

public class logger {

    /** Prints the arguments on one line, separated by spaces. */
    public static void log(Object... args) {
        StringBuilder line = new StringBuilder();
        for (Object arg : args) {
            line.append(line.length() > 0 ? " " : "").append(arg);
        }
        System.out.println(line);
    }
}
