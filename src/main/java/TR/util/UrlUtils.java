/*
 * Static helpers for URL strings that keep no state. One trims input, one percent-encodes the
 * characters URI.create refuses, and one splits a query into decoded key/value pairs. Each works
 * on its argument alone, so they can be called in any order.
 */
package TR.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class UrlUtils {
    /** What URI.create takes as it is: RFC 3986's unreserved and reserved characters, and '%'. */
    private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%";

    private UrlUtils() {
    }

    /**
     * Never returns null, so callers can chain string calls on the result.
     */
    public static String sanitizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * Percent-encodes each character that URI.create would reject, such as spaces, quotes,
     * braces and non-ASCII letters.
     */
    public static String normalize(String url) {
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // The c < 128 test matters because Character.isLetterOrDigit is also true for letters
            // of other scripts, and those must be encoded. '%' passes through, so text that is
            // already percent-encoded is not encoded a second time.
            if (c < 128 && (Character.isLetterOrDigit(c) || ALLOWED.indexOf(c) >= 0)) {
                normalized.append(c);
            } else {
                // A high surrogate takes the next char with it, so a code point outside the BMP
                // becomes one four-byte UTF-8 sequence. For example, 'é' gives bytes C3 A9 and is
                // written as %C3%A9, and a space becomes %20.
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    // The mask turns the signed byte into 0–255, so -61 prints as C3 rather than
                    // as a negative number.
                    normalized.append(String.format("%%%02X", b & 0xff));
                }
                // With the loop's i++, the scan resumes at end, past both chars of a pair.
                i = end - 1;
            }
        }
        return normalized.toString();
    }

    /**
     * The decoded parameters of the URL's query; a key without '=' maps to "".
     */
    public static Map<String, String> getQueryParameters(String url) {
        Map<String, String> parameters = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return parameters;
        }
        // Only the text after the first '?' counts, and everything from '#' on is dropped. For
        // example, "p?a=1&b#top" gives {a=1, b=""}, and empty pieces such as the one in "a=1&&b=2"
        // are skipped.
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // The pair is split at the first '=' only, so "a=b=c" gives key a and value "b=c". A
            // later duplicate key replaces the earlier one.
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws,
                // and only that pair is logged and skipped; the other pairs are kept.
                parameters.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log2.debug("Can't decode the query parameter " + pair, e);
            }
        }
        return parameters;
    }
}
