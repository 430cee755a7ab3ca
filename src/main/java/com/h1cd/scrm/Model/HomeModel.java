/*
 * Keeps one model for the whole process, which passes each OnMessageResponse to every registered
 * BusinessResponse listener in the order they were added. A screen adds itself to get responses
 * and keeps getting them until it removes itself, because the list holds it until then.
 */
package com.h1cd.scrm.Model;

import android.content.Context;

import com.BeeFramework.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's one home model: hands each response it gets on to its listeners.
 */
public class HomeModel implements BusinessResponse {
    private static HomeModel instance;
    private final ArrayList<BusinessResponse> businessResponseArrayList = new ArrayList<BusinessResponse>();

    /**
     * Synchronized so that two first calls made at the same time cannot build two instances; every
     * later call returns the same object.
     */
    public static synchronized HomeModel getInstance(Context context) {
        if (instance == null) {
            instance = new HomeModel();
        }
        return instance;
    }

    public void addResponseListener(BusinessResponse listener) {
        // The contains check stops a listener that is added twice from getting each response
        // twice.
        if (!businessResponseArrayList.contains(listener)) {
            businessResponseArrayList.add(listener);
        }
    }

    public void removeResponseListener(BusinessResponse listener) {
        businessResponseArrayList.remove(listener);
    }

    /**
     * A JSONException thrown by one listener ends the loop, so the listeners after it miss that
     * response.
     */
    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        for (BusinessResponse listener : businessResponseArrayList) {
            listener.OnMessageResponse(url, jo, status);
        }
    }
}
