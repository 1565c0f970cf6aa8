/*
 * Everything lives in one private SharedPreferences file named "TR". The generic get and put need
 * Sdk.init to have run, since they take the SDK's context; the identifier and custom-parameter
 * methods take a context directly. Writes use apply, so they reach disk asynchronously.
 */
package TR.util;

import TR.core.Sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenlania.sdk.PlacementCustomParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Values kept in the SDK's SharedPreferences. Objects are stored as Base64 of their Java
 * serialization; putting null removes the key.
 */
public final class Prefs {
    private static final String NAME = "TR";
    private static final String IDENTIFIER_KEY = "placement_identifier";
    private static final String CUSTOM_PARAMETERS_KEY = "placement_custom_parameters";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives null when the key is missing or its value can't be read back as the given class.
     */
    public static <T> T get(String key, Class<T> type) {
        String stored = prefs(Sdk.getInstance().getContext()).getString(key, null);
        if (stored == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            // type.cast turns a stored object of another class into a ClassCastException, which is
            // caught below and gives null.
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log2.debug("Can't read the stored " + key, e);
            return null;
        }
    }

    public static void put(String key, Serializable value) {
        put(Sdk.getInstance().getContext(), key, value);
    }

    private static void put(Context context, String key, Serializable value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Removing on null means get never has to decode a stored null.
        if (value == null) {
            editor.remove(key);
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                Log2.error("Can't store " + key + ": " + e.getMessage());
                // Returning before apply leaves any earlier stored value in place.
                return;
            }
            // NO_WRAP keeps the encoded string on one line; get decodes with the same flag.
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        }
        editor.apply();
    }

    public static void saveIdentifier(Context context, String identifier) {
        // Stored as a plain string, not serialized, so it must be read back with loadIdentifier
        // rather than get.
        prefs(context).edit().putString(IDENTIFIER_KEY, identifier).apply();
    }

    public static String loadIdentifier(Context context) {
        return prefs(context).getString(IDENTIFIER_KEY, null);
    }

    public static void saveCustomParameters(Context context, PlacementCustomParameters parameters) {
        // Null parameters remove the key; otherwise toMap's result is stored serialized like any
        // other value.
        put(context, CUSTOM_PARAMETERS_KEY, parameters == null ? null : parameters.toMap());
    }
}
