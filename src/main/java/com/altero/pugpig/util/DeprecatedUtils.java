/*
 * Form-encodes a string as UTF-8, so a space becomes "+"; the input is returned unchanged if the
 * charset is refused.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeprecatedUtils {
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }
}
