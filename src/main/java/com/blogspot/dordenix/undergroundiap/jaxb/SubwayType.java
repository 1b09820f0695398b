package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A city's subway: where its map and data live, and its lines.
 */
public class SubwayType {

    /** Package holding the map picture and data. */
    private String extMapPackage;
    /** Drawable name of the map picture. */
    private String extMapPic;
    /** Xml resource name of the city data. */
    private String extMapData;
    /** Example address for the address search. */
    private String poiHint;
    /** Scale of the "_hi" map picture, null without one. */
    private Float hiResKoef;
    /** Train speed in metres per second. */
    private Float trainSpeedMs;
    /** Lines. */
    private final List<LineType> line = new ArrayList<LineType>();

    /** @return package holding the map */
    public String getExtMapPackage() {
        return extMapPackage;
    }

    /** @param value - package holding the map */
    public void setExtMapPackage(final String value) {
        // GsmDataManager loads this package's resources; loading the shipped data fails when the
        // package is not installed.
        extMapPackage = value;
    }

    /** @return drawable name of the map picture */
    public String getExtMapPic() {
        return extMapPic;
    }

    /** @param value - drawable name of the map picture */
    public void setExtMapPic(final String value) {
        extMapPic = value;
    }

    /** @return xml resource name of the city data */
    public String getExtMapData() {
        return extMapData;
    }

    /** @param value - xml resource name of the city data */
    public void setExtMapData(final String value) {
        // GsmDataManager finds the GSM resource by swapping a leading "data_" for "gsm_":
        // "data_city" becomes "gsm_city".
        extMapData = value;
    }

    /** @return example address */
    public String getPoiHint() {
        return poiHint;
    }

    /** @param value - example address */
    public void setPoiHint(final String value) {
        poiHint = value;
    }

    /** @return scale of the "_hi" picture, null without one */
    public Float getHiResKoef() {
        return hiResKoef;
    }

    /** @param value - scale of the "_hi" picture */
    public void setHiResKoef(final Float value) {
        // SubwayParser multiplies each later x and y by it and rounds: 101 at 1.5 becomes 152.
        hiResKoef = value;
    }

    /** @return true when the map has a "_hi" picture */
    public boolean isHiResMap() {
        // Having a scale is what marks a hi-res map; there is no separate flag.
        return hiResKoef != null;
    }

    /** @return train speed in metres per second, or null */
    public Float getTrainSpeedMs() {
        return trainSpeedMs;
    }

    /** @param value - train speed in metres per second */
    public void setTrainSpeedMs(final Float value) {
        // Null when the attribute is absent.
        trainSpeedMs = value;
    }

    /** @return lines (live list) */
    public List<LineType> getLine() {
        return line;
    }
}
