/*
 * Bottom sheet that asks the user to tick one or more of four support reasons and hands them,
 * joined into one string, to a BottomSheetListener. The host either supplies context and listener
 * through the two-argument constructor, or builds the sheet with no arguments, in which case
 * onAttach uses the attaching context as both and requires it to implement the listener.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class ContactBottomSheetDailog extends BottomSheetDialogFragment {

    Context context;
    BottomSheetListener listener;

    public ContactBottomSheetDailog(Context context, BottomSheetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Used when the sheet is restored after the screen is recreated; onAttach then takes the
     * screen as both context and listener.
     */
    public ContactBottomSheetDailog() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fields are filled here only when the constructor left them empty; attaching to a host
        // that does not implement BottomSheetListener throws ClassCastException at this cast.
        if (this.context == null) {
            this.context = context;
            this.listener = (BottomSheetListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_layout, container, false);
        MaterialButton contactBtn = view.findViewById(R.id.contactBtn);
        final CheckBox checkbox1 = view.findViewById(R.id.checkbox1);
        final CheckBox checkbox2 = view.findViewById(R.id.checkbox2);
        final CheckBox checkbox3 = view.findViewById(R.id.checkbox3);
        final CheckBox checkbox4 = view.findViewById(R.id.checkbox4);
        TextView txt_head = view.findViewById(R.id.txt_head);
        // Fonts are loaded through the stored context, which onAttach has already set by this
        // point in the fragment lifecycle when the no-argument constructor was used.
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "DINNEXTLTPRO-BOLD.OTF");
        Typeface regular = Typeface.createFromAsset(context.getAssets(), "DINNEXTLTPRO-REGULAR.OTF");
        txt_head.setTypeface(bold);
        contactBtn.setTypeface(bold);
        checkbox1.setTypeface(regular);
        checkbox2.setTypeface(regular);
        checkbox3.setTypeface(regular);
        checkbox4.setTypeface(regular);

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reasons are collected in checkbox order from 1 to 4, using each box's label
                // text.
                ArrayList<String> list = new ArrayList<>();
                if (checkbox1.isChecked()) {
                    list.add(checkbox1.getText().toString());
                }
                if (checkbox2.isChecked()) {
                    list.add(checkbox2.getText().toString());
                }
                if (checkbox3.isChecked()) {
                    list.add(checkbox3.getText().toString());
                }
                if (checkbox4.isChecked()) {
                    list.add(checkbox4.getText().toString());
                }

                // With no box ticked, a toast is shown and the listener is not called.
                if (list.size() == 0) {
                    Toast.makeText(context, "Please select reason for contacting support", Toast.LENGTH_SHORT).show();
                } else {

                    // A separator is added only between items, so ticking boxes 1 and 3 labelled A
                    // and C gives "A, C", and a single box gives just its label.
                    StringBuilder reasons = new StringBuilder();
                    for (int i=0; i<list.size(); i++) {
                        reasons.append(list.get(i));

                        if(i+1 < list.size())
                            reasons.append(", ");
                    }
                    // Nothing here dismisses the sheet after the listener is called.
                    listener.onButtonClicked(reasons.toString());
                }
            }
        });
        return view;
    }

    /**
     * Implemented by whichever object receives the comma-separated reasons.
     */
    public interface BottomSheetListener {
        void onButtonClicked(String reasons);
    }
}
