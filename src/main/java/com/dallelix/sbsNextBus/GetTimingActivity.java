/*
 * Looks up live arrival times for a bus stop and shows each service at that stop as a card in a
 * list, newest lookups at the top. A lookup starts from the button, the keyboard's Go action, a
 * row's refresh button or a pending "stop,service" string from the host activity; SonClick checks
 * the input and the network, then getJSONData sends an asynchronous request, turns each service in
 * the JSON reply into a Result, drops older entries for the same service and stop, and prepends
 * the new ones to resultArray, which TimingItemAdapter renders. A second path, GetBusTimingTask
 * with parseXML, fills the same list from an XML feed. A location client, connected between
 * onStart and onStop, caches the last known position so getBusCoordins can offer stops within 850
 * metres in a dialog that fills the stop field. The handlers share mutable fields (resultArray,
 * resultObj, setError, pd and the edit fields) and expect the host to be MainScreenActivity.
 */
package com.dallelix.sbsNextBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A Fragment that also receives the location client's callbacks; mGoogleApiClient is built in
 * onCreateView, connected in onStart, disconnected in onStop, and onConnected stores the last
 * known location that the nearby-stop search needs.
 */
public class GetTimingActivity extends Fragment  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener 
{
	/**
	 * Renders resultArray, so it must be told through notifyDataSetChanged whenever that list
	 * changes.
	 */
	TimingItemAdapter timingItemAdapter;
	/**
	 * Results shown in the list. Every insert goes at index 0, and any older entry with the same
	 * trimmed service number and stop code is removed before the new one is added.
	 */
	ArrayList<Result> resultArray;
	/**
	 * busNumberEdit holds the service number and busStopEdit the stop code; both lookups and
	 * bookmarks need the stop code to be exactly 5 characters long.
	 */
	EditText busNumberEdit,busStopEdit;
	Button getTimingBtn,savedFavBtn;
	ImageButton getLoc;
	/**
	 * Spinner of prefix and suffix strings from R.array.postfix; choosing an entry rewrites the
	 * service-number text.
	 */
	Spinner spinFix;
	/**
	 * Every stop read from the bundled JSON asset by getBusCoordins; getBusStopNearBy filters it
	 * by distance.
	 */
	ArrayList<BusStop> busStopArray; 
	ListView timingList;
	String selecteditem;
	/**
	 * Progress dialog opened when the timing request starts and dismissed in both the success and
	 * the failure handler.
	 */
	ProgressDialog pd;
	ArrayList<String> historyList = new ArrayList<String>();
	ArrayList<String> postfixList = new ArrayList<String>();
	ArrayList<String> postfixArray;
	/**
	 * Results of a single JSON response, kept in server order until they are all prepended to
	 * resultArray.
	 */
	ArrayList<Result> tempArray;
	XmlPullParserFactory pullParserFactory;
	/**
	 * Result being built right now; shared by parseXML and the JSON success handler, so only one
	 * parse may run at a time.
	 */
	Result resultObj;
	/**
	 * True when the XML reply closed an error element or the HTTP request failed. Each parse and
	 * request resets it first, and it decides whether the list is refreshed.
	 */
	boolean setError=false;
	/*
	 * nextBusTimeA           - Next Bus Information
	 * subBusTimeA            - Subsequent Bus Information
	 * busNoLabelA            - Bus No
	 * nextBusWab             - Wheelchair Accessible for Next Bus
	 * subBusWab              - Wheelchair Accessible for Subsequent Bus
	 * nextBusLoad            - Next Bus Capacity
	 * subBusLoad             - Subsequent Bus Capacity
	 * busTowardsA 			  - Destination
	 * */
	TextView nextBusTimeA, subBusTimeA, busNoLabelA, busTowardsA;
	/**
	 * Row views, reassigned on every getView call, so they always refer to the row built most
	 * recently and not to any row in particular.
	 */
	TextView nextBusTime, subBusTime, subBus3Time, busNoLabel, busStopLabel,busTowards,busOperatorLabel;
	ImageButton btnRefresh,btnBookmark;
	ImageView nextBusWab,nextBusJam,nextBusLoad,subBusWab,subBusJam,subBusLoad,subBus3Wab,subBus3Jam,subBus3Load;	
	RelativeLayout subPanel;
	/**
	 * Fonts loaded once from assets in onCreateView and applied to every row.
	 */
	Typeface tfBold,tfLight,tfThin,tfC,tfCBold,tfCLight;
	/**
	 * Device details filled in on each onResume and sent as query parameters by GetBusTimingTask.
	 */
	String ipAddress,osVersion,udid; 
	
