package com.obtalin.callcode.model;

import java.util.List;

/**
 * The weather service's current weather for a city. cod is 404 for a city it does not know.
 */
public class WeatherData {

    public int cod;
    public String name;
    public long id;
    public Coord coord;
    public List<Condition> weather;
    public Sys sys;
    public Main main;

    public static class Coord {
        public float lat;
        public float lon;
    }

    public static class Condition {
        public int id;
        public String main;
    }

    /** Sunrise and sunset in seconds since the epoch. */
    public static class Sys {
        public long sunrise;
        public long sunset;
    }

    public static class Main {
        public double temp;
    }
}
