/*
 * Holds one sync provider's parsed XML and moves it between processes. Builder collects the
 * attributes, observed actions and polling period while the XML is read. build checks the two
 * required attributes, then the private constructor copies everything into unmodifiable
 * collections. Identity is made of five fields: package, APK path, attributes, actions and period.
 * equals, hashCode and the parcel methods must all cover the same five.
 */
package com.amazon.sync.provider.ipc.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.sync.api.SyncProviderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A sync provider's configuration as its package declares it in XML: the attributes of its
 * sync-provider tag and meta-data, the intent actions it observes and its polling period.
 * Configurations are equal by value, and the hash code depends only on those values, so it is the
 * same in every process: alarms carry it as the provider's id.
 */
public final class SyncProviderXmlConfiguration implements SyncProviderConfiguration, Parcelable {

    /**
     * Attribute names as they appear in the XML, used as keys of m_attributes. build requires
     * content-authority and sync-provider-class.
     */
    public static final String CONTENT_AUTHORITY = "content-authority";
    public static final String SYNC_PROVIDER_CLASS = "sync-provider-class";
    public static final String TEST_OVERRIDE = "test-override";

    private final String m_packageName;
    private final String m_sourceDir;
    private final Map<String, String> m_attributes;
    private final Set<String> m_intentFilter;
    private final long m_pollingPeriod;

    private SyncProviderXmlConfiguration(final String packageName, final String sourceDir,
                                         final Map<String, String> attributes,
                                         final Set<String> intentFilter, final long pollingPeriod) {
        m_packageName = packageName;
        m_sourceDir = sourceDir;
        // The copies taken here decouple the configuration from the builder's collections, so
        // adding to the builder afterwards changes no configuration already built.
        m_attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        m_intentFilter = Collections.unmodifiableSet(new LinkedHashSet<>(intentFilter));
        m_pollingPeriod = pollingPeriod;
    }

    @Override
    public String getContentAuthority() {
        // Null when the attribute is absent. build rejects that case, but a configuration read
        // from a parcel is not checked again.
        return m_attributes.get(CONTENT_AUTHORITY);
    }

    @Override
    public String getSyncProviderClass() {
        return m_attributes.get(SYNC_PROVIDER_CLASS);
    }

    @Override
    public long getPollingPeriod() {
        return m_pollingPeriod;
    }

    @Override
    public String getPackageName() {
        return m_packageName;
    }

    /** The intent actions that the provider is run for. */
    public Set<String> getIntentFilter() {
        return m_intentFilter;
    }

