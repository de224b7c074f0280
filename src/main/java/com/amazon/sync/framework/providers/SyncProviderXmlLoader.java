package com.amazon.sync.framework.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.framework.R;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads configurations from <code>sync-providers</code> XML tags within <code>SyncProvider</code>
 * metadata sections. The below configuration is expected to be found within the AndroidManifest.xml
 * configuration file.
 * <pre>
 *     {@code
 *
 * <service android:name=".YourService">
 *     <!-- Hook into the SyncService framework -->
 *     <intent-filter>
 *         <action android:name="com.amazon.sync.SyncProvider" />
 *     </intent-filter>
 *
 *     <meta-data android:name="com.amazon.sync.SyncProvider"
 *         android:resource="@xml/sync_provider_configuration" />
 * </service>
 *
 *     }
 * </pre>
 * <p></p>
 * From there, the <code>meta-data</code> tag links to an Android XML resource file with the
 * configurations in a format that looks like:
 * <pre>
 *     {@code
 *
 * <sync-providers>
 *     <sync-provider>
 *         <!-- Metadata elements can be nested within sync-provider elements, or can be external meta-data elements -->
 *
 *         <!-- various actions that we should respond to -->
 *         <intent-filter>
 *             <action android:name="android.intent.action.SOMETHING_YOU_CARE_ABOUT" />
 *             <action android:name="android.intent.action.SOMETHING_YOU_CARE_ABOUT_2" />
 *         </intent-filter>
 *
 *         <!-- additional meta data -->
 *         <meta-data android:name="android.intent.action.SOMETHING_YOU_CARE_ABOUT"
 *                 android:value="mydata" />
 *
 *         <meta-data android:name="android.intent.action.SOMETHING_YOU_CARE_ABOUT_2"
 *                 android:value="mydata2" />
 *
 *         <meta-data android:name="myextra" android:value="myotherstuff" />
 *     </sync-provider>
 * </sync-providers>
 *
 *     }
 * </pre>
 */
public final class SyncProviderXmlLoader {

    /**
     * Used both as the intent action a service must declare and as the meta-data name that points
     * at its XML resource.
     */
    private static final String SYNC_PROVIDER_META_DATA_NAME = "com.amazon.sync.SyncProvider";

    private static final String SYNC_PROVIDERS_TAG = "sync-providers";
    private static final String SYNC_PROVIDER_TAG = "sync-provider";
    private static final String METADATA_TAG = "meta-data";
    private static final String INTENT_FILTER_TAG = "intent-filter";
    private static final String INTENT_FILTER_TAG_ATTR = "name";
    private static final String POLLING_TIME_TAG = "polling-time";
    private static final String POLLING_TIME_ATTR_TAG = "time";
    private static final String ACTION_TAG = "action";

    private static final String NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";

    private static final String RESOURCE_TYPE = "string";
    private static final String STRING_KEY = "@" + RESOURCE_TYPE + "/";

    /**
     * Returns all of the SyncProviders.
     *
     * @param context
     *
     * @return unmodifiable list of SyncProviders
     */
    public static List<SyncProviderXmlConfiguration> all(final Context context) {
        // A null package name queries every package, still subject to the isolated-service
        // restriction in loadServicesWithSyncProviders.
        return readConfiguration(context, null);
    }

