/*
 * Shows indoor and outdoor temperatures from the Meteor "climates" collection and sends calls to
 * raise or lower the set temperature. onViewCreated takes the Meteor client from MainActivity.
 * Only when it is connected does it bind the views, set initialized, wire the buttons, and render
 * the stored climate documents and one device document. setDocument and setDevice are public entry
 * points for later updates, and both do nothing until initialized is true. setDocument fills the
 * indoor or outdoor row by the document's type, and setDevice shows or hides those rows from the
 * device's sensor fields.
 */
package com.ralveza.smarthome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.db.Document;

public class ClimateFragment extends Fragment {

    private TextView mTextViewCurTemp, mTextViewSetTemp, mTextViewCaption,
            mTextViewOutdoorCurTemp, mTextViewOutdoorCaption;
    private LinearLayout mClimatesLayout, mClimatesLayoutIndoor, mClimatesLayoutOutdoor;
    /**
     * Stays false if the client was disconnected when the view was created, so later updates
     * through setDocument and setDevice are then ignored.
     */
    private boolean initialized = false;
    private Button mButtonMinusTemp, mButtonPlusTemp;
    private Meteor mMeteor;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public ClimateFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is MainActivity.
        mMeteor = ((MainActivity)getActivity()).getMeteor();

        // When disconnected, no view is bound and the buttons get no listeners.
        if (mMeteor.isConnected()) {
            mTextViewCurTemp = view.findViewById(R.id.textViewTempCurVal);
            mTextViewSetTemp = view.findViewById(R.id.textViewTempSetVal);
            mTextViewCaption = view.findViewById(R.id.textViewTempCaption);
            mTextViewOutdoorCurTemp = view.findViewById(R.id.textViewTempOutdoorCurVal);
            mTextViewOutdoorCaption = view.findViewById(R.id.textViewTempOutdoorCaption);
            mClimatesLayout = view.findViewById(R.id.climates_layout);
            mClimatesLayoutIndoor = view.findViewById(R.id.climates_layout_indoor);
            mClimatesLayoutOutdoor = view.findViewById(R.id.climates_layout_outdoor);
            initialized = true;
            mButtonMinusTemp = view.findViewById(R.id.buttonTempMinus);
            mButtonMinusTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No arguments are sent and the shown set temperature is not changed here; it
                    // changes only when setDocument receives a new value.
                    mMeteor.call("climate_decTemp");
                }
            });
            mButtonPlusTemp = view.findViewById(R.id.buttonTempPlus);
            mButtonPlusTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMeteor.call("climate_incTemp");
                }
            });
            // The device document is read only when at least one climate document exists.
            int ClimatesCount = mMeteor.getDatabase().getCollection("climates").count();
            if (ClimatesCount > 0) {
                Document[] climates = mMeteor.getDatabase().getCollection("climates").find();
                for (Document climate:climates) {
                    setDocument(climate);
                }
                // Runs after the climate documents, so the device's sensor settings have the last
                // word on which rows are visible.
                Document device = mMeteor.getDatabase().getCollection("devices").findOne();
                if (device != null)
                    setDevice(device);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_climate, container, false);
    }


    /**
     * A missing sensor field leaves that row's visibility unchanged, an empty string hides the
     * row, and any other value shows it.
     */
    public void setDevice(Document device){
        if (initialized && device != null) {
            Object indoor_temp_sensor = device.getField("indoor_temp_sensor");
            if (indoor_temp_sensor != null) {
                // "".equals(...) counts any non-String value as non-empty, so such a value shows
                // the row.
                if (!"".equals(indoor_temp_sensor)) {
                    mClimatesLayoutIndoor.setVisibility(View.VISIBLE);
                }
                else {
                    mClimatesLayoutIndoor.setVisibility(View.GONE);
                }
            }
            Object outdoor_temp_sensor = device.getField("outdoor_temp_sensor");
            if (outdoor_temp_sensor != null) {
                if (!"".equals(outdoor_temp_sensor)) {
                    mClimatesLayoutOutdoor.setVisibility(View.VISIBLE);
                }
                else {
                    mClimatesLayoutOutdoor.setVisibility(View.GONE);
                }

            }
        }

    }

    public void setDocument(Document document) {
        if (initialized && document != null) {
            // Each document must carry cur_temp as a String, and set_temp and type as Integers
            // when present.
            String cur_temp = (String) document.getField("cur_temp");
            Integer set_temp = (Integer) document.getField("set_temp");
            String caption = (String) document.getField("caption");
            Integer type = (Integer) document.getField("type");
            System.out.println("Climate " + cur_temp + " " + set_temp + " " + type);
            // 85.0 and -100.0 are reported when the sensor reading fails
            if (cur_temp.equals("85.0") || cur_temp.equals("-100.0"))
                cur_temp = "ошибка";
            else
                cur_temp += " °C";
            // A missing type is treated as the indoor row (0).
            if (type == null) type = 0;

            // Type 0 fills the indoor row with current and set values, and type 1 fills the
            // outdoor row. Any other type is ignored. Example: cur_temp "21.5" with set_temp 22
            // shows "21.5 °C" and "22 °C".
            if (type == 0) {
                mTextViewCurTemp.setText(cur_temp);
                // A missing set_temp keeps the previously shown value.
                if (set_temp != null) mTextViewSetTemp.setText(set_temp.toString() + " °C");
                mTextViewCaption.setText(caption);
                mClimatesLayout.setVisibility(View.VISIBLE);
            }
            else if (type == 1) {
                mTextViewOutdoorCurTemp.setText(cur_temp);
                mTextViewOutdoorCaption.setText(caption);
                // This can show the outdoor row even if setDevice hid it; the later call wins.
                mClimatesLayoutOutdoor.setVisibility(View.VISIBLE);
            }
        }
    }

}
