package com.obtalin.callcode.helper;

import com.obtalin.callcode.model.CallCodeData;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The number lookup service: where a number is from. Its address is the system property
 * callcode.api.url, read when the object is made.
 */
public class CallCodeAPI {

    interface CallCodeService {
        @GET("/api")
        void getDetails(@Query("action") String action, @Query("country_code") String countryCode,
                        @Query("number") String number, Callback<CallCodeData> callback);
    }

    private final CallCodeService service = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("callcode.api.url", "http://api.obtalin.com/callcode"))
            .build().create(CallCodeService.class);

    /** Looks up the national number of the country code; the callback runs on the main thread. */
    public void getDetails(String action, String countryCode, String number, Callback<CallCodeData> callback) {
        service.getDetails(action, countryCode, number, callback);
    }
}