    /** Every attribute that the XML gave, by attribute name. */
    public Map<String, String> getAttributes() {
        return m_attributes;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncProviderXmlConfiguration)) {
            return false;
        }
        final SyncProviderXmlConfiguration other = (SyncProviderXmlConfiguration) o;
        // sourceDir compares through Objects.equals, so two configurations that both lack it are
        // equal. Set and map equality ignore order, so the same actions observed in another order
        // still match.
        return m_pollingPeriod == other.m_pollingPeriod
                && m_packageName.equals(other.m_packageName)
                && Objects.equals(m_sourceDir, other.m_sourceDir)
                && m_attributes.equals(other.m_attributes)
                && m_intentFilter.equals(other.m_intentFilter);
    }

    @Override
    public int hashCode() {
        // The hash codes of String, HashMap and LinkedHashSet depend only on their contents, so
        // equal configurations hash alike in every process. A map's or a set's hash is a sum over
        // its entries, so order does not matter here either.
        return Objects.hash(m_packageName, m_sourceDir, m_attributes, m_intentFilter, m_pollingPeriod);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(m_packageName);
        dest.writeString(m_sourceDir);
        // The count goes before the pairs, so createFromParcel knows how many key and value
        // strings to read. Example: a count of 2 means four strings follow.
        dest.writeInt(m_attributes.size());
        for (final Map.Entry<String, String> attribute : m_attributes.entrySet()) {
            dest.writeString(attribute.getKey());
            dest.writeString(attribute.getValue());
        }
        // LinkedHashSet keeps the order in which actions were added, and the list is written in
        // that order. createStringArrayList reads it back, and the new LinkedHashSet restores the
        // same order.
        dest.writeStringList(new ArrayList<>(m_intentFilter));
        dest.writeLong(m_pollingPeriod);
    }

    public static final Creator<SyncProviderXmlConfiguration> CREATOR = new Creator<SyncProviderXmlConfiguration>() {
        @Override
        public SyncProviderXmlConfiguration createFromParcel(final Parcel source) {
            final String packageName = source.readString();
            final String sourceDir = source.readString();
            final Map<String, String> attributes = new HashMap<>();
            for (int count = source.readInt(); count > 0; --count) {
                attributes.put(source.readString(), source.readString());
            }
            final List<String> intentFilter = source.createStringArrayList();
            return new SyncProviderXmlConfiguration(packageName, sourceDir, attributes,
                    new LinkedHashSet<>(intentFilter), source.readLong());
        }

        @Override
        public SyncProviderXmlConfiguration[] newArray(final int size) {
            return new SyncProviderXmlConfiguration[size];
        }
    };

    /**
     * Collects a provider's XML as it is parsed. A configuration needs the content authority and
     * the provider class.
     */
    public static final class Builder {

        private final String m_packageName;
        private final String m_sourceDir;
        private final Map<String, String> m_attributes = new HashMap<>();
        private final Set<String> m_intentFilter = new LinkedHashSet<>();
        /**
         * 0 unless set, which the interface reads as a provider that is not polled.
         */
        private long m_pollingPeriod;

        /**
         * @param packageName the package that declares the provider
         * @param sourceDir the path of that package's APK
         */
        public Builder(final String packageName, final String sourceDir) {
            m_packageName = packageName;
            m_sourceDir = sourceDir;
        }

        /** Adds one XML attribute; a later value under the same name replaces an earlier one. */
        public Builder add(final String name, final String value) {
            m_attributes.put(name, value);
            return this;
        }

        public Builder addObservedIntent(final String action) {
            m_intentFilter.add(action);
            return this;
        }

        public Builder setPollingPeriodInSeconds(final long seconds) {
            m_pollingPeriod = seconds;
            return this;
        }

        /** Whether the XML asks, through the test-override attribute, to override a configuration. */
        public boolean isTestOverride() {
            // parseBoolean gives true only for "true" in any letter case, so an absent attribute
            // or any other text means false.
            return Boolean.parseBoolean(m_attributes.get(TEST_OVERRIDE));
        }

        public Builder setTestOverride(final boolean testOverride) {
            // Stored as an ordinary attribute, so it takes part in equality, the hash code and the
            // parcel like any other attribute.
            m_attributes.put(TEST_OVERRIDE, String.valueOf(testOverride));
            return this;
        }

        public SyncProviderXmlConfiguration build() throws MissingAttributesException {
            final List<String> missing = new ArrayList<>();
            for (final String required : new String[] {CONTENT_AUTHORITY, SYNC_PROVIDER_CLASS}) {
                // A name added with a null value also counts as missing. Example: with only
                // content-authority given, this throws with the message Missing required
                // attributes [sync-provider-class].
                if (m_attributes.get(required) == null) {
                    missing.add(required);
                }
            }
            if (!missing.isEmpty()) {
                throw new MissingAttributesException(missing);
            }
            // The constructor copies the collections, so the builder may go on being changed or
            // reused after build.
            return new SyncProviderXmlConfiguration(m_packageName, m_sourceDir, m_attributes,
                    m_intentFilter, m_pollingPeriod);
        }

        /** Thrown by build when a required attribute was not given. */
        public static final class MissingAttributesException extends Exception {
            MissingAttributesException(final List<String> missing) {
                super("Missing required attributes " + missing);
            }
        }
    }
}
