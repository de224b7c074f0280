/*
 * Checks the services the system binds for the account authenticator and sync adapter actions.
 * Each one is resolved in the app's own package. Its meta-data XML must reference the expected
 * resources for the label or authority and the account type. Its binder must then report the
 * system interface it serves. The FTUE authority string is also checked against the constant the
 * code uses.
 */
package com.amazon.sync.framework.account;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import com.amazon.sync.AppTest;
import com.amazon.sync.framework.ftue.FtueSyncService;
import com.amazon.sync.service.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

public class BoundServicesTest extends AppTest {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** Binds the service that the system finds for the action, checking the type its meta-data names. */
    private String bind(String action, String attribute, int expectedResource) throws Exception {
        final Intent intent = new Intent(action).setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA);
        // Reads the XML resource kept in the service's meta-data under the action name.
        final XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), action);
        // Skips the document start and any whitespace until the root element, whose attributes are
        // checked below.
        while (xml.next() != XmlPullParser.START_TAG) {
            // skip to the root tag
        }
        // The attribute must be a resource reference; a literal value or a missing attribute gives
        // the default 0 and fails.
        assertEquals(expectedResource, xml.getAttributeResourceValue(ANDROID, attribute, 0));
        assertEquals(R.string.account_type, xml.getAttributeResourceValue(ANDROID, "accountType", 0));
        final Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // The interface descriptor of the returned binder shows which system interface the service
        // serves.
        return Robolectric.setupService(service).onBind(intent).getInterfaceDescriptor();
    }

    @Test
    public void authenticatorAndFtueSyncAdapterAreBoundForTheAccountTypeAndFtueAuthority() throws Exception {
        assertEquals("android.accounts.IAccountAuthenticator",
                bind("android.accounts.AccountAuthenticator", "label", R.string.app_name));
        assertEquals("android.content.ISyncAdapter",
                bind("android.content.SyncAdapter", "contentAuthority", R.string.ftue_authority));
        // Keeps the authority in the adapter XML equal to the constant that FtueSyncService's code
        // uses.
        assertEquals(FtueSyncService.CONTENT_AUTHORITY, app.getString(R.string.ftue_authority));
    }
}
