/*
 * Converts an Intent into a PersistableBundle and back, so that a broadcast's details can ride as
 * JobScheduler job extras, which take only a PersistableBundle. buildPersistableBundle writes the
 * action, component, categories, data, type, flags and package under the INTENT_* keys and copies
 * the extras into a nested bundle; buildIntent reads the same keys back. An extra survives only if
 * putIntoBundle recognises its type (int, long, double, String, boolean, their arrays, or
 * PersistableBundle). Any other extra is logged and dropped, so the round trip restores exactly
 * only the intents whose extras all use those types.
 */
package com.amazon.sync.framework.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.Set;

/**
 * Provided methods to maintain an object in the manner {build(in(x))=x}
 */
public final class BundleUtils
{
    /**
     * Key names written by buildPersistableBundle and read back by buildIntent.
     */
    public static final String INTENT_ACTION = "INTENT_ACTION";
    public static final String INTENT_CATEGORIES = "INTENT_CATEGORIES";
    public static final String INTENT_COMPONENT = "INTENT_COMPONENT";
    public static final String INTENT_DATA_STRING = "INTENT_DATA_STRING";
    public static final String INTENT_TYPE = "INTENT_TYPE";
    public static final String INTENT_FLAG = "INTENT_FLAG";
    public static final String INTENT_PACKAGE = "INTENT_PACKAGE";
    public static final String INTENT_EXTRAS = "INTENT_EXTRAS";

    /**
     * Creates a PersistableBundle based off the information available in intent, including the extras.
     *
     * @param intent the intent to be converted to a {@link PersistableBundle}.
     * @return populated PersistableBundle.
     */
    public static PersistableBundle buildPersistableBundle(Intent intent)
    {
        // A null intent yields an empty bundle, which buildIntent turns into an empty Intent.
        PersistableBundle persistableBundle = new PersistableBundle();
        if (intent != null)
        {
            persistableBundle.putString(INTENT_ACTION, intent.getAction());

            ComponentName componentName = intent.getComponent();
            if (componentName != null)
            {
                // The flattened form is what ComponentName.unflattenFromString in buildIntent
                // parses back into a component.
                persistableBundle.putString(INTENT_COMPONENT, intent.getComponent().flattenToString());
            }

            Set<String> categories = intent.getCategories();
            // A null or empty category set writes no key, so buildIntent reads null and adds no
            // categories.
            if (categories != null && !categories.isEmpty())
            {
                persistableBundle.putStringArray(INTENT_CATEGORIES, categories.toArray(new String[0]));
            }

            // Data, package and type may be null; their keys are still written and come back as
            // null.
            persistableBundle.putString(INTENT_DATA_STRING, intent.getDataString());
            persistableBundle.putInt(INTENT_FLAG, intent.getFlags());
            persistableBundle.putString(INTENT_PACKAGE, intent.getPackage());
            persistableBundle.putString(INTENT_TYPE, intent.getType());

            // The nested extras bundle is always written, even when the intent has no extras, so
            // buildIntent gets a non-null bundle from this method's own output.
            PersistableBundle intentExtrasBundle = new PersistableBundle();
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                for (String key : extras.keySet())
                {
                    // Values are copied one at a time because a Bundle cannot be stored in a
                    // PersistableBundle as it is; putIntoBundle skips values it cannot store.
                    Object value = extras.get(key);
                    putIntoBundle(intentExtrasBundle, key, value);
                }
            }
            persistableBundle.putPersistableBundle(INTENT_EXTRAS, intentExtrasBundle);
        }

