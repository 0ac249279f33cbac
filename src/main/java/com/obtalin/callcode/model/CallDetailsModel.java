package com.obtalin.callcode.model;

import com.google.i18n.phonenumbers.Phonenumber;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * What is known of one call. The strings start empty, since the overlay reads them before any
 * lookup has set them.
 */
public class CallDetailsModel {

    public String callNumber = "";
    public String callType = "";
    public Phonenumber.PhoneNumber phoneNumber;
    public String countryCode = "";
    public String areaCode = "";
    public String city = "";
    public String state = "";
    public String country = "";
    public String location = "";
    public String zoneId = "";
    public String localTime = "";
    public WeatherData weatherData;

    /** The current time in zoneId, such as "4:05 PM". */
    public String getLocalTime() {
        return DateTimeFormat.forPattern("h:mm aa").print(new DateTime(DateTimeZone.forID(zoneId)));
    }
}