	/**
	 * Application identifier sent as the name parameter of the XML request.
	 */
	String appname = "SBSNextBus|Version4.5.06042012";
	String irisKey = "YOUR_IRIS_KEY";
	InterstitialAd mInterstitialAd;
	/**
	 * Interstitial counter: the ad shows when it is 0, and it wraps to 0 on reaching
	 * adCounterLimit. Starting at 8, lookups made while an ad is loaded take it 8 to 9, then 9 to
	 * 10 which wraps to 0, so the third such lookup shows the ad and every tenth after that.
	 */
	int intAdCounter = 8;
	int adCounterLimit = 10;
	Location mLastLocation;
	/**
	 * Copies of mLastLocation taken in onConnected; they stay 0.0 until a location is known.
	 */
	double mLastLocationLat=0.0,mLastLocationLng=0.0;
	private static final String DIALOG_ERROR = "dialog_error";
	    // Bool to track whether the app is already resolving an error
	private boolean mResolvingError = false;
	/**
	 * Request code passed both to startResolutionForResult and to the Play services error dialog.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Both lists receive the stops within 850 metres; resultbusStopArray is also sorted by
	 * distance and is what the picker dialog shows.
	 */
	List<BusStop> initialBusStopArray;
	ArrayList<BusStop> resultbusStopArray;
	String userInputBusNo,userInputBusStop;
	
	
	/**
	 * Builds the location client, hands this fragment's tag to the host activity, inflates the
	 * layout, sets up both ad types, the result list, the suffix spinner, the fonts and all input
	 * listeners. The host must be MainScreenActivity, otherwise the cast throws
	 * ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		  mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this)
	                .addApi(LocationServices.API)
	                .build();
		  ((MainScreenActivity)getActivity()).setTabFragmentTiming(getTag());
		  // Created before the adapter is attached, because getCount reads its size on the first
		  // layout.
		  resultArray= new ArrayList<Result>();
		  View view = inflater.inflate(R.layout.main_timing_screen,container,false);
		  mInterstitialAd = new InterstitialAd(getActivity());
		  mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		  // First interstitial load; the listener below reloads after each close so that SonClick
		  // usually finds an ad ready.
		  requestNewInterstitial();
		  
		  mInterstitialAd.setAdListener(new AdListener() {
		        @Override
		        public void onAdClosed() {
		            requestNewInterstitial();
		        }
		    });
		  
		  AdView mAdView = (AdView) view.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		    
		  // checkFirstTime returns false only when its flag was not yet stored (and stores it
		  // then), so the keyboard is hidden on that first run only.
		  boolean ranBefore = checkFirstTime();
		  Log.d("checkFirstTime()",ranBefore + ".");
		  if(ranBefore==false){
			// Closing the keyboard 
			  Log.d("aaa", "sss");
		      getActivity().getWindow().setSoftInputMode(
				      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		  }
		  timingList = (ListView)view.findViewById(R.id.timingList);
		  timingItemAdapter = new TimingItemAdapter();
		  timingList.setAdapter(timingItemAdapter);
		  timingList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	  Log.d("1","1" + position);
		        }
		    });
		  busNumberEdit = (EditText)view.findViewById(R.id.busNumberEdit);
		  
		  busStopEdit = (EditText)view.findViewById(R.id.busStopEdit);
		  getTimingBtn = (Button)view.findViewById(R.id.getTimingBtn);
		  savedFavBtn = (Button)view.findViewById(R.id.savedFavBtn);
		  getLoc = (ImageButton)view.findViewById(R.id.getLocation);
		  // Spinner entries come from resources; onResume and updateText reset the selection to
		  // position 0.
		  String[] postFixXml = getResources().getStringArray(R.array.postfix);
		  spinFix = (Spinner) view.findViewById(R.id.spinnerFix);
		  ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, postFixXml); //selected item will look like a spinner set from XML
		  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  spinFix.setAdapter(spinnerArrayAdapter);
		  tfBold = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Bold.ttf");
		  tfLight = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		  tfThin = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");
		  
		  tfC = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
		  tfCBold = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
		  tfCLight = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Light.ttf");
		  
		  //apending to the textbox
		  spinFix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		    {
		        @Override
		        public void onItemSelected(
		            AdapterView adapter, View v, int position, long id) {
		        	// An empty entry leaves the field unchanged; the four listed codes are put in
		        	// front of the service number and any other entry is put after it. With "12"
		        	// typed, choosing "CT" gives "CT12". Each selection edits the text again, so
		        	// choosing twice adds the string twice.
		        	selecteditem = spinFix.getItemAtPosition(position).toString();
		        	if(selecteditem.equalsIgnoreCase("")){
		        		
		        	}else if(selecteditem.equalsIgnoreCase("CT") || selecteditem.equalsIgnoreCase("NR") || selecteditem.equalsIgnoreCase("RWS") || selecteditem.equalsIgnoreCase("BPS") ){
		        		String newbusNo = selecteditem + busNumberEdit.getText().toString();
		        		busNumberEdit.setText(newbusNo);
		        	}else{
		        	    String newbusNo = busNumberEdit.getText().toString() + selecteditem;
		        		busNumberEdit.setText(newbusNo);
		        	}
		        }
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
		    });
		  
		  // Shows the tapped row position as a toast.
		  timingList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	  Toast.makeText(getActivity(), "You clicked on " + position, Toast.LENGTH_SHORT).show();
		        }
		    });
		  // The button, the keyboard's Go action and each row's refresh button all lead to
		  // SonClick.
		  getTimingBtn.setOnClickListener(new View.OnClickListener(){
	            
	            @Override
	            public void onClick(View v) {
	                SonClick();	
	            }
	        });
		  // Bookmarks the typed pair as the string "stop,service", which is the same format
		  // updateText splits. Nothing happens unless both fields are non-empty and the stop code
		  // has exactly 5 characters.
		  savedFavBtn.setOnClickListener(new View.OnClickListener(){
	            
	            @Override
	            public void onClick(View v) {
	            	String busNo = busNumberEdit.getText().toString();
	            	String busStop = busStopEdit.getText().toString();
	            	if(!busNo.equals("") && !busStop.equals("") && (busStop.length()==5)) {
	            		Log.d("busNumberEdit",busNo + "," + busStop);
	            		String tabOfFragmentPref = ((MainScreenActivity)getActivity()).getTabFragmentPref();
	            		// The favourites fragment is found by the tag the host recorded for it; it
	            		// is null while that tab has not been created, and then only the stored
	            		// string is handed over.
	            		savePref fragmentPref = (savePref)getActivity().getSupportFragmentManager().findFragmentByTag(tabOfFragmentPref);
	            		if(fragmentPref == null){
	            			((MainScreenActivity)getActivity()).putSaveForPref(busStop + "," + busNo);
	            		}else{
	            			((MainScreenActivity)getActivity()).putSaveForPref(busStop + "," + busNo);
	            			fragmentPref.updateText(busStop + "," + busNo);
	            		}
	            		((MainScreenActivity)getActivity()).getPager().setCurrentItem(2);
	            	}
	            }
	        });
		  // Starts the nearby-stop search, which needs a location already supplied by onConnected.
		  getLoc.setOnClickListener(new View.OnClickListener(){
			  @Override
	            public void onClick(View v) {
	                getBusCoordins();
	            }
		  });
		  // Go on the stop field acts like the timing button; other actions return false so the
		  // default editor handling still runs.
		  busStopEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_GO) {
		                SonClick();
		                handled = true;
		            }
		            return handled;
		        }
		    });
		  return view;
	}
	/**
	 * Loads a fresh interstitial, using a request marked with a test-device id; it runs once at
	 * creation and again after every close.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();//testing device

	    mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Runs one lookup: counts toward the interstitial, hides the keyboard, checks that the stop
	 * code has 5 characters and that Wi-Fi or mobile data is connected, then calls updateDetail
	 * and getJSONData. The request is made by stop code only, so every service at that stop comes
	 * back, whatever service number was typed.
	 */
	public void SonClick(){
		// The counter only advances while an ad is loaded, so lookups made while no ad is ready do
		// not count.
		if (mInterstitialAd.isLoaded()) {
			Log.d("intAdCounter",intAdCounter + ".");
			if(intAdCounter == 0){
				mInterstitialAd.show();
			}
			intAdCounter++;
			if(intAdCounter == adCounterLimit){
				intAdCounter = 0;
			}
	    }
		
        String busNo = busNumberEdit.getText().toString();
        String busStop = busStopEdit.getText().toString();
    	//Closing the keyboard 
    	InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    	// Exactly 5 characters are required; "1234" or "123456" only shows the toast and no
    	// request is made.
    	if(busStop.equals("") || busStop.length()!=5){   
        	Toast.makeText(getActivity(), "Please make sure there is a valid BUS STOP number", Toast.LENGTH_SHORT).show(); 
    	}
    	else{
    		ConnectivityManager conMgr =  (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    		// A Wi-Fi-only device has no mobile network info.
    		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		// Either Wi-Fi or mobile data in the CONNECTED state allows the request; otherwise a
    		// dialog explains that a connection is needed.
    		if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED 
    				|| (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)) {
    			    updateDetail();
    			    getJSONData();
    		        } else {
    		    new AlertDialog.Builder(getActivity())
                .setMessage("The app requires either GRPS or Wifi in order to be fully functional.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                        }
                    })
                .show();
    		}
    	
    	}
    }
	/**
	 * Resets the suffix spinner, refreshes the device details used by the XML request and, if
	 * another screen left a "stop,service" string with the host, loads it through updateText,
	 * which also starts a lookup.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    spinFix.setSelection(0);
	    ipAddress = getLocalIpAddress();
	    osVersion = Build.VERSION.RELEASE;
	    udid = Settings.System.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
	    String saved = ((MainScreenActivity)getActivity()).getSaveForTiming();
	    if(saved!=null){
	    	updateText(saved);
	    }
	}
	@Override
	public void onStart() {
	    // Connecting here and disconnecting in onStop means the location is only refreshed while
	    // the fragment is started.
	    super.onStart();

	    // Connect the client. Don't re-start any resolution mess when the activity has been stopped.
	    if (!mResolvingError){
	    	mGoogleApiClient.connect();
	    }
	    
	}
	@Override
	public void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}
	public void updateDetail(){
	}
	/**
	 * Removes from resultArray every entry whose trimmed service number and stop code match the
	 * current field text. Indexes are gathered in ascending order, then sorted in descending order
	 * so that each removal does not shift the indexes still waiting; with matches at 1 and 3,
	 * index 3 goes first, then 1.
	 */
	public void checkForDuplicates(){
		   //Check for duplicates
        ArrayList<Integer> toRemove = new ArrayList<Integer>();  
        String busNo = busNumberEdit.getText().toString();
        String busStop = busStopEdit.getText().toString();
        for(int i=0;i<resultArray.size();i++){
        	Result r = resultArray.get(i);
        	String truncateStr = r.getServiceNo().trim();
        	Log.d("checkForDuplicates",i + " -" + truncateStr + "/" +  r.getBusStop().trim());
        	if(truncateStr.equals(busNo.trim()) && r.getBusStop().trim().equals(busStop.trim()) ){
        		Log.d("Duplicate Found!","Duplicate Found! in" + i);
        		toRemove.add(i);
        	}
        }
        Comparator<Integer> comparator = Collections.reverseOrder();
        Collections.sort(toRemove, comparator);
        for(int j=0;j<toRemove.size();j++){
        	// getPos is a primitive int, so remove(int) deletes by position; an Integer here would
        	// select remove(Object) instead.
        	int getPos = toRemove.get(j);
        	resultArray.remove(getPos);
        }
	}
	/**
	 * Same removal as checkForDuplicates, but for a given service and stop; the JSON handler calls
	 * it for each parsed service before adding that service's new result.
	 */
	public void checkForDuplicatesv2(String busNo,String busStop){
		   //Check for duplicates
	    ArrayList<Integer> toRemove = new ArrayList<Integer>();  
	    for(int i=0;i<resultArray.size();i++){
	    	Result r = resultArray.get(i);
	    	String truncateStr = r.getServiceNo().trim();
	    	Log.d("checkForDuplicates",i + " -" + truncateStr + "/" +  r.getBusStop().trim());
	    	if(truncateStr.equals(busNo.trim()) && r.getBusStop().trim().equals(busStop.trim()) ){
	    		Log.d("Duplicate Found!","Duplicate Found! in" + i);
	    		toRemove.add(i);
	    	}
	    }
	    Comparator<Integer> comparator = Collections.reverseOrder();
	    Collections.sort(toRemove, comparator);
	    for(int j=0;j<toRemove.size();j++){
	    	int getPos = toRemove.get(j);
	    	resultArray.remove(getPos);
	    }
	}
    /**
     * Walks the pull-parser events. A result start tag begins a new Result with an empty
     * destination and the stop code from the field; child tags fill it in; nextbus and
     * subsequentbus raise flags that send the following t and wab tags to the next-bus or the
     * subsequent-bus fields. Each closing result tag prepends the object, and a closing error tag
     * sets setError.
     */
    private void parseXML(XmlPullParser myParser) throws XmlPullParserException, IOException
    {
    	int event = myParser.getEventType();
    	boolean nextbusnest=false,subbusnest=false;
    	// Cleared so that an error element seen in an earlier reply does not block this one.
    	setError=false;
    	while (event != XmlPullParser.END_DOCUMENT)
    	{
    		String name=null,serviceNum,towards,t1,t3,wab1,wab3;
    		switch (event)
    		{
    			case XmlPullParser.START_TAG:
    				name = myParser.getName();
    				// resultObj stays null until the first result tag, so any tags before it are
    				// ignored.
    				if (name.equals("result")){
    					resultObj= new Result();
    					resultObj.setTowards("");
    					resultObj.setBusStop(busStopEdit.getText().toString());
    				}else{
    					if(resultObj!= null){
	    					if (name.equals("service_no"))
	    					{
	    						serviceNum=myParser.nextText();
	    						Log.d("serviceNo",serviceNum + ".");
	    						resultObj.setServiceNo(serviceNum);
	    					}
	    					else if(name.equals("towards")){
	    						towards=myParser.nextText();
	    						Log.d("towards",towards + ".");
	    						resultObj.setTowards(towards);
	    					}
	    					else if (name.equals("nextbus"))
	    					{
	    						nextbusnest=true;
	    					}
	    					else if (name.equals("t") && nextbusnest==true )
	    					{
	    						t1=myParser.nextText();
	    						resultObj.setNextBusTime(t1);
	    					}
	    					else if (name.equals("wab") && nextbusnest==true)
	    					{
	    						wab1=myParser.nextText();
	    						resultObj.setNextBusWAB(wab1);
	    						// Clearing the flag after wab lets later t and wab tags reach the
	    						// subsequent-bus branches.
	    						nextbusnest=false;
	    					}
	    					else if (name.equals("subsequentbus"))
	    						subbusnest=true;
	    					else if (name.equals("t") && subbusnest==true)
	    					{
	    						t3=myParser.nextText();
	    						resultObj.setSubBusTime(t3);
	    					}
	    					else if (name.equals("wab") && subbusnest==true)
	    					{
	    						wab3=myParser.nextText();
	    						resultObj.setSubBusWAB(wab3);
	    					}
	    					
    					}
    				}
    				break;
    			case XmlPullParser.TEXT:
    				break;
    			case XmlPullParser.END_TAG:
    				name = myParser.getName();
    				if (name.equalsIgnoreCase("result") && resultObj!= null){
    					// Prepending reverses the document order: results A then B end up as [B,
    					// A, older entries].
    					resultArray.add(0,resultObj);
    				}
    				if(name.equalsIgnoreCase("error")){
    					setError=true;
    					Log.d("error logged","error logged");
    				}
    				break;
    		}
    		event = myParser.next();
    	}

    }	
    /**
     * Reads a stop list from the data service for fixed coordinates and a 2000 distance, sending
     * the given key and user id as headers. The whole body is read into a string and parsed with
     * DOM; it then walks each m:properties element and its d:Code, d:Road and d:Description
     * children. Every exception is printed and swallowed, so the caller cannot tell whether it
     * worked.
     */
    public void getBusStop(String accountKey,String uniqueId){
        try {
    	    URL url = new URL("http://datamall.mytransport.sg/ltaodataservice.svc/BusStopCodeSet?Latitude=1.3200341&Longitude=103.8595629&Distance=2000");
    	    URLConnection urlConnection = url.openConnection();     
    	    urlConnection.setRequestProperty("accept", "*/*");
    	    urlConnection.addRequestProperty("AccountKey", accountKey);
    	    urlConnection.addRequestProperty("UniqueUserID", uniqueId);
    	    StringBuilder strBuilder = new StringBuilder();
    	    // try-with-resources closes the reader, and with it the connection's stream, even when
    	    // reading fails.
    	    try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
    	        String line;
    	        while((line = br.readLine()) != null) {
    	            strBuilder.append(line);
    	        }
    	    }
    	    String fullXml = strBuilder.toString();
    	    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    	    f.setValidating(false);
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(new InputSource(new StringReader(fullXml)));
           
            doc.getDocumentElement().normalize();
            // getElementsByTagName compares the full tag name including the prefix, so the
            // prefixes must be exactly those the feed uses.
            NodeList items = doc.getElementsByTagName("m:properties");
            for(int i=0;i<items.getLength();i++) {
                Node n = items.item(i);
                // Only element nodes are cast to Element; any other node type is skipped.
                if (n.getNodeType() != Node.ELEMENT_NODE)
                	continue;
                Element e = (Element) n;

                NodeList titleListM = e.getElementsByTagName("d:Code");
                for (int j = 0 ; j < titleListM.getLength() ; j++) {
                    Element titleElementM = (Element) titleListM.item(j);
                }
                NodeList titleListI = e.getElementsByTagName("d:Road");
                for (int j = 0 ; j < titleListI.getLength() ; j++) {
                    Element titleElementI = (Element) titleListI.item(j);
                }
                NodeList titleListD = e.getElementsByTagName("d:Description");
                for (int j = 0 ; j < titleListD.getLength() ; j++) {
                    Element titleElementD = (Element) titleListD.item(j);
                }
            }
    	    
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
	/**
	 * Takes a "stop,service" string, such as "12345,10", giving stop "12345" and service "10",
	 * fills both fields, clears the pending value on the host and starts a lookup. A string
	 * without a comma makes busInfo[1] throw ArrayIndexOutOfBoundsException.
	 */
	public void updateText(String t){
		spinFix.setSelection(0);
		String[] busInfo = t.split(",");
		busNumberEdit.setText(busInfo[1]);
		busStopEdit.setText(busInfo[0]);
		((MainScreenActivity)getActivity()).clearSaveForTiming();
		SonClick();
		
	}
	/**
	 * Row count follows resultArray; getItem returns the position and not the Result, so rows read
	 * resultArray directly.
	 */
	public class TimingItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return resultArray.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row is reused and a new one is inflated only when none is given; all
	        // child views are looked up again on every call.
	        if(convertView == null){
	        	
	            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = li.inflate(R.layout.timing_result,null);
	        }
	        nextBusTime = (TextView)convertView.findViewById(R.id.nextBusTime);
	        subBusTime = (TextView)convertView.findViewById(R.id.subBusTime);
	        subBus3Time = (TextView)convertView.findViewById(R.id.subBus3Time);
	        busNoLabel = (TextView)convertView.findViewById(R.id.busNoLabel);       
	        busTowards = (TextView)convertView.findViewById(R.id.busTowards);
	        busStopLabel = (TextView)convertView.findViewById(R.id.busStopLabel);
	        busOperatorLabel = (TextView)convertView.findViewById(R.id.busOperatorLabel);
	        nextBusWab = (ImageView)convertView.findViewById(R.id.nextBusWab); 
	        subBusWab = (ImageView)convertView.findViewById(R.id.subBusWab); 
	        subBus3Wab = (ImageView)convertView.findViewById(R.id.subBus3Wab);
	        nextBusJam = (ImageView)convertView.findViewById(R.id.nextBusJam);
	        subBusJam = (ImageView)convertView.findViewById(R.id.subBusJam);
	        subBus3Jam = (ImageView)convertView.findViewById(R.id.subBus3Jam);
	        nextBusLoad = (ImageView)convertView.findViewById(R.id.nextBusLoad);
	        subBusLoad = (ImageView)convertView.findViewById(R.id.subBusLoad);
	        subBus3Load = (ImageView)convertView.findViewById(R.id.subBus3Load);
	        btnRefresh = (ImageButton)convertView.findViewById(R.id.button_refresh);
	        btnBookmark = (ImageButton)convertView.findViewById(R.id.button_boomark);
	        busNoLabel.setTypeface(tfC);
	        busOperatorLabel.setTypeface(tfC);
	        busStopLabel.setTypeface(tfC);
	        nextBusTime.setTypeface(tfCLight);
	        subBusTime.setTypeface(tfC);
	        subBus3Time.setTypeface(tfC);
	        busTowards.setTypeface(tfC);
	        // Declared final so that this row's refresh and bookmark listeners act on this result
	        // and not on whatever row is built later.
	        final Result rTime = resultArray.get(position);
	        if(rTime.getTowards()!=null){
	        	busTowards.setText(rTime.getTowards());
	        }
	        // Each of the three arrival slots is shown as the text Result.interpretBusArrival
	        // derives from the stored time string and status.
	        nextBusTime.setText(rTime.interpretBusArrival(rTime.getNextBusTime(),rTime.getNextBusStatus()));
	        subBusTime.setText(rTime.interpretBusArrival(rTime.getSubBusTime(),rTime.getSubBusStatus()));
	        subBus3Time.setText(rTime.interpretBusArrival(rTime.getSubBus3Time(),rTime.getSubBus3Status()));
	        
	        busNoLabel.setText(rTime.getServiceNo());
	        busStopLabel.setText(rTime.getBusStop());
	        busOperatorLabel.setText(rTime.getOperator());
	        
	        // Time "9999999" together with an empty feature and an empty load is what the JSON
	        // handler stores when there is no third bus; INVISIBLE hides the text but keeps its
	        // space in the layout.
	        if(rTime.getSubBus3Time().equals("9999999") && rTime.getSubBus3WAB().equalsIgnoreCase("") && rTime.getSubBus3Load().equalsIgnoreCase("")){
	        	subBus3Time.setVisibility(View.INVISIBLE);
	        }else{
	        	subBus3Time.setVisibility(View.VISIBLE);
	        }
	        
	        // Codes 1 and 2 show the feature icon; 3 and any other value remove it with GONE.
	        if(rTime.interpretWAB(rTime.getNextBusWAB())==1){
	        	nextBusWab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getNextBusWAB())==2){
	        	nextBusWab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getNextBusWAB())==3){
	        	nextBusWab.setVisibility(View.GONE);
	        }else{
	        	nextBusWab.setVisibility(View.GONE);
	        }
	        if(rTime.interpretWAB(rTime.getSubBusWAB())==1){
	        	subBusWab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getSubBusWAB())==2){
	        	subBusWab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getSubBusWAB())==3){
	        	subBusWab.setVisibility(View.GONE);
	        }else{
	        	subBusWab.setVisibility(View.GONE);
	        }
	        if(rTime.interpretWAB(rTime.getSubBus3WAB())==1){
	        	subBus3Wab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getSubBus3WAB())==2){
	        	subBus3Wab.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretWAB(rTime.getSubBus3WAB())==3){
	        	subBus3Wab.setVisibility(View.GONE);
	        }else{
	        	subBus3Wab.setVisibility(View.GONE);
	        }
	        // Load codes 1, 2 and 3 pick the green, amber and red circle drawables; any other
	        // value removes the icon.
	        if(rTime.interpretLoad(rTime.getNextBusLoad())==1){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_green_circle);
	        	nextBusLoad.setImageDrawable(d);
	        	nextBusLoad.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getNextBusLoad())==2){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_amber_circle);
	        	nextBusLoad.setImageDrawable(d);
	        	nextBusLoad.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getNextBusLoad())==3){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_red_circle);
	        	nextBusLoad.setImageDrawable(d);
	        	nextBusLoad.setVisibility(View.VISIBLE);
	        }else{
	        	nextBusLoad.setVisibility(View.GONE);
	        }
	        if(rTime.interpretLoad(rTime.getSubBusLoad())==1){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_green_circle);
	        	subBusLoad.setImageDrawable(d);
	        	subBusLoad.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getSubBusLoad())==2){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_amber_circle);
	        	subBusLoad.setImageDrawable(d);
	        	subBusLoad.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getSubBusLoad())==3){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_red_circle);
	        	subBusLoad.setImageDrawable(d);
	        	subBusLoad.setVisibility(View.VISIBLE);
	        }else{
	        	subBusLoad.setVisibility(View.GONE);
	        }
	        if(rTime.interpretLoad(rTime.getSubBus3Load())==1){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_green_circle);
	        	subBus3Load.setImageDrawable(d);
	        	subBus3Load.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getSubBus3Load())==2){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_amber_circle);
	        	subBus3Load.setImageDrawable(d);
	        	subBus3Load.setVisibility(View.VISIBLE);
	        }else if(rTime.interpretLoad(rTime.getSubBus3Load())==3){
	        	Drawable d = getResources().getDrawable(R.drawable.draw_red_circle);
	        	subBus3Load.setImageDrawable(d);
	        	subBus3Load.setVisibility(View.VISIBLE);
	        }else{
	        	subBus3Load.setVisibility(View.GONE);
	        }
	        Log.d("MONITOR1",rTime.getServiceNo() + "." + rTime.isNextBusMonitored() + ".");
	        Log.d("MONITOR2",rTime.getServiceNo() + "." +  rTime.isSubBusMonitored() + ".");
	        Log.d("MONITOR3",rTime.getServiceNo() + "." +  rTime.getSubBus3Load() + ".");
	        // The three monitored flags decide whether each jam icon is shown.
	        if(rTime.isNextBusMonitored()==true){
	        	nextBusJam.setVisibility(View.VISIBLE);
	        }
	        else{
	        	nextBusJam.setVisibility(View.GONE);
	        }
	        if(rTime.isSubBusMonitored()==true){
	        	subBusJam.setVisibility(View.VISIBLE);
	        }
	        else{
	        	subBusJam.setVisibility(View.GONE);
	        }
	        if(rTime.isSubBus3Monitored()==true){
	        	subBus3Jam.setVisibility(View.VISIBLE);
	        }
	        else{
	        	subBus3Jam.setVisibility(View.GONE);
	        }
	        // The same no-third-bus pattern overrides the three checks above and hides every jam
	        // icon in the row.
	        if(rTime.getSubBus3Time().equals("9999999") && rTime.getSubBus3WAB().equalsIgnoreCase("") && rTime.getSubBus3Load().equalsIgnoreCase("")){
	        	subBus3Jam.setVisibility(View.GONE);
	        	subBusJam.setVisibility(View.GONE);
	        	nextBusJam.setVisibility(View.GONE);
	        }
	        // The operator text chooses the background of the service label; three codes each have
	        // their own drawable and anything else, including an empty operator, gets the fourth
	        // one.
	        if(busOperatorLabel.getText().toString().equalsIgnoreCase("SBST")){
	        	busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_sbst_background));
	        }else if(busOperatorLabel.getText().toString().equalsIgnoreCase("SMRT")){
	        	busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_smrt_background));
	        }else if(busOperatorLabel.getText().toString().equalsIgnoreCase("GAS")){
	        	busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_gas_background));
	        }else{
	        	busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_tts_background));
	        }
	        // Copies this row's service and stop back into the fields and runs a full lookup; the
	        // dedupe step then replaces this row with the fresh result.
	        btnRefresh.setOnClickListener(new View.OnClickListener(){
	        	  @Override
		            public void onClick(View v) {
		                busNumberEdit.setText(rTime.getServiceNo());
		                busStopEdit.setText(rTime.getBusStop());
		                SonClick();	
		            }
			});
	        // Same bookmarking as the favourites button, using this row's values instead of the
	        // typed ones.
	        btnBookmark.setOnClickListener(new View.OnClickListener(){
	        	  @Override
		            public void onClick(View v) {
		            	//Function to bookmark
		        		  
		        		  	String busNo = rTime.getServiceNo();
			            	String busStop = rTime.getBusStop();
			            	// The same rule applies: both values non-empty and a stop code of
			            	// exactly 5 characters, otherwise the tap does nothing.
			            	if(!busNo.equals("") && !busStop.equals("") && (busStop.length()==5)) {
			            		Log.d("busNumberEdit",busNo + "," + busStop);
			            		String tabOfFragmentPref = ((MainScreenActivity)getActivity()).getTabFragmentPref();
			            		savePref fragmentPref = (savePref)getActivity().getSupportFragmentManager().findFragmentByTag(tabOfFragmentPref);
			            		if(fragmentPref == null){
			            			((MainScreenActivity)getActivity()).putSaveForPref(busStop + "," + busNo);
			            		}else{
			            			((MainScreenActivity)getActivity()).putSaveForPref(busStop + "," + busNo);
			            			fragmentPref.updateText(busStop + "," + busNo);
			            		}
			            		((MainScreenActivity)getActivity()).getPager().setCurrentItem(2);
			            	}
		            }
		        });
	        return convertView;
		}
	}
	/**
	 * Background fetch of the XML feed: params[0] is the service number and params[1] the stop
	 * code. The stream is pull-parsed into resultArray by parseXML, and the method returns false
	 * on a parser or I/O exception.
	 */
	private class GetBusTimingTask extends AsyncTask<String, Void, Boolean> {

	        protected Boolean doInBackground(String... params)
	        {
	            Boolean b;
	        	// Besides service and stop, the query carries the key, the device IP, UDID and OS
	        	// version read in onResume, and the app name.
	        	String inputURL = "http://www.sbstransit.com.sg/open_api/nextbus.aspx?svc=" + params[0] + "&busstop=" + params[1] + "&iriskey=" + irisKey + "&IP=" + ipAddress + "&UDID=" + udid + "&OS=" + osVersion + "&name=" + appname;
	        	Log.d("inputURL",params[0] + "," + params[1] + ".");
	        	try {
	    	        // Parser Section
	    	        pullParserFactory = XmlPullParserFactory.newInstance();
	    	        XmlPullParser parser = pullParserFactory.newPullParser();
	    	        // With namespace processing off, getName returns tags as written, which is
	    	        // what parseXML compares against.
	    	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    	        
	    	        URL url = new URL(inputURL);
	    	        
	    	        // The stream is closed by try-with-resources once parsing ends, whether or not
	    	        // it failed.
	    	        try (InputStream stream = url.openStream()) {
	    	            parser.setInput(stream,null);
	    	            parseXML(parser);
	    	        }
	                b = true;
	             } catch (XmlPullParserException e) {
	                e.printStackTrace();
	                b = false;
	            } catch (IOException e) {
	                e.printStackTrace();
	                b = false;
	            }
	            return b;
	        }
	        protected void onProgressUpdate(Void...progress)
	        {
	        }
	        protected void onPostExecute(Long result)
	        {
	        }
	        /**
	         * Runs on the UI thread after the parse; the list is refreshed and scrolled to the top
	         * only when parseXML saw no error element.
	         */
	        protected void onPostExecute(Boolean result) {
	        	if(setError==false){
	        		timingItemAdapter.notifyDataSetChanged();
	        		timingList.setSelectionAfterHeaderView();
	        	}else{
	        		Toast.makeText(getActivity(), "Error Detected", Toast.LENGTH_SHORT).show();
	        	}
	        }
	        
	    }

	
	/**
	 * Returns the host address of the first non-loopback address across all interfaces, in
	 * enumeration order; this can be an IPv4 or an IPv6 literal. It returns null when there is
	 * none or when listing fails.
	 */
	public String getLocalIpAddress() {
		   try {
		      // loop through list of network interfaces
		      for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		            en.hasMoreElements();) {
		         NetworkInterface intf = en.nextElement();

		         // loop through ip addresses of interface
		         for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
		               enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            if(!inetAddress.isLoopbackAddress()) {
		               return inetAddress.getHostAddress();
		            }
		         }
		      }
		   }
		   catch (SocketException e) {
		      Log.e("Log", e.toString());
		   }
		   return null;
		}
	/**
	 * Reads a run flag from the activity's private preferences. The first time, it stores the flag
	 * and removes keys under older names, then returns the value it read before, so callers see
	 * false only on that first run.
	 */
	private boolean checkFirstTime(){
	    SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
	    boolean ranBefore = preferences.getBoolean("GetTimingRanBefore52", false);
	    if (!ranBefore) {
	    	
	        // first time
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean("GetTimingRanBefore52", true);
	        editor.remove("GetTimingRanBefore48");
	        editor.remove("GetTimingRanBefore47");
	        editor.remove("GetTimingRanBefore46");
	        editor.remove("GetTimingRanBefore49");
	        editor.remove("GetTimingRanBefore51");
	        // commit writes synchronously, so the flag is stored before onCreateView goes on.
	        editor.commit();
	    }
	    return ranBefore;
	}
	/**
	 * Turns an arrival timestamp read as GMT+8 into whole minutes from now, as a string. Parsing
	 * stops after the seconds, so any trailing offset is ignored; if parsing fails, parsed keeps
	 * the current time and the result is "0".
	 */
	public String timeDiff(String timeGiven){
		Date parsed = new Date();
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		try {
			parsed = sourceFormat.parse(timeGiven);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		long doff = parsed.getTime() - System.currentTimeMillis();            
		Log.v("Diff in sec", "." + doff/1000);
		String finalResult;
		// minutes until arrival; more than 30 seconds in the past is flagged with -99999
		if(doff/1000 < -30){
			finalResult = "-99999";
		}else if(doff/60000 < 0){
			finalResult = "0";
		}else{
			finalResult = "" + doff/60000;
		}
		return finalResult;
	}
	/**
	 * Needs mLastLocation from onConnected. It loads every stop from the merge.json asset, whose
	 * objects have name, no, lat and lng string fields, then hands over to getBusStopNearBy.
	 * Without a location it offers to open the system location settings instead.
	 */
	public void getBusCoordins() {
		// Check if location is available
		if(mLastLocation != null){
			Log.d("getBusCoordins","getBusCoordins");
			busStopArray = new ArrayList<BusStop>(); 
		    try {
			   // On a JSONException the loop stops, but the stops already added are kept and the
			   // distance search still runs.
			   JSONArray obj = new JSONArray(loadJSONFromAsset());
			   for(int i=0;i<obj.length();i++){
				   JSONObject jsobj = obj.getJSONObject(i);
				   String word = jsobj.getString("name");
				   String busNo = jsobj.getString("no");
				   String lat = jsobj.getString("lat");
				   String lng = jsobj.getString("lng");
				   BusStop bs = new BusStop(busNo,word,lat,lng);
				   busStopArray.add(bs);
			   }
			   
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		    getBusStopNearBy();
	    } else{
	    	Log.d("Location Not Available","Location Not Available");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(
					"Your location settings is not turned on. Do you want to turn it on so that we are able to detect the bus stops near you?")
					.setTitle("Location Not Available");
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							// Opens the system location settings; the cached location only changes
							// at the next onConnected, so the user must try again after returning.
							Intent viewIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(viewIntent);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * Keeps every stop within 850 metres of the last location, records its distance, opens the
	 * picker dialog and sorts the kept stops nearest first. show commits the fragment transaction
	 * asynchronously, so the dialog builds its adapter after this method returns and sees the
	 * sorted list.
	 */
	public void getBusStopNearBy(){
		resultbusStopArray= new ArrayList<BusStop>();
		initialBusStopArray= new ArrayList<BusStop>();
		Log.d("LatLng",mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
		for(int i=0;i<busStopArray.size();i++){
			BusStop bs = busStopArray.get(i);
			if(mLastLocation != null){
				Location bsLocation = new Location("");
				bsLocation.setLatitude(bs.getLat());
				bsLocation.setLongitude(bs.getLng());
				//compare the difference in distances.
				float distance = mLastLocation.distanceTo(bsLocation);
		        if(distance<=850){
		        	bs.setDistance(distance);
		            resultbusStopArray.add(bs);
		            initialBusStopArray.add(bs);
		        }
			}else{
				Log.d("No Location",mLastLocationLat + "." + mLastLocationLat);
			}
		}
		ListviewDialogFragment dialog = new ListviewDialogFragment();
		dialog.show(getFragmentManager(), "dialog");
		Collections.sort(resultbusStopArray, new Comparator<BusStop>() {

		    @Override
		    public int compare(BusStop p1, BusStop p2) {
		        // Ascending by distance: a stop at 120 m comes before one at 640 m.
		        return Double.valueOf(p1.getDistance()).compareTo(Double.valueOf(p2.getDistance())); // Ascending
		    }

		});
	}
	/**
	 * Non-static inner dialog, which is why the lint check is suppressed; it reads the outer
	 * resultbusStopArray and writes the outer busStopEdit.
	 */
	@SuppressLint("ValidFragment")
	public class ListviewDialogFragment extends DialogFragment 
	implements android.widget.AdapterView.OnItemClickListener{    
	   ListView mylist;
	     @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       View view = inflater.inflate(R.layout.listview_dialog, null,false);
	       mylist=(ListView)view.findViewById(R.id.dialoglist);
	       getDialog().setTitle("Select Bus Stop Location");
	       return view;
	   }    
	     
	     @Override
	     public void onActivityCreated(Bundle savedInstanceState) {
	         super.onActivityCreated(savedInstanceState);
	         // ArrayAdapter shows each BusStop through its toString.
	         ArrayAdapter<BusStop> adapter = new ArrayAdapter<BusStop>(getActivity(),android.R.layout.simple_list_item_1, resultbusStopArray);
	         mylist.setAdapter(adapter);
	         //Register when user clicks on
	         mylist.setOnItemClickListener(this);
	     }

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.d("Result",resultbusStopArray.get(position).getBusStopName() + ".");
			// Only fills the stop field with the chosen stop's number; the user still starts the
			// lookup.
			busStopEdit.setText(resultbusStopArray.get(position).getBusStopNo());
			dismiss();
		}
	 }
    /**
     * Reads all of merge.json in one read sized by available() and decodes it as UTF-8; it returns
     * null on IOException.
     */
    public String loadJSONFromAsset() {
	    String json = null;
	    try {
	        InputStream is = getActivity().getAssets().open("merge.json");
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    return json;

	}
    /**
     * Same as loadJSONFromAsset but for bus-street.json.
     */
    public String loadJSONFromAssetStreet() {
	    String json = null;
	    try {
	        InputStream is = getActivity().getAssets().open("bus-street.json");
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    return json;

	}
    /**
     * Main lookup: requests arrivals for the stop code with the key headers. onStart shows a
     * cancelable progress dialog, onSuccess turns each service into a Result and prepends it, and
     * onFailure shows the server's message or a fallback toast.
     */
    private void getJSONData(){
    	// Cleared here so that an earlier failure does not stop this response from refreshing the
    	// list.
    	setError=false;
    	String busNo = busNumberEdit.getText().toString();
        String busStop = busStopEdit.getText().toString();
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	client.addHeader("acceptcontent-type", "application/json");   
		client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
	    client.addHeader("UniqueUserID", "YOUR_UNIQUE_USER_ID");
    	// The stop code is appended to the query as typed; SonClick has already checked that it
    	// has 5 characters.
    	client.get("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?BusStopCode=" + busStop,new AsyncHttpResponseHandler() {
    		@Override
    		public void onStart() {
    			pd = ProgressDialog.show(getActivity(), "", "Getting Timing...", true, true);
			}
    		
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    	        // The body is decoded with the platform's default charset.
    	        String str = new String(response);
    	        Log.v("getData","onSuccess" + str);
    	        // A new list for each response, so results from an earlier reply are never added
    	        // twice.
    	        tempArray= new ArrayList<Result>();
    	        try {
    	            JSONObject jo = new JSONObject(str);
    	            String busStop = jo.getString("BusStopCode");
    	            Log.v("BusStopCode","." + busStop);
    	            JSONArray resultJSONArray = jo.getJSONArray("Services");
    	            for(int i=0;i<resultJSONArray.length();i++){
    	            	Log.v("resultJSONArray.length","." + resultJSONArray.length());
    	            	resultObj = new Result();
    	            	resultObj.setBusStop(busStop);
    	            	JSONObject subObj = (JSONObject)resultJSONArray.get(i);
    	            	String busSer = subObj.getString("ServiceNo");
    	            	resultObj.setServiceNo(busSer);
    	            	String ops = subObj.getString("Operator");
    	            	resultObj.setOperator(ops);
    	            	Log.v("Operator","." + ops);
    	            	
    	            	Log.v("Reach Here2",  "Reach Here2");
    	            	// NextBus, NextBus2 and NextBus3 each follow three cases: key missing
    	            	// gives empty strings; a value other than "null" gives the minutes from
    	            	// timeDiff (or "9999999" for an empty time) plus load, feature, position
    	            	// and visit number; "null", which is what getString returns for a JSON
    	            	// null, gives fallback values.
    	            	JSONObject nextBusObj = new JSONObject(subObj.getString("NextBus"));
    	            	if(nextBusObj.has("EstimatedArrival")== false){
    	            		resultObj.setNextBusTime("");
    	            		resultObj.setNextBusLoad("");
    	            		resultObj.setNextBusWAB("");
    	            	}else if(nextBusObj.getString("EstimatedArrival").equals("null")==false){
    	            		if(nextBusObj.getString("EstimatedArrival").equalsIgnoreCase("")==false){
	    	            		String getNextTime = nextBusObj.getString("EstimatedArrival");
	    	            		// Minutes from timeDiff, for example "5", or "-99999" for an
	    	            		// arrival more than 30 seconds ago.
	    	            		String nextTimeArrival = timeDiff(getNextTime);
	    	            		resultObj.setNextBusTime(nextTimeArrival);
	    	            	}else{
	    	            		// An empty arrival time is stored as "9999999".
	    	            		resultObj.setNextBusTime("" + 9999999);
	    	            	}
    	            		
    	            		Log.v("EstimatedArrival","." +  resultObj.getNextBusTime());
    	            		String getLoad = nextBusObj.getString("Load");
    	            		resultObj.setNextBusLoad(getLoad);
    	            		String getFeature = nextBusObj.getString("Feature");
    	            		resultObj.setNextBusWAB(getFeature);
    	            		String Latitude = nextBusObj.getString("Latitude");
    	            		Log.d("Latitude", Latitude + ".");
    	            		// Empty strings are skipped so that Float.parseFloat is never handed
    	            		// "" (it would throw NumberFormatException).
    	            		if(Latitude.equalsIgnoreCase("")==false){
    	            			resultObj.setNextBusLat(Float.parseFloat(Latitude));
    	            		}
    	            		String getLongitude = nextBusObj.getString("Longitude");
    	            		if(getLongitude.equalsIgnoreCase("")==false){
    	            			resultObj.setNextBusLng(Float.parseFloat(getLongitude));
    	            		}
    	            		String getVisitNum = nextBusObj.getString("VisitNumber");
    	            		if(getVisitNum.equalsIgnoreCase("")==false){
    	            			resultObj.setNextBusVisitNum(Integer.parseInt(getVisitNum));
    	            		}
    	            	}
    	            	else{
    	            		Log.d("NO -","NO - ");
    	            		// For a missing next bus the time is "-2" and the load "0", unlike the
    	            		// third slot, whose fallback uses the no-third-bus pattern the adapter
    	            		// hides.
    	            		resultObj.setNextBusTime("-2");
    	            		resultObj.setNextBusLoad("0");
    	            		resultObj.setNextBusWAB("");
    	            	}
    	            	Log.v("Reach NextBus2",  "Reach NextBus2");
    	            	JSONObject subBusObj = new JSONObject(subObj.getString("NextBus2"));
    	            	if(subBusObj.has("EstimatedArrival")== false){
    	            		resultObj.setSubBusTime("");
    	            		resultObj.setSubBusLoad("");
    	            		resultObj.setSubBusWAB("");
    	            	}else if(subBusObj.getString("EstimatedArrival").equals("null")==false){
    	            		if(subBusObj.getString("EstimatedArrival").equalsIgnoreCase("")==false){
    	            			String getSubTime = subBusObj.getString("EstimatedArrival");
	    	            		String subTimeArrival = timeDiff(getSubTime);
	    	            		resultObj.setSubBusTime(subTimeArrival);
	    	            	}else{
	    	            		resultObj.setSubBusTime(9999999 + "");
	    	            	}
	    	            	String getSubLoad = subBusObj.getString("Load");
    	            		resultObj.setSubBusLoad(getSubLoad);
    	            		String getSubFeature = subBusObj.getString("Feature");
    	            		resultObj.setSubBusWAB(getSubFeature);
    	            		
    	            		String Latitude = subBusObj.getString("Latitude");
    	            		Log.d("Latitude", Latitude + ".");
    	            		if(Latitude.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBusLat(Float.parseFloat(Latitude));
    	            		}
    	            		String getLongitude = subBusObj.getString("Longitude");
    	            		if(getLongitude.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBusLng(Float.parseFloat(getLongitude));
    	            		}
    	            		String getVisitNum = subBusObj.getString("VisitNumber");
    	            		if(getVisitNum.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBusVisitNum(Integer.parseInt(getVisitNum));
    	            		}
    	            	}
    	            	else{
    	            		resultObj.setSubBusTime(-2 + "");
    	            		resultObj.setSubBusLoad("0");
    	            		resultObj.setSubBusWAB("");
    	            	}
    	            	Log.v("Reach Here",  "Reach Here");
    	            	JSONObject subBus3Obj = new JSONObject(subObj.getString("NextBus3"));
    	            	if(subBus3Obj.has("EstimatedArrival")== false){
    	            		resultObj.setSubBus3Time("");
    	            		resultObj.setSubBus3Load("");
    	            		resultObj.setSubBus3WAB("");
    	            	}else if(subBus3Obj.getString("EstimatedArrival").equals("null")==false){
    	            		if(subBus3Obj.getString("EstimatedArrival").equalsIgnoreCase("")==false){
    	            			String getSubTime3 = subBus3Obj.getString("EstimatedArrival");
	    	            		String subTimeArrival3 = timeDiff(getSubTime3);
	    	            		resultObj.setSubBus3Time(subTimeArrival3);
    	            		}else{
    	            			resultObj.setSubBus3Time("" + 9999999);
    	            			Log.d("Loop goes there","" + 9999999);
    	            		}
	    	            	String getSubLoad3 = subBus3Obj.getString("Load");
    	            		resultObj.setSubBus3Load(getSubLoad3);
    	            		String getSubFeature3 = subBus3Obj.getString("Feature");
    	            		resultObj.setSubBus3WAB(getSubFeature3);
    	            		String Latitude = subBus3Obj.getString("Latitude");
    	            		Log.d("Latitude", Latitude + ".");
    	            		if(Latitude.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBus3Lat(Float.parseFloat(Latitude));
    	            		}
    	            		String getLongitude = subBus3Obj.getString("Longitude");
    	            		if(getLongitude.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBus3Lng(Float.parseFloat(getLongitude));
    	            		}
    	            		String getVisitNum = subBus3Obj.getString("VisitNumber");
    	            		if(getVisitNum.equalsIgnoreCase("")==false){
    	            			resultObj.setSubBus3VisitNum(Integer.parseInt(getVisitNum));
    	            		}
    	            	}
    	            	else{
    	            		// "9999999" with an empty load and an empty feature is the exact
    	            		// pattern TimingItemAdapter reads as no third bus.
    	            		resultObj.setSubBus3Time(9999999 + "");
    	            		resultObj.setSubBus3Monitored(false);
    	            		resultObj.setSubBus3Lng(0.0F);
    	            		resultObj.setSubBus3Lat(0.0F);
    	            		resultObj.setSubBus3Load("");
    	            		resultObj.setSubBus3WAB("");
    	            	}
    	            	Log.d("GTA-getSub3Time" + resultObj.getServiceNo(),resultObj.getSubBus3Time() + "." + resultObj.getSubBus3Load());
    	            	// Removes the older entry for the same service and stop from resultArray
    	            	// before the new one is queued; for example an earlier "10" at stop 12345
    	            	// is dropped, so only the fresh one remains.
    	            	checkForDuplicatesv2(resultObj.getServiceNo(),resultObj.getBusStop());
    	                tempArray.add(resultObj);
    	            	
    	            }
    	        } catch (JSONException e) {
    	            // A JSONException ends the loop early; services parsed before it are still
    	            // added below.
    	            Log.e("log_tag", "Error parsing data "+e.toString());
    	        }
    	        // Walking backwards while inserting at 0 keeps server order at the top: [A, B, C]
    	        // inserts C, then B, then A, giving [A, B, C, older entries].
    	        for(int i=tempArray.size()-1;i>=0;i--){
    	        	resultArray.add(0, tempArray.get(i));
    	        }
    	        if(setError==false){
	        		timingItemAdapter.notifyDataSetChanged();
	        		timingList.setSelectionAfterHeaderView();
	        	}
    	        Log.v("resultArray",  resultArray.size() + ".");
    	        // Dismissed after the list update; pd was set in onStart of this same request.
    	        pd.dismiss();
    	    }

    	    @Override
    	    public void onFailure(int statuscode, Header[] headers, byte[] errorResponse, Throwable e) {
    	    	setError=true;
    	    	String errorMessage="";
    	    	if(errorResponse!=null){
    	    		String str = new String(errorResponse);
    	    		try {
    	    			JSONObject jo = new JSONObject(str);
    	    			String odataError = jo.getString("odata.error");
    	    			
    	    			JSONObject jo2 = new JSONObject(odataError);
    	    			String message = jo2.getString("message");
    	    			
    	    			JSONObject jo3 = new JSONObject(message);
    	    			errorMessage = jo3.getString("value");
    	    			Log.d("busStop",errorMessage + ".");
    	    		} catch (JSONException jsonException) {
    	    			Log.e("log_tag", "Error parsing data " + jsonException.toString());
    	    		}
    	    		if(errorMessage.length() > 0){
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), "No Information Available", Toast.LENGTH_SHORT).show();
					}
	    		}else{
	    			Toast.makeText(getActivity(), "No Information Available", Toast.LENGTH_SHORT).show();
	    		}
    	        // Dismissed on failure as well, so the progress dialog never stays open.
    	        pd.dismiss();
    	    }

    	    @Override
    	    public void onRetry(int retryNo) {
    	        // Request was retried
    	    }

    	});
    	
    }
    
    /**
     * The last known location can be null when there has been no fix; it then stays null and
     * getBusCoordins asks the user to turn location on.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
	    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			mLastLocationLat = mLastLocation.getLatitude();
			mLastLocationLng = mLastLocation.getLongitude();
		} 
		
	}
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
        // Disable any UI components that depend on Google APIs
        // until onConnected() is called.
    }
	/**
	 * Tries to resolve a failed connection just once at a time: with a resolution it starts that
	 * activity with REQUEST_RESOLVE_ERROR, otherwise it shows the Play services error dialog. The
	 * flag is set in both cases and only onDialogDismissed clears it.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                result.startResolutionForResult(getActivity(), REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
            
        }
	}
	/**
	 * Puts the error code in the fragment's arguments under DIALOG_ERROR so that the dialog can be
	 * rebuilt when the framework recreates it.
	 */
	private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }
    /**
     * Clears the resolving flag so that the next onStart connects again.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor lets the framework recreate this static fragment, for
         * example after rotation; the error code comes back from its arguments.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Builds the Play services dialog for the stored error code, tied to the same request
            // code as the resolution.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // After the normal dismissal, the event is passed to the host activity only if that
            // activity implements OnDismissListener.
            super.onDismiss(dialog);
            // Forward the dismissal to the hosting activity if it listens for it
            Activity activity = getActivity();
            if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            }
        }
    }
    
}
