/*
 * Checks which package and uid pairs SignatureVerifier allows. Packages are installed in
 * Robolectric's shadow package manager with current and, optionally, past signers. The system uid
 * and the app's own uid pass. Another package is judged against a signing_certificates XML list
 * that the test supplies through a wrapped Context, whose Resources return a parser over a string.
 */
package app.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.os.Process;
import android.util.Xml;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignatureVerifierTest {
    static final Signature CERT = new Signature(new byte[] {1, 2, 3}), OLD = new Signature(new byte[] {4, 5, 6});
    /**
     * One above this process's uid, so never its own.
     */
    static final int OTHER_UID = Process.myUid() + 1;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void install(String pkg, Signature[] signers, Signature[] history) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        // Past certificates are set only when a history is given.
        if (history != null) shadowOf(info.signingInfo).setPastSigningCertificates(history);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A context whose signing_certificates resource is the given XML. */
    static Context withCertificates(String xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        // getAttributeBooleanValue(namespace, name, default) is answered by parsing the named
        // attribute. An absent release attribute therefore reads as false, and the default is
        // ignored. Every other call goes to the XmlPullParser method with the same name and
        // parameter types.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (o, m, a) -> m.getName().equals("getAttributeBooleanValue")
                        ? Boolean.parseBoolean(p.getAttributeValue(null, (String) a[1]))
                        : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, a));
        Resources r = app().getResources();
        // These Resources return the same parser for any XML id.
        Resources own = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public XmlResourceParser getXml(int id) { return parser; }
        };
        return new ContextWrapper(app()) {
            @Override public Resources getResources() { return own; }
        };
    }

    @Test
    public void systemAndOwnUidAllowedOtherPackageRefused() {
        install("com.other.app", new Signature[] {CERT}, null);
        SignatureVerifier v = new SignatureVerifier(app());
        assertTrue(v.isPackageAllowed(app(), "android", Process.SYSTEM_UID));
        assertTrue(v.isPackageAllowed(app(), app().getPackageName(), Process.myUid()));
        // Only the system and own-uid cases pass here; com.other.app under a different uid is
        // refused.
        assertFalse(v.isPackageAllowed(app(), "com.other.app", OTHER_UID));
    }

    @Test
    public void signatureMustMatchWithItsPackage() throws Exception {
        // The certificate text for com.ok contains a line break and indentation, and com.old and
        // com.pair share a second certificate text.
        Context ctx = withCertificates("<certs><signing_certificate name=\"c\" package=\"com.ok\" release=\"true\">AQ\n  ID</signing_certificate>"
                + "<signing_certificate package=\"com.old\">BAUG</signing_certificate><signing_certificate package=\"com.pair\">BAUG</signing_certificate></certs>");
        SignatureVerifier v = new SignatureVerifier(ctx);
        install("com.ok", new Signature[] {CERT}, null);
        // com.thief has com.ok's signer but is not listed, so a certificate admits only the
        // package it is listed with.
        install("com.thief", new Signature[] {CERT}, null);
        install("com.pair", new Signature[] {OLD, CERT}, null);
        install("com.old", new Signature[] {CERT}, new Signature[] {OLD, CERT});
        assertTrue(v.isPackageAllowed(ctx, "com.ok", OTHER_UID));
        assertFalse(v.isPackageAllowed(ctx, "com.thief", OTHER_UID));
        // com.pair passes with two current signers and com.old with a signing history. A package
        // that is not installed is refused.
        assertTrue(v.isPackageAllowed(ctx, "com.pair", OTHER_UID));
        assertTrue(v.isPackageAllowed(ctx, "com.old", OTHER_UID));
        assertFalse(v.isPackageAllowed(ctx, "com.missing", OTHER_UID));
    }
}
