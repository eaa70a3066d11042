/*
 * Main screen of a smart-home client that mirrors a Meteor DDP server's local collections into
 * five tabbed pages. onCreate wires the pager, tabs, progress, login and settings containers and
 * the status buttons, may start a login from a VIEW intent URI, and seeds the title and online
 * status from the local database. The Meteor data callbacks route each added or changed document
 * by collection name through updateUI to the matching pager page, the settings fragment or the
 * toolbar. Connection, exception and login callbacks switch screens with setView, and mView keeps
 * the current screen across recreation. Callbacks are registered in onResume until onRestart has
 * run, and the Meteor callback is removed in onDestroy.
 */
package com.ralveza.smarthome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.MeteorCallback;
import im.delight.android.ddp.MeteorSingleton;
import im.delight.android.ddp.db.Collection;
import im.delight.android.ddp.db.Document;
import im.delight.android.ddp.db.Query;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class MainActivity extends AppCompatActivity implements MeteorCallback, DDPLoginCallback, LoginFragment.OnFragmentInteractionListener  {


    /**
     * Shared connection taken from MeteorSingleton in onCreate; every lookup in this class reads
     * its local database.
     */
    private Meteor mMeteor;
    private boolean mOnStopped = false;
    /**
     * Stays false until the first onRestart, so onResume registers the callbacks and picks a
     * screen only on resumes before any restart of this instance.
     */
    private boolean mResumed = false;
    private boolean mAfterLoginActivity = false;

    /**
     * Gives other classes the same Meteor instance this activity uses.
     */
    public Meteor getMeteor() {
        return mMeteor;
    }


    /**
     * Screen codes for setView; mView holds one of them and it is saved under VIEW_KEY.
     */
    public static final int VIEW_MAIN = 0;
    public static final int VIEW_LOGIN = 1;
    public static final int VIEW_PROGRESS = 2;
    public static final int VIEW_SETTINGS = 3;

    /**
     * Written by setView and by onRestoreInstanceState.
     */
    private int mView = VIEW_MAIN;

    public static final String VIEW_KEY = "view";

	/**
	 * Time in milliseconds of the previous toolbar click, and the count of consecutive clicks that
	 * each came within 1000 ms of the one before.
	 */
	private long mLastTitleClicked = 0;
    private int mTitleClickedCount = 0;

    /**
     * Only incremented inside the disconnect log message.
     */
    private int disconnect_count = 0;

	@Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stores the visible screen so onRestoreInstanceState can show it again after recreation.
        outState.putInt(VIEW_KEY, mView);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0, which is VIEW_MAIN, when the key is absent.
        mView = savedInstanceState.getInt(VIEW_KEY);
        // setView is needed here as well as the field write, because only setView applies the
        // visibilities to the freshly created views.
        setView(mView);
    }

	@Override
	public void onBackPressed() {
		// Back from settings returns to the main pager instead of leaving the activity; the other
		// screens use the default behaviour.
		if (mView == VIEW_SETTINGS)
		{
			setView(VIEW_MAIN);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Makes exactly one group visible: pager plus tabs for VIEW_MAIN, the progress view, the login
	 * container or the settings container. On API 18 and later each group also fades to alpha 1 or
	 * 0 over the platform's short animation time; older versions only switch visibility. An
	 * unknown code hides all groups.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setView(final int view)
	{
        System.out.println("Set View " + view);
        mView = view;
        // The status buttons are hidden on the progress and login screens; on main and settings
        // they are left as setStatus last set them.
        if ((view != VIEW_MAIN) && (view != VIEW_SETTINGS))
        {
            mStatusButtonOffline.setVisibility(View.GONE);
            mStatusButtonOnline.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the incoming group can be seen while its alpha
            // rises, and set again in the end listener once the fade is over.
            mViewPager.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
            // Each setView call sets a new listener on the view's animator, so the end callback
            // applies the screen from the latest call.
            mViewPager.animate().setDuration(shortAnimTime).alpha(
                    view == VIEW_MAIN ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mViewPager.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
                }
            });
            mTabLayout.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
            mTabLayout.animate().setDuration(shortAnimTime).alpha(
                    view == VIEW_MAIN ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mTabLayout.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
                }
            });

            mProgressView.setVisibility(view == VIEW_PROGRESS ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    view == VIEW_PROGRESS ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(view == VIEW_PROGRESS ? View.VISIBLE : View.GONE);
                }
            });

            mLoginContainer.setVisibility(view == VIEW_LOGIN ? View.VISIBLE : View.GONE);
            mLoginContainer.animate().setDuration(shortAnimTime).alpha(
                    view == VIEW_LOGIN ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginContainer.setVisibility(view == VIEW_LOGIN ? View.VISIBLE : View.GONE);
                }
            });

            mSettingsContainer.setVisibility(view == VIEW_SETTINGS ? View.VISIBLE : View.GONE);
            mSettingsContainer.animate().setDuration(shortAnimTime).alpha(
                    view == VIEW_SETTINGS ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSettingsContainer.setVisibility(view == VIEW_SETTINGS ? View.VISIBLE : View.GONE);
                }
            });

        }
        else
        {
            mProgressView.setVisibility(view == VIEW_PROGRESS ? View.VISIBLE : View.GONE);
            mViewPager.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
            mTabLayout.setVisibility(view == VIEW_MAIN ? View.VISIBLE : View.GONE);
            mLoginContainer.setVisibility(view == VIEW_LOGIN ? View.VISIBLE : View.GONE);
            mSettingsContainer.setVisibility(view == VIEW_SETTINGS ? View.VISIBLE : View.GONE);
        }

	}

    /**
     * Action codes passed to updateUI; updateUI does not branch on them, and no callback here
     * passes DELETED.
     */
    public static final int ADDED   = 0;
    public static final int UPDATED = 1;
    public static final int DELETED = 2;


	/**
	 * Application object cast in onCreate; it performs login and logout and reports results
	 * through onLogin.
	 */
	private SmarthomeApplication mApplication;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
	/**
	 * Linked to the pager in onCreate, so its tabs follow the adapter's pages and titles.
	 */
	private TabLayout mTabLayout;
	/**
	 * Shown while connecting, logging in or out, and after a disconnect or exception.
	 */
	private View mProgressView;
	/**
	 * Контейнер авторизации
	 */
	private LinearLayout            mLoginContainer;

    /**
     * Контейнер настроек
     */
    private LinearLayout            mSettingsContainer;

	private LoginFragment mLoginFragment;

    private NestedScrollView mNestedScrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Registers the Font Awesome module with Iconify before the layout is inflated, so icon
		// names used by the views can be resolved.
		Iconify.with(new FontAwesomeModule());
        mMeteor = MeteorSingleton.getInstance();

		setContentView(R.layout.activity_main);
		// The cast throws ClassCastException if the manifest does not declare SmarthomeApplication
		// as the application class.
		mApplication = (SmarthomeApplication)getApplication();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        String userId;
        String loginToken;

        // A VIEW intent with a data URI logs in directly; segment 0 of the path is ignored. For
        // the path /a/u/t the three segments give userId u and token t; for /a/t the two segments
        // give token t for the token login. Any other segment count is ignored.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // Clearing the action stops the same URI from logging in again when the activity is
            // recreated with the same intent.
            getIntent().setAction("");
            if (data.getPathSegments().size() == 3) {
                userId = data.getPathSegments().get(1);
                loginToken = data.getPathSegments().get(2);
                System.out.println("URI login " + userId);
                mApplication.Login(userId, loginToken);
            }
            else if (data.getPathSegments().size() == 2)
            {
                loginToken = data.getPathSegments().get(1);
                System.out.println("Token URI login");
                mApplication.LoginWithSmarthomeToken(loginToken);
            }
        }


		// The toolbar becomes the action bar, so setTitle in setCaption writes the device caption
		// into it.
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

		mTabLayout = findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

		mProgressView = findViewById(R.id.login_progress);
		mLoginFragment = (LoginFragment)getSupportFragmentManager().findFragmentById(R.id.login_fragment);
		mLoginContainer = findViewById(R.id.login_fragment_container);
        mSettingsContainer = findViewById(R.id.settings_fragment_container);

		// These must be found before setView or setStatus runs, since both use them without a null
		// check.
		mStatusButtonOnline = findViewById(R.id.statusButtonOnline);
		mStatusButtonOffline = findViewById(R.id.statusButtonOffline);

		// A long press on the toolbar opens the caption dialog, passing the method name and the
		// current title; returning false leaves the event unconsumed.
		toolbar.setOnLongClickListener(
				new View.OnLongClickListener()
				{
                    @Override
                    public boolean onLongClick(View v) {
                        FragmentManager fm = getSupportFragmentManager();
                        String device_caption = (String) getTitle();
                        CaptionDialogFragment c = CaptionDialogFragment.newInstance("device.update_caption", device_caption);
                        c.show(fm, "dialog");
                        return false;
                    }
                }
		);

		toolbar.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
                    public void onClick(View v) {
                        long now = Calendar.getInstance().getTimeInMillis();
                    	// Each click more than 1000 ms after the previous one restarts the count
                    	// at 0. The post-increment compares the old value, so the branch fires
                    	// when the count is already 11: a first click and then twelve more, each
                    	// under 1000 ms apart, make 13 clicks.
                    	if ( now - mLastTitleClicked > 1000 )
                    	{
                    		// slow clicks
                    		mTitleClickedCount = 0;
                    	}
                    	else
                    	{
                    		// quick clicks
                    		if (mTitleClickedCount++ > 10)
                    		{
								// test mode
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
								boolean test = sharedPref.getBoolean("test", false);
								SharedPreferences.Editor editor = sharedPref.edit();
								// Flips the test flag. commit writes synchronously, so the new
								// value is on disk before the process is killed; the app starts
								// again with the other mode.
								editor.putBoolean("test", test ? false : true);
								editor.commit();
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							}
						}
						// Updated on every click, so the 1000 ms window is measured between
						// consecutive clicks, not from the start of the run.
						mLastTitleClicked = now;
                    }
				}
		);
		// set the current status
		Collection cUsers    = mMeteor.getDatabase().getCollection("users");
		// spin up the query builder
		Query  qStatus     = cUsers.whereNotNull("status");
		// execute the query and get the single returned document
		Document dStatus = qStatus.findOne();
		if ( dStatus != null )
		{
			// set status
			setStatus(dStatus);
		}
        // The first devices document, if any, sets the title; setCaption accepts null.
        Document device = mMeteor.getDatabase().getCollection("devices").findOne();
        setCaption(device);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Undoes the addCallback made in onResume so the singleton stops calling this destroyed
        // activity.
        mMeteor.removeCallback(this);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

		// True marks settings and logout as handled; other items fall through to the superclass.
		boolean ret = true;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
			setView(VIEW_SETTINGS);
        }
		else if (id == R.id.action_logout) {
			// The progress screen is shown first, and stays until onLogin or another callback
			// switches it.
			setView(VIEW_PROGRESS);
			mApplication.Logout();
        }
		else
		{
			ret = super.onOptionsItemSelected(item);
		}

        return ret;
    }

    @Override
    public void onDataAdded(String collectionName, String documentID, String newValuesJson) {
        // a document has been added to the local database
        System.out.println("Data added to <" + collectionName + "> in document <" + documentID + ">");
        System.out.println("    Added: " + newValuesJson);
		// Both add and change lead to updateUI, which reads the whole current document, not just
		// the JSON given here.
		updateUI(collectionName, documentID, ADDED);
	}

    @Override
    public void onDataChanged(String collectionName, String documentID, String updatedValuesJson, String removedValuesJson) {
        // a document has been changed in the local database
        System.out.println("Data changed in <" + collectionName + "> in document <" + documentID + ">");
        System.out.println("    Updated: " + updatedValuesJson);
        System.out.println("    Removed: " + removedValuesJson);
		updateUI(collectionName, documentID, UPDATED);
    }

    @Override
    public void onDataRemoved(String collectionName, String documentID) {
        // a document has been removed from the local database
    }


	@Override
	public void onDisconnect() {

        System.out.println("Disconnected " + mMeteor.isConnected() + disconnect_count++);
        // Any disconnect hides the main, login and settings screens behind the progress view.
        setView(VIEW_PROGRESS);

	}

	@Override
	public void onException(Exception e) {
        System.out.println("Exception");
        // Same screen switch as onDisconnect; the null check guards the stack trace print only.
        setView(VIEW_PROGRESS);
		if (e != null)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the document by ID in the local collection and hands it to whichever fragments show
	 * that collection. Pager pages are found by the tag android:switcher:<pager id>:<position>,
	 * which FragmentPagerAdapter gives the fragments it adds; the positions follow getItem: 0
	 * lamps, 1 wallplugs, 2 doors, 3 sensors, 4 climates. A page not yet created gives null and
	 * the update is skipped. Unknown collection names are ignored.
	 */
	private void updateUI(String collectionName, String documentID, int action)
	{
        switch (collectionName) {
            case "lamps": {
                Collection cLamps = mMeteor.getDatabase().getCollection(collectionName);
                Document lamp = cLamps.getDocument(documentID);
                LightsFragment lf = (LightsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":0");
                if (lf != null) {
                    lf.setDocument(lamp);
                }
            }
            break;
            case "wallplugs": {
                Collection cWallplugs = mMeteor.getDatabase().getCollection(collectionName);
                Document wallplug = cWallplugs.getDocument(documentID);
                LightsFragment lf = (LightsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":1");
                if (lf != null) {
                    lf.setDocument(wallplug);
                }
            }
            break;
            case "sensors": {
                Collection cSensors = mMeteor.getDatabase().getCollection(collectionName);
                Document sensor = cSensors.getDocument(documentID);
                LightsFragment lf = (LightsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":3");
                if (lf != null) {
                    lf.setDocument(sensor);
                }
            }
            break;
            case "climates": {
                Collection cClimates = mMeteor.getDatabase().getCollection(collectionName);
                Document climate = cClimates.getDocument(documentID);
                ClimateFragment cf = (ClimateFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":4");
                if (cf != null)
                {
                    cf.setDocument(climate);
                }
            }
            break;
            case "doors": {
                Collection cDoors = mMeteor.getDatabase().getCollection(collectionName);
                Document door = cDoors.getDocument(documentID);
                LightsFragment lf = (LightsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":2");
                if (lf != null) {
                    lf.setDocument(door);
                }
            }
            break;
            // A device document configures the doors page and the climate page, fills the settings
            // fragment and sets the toolbar title.
            case "devices": {
                Collection cDevices = mMeteor.getDatabase().getCollection(collectionName);
                Document device = cDevices.getDocument(documentID);
                System.out.println("Device " + device);

                // настройки кнопок для окна дверей
                DoorsFragment df = (DoorsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":2");
                if (df != null) {
                    df.setDevice(device);
                }

                // The settings fragment is looked up by its layout ID, not by a pager tag, because
                // it lives in the settings container outside the pager.
                SettingsFragment sf = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
                if (sf != null) {
                    sf.setDocument(device);
                }

                ClimateFragment cf = (ClimateFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":4");
                if (cf != null) {
                    cf.setDevice(device);
                }
                setCaption(device);
            }
            break;
            case "users": {
                Collection cUsers = mMeteor.getDatabase().getCollection(collectionName);
                Document dev_status = cUsers.getDocument(documentID);
                System.out.println("Dev status " + dev_status);
                // Any change to a users document refreshes the online and offline buttons.
                setStatus(dev_status);
            }
            break;
            case "firmwares": {
                Collection cFirmwares = mMeteor.getDatabase().getCollection(collectionName);
                Document firmware = cFirmwares.getDocument(documentID);
                System.out.println("Firmware " + firmware);

                SettingsFragment sf = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
                if (sf != null) {
                    // Firmware documents only reach the settings fragment.
                    sf.setFirmware(firmware);
                }
            }
        }
	}
    /**
     * Leaves the title unchanged when the document or its caption field is null.
     */
    private void setCaption(Document d)
    {
        if ( d != null ) {
            Object deviceCaption = d.getField("caption");
            if (deviceCaption != null) {
                setTitle((String)deviceCaption);
            }
        }
    }
	/**
	 * Reads the status field as a map and its online entry as a Boolean; true shows only the
	 * online button, false only the offline one. A null document or status changes nothing.
	 */
	private void setStatus(Document d)
	{
        if ( d != null ) {

            LinkedHashMap status = (LinkedHashMap)d.getField("status");
            if ( status != null) {
                Boolean dev_online = (Boolean) status.get("online");
                if (dev_online) {
                    mStatusButtonOffline.setVisibility(View.GONE);
                    mStatusButtonOnline.setVisibility(View.VISIBLE);
                } else {
                    mStatusButtonOffline.setVisibility(View.VISIBLE);
                    mStatusButtonOnline.setVisibility(View.GONE);
                }
            }
		}
	}

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments so it is restored when the framework
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = rootView.findViewById(R.id.section_label);
            // Fills the label from the section_format string with the stored number.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }


    /**
     * Online and offline indicators; setStatus makes exactly one of them visible and setView hides
     * both on the progress and login screens.
     */
    private Button mStatusButtonOnline;
	private Button mStatusButtonOffline;

    @Override
    public void onConnect(boolean signedInAutomatically) {
        // Only logs; leaving the progress screen is done in onLogin.
        System.out.println("Connected");
        System.out.println("Is logged in: " + mMeteor.isLoggedIn());
        System.out.println("User ID: " + mMeteor.getUserId());
    }

	private void subscribe()
	{
        mMeteor.subscribe("lamps");
	}

	private void callLogin()
	{
		// Shows the login container, whose fragment reports its entries through
		// onFragmentInteraction.
		setView(VIEW_LOGIN);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		System.out.println("Activity result " + requestCode + resultCode + data + this);
        // A result of RESULT_OK logs in with the returned login and password extras, and
        // RESULT_CANCELED shows the login screen; other result codes change nothing.
        mAfterLoginActivity = false;
		switch (resultCode)
		{
			case RESULT_OK:
			{
				// Call Login
				setView(VIEW_PROGRESS);
				// Empty strings are used when no data intent came back.
				String emailStr = "";
				String passwordStr = "";
				if ( data != null ) {
					emailStr = data.getStringExtra("login");
					passwordStr = data.getStringExtra("password");
				}
				mApplication.Login(emailStr, passwordStr);
			}
			break;
			case RESULT_CANCELED:
			{
				callLogin();
			}
			break;
		}
    }

	@Override
	public void onLogin(boolean successfully) {
		// Called through the login callback set in onResume: success shows the main pager, failure
		// returns to the login screen.
		if ( successfully )
		{
			setView(VIEW_MAIN);
		}
		else
		{
			callLogin();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
        // Set here but not read in this class.
        mOnStopped = false;
        System.out.println("MainActivity OnResume");
        if (!mResumed) {
            mApplication.setLoginCallback(this);
            mMeteor.addCallback(this);
            // Not connected: show progress until a callback changes it. Connected with a stored
            // login error: show the login screen. Otherwise the current screen stays.
            if (!mMeteor.isConnected()) {
                setView(VIEW_PROGRESS);
            } else {
                if (mApplication.isLoginError()) {
                    callLogin();
                }
            }
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("MainActivity OnPause");
    }

	@Override
	protected void onStop() {
		super.onStop();
        System.out.println("MainActivity OnStop");
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("MainActivity OnRestart");
        // Later onResume calls skip registration; the callbacks registered earlier stay active
        // until onDestroy.
        mResumed = true;
    }

    /**
     * Авторизация с введёнными логином и паролем после небольшой задержки
     */
    @Override
    public void onFragmentInteraction(final String login, final String password)
    {
        setView(VIEW_PROGRESS);
        // The Handler is created on the UI thread, so the delayed Login runs on the main thread
        // about 1000 ms after the progress screen is shown.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mApplication.Login(login, password);
            }
        }, 1000);
    }
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the fragment for each page; the order must match the tags in updateUI and the
         * titles in getPageTitle. The first argument of each page factory is the collection name
         * that updateUI routes to that page.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
			Fragment f = null;
			switch ( position )
			{
				case 0:
				{
                    f = LightsFragment.newInstance("lamps", "fa-lightbulb-o", "fa-lightbulb-o", "#fbff00", "#a5a5a5", R.layout.fragment_lights_2, 6);
				} break;
				case 1:
				{
                    f = LightsFragment.newInstance("wallplugs", "fa-plug", "fa-plug", "#fbff00", "#a5a5a5", R.layout.fragment_lights_2, 4);
				} break;
				case 2:
				{
                    f = DoorsFragment.newInstance("doors","fa-lock", "fa-unlock-alt", "#fbff00", "#a5a5a5", R.layout.fragment_doors, 1);
				} break;
                case 3:
                {
                    f = LightsFragment.newInstance("sensors", "fa-check-circle", "fa-exclamation-circle", "#00ff00", "#ff0000", R.layout.fragment_sensors, 3);
                } break;
				case 4:
				{
                    f = new ClimateFragment();
				} break;
				default:
				{
					// Only reached for positions above 4, numbered from 1.
					f = PlaceholderFragment.newInstance(position + 1);
				} break;
			}
			return f;
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 4 give a null title.
			String s = null;
			switch ( position )
			{
				case 0:
					s = "ОСВЕЩЕНИЕ";
					break;
				case 1:
					s = "РОЗЕТКИ";
					break;
				case 2:
					s = "ОХРАНА";
					break;
                case 3:
                    s = "ДАТЧИКИ";
                    break;
				case 4:
					s = "КЛИМАТ";
					break;
			}
            return s;
        }
    }


}
