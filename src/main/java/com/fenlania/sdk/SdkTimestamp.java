/*
 * Records wall-clock milliseconds for SDK start-up stages and for each placement, then serializes
 * them to JSON through JsonHelper under the JsonKey names. Each stage setter takes the current
 * time and overwrites any earlier value. Placements are appended without de-duplication.
 */
package com.fenlania.sdk;

import androidx.annotation.Keep;

import com.fenlania.helpers.JsonHelper;
import com.fenlania.helpers.JsonKey;

import java.util.ArrayList;
import java.util.List;

@Keep
public final class SdkTimestamp {

    public static class PlacementTimestamp {

        @JsonKey("placement_identifier")
        private String placementIdentifier;

        @JsonKey("timestamp")
        private final long timestamp;

        public PlacementTimestamp(String id, long timestamp) {
            placementIdentifier = id;
            this.timestamp = timestamp;
        }
    }

    @JsonKey("init_timestamp")
    private long initTimestamp;
    @JsonKey("versions_timestamp")
    private long versionsTimestamp;
    @JsonKey("device_players_timestamp")
    private long devicePlayersTimestamp;
    @JsonKey("placements")
    private final List<PlacementTimestamp> placements = new ArrayList<>();

    /**
     * Has no JsonKey, unlike the timestamps; it only marks, through setDone, that recording is
     * finished.
     */
    private boolean isDone;

    public void setDone() {
        isDone = true;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setInitTimestamp() {
        initTimestamp = System.currentTimeMillis();
    }

    public void setVersionsTimestamp() {
        versionsTimestamp = System.currentTimeMillis();
    }

    public void setDevicePlayersTimestamp() {
        devicePlayersTimestamp = System.currentTimeMillis();
    }

    public void addPlacement(PlacementTimestamp placement) {
        placements.add(placement);
    }

    public String toJSONString() {
        try {
            return new JsonHelper().toJson(this).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
