/*
 * Mutable pair of an entry name and the LocationLevel it belongs to, set together through the
 * constructor and changeable separately through the setters.
 */
package kd.bos.svc.attachment.dto;

public class QueryRange {

    private String entryName;

    private LocationLevel locationLevel;

    public QueryRange(String entryName, LocationLevel locationLevel) {
        this.entryName = entryName;
        this.locationLevel = locationLevel;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public LocationLevel getLocationLevel() {
        return locationLevel;
    }

    public void setLocationLevel(LocationLevel locationLevel) {
        this.locationLevel = locationLevel;
    }
}
