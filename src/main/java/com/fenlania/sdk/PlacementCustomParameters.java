/*
 * Holds up to five key and value pairs that a placement passes through to the survey. Each pair is
 * checked by the builder and added through addParameter, which enforces the count. toMap and
 * toJson flatten the list; the presenter Base64-encodes that JSON into the offer URL. Rule
 * violations surface as the checked PlacementCustomParametersException.
 */
package com.fenlania.sdk;

import androidx.annotation.Keep;

import com.fenlania.helpers.JsonKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class PlacementCustomParameters implements Serializable {

    /**
     * Values up to and including 256 characters pass; 257 is rejected.
     */
    private static final int MAX_VALUE_LENGTH = 256;
    /**
     * Enforced both by fromMap up front and by addParameter for each addition.
     */
    private static final int MAX_PASS_VALUES = 5;

    @JsonKey("parameterList")
    private final List<PlacementParameter> mParameterList = new ArrayList<>();

    /**
     * Factory method that can be used to create {@link PlacementCustomParameters} from existing map
     *
     * @param parameters parameters to be added
     * @return dynamically created {@link PlacementCustomParameters}.
     * @throws PlacementCustomParametersException is thrown if parameter is placed outside acceptable boundaries.
     */
    public static PlacementCustomParameters fromMap(Map<String, String> parameters) throws PlacementCustomParametersException {

        // A map with more than five entries fails before any parameter is built. A null key or
        // value, or an over-long value, throws during build, and the partly filled object is
        // discarded.
        if (parameters.size() > MAX_PASS_VALUES) {
            throw new PlacementCustomParametersException(String.format("The maximum number of parameters is %d", MAX_PASS_VALUES));
        }
        PlacementCustomParameters placementCustomParameters = new PlacementCustomParameters();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            placementCustomParameters.addParameter(
                    new PlacementParameter.Builder()
                            .key(entry.getKey())
                            .value(entry.getValue())
                            .build());
        }
        return placementCustomParameters;
    }

    /**
     * Adds a custom parameter.
     *
     * @param parameter extra value of type {@link PlacementParameter}
     * @throws PlacementCustomParametersException thrown if parameter could not be added
     */
    public void addParameter(PlacementParameter parameter) throws PlacementCustomParametersException {
        // A sixth addition throws and leaves the first five intact.
        if (mParameterList.size() < MAX_PASS_VALUES) {
            mParameterList.add(parameter);
        } else {
            throw new PlacementCustomParametersException(String.format("Maximum number of parameters exceeded (%d)", MAX_PASS_VALUES));
        }
    }

    public HashMap<String, String> toMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Duplicate keys collapse: a later parameter overwrites an earlier one, so two entries
        // keyed a give one entry holding the second value.
        for (PlacementParameter pass : mParameterList) {
            hashMap.put(pass.getKey(), pass.getValue());
        }
        return hashMap;
    }

    public JSONObject toJson() {
        return new JSONObject(toMap());
    }

    @Keep
    public static final class PlacementParameter implements Serializable {

        @JsonKey("key") private final String mKey;
        @JsonKey("value") private final String mValue;

        /**
         * Yields an empty key and value without passing builder validation.
         */
        public PlacementParameter() {
            mKey = "";
            mValue = "";
        }

        private PlacementParameter(String key, String value) {
            this.mKey = key;
            this.mValue = value;
        }

        String getKey() {
            return mKey;
        }

        String getValue() {
            return mValue;
        }

        @Keep
        public static class Builder {
            private String mKey;
            private String mValue;

            public Builder() {
            }

            public PlacementParameter.Builder key(final String key) {
                this.mKey = key;
                return this;
            }

            public PlacementParameter.Builder value(final String value) {
                this.mValue = value;
                return this;
            }

            /**
             * The key must be non-null and non-empty. The value must be non-null, may be empty,
             * and may be at most MAX_VALUE_LENGTH characters long.
             */
            private void validatePlacementPassValues() throws PlacementCustomParametersException {
                if (mKey == null) {
                    throw new PlacementCustomParametersException("The parameter key can't be null");
                }
                if (mKey.length() == 0) {
                    throw new PlacementCustomParametersException("The parameter key size can't be zero");
                }
                if (mValue == null) {
                    throw new PlacementCustomParametersException("The parameter value can't be null");
                }
                if (mValue.length() > MAX_VALUE_LENGTH) {
                    throw new PlacementCustomParametersException(String.format("The prameter value length should be less than %d characters", MAX_VALUE_LENGTH));
                }
            }

            /**
             * Validation runs on every call, so one builder can be reused and changed between
             * builds.
             */
            public PlacementParameter build() throws PlacementCustomParametersException {
                validatePlacementPassValues();
                return new PlacementParameter(mKey, mValue);
            }

        }
    }

    @Keep
    public static class PlacementCustomParametersException extends Exception {
        private static final long serialVersionUID = 3156177779456606716L;

        PlacementCustomParametersException(String message) {
            super(message);
        }

    }
}
