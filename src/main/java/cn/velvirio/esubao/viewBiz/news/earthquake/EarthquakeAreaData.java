/*
 * Holds one earthquake event: identifiers, position, depth, magnitude, category and display
 * strings. EarthquakeAreaAdapter reads the magnitude, location and time string from it. Every
 * accessor reads or writes its field directly, with no checks.
 */
package cn.velvirio.esubao.viewBiz.news.earthquake;

public class EarthquakeAreaData {
    private long id;

    private String areaCode;
    private String coordinate;
    private double depth;
    private double level;
    private String cateId;
    private String location;
    private String eventTimeStr;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public double getDepth() {
        return depth;
    }

    /**
     * Takes an int although the field and getter are double, so a depth set here has no fractional
     * part; setDepth(10) makes getDepth() return 10.0.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public double getLevel() {
        return level;
    }

    /**
     * Also takes an int, so setLevel(4) yields getLevel() == 4.0; a fractional magnitude such as
     * 4.5 cannot be set through this method.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public String getCateId() {
        return cateId;
    }

    public void setCateId(String cateId) {
        this.cateId = cateId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEventTimeStr() {
        return eventTimeStr;
    }

    public void setEventTimeStr(String eventTimeStr) {
        this.eventTimeStr = eventTimeStr;
    }
}
