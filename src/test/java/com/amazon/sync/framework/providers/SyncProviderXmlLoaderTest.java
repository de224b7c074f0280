/*
 * Checks SyncProviderXmlLoader against XML resources declared by a provider service of the app's
 * own package, installed with the platform key. The tests cover string resources resolved to their
 * values, values given as inner tags, entries that lack a required attribute and a bad tag. They
 * also check that a package signed with another key yields nothing.
 */
package com.amazon.sync.framework.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.service.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncProviderXmlLoaderTest extends AppTest {

    private static final String SERVICE = "com.amazon.sync.test.ProviderService";

    /** The configurations that the app's own package declares in the XML resource. */
    private List<SyncProviderXmlConfiguration> load(int xml) {
        Host.installPackage(app.getPackageName(), Host.PLATFORM_KEY);
        Host.addProviderService(app.getPackageName(), SERVICE, xml);
        final List<SyncProviderXmlConfiguration> configs = SyncProviderXmlLoader.readConfiguration(app, app.getPackageName());
        // Without this, the service stays declared, and a later readConfiguration or all call in
        // the same test would still find it.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(new ComponentName(app, SERVICE));
        return configs;
    }

    @Test
    public void stringResourcesAndInnerTagsAreRead() {
        assertEquals("com.amazon.sync.test.ResolvedProvider",
                load(R.xml.test_syncproviders_string_resource).get(0).getSyncProviderClass());

        final SyncProviderXmlConfiguration inner = load(R.xml.test_syncproviders_inner_tags).get(0);
        assertEquals("com.amazon.sync.test.inner", inner.getContentAuthority());
        assertEquals("com.amazon.sync.test.Inner", inner.getSyncProviderClass());
        assertEquals(Set.of("com.amazon.sync.test.AAA", "com.amazon.sync.test.BBB"), inner.getIntentFilter());
        // The name and value given in the resource arrive in the attributes map.
        assertEquals("myextra", inner.getAttributes().get("name"));
        assertEquals("mydata", inner.getAttributes().get("value"));
        assertEquals(0, inner.getPollingPeriod());
        assertEquals(app.getPackageName(), inner.getPackageName());
    }

    @Test
    public void providersMissingAttributesAreSkippedAndABadTagEndsTheList() {
        // A service that declares the action without its meta-data resource has nothing to read.
        Host.installPackage(app.getPackageName(), Host.PLATFORM_KEY);
        // load does not remove this service, so it stays declared for every load below, and none
        // of them may fail because of it.
        Host.addProviderService(app.getPackageName(), "com.amazon.sync.test.NoConfigurationService", 0);
        final List<SyncProviderXmlConfiguration> noAuthority = load(R.xml.test_syncproviders_missing_content_authority);
        // Only the entry that has a content authority is skipped; the valid one is still returned.
        assertEquals(1, noAuthority.size());
        assertEquals("com.amazon.sync.test.Valid", noAuthority.get(0).getSyncProviderClass());
        assertTrue(load(R.xml.test_syncproviders_missing_syncprovider).isEmpty());

        // Only the entry First is returned from the resource with the bad tag.
        final List<SyncProviderXmlConfiguration> badTag = load(R.xml.test_syncproviders_bad_tag);
        assertEquals(1, badTag.size());
        assertEquals("com.amazon.sync.test.First", badTag.get(0).getSyncProviderClass());
    }

    @Test
    public void onlyTrustedPackagesAreLoaded() {
        final Map<String, String> attributes = load(R.xml.test_syncproviders_override).get(0).getAttributes();
        assertEquals("true", attributes.get(SyncProviderXmlConfiguration.TEST_OVERRIDE));

        // A package signed with a key other than Host.PLATFORM_KEY declares the same resource that
        // was read above.
        Host.installPackage("com.example.untrusted", "0e0e0e0e");
        Host.addProviderService("com.example.untrusted", SERVICE, R.xml.test_syncproviders_override);
        assertTrue(SyncProviderXmlLoader.readConfiguration(app, "com.example.untrusted").isEmpty());
        // load removed the app's own service, so the untrusted one is the only service that all
        // could find.
        assertTrue(SyncProviderXmlLoader.all(app).isEmpty());
    }
}
