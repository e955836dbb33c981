/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here, and whose native renderer (pdfium) does not run on a JVM. This reads what
 * the viewer needs from a PDF file itself: the pages in page-tree order with their sizes and link
 * annotations, opening files encrypted by the standard security handler's RC4 (what the course PDFs
 * use) with their user password. It draws nothing; PDFView draws a placeholder per page.
 */
package com.github.barteksc.pdfviewer;

import android.graphics.RectF;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PdfStructure {

    /** One page: its box in PDF user space and its links (bounds in user space). */
    static final class Page {
        final RectF box;
        final List<PdfDocument.Link> links = new ArrayList<>();

        Page(RectF box) {
            this.box = box;
        }
    }

    final List<Page> pages = new ArrayList<>();

    private static final Pattern OBJECT_OR_TRAILER =
            Pattern.compile("(?<![0-9])(\\d{1,10})\\s+(\\d{1,5})\\s+obj\\b|\\btrailer\\s*(?=<<)");
    private static final float[] LETTER = {0, 0, 612, 792};

    private final byte[] data;
    private final Map<Integer, Object> objects = new HashMap<>();
    private final Map<Integer, Integer> generations = new HashMap<>();
    private final Map<String, Object> trailer = new HashMap<>();
    private Security security;
    private int encryptObject = -1;

    private PdfStructure(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the document. Throws PdfPasswordException when it is encrypted and the password (null
     * meaning none) is not its user password, and IOException when it is no PDF or has no page.
     */
    static PdfStructure read(byte[] data, String password) throws IOException {
        PdfStructure pdf = new PdfStructure(data);
        String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
        if (!head.contains("%PDF-")) {
            throw new IOException("File not in PDF format or corrupted.");
        }
        pdf.scanObjects();
        Object encrypt = pdf.trailer.get("Encrypt");
        if (encrypt != null) {
            if (encrypt instanceof Ref) {
                pdf.encryptObject = ((Ref) encrypt).num;
            }
            List<?> ids = asList(pdf.resolve(pdf.trailer.get("ID")));
            byte[] firstId = ids != null && !ids.isEmpty() && ids.get(0) instanceof byte[] ? (byte[]) ids.get(0) : new byte[0];
            pdf.security = Security.open(asDict(pdf.resolve(encrypt)), firstId, password);
            pdf.decryptStrings();
        }
        pdf.readPages();
        if (pdf.pages.isEmpty()) {
            throw new IOException("The document has no page.");
        }
        return pdf;
    }

    // ---- objects ------------------------------------------------------------------------------

    /** Finds every "n g obj" and "trailer" in file order, skipping over stream data. */
    private void scanObjects() {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = OBJECT_OR_TRAILER.matcher(text);
        int from = 0;
        while (from < data.length && m.find(from)) {
            from = m.end();
            try {
                Lexer lexer = new Lexer(data, m.end());
                Object value = lexer.next();
                if (m.group(1) == null) {
                    trailer.putAll(asDict(value));
                    from = lexer.pos;
                    continue;
                }
                int num = Integer.parseInt(m.group(1));
                from = lexer.pos;
                Map<String, Object> dict = asDict(value);
                if (dict != null && lexer.skipKeyword("stream")) {
                    int start = lexer.pos;
                    if (start < data.length && data[start] == '\r') start++;
                    if (start < data.length && data[start] == '\n') start++;
                    from = streamEnd(text, start, resolve(dict.get("Length")));
                }
                objects.put(num, value);
                generations.put(num, Integer.parseInt(m.group(2)));
            } catch (RuntimeException malformed) {
                // Not an object after all (or a damaged one): go on after the match.
            }
        }
    }

    private int streamEnd(String text, int start, Object length) {
        if (length instanceof Double) {
            int end = start + ((Double) length).intValue();
            if (end >= start && end <= data.length && text.startsWith("endstream", skipSpace(text, end))) {
                return end;
            }
        }
        int end = text.indexOf("endstream", start);
        if (end < 0) {
            return data.length;
        }
        if (end > start && data[end - 1] == '\n') end--;
        if (end > start && data[end - 1] == '\r') end--;
        return end;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Lexer.isSpace(text.charAt(i))) i++;
        return i;
    }

    /** Strings are encrypted each with its object's key. */
    private void decryptStrings() {
        for (Map.Entry<Integer, Object> entry : objects.entrySet()) {
            int num = entry.getKey();
            if (num == encryptObject) {
                continue;
            }
            entry.setValue(decryptStrings(entry.getValue(), num, generations.get(num)));
        }
    }

    private Object decryptStrings(Object value, int num, int gen) {
        if (value instanceof byte[]) {
            return security.decryptString((byte[]) value, num, gen);
        }
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> dict = (Map<String, Object>) value;
            dict.replaceAll((key, item) -> decryptStrings(item, num, gen));
        } else if (value instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) value;
            list.replaceAll(item -> decryptStrings(item, num, gen));
        }
        return value;
    }

    private Object resolve(Object value) {
        for (int depth = 0; value instanceof Ref && depth < 32; depth++) {
            value = objects.get(((Ref) value).num);
        }
        return value instanceof Ref ? null : value;
    }

    // ---- pages and links ----------------------------------------------------------------------

    private void readPages() {
        Map<Integer, Integer> pageIndexes = new HashMap<>();
        List<Map<String, Object>> pageDicts = new ArrayList<>();
        Map<String, Object> catalog = asDict(resolve(trailer.get("Root")));
        if (catalog != null) {
            collectPages(catalog.get("Pages"), LETTER, new HashSet<>(), pageIndexes, pageDicts);
        }
        for (int i = 0; i < pageDicts.size(); i++) {
            List<?> annots = asList(resolve(pageDicts.get(i).get("Annots")));
            for (Object item : annots == null ? List.of() : annots) {
                PdfDocument.Link link = readLink(asDict(resolve(item)), pageIndexes);
                if (link != null) {
                    pages.get(i).links.add(link);
                }
            }
        }
    }

    private void collectPages(Object ref, float[] box, Set<Object> seen,
            Map<Integer, Integer> pageIndexes, List<Map<String, Object>> pageDicts) {
        Map<String, Object> node = asDict(resolve(ref));
        if (node == null || !seen.add(ref instanceof Ref ? ((Ref) ref).num : node)) {
            return;
        }
        Page page = newPage(node, box);
        List<?> kids = asList(resolve(node.get("Kids")));
        String type = nameOf(node.get("Type"));
        if (kids != null && !"Page".equals(type)) {
            float[] inherited = {page.box.left, page.box.top, page.box.right, page.box.bottom};
            for (Object kid : kids) {
                collectPages(kid, inherited, seen, pageIndexes, pageDicts);
            }
        } else if (!"Pages".equals(type)) {
            if (ref instanceof Ref) {
                pageIndexes.put(((Ref) ref).num, pageDicts.size());
            }
            pageDicts.add(node);
            pages.add(page);
        }
    }

    /** A page (or page-tree node) with its own box, else the inherited one. */
    private Page newPage(Map<String, Object> node, float[] box) {
        float[] own = numbers(resolve(node.get("CropBox")));
        if (own == null) own = numbers(resolve(node.get("MediaBox")));
        if (own == null) own = box;
        return new Page(new RectF(Math.min(own[0], own[2]), Math.min(own[1], own[3]),
                Math.max(own[0], own[2]), Math.max(own[1], own[3])));
    }

    private PdfDocument.Link readLink(Map<String, Object> annot, Map<Integer, Integer> pageIndexes) {
        if (annot == null || !"Link".equals(nameOf(annot.get("Subtype")))) {
            return null;
        }
        float[] rect = numbers(resolve(annot.get("Rect")));
        if (rect == null) {
            return null;
        }
        String uri = null;
        Object dest = annot.get("Dest");
        Map<String, Object> action = asDict(resolve(annot.get("A")));
        if (action != null) {
            String kind = nameOf(action.get("S"));
            if ("URI".equals(kind)) {
                uri = text(resolve(action.get("URI")));
            } else if ("GoTo".equals(kind)) {
                dest = action.get("D");
            }
        }
        Integer page = dest == null ? null : destinationPage(dest, pageIndexes);
        RectF bounds = new RectF(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3]));
        return new PdfDocument.Link(bounds, page, uri);
    }

    /** The 0-based page of an explicit destination: [page ...]. */
    private Integer destinationPage(Object dest, Map<Integer, Integer> pageIndexes) {
        // Only an explicit destination array gives a page. A named destination, given as a name or
        // string, gives no page here, while pdfium looks it up in the document's name tree.
        List<?> array = asList(resolve(dest));
        Object target = array == null || array.isEmpty() ? null : array.get(0);
        if (target instanceof Ref) {
            return pageIndexes.get(((Ref) target).num);
        }
        return target instanceof Double ? ((Double) target).intValue() : null;
    }

    // ---- values -------------------------------------------------------------------------------

    /** An indirect reference "n g R". */
    static final class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    /** A name such as /Page, without its slash. Strings are byte[], numbers Double. */
    static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asDict(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : null;
    }

    private static String nameOf(Object value) {
        return value instanceof Name ? ((Name) value).value : null;
    }

    private float[] numbers(Object value) {
        List<?> list = asList(value);
        if (list == null || list.size() < 4) {
            return null;
        }
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) {
            Object n = resolve(list.get(i));
            if (!(n instanceof Double)) {
                return null;
            }
            out[i] = ((Double) n).floatValue();
        }
        return out;
    }

    /** A PDF text string: UTF-16 with its byte-order mark, else taken byte by byte. */
    private static String text(Object value) {
        if (!(value instanceof byte[])) {
            return null;
        }
        byte[] b = (byte[]) value;
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Reads PDF values (ISO 32000-1, 7.2 and 7.3) from a byte array. */
    static final class Lexer {
        private final byte[] b;
        int pos;

        Lexer(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        static boolean isSpace(int c) {
            return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
        }

        private static boolean isDelimiter(int c) {
            return "()<>[]{}/%".indexOf(c) >= 0;
        }

        private void skipSpace() {
            while (pos < b.length) {
                int c = b[pos] & 0xFF;
                if (c == '%') {
                    while (pos < b.length && b[pos] != '\n' && b[pos] != '\r') pos++;
                } else if (isSpace(c)) {
                    pos++;
                } else {
                    return;
                }
            }
        }

        boolean skipKeyword(String keyword) {
            skipSpace();
            int end = pos + keyword.length();
            if (end <= b.length && keyword.equals(new String(b, pos, keyword.length(), StandardCharsets.ISO_8859_1))) {
                pos = end;
                return true;
            }
            return false;
        }

        Object next() {
            skipSpace();
            if (pos >= b.length) {
                throw new IllegalStateException("end of data");
            }
            int c = b[pos] & 0xFF;
            if (c == '<' && pos + 1 < b.length && b[pos + 1] == '<') {
                pos += 2;
                Map<String, Object> dict = new LinkedHashMap<>();
                while (true) {
                    skipSpace();
                    if (pos + 1 < b.length && b[pos] == '>' && b[pos + 1] == '>') {
                        pos += 2;
                        return dict;
                    }
                    Object key = next();
                    if (!(key instanceof Name)) {
                        throw new IllegalStateException("dictionary key expected");
                    }
                    dict.put(((Name) key).value, next());
                }
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    skipSpace();
                    if (pos < b.length && b[pos] == ']') {
                        pos++;
                        return list;
                    }
                    list.add(next());
                }
            }
            if (c == '<') {
                return hexString();
            }
            if (c == '(') {
                return literalString();
            }
            if (c == '/') {
                pos++;
                return new Name(readName());
            }
            if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
                return numberOrRef();
            }
            String word = token();
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: throw new IllegalStateException("unexpected " + word);
            }
        }

        private String token() {
            int start = pos;
            while (pos < b.length && !isSpace(b[pos] & 0xFF) && !isDelimiter(b[pos] & 0xFF)) pos++;
            if (pos == start) {
                throw new IllegalStateException("unexpected character");
            }
            return new String(b, start, pos - start, StandardCharsets.ISO_8859_1);
        }

        private String readName() {
            StringBuilder name = new StringBuilder();
            while (pos < b.length && !isSpace(b[pos] & 0xFF) && !isDelimiter(b[pos] & 0xFF)) {
                int c = b[pos++] & 0xFF;
                if (c == '#' && pos + 1 < b.length) {
                    c = Integer.parseInt(new String(b, pos, 2, StandardCharsets.ISO_8859_1), 16);
                    pos += 2;
                }
                name.append((char) c);
            }
            return name.toString();
        }

        private Object numberOrRef() {
            String first = token();
            double value = Double.parseDouble(first);
            if (first.matches("\\d+")) {
                int mark = pos;
                skipSpace();
                int genStart = pos;
                while (pos < b.length && b[pos] >= '0' && b[pos] <= '9') pos++;
                if (pos > genStart) {
                    skipSpace();
                    if (pos < b.length && b[pos] == 'R' && (pos + 1 == b.length || isSpace(b[pos + 1] & 0xFF) || isDelimiter(b[pos + 1] & 0xFF))) {
                        pos++;
                        return new Ref(Integer.parseInt(first));
                    }
                }
                pos = mark;
            }
            return value;
        }

        private byte[] hexString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int high = -1;
            while (pos < b.length && b[pos] != '>') {
                int digit = Character.digit(b[pos++], 16);
                if (digit < 0) continue;
                if (high < 0) {
                    high = digit;
                } else {
                    out.write(high * 16 + digit);
                    high = -1;
                }
            }
            pos++;
            if (high >= 0) out.write(high * 16);
            return out.toByteArray();
        }

        private byte[] literalString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 1;
            while (pos < b.length) {
                int c = b[pos++] & 0xFF;
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                } else if (c == '\\' && pos < b.length) {
                    c = b[pos++] & 0xFF;
                    int escaped = "nrtbf".indexOf(c);
                    if (escaped >= 0) {
                        c = "\n\r\t\b\f".charAt(escaped);
                    } else if (c >= '0' && c <= '7') {
                        int octal = c - '0';
                        for (int i = 0; i < 2 && pos < b.length && b[pos] >= '0' && b[pos] <= '7'; i++) {
                            octal = octal * 8 + (b[pos++] - '0');
                        }
                        c = octal & 0xFF;
                    } else if (c == '\r' || c == '\n') {
                        if (c == '\r' && pos < b.length && b[pos] == '\n') pos++;
                        continue;
                    }
                }
                out.write(c);
            }
            return out.toByteArray();
        }
    }

    // ---- standard security handler, RC4 (ISO 32000-1 7.6.3) ----------------------------------

    static final class Security {
        private static final byte[] PADDING = {
                0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
                (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
                0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

        private final byte[] key;

        private Security(byte[] key) {
            this.key = key;
        }

        static Security open(Map<String, Object> encrypt, byte[] id, String password) throws IOException {
            if (encrypt == null || !"Standard".equals(nameOf(encrypt.get("Filter")))) {
                throw new IOException("Unsupported encryption");
            }
            int version = number(encrypt.get("V"), 0);
            int revision = number(encrypt.get("R"), 2);
            // Only RC4 with V up to 2 and R up to 3 is accepted here. pdfium also opens
            // AES-encrypted files (V 4 and above), which throw "Unsupported encryption" here.
            if (version > 2 || revision > 3) {
                throw new IOException("Unsupported encryption");
            }
            int length = version == 2 ? number(encrypt.get("Length"), 40) / 8 : 5;
            byte[] user = (byte[]) encrypt.get("U");
            try {
                byte[] fileKey = rc4Key((password == null ? "" : password).getBytes(StandardCharsets.ISO_8859_1),
                        (byte[]) encrypt.get("O"), encrypt, id, revision, length);
                // Only the user password is tried, so the owner password is refused here, while
                // pdfium accepts either password.
                if (!Arrays.equals(userHash(fileKey, id, revision), Arrays.copyOf(user, revision == 2 ? 32 : 16))) {
                    throw new PdfPasswordException("Password required or incorrect password.");
                }
                return new Security(fileKey);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        private static int number(Object value, int fallback) {
            return value instanceof Double ? ((Double) value).intValue() : fallback;
        }

        /** Algorithm 2: the file key from a (padded) user password. */
        private static byte[] rc4Key(byte[] password, byte[] owner, Map<String, Object> encrypt, byte[] id,
                int revision, int length) throws GeneralSecurityException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] padded = Arrays.copyOf(password, 32);
            int n = Math.min(password.length, 32);
            System.arraycopy(PADDING, 0, padded, n, 32 - n);
            md5.update(padded);
            md5.update(owner, 0, 32);
            int p = (int) (long) (double) (Double) encrypt.get("P");
            md5.update(new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
            md5.update(id);
            byte[] hash = md5.digest();
            for (int i = 0; revision >= 3 && i < 50; i++) {
                hash = md5.digest(Arrays.copyOf(hash, length));
            }
            return Arrays.copyOf(hash, length);
        }

        /** Algorithms 4 and 5: what the U entry holds for this key (compared in full for R2, 16 bytes after). */
        private static byte[] userHash(byte[] fileKey, byte[] id, int revision) throws GeneralSecurityException {
            if (revision == 2) {
                return rc4(fileKey, PADDING);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(PADDING);
            byte[] x = rc4(fileKey, md5.digest(id));
            for (int i = 1; i <= 19; i++) {
                byte[] key = fileKey.clone();
                for (int k = 0; k < key.length; k++) key[k] ^= (byte) i;
                x = rc4(key, x);
            }
            return x;
        }

        /** Algorithm 1: each object has its own key. */
        byte[] decryptString(byte[] value, int num, int gen) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(key);
                md5.update(new byte[] {(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)});
                return rc4(Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16)), value);
            } catch (GeneralSecurityException e) {
                return new byte[0];
            }
        }

        static byte[] rc4(byte[] key, byte[] data) {
            int[] s = new int[256];
            for (int i = 0; i < 256; i++) s[i] = i;
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
                int t = s[i]; s[i] = s[j]; s[j] = t;
            }
            byte[] out = new byte[data.length];
            for (int k = 0, i = 0, j = 0; k < data.length; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i]; s[i] = s[j]; s[j] = t;
                out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
            }
            return out;
        }
    }
}
