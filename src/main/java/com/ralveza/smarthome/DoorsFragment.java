/*
 * Adds a security toggle button on top of LightsFragment. newInstance fills the same argument keys
 * as the parent, plus the layout and count. onViewCreated lets the parent set up its views first,
 * then binds the button and renders the security state from the first "devices" document.
 * setDevice stores that state in mState, and the click handler sends the opposite value to the
 * "security" method.
 */
package com.ralveza.smarthome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.joanzapata.iconify.widget.IconButton;

import im.delight.android.ddp.db.Document;

public class DoorsFragment extends LightsFragment{

    private static final String DEVICES_COLLECTION_NAME = "devices";
    private IconButton mButton;
    private boolean mState;
    /**
     * This flag is separate from the parent's and is set before the first setDevice call so the
     * initial render happens.
     */
    private boolean initialized = false;

    public static DoorsFragment newInstance(String paramCollectionName, String ParamFASymbolTrueName,
                                             String ParamFASymbolFalseName,
                                             String ParamFASymbolTrueColor, String ParamFASymbolFalseColor,
                                             int layout, int count) {
        DoorsFragment fragment = new DoorsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COLLECTION_NAME, paramCollectionName);
        args.putString(ARG_FA_SYMBOL_TRUE_NAME, ParamFASymbolTrueName);
        args.putString(ARG_FA_SYMBOL_FALSE_NAME, ParamFASymbolFalseName);
        args.putString(ARG_FA_SYMBOL_TRUE_COLOR, ParamFASymbolTrueColor);
        args.putString(ARG_FA_SYMBOL_FALSE_COLOR, ParamFASymbolFalseColor);
        args.putInt(ARG_LAYOUT, layout);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButton = view.findViewById(R.id.security_btn);
        initialized = true;

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Security button");
                // Toggles the current state: sends 0 when armed (mState true) and 1 when disarmed.
                mMeteor.call("security", new Object[]{mState?0:1});
            }
        });

        Document device = mMeteor.getDatabase().getCollection(DEVICES_COLLECTION_NAME).findOne();
        if (device != null)
            setDevice(device);
    }

    /**
     * Without a "security" field, or before the view is bound, the button keeps its current
     * visibility and text.
     */
    void setDevice(Document device){
        if (device != null) {
            Object security = device.getField("security");
            if (security != null && initialized) {
                if (mButton.getVisibility() != View.VISIBLE)
                    mButton.setVisibility(View.VISIBLE);
                // Assumes an Integer; any value other than 1 counts as disarmed.
                if ((Integer)security == 1) {
                    mState = true;
                    // Iconify markup gives the icon name, size and colour in braces, with the
                    // label on the lines below.
                    mButton.setText("{fa-lock 500% #fbff00}\n\nОХРАНА");
                }
                else {
                    mState = false;
                    mButton.setText("{fa-unlock-alt 500% #a5a5a5}\n\nОХРАНА");
                }
            }
        }
    }
}