    /**
     * Retrieve the SyncProvider configuration from the SyncProviders in the given package name only.
     * If the given package name is null, the SyncProvider configuration is loaded from all available
     * packages.
     *
     * @param context context
     * @param packageName package to scan for configuration (pass null to scan all packages)
     *
     * @return unmodifiable list of SyncProviders
     */
    public static List<SyncProviderXmlConfiguration> readConfiguration(final Context context, final String packageName) {
        // Started before the try so the finally block records the duration on every exit,
        // including the early empty return and any exception.
        final CsfMetric findSyncProvidersMetric = new CsfMetric(CsfMetric.FIND_SYNC_PROVIDERS);
        findSyncProvidersMetric.startTimer();
        try {
            //find all services which declare a SyncProvider
            final List<ResolveInfo> servicesWithConfig = loadServicesWithSyncProviders(context, packageName);

            //check each service's signature, and remove untrusted services
            removeUntrustedPackages(context, servicesWithConfig);

            // Checked after filtering, so a query whose services are all untrusted also ends here
            // with an immutable empty list.
            if (servicesWithConfig == null || servicesWithConfig.isEmpty()) {
                return Collections.emptyList();
            }

            Logger.i("Discovered %d packages with SyncProviders: %s",
                    servicesWithConfig.size(), servicesWithConfig);

            final List<SyncProviderXmlConfiguration> allConfigurations = new LinkedList<>();

            //now parse all of the XML configurations
            for (final ResolveInfo resolveInfo : servicesWithConfig) {
                final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                // Parse errors are absorbed per service, so one broken XML file yields nothing for
                // that service without stopping the others.
                final List<SyncProviderXmlConfiguration> configuration = SyncProviderXmlLoader.loadConfigurationsFromXml(context, serviceInfo);
                allConfigurations.addAll(configuration);
            }

            Logger.i("Found %d SyncProvider configurations", allConfigurations.size());
            // Wrapped so callers cannot change the list. The empty result above is immutable as
            // well.
            return Collections.unmodifiableList(allConfigurations);
        } finally {
            findSyncProvidersMetric.stopTimer();
            try {
                // Only a validation failure is caught here, so it cannot replace the returned list
                // or an exception already in flight.
                CsfMetricsManagerProvider.getMetricsManager(context.getApplicationContext()).record(findSyncProvidersMetric);
            } catch (MetricsValidationException e) {
                Logger.e("Exception when reporting metric: " + findSyncProvidersMetric.getMetricName());
            }
        }
    }

    /**
     * Remove any package from the given list that is neither a system package nor signed with the
     * same key as THIS package.
     *
     * @param context
     * @param servicesWithConfig list to remove untrusted packages from
     */
    private static void removeUntrustedPackages(Context context, List<ResolveInfo> servicesWithConfig) {

        if (servicesWithConfig != null && !servicesWithConfig.isEmpty()) {
            final String ourPackageName = context.getPackageName();

            //loop through, removing services if we don't trust them
            PackageManager packageManager = context.getPackageManager();
            // Removal goes through the iterator because removing from the list during a for-each
            // would throw ConcurrentModificationException. The list passed in is changed in place.
            for (Iterator<ResolveInfo> iterator = servicesWithConfig.iterator(); iterator.hasNext(); ) {
                ResolveInfo resolveInfo = iterator.next();
                if (!isSignatureOrSystem(packageManager, ourPackageName, resolveInfo.serviceInfo)) {
                    //we don't have matching signatures; warn and then remove this service!
                    Logger.w("Package %s is not trusted!", resolveInfo.serviceInfo.packageName);
                    iterator.remove();
                }
            }
        }
    }

