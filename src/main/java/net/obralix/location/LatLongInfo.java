package net.obralix.location;

import com.dorbeno.api.Msg;

/**
 * One location report for the controller (PUT /workspaces/spaces/%s/location): the fix's
 * coordinates as decimal strings, the optional altitude, accuracies, speed and course when the fix
 * has them, when the report was made (UTC), and the location status ("enabled", or "unsupported"
 * when the device cannot give a fix, which then carries no coordinates).
 */
public class LatLongInfo extends Msg {
    /**
     * Coordinates stay null when the status is "unsupported".
     */
    public String latitude;
    public String longitude;
    /**
     * Boxed so that a value that was never set stays null rather than 0. The setters take
     * primitives, so once set a value cannot go back to null.
     */
    public Double altitude;
    public Float horizontal_accuracy;
    public Float vertical_accuracy;
    public Float speed;
    public Float course;
    public String updated_on;
    public String status;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHorizontalAccuracy(float accuracy) {
        this.horizontal_accuracy = accuracy;
    }

    public void setVerticalAccuracy(float accuracy) {
        this.vertical_accuracy = accuracy;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updated_on = updatedOn;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
