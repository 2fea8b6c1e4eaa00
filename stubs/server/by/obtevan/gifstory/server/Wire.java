/*
 * Backend replacement of the app's server (the backend that transport/WebClient calls), for running and
 * testing the app here: request bodies read and JSON written.
 */
package by.obtevan.gifstory.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

class Wire {

    static class FilePart {
        String contentType;
        byte[] bytes;
    }

    /** Adds the pairs of a query or an url-encoded form to params. */
    static void parseUrlEncoded(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /** Adds the text parts of a multipart/form-data body to params and its file parts to files. */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> params, Map<String, FilePart> files) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int partStart = position + delimiter.length;
            if (partStart + 2 > body.length || body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int partEnd = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
            if (partEnd < 0) {
                break;
            }
            String name = null;
            String fileName = null;
            String partType = null;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String headerName = header.substring(0, colon).trim().toLowerCase(Locale.US);
                String headerValue = header.substring(colon + 1).trim();
                if (headerName.equals("content-disposition")) {
                    name = headerParam(headerValue, "name");
                    fileName = headerParam(headerValue, "filename");
                } else if (headerName.equals("content-type")) {
                    partType = headerValue;
                }
            }
            int contentStart = headersEnd + 4;
            if (name != null && fileName != null) {
                FilePart file = new FilePart();
                file.contentType = partType;
                file.bytes = new byte[partEnd - contentStart];
                System.arraycopy(body, contentStart, file.bytes, 0, file.bytes.length);
                files.put(name, file);
            } else if (name != null) {
                params.put(name, new String(body, contentStart, partEnd - contentStart, StandardCharsets.UTF_8));
            }
            position = partEnd + 2;
        }
    }

    /** The value of "name=value" or name="value" in a header such as Content-Type or Content-Disposition. */
    private static String headerParam(String header, String name) {
        for (String item : header.split(";")) {
            String trimmed = item.trim();
            if (trimmed.toLowerCase(Locale.US).startsWith(name + "=")) {
                String value = trimmed.substring(name.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Writes maps, collections, strings, numbers and booleans as JSON; map entries with null values are left out. */
    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value == null) {
            out.append("null");
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
