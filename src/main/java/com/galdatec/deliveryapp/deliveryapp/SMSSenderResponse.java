package com.galdatec.deliveryapp.deliveryapp;

/**
 * Told by SMSSender whether the server sent the SMS.
 */
public interface SMSSenderResponse {
    void SMSSent();

    void SMSSendingFailed();
}
