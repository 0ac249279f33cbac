package com.obtalin.callcode.model;

import java.util.List;

/**
 * The number lookup's answer: the places that match the number, best match first.
 */
public class CallCodeData {

    public List<Place> data;

    public static class Place {
        public String city;
        public String state;
        public String country;
        public String zone_id;
    }
}