        return persistableBundle;
    }

    /**
     * Accepts the same set of types that putIntoBundle stores, so the two lists have to stay in
     * step.
     */
    static boolean isPersistableBundleType(Object value)
    {
        return value instanceof PersistableBundle ||
                value instanceof Integer        || value instanceof int[]       ||
                value instanceof Long           || value instanceof long[]      ||
                value instanceof Double         || value instanceof double[]    ||
                value instanceof String         || value instanceof String[]    ||
                value instanceof Boolean        || value instanceof boolean[];
    }

    static void putIntoBundle(BaseBundle baseBundle, String key, Object value)
    {
        // A null value is only logged, so after buildIntent the key is missing rather than mapped
        // to null.
        if (value == null)
        {
            Logger.e("Unable to determine type of null values for key %s", key);
        }
        else if (value instanceof Integer)
        {
            baseBundle.putInt(key, (Integer)value);
        }
        else if (value instanceof int[])
        {
            baseBundle.putIntArray(key, (int[])value);
        }
        else if (value instanceof Long)
        {
            baseBundle.putLong(key, (Long)value);
        }
        else if (value instanceof long[])
        {
            baseBundle.putLongArray(key, (long[])value);
        }
        else if (value instanceof Double)
        {
            baseBundle.putDouble(key, (Double)value);
        }
        else if (value instanceof double[])
        {
            baseBundle.putDoubleArray(key, (double[])value);
        }
        else if (value instanceof String)
        {
            baseBundle.putString(key, (String)value);
        }
        else if (value instanceof String[])
        {
            baseBundle.putStringArray(key, (String[])value);
        }
        else if (value instanceof Boolean)
        {
            baseBundle.putBoolean(key, (Boolean)value);
        }
        else if (value instanceof boolean[])
        {
            baseBundle.putBooleanArray(key, (boolean[])value);
        }
        else if (value instanceof PersistableBundle)
        {
            ((PersistableBundle)baseBundle).putPersistableBundle(key, (PersistableBundle)value);
        }
        else
        {
            // Any other type, such as Float or a nested Bundle, is logged and not stored.
            Logger.e("Objects of type " + value.getClass().getSimpleName() +
                    " can not be put into a " + BaseBundle.class.getSimpleName());
        }
    }

    static Bundle toBundle(PersistableBundle persistableBundle)
    {
        // A null input gives null, and buildIntent then skips putExtras.
        if (persistableBundle == null) { return null; }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putAll(persistableBundle);
            return bundle;
        }
    }


    /**
     * @param intentParameters The persistable bundle previously created using {@link BundleUtils#buildPersistableBundle(Intent)}.
     * @return an Intent populated with all information in intentParameters.
     */
    public static Intent buildIntent(PersistableBundle intentParameters)
    {
        Intent intent = new Intent();

        if (intentParameters != null)
        {
            intent.setAction(intentParameters.getString(INTENT_ACTION));

            String componentStringValue = intentParameters.getString(INTENT_COMPONENT);
            if (componentStringValue != null)
            {
                // unflattenFromString returns null for a string it cannot parse, which leaves the
                // component unset.
                intent.setComponent(ComponentName.unflattenFromString(componentStringValue));
            }

            String[] categories = intentParameters.getStringArray(INTENT_CATEGORIES);
            if (categories != null)
            {
                for (String category : categories)
                {
                    intent.addCategory(category);
                }
            }

            // The type is set before the data because Intent.setType clears any data already set.
            intent.setType(intentParameters.getString(INTENT_TYPE));
            // getInt returns 0 when the key is missing, which clears all flags.
            intent.setFlags(intentParameters.getInt(INTENT_FLAG));
            intent.setPackage(intentParameters.getString(INTENT_PACKAGE));

            String encodedDataURI = intentParameters.getString(INTENT_DATA_STRING);
            // Without a data string, the type set above stays in place untouched.
            if (encodedDataURI != null)
            {
                Uri uri = Uri.parse(encodedDataURI);
                // setData alone would clear the type set above.
                intent.setDataAndType(uri, intent.getType());
            }

            PersistableBundle intentExtras = intentParameters.getPersistableBundle(INTENT_EXTRAS);
            // The extras are turned back into a Bundle because Intent.putExtras takes a Bundle.
            Bundle extras = toBundle(intentExtras);
            if (extras != null)
            {
                intent.putExtras(extras);
            }
        }

        return intent;
    }
}
