/*
 * Decides whether a calling package, identified by name and uid, may use the bridge. Construction
 * reads an XML resource of signing certificates into a map from whitespace-stripped Base64
 * signature to entries. isPackageAllowed then fetches the package's signatures from the package
 * manager, encodes each the same way, and allows the caller when any signature maps to an entry
 * for the same package name. The system uid and this process's own uid are allowed without any
 * lookup. A rejection writes each signature into Crashlytics custom keys and reports an exception
 * through AppLog.
 */
package app.playback;

import com.google.common.base.Splitter;

import app.bridge.AppLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivavan.mobile.android.nautilus.R;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Process;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * OBJECT: Verifies an application's digital signature before granting access to the secure bridge
 *
 */
public class SignatureVerifier
{
    /**
     * Holds one signing_certificate element from the resource. When deciding access, only
     * packageName is consulted.
     */
    private static final class CertificateEntry
    {
        final String name;
        final String packageName;
        final boolean release;
        final String signature;

        public CertificateEntry( String certificateName, String packageName, boolean release, String sig )
        {
            this.name = certificateName;
            this.packageName = packageName;
            this.release = release;
            this.signature = sig;
        }
    }

    /**
     * Maps each signature string to an ArrayList of CertificateEntry. Several entries may share
     * one signature, one for each package it may sign.
     */
    private final Map signingCertificates;

    public SignatureVerifier( Context context )
    {
        // The resource is parsed once, here, and the map is reused for every later check.
        XmlResourceParser xml = context.getResources().getXml( R.xml.signing_certificates );
        this.signingCertificates = parseCertificates( xml );
    }

    private PackageInfo getPackageInfo( Context context, String packageName )
    {
        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();
        try
        {
            // GET_SIGNING_CERTIFICATES exists from API 28 on. The flag chosen here must match the
            // field that getSignatures reads for the same API level.
            if ( Build.VERSION.SDK_INT < 28 ) {
                packageInfo = pm.getPackageInfo( packageName, PackageManager.GET_SIGNATURES );
            }
            else {
                packageInfo = pm.getPackageInfo( packageName, PackageManager.GET_SIGNING_CERTIFICATES );
            }
        }
        catch ( Throwable t )
        {
            // On failure, such as an unknown package, this returns null, and isPackageAllowed
            // checks for that.
            AppLog.reportException( packageName, t );
        }
        return packageInfo;
    }

