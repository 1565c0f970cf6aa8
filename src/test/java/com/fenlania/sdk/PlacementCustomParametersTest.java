/*
 * Exercises PlacementCustomParameters through its public surface: building from a map or from
 * single parameters made by PlacementParameter.Builder, then reading them back as a map, as a JSON
 * object and as a Java-serialized copy. Each failure is checked by the exact message of
 * PlacementCustomParametersException, which the message helper captures, so changing any of those
 * texts in the main class breaks these tests. The limits covered are at most five parameters per
 * set and a value of at most 256 characters.
 */
package com.fenlania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fenlania.sdk.PlacementCustomParameters.PlacementCustomParametersException;
import com.fenlania.sdk.PlacementCustomParameters.PlacementParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class PlacementCustomParametersTest {

    /**
     * Builds through the public builder, so the builder's key and value checks run on every call.
     */
    private static PlacementParameter parameter(String key, String value) throws PlacementCustomParametersException {
        return new PlacementParameter.Builder().key(key).value(value).build();
    }

    private static String message(org.junit.function.ThrowingRunnable call) {
        return assertThrows(PlacementCustomParametersException.class, call).getMessage();
    }

    @Test
    public void fromMapCarriesTheValuesToMapAndJson() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("user", "42");
        // An empty value must survive unchanged through toMap, JSON and serialization, not be
        // dropped.
        values.put("tier", "");
        PlacementCustomParameters parameters = PlacementCustomParameters.fromMap(values);

        assertEquals(values, parameters.toMap());
        JSONObject json = parameters.toJson();
        assertEquals("42", json.getString("user"));
        assertEquals("", json.getString("tier"));

        // Writes and reads back the object with Java serialization; the copy must yield the same
        // map.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(parameters);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(values, ((PlacementCustomParameters) copy).toMap());
    }

    @Test
    public void atMostFiveParameters() throws Exception {
        Map<String, String> six = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            six.put("k" + i, "v");
        }
        assertEquals("The maximum number of parameters is 5", message(() -> PlacementCustomParameters.fromMap(six)));

        // Five adds under one key still count toward the limit: the map holds one entry, yet the
        // sixth add fails, and the last value added, v4, is the one kept.
        PlacementCustomParameters parameters = new PlacementCustomParameters();
        for (int i = 0; i < 5; i++) {
            parameters.addParameter(parameter("same", "v" + i));
        }
        assertEquals("Maximum number of parameters exceeded (5)", message(() -> parameters.addParameter(parameter("k", "v"))));
        assertEquals("v4", parameters.toMap().get("same"));
    }

    @Test
    public void builderChecksKeyAndValue() throws Exception {
        assertEquals("The parameter key can't be null", message(() -> parameter(null, "v")));
        assertEquals("The parameter key size can't be zero", message(() -> parameter("", "v")));
        assertEquals("The parameter value can't be null", message(() -> parameter("k", null)));

        // Gives 256 'x' characters; that length passes and one more fails, so 256 is the largest
        // accepted value length.
        String longest = new String(new char[256]).replace('\0', 'x');
        parameter("k", longest);
        assertEquals("The prameter value length should be less than 256 characters",
                message(() -> parameter("k", longest + "x")));
    }
}
