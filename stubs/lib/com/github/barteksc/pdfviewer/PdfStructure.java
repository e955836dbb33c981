/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here, and whose native renderer (pdfium) does not run on a JVM. This reads what
 * the viewer needs from a PDF file itself: the pages in page-tree order with their sizes and link
 * annotations, opening files encrypted by the standard security handler (RC4, AES-128, AES-256) with
 * their user or owner password. It draws nothing; PDFView draws a placeholder per page.
 */
package com.github.barteksc.pdfviewer;

import android.graphics.RectF;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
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
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PdfStructure {

    /** One page: its box in PDF user space, its rotation and its links (bounds in user space). */
    static final class Page {
        final RectF box;
        final int rotation;
        final List<PdfDocument.Link> links = new ArrayList<>();

        Page(RectF box, int rotation) {
            this.box = box;
            this.rotation = rotation;
        }

        /** Width as shown, in points (a quarter turn swaps the sides). */
        float width() {
            return rotation % 180 == 0 ? box.width() : box.height();
        }

        float height() {
            return rotation % 180 == 0 ? box.height() : box.width();
        }
    }

    final List<Page> pages = new ArrayList<>();

    private static final Pattern OBJECT_OR_TRAILER =
            Pattern.compile("(?<![0-9])(\\d{1,10})\\s+(\\d{1,5})\\s+obj\\b|\\btrailer\\s*(?=<<)");
    private static final float[] LETTER = {0, 0, 612, 792};

    private final byte[] data;
    private final Map<Integer, Object> objects = new HashMap<>();
    /** Where each object number was last defined, so a later update or object stream wins. */
    private final Map<Integer, Integer> definedAt = new HashMap<>();
    private final Map<Integer, Integer> generations = new HashMap<>();
    private final Map<Integer, byte[]> streams = new HashMap<>();
    private final Map<String, Object> trailer = new HashMap<>();
    private Security security;
    private int encryptObject = -1;

    private PdfStructure(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the document. Throws PdfPasswordException when it is encrypted and the password (null
     * meaning none) is neither its user nor its owner password, and IOException when it is no PDF or
     * has no page.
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
        pdf.expandObjectStreams();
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
                    int end = streamEnd(text, start, resolve(dict.get("Length")));
                    streams.put(num, Arrays.copyOfRange(data, start, end));
                    from = end;
                    if ("XRef".equals(nameOf(dict.get("Type")))) {
                        trailer.putAll(dict);
                    }
                }
                objects.put(num, value);
                definedAt.put(num, m.start());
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

    /** Objects of compressed object streams, which later files use for most of their dictionaries. */
    private void expandObjectStreams() {
        for (Map.Entry<Integer, byte[]> stream : new ArrayList<>(streams.entrySet())) {
            int container = stream.getKey();
            Map<String, Object> dict = asDict(objects.get(container));
            if (dict == null || !"ObjStm".equals(nameOf(dict.get("Type")))) {
                continue;
            }
            try {
                byte[] raw = stream.getValue();
                if (security != null) {
                    raw = security.decryptStream(raw, container, generations.get(container));
                }
                byte[] decoded = decode(raw, resolve(dict.get("Filter")));
                int count = ((Double) resolve(dict.get("N"))).intValue();
                int first = ((Double) resolve(dict.get("First"))).intValue();
                Lexer header = new Lexer(decoded, 0);
                for (int i = 0; i < count; i++) {
                    int num = ((Double) header.next()).intValue();
                    int offset = ((Double) header.next()).intValue();
                    Integer existing = definedAt.get(num);
                    if (existing == null || existing < definedAt.get(container)) {
                        objects.put(num, new Lexer(decoded, first + offset).next());
                        definedAt.put(num, definedAt.get(container));
                    }
                }
            } catch (RuntimeException | IOException unreadable) {
                // An object stream this reader cannot decode leaves its objects out.
            }
        }
    }

    private static byte[] decode(byte[] raw, Object filter) throws IOException {
        List<?> filters = filter instanceof List ? (List<?>) filter : filter == null ? List.of() : List.of(filter);
        for (Object f : filters) {
            String name = nameOf(f);
            if (!"FlateDecode".equals(name) && !"Fl".equals(name)) {
                throw new IOException("Unsupported filter " + name);
            }
            raw = inflate(raw);
        }
        return raw;
    }

    private static byte[] inflate(byte[] raw) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Strings of objects stored directly in the file are encrypted each with its object's key. */
    private void decryptStrings() {
        for (Map.Entry<Integer, Object> entry : objects.entrySet()) {
            int num = entry.getKey();
            Map<String, Object> dict = asDict(entry.getValue());
            if (num == encryptObject || dict != null && "XRef".equals(nameOf(dict.get("Type")))) {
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
            collectPages(catalog.get("Pages"), LETTER, 0, new HashSet<>(), pageIndexes, pageDicts);
        }
        if (pageDicts.isEmpty()) {
            // No usable page tree: take every page object, in object-number order.
            for (Map.Entry<Integer, Object> entry : new TreeMap<>(objects).entrySet()) {
                Map<String, Object> dict = asDict(entry.getValue());
                if (dict != null && "Page".equals(nameOf(dict.get("Type")))) {
                    pageIndexes.put(entry.getKey(), pageDicts.size());
                    pageDicts.add(dict);
                    pages.add(newPage(dict, LETTER, 0));
                }
            }
        }
        for (int i = 0; i < pageDicts.size(); i++) {
            List<?> annots = asList(resolve(pageDicts.get(i).get("Annots")));
            for (Object item : annots == null ? List.of() : annots) {
                PdfDocument.Link link = readLink(asDict(resolve(item)), catalog, pageIndexes);
                if (link != null) {
                    pages.get(i).links.add(link);
                }
            }
        }
    }

    private void collectPages(Object ref, float[] box, int rotation, Set<Object> seen,
            Map<Integer, Integer> pageIndexes, List<Map<String, Object>> pageDicts) {
        Map<String, Object> node = asDict(resolve(ref));
        if (node == null || !seen.add(ref instanceof Ref ? ((Ref) ref).num : node)) {
            return;
        }
        Page page = newPage(node, box, rotation);
        List<?> kids = asList(resolve(node.get("Kids")));
        String type = nameOf(node.get("Type"));
        if (kids != null && !"Page".equals(type)) {
            float[] inherited = {page.box.left, page.box.top, page.box.right, page.box.bottom};
            for (Object kid : kids) {
                collectPages(kid, inherited, page.rotation, seen, pageIndexes, pageDicts);
            }
        } else if (!"Pages".equals(type)) {
            if (ref instanceof Ref) {
                pageIndexes.put(((Ref) ref).num, pageDicts.size());
            }
            pageDicts.add(node);
            pages.add(page);
        }
    }

    /** A page (or page-tree node) with its own box and rotation, else the inherited ones. */
    private Page newPage(Map<String, Object> node, float[] box, int rotation) {
        float[] own = numbers(resolve(node.get("CropBox")));
        if (own == null) own = numbers(resolve(node.get("MediaBox")));
        if (own == null) own = box;
        Object rotate = resolve(node.get("Rotate"));
        int turn = rotate instanceof Double ? ((((Double) rotate).intValue() % 360) + 360) % 360 : rotation;
        return new Page(new RectF(Math.min(own[0], own[2]), Math.min(own[1], own[3]),
                Math.max(own[0], own[2]), Math.max(own[1], own[3])), turn);
    }

    private PdfDocument.Link readLink(Map<String, Object> annot, Map<String, Object> catalog,
            Map<Integer, Integer> pageIndexes) {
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
        Integer page = dest == null ? null : destinationPage(dest, catalog, pageIndexes, 0);
        RectF bounds = new RectF(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3]));
        return new PdfDocument.Link(bounds, page, uri);
    }

    /** The 0-based page of an explicit destination, a named one, or a destination dictionary. */
    private Integer destinationPage(Object dest, Map<String, Object> catalog, Map<Integer, Integer> pageIndexes, int depth) {
        dest = resolve(dest);
        if (depth > 4 || dest == null) {
            return null;
        }
        if (dest instanceof Map) {
            return destinationPage(((Map<?, ?>) dest).get("D"), catalog, pageIndexes, depth + 1);
        }
        if (dest instanceof List) {
            Object target = ((List<?>) dest).isEmpty() ? null : ((List<?>) dest).get(0);
            if (target instanceof Ref) {
                return pageIndexes.get(((Ref) target).num);
            }
            return target instanceof Double ? ((Double) target).intValue() : null;
        }
        String name = dest instanceof Name ? ((Name) dest).value : text(dest);
        if (name == null || catalog == null) {
            return null;
        }
        Map<String, Object> dests = asDict(resolve(catalog.get("Dests")));
        Object found = dests == null ? null : dests.get(name);
        if (found == null) {
            Map<String, Object> names = asDict(resolve(catalog.get("Names")));
            found = names == null ? null : lookUpNameTree(names.get("Dests"), name, 0);
        }
        return found == null ? null : destinationPage(found, catalog, pageIndexes, depth + 1);
    }

    private Object lookUpNameTree(Object ref, String key, int depth) {
        Map<String, Object> node = asDict(resolve(ref));
        if (node == null || depth > 32) {
            return null;
        }
        List<?> names = asList(resolve(node.get("Names")));
        for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
            if (key.equals(text(resolve(names.get(i))))) {
                return names.get(i + 1);
            }
        }
        List<?> kids = asList(resolve(node.get("Kids")));
        for (Object kid : kids == null ? List.of() : kids) {
            Object found = lookUpNameTree(kid, key, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    // ---- standard security handler (ISO 32000-1 7.6.3, ISO 32000-2 7.6.4) ----------------------

    static final class Security {
        private static final byte[] PADDING = {
                0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
                (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
                0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};
        private static final int NONE = 0, RC4 = 1, AES_128 = 2, AES_256 = 3;

        private final byte[] key;
        private final int stringMethod;
        private final int streamMethod;

        private Security(byte[] key, int stringMethod, int streamMethod) {
            this.key = key;
            this.stringMethod = stringMethod;
            this.streamMethod = streamMethod;
        }

        static Security open(Map<String, Object> encrypt, byte[] id, String password) throws IOException {
            if (encrypt == null || !"Standard".equals(nameOf(encrypt.get("Filter")))) {
                throw new IOException("Unsupported encryption");
            }
            int version = number(encrypt.get("V"), 0);
            int revision = number(encrypt.get("R"), 2);
            byte[] owner = (byte[]) encrypt.get("O");
            byte[] user = (byte[]) encrypt.get("U");
            String pw = password == null ? "" : password;
            byte[] fileKey;
            try {
                if (revision >= 5) {
                    fileKey = aes256Key(encrypt, revision, owner, user, pw);
                } else {
                    int length = version == 4 ? 16 : version >= 2 ? number(encrypt.get("Length"), 40) / 8 : 5;
                    boolean metadata = !Boolean.FALSE.equals(encrypt.get("EncryptMetadata"));
                    byte[] userPassword = pw.getBytes(StandardCharsets.ISO_8859_1);
                    fileKey = rc4Key(userPassword, owner, encrypt, id, revision, length, metadata);
                    if (!Arrays.equals(userHash(fileKey, id, revision), Arrays.copyOf(user, revision == 2 ? 32 : 16))) {
                        userPassword = userPasswordFromOwner(userPassword, owner, revision, length);
                        fileKey = rc4Key(userPassword, owner, encrypt, id, revision, length, metadata);
                        if (!Arrays.equals(userHash(fileKey, id, revision), Arrays.copyOf(user, revision == 2 ? 32 : 16))) {
                            fileKey = null;
                        }
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            if (fileKey == null) {
                throw new PdfPasswordException("Password required or incorrect password.");
            }
            int method = version < 4 ? RC4 : AES_256;
            return new Security(fileKey, version == 4 || version == 5 ? filterMethod(encrypt, "StrF") : method,
                    version == 4 || version == 5 ? filterMethod(encrypt, "StmF") : method);
        }

        private static int filterMethod(Map<String, Object> encrypt, String which) {
            String filter = nameOf(encrypt.get(which));
            Map<String, Object> filters = asDict(encrypt.get("CF"));
            Map<String, Object> cf = filter == null || filters == null ? null : asDict(filters.get(filter));
            String method = cf == null ? null : nameOf(cf.get("CFM"));
            if ("V2".equals(method)) return RC4;
            if ("AESV2".equals(method)) return AES_128;
            if ("AESV3".equals(method)) return AES_256;
            return NONE;
        }

        private static int number(Object value, int fallback) {
            return value instanceof Double ? ((Double) value).intValue() : fallback;
        }

        /** Algorithm 2: the file key from a (padded) user password. */
        private static byte[] rc4Key(byte[] password, byte[] owner, Map<String, Object> encrypt, byte[] id,
                int revision, int length, boolean metadata) throws GeneralSecurityException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pad(password));
            md5.update(owner, 0, 32);
            int p = (int) (long) (double) (Double) encrypt.get("P");
            md5.update(new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
            md5.update(id);
            if (revision >= 4 && !metadata) {
                md5.update(new byte[] {-1, -1, -1, -1});
            }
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
                x = rc4(xor(fileKey, i), x);
            }
            return x;
        }

        /** Algorithm 7: an owner password gives the user password hidden in O. */
        private static byte[] userPasswordFromOwner(byte[] password, byte[] owner, int revision, int length)
                throws GeneralSecurityException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(pad(password));
            for (int i = 0; revision >= 3 && i < 50; i++) {
                hash = md5.digest(hash);
            }
            byte[] key = Arrays.copyOf(hash, length);
            byte[] x = Arrays.copyOf(owner, 32);
            if (revision == 2) {
                return rc4(key, x);
            }
            for (int i = 19; i >= 0; i--) {
                x = rc4(xor(key, i), x);
            }
            return x;
        }

        /** Algorithms 2.A and 2.B: the AES-256 file key from the user or the owner password. */
        private static byte[] aes256Key(Map<String, Object> encrypt, int revision, byte[] owner, byte[] user,
                String password) throws GeneralSecurityException {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            pw = Arrays.copyOf(pw, Math.min(pw.length, 127));
            byte[] u48 = Arrays.copyOf(user, 48);
            byte[] none = new byte[0];
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec zero = new IvParameterSpec(new byte[16]);
            if (Arrays.equals(hash2b(pw, Arrays.copyOfRange(user, 32, 40), none, revision), Arrays.copyOf(user, 32))) {
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash2b(pw, Arrays.copyOfRange(user, 40, 48), none, revision), "AES"), zero);
                return aes.doFinal((byte[]) encrypt.get("UE"), 0, 32);
            }
            if (Arrays.equals(hash2b(pw, Arrays.copyOfRange(owner, 32, 40), u48, revision), Arrays.copyOf(owner, 32))) {
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash2b(pw, Arrays.copyOfRange(owner, 40, 48), u48, revision), "AES"), zero);
                return aes.doFinal((byte[]) encrypt.get("OE"), 0, 32);
            }
            return null;
        }

        private static byte[] hash2b(byte[] pw, byte[] salt, byte[] userData, int revision) throws GeneralSecurityException {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(concat(pw, salt, userData));
            if (revision == 5) {
                return k;
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] e = new byte[0];
            for (int round = 0; round < 64 || (e[e.length - 1] & 0xFF) > round - 32; round++) {
                byte[] once = concat(pw, k, userData);
                byte[] k1 = new byte[once.length * 64];
                for (int i = 0; i < 64; i++) {
                    System.arraycopy(once, 0, k1, i * once.length, once.length);
                }
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
                e = aes.doFinal(k1);
                int mod = new BigInteger(1, Arrays.copyOf(e, 16)).mod(BigInteger.valueOf(3)).intValue();
                k = MessageDigest.getInstance(mod == 0 ? "SHA-256" : mod == 1 ? "SHA-384" : "SHA-512").digest(e);
            }
            return Arrays.copyOf(k, 32);
        }

        byte[] decryptString(byte[] value, int num, int gen) {
            return decrypt(value, num, gen, stringMethod);
        }

        byte[] decryptStream(byte[] value, int num, int gen) {
            return decrypt(value, num, gen, streamMethod);
        }

        /** Algorithm 1 (and 1.A for AES-256): each object has its own key. */
        private byte[] decrypt(byte[] value, int num, int gen, int method) {
            try {
                if (method == NONE) {
                    return value;
                }
                byte[] objectKey = key;
                if (method != AES_256) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(key);
                    md5.update(new byte[] {(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)});
                    if (method == AES_128) {
                        md5.update(new byte[] {0x73, 0x41, 0x6C, 0x54});
                    }
                    objectKey = Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
                }
                if (method == RC4) {
                    return rc4(objectKey, value);
                }
                if (value.length < 32 || value.length % 16 != 0) {
                    return new byte[0];
                }
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(objectKey, "AES"), new IvParameterSpec(value, 0, 16));
                return aes.doFinal(value, 16, value.length - 16);
            } catch (GeneralSecurityException e) {
                return new byte[0];
            }
        }

        private static byte[] pad(byte[] password) {
            byte[] padded = Arrays.copyOf(password, 32);
            int n = Math.min(password.length, 32);
            System.arraycopy(PADDING, 0, padded, n, 32 - n);
            return padded;
        }

        private static byte[] xor(byte[] key, int value) {
            byte[] out = key.clone();
            for (int i = 0; i < out.length; i++) out[i] ^= (byte) value;
            return out;
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) out.write(part, 0, part.length);
            return out.toByteArray();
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
