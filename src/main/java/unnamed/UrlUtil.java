package unnamed;

/**
 * Prepares request addresses for HttpFetcher.
 */
public final class UrlUtil {
	/**
	 * Trims the address and, when withScheme is set, gives it the "http://" scheme if it has
	 * none (HttpFetcher cuts the host from character 7 on).
	 */
	public static String formatUrl(String url, boolean withScheme) {
		url = url.trim();
		if (withScheme && !url.toLowerCase().startsWith("http://")) {
			url = "http://" + url;
		}
		return url;
	}

	/**
	 * Host names are case-insensitive in DNS: the host part is written in lower case, the path
	 * and query are kept as they are.
	 */
	public static String getDNSProcessedUrl(String url) {
		int start = url.indexOf("://");
		// With no scheme, the host starts at the beginning of the string.
		start = start < 0 ? 0 : start + 3;
		int end = url.indexOf('/', start);
		int query = url.indexOf('?', start);
		if (end < 0 || (query >= 0 && query < end)) {
			end = query;
		}
		if (end < 0) {
			end = url.length();
		}
		return url.substring(0, start) + url.substring(start, end).toLowerCase() + url.substring(end);
	}
}
