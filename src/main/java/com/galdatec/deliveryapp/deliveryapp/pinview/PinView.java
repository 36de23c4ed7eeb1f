/*
 * EditText subclass with no behaviour of its own, whose constructors only pass through to
 * AppCompatEditText.
 */
package com.galdatec.deliveryapp.deliveryapp.pinview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field where the OTP digits are typed.
 */
public class PinView extends AppCompatEditText {
    public PinView(Context context) {
        super(context);
    }

    /**
     * This attribute-set constructor is the one layout inflation calls when the view is declared
     * in XML.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
