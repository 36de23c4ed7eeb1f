/*
 * Shows each day's availability as a row with the month, day number and weekday from its
 * timestamp, plus lunch and dinner checkboxes. It never writes to the models itself and reports
 * every accepted toggle through AvailabilityListener. For row 0 it compares the hour passed in at
 * construction against 19: at 19 or later any toggle is reversed and the listener's
 * outOfTimeListener is called instead.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.AvailabilityViewHolder> {
    Context context;
    ArrayList<AvailabilityModel> list;
    AvailabilityListener listener;
    /**
     * Hour of day from 0 to 23, taken from the server's current time when the adapter was built;
     * it doesn't advance while the screen stays open.
     */
    int hour;
    public AvailabilityAdapter(Context context, AvailabilityListener listener, ArrayList<AvailabilityModel> list,int hour) {
        this.context = context;
        this.listener = listener;
        this.list = list;
        this.hour = hour;
    }

    @Override
    public AvailabilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_availability, parent,false);
        return new AvailabilityViewHolder(view);

    }

    @Override
    public void onBindViewHolder(AvailabilityViewHolder holder, int position) {
        Typeface bold = Typeface.createFromAsset(context.getAssets(),"DINNEXTLTPRO-BOLD.OTF");
        Typeface regular = Typeface.createFromAsset(context.getAssets(),"DINNEXTLTPRO-REGULAR.OTF");

        holder.txtMonth.setTypeface(regular);
        holder.txt_numDay.setTypeface(bold);
        holder.txtDay.setTypeface(regular);

        // The model is only read here; checkbox state goes back to the model through the listener
        // callbacks.
        AvailabilityModel model = list.get(position);

        long timestamp = model.getTimestamp();
        holder.txtMonth.setText(getDate(timestamp, "MMM"));
        holder.txt_numDay.setText(getDate(timestamp, "dd"));
        holder.txtDay.setText(getDate(timestamp, "EEE"));

        // drop listeners of a recycled holder so they don't fire for its old position
        holder.checkLunch.setOnCheckedChangeListener(null);
        holder.checkDinner.setOnCheckedChangeListener(null);

        // Any value other than 1 shows as unchecked.
        if(model.getLunch() == 1) {
            holder.checkLunch.setChecked(true);
        } else {
            holder.checkLunch.setChecked(false);
        }
        if(model.getDinner() == 1) {
            holder.checkDinner.setChecked(true);
        } else {
            holder.checkDinner.setChecked(false);
        }


        holder.checkLunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the first row is time-restricted; every other row always forwards the
                // change.
                if(position == 0){
                    if(hour >= 19){
                        if(isChecked){
                            // Setting the box back to its previous state undoes the user's tap.
                            // CompoundButton doesn't re-notify a listener while it is already
                            // notifying, so this reversal doesn't reach this listener again.
                            // outOfTimeListener is called once and the model keeps its old value.
                            holder.checkLunch.setChecked(false);
                            listener.outOfTimeListener("lunch");
                            Log.e("test","true");
                        }
                        else {
                            holder.checkLunch.setChecked(true);
                            listener.outOfTimeListener("lunch");
                            Log.e("test","false");

                        }
                    }
                    else {
                        listener.lunchClickListener(position, isChecked);
                    }
                }
                else {
                    listener.lunchClickListener(position, isChecked);
                }

            }
        });
        holder.checkDinner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same locking rule as lunch, applied to the dinner checkbox.
                if(position == 0){
                    if(hour >= 19){
                        if(isChecked){
                            holder.checkDinner.setChecked(false);
                            listener.outOfTimeListener("dinner");
                            Log.e("test1","true");
                        }
                        else {
                            holder.checkDinner.setChecked(true);
                            listener.outOfTimeListener("dinner");
                            Log.e("test2","false");

                        }
                    }
                    else {
                        listener.dinnerClickListener(position, isChecked);
                    }
                }
                else {
                    listener.dinnerClickListener(position, isChecked);
                }


            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Formats a millisecond timestamp in the device's default locale and time zone. For example
     * "dd" gives the two-digit day, "MMM" the short month name and "EEE" the short weekday. The
     * row's labels therefore follow the device's zone, not the server's.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    static class AvailabilityViewHolder extends RecyclerView.ViewHolder{
        TextView txtMonth, txtDay,txt_numDay;
        CheckBox checkLunch, checkDinner;
        LinearLayout head_view;
        public AvailabilityViewHolder(View itemView) {
            super(itemView);
            txtMonth = itemView.findViewById(R.id.txtMonth);
            txt_numDay = itemView.findViewById(R.id.txt_numDay);
            txtDay = itemView.findViewById(R.id.txtDay);
            // The layout ids check1 and check2 map to lunch and dinner respectively.
            checkLunch = itemView.findViewById(R.id.check1);
            checkDinner = itemView.findViewById(R.id.check2);

        }
    }

    /**
     * Implemented by Availability. The two click callbacks receive the adapter position and the
     * new checked state, and outOfTimeListener receives "lunch" or "dinner" for the snackbar text.
     */
    public interface AvailabilityListener{
        void lunchClickListener(int position, boolean isChecked);
        void dinnerClickListener(int position, boolean isChecked);
        void outOfTimeListener(String meal);
    }

}
