package com.github.barteksc.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {
    /** Three pages, two of them under an inner page-tree node. */
    private static final String PAGES = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 3 /MediaBox [0 0 200 100] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R] /Count 2 >> endobj\n"
            + "5 0 obj << /Type /Page /Parent 4 0 R >> endobj\n"
            + "6 0 obj << /Type /Page /Parent 4 0 R >> endobj\n";

    /** The same pages encrypted with AES-256 (revision 6): user password "user", owner "owner". */
    private static final String ENCRYPTED = PAGES
            + "7 0 obj << /Filter /Standard /V 5 /R 6 /Length 256 /P -4 /CF << /StdCF << /CFM /AESV3 >> >>"
            + " /StmF /StdCF /StrF /StdCF"
            + " /O <6fb2cd07294c1cc1c9e2024c9363d7c1b2450268e50585eab950c1451706ecd2e1b09120d721f182f78eb2743436a711>"
            + " /OE <765df7b0bcb26dcbedf5752d2c511f7d7f6df4d1bcd4926238fa9953986914fa>"
            + " /U <93522da56823397dce3133ee24c09f74ec4dc61e3edb3c40b033e770115d06284e8d36c65bf4bfc84ff72897b7e22600>"
            + " /UE <83809069fadb42868f5cdd059c7d9914de467780fcb5e80702bace67aadbf67b> >> endobj\n"
            + "trailer << /Root 1 0 R /Encrypt 7 0 R >>\n%%EOF\n";

    private final List<String> events = new ArrayList<>();
    private final PDFView view = new PDFView(RuntimeEnvironment.getApplication(), null);

    private void load(String pdf, String password, int defaultPage) {
        view.fromBytes(pdf.getBytes(StandardCharsets.ISO_8859_1))
                .password(password)
                .defaultPage(defaultPage)
                .onLoad(pages -> events.add("loaded " + pages))
                .onPageChange((page, count) -> events.add("page " + page + "/" + count))
                .onError(t -> events.add("error " + t.getClass().getSimpleName()))
                .load();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsThePagesOfThePageTreeAndOpensTheDefaultPage() {
        load(PAGES + "trailer << /Root 1 0 R >>\n%%EOF\n", null, 1);
        assertEquals(List.of("loaded 3", "page 1/3"), events);
        assertEquals(3, view.getPageCount());
        assertEquals(1, view.getCurrentPage());

        view.jumpTo(7, true);
        assertEquals(2, view.getCurrentPage());
        assertEquals("page 2/3", events.get(2));
    }

    @Test
    public void anEncryptedPdfOpensWithItsUserOrOwnerPasswordOnly() {
        load(ENCRYPTED, "wrong", 0);
        load(ENCRYPTED, null, 0);
        assertEquals(List.of("error PdfPasswordException", "error PdfPasswordException"), events);
        assertEquals(0, view.getPageCount());

        events.clear();
        load(ENCRYPTED, "user", 0);
        load(ENCRYPTED, "owner", 2);
        assertEquals(List.of("loaded 3", "page 0/3", "loaded 3", "page 2/3"), events);
    }
}
