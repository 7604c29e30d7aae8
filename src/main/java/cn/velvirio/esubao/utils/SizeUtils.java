/*
 * Formats a byte count as megabytes or gigabytes by dividing by 1024 per unit step and keeping the
 * plain decimal's first four characters, so 5000000 bytes gives 4.76m, truncated.
 */
package cn.velvirio.esubao.utils;

import java.math.BigDecimal;

public class SizeUtils {
    public static String k2m(long bytes) {
        String value = BigDecimal.valueOf((double) bytes / 1024 / 1024).toPlainString();
        return value.substring(0, Math.min(4, value.length())) + "m";
    }

    public static String k2G(long bytes) {
        String value = BigDecimal.valueOf((double) bytes / 1024 / 1024 / 1024).toPlainString();
        return value.substring(0, Math.min(4, value.length())) + "G";
    }
}