    private static boolean isSignatureOrSystem(PackageManager packageManager, String ourPackageName, ServiceInfo serviceInfo) {
        // A service is kept when its application carries the system flag, or when the package
        // manager reports that its signature matches this package's.
        return (serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                || (packageManager.checkSignatures(ourPackageName, serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH);
    }

    private static List<ResolveInfo> loadServicesWithSyncProviders(final Context context, final String packageName) {
        //find all services which declare a SyncProvider
        final Intent queryIntent = new Intent(SYNC_PROVIDER_META_DATA_NAME);
        if (packageName != null) {
            queryIntent.setPackage(packageName);
        }
        // Applied after the requested package, so it overrides it. With this setting on,
        // readConfiguration(context, "other.pkg") still queries only this package.
        if (context.getResources().getBoolean(R.bool.is_isolated_service)) {
            queryIntent.setPackage(context.getPackageName());
        }

        // GET_META_DATA fills ServiceInfo.metaData, which loadXmlMetaData later reads to find the
        // XML resource.
        return context.getPackageManager().queryIntentServices(queryIntent, PackageManager.GET_META_DATA);
    }

    private static List<SyncProviderXmlConfiguration> loadConfigurationsFromXml(final Context context, final ServiceInfo serviceInfo) {
        // Stays empty when parsing throws, so the caller always receives a list.
        List<SyncProviderXmlConfiguration> configurations = Collections.emptyList();

        final XmlResourceParser xmlResourceParser = serviceInfo.loadXmlMetaData(context.getPackageManager(), SYNC_PROVIDER_META_DATA_NAME);
        // Null when the service has no meta-data resource; it then declares no configuration.
        if (xmlResourceParser == null) {
            return configurations;
        }

        try {
            configurations = parseSyncProviderConfigurations(xmlResourceParser, context, serviceInfo);
        } catch (XmlPullParserException | IOException | PackageManager.NameNotFoundException e) {
            // Configurations already parsed from the same file are dropped too, because the
            // exception discards the partial list built by parseSyncProviderConfigurations.
            Logger.e(e, "Error Parsing XML: %s", e.getClass().getName());
        } finally {
            // Closing in finally releases the parser whether parsing succeeded or not.
            xmlResourceParser.close();
        }

        return configurations;
    }

    private static List<SyncProviderXmlConfiguration> parseSyncProviderConfigurations(final XmlResourceParser xmlResourceParser, final Context context, final ServiceInfo serviceInfo)
            throws XmlPullParserException, IOException, PackageManager.NameNotFoundException {
        //get the resources management interface
        final Resources resources = context.getPackageManager().getResourcesForApplication(serviceInfo.applicationInfo);

        final List<SyncProviderXmlConfiguration> configurations = new LinkedList<>();

        //seek to find the sync-providers tag; if we don't find it, we don't care
        if (skipToTag(xmlResourceParser, SYNC_PROVIDERS_TAG)) {

            // Each pass starts just after a closing sync-provider tag. The loop ends at end of
            // document or at the first sibling start tag that is not sync-provider, so providers
            // after such a sibling are not read.
            while (skipToTag(xmlResourceParser, SYNC_PROVIDER_TAG)) {
                final SyncProviderXmlConfiguration configuration = parseSyncProviderConfiguration(xmlResourceParser, context, serviceInfo, resources);

                // Null means the builder rejected this provider for missing attributes. It is
                // skipped and the remaining providers are still read.
                if (configuration != null) {
                    configurations.add(configuration);
                }
            }
        }

        return configurations;
    }

    private static SyncProviderXmlConfiguration parseSyncProviderConfiguration(final XmlResourceParser xmlResourceParser, final Context context, final ServiceInfo serviceInfo, final Resources resources)
            throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {

        // Every configuration is tied to the declaring package and its APK path.
        final SyncProviderXmlConfiguration.Builder builder = new SyncProviderXmlConfiguration.Builder(serviceInfo.packageName, serviceInfo.applicationInfo.sourceDir);

        // Attributes written on the sync-provider element itself are added before those from its
        // child tags.
        SyncProviderXmlLoader.addTagAttributes(xmlResourceParser, builder, resources, serviceInfo.packageName);
        // Reads up to the matching closing tag. The test-override flag is known only after this
        // call, whether it is set on the element or in a meta-data child.
        parseSyncProviderSubTags(xmlResourceParser, builder, resources, serviceInfo);

        // If the configuration specifies test-override = true, then check validity of this configuration
        if (builder.isTestOverride()) {
            // If the provider package is not trusted, disregard the test override
            if (!isSignatureOrSystem(context.getPackageManager(), context.getPackageName(), serviceInfo)) {
                // The configuration is still built; only the override is cleared.
                Logger.w("Detected untrusted configuration that with test-override = true. Fixing");
                builder.setTestOverride(false);
            }

        }

        //attempt to build the SyncProvider configuration; catch any exceptions and move on
        SyncProviderXmlConfiguration providerConfiguration;
        try {
            // Only MissingAttributesException is turned into null here. Any other exception from
            // build propagates.
            providerConfiguration = builder.build();
        } catch (SyncProviderXmlConfiguration.Builder.MissingAttributesException e) {
            Logger.w("Provider %s failed to parse due to: %s", serviceInfo.packageName, e);
            providerConfiguration = null;
        }

        return providerConfiguration;
    }

    private static void parseSyncProviderSubTags(final XmlResourceParser xmlResourceParser, final SyncProviderXmlConfiguration.Builder builder, final Resources resources, final ServiceInfo serviceInfo)
            throws XmlPullParserException, IOException {

        // Consumes events up to and including the closing sync-provider tag. Start tags at any
        // depth are dispatched, except children of intent-filter, which that handler consumes
        // itself.
        do {
            final int eventType = xmlResourceParser.next();
            if (eventType == XmlPullParser.END_TAG && SYNC_PROVIDER_TAG.equals(xmlResourceParser.getName())) {
                break;
            }

            if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                //extract the important bits; name and value
                SyncProviderXmlLoader.parseSyncProviderSubTag(xmlResourceParser.getName(),
                        xmlResourceParser,
                        builder,
                        resources,
                        serviceInfo.packageName
                );
            }
        } while (true);
    }

    private static void parseSyncProviderSubTag(final String tag, final XmlResourceParser xmlResourceParser, final SyncProviderXmlConfiguration.Builder builder, final Resources resources, final String packageName)
            throws XmlPullParserException, IOException {
        switch (tag) {
            case INTENT_FILTER_TAG:
                //<intent-filter>
                //    <action android:name="startSync" />
                //    <action android:name="installComplete" />
                //</intent-filter>

                //recurse!
                parseSyncProviderSubTagIntentFilter(xmlResourceParser, builder, resources, packageName);
                break;
            case METADATA_TAG:
                //<meta-data android:name="test123" android:value="someString" />

                //add all attributes to this sync provider
                SyncProviderXmlLoader.addTagAttributes(xmlResourceParser, builder, resources, packageName);
                break;

            case POLLING_TIME_TAG:
                //<polling-time time="@string/polling_time" />

                final String pollingTimeString = SyncProviderXmlLoader.resolveString(xmlResourceParser.getAttributeValue(null, POLLING_TIME_ATTR_TAG), resources, packageName);
                try {
                    // The value is whole seconds, e.g. "3600" for one hour. A missing attribute
                    // reaches parseLong as null and, like non-numeric text, throws
                    // NumberFormatException, so the setter is not called.
                    builder.setPollingPeriodInSeconds(Long.parseLong(pollingTimeString));
                } catch (NumberFormatException e) {
                    Logger.e("Could not parse [%s] to Long", pollingTimeString);
                }
                break;

            default:
                Logger.w("Unknown <sync-provider> subtag '%s'", tag);
                break;
        }
    }

    private static void parseSyncProviderSubTagIntentFilter(final XmlResourceParser xmlResourceParser, final SyncProviderXmlConfiguration.Builder builder, final Resources resources, final String packageName)
            throws XmlPullParserException, IOException {

        // <intent-filter>
        //  <action android:name="com.amazon.test.intent.AAA" />
        //  <action android:name="com.amazon.test.intent.BBB" />
        // </intent-filter>

        do {
            final int eventType = xmlResourceParser.next();
            // Consumes through the closing intent-filter tag so the outer sub-tag loop never sees
            // the action elements.
            if (eventType == XmlPullParser.END_TAG && INTENT_FILTER_TAG.equals(xmlResourceParser.getName())) {
                break;
            }

            if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                //extract the important bits; name and value
                SyncProviderXmlLoader.parseIntentFilterSubTag(
                        xmlResourceParser,
                        builder,
                        resources,
                        packageName
                );
            }
        } while (true);
    }