    private List getSignatures( PackageInfo packageInfo )
    {
        List signatures = new ArrayList();
        try
        {
            Signature[] sigs;
            if ( Build.VERSION.SDK_INT < 28 ) {
                sigs = packageInfo.signatures;
            }
            else {
                // With several signers, the current APK signers are used. With a single signer,
                // the rotation history is used, so any past certificate of a rotated key can
                // match.
                if ( packageInfo.signingInfo.hasMultipleSigners() ) {
                    sigs = packageInfo.signingInfo.getApkContentsSigners();
                }
                else {
                    sigs = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            }

            for ( Signature sig : sigs ) {
                // NO_WRAP produces one Base64 line with no newlines, which matches the resource
                // text after parseCertificates strips its whitespace.
                signatures.add( Base64.encodeToString( sig.toByteArray(), Base64.NO_WRAP ) );
            }
        }
        catch ( Throwable t ) {
            // If a failure happens partway through, the signatures added so far stay in the
            // returned list.
            AppLog.reportException( packageInfo.packageName, t );
        }
        return signatures;
    }

    /**
     * Parse the signing certificates and build mappings from the signing certificate - the key in the map - to an array list of
     * CertificateEntry items.
     */
    private Map parseCertificates( XmlResourceParser xml )
    {
        HashMap hm = new HashMap();
        try
        {
            int eventType = xml.next();
            while ( eventType != XmlPullParser.END_DOCUMENT )
            {
                if ( eventType == XmlPullParser.START_TAG && xml.getName().equals( "signing_certificate" ) )
                {
                    String name = xml.getAttributeValue( null, "name" );
                    String packageName = xml.getAttributeValue( null, "package" );
                    boolean release = xml.getAttributeBooleanValue( null, "release", false );
                    // nextText reads the element's text and leaves the parser on its end tag.
                    // Stripping all whitespace lets line-wrapped Base64 in the XML equal the
                    // encoded signature.
                    String sig = xml.nextText().replaceAll( "\\s|\\n", "" );
                    CertificateEntry entry = new CertificateEntry( name, packageName, release, sig );
                    // Entries with the same signature are grouped. For example, two elements with
                    // identical text for packages a and b give one key that maps to a list of two
                    // entries.
                    ArrayList list = (ArrayList) hm.get( sig );
                    if ( list == null )
                    {
                        list = new ArrayList();
                        hm.put( sig, list );
                    }

                    list.add( entry );
                }
                eventType = xml.next();
            }
        }
        catch ( XmlPullParserException e )
        {
            // A parse error stops parsing, and certificates read before it stay in the map.
            AppLog.reportException( "", e );
        }
        catch ( IOException e )
        {
            AppLog.reportException( "", e );
        }

        return hm;
    }

    private void logSignature( int i, String sig )
    {
        try {
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            // Splitting keeps each value within the 1024-character Crashlytics limit. For example,
            // a 2500-character signature at index 0 gives keys "0-0", "0-1" and "0-2" holding
            // 1024, 1024 and 452 characters.
            List<String> sigs = Splitter.fixedLength( 1024 ).splitToList( sig );
            for ( int j = 0 ; j < sigs.size() ; ++j ) {
                crash.setCustomKey( String.format( Locale.US, "%d-%d", i, j ), sigs.get( j ) );
            }
        }
        catch ( Throwable t ) {
            AppLog.reportException( "", t );
        }
    }

    public boolean isPackageAllowed( Context context, String packageName, int uid )
    {
        // The system uid is allowed without checking the package name or signatures.
        if ( Process.SYSTEM_UID == uid ) {
            return true;
        }

        boolean allow = false;
        try
        {
            // Calls from this app's own uid are allowed.
            if ( Process.myUid() == uid )
            {
                allow = true;
            }
            else
            {
                PackageInfo packageInfo = getPackageInfo( context, packageName );
                if ( packageInfo == null )
                {

                    Throwable t = new Exception( "Error retrieving PackageInfo" );
                    AppLog.reportException( String.format( "package: %s", packageName ), t );

                }
                else
                {
                    List signatures = getSignatures( packageInfo );
                    // The loop stops as soon as allow is set, and signatures not found in the map
                    // are skipped.
                    for ( Iterator it = signatures.iterator(); !allow && it.hasNext(); )
                    {
                        String sig = (String) it.next();
                        ArrayList entries = (ArrayList) signingCertificates.get( sig );
                        if ( entries == null )
                        {
                            continue;
                        }

                        for ( Iterator e = entries.iterator(); e.hasNext(); )
                        {
                            CertificateEntry entry = (CertificateEntry) e.next();
                            // A known signature alone is not enough, because the entry must name
                            // the same package. A listed certificate on a different package is
                            // therefore rejected.
                            if ( packageName.equals( entry.packageName ) )
                            {
                                allow = true;
                                break;
                            }
                        }
                    }

                    if ( !allow ) {
                        for ( int i = 0 ; i < signatures.size() ; ++i ) {
                            logSignature( i, (String) signatures.get( i ) );
                        }
                        Throwable t = new Exception ( "Package not allowed" );
                        AppLog.reportException ( String.format ( "package: %s, signature count: %s", packageName, signatures.size () ), t );
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            // Any unexpected exception is reported and the current value of allow is returned,
            // which is false unless a match was already found.
            AppLog.reportException( packageName, t );
        }

        return allow;
    }
}
