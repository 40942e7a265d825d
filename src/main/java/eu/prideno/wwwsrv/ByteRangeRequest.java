package eu.prideno.wwwsrv;

import java.util.ArrayList;

/** The byte ranges asked by a "Range: bytes=..." request header. */
public class ByteRangeRequest {
	private final long size;
	private final ArrayList<long[]> ranges = new ArrayList<>();

	private ByteRangeRequest(long size) {
		this.size = size;
	}

	/** Returns the ranges of a GET request with a usable "bytes=" range header, else null. */
	public static ByteRangeRequest prepare(String method, long size, String rangeHeader, String contentType) {
		// Only GET requests may use ranges; any other method, or no header, gives null.
		if (!"GET".equalsIgnoreCase(method) || rangeHeader == null) return null;
		rangeHeader = rangeHeader.trim();
		if (!rangeHeader.startsWith("bytes=")) return null;
		ByteRangeRequest request = new ByteRangeRequest(size);
		try {
			// substring(6) drops the "bytes=" prefix.
			for (String range : rangeHeader.substring(6).split(",")) {
				range = range.trim();
				int dash = range.indexOf('-');
				if (dash < 0) return null;
				String a = range.substring(0, dash).trim(), b = range.substring(dash + 1).trim();
				long from, to;
				if (a.isEmpty()) {
					// A suffix range, e.g. "-500" of 1000 bytes, gives 500-999; a suffix longer
					// than the size starts at 0.
					from = Math.max(0, size - Long.parseLong(b));
					to = size - 1;
				} else {
					from = Long.parseLong(a);
					// An end past the size is clipped, e.g. "0-5000" of 1000 gives 0-999; a start
					// past the end makes from > to and so null.
					to = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
				}
				// the content is sent in one pass: the ranges must be ascending and apart
				if (from > to || (!request.ranges.isEmpty() && from <= request.getTo(request.ranges.size() - 1))) return null;
				request.ranges.add(new long[] { from, to });
			}
		} catch (NumberFormatException ex) {
			// A bound that is not a number, or is empty as in "-", rejects the whole header.
			return null;
		}
		return request;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public long getFrom(int i) {
		return ranges.get(i)[0];
	}

	public long getTo(int i) {
		return ranges.get(i)[1];
	}

	public long getContentLengthToReport() {
		long length = 0;
		// Bounds are inclusive, e.g. 0-99 and 200-299 give 200.
		for (long[] range : ranges) length += range[1] - range[0] + 1;
		return length;
	}

	public String getContentRange() {
		StringBuilder sb = new StringBuilder("bytes ");
		for (long[] range : ranges) {
			// Ranges are joined by commas, e.g. "bytes 0-99,200-299/1000".
			if (sb.length() > 6) sb.append(',');
			sb.append(range[0]).append('-').append(range[1]);
		}
		return sb.append('/').append(size).toString();
	}
}