    private static void parseIntentFilterSubTag(final XmlResourceParser xmlResourceParser, final SyncProviderXmlConfiguration.Builder builder, final Resources resources, final String packageName)
            throws XmlPullParserException {
        switch (xmlResourceParser.getName()) {
            case ACTION_TAG:
                // The name must carry the android: namespace. A @string reference is resolved
                // against the provider's resources.
                final String name = SyncProviderXmlLoader.resolveString(
                        xmlResourceParser.getAttributeValue(NAMESPACE_ANDROID, INTENT_FILTER_TAG_ATTR),
                        resources,
                        packageName
                );

                // Null only when the attribute is absent. An action without a name is logged and
                // ignored.
                if (name != null) {
                    builder.addObservedIntent(name);
                } else {
                    Logger.i("intent-filter action missing required attribute '%s:%s'",
                            NAMESPACE_ANDROID, INTENT_FILTER_TAG_ATTR
                    );
                }
                break;
            default:
                Logger.w("Unknown <intent-filter> subtag '%s'", xmlResourceParser.getName());
                break;
        }
    }

    /**
     * Advances to the first start tag of any name, or to any event carrying tagName, such as its
     * end tag. Returns true only if that event is a start tag named tagName, and false at end of
     * document. With "<a/><sync-provider>", searching for sync-provider stops at <a> and returns
     * false.
     */
    private static boolean skipToTag(final XmlResourceParser xmlResourceParser, final String tagName) throws IOException, XmlPullParserException {
        boolean foundTag = false;

        do {
            final int eventType = xmlResourceParser.next();

            //stop at the first start tag, or at any event carrying the tag's name
            if (eventType == XmlPullParser.START_TAG || tagName.equals(xmlResourceParser.getName())) {
                // False when the stop was on a different start tag or on the matching end tag.
                foundTag = xmlResourceParser.getEventType() == XmlPullParser.START_TAG
                        && tagName.equals(xmlResourceParser.getName());
                break;
            } else if (xmlResourceParser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
        } while (true);

        return foundTag;
    }

    private static void addTagAttributes(final XmlResourceParser xmlResourceParser, final SyncProviderXmlConfiguration.Builder builder, final Resources resources, final String packageName)
            throws XmlPullParserException {
        // Every attribute becomes its own builder entry under its attribute name, so a meta-data
        // tag adds its name and value attributes as two separate entries.
        final int numAttributes = xmlResourceParser.getAttributeCount();

        for (int i = 0; i < numAttributes; ++i) {
            final String currentAttrName = xmlResourceParser.getAttributeName(i);

            final String currentAttrValue = SyncProviderXmlLoader.resolveString(
                    xmlResourceParser.getAttributeValue(i),
                    resources,
                    packageName
            );

            // resolveString returns null only for a null input. Such attributes are skipped rather
            // than added.
            if (currentAttrValue == null) {
                Logger.i("Skipping attribute '%s' due to null value",
                        currentAttrName
                );
            } else {
                builder.add(currentAttrName, currentAttrValue);
            }
        }
    }

    private static String resolveString(final String value, final Resources resources, final String packageName) {
        String result;

        //some values are not strings; return them as-is
        if (value != null && value.startsWith(STRING_KEY)) {
            final String key = value.substring(STRING_KEY.length());
            final int resourceId = resources.getIdentifier(key, RESOURCE_TYPE, packageName);
            // getIdentifier returns 0 when no such resource exists, and the literal reference text
            // is then kept as the value.
            if (resourceId != 0) {
                result = resources.getString(resourceId);
            } else {
                result = value; //keep the unresolved string
            }
        } else {
            result = value;
        }

        return result;
    }
}
