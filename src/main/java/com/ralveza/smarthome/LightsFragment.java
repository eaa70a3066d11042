/*
 * Shows a grid of toggle buttons for one Meteor collection, where each button stands for the
 * document whose "num" field equals its index. newInstance stores the settings, and onCreate reads
 * them and sizes the button and state arrays. onViewCreated finds buttons btn1..btnN in the
 * inflated layout and wires clicks to Meteor method calls, then fills the buttons from the local
 * collection cache. setDocument and setLightState redraw one button from a document and record its
 * on/off state, which the click handler reads to send the opposite value.
 */
package com.ralveza.smarthome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.db.Document;
import im.delight.android.ddp.db.Query;

public class LightsFragment extends Fragment{

    /**
     * Assigned in onViewCreated from the hosting MainActivity; the click handler sends its method
     * calls through it.
     */
    protected Meteor mMeteor;

    protected static final String ARG_COLLECTION_NAME = "collectionName";
    private String mParamCollectionName;

    protected static final String ARG_FA_SYMBOL_TRUE_NAME = "faSymbolTrueName";
    private String mParamFASymbolTrueName;
    protected static final String ARG_FA_SYMBOL_FALSE_NAME = "faSymbolFalseName";
    private String mParamFASymbolFalseName;

    protected static final String ARG_FA_SYMBOL_TRUE_COLOR = "faSymbolTrueColor";
    private String mParamFASymbolTrueColor;
    protected static final String ARG_FA_SYMBOL_FALSE_COLOR = "faSymbolFalseColor";
    private String mParamFASymbolFalseColor;

    private boolean initialized = false;

    protected static final String ARG_LAYOUT = "layout";
    private int mParamLayout;

    protected static final String ARG_COUNT = "count";
    private int mParamCount;

    private IconButton mButtons[];

    private TextView mNoLink;
    /**
     * mStates[i] holds the state last drawn on button i, so a click can request its inverse.
     */
    private boolean []mStates;

    public LightsFragment() {
    }

    /**
     * Packs every parameter into the arguments bundle so they survive recreation of the fragment.
     * layout is the resource inflated in onCreateView, and count is how many buttons named
     * btn1..btnN that layout must contain.
     */
    public static LightsFragment newInstance (String paramCollectionName, String ParamFASymbolTrueName, String ParamFASymbolFalseName,
                                              String ParamFASymbolTrueColor, String ParamFASymbolFalseColor, int layout, int count)
    {
        LightsFragment fragment = new LightsFragment();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println(mParamCollectionName+" Fragment created");
        if (getArguments() != null) {
            mParamCollectionName = getArguments().getString(ARG_COLLECTION_NAME);
            mParamFASymbolTrueName = getArguments().getString(ARG_FA_SYMBOL_TRUE_NAME);
            mParamFASymbolFalseName = getArguments().getString(ARG_FA_SYMBOL_FALSE_NAME);
            mParamFASymbolTrueColor = getArguments().getString(ARG_FA_SYMBOL_TRUE_COLOR);
            mParamFASymbolFalseColor = getArguments().getString(ARG_FA_SYMBOL_FALSE_COLOR);
            mParamLayout = getArguments().getInt(ARG_LAYOUT);
            mParamCount = getArguments().getInt(ARG_COUNT);
        }
        // Without arguments mParamCount stays 0, giving empty arrays and no buttons.
        mButtons = new IconButton[mParamCount];
        mStates = new boolean[mParamCount];
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        for (int i = 0; i < mParamCount; i++){
            String buttonID = "btn" + (i+1);
            // IDs are resolved by name at runtime, so index i maps to view id btn(i+1); for
            // example, index 0 becomes btn1.
            mButtons[i] = view.findViewById(getResources().getIdentifier(buttonID, "id", getActivity().getPackageName()));
            final int finalI = i;
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("Clicked "+finalI);
                    // Calls the Meteor method named after the collection with the index and the
                    // inverse of the stored state: if mStates[2] is true, it sends (2, 0). The
                    // button only changes when setLightState later redraws it.
                    mMeteor.call(mParamCollectionName, new Object[]{finalI, mStates[finalI]? 0:1});
                }
            });
            mButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    System.out.println("Long "+mParamCollectionName+finalI+((IconButton) v).getText());
                    //Caption Dialog
                    FragmentManager manager = getChildFragmentManager();
                    String caption = ((IconButton) v).getText().toString();
                    // Relies on the button text having the form "{icon}\n\nCAPTION" built by
                    // setLightState, so element 1 of the split is the upper-cased caption. The
                    // dialog is given the method name "<collection>.update_caption".
                    CaptionDialogFragment.newInstance(mParamCollectionName+".update_caption", finalI, caption.split("\n\n", -1)[1]).show(manager,"dialog");
                    return true;
                }
            });
        }
        mNoLink = view.findViewById(R.id.textViewLightsNoLink);
        // This flag gates setDocument and setLightState, which write into mButtons.
        initialized = true;

        mMeteor = ((MainActivity)getActivity()).getMeteor();
        if (mMeteor.isConnected()) {
            int lightsCount = mMeteor.getDatabase().getCollection(mParamCollectionName).count();
            if (lightsCount > 0) {
                // At most six documents are loaded, queried as num 0 to lightsCount-1; any num at
                // or past mParamCount is ignored later by setLightState.
                if (lightsCount > 6) lightsCount = 6;
                for (int i = 0; i < lightsCount; i++) {
                    // findOne can return null when no document has that num, and setDocument then
                    // returns early.
                    Query query = mMeteor.getDatabase().getCollection(mParamCollectionName).whereEqual("num", i);
                    Document light = query.findOne();
                    setDocument(light);
                }
            }
        }
    }

    public void setDocument (Document d)
    {
        // Documents that arrive before the view is set up are dropped.
        if (d == null || (initialized == false)) return;
        Object num = d.getField("num");
        Object state = d.getField("state");
        Object caption = d.getField("caption");
        System.out.println(mParamCollectionName.toUpperCase()+num+state);
        setLightState(Integer.parseInt(num.toString()),caption.toString(), state.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mParamLayout comes from the arguments read in onCreate.
        return inflater.inflate(mParamLayout, container, false);
    }

    void setLightState(int n, String caption, String state) {
        System.out.println("set"+mParamCollectionName+"State "+n+state);
        // Indices above mParamCount-1 are skipped, so extra documents cannot index past mButtons.
        if ((initialized == true) && n <= mParamCount - 1) {
            mButtons[n].setVisibility(View.VISIBLE);
            // Both "true" and "1" count as on, so a state stored as a boolean or as an integer
            // both work; any other value is treated as off.
            if ((state.equals("true") || state.equals("1"))){
                mStates[n] = true;
                // Iconify markup places the icon name, a 500% size and a colour inside braces,
                // followed by a blank line and the caption, which the long-click handler splits
                // back out.
                mButtons[n].setText("{" + mParamFASymbolTrueName + " 500% " + mParamFASymbolTrueColor +"}"
                        + "\n\n" + caption.toUpperCase());
            }
            else {
                mStates[n] = false;
                mButtons[n].setText("{" + mParamFASymbolFalseName + " 500% " + mParamFASymbolFalseColor +"}"
                        + "\n\n" + caption.toUpperCase());
            }
        }
    }
}
