/*
 * Drives MainActivity's channel methods through Engine.call under Robolectric and checks their
 * effects. These include clipboard copies, chooser intents for sharing and opening files through
 * the FileProvider, PDF printing, certificate checks, XML signing of a fiscal document, the app
 * version and an unknown method. Each test builds a fresh activity and passes string arguments as
 * a map. It then reads the reply's value, code, message or notImplemented flag.
 */
package br.com.zenvatro.two_g_pdv_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import engine.Engine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import printing.PdfPrintAdapter;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Namespace expected on the Signature element that signing adds.
     */
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Minimal fiscal document whose infNFe element carries the Id that signatures reference.
     */
    private static final String NFE = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe3519\" versao=\"4.00\"><ide><cUF>35</cUF></ide></infNFe></NFe>";

    private MainActivity activity;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the engine gets a live
        // activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pairs up the varargs as key then value; an odd count throws ArrayIndexOutOfBoundsException
     * on the missing value.
     */
    private Engine.Reply call(String method, String... keysAndValues) throws IOException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Engine.call(activity, method, arguments);
    }

    private Intent chooser(String title) {
        // Takes the next started activity, which must be a chooser with the given title, and
        // returns the intent it wraps.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(title, started.getCharSequenceExtra(Intent.EXTRA_TITLE));
        return started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /**
     * Writes the content into the app's files dir, so the methods under test see a real path.
     */
    private File file(String name, String content) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads a test resource from the classpath root; a missing resource leaves the stream null and
     * the read fails with a NullPointerException.
     */
    private static byte[] resource(String name) throws IOException {
        try (InputStream stream = ChannelTest.class.getResourceAsStream("/" + name)) {
            return stream.readAllBytes();
        }
    }

    /**
     * validatePfx and signXml take the certificate file as Base64 text.
     */
    private static String pfx(String name) throws IOException {
        return Base64.getEncoder().encodeToString(resource(name));
    }

    /**
     * Loads the same test certificate the replies are compared with, read under the alias nfe.
     */
    private static X509Certificate certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(resource("valid.pfx")), "senha123".toCharArray());
        return (X509Certificate) store.getCertificate("nfe");
    }

    private static Document parse(String xml) throws Exception {
        // Namespace awareness is needed for getElementsByTagNameNS and getLocalName to match.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element child(Document document, String localName) {
        // The wildcard matches the local name in any namespace, and the first match in document
        // order is returned.
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }

    @Test
    public void copyTextPutsTheTrimmedTextOnTheClipboard() throws IOException {
        // The call returns no value, and the clipboard gets the text with its surrounding spaces
        // trimmed.
        assertNull(call("copyText", "text", "  Venda 12  ").value);
        assertEquals("Venda 12", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareTextSendsThePlainText() throws IOException {
        // Shared text is trimmed and sent as plain text through a chooser.
        call("shareText", "text", " Total: 10 ");
        Intent send = chooser("Compartilhar");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Total: 10", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // FileProvider keeps the first cache dir that it sees for the whole JVM, and Robolectric gives
    // each test its own: one test serves both jobs that go through it.
    @Test
    public void shareFileAndOpenFileHandOnACachedCopyThroughTheFileProvider() throws IOException {
        // A blank mime type falls back to application/octet-stream.
        call("shareFile", "path", file("backup.db", "dados").getPath(), "mimeType", "  ", "text", " Backup ");
        Intent send = chooser("Compartilhar arquivo");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        // The file is copied into the cache dir and exposed under the FileProvider's cache path
        // with the same name.
        assertEquals(Uri.parse("content://br.com.zenvatro.two_g_pdv_android.fileprovider/cache/backup.db"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Backup", send.getStringExtra(Intent.EXTRA_TEXT));
        // Masking isolates the read-permission flag, since other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("dados", new String(Files.readAllBytes(new File(activity.getCacheDir(), "backup.db").toPath()), StandardCharsets.UTF_8));

        // Blank text leaves EXTRA_TEXT out instead of sending an empty string.
        call("shareFile", "path", file("nota.json", "{}").getPath(), "mimeType", "application/json", "text", " ");
        send = chooser("Compartilhar arquivo");
        assertEquals("application/json", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));

        // openFile uses ACTION_VIEW with data and type set and the same read grant.
        call("openFile", "path", file("nota.pdf", "%PDF").getPath(), "mimeType", "application/pdf");
        Intent view = chooser("Abrir arquivo");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://br.com.zenvatro.two_g_pdv_android.fileprovider/cache/nota.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void missingFilesAreReported() throws IOException {
        for (String method : new String[] {"shareFile", "openFile", "printPdf", "renderPdfPages"}) {
            // Each file-based method reports the same code for a missing path; the method name is
            // the assertion message, so a failure shows which one broke.
            assertEquals(method, "ARQUIVO_NAO_ENCONTRADO", call(method, "path", "/nao/existe.pdf").code);
        }
    }

    @Test
    public void printPdfWritesTheFileAsOneNamedDocument() throws Exception {
        File pdf = file("cupom.pdf", "%PDF-1.4 cupom");
        // printPdf returns no error code even when the title is blank.
        assertNull(call("printPdf", "path", pdf.getPath(), "title", " ").code);

        Object[] outcome = new Object[1];
        PrintDocumentAdapter.LayoutResultCallback laidOut = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                outcome[0] = info;
            }

            @Override
            public void onLayoutCancelled() {
                outcome[0] = "cancelled";
            }
        };
        // The adapter is built directly to check its layout, which should give a document named by
        // the title and typed as a document.
        new PdfPrintAdapter(pdf, "Cupom 12").onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), laidOut, new Bundle());
        assertEquals("Cupom 12", ((PrintDocumentInfo) outcome[0]).getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, ((PrintDocumentInfo) outcome[0]).getContentType());
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // A signal that is already cancelled makes layout report cancellation instead of info.
        new PdfPrintAdapter(pdf, "Cupom 12").onLayout(null, new PrintAttributes.Builder().build(), cancelled, laidOut, new Bundle());
        assertEquals("cancelled", outcome[0]);

        File printed = new File(activity.getCacheDir(), "printed.pdf");
        PrintDocumentAdapter.WriteResultCallback written = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                outcome[0] = "finished";
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                outcome[0] = "failed";
            }
        };
        // The destination descriptor is created readable and writable, and try-with-resources
        // closes it before its bytes are compared.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            new PdfPrintAdapter(pdf, "Cupom 12").onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), written);
            assertEquals("finished", outcome[0]);
            // A source file that does not exist makes the write fail instead of finishing.
            new PdfPrintAdapter(new File(pdf.getPath() + ".apagado"), "Cupom 12").onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), written);
            assertEquals("failed", outcome[0]);
        }
        // After both writes the printed file still holds exactly the source PDF's bytes.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void validatePfxDescribesTheCertificate() throws Exception {
        // The reply is a map describing the certificate.
        Map<?, ?> info = (Map<?, ?>) call("validatePfx", "pfxBase64", pfx("valid.pfx"), "password", "senha123").value;
        X509Certificate certificate = certificate();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Dates are expected as yyyy-MM-dd HH:mm:ss in the America/Sao_Paulo zone.
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        assertEquals(Boolean.TRUE, info.get("ok"));
        assertEquals("CN=Loja Teste,O=Zenvatro,C=BR", info.get("subject"));
        assertEquals("CN=Loja Teste,O=Zenvatro,C=BR", info.get("issuer"));
        // The serial is expected as uppercase hexadecimal.
        assertEquals(certificate.getSerialNumber().toString(16).toUpperCase(Locale.US), info.get("serial"));
        assertEquals(format.format(certificate.getNotBefore()), info.get("valid_from"));
        assertEquals(format.format(certificate.getNotAfter()), info.get("valid_until"));
    }

    @Test
    public void validatePfxRejectsAWrongPasswordAndAnExpiredCertificate() throws IOException {
        Engine.Reply wrongPassword = call("validatePfx", "pfxBase64", pfx("valid.pfx"), "password", "errada");
        assertEquals("CERTIFICADO_INVALIDO", wrongPassword.code);
        // The message doubles as the assertion text so a failure shows it; it must mention the
        // password, and later the expiry.
        assertTrue(wrongPassword.message, wrongPassword.message.contains("password"));
        Engine.Reply expired = call("validatePfx", "pfxBase64", pfx("expired.pfx"), "password", "senha123");
        assertEquals("CERTIFICADO_INVALIDO", expired.code);
        assertTrue(expired.message, expired.message.contains("expired"));
    }

    @Test
    public void signXmlAddsAVerifiableSignatureAfterTheFiscalElement() throws Exception {
        // An empty element and a namespace declared on the root are signed in their canonical form.
        String nfeWithEmptyElement = NFE.replace("<NFe ", "<NFe xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ").replace("</ide>", "<cNF/></ide>");
        // Signs three cases: no reference id, an explicit one, and the variant with an empty
        // element; every one must reference #NFe3519.
        for (String[] xmlAndReference : new String[][] {{NFE, ""}, {NFE, "#NFe3519"}, {nfeWithEmptyElement, ""}}) {
            Document signed = parse((String) call("signXml", "xml", xmlAndReference[0], "pfxBase64", pfx("valid.pfx"), "password", "senha123", "referenceId", xmlAndReference[1]).value);
            // The Signature must be the very next sibling of infNFe.
            Element signature = (Element) child(signed, "infNFe").getNextSibling();
            assertEquals(DSIG, signature.getNamespaceURI());
            assertEquals("Signature", signature.getLocalName());
            // An empty reference id still yields a reference to the infNFe Id.
            assertEquals("#NFe3519", child(signed, "Reference").getAttribute("URI"));

            X509Certificate certificate = certificate();
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
            // Registers Id as an ID attribute so the validator can resolve the #NFe3519 reference.
            context.setIdAttributeNS(child(signed, "infNFe"), null, "Id");
            // The JDK's secure validation refuses SHA-1, which the fiscal signature uses.
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            // Validates with the certificate's public key, which checks both the reference digests
            // and the signature value.
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
            // The signature embeds the signer's certificate as Base64 of its encoded form.
            assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), child(signed, "X509Certificate").getTextContent());
        }
    }

    @Test
    public void signXmlReportsMissingXmlAndAMissingElement() throws IOException {
        // Blank XML fails with the signing error code and a message saying no XML was given.
        Engine.Reply empty = call("signXml", "xml", " ", "pfxBase64", pfx("valid.pfx"), "password", "senha123");
        assertEquals("ASSINATURA_FISCAL_FALHOU", empty.code);
        assertEquals("XML nao informado para assinatura.", empty.message);
        // A reference id that matches no element fails with its own message.
        Engine.Reply missing = call("signXml", "xml", NFE, "pfxBase64", pfx("valid.pfx"), "password", "senha123", "referenceId", "#NFe0000");
        assertEquals("Nao foi possivel localizar a tag fiscal para assinatura.", missing.message);
    }

    @Test
    public void appVersionJoinsTheManifestsNameAndCode() throws IOException {
        // The version is the manifest's version name and version code joined by a plus sign.
        assertEquals("1.2.0+42", call("appVersion").value);
    }

    @Test
    public void renderPdfPagesRejectsWhatItCannotOpen() throws IOException {
        // Robolectric's PdfRenderer fails with an Error on any readable file: a folder fails earlier.
        assertEquals("PDF_NAO_ABRIU", call("renderPdfPages", "path", activity.getFilesDir().getPath()).code);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws IOException {
        // A method with no handler sets notImplemented on the reply.
        assertTrue(call("cancelSale").notImplemented);
    }
}
