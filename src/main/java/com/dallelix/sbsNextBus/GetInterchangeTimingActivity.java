/*
 * Shows live bus arrival times for a bus interchange picked from a spinner, and saves a stop and
 * bus number as a favourite. SonClick reads the spinner's stop code and checks for a network
 * connection. It drops stale rows, then calls getJSONData, which fetches arrival JSON for the
 * stop. Each service becomes a Result that is put at the top of resultArray, the list that
 * TimingItemAdapter draws. Favourites and refreshes pass through MainScreenActivity: onResume
 * reads a saved stop,number string and feeds it to updateText, which fills the fields and calls
 * SonClick. An older XML path (GetBusTimingTask with parseXML) writes into the same resultArray,
 * resultObj and setError fields.
 */
package com.dallelix.sbsNextBus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * A fragment, not an activity: it needs a MainScreenActivity host, because most handlers cast
 * getActivity() to that class.
 */
public class GetInterchangeTimingActivity extends Fragment {
	TimingItemAdapter timingItemAdapter;
	ListView timingList;
	EditText busNumberEdit, busStopEdit;
	Button getTimingBtn, savedFavBtn;
	TextView nextBusTime, subBusTime, subBus3Time, busNoLabel, busStopLabel, busOperatorLabel, busNoLabelA, busTowardsA, nextBusTimeA, subBusTimeA, busTowards;
	ArrayList<BusStop> busStopArray;
	ImageView nextBusWab, subBusWab, subBus3Wab, nextBusJam, subBusJam, subBus3Jam, nextBusLoad,subBusLoad,subBus3Load; 
	/**
	 * Reset to false at the start of each fetch or parse, and set true by a failed response or an
	 * error element; it decides whether the list is refreshed after a load.
	 */
	boolean setError;
	int selectedPos;
	/**
	 * The Result being built right now. Both the JSON handler and parseXML write to it, so neither
	 * can safely run while the other is still filling it.
	 */
	Result resultObj;
	/**
	 * resultArray backs the list view, newest rows first. tempArray holds only the rows from the
	 * latest JSON response until they are moved to the front of resultArray.
	 */
	ArrayList<Result> resultArray,tempArray;
	ArrayList<String> historyList;
	String ipAddress,osVersion,udid,userInputBusStop,userInputBusNo;
	ProgressDialog pd;
	Typeface tfBold,tfLight,tfC,tfCBold,tfCLight,tfThin;
	/**
	 * Holds the stop code SonClick read from the spinner. checkForDuplicates and getJSONData read
	 * it, so it must be set before they run.
	 */
	String selecteditem, selectedBusStop;


	//spinner
	ArrayList<IntTer> intTerArray;
	List<String> busTer;
	List<String> busTerCode;
	Spinner spinnerTer;

	//refresh button
	ImageButton btnRefresh;
	ImageButton btnBookmark;
	RelativeLayout subPanel;
	
	//interstitial ad
	InterstitialAd mInterstitialAd;

	/**
	 * With the starting value 8 and limit 10, the first interstitial is shown on the third click
	 * made while an ad is loaded, then on every tenth such click after that.
	 */
	int intAdCounter = 8, adCounterLimit = 10;



	/**
	 * Both values are sent as query parameters by GetBusTimingTask; its log line masks the iriskey
	 * value.
	 */
	String appname = "SBSNextBus|Version4.5.06042012";
	String irisKey = "YOUR_IRIS_KEY";
	XmlPullParserFactory pullParserFactory;
	
	public GetInterchangeTimingActivity(){				
		historyList = new ArrayList<String>();
	}	


	/**
	 * Builds the view, ads, list and spinner, and hooks up the two buttons. It first registers
	 * this fragment's tag with the host so other fragments can find it. resultArray is created new
	 * here, so the list starts empty each time the view is built.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		((MainScreenActivity) getActivity()).setTabFragmentTiming(getTag());
		//create result array
		resultArray = new ArrayList<Result>();
		View rootView = inflater.inflate(R.layout.interchange_timing_screen, container, false);				
		
		mInterstitialAd = new InterstitialAd(getActivity());		
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		
		// Create ad request...
		requestNewInterstitial();
		
		// A shown interstitial can't be shown again, so a new one is loaded as soon as the current
		// one closes.
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		        requestNewInterstitial();
		    }
		});
		
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);			

		//init list and adaper
		timingList = (ListView) rootView.findViewById(R.id.timingList);
		// The adapter has no data of its own. It reads resultArray from the fragment, so any
		// change to that list needs notifyDataSetChanged before the screen shows it.
		timingItemAdapter = new TimingItemAdapter();
		timingList.setAdapter(timingItemAdapter);
		timingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("1","1" + position);
				Toast.makeText(getActivity(), "test", Toast.LENGTH_SHORT).show();
			}
		});			

		/*
		 * This will add all the interchanges into a combination of ArrayList and List
		 * 
		 */
		//setup interchange
		intTerArray = new ArrayList<IntTer>();
		busTer = new ArrayList<String>();
		busTerCode = new ArrayList<String>();

		//read info from array
		String[] terminal = getResources().getStringArray(R.array.bus_interchange);	
		// Each entry is split as name/code. Only the first two parts are used, and an entry
		// without a slash throws. intTerArray, busTer and busTerCode stay index-aligned, so a
		// spinner position also indexes busTerCode.
		for(int t=0; t<terminal.length; t++){
			String[] terSplit = terminal[t].split("/");
			intTerArray.add(new IntTer(terSplit[0], terSplit[1]));
			busTer.add(terSplit[0]);
			busTerCode.add(terSplit[1]);
		}	

		//create spin
		spinnerTer = (Spinner) rootView.findViewById(R.id.spinnerTer);
		// The spinner shows busTer, the interchange names. Its positions line up with busTerCode,
		// which SonClick relies on.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busTer);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTer.setAdapter(spinnerArrayAdapter);

		busNumberEdit = (EditText) rootView.findViewById(R.id.busNumberEdit);
		busStopEdit = (EditText) rootView.findViewById(R.id.busStopEdit);
		getTimingBtn = (Button) rootView.findViewById(R.id.getTimingBtn);
		savedFavBtn = (Button) rootView.findViewById(R.id.savedFavBtn);
		
