/*
 * Holds a geometry as Gson maps it, a type string and a list of float coordinates. It also has two
 * fields, userRequestTimestamp and userCity, that carry neither Expose nor SerializedName and are
 * filled through setters.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geometry {

    @SerializedName("coordinates")
    @Expose
    private List<Float> coordinates = null;

    /**
     * With excludeFieldsWithoutExposeAnnotation, Gson neither reads nor writes this field or
     * userCity. Otherwise it maps both under their Java field names.
     */
    private Long userRequestTimestamp = null;

    @SerializedName("type")
    @Expose
    private String type;

    private String userCity = null;

    public List<Float> getCoordinates() {
        return coordinates;
    }

    public String getType() {
        return type;
    }

    public String getUserCity() {
        return userCity;
    }

    public Long getUserRequestTimestamp() {
        return userRequestTimestamp;
    }

    public void setCoordinates(List<Float> coordinates) {
        this.coordinates = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public void setUserRequestTimestamp(Long userRequestTimestamp) {
        this.userRequestTimestamp = userRequestTimestamp;
    }

}
