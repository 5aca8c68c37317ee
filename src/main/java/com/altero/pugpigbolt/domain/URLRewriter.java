package com.altero.pugpigbolt.domain;

import java.net.URI;

/**
 * Maps URLs between the live domain (source) and the local proxy server (noxy) by swapping the
 * base URL. Relative URLs are first resolved against the source base URL plus rootPath.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localBaseUrl;
    private final String rootPath;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String rootPath) {
        // Trailing slashes are trimmed so base + "/path" joins with one slash; for example,
        // "base/" becomes "base".
        this.sourceBaseUrl = trimSlash(sourceBaseUrl);
        this.localBaseUrl = trimSlash(localBaseUrl);
        // rootPath is kept as given, and it needs a trailing slash to keep its last segment in
        // resolution. "a" against "/root/" gives "/root/a", but against "/root" it gives "/a".
        this.rootPath = rootPath;
    }

    private static String trimSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String absolute(String url) {
        try {
            URI uri = new URI(url);
            return uri.isAbsolute() ? url : new URI(sourceBaseUrl + rootPath).resolve(uri).toString();
        } catch (Exception e) {
            // Text that cannot be parsed gives null.
            return null;
        }
    }

    /** The remote URL for a local (or relative) one; other URLs are returned as they are. "" when unreadable. */
    public String sourceURL(String url) {
        if (url == null) {
            return "";
        }
        // The "/" keeps a longer host or port that starts with the same text from matching. The
        // bare local base, with no path, is not matched here.
        if (localBaseUrl != null && url.startsWith(localBaseUrl + "/")) {
            return sourceBaseUrl + url.substring(localBaseUrl.length());
        }
        String absolute = absolute(url);
        return absolute != null ? absolute : "";
    }

    /** The local proxy URL for a live-domain (or relative) one; other URLs are returned as they are. */
    public String noxyURL(String url) {
        String absolute = url != null ? absolute(url) : null;
        if (absolute == null) {
            // Null stays null, and a URL that cannot be parsed is returned unchanged.
            return url;
        }
        // Matches only the base itself or a path under it. With base ".../x", ".../xy" is not
        // rewritten.
        if (absolute.equals(sourceBaseUrl) || absolute.startsWith(sourceBaseUrl + "/")) {
            return localBaseUrl + absolute.substring(sourceBaseUrl.length());
        }
        return absolute;
    }
}