		tfBold = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Bold.ttf");
		tfLight = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		tfThin = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");
		tfC = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
		tfCBold = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
		tfCLight = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Light.ttf");


		timingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(getActivity(), "You clicked on " + position, Toast.LENGTH_SHORT).show();
			}
		});

		// Each tap runs the whole lookup in SonClick, including the ad counter.
		getTimingBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SonClick();
			}
		});
		
		savedFavBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//save as favourite and switch to the favourites page
				getBusCoordins();
				String busNo = busNumberEdit.getText().toString();
				String busStop = busStopEdit.getText().toString();
				// Only a non-empty number with a five-character stop is saved. Both the stored
				// string and a live favourites fragment get stop,number. Pager page 2 is shown
				// afterwards.
				if (!busNo.equals("") && !busStop.equals("")){
					if (busStop.length() == 5 ) {
						Log.d("busNumberEdit", busNo + "," + busStop);
						String tabOfFragmentPref = ((MainScreenActivity) getActivity()).getTabFragmentPref();
						savePref fragmentPref = (savePref) getActivity().getSupportFragmentManager().
								findFragmentByTag(tabOfFragmentPref);

						if(fragmentPref == null) 
						{
							((MainScreenActivity) getActivity()).putSaveForPref(busStop + "," + busNo);        		
						}
						else{
							((MainScreenActivity) getActivity()).putSaveForPref(busStop + "," + busNo);    				
							fragmentPref.updateText(busStop + "," + busNo);
						}        		
						((MainScreenActivity) getActivity()).getPager().setCurrentItem(2);
					}
				}				
			}
		});

		

		return rootView;
	}
	
	/**
	 * The test-device id in the request changes how the ad service treats this device. The load
	 * itself is asynchronous, so isLoaded stays false until it completes.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice("YOUR_TEST_DEVICE_ID")
		        .build();

		mInterstitialAd.loadAd(adRequest);
	}
	
	public void SonClick() {
		// The counter only moves while an ad is loaded. Trace from 8: a click makes it 9, the next
		// makes it 10, which resets to 0, and the third click sees 0, shows the ad and moves it to
		// 1.
		if(mInterstitialAd.isLoaded()) {
			Log.d("intAdCounter",intAdCounter+ ".");
			if(intAdCounter == 0){				
				mInterstitialAd.show();
			}			
			intAdCounter++;
			if (intAdCounter == adCounterLimit){
				intAdCounter = 0;
			}
		}
		
		// If the spinner has no selection this returns -1, and the get call on the next line would
		// throw.
		selectedPos = spinnerTer.getSelectedItemPosition();
		// The stop code comes from the spinner position in busTerCode, not from busStopEdit.
		String busStop = busTerCode.get(selectedPos);
		Log.d("a",busStop+ ".");
		String busNo = busNumberEdit.getText().toString();
		selectedBusStop = busStop;

		//hide the keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);     


		// Stop codes must be exactly five characters. Any other length gets the toast and no
		// request is made.
		if (!busStop.equals("") && busStop.length() == 5 ){					

			/* 
			 * Users should always see this error if they do not have any data connection.
			 */
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the Wi-Fi info is used without a null check. With neither network connected,
			// the user sees a dialog and nothing else happens.
			NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);    	
			// A Wi-Fi-only device has no mobile network info.
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo.getState() == NetworkInfo.State.CONNECTED || (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)) {
				//do nth
			}
			else{
				//no connection - app wont work
				new AlertDialog.Builder(getActivity())
				.setMessage("The app requires either GRPS or Wifi in order to be fully functional.")
				.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {  
					}  
				})
				.show();
				return;
			}

			// Old rows for the typed bus number at this stop are removed before the request
			// starts. The request covers every service at the stop; the typed number only decides
			// which old rows go first.
			updateDetail();
			checkForDuplicates();

			getJSONData();
		}
		else{
			Toast.makeText(getActivity(), "Please make sure you select a bus interchange." , Toast.LENGTH_SHORT).show();			
		}
	}

	/**
	 * Collects the device IP, OS version and Android ID used by the XML request URL. If the host
	 * holds a saved stop,number string, updateText runs a lookup for it.
	 */
	@Override
	public void onResume() {		
		super.onResume();	
		//get details for future use
		ipAddress = getLocalIpAddress();
		osVersion = Build.VERSION.RELEASE;
		udid = Settings.System.getString(getActivity().getContentResolver(),Settings.System.ANDROID_ID);  

		String t = ((MainScreenActivity) getActivity()).getSaveForTiming();
		if (t != null)
		{
			updateText(t);    		    		
		}
	}

	public void updateDetail(){
	}

	/**
	 * Uses the typed bus number and selectedBusStop, so SonClick must set selectedBusStop before
	 * calling this.
	 */
	public void checkForDuplicates(){
		/*
		 * Removes the entries in resultArray that match the entered bus number and the selected bus stop
		 * 
		 */


		ArrayList<Integer> toRemove = new ArrayList<Integer>();
		Result r;

		String busNo = busNumberEdit.getText().toString();				
		String busStop = selectedBusStop;
		Log.d("a",busStop + ".");
		String truncateStr;
		boolean trimBusNo;

		for (int i=0 ; i< resultArray.size() ; i++){							
			r = resultArray.get(i);
			truncateStr = r.getServiceNo().trim();
			// Reads the last character of the stored service number, so it expects every stored
			// service number to be non-empty after trimming.
			trimBusNo = Character.isLetter(truncateStr.charAt(truncateStr.length() - 1));
			Log.d("r.getServiceNo().trim()", r.getServiceNo().trim() + "is" + trimBusNo);
			if (trimBusNo){
				//drop the trailing letter of the service number
				truncateStr = truncateStr.substring(0,truncateStr.length()-1);
			}

			Log.d("checkForDuplicates", i + " -" + truncateStr + "/" + r.getBusStop().trim());
			// After stripping one trailing letter, a stored "12e" at stop 12345 matches a typed
			// "12" with stop 12345 and is removed. A stored "12" matches as it is.
			if (truncateStr.equals(busNo.trim()) && r.getBusStop().trim().equals(busStop.trim())){
				Log.d("Duplicate Found!", "Duplicate Found! in" + i);
				toRemove.add(i); //record all the number that needs to remove
			}
		}
		//sort the indices in descending order
		Comparator<Integer> comparator = Collections.reverseOrder();
		Collections.sort(toRemove, comparator);

		int getPos;
		//remove from the top is not a better idea as that would shift everything down
		//need to remove starts from the back
		for (int j=0; j<toRemove.size() ; j++){
			// getPos is an int, so the index form of remove is called. With an Integer it would
			// call remove(Object) and delete by value instead. With indices [1, 3] this removes 3,
			// then 1.
			getPos = toRemove.get(j);
			resultArray.remove(getPos);
		}
	}
	/**
	 * Unlike checkForDuplicates, this compares the service number exactly, after trimming, with no
	 * letter stripping. getJSONData calls it once for each parsed service, before the new row is
	 * added, so only older rows in resultArray can match.
	 */
	public void checkForDuplicatesv2(String busNo,String busStop){
		/*
		 * Removes the entries in resultArray that match the given service number and bus stop
		 * 
		 */


		ArrayList<Integer> toRemove = new ArrayList<Integer>();
		Result r;
		String truncateStr;

		for (int i=0 ; i< resultArray.size() ; i++){							
			r = resultArray.get(i);
			truncateStr = r.getServiceNo().trim();
			Log.d("checkForDuplicates", i + " -" + truncateStr + "/" + r.getBusStop().trim());
			if (truncateStr.equals(busNo.trim()) && r.getBusStop().trim().equals(busStop.trim())){
				Log.d("Duplicate Found!", "Duplicate Found! in" + i);
				toRemove.add(i); //record all the number that needs to remove
			}
		}
		//sort the indices in descending order
		Comparator<Integer> comparator = Collections.reverseOrder();
		Collections.sort(toRemove, comparator);

		int getPos;
		//remove from the top is not a better idea as that would shift everything down
		//need to remove starts from the back
		for (int j=0; j<toRemove.size() ; j++){
			getPos = toRemove.get(j);
			resultArray.remove(getPos);
		}
	}

	/**
	 * Walks the pull-parser events up to END_DOCUMENT. Each result element starts a new Result,
	 * and its closing tag puts that Result at the front of resultArray. Child tags are read only
	 * once a Result exists.
	 */
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	{
		int eventType = parser.getEventType();
		//setup a flag for nesting items
		boolean nextbusnest = false;
		boolean subbusnest = false;
		// Cleared here so an error element in an earlier response does not block this one.
		setError = false;

		while (eventType != XmlPullParser.END_DOCUMENT){            
			String name = null;
			switch (eventType){
			case XmlPullParser.START_DOCUMENT:
				Log.d("START_DOCUMENT","START_DOCUMENT");
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();

				//only care about timings, otherwise ignore.
				if (name.equals("result")){
					Log.d("Create RESULT object","Create RESULT object");
					resultObj = new Result();
					resultObj.setTowards("");
					// The stop comes from busStopEdit, not from the response, so the rows carry
					// whatever the field held when parsing ran.
					resultObj.setBusStop(busStopEdit.getText().toString());
				}

				else if (resultObj != null){
					if (name.equals("service_no")){
						String serviceNo = parser.nextText();
						Log.d("serviceNo",serviceNo + ".");
						resultObj.setServiceNo(serviceNo);
					}

					else if (name.equals("towards")){
						String towards = parser.nextText();
						Log.d("towards",towards + ".");
						resultObj.setTowards(towards);	
					}

					else if (name.equals("nextbus")){
						// The t and wab tags appear under both bus blocks. These flags record
						// which block is open so the values go to the right fields.
						nextbusnest = true;
					}

					else if (name.equals("t") && nextbusnest == true){
						String t1 = parser.nextText();
						Log.d("t1",t1+".");
						resultObj.setNextBusTime(t1);
					}
					else if (name.equals("wab") && nextbusnest == true){
						String wab1 = parser.nextText();
						Log.d("wab1",wab1+".");
						resultObj.setNextBusWAB(wab1);
						// Clearing the flag after the first bus's wab means the next t tag falls
						// through to the subsequentbus branch. This depends on wab coming after t
						// in each block.
						nextbusnest = false;
					}
					else if (name.equals("subsequentbus")){
						subbusnest = true;
					}

					else if (name.equals("t") && subbusnest == true){
						String t2 = parser.nextText();
						Log.d("t2",t2+".");
						resultObj.setSubBusTime(t2);
					}
					else if (name.equals("wab") && subbusnest == true){
						String wab2 = parser.nextText();
						Log.d("wab2",wab2+".");
						resultObj.setSubBusWAB(wab2);
					}
				}
				break;
			case XmlPullParser.END_TAG: 
				name = parser.getName();
				Log.d("END_TAG name",""+ name);
				if (name.equalsIgnoreCase("result")){
					if (resultObj != null){
						// Putting each Result at index 0 shows the latest parsed result first.
						// Within one response this reverses document order.
						resultArray.add(0, resultObj);
						Log.d("added", "added");
						Log.d("wab1", resultObj.getNextBusWAB()+ ".");
						Log.d("wab2", resultObj.getSubBusWAB()+ ".");
					}
				}
				// Only the closing tag of an error element is noticed. Its text is ignored, and
				// onPostExecute shows a generic toast.
				if (name.equalsIgnoreCase("error")){
					setError = true;
					Log.d("error logged","error logged");

				}
				break; 
			}//end of switch
			// next() moves on even after nextText, which has already consumed the element's text
			// and end tag.
			eventType = parser.next();
		}//end of while loop
	}//end of parseXML

	/**
	 * Requests the stop list near a fixed point with the given key headers, builds a DOM from the
	 * reply and logs each stop's code, road and description. Every failure is only printed.
	 */
	public void getBusStop(String accountKey, String uniqueId){
		try {
			URL url = new URL("http://datamall.mytransport.sg/ltaodataservice.svc/BusStopCodeSet?Latitude=1.3200341&Longitude=103.8595629&Distance=2000");
			URLConnection urlConn = url.openConnection();
			urlConn.setRequestProperty("accept", "*/*");
			urlConn.addRequestProperty("AccountKey", accountKey);
			urlConn.addRequestProperty("UniqueUserID", uniqueId);
			StringBuilder strBuilder = new StringBuilder();
			// Lines are joined with no separator. The XML parser doesn't care, but line breaks
			// inside text content are lost.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null){
					strBuilder.append(line);
				}
			}
			String fullXml = strBuilder.toString();

			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			// With namespaces on, getElementsByTagName still matches the full prefixed tag name,
			// so the lookups below depend on the feed using the m: and d: prefixes.
			f.setNamespaceAware(true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new InputSource(new StringReader(fullXml)));
			doc.getDocumentElement().normalize();

			//log the code, road and description of every bus stop
			NodeList items = doc.getElementsByTagName("m:properties");
			for (int i = 0; i < items.getLength(); i++){
				Node n = items.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE){
					Element e = (Element) n;
					NodeList titleListM = e.getElementsByTagName("d:Code");
					for (int m = 0; m < titleListM.getLength(); m++){
						Element element = (Element) titleListM.item(m);
						Log.d("d:Code: ", element.getTextContent() + "x");
					}
					NodeList titleListI = e.getElementsByTagName("d:Road");
					for (int o = 0; o < titleListI.getLength(); o++){
						Element element = (Element) titleListI.item(o);
						Log.d(" d:Road: ", element.getTextContent() + "x");
					}
					NodeList titleListD = e.getElementsByTagName("d:Description");
					for (int p = 0; p < titleListD.getLength(); p++){
						Element element = (Element) titleListD.item(p);
						Log.d(" d:Road: ", element.getTextContent() + "x");
					}
					Log.d("Count: ", i + "x");
				}
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches the XML timing for params[0] as the bus number and params[1] as the stop, and parses
	 * it in the background into the shared resultArray. The list is refreshed on the UI thread
	 * afterwards.
	 */
	private class GetBusTimingTask extends AsyncTask<String, Void, Boolean> {
		@Override 
		protected Boolean doInBackground(String... params) {
			//PARAMS[0] is the Bus No, PARAM[1] is the BusStop in the next url to get data
			String inputURL = "http://www.sbstransit.com.sg/open_api/nextbus.aspx?svc=" + params[0] + "&busstop=" +  params[1] + "&iriskey=" + irisKey + "&IP=" + ipAddress + "&UDID=" + udid + "&OS=" + osVersion + "&name=" + appname;
			//keep the key out of the log
			Log.d("inputURL", inputURL.replace("&iriskey=" + irisKey, "&iriskey=****") + ".");			
			try {
				pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
				URL url = new URL(inputURL);
				try (InputStream stream = url.openStream()) {
					parser.setInput(stream, null);
					parseXML(parser);
				}
				// true means the stream was read and parsed. Parser and I/O failures return false,
				// but onPostExecute decides only from setError.
				return true;
			} catch (XmlPullParserException e) { 
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		} 
		@Override protected void onProgressUpdate(Void... values) { } 
		protected void onPostExecute(Long result) { }
		/**
		 * Overrides the Boolean callback. The Long overload above has a different signature, so
		 * AsyncTask does not call it.
		 */
		@Override protected void onPostExecute(Boolean params) {
			if (setError == false){
				timingItemAdapter.notifyDataSetChanged();			
				timingList.setSelectionAfterHeaderView();
			} else {
				Toast.makeText(getActivity(), "Error Detected", Toast.LENGTH_SHORT).show();			

			}
		}
	}

	//----ADAPTER----------------------------------------------------------------

	public class TimingItemAdapter extends BaseAdapter{
		// Simple Adapter
		public TimingItemAdapter(){}

		@Override
		public int getCount() {
			// The row count tracks resultArray at each call, so the list stays correct only if
			// notifyDataSetChanged follows every change.
			return resultArray.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Result. Callers needing the row must index
			// resultArray.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the old row's views and drawables. Every branch below sets
			// visibility both ways so values from the old row do not remain.
			if (convertView == null){
				convertView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timing_result, null);				
			}

			// The views are stored in fragment fields rather than a per-row holder, so after each
			// call these fields point at the last row drawn.
			nextBusTime = (TextView) convertView.findViewById(R.id.nextBusTime);
			subBusTime = (TextView) convertView.findViewById(R.id.subBusTime);
			subBus3Time = (TextView) convertView.findViewById(R.id.subBus3Time);
			busNoLabel = (TextView) convertView.findViewById(R.id.busNoLabel);
			busTowards = (TextView) convertView.findViewById(R.id.busTowards);
			busStopLabel = (TextView) convertView.findViewById(R.id.busStopLabel);
			busOperatorLabel = (TextView) convertView.findViewById(R.id.busOperatorLabel);
			nextBusWab = (ImageView) convertView.findViewById(R.id.nextBusWab);
			subBusWab = (ImageView) convertView.findViewById(R.id.subBusWab);
			subBus3Wab = (ImageView) convertView.findViewById(R.id.subBus3Wab);
			nextBusJam = (ImageView) convertView.findViewById(R.id.nextBusJam);
			subBusJam = (ImageView) convertView.findViewById(R.id.subBusJam);
			subBus3Jam = (ImageView) convertView.findViewById(R.id.subBus3Jam);
			nextBusLoad = (ImageView) convertView.findViewById(R.id.nextBusLoad);
			subBusLoad = (ImageView) convertView.findViewById(R.id.subBusLoad);
			subBus3Load = (ImageView) convertView.findViewById(R.id.subBus3Load);
			btnRefresh = (ImageButton) convertView.findViewById(R.id.button_refresh);			
			btnBookmark = (ImageButton) convertView.findViewById(R.id.button_boomark);


			busNoLabel.setTypeface(tfC);
			busOperatorLabel.setTypeface(tfC);
			busStopLabel.setTypeface(tfC);
			nextBusTime.setTypeface(tfCLight);
			subBusTime.setTypeface(tfC);
			subBus3Time.setTypeface(tfC);
			busTowards.setTypeface(tfC);

			// Made final so the button listeners below refer to this row's Result, not to
			// whichever row was drawn last.
			final Result rTime = resultArray.get(position);

			if (rTime.getTowards() != null){
				busTowards.setText(rTime.getTowards());
			}
			nextBusTime.setText(rTime.interpretBusArrival(rTime.getNextBusTime(),rTime.getNextBusStatus()));
			subBusTime.setText(rTime.interpretBusArrival(rTime.getSubBusTime(),rTime.getSubBusStatus()));
			subBus3Time.setText(rTime.interpretBusArrival(rTime.getSubBus3Time(),rTime.getSubBus3Status()));

			busNoLabel.setText(rTime.getServiceNo());
			busStopLabel.setText(rTime.getBusStop());
			busOperatorLabel.setText(rTime.getOperator());

			//hide the third timing when there is no data for it
			if (rTime.getSubBus3Time().equals("9999999") && rTime.getSubBus3WAB().equalsIgnoreCase("") && rTime.getSubBus3Load().equalsIgnoreCase(""))
			{
				// The condition matches what getJSONData stores when the third bus's
				// EstimatedArrival is JSON null: "9999999" with empty load and feature. It also
				// matches an empty EstimatedArrival when Load and Feature come back empty.
				subBus3Time.setVisibility(View.INVISIBLE);
			} else{
				subBus3Time.setVisibility(View.VISIBLE);
			}


			// interpretWAB results 1 and 2 show the icon. 3 and any other value hide it with GONE,
			// so the row closes up.
			if(rTime.interpretWAB(rTime.getNextBusWAB()) == 1){
				nextBusWab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getNextBusWAB()) == 2){
				nextBusWab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getNextBusWAB()) == 3){
				nextBusWab.setVisibility(View.GONE);
			} else {
				nextBusWab.setVisibility(View.GONE);				
			}

			if(rTime.interpretWAB(rTime.getSubBusWAB()) == 1){
				subBusWab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getSubBusWAB()) == 2){
				subBusWab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getSubBusWAB()) == 3){
				subBusWab.setVisibility(View.GONE);				
			} else {
				subBusWab.setVisibility(View.GONE);
			}


			if(rTime.interpretWAB(rTime.getSubBus3WAB()) == 1){
				subBus3Wab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getSubBus3WAB()) == 2){
				subBus3Wab.setVisibility(View.VISIBLE);
			} else if (rTime.interpretWAB(rTime.getSubBus3WAB()) == 3){
				subBus3Wab.setVisibility(View.GONE);				
			} else {
				subBus3Wab.setVisibility(View.GONE);
			}


			// interpretLoad results 1, 2 and 3 pick the green, amber and red circles. Any other
			// result hides the circle.
			if (rTime.interpretLoad(rTime.getNextBusLoad()) == 1){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_green_circle);
				nextBusLoad.setImageDrawable(drawable);
				nextBusLoad.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getNextBusLoad()) == 2){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_amber_circle);
				nextBusLoad.setImageDrawable(drawable);
				nextBusLoad.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getNextBusLoad()) == 3){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_red_circle);
				nextBusLoad.setImageDrawable(drawable);
				nextBusLoad.setVisibility(View.VISIBLE);
			} else {
				nextBusLoad.setVisibility(View.GONE);
			}

			if (rTime.interpretLoad(rTime.getSubBusLoad()) == 1){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_green_circle);
				subBusLoad.setImageDrawable(drawable);
				subBusLoad.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getSubBusLoad()) == 2){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_amber_circle);
				subBusLoad.setImageDrawable(drawable);
				subBusLoad.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getSubBusLoad()) == 3){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_red_circle);
				subBusLoad.setImageDrawable(drawable);
				subBusLoad.setVisibility(View.VISIBLE);
			} else {
				subBusLoad.setVisibility(View.GONE);
			}

			if (rTime.interpretLoad(rTime.getSubBus3Load()) == 1){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_green_circle);
				subBus3Load.setImageDrawable(drawable);
				subBus3Load.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getSubBus3Load()) == 2){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_amber_circle);
				subBus3Load.setImageDrawable(drawable);
				subBus3Load.setVisibility(View.VISIBLE);
			} else if (rTime.interpretLoad(rTime.getSubBus3Load()) == 3){
				Drawable drawable = getResources().getDrawable(R.drawable.draw_red_circle);
				subBus3Load.setImageDrawable(drawable);
				subBus3Load.setVisibility(View.VISIBLE);
			} else {
				subBus3Load.setVisibility(View.GONE);
			}


			Log.d("MONITOR1",rTime.isNextBusMonitored()+ ".");
			Log.d("MONITOR2",rTime.isSubBusMonitored()+ ".");
			Log.d("MONITOR3",rTime.isSubBus3Monitored()+ ".");
			// Each monitored flag shows or hides that bus's icon on its own. The block below can
			// override all three.
			if (rTime.isNextBusMonitored() != true){
				nextBusJam.setVisibility(View.GONE);
			} else {
				nextBusJam.setVisibility(View.VISIBLE);
			}

			if (rTime.isSubBusMonitored() != true){
				subBusJam.setVisibility(View.GONE);				
			} else {
				subBusJam.setVisibility(View.VISIBLE);								
			}

			if (rTime.isSubBus3Monitored() != true){
				subBus3Jam.setVisibility(View.GONE);				
			} else {
				subBus3Jam.setVisibility(View.VISIBLE);												
			}

			// When the third slot has no data, this hides all three monitored icons, even for the
			// first two buses.
			if (rTime.getSubBus3Time().equals("9999999") && rTime.getSubBus3WAB().equalsIgnoreCase("") && rTime.getSubBus3Load().equalsIgnoreCase(""))
			{
				subBus3Jam.setVisibility(View.GONE);
				subBusJam.setVisibility(View.GONE);
				nextBusJam.setVisibility(View.GONE);
			}

			// The label's text was set from getOperator just above, so the operator code picks the
			// bus-number background. The comparison ignores case, and any code not listed gets the
			// last drawable.
			if (busOperatorLabel.getText().toString().equalsIgnoreCase("SBST")){
				busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_sbst_background));
			}
			else if (busOperatorLabel.getText().toString().equalsIgnoreCase("SMRT")){
				busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_smrt_background));
			}
			else if (busOperatorLabel.getText().toString().equalsIgnoreCase("GAS")){
				busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_gas_background));
			}
			else{
				busNoLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.busno_tts_background));   				
			}

			//refresh reloads the timing for this item's bus stop
			btnRefresh.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					// Puts the row's number back in the field and selects the interchange for the
					// row's stop, then runs the normal lookup. If the stop code is not in
					// busTerCode, the spinner keeps its current selection and SonClick uses that
					// stop instead.
					busNumberEdit.setText(rTime.getServiceNo());
					selectInterchange(rTime.getBusStop());
					SonClick();

				}
			});

			// Same save-and-switch steps as savedFavBtn, but it takes the number and stop from
			// this row's Result instead of the text fields.
			btnBookmark.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					//save as favourite and switch to the favourites page
					String busNo = rTime.getServiceNo();
					String busStop = rTime.getBusStop();
					if (!busNo.equals("") && !busStop.equals("")){
						if (busStop.length() == 5 ) {
							Log.d("busNumberEdit", busNo + "," + busStop);
							String tabOfFragmentPref = ((MainScreenActivity) getActivity()).getTabFragmentPref();
							savePref fragmentPref = (savePref) getActivity().getSupportFragmentManager().
									findFragmentByTag(tabOfFragmentPref);

							if(fragmentPref == null) 
							{
								((MainScreenActivity) getActivity()).putSaveForPref(busStop + "," + busNo);        		
							}
							else{
								((MainScreenActivity) getActivity()).putSaveForPref(busStop + "," + busNo);    				
								fragmentPref.updateText(busStop + "," + busNo);
							}        		
							((MainScreenActivity) getActivity()).getPager().setCurrentItem(2);
						}
					}
				}
			});


			return convertView;
		}

		}
	/**
	 * Turns an arrival timestamp into whole minutes from now, as a string. Seconds in the past
	 * below -45 give "-99999".
	 */
	public String timeDiff(String timeGiven){
		Date parsed = new Date();
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The pattern has no zone field, so the text is read as GMT+8. Extra text after the
		// seconds, such as an offset, is ignored by parse.
		sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		try {
			// If parsing fails, parsed keeps the current time, so doff is near zero and the result
			// is "0".
			parsed = sourceFormat.parse(timeGiven);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long doff = parsed.getTime() - System.currentTimeMillis();
		Log.v("Diff in sec", "." + doff/1000);
		String finalResult;
		// An arrival 3 min 30 s ahead gives doff 210000, and 210000/60000 = 3, so "3". At 30 s
		// past, doff is -30000: -30000/1000 = -30 is not below -45, and -30000/60000 truncates to
		// 0, so "0". At 46 s past, -46 gives "-99999".
		if ((doff/1000) < -45){
			finalResult = "-99999";
		}
		else if ((doff/60000) < 0){
			finalResult = "0";
		}
		else{
			finalResult = "" + (doff/60000);
		}
		return finalResult;

	}
	/**
	 * Reads the asset's JSON array and logs every name longer than four characters that ends in "
	 * Int", ignoring case. A name without a "name" key ends the scan through the JSONException.
	 */
	public void getBusCoordins(){
		try {
			JSONArray obj = new JSONArray(loadJSONFromAsset());
			for (int i = 0; i < obj.length(); i++){
				String word = obj.getJSONObject(i).getString("name");
				// The length check keeps substring from going out of range. A name of exactly "
				// Int" is skipped.
				if( word.length() > 4 && word.substring(word.length() - 4).equalsIgnoreCase(" Int")){
					Log.d("Bus Name",word+".");
				}
			}						
		}	
		catch (JSONException e) {
			e.printStackTrace();
		}    	
	}

	/**
	 * Returns the whole asset as a UTF-8 string, or null if it can't be opened or read.
	 */
	public String loadJSONFromAsset(){
		String json = null;
		try {
			InputStream is = getActivity().getAssets().open("bus-stops.json");

			// The buffer is sized from available() and filled with a single read call.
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
	 * Expects stop,number: part 0 goes to busStopEdit and selects its interchange in the spinner,
	 * which SonClick looks up, and part 1 goes to busNumberEdit; a string without a comma throws.
	 * The saved value is cleared before SonClick so a later onResume does not repeat the lookup.
	 */
	public void updateText(String t){
		String busInfo[] = t.split(",");
		// Part 1 is the bus number and part 0 the stop, matching the stop,number form that the
		// save handlers write.
		busNumberEdit.setText(busInfo[1]);
		busStopEdit.setText(busInfo[0]);
		selectInterchange(busInfo[0]);
		((MainScreenActivity) getActivity()).clearSaveForTiming();		
		SonClick();

	}

	/**
	 * Selects the interchange whose stop code is busStop in the spinner; an unknown code leaves
	 * the selection as it is.
	 */
	public void selectInterchange(String busStop){
		for (int i=0; i < busTerCode.size(); i++){
			// The loop doesn't stop at a match, so if a code appears twice the later entry is
			// selected.
			if (busTerCode.get(i).equals(busStop)){
				spinnerTer.setSelection(i);
			}
		}
	}

	/**
	 * Returns the first non-loopback address in the order the interfaces and their addresses are
	 * listed, which may be IPv4 or IPv6. It returns null when there is none or the interfaces
	 * can't be listed.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();
						Log.d("ip",ip+ ".");
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Log", ex.toString());
		}
		return null;
	}
	/**
	 * Fetches arrival data for selectedBusStop asynchronously. The success handler builds a Result
	 * for each service, drops older rows for the same service and stop, and puts the new rows at
	 * the front of resultArray. The failure handler reports the error. The bus number is not sent,
	 * so every service at the stop comes back.
	 */
	private void getJSONData(){ 
		setError = false;

		String busStop = selectedBusStop;    
		AsyncHttpClient client = new AsyncHttpClient();
		// The key headers here have to go on the client before get is called, or the request is
		// sent without them.
		client.addHeader("acceptcontent-type", "application/json");
		client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
		client.addHeader("UniqueUserID", "YOUR_UNIQUE_USER_ID");

		client.get("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?BusStopCode=" + busStop, new AsyncHttpResponseHandler(){
			/*
			 * Asynchronous Task that will be run before executing the url for it to pull the data
			 */
			public void onStart() {
				// Indeterminate and cancelable. Both handlers below dismiss it, so they depend on
				// onStart having run first.
				pd = ProgressDialog.show(getActivity(), "", "Getting Timing...", true, true);	
			}
			/*
			 * Asynchronous Response handler
			 */
			public void onSuccess(int code, Header[] headers, byte[] body){
				// The body is decoded with the platform's default charset.
				String getResponse = new String(body);
				Log.v("getData","onSuccess" + getResponse);
				JSONObject jo;
				//temp array for the results of this response
				tempArray = new ArrayList<Result>();						

				try {
					// A missing BusStopCode or Services key throws here, so nothing is added and
					// resultArray keeps its old rows.
					jo = new JSONObject(getResponse); // Parse whole data into JSONObject				           
					String busStop = jo.getString("BusStopCode");
					Log.v("BusStopCode",".".concat(busStop));
					JSONArray resultJSONArray = jo.getJSONArray("Services");
					/*
					START DECODING
					 */

					JSONObject subObj;
					JSONObject nextBusObj;
					JSONObject subBusObj;
					JSONObject subBus3Obj;
					
					/*
					 * This is where the JSON will be parsed into the result object
					 */
					for (int i = 0; i < resultJSONArray.length() ; i++) {
						Log.v("resultJSONArray.length",".".concat(""+resultJSONArray.length()));
						// A new Result per service, stored in the shared field, tagged with the
						// stop code the response returned.
						resultObj = new Result();
						resultObj.setBusStop(busStop);
						subObj = (JSONObject) resultJSONArray.get(i);
						String busSer = subObj.getString("ServiceNo");
						resultObj.setServiceNo(busSer);
						String ops = subObj.getString("Operator"); 
						resultObj.setOperator(ops);
						Log.v("Operator",".".concat(ops));
						Log.v("Reach Here2", "Reach Here2");
						// Each bus block is read as its string form and parsed again into its own
						// JSONObject.
						nextBusObj = new JSONObject(subObj.getString("NextBus"));
						// Three cases per bus. A missing EstimatedArrival sets empty time, load
						// and feature. The string "null" (JSON null read by getString) sets -2, 0
						// and empty. An empty string sets time 9999999 but still reads the other
						// fields.
						if (!nextBusObj.has("EstimatedArrival")){
							resultObj.setNextBusTime("");
							resultObj.setNextBusLoad("");
							resultObj.setNextBusWAB("");
						} else { 
							// A non-empty time becomes minutes through timeDiff. The Load,
							// Feature, Latitude, Longitude and VisitNumber keys must then exist,
							// or the JSONException stops the loop.
							if (!nextBusObj.getString("EstimatedArrival").equals("null")){
								if (!nextBusObj.getString("EstimatedArrival").equalsIgnoreCase("")) {
									String getNextTime = nextBusObj.getString("EstimatedArrival");
									String nextTimeArrival = timeDiff(getNextTime);
									resultObj.setNextBusTime(nextTimeArrival);
								} else {
									resultObj.setNextBusTime("9999999");
								}
								Log.v("EstimatedArrival",".".concat(resultObj.getNextBusTime()));
								String getLoad = nextBusObj.getString("Load");
								resultObj.setNextBusLoad(getLoad);
								String getFeature = nextBusObj.getString("Feature");
								resultObj.setNextBusWAB(getFeature);
								String Latitude = nextBusObj.getString("Latitude");
								Log.d("Latitude",Latitude+".");
								// Coordinates and the visit number are parsed only when non-empty.
								// A non-numeric value throws NumberFormatException, which this
								// handler does not catch.
								if (!Latitude.equalsIgnoreCase("")){
									resultObj.setNextBusLat(Float.parseFloat(Latitude));									
								}
								String getLongitude = nextBusObj.getString("Longitude");
								if (!getLongitude.equalsIgnoreCase("")){
									resultObj.setNextBusLng(Float.parseFloat(getLongitude));									
								}
								String getVisitNum = nextBusObj.getString("VisitNumber");
								if (!getVisitNum.equalsIgnoreCase("")){
									resultObj.setNextBusVisitNum(Integer.parseInt(getVisitNum));									
								}																
							} else { //null
								Log.d("NO -", "NO - ");
								resultObj.setNextBusTime("-2"); //means unavailable
								resultObj.setNextBusLoad("0"); //means unavailable
								resultObj.setNextBusWAB(""); //means unavailable
							}
						}
						Log.v("Reach NextBus2", "Reach NextBus2");						
						// The second bus follows the same three-way handling as the first.
						subBusObj = new JSONObject(subObj.getString("NextBus2"));
						if (!subBusObj.has("EstimatedArrival")){
							resultObj.setSubBusTime("");
							resultObj.setSubBusLoad("");
							resultObj.setSubBusWAB("");
						} else {
							if (!subBusObj.getString("EstimatedArrival").equals("null")){
								if (!subBusObj.getString("EstimatedArrival").equalsIgnoreCase("")) {
									String getSubTime = subBusObj.getString("EstimatedArrival");
									String subTimeArrival = timeDiff(getSubTime);
									resultObj.setSubBusTime(subTimeArrival);
								} else {
									resultObj.setSubBusTime("9999999");
								}
								String getSubLoad = subBusObj.getString("Load");
								resultObj.setSubBusLoad(getSubLoad);
								String getSubFeature = subBusObj.getString("Feature");
								resultObj.setSubBusWAB(getSubFeature);
								String Latitude = subBusObj.getString("Latitude");
								Log.d("Latitude",Latitude+".");
								if (!Latitude.equalsIgnoreCase("")){
									resultObj.setSubBusLat(Float.parseFloat(Latitude));									
								}
								String getLongitude = subBusObj.getString("Longitude");
								if (!getLongitude.equalsIgnoreCase("")){
									resultObj.setSubBusLng(Float.parseFloat(getLongitude));									
								}
								String getVisitNum = subBusObj.getString("VisitNumber");
								if (!getVisitNum.equalsIgnoreCase("")){
									resultObj.setSubBusVisitNum(Integer.parseInt(getVisitNum));									
								}								
							} else {
								resultObj.setSubBusTime("-2");
								resultObj.setSubBusLoad("0");
								resultObj.setSubBusWAB("");								
							}
						}
						Log.v("Reach Here", "Reach Here");
						// The third bus differs in its null case, shown below.
						subBus3Obj = new JSONObject(subObj.getString("NextBus3"));
						if (!subBus3Obj.has("EstimatedArrival")){
							resultObj.setSubBus3Time("");
							resultObj.setSubBus3Load("");
							resultObj.setSubBus3WAB("");
						} else {
							if (!subBus3Obj.getString("EstimatedArrival").equals("null")){
								if (!subBus3Obj.getString("EstimatedArrival").equalsIgnoreCase("")) {
									String getSubTime3 = subBus3Obj.getString("EstimatedArrival");
									String subTimeArrival3 = timeDiff(getSubTime3);
									resultObj.setSubBus3Time(subTimeArrival3);
								} else {
									resultObj.setSubBus3Time("9999999");
									Log.d("Loop goes there", "9999999");
								}
								String getSubLoad3 = subBus3Obj.getString("Load");
								resultObj.setSubBus3Load(getSubLoad3);
								String getSubFeature3 = subBus3Obj.getString("Feature");
								resultObj.setSubBus3WAB(getSubFeature3);
								String Latitude = subBus3Obj.getString("Latitude");
								Log.d("Latitude",Latitude+".");
								if (!Latitude.equalsIgnoreCase("")){
									resultObj.setSubBus3Lat(Float.parseFloat(Latitude));									
								}
								String getLongitude = subBus3Obj.getString("Longitude");
								if (!getLongitude.equalsIgnoreCase("")){
									resultObj.setSubBus3Lng(Float.parseFloat(getLongitude));									
								}
								String getVisitNum = subBus3Obj.getString("VisitNumber");
								if (!getVisitNum.equalsIgnoreCase("")){
									resultObj.setSubBus3VisitNum(Integer.parseInt(getVisitNum));									
								}								

							} else {  //null
								// Unlike the first two buses, a null third arrival stores
								// "9999999" with empty load and feature. That is the combination
								// the adapter hides, and it also clears the monitored flag and
								// sets the position to 0,0.
								resultObj.setSubBus3Time("9999999");
								resultObj.setSubBus3Monitored(false);
								resultObj.setSubBus3Lng(0);
								resultObj.setSubBus3Lat(0);
								resultObj.setSubBus3Load("");
								resultObj.setSubBus3WAB("");

							}
						}


						Log.d("GTA-getSub3Time" + resultObj.getServiceNo(), resultObj.getSubBus3Time() + "." + resultObj.getSubBus3Load());
						//here we are checking for duplicates v2
						checkForDuplicatesv2(resultObj.getServiceNo(), resultObj.getBusStop());  

						// The new row waits in tempArray, so checkForDuplicatesv2 on a later
						// service can't remove it.
						tempArray.add(resultObj);						
					}
				} catch (JSONException e) {
					// A parse error partway through keeps the services read so far. They are still
					// moved into resultArray below.
					Log.e("log_tag", "Error parsing data " + e.toString());
				}
				// Walking backwards while inserting at 0 keeps the response order at the top.
				// tempArray [A, B, C] with old [X] becomes [A, B, C, X].
				for (int i=tempArray.size()-1; i >= 0; i--){
					resultArray.add(0,tempArray.get(i));
				}

				// setError was cleared when the request started, and this handler does not set it,
				// so the list is refreshed unless something else set the flag in the meantime.
				if (setError != true){
					timingItemAdapter.notifyDataSetChanged();			
					timingList.setSelectionAfterHeaderView();
				} 
				Log.v("resultArray",resultArray.size()+ ".");										
				// The dialog is dismissed even after a parse error, since the catch above does not
				// return.
				pd.dismiss();
			}//onSuccess

			/*
			 * Asynchronous Error Handler
			 */
			public void onFailure(int code, Header[] headers, byte[] body, Throwable e){
				// Sets setError, then looks for a message nested as strings: odata.error, then
				// message, then value, each parsed again as a JSON object. If any step fails, the
				// generic toast is shown.
				setError = true;
				String errorMessage = "";
				if(body != null){
					String getResponse = new String(body);
					JSONObject json;
					try {
						json = new JSONObject(getResponse);
						String val = json.getString("odata.error");
						json = new JSONObject(val);
						val = json.getString("message");
						json = new JSONObject(val);
						errorMessage = json.getString("value");
						Log.d("busStop",errorMessage+ ".");
					} catch (JSONException ex) {
						Log.e("log_tag", "Error parsing data " + ex.toString());
					}
					// A message that parses but is empty is treated the same as one that can't be
					// parsed.
					if (errorMessage.length() > 0){
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();			
					} else {
						Toast.makeText(getActivity(), "No Information Available", Toast.LENGTH_SHORT).show();			
					}
				
				} else {
					Toast.makeText(getActivity(), "No Information Available", Toast.LENGTH_SHORT).show();			
				}
				// Both toast paths end here, so the progress dialog closes whether or not a body
				// came back.
				pd.dismiss();
			}

			/*
			 * Asynchronous Retry Module (if its enabled)
			 */
			public void onRetry(int Retryno){
			}
		});

	} //getJSONData


}
