/*
 * Holds one forecast step's values as Gson maps them from JSON: an instant block and three
 * look-ahead blocks keyed next_1_hours, next_6_hours and next_12_hours. Any block whose key is
 * absent stays null, so callers must check each getter's result before reaching into it.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("instant")
    @Expose
    private Instant instant;

    @SerializedName("next_12_hours")
    @Expose
    private Next12Hours next12Hours;

    @SerializedName("next_1_hours")
    @Expose
    private Next1Hours next1Hours;

    @SerializedName("next_6_hours")
    @Expose
    private Next6Hours next6Hours;

    /**
     * Instant resolves to a class in this package, not java.time.Instant, because nothing imports
     * java.time.
     */
    public Instant getInstant() {
        return instant;
    }

    public Next12Hours getNext12Hours() {
        return next12Hours;
    }

    public Next1Hours getNext1Hours() {
        return next1Hours;
    }

    public Next6Hours getNext6Hours() {
        return next6Hours;
    }

    public void setInstant(Instant instant) {
        this.instant = instant;
    }

    public void setNext12Hours(Next12Hours next12Hours) {
        this.next12Hours = next12Hours;
    }

    public void setNext1Hours(Next1Hours next1Hours) {
        this.next1Hours = next1Hours;
    }

    public void setNext6Hours(Next6Hours next6Hours) {
        this.next6Hours = next6Hours;
    }

}
