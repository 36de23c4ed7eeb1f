/*
 * RecyclerView adapter that shows each string of a list in an instruction_item row, using the
 * light font.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class InstructionsAdapter extends RecyclerView.Adapter<InstructionsAdapter.InstructionsViewHolder> {

    /**
     * The list is held by reference, not copied, so changes the caller makes appear once the
     * adapter is notified, and getItemCount follows its size.
     */
    ArrayList<String> instructionList;
    Context context;

    public InstructionsAdapter(ArrayList<String> list, Context context) {
        this.instructionList = list;
        this.context = context;
    }

    @NonNull
    @Override
    public InstructionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instruction_item, parent, false);
        return new InstructionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InstructionsViewHolder holder, int position) {
        // The typeface is loaded from assets on every bind, through the constructor's context
        // rather than the parent view's context.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "DINNEXTLTPRO-LIGHT.OTF");
        holder.instText.setTypeface(typeface);
        holder.instText.setText(instructionList.get(position));
    }

    @Override
    public int getItemCount() {
        return instructionList.size();
    }

    /**
     * Caches the row's instText view so that binding does not search the layout again.
     */
    class InstructionsViewHolder extends RecyclerView.ViewHolder {
        TextView instText;
        public InstructionsViewHolder(View itemView) {
            super(itemView);
            instText = itemView.findViewById(R.id.instText);
        }
    }
}
