/*
 * Shows live arrival times for bus services at a five-character stop code, as one page of the
 * pager in MainScreenActivity. The user types a service and a stop, can add a prefix or postfix
 * from a spinner, and SonClick checks the input, removes rows already shown for that query and
 * calls getJSONData. getJSONData fetches the arrivals as JSON and puts the new rows at the front
 * of resultArray. TimingItemAdapter draws resultArray into the list and gives each row a refresh
 * button, which re-runs its query, and a bookmark button, which hands its pair to the
 * saved-favourites page. The shared setError flag tells the completion callbacks whether to
 * refresh the list, and an XML path (GetBusTimingTask with parseXML) can fill the same list from a
 * second service.
 */
package com.dallelix.sbsNextBus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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
import android.widget.TextView.OnEditorActionListener;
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
 * Every handler casts getActivity() to MainScreenActivity, so this fragment must be attached to
 * that activity before any listener or lifecycle method here runs.
 */
public class GetTimingActivityOld extends Fragment {
	EditText busNumberEdit, busStopEdit;
	Button getTimingBtn, savedFavBtn;
	Spinner spinFix;
	/**
	 * Sent as the name parameter of the XML timing request built in GetBusTimingTask.
	 */
	String appname="SBSNextBus|Version4.5.06042012";
	/**
	 * Filled in onResume and sent as the IP, UDID and OS parameters of the XML timing request;
	 * they stay null until onResume has run.
	 */
	String osVersion,udid,ipAddress; 
	ProgressDialog pd;
	/*The following strings are for storing user inputs*/
	String userInputBusNo, userInputBusStop;
	/* Variables */
	String selecteditem, irisKey="YOUR_IRIS_KEY";
    XmlPullParserFactory pullParserFactory;
    /**
     * resultArray backs the list with the newest query first; tempArray collects the rows from one
     * JSON reply before they are moved into resultArray.
     */
    ArrayList<Result> resultArray, tempArray;
    /**
     * The row being built by parseXML or by the JSON callback; parseXML reads child tags only
     * while this is non-null.
     */
    Result resultObj;
    /**
     * Set by the JSON onFailure callback or by an error end tag in parseXML, and reset at the
     * start of each of those runs; while it is true the completion handlers show a message instead
     * of refreshing the list.
     */
    boolean setError=false;
	ImageButton btnRefresh,btnBookmark;
	ArrayList<BusStop> busStopArray;
	/**
	 * These view fields are reassigned by TimingItemAdapter.getView for each row it binds, so
	 * outside that call they point to whichever row was bound last.
	 */
	TextView busOperatorLabel, busStopLabel, nextBusTime, nextBusTimeA, subBusTime, subBusTimeA, 
	busNoLabel, busNoLabelA, busTowardsA, busTowards;
	ImageView nextBusJam, subBusJam, nextBusLoad, subBusLoad, nextBusWab, subBusWab;
	ListView timingList;
  	TimingItemAdapter timingItemAdapter;
  	RelativeLayout subPanel;
  	ArrayList<String> postfixArray;
	ArrayList<String> historyList=new ArrayList<String>();
	InterstitialAd mInterstitialAd;
	ArrayList<String> postfixList =new ArrayList<String>();
	Typeface tfBold, tfLight, tfThin, tfC, tfCBold, tfCLight;
	int intAdCounter = 8;
	int adCounterLimit = 10;
	/**
	 * Registers this fragment's tag with the activity, then wires the banner ad, list, spinner,
	 * fonts and buttons. resultArray is created again here, so the list starts empty each time the
	 * view is rebuilt.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		((MainScreenActivity)getActivity()).setTabFragmentTiming(getTag());
		resultArray= new ArrayList<Result>();
		View view = inflater.inflate(R.layout.main_timing_screen, container, false);
		
		AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
		/* ACTIVITY OBJECTS */
		timingList = (ListView) view.findViewById(R.id.timingList); 
  		timingItemAdapter=new TimingItemAdapter();
  		timingList.setAdapter(timingItemAdapter);
  		// Only logs the position; the second setOnItemClickListener call further down replaces
  		// this listener, because a ListView holds a single item click listener.
  		timingList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("1","1"+ position);
	
			}

			
        	});
  		
      	busNumberEdit = (EditText)view.findViewById(R.id.busNumberEdit);
      	busStopEdit = (EditText)view.findViewById(R.id.busStopEdit);
     	getTimingBtn = (Button) view.findViewById(R.id.getTimingBtn);
		savedFavBtn = (Button) view.findViewById(R.id.savedFavBtn);
	    // The spinner entries come from the postfix string array resource.
	    String[] postFixXml = getResources().getStringArray(R.array.postfix);
	    spinFix = (Spinner) view.findViewById(R.id.spinnerFix);
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
	            getActivity(), android.R.layout.simple_spinner_item, postFixXml);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinFix.setAdapter(spinnerArrayAdapter);
	    // The fonts are loaded once per view and applied to every row in getView.
	    tfBold = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Bold.ttf");
	    tfLight=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
	    tfThin=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");
	    tfC=Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
	    tfCBold=Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
	    tfCLight=Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Light.ttf");

	     /* Declare spinner */
	    spinFix.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView adapter, View v, int position, long id) {     
	        // This can also fire for the setSelection(0) calls in onResume and updateText; an
	        // empty entry is ignored below.
	        selecteditem= spinFix.getItemAtPosition(position).toString();
	        //skip the empty selection
	        if (!selecteditem.equalsIgnoreCase("")){
	        	/* Prefix case */
	        	if (selecteditem.equalsIgnoreCase("CT")||selecteditem.equalsIgnoreCase("NR")||
	        			selecteditem.equalsIgnoreCase("RWS")||selecteditem.equalsIgnoreCase("BPS")){
	        		String newbusNo=selecteditem + busNumberEdit.getText().toString();
	        		busNumberEdit.setText(newbusNo);	
	        	}
	        	/* Postfix Case */
	        	else{      		
	    			String newbusNo=busNumberEdit.getText().toString() + selecteditem;
	        		busNumberEdit.setText(newbusNo);
	    		}
	        	
	        }
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {

	        }
	    });
	    // Replaces the listener set above; tapping a row only shows its position in a toast.
	    timingList.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view,
	            int position, long id) {
	      	  Toast.makeText(getActivity(), "You clicked on " + position,
	                  Toast.LENGTH_SHORT).show();        
	        }

	      });
	
	    
		getTimingBtn.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			SonClick();    
    		}        	        
		});
		
		// Saves the input fields as a favourite. getBusCoordins only writes terminal names from
		// the asset to the log and does not affect what is saved.
		savedFavBtn.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			getBusCoordins();
    			String busNo=busNumberEdit.getText().toString();
    	 		String busStop=busStopEdit.getText().toString();
    			// A service number and a five-character stop are both required; otherwise nothing
    			// is saved and the pager stays where it is.
    			if (!busNo.equals("") && !busStop.equals("")&&busStop.length()==5){
    				Log.d("busNumberEdit",busNo + "," + busStop);
    				((MainScreenActivity)getActivity()).getTabFragmentPref();
    				savePref fragmentPref = (savePref) getActivity()
    				        .getSupportFragmentManager()
    				        .findFragmentById(R.id.saveprefid);
    				// In both branches the activity receives the pair as stop,busNo. If the
    				// preferences fragment already exists, it is also updated directly, and that
    				// call takes the order busNo,stop.
    				if (fragmentPref == null) {
    		          ((MainScreenActivity)getActivity()).putSaveForPref(busStop+","+busNo);
    		        }
    				else {
    					((MainScreenActivity)getActivity()).putSaveForPref(busStop+","+busNo);
    					fragmentPref.updateText(busNo+","+busStop);
    		        }
    				((MainScreenActivity)getActivity()).getPager().setCurrentItem(2);
    			}
    		}        	        
		});
		
		// The keyboard's Go action in the stop field runs the same lookup as the button. Returning
		// true marks the event as handled, and any other action falls through to the default
		// handling.
		busStopEdit.setOnEditorActionListener(new OnEditorActionListener(){	
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){	
				boolean b = false;		   
				
				if(actionId == EditorInfo.IME_ACTION_GO){
					SonClick();
					b = true;
				}
				return b;		
			}
		});
		
	    return view;
		
		
		
	}
	
	// Load a new interstitial ad
		private void requestNewInterstitial(){
			// Needs mInterstitialAd to exist; onResume creates it before the first call. The
			// request registers a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build(); 
			mInterstitialAd.loadAd(adRequest);
		}
		
		/**
		 * The single lookup entry point, used by the button, the Go key, a row's refresh button
		 * and updateText. It hides the keyboard and requires a stop of exactly five characters,
		 * while the bus number may be empty. It then needs Wi-Fi or mobile data connected before
		 * it fetches anything.
		 */
		public void SonClick(){
			Log.d("aa","nb");
			String busNo=busNumberEdit.getText().toString();
	 		String busStop=busStopEdit.getText().toString();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);		
			if ( (!busStop.equals(""))&&busStop.length()==5){
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);    	    
				// A Wi-Fi-only device has no mobile network info.
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	    // Either network in the CONNECTED state is enough. Otherwise a dialog whose Ok
        	    // button does nothing is shown, and nothing is fetched or removed.
        	    if ( cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED ||
        	    		(mobile != null && mobile.getState()==NetworkInfo.State.CONNECTED)) {          
        	    	// updateDetail has an empty body. checkForDuplicates runs before the
        	    	// asynchronous getJSONData, so the old rows for this query are gone before the
        	    	// fresh ones are added at the front.
        	    	updateDetail();
        	    	checkForDuplicates();
        	    	getJSONData();
        	    }        	    
        	    else{
        	    	new AlertDialog.Builder(getActivity())
    	    		.setMessage("The app requires either GRPS or Wifi in order to be fully functional.")
    	    		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog,
    	    					int which) {
    	    			}
    	    		} ).show();        	    	
        	    }					
			}
			else{
				Toast.makeText(getActivity(),"Please make sure there is a valid BUS STOP number",
						Toast.LENGTH_SHORT).show();
			
			}
					
		}
	    
		@Override
		public void onResume(){
			super.onResume();
			mInterstitialAd = new InterstitialAd(getActivity());
			mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
			requestNewInterstitial();
			mInterstitialAd.setAdListener(new AdListener() {
		         @Override
		         public void onAdClosed() {
		            requestNewInterstitial();
		           
		         }

		    });
			spinFix.setSelection(0);	
			ipAddress=getLocalIpAddress();
			osVersion=Build.VERSION.RELEASE;
			udid=Settings.System.getString(getActivity().getContentResolver(), Settings.System.ANDROID_ID);
			String t=((MainScreenActivity)getActivity()).getSaveForTiming();
			if (t!=null){
				updateText(t);
				
			}
			
		}
		
	
		
		 public void updateDetail(){
	 	}
	    
	    
    
    
    /**
     * Removes every row whose trimmed service number and stop both equal the trimmed input fields.
     * An empty bus number matches every service at the stop, as the query then returns them all.
     */
    public void checkForDuplicates(){
    	ArrayList<Integer> toRemove = new ArrayList<Integer>();
    	/* Check for duplicate and remove if found */
		String busNo=busNumberEdit.getText().toString();
 		String busStop=busStopEdit.getText().toString();
		 for (int i = 0; i < resultArray.size(); i++) {
			   Result r = resultArray.get(i);
			   String truncateStr = r.getServiceNo().trim();
			
			   Log.d("checkForDuplicates",i +" -" + truncateStr + "/" + r.getBusStop().trim());
			   // The comparison is exact and case-sensitive after trimming, so 10 and 10e count as
			   // different services.
			   if ((busNo.trim().equals("") || truncateStr.equals(busNo.trim())) && r.getBusStop().trim().equals(busStop.trim())) {
			     Log.d("Duplicate Found!","Duplicate Found! in"+i);
			     toRemove.add(i);
			   }
			 }
		
		// Indexes are removed from highest to lowest so the lower ones stay valid: matches at 1
		// and 3 remove index 3 first, then index 1.
		Comparator<Integer> comparator = Collections.reverseOrder();
		Collections.sort(toRemove, comparator);
		 for (int j = 0; j < toRemove.size(); j++){
			 // getPos is an int, so this calls remove(int) and removes by position; passing the
			 // Integer would call remove(Object) and search for an equal element instead.
			 int getPos =toRemove.get(j); 
			 resultArray.remove(getPos);
		 }
    }
    
    /**
	 * This is the method to parse the result from server
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	 private void parseXML(XmlPullParser parser)
	    	 throws XmlPullParserException,IOException{
	    	 // Walks the pull events once. A result start tag opens a new Result, and the nextbus
	    	 // and subsequentbus flags decide which Result fields a following t or wab tag fills.
	    	 int eventType= parser.getEventType();		 
    		 // nextbusnest is cleared by the wab under nextbus. subbusnest is never cleared within
    		 // a parse, so once set, every t or wab seen while nextbusnest is false fills the
    		 // subsequent-bus fields.
    		 boolean nextbusnest= false;
    		 boolean subbusnest= false;
    	 // Reset so that an error seen by an earlier parse or request does not carry over into
    	 // this one.
    	 setError=false;
	     while (eventType != XmlPullParser.END_DOCUMENT){
	    	String name=null;
	    	switch (eventType){
		    	case XmlPullParser.START_DOCUMENT:
		    		Log.d("START_DOCUMENT","START_DOCUMENT");
		    	break;
		    	case XmlPullParser.START_TAG:	
	    			name=parser.getName();
	    			if (name.equals("result")){
	    				Log.d("Create RESULT object","Create RESULT object");
	    				resultObj = new Result();
	    				// towards starts empty, so a result without a towards tag shows a blank;
	    				// the stop is taken from the input field, not from the response.
	    				resultObj.setTowards("");
	    				resultObj.setBusStop(busStopEdit.getText().toString());
	    			}
	    			else if (resultObj!=null){
	    				if (name.equals("service_no")){
		    				// nextText reads the element's text and leaves the parser on its end
		    				// tag, so the END_TAG case below never sees service_no, towards, t or
		    				// wab.
		    				String serviceNo=parser.nextText();
		    				Log.d("serviceNo",serviceNo+ ".");
		    				resultObj.setServiceNo(serviceNo);
	    				}
		    			else if (name.equals("towards")){
		    				String towards=parser.nextText();
		    				Log.d("towards",towards + ".");
		    				resultObj.setTowards(towards);
		    			}
		    			
		    			else if (name.equals("nextbus")){
		    				nextbusnest=true;
		    			}
		    			
		    			else if (name.equals("t") && nextbusnest){
		    				String t1=parser.nextText();
		    				Log.d("t1",t1 + ".");
		    				resultObj.setNextBusTime(t1);
		    			}
		    			
		    			else if (name.equals("wab") && nextbusnest){
		    				String wab1=parser.nextText();
		    				Log.d("wab1",wab1 + ".");
		    				resultObj.setNextBusWAB(wab1);
		    				nextbusnest=false;
		    			}
		    			
		    			
		    			else if (name.equals("subsequentbus")){
		    				subbusnest=true;
		    			}
		    			
		    			else if (name.equals("t") && subbusnest){
		    				String t2=parser.nextText();
		    				Log.d("t2",t2 + ".");
		    				resultObj.setSubBusTime(t2);
		    			}
		    			
		    			else if (name.equals("wab") && subbusnest){
		    				String wab2=parser.nextText();
		    				Log.d("wab2",wab2 + ".");
		    				resultObj.setSubBusWAB(wab2);
		    			}

			    	}
		    		break;
		    	case XmlPullParser.END_TAG:
		    		name=parser.getName();
		    		Log.d("END_TAG name",name	+ "");
		    		if (name.equalsIgnoreCase("result")	&& resultObj!=null){
		    				// Each finished result is inserted at index 0, so results end up in
		    				// reverse document order, ahead of older rows.
		    				resultArray.add(0, resultObj);	
		    				Log.d("added","added");
		    				Log.d("wab1",resultObj.getNextBusWAB() + ".");
		    				Log.d("wab2",resultObj.getSubBusWAB() + ".");
		    		}
		    		// An error end tag anywhere marks the whole parse; onPostExecute then shows a
		    		// toast instead of refreshing the list.
		    		if (name.equalsIgnoreCase("error")){
    					setError =true;
    					Log.d("error logged","error logged");
    				}
		    			
		    			break;
	    	} //end switch
	    	     eventType = parser.next();
	     }  //end while

	    	}
	 
	 /* Fetches the bus stops near a fixed location and logs their code, road and description */
	    
	    public void getBusStop(String accountKey,String uniqueId){
			   
		       URL _url = null;
		       try {
		           // The coordinates and distance are fixed in the query; the two account headers
		           // come from the caller. The connection and reads block the calling thread.
		           _url = new URL("http://datamall.mytransport.sg/ltaodataservice.svc/BusStopCodeSet?Latitude=1.3200341&Longitude=103.8595629&Distance=2000");
		           URLConnection _urlConn = _url.openConnection();
		           _urlConn.setRequestProperty ("accept", "*/*");
		           _urlConn.addRequestProperty ("AccountKey", accountKey);
		           _urlConn.addRequestProperty ("UniqueUserID", uniqueId);
		           StringBuilder strBuilder = new StringBuilder();
		           // The whole body is read before parsing, and try-with-resources closes the
		           // reader even if a read fails.
		           try (BufferedReader br = new BufferedReader(new InputStreamReader(_urlConn.getInputStream()))) {
		               String line;
		               while ((line = br.readLine()) != null) {
		                   strBuilder.append(line);
		               }
		           }
		           
		           String responseText=strBuilder.toString();
		           DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		           f.setValidating(false);
		           f.setNamespaceAware(true);
		           DocumentBuilder b = f.newDocumentBuilder();
		           Document doc = b.parse(new InputSource(new StringReader(responseText)));
		           doc.getDocumentElement().normalize();
		            
		         // Although the factory is namespace-aware, getElementsByTagName matches the
		         // literal qualified name, so the m: and d: prefixes must appear exactly like this
		         // in the response.
		         NodeList items = doc.getElementsByTagName("m:properties");
		         for(int i = 0; i < items.getLength(); i++) {
		          Node n = items.item(i);
		          if(n.getNodeType() == Node.ELEMENT_NODE) {
		           Element e = (Element)n;
		            
		           NodeList titleListM = e.getElementsByTagName("d:Code");
		           for(int m = 0; m < titleListM.getLength(); m++) {
		            Element element = (Element)titleListM.item(m);
		            Log.d("d:Code: ", element.getTextContent()+"x");
		           }
		           
		           NodeList titleListI = e.getElementsByTagName("d:Road");
		           for(int o = 0; o < titleListI.getLength(); o++) {
		            Element element = (Element)titleListI.item(o);
		            Log.d(" d:Road: ", element.getTextContent()+"x");
		           }
		           
		           NodeList titleListD = e.getElementsByTagName("d:Description");
		           for(int p = 0; p < titleListD.getLength(); p++) {
			            Element element = (Element)titleListD.item(p);
			            Log.d(" d:Road: ", element.getTextContent()+"x");
		           }
		           
		           Log.d("Count: ", i +"x");
		          }
		         }
		          
		       } catch (MalformedURLException ex) {
		           ex.printStackTrace();
		       }
		       catch (IOException ex) {
		           ex.printStackTrace();
		       }
		       catch (Exception ex) {
		           ex.printStackTrace();
		       }
		}
	    
	    /**
	     * Exposes resultArray to the ListView; getItem and getItemId both return the position, not
	     * the Result.
	     */
	    public class TimingItemAdapter extends BaseAdapter{
		
		public int getCount() {
		    return resultArray.size();
		  
		}
		public Object getItem(int position) {

		    return position;
		}
		
		public long getItemId(int position) {

		    return position;
		}
		/**
		 * Reuses convertView when the list supplies one, then sets every widget, listener and
		 * visibility again, because a recycled row still carries the state of the row it showed
		 * before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    if (convertView == null) {
		    LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = li.inflate(R.layout.timing_result, null);
		    }
		    
		  nextBusTime = (TextView)convertView.findViewById(R.id.nextBusTime);
		  subBusTime = (TextView)convertView.findViewById(R.id.subBusTime);
		  busNoLabel= (TextView)convertView.findViewById(R.id.busNoLabel);
		  busTowards= (TextView)convertView.findViewById(R.id.busTowards);
		  busStopLabel= (TextView)convertView.findViewById(R.id.busStopLabel);
		  busOperatorLabel= (TextView)convertView.findViewById(R.id.busOperatorLabel);
		  nextBusWab = (ImageView)convertView.findViewById(R.id.nextBusWab);
		  subBusWab = (ImageView)convertView.findViewById(R.id.subBusWab);
		  nextBusJam = (ImageView)convertView.findViewById(R.id.nextBusJam);
		  subBusJam = (ImageView)convertView.findViewById(R.id.subBusJam);
		  nextBusLoad= (ImageView)convertView.findViewById(R.id.nextBusLoad);
		  subBusLoad= (ImageView)convertView.findViewById(R.id.subBusLoad);
		  btnRefresh = (ImageButton) convertView.findViewById(R.id.button_refresh);
		  btnBookmark = (ImageButton) convertView.findViewById(R.id.button_boomark);
		  
		  
		  busNoLabel.setTypeface(tfC);		
		  busOperatorLabel.setTypeface(tfC);		
		  busStopLabel.setTypeface(tfC);
		  nextBusTime.setTypeface(tfCLight);
		  subBusTime.setTypeface(tfC);
		  busTowards.setTypeface(tfC);

		    final Result rTime = resultArray.get(position);
		    if(rTime.getTowards()!=null){
		    	busTowards.setText(rTime.getTowards());
		    }
		    Log.d("rTime.getNextBusStatus()",rTime.getNextBusStatus()+ ".");
		    // interpretBusArrival turns the stored minutes and the status into display text; the
		    // JSON path stores -2 when a bus has no estimate.
		    nextBusTime.setText(rTime.interpretBusArrival(rTime.getNextBusTime(), rTime.getNextBusStatus()));
		    subBusTime.setText(rTime.interpretBusArrival(rTime.getSubBusTime(), rTime.getSubBusStatus()));
		    busNoLabel.setText(rTime.getServiceNo());
		    busStopLabel.setText(rTime.getBusStop());
		    busOperatorLabel.setText(rTime.getOperator());
		    /* Show WAB */
		    if ( rTime.interpretWAB(rTime.getNextBusWAB())==1 ){
		    		nextBusWab.setVisibility(View.VISIBLE);
		    		nextBusJam.setVisibility(View.GONE);	
		    	}
		    
		    else if ( rTime.interpretWAB(rTime.getNextBusWAB())==2 ){
	    			nextBusWab.setVisibility(View.VISIBLE);
	    			nextBusJam.setVisibility(View.VISIBLE);
		    	}
		    else if ( rTime.interpretWAB(rTime.getNextBusWAB())==3 ){
	    			nextBusWab.setVisibility(View.GONE);
	    			nextBusJam.setVisibility(View.VISIBLE);
		    	}
		    
		    else{
		    		nextBusWab.setVisibility(View.GONE);
		    		nextBusJam.setVisibility(View.GONE);
	    	}
		    
		    if ( rTime.interpretWAB(rTime.getSubBusWAB())==1 ){
	    			subBusJam.setVisibility(View.GONE);	
	    			subBusWab.setVisibility(View.VISIBLE);
		    	}
		    else if ( rTime.interpretWAB(rTime.getSubBusWAB())==2 ){
		    	subBusWab.setVisibility(View.VISIBLE);
				subBusJam.setVisibility(View.VISIBLE);
		    	}
		    else if ( rTime.interpretWAB(rTime.getSubBusWAB())==3){
		    	subBusJam.setVisibility(View.VISIBLE);
		    	subBusWab.setVisibility(View.GONE);
		    	}
		    else{
	    			subBusJam.setVisibility(View.GONE);
	    			subBusWab.setVisibility(View.GONE);
		    	}
	
			
			 /* Show Load */
		    if ( rTime.interpretLoad(rTime.getNextBusLoad())==1){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_green_circle);      
		        nextBusLoad.setImageDrawable(drawable);
		        nextBusLoad.setVisibility(View.VISIBLE);
		  
		    }
		    
		    else if ( rTime.interpretLoad(rTime.getNextBusLoad())==2){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_amber_circle);      
		        nextBusLoad.setImageDrawable(drawable);
		        nextBusLoad.setVisibility(View.VISIBLE);
		    	
		    }
		    
		    else if ( rTime.interpretLoad(rTime.getNextBusLoad())==3){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_red_circle);      
		        nextBusLoad.setImageDrawable(drawable);
		        nextBusLoad.setVisibility(View.VISIBLE);
		    	
		    }
		    else{
		    	nextBusLoad.setVisibility(View.GONE);
		    	
		    }
		    
		    
		    
		    if ( rTime.interpretLoad(rTime.getSubBusLoad())==1){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_green_circle);      
		        subBusLoad.setImageDrawable(drawable);
		        subBusLoad.setVisibility(View.VISIBLE);
		  
		    }
		    
		    else if ( rTime.interpretLoad(rTime.getSubBusLoad())==2){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_amber_circle);      
		        subBusLoad.setImageDrawable(drawable);
		        subBusLoad.setVisibility(View.VISIBLE);
		    	
		    }
		    
		    else if ( rTime.interpretLoad(rTime.getSubBusLoad())==3){
		    	Drawable drawable= getResources().getDrawable(R.drawable.draw_red_circle);      
		        subBusLoad.setImageDrawable(drawable);
		        subBusLoad.setVisibility(View.VISIBLE);
		    	
		    }
		    else{
		    	subBusLoad.setVisibility(View.GONE);
		    	
		    }
		    
		    // Reads the operator label set just above: SBST gets one background colour, and every
		    // other operator, including an empty one, gets the other.
		    if (busOperatorLabel.getText().toString().equalsIgnoreCase("SBST")){
		    	busNoLabel.setBackgroundColor(Color.parseColor("#541e60"));
		    }
		    else{
		    	busNoLabel.setBackgroundColor(Color.parseColor("#ed1c27"));
		    }
		    
			  	
		    // Copies this row's service and stop into the input fields and runs the lookup again.
		    // That lookup first removes this row as a duplicate, then adds the fresh result at the
		    // top.
		    btnRefresh.setOnClickListener(new OnClickListener() {

		        @Override
		        public void onClick(View v) {
		              
		        	busNumberEdit.setText(rTime.getServiceNo());
		      		busStopEdit.setText(rTime.getBusStop());
		      		SonClick();
		        	   
		         }

		    });
		    
		    // Saves this row's pair in the same way the favourites button saves the input fields,
		    // with the same five-character stop check and the same pager switch.
		    btnBookmark.setOnClickListener(new OnClickListener() {

		        @Override
		        public void onClick(View v) {
		           Toast.makeText(getActivity(),"test",
							Toast.LENGTH_SHORT).show();
		           
		           
		           String busNo=rTime.getServiceNo();
				   String busStop=rTime.getBusStop();
		        	   
		        	   if (!busNo.equals("") && !busStop.equals("")&&busStop.length()==5){
		        			Log.d("busNumberEdit",busNo + "," + busStop);
		        			((MainScreenActivity)getActivity()).getTabFragmentPref();
		        			savePref fragmentPref = (savePref) getActivity()
		        					.getSupportFragmentManager()
		        					.findFragmentById(R.id.saveprefid);
		        			if (fragmentPref == null) {
		        		          ((MainScreenActivity)getActivity()).putSaveForPref(busStop+","+busNo);
		        		        }
		        			else {
		        				((MainScreenActivity)getActivity()).putSaveForPref(busStop+","+busNo);
		        				fragmentPref.updateText(busNo+","+busStop);
		        		        }
		        			((MainScreenActivity)getActivity()).getPager().setCurrentItem(2);
		        		}
		        	    
		         }

		    });
		    
		    
		    
		    
		    
		    return convertView;
		}

	}

	  

	    /**
	     * Expects stop,busNo: for 12345,10 the stop field gets 12345 and the bus field gets 10. A
	     * value without a second part, such as 12345 or 12345, leaves busInfo with one element,
	     * and busInfo[1] then throws.
	     */
	    public void updateText(String t){
	    	spinFix.setSelection(0);	
			String[] busInfo=t.split(",");
			busNumberEdit.setText(busInfo[1]);
			busStopEdit.setText(busInfo[0]);
			((MainScreenActivity)getActivity()).clearSaveForTiming();				
			SonClick();   
			
	    }
	    
		    
		    
		    /**
		     * Returns the first non-loopback address found across all interfaces, IPv4 or IPv6,
		     * and returns null if none exists or listing the interfaces fails.
		     */
		    public String getLocalIpAddress() {
		         try {
		            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		                NetworkInterface intf = en.nextElement();

		                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                    InetAddress inetAddress = enumIpAddr.nextElement();
		                    if (!inetAddress.isLoopbackAddress()) {
		                        String ip = inetAddress.getHostAddress();
		                        Log.d("ip",ip + ".");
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
		     * Reads the timestamp as UTC and returns the whole minutes from now, truncated toward
		     * zero. An arrival 5 min 30 s ahead gives 330000 ms, and 330000/60000 = 5, so "5"; one
		     * 30 s in the past gives "0". If parsing fails, parsed keeps the time taken on entry,
		     * so the result is about "0".
		     */
		    public String timeDiff(String timeGiven){
			   	 Date parsed = new Date();
			   	 SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			   	 sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				   
				try { 
				    parsed = sourceFormat.parse(timeGiven); // => Date is in UTC now
				      } 

				catch (ParseException e) {
				    e.printStackTrace();
				}
				long doff=parsed.getTime()-System.currentTimeMillis();
				Log.v("iff","."+(doff/60000));
				
				return (doff/60000) + "";
			   }
		    
	 		 /**
	 		  * Parses the bus-stops asset as a JSON array and logs the name and number of each
	 		  * entry whose name ends in " Ter", ignoring case. A name must be longer than four
	 		  * characters, which keeps substring in range and means the bare suffix alone does not
	 		  * match.
	 		  */
	 		 public void getBusCoordins() {
		 		    try {
		 		        JSONArray obj = new JSONArray(loadJSONFromAsset());
		 		        for (int i = 0; i < obj.length(); i++) {
		 		            JSONObject jsobj = obj.getJSONObject(i);
		 		            String word = jsobj.getString("name");
		 		            String busNo = jsobj.getString("no");
		 		            if (word.length() > 4) {
		 		                if (word.substring(word.length() - 4).equalsIgnoreCase(" Ter")) {
		 		                    Log.d("Bus Name", word + "." + busNo);
		 		                }
		 		            }
		 		        }
		 		    } catch (JSONException e) {
		 		        e.printStackTrace();
		 		    }
		 		}
	 		 

	 		 /**
	 		  * Reads the asset into a buffer sized by available() and decodes it as UTF-8; returns
	 		  * null when opening or reading throws.
	 		  */
	 		 public String loadJSONFromAsset() {
	 			    String json = null;
	 			    try {

	 			        InputStream is = getActivity().getAssets().open("bus-stops.json");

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
	     * Runs the XML timing request off the main thread, with params[0] as the service and
	     * params[1] as the stop, and parses straight into resultArray. It returns true unless
	     * parsing or I/O threw.
	     */
	    private class GetBusTimingTask extends AsyncTask<String,Void,Boolean>{

			@Override
			protected Boolean doInBackground(String... params) {
				
				boolean b=false;
				// Besides the two params, the query uses the key, device details and app name held
				// in fields, which onResume fills.
				String inputURL="http://www.sbstransit.com.sg/open_api/nextbus.aspx?" + 
				"svc="+params[0] + "&busstop="+ params[1] + "&iriskey="+ irisKey+ 
				"&IP="+ ipAddress + "&UDID=" + udid + "&OS=" + osVersion + "&name=" + appname ;
			            // the key is masked so it does not end up in the log
			            Log.d("inputURL",inputURL.replace(irisKey, "***") + ".");
			            
			            // Get XML values from the URL
			            try {
			            	
			            	pullParserFactory = XmlPullParserFactory.newInstance();
			                XmlPullParser parser = pullParserFactory.newPullParser();
			                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			                URL url=new URL(inputURL);
			                // The stream is closed once parsing ends; a null encoding lets the
			                // parser detect the encoding from the document.
			                try (InputStream stream = url.openStream()) {
			                    parser.setInput(stream, null);
			                    parseXML(parser);
			                }
			                b=true;		              
			           
			            } catch (XmlPullParserException e) {

			                e.printStackTrace();
			                b=false;
			            } catch (IOException e) {

			                e.printStackTrace();
			                b=false;
			            }
			            
			            
					return b;	
					
				
				
			}

			
			protected void onProgressUpdate(Void... params){
				
				
			}
			
			
			protected void onPostExecute(Long result){
				
			}

			/**
			 * Runs on the main thread after doInBackground. The Boolean result is not read; only
			 * setError decides between refreshing the list and showing a toast.
			 */
			@Override
			protected void onPostExecute(Boolean params) {
				if(!setError){
					timingItemAdapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(getActivity(),"Error Detected",
							Toast.LENGTH_SHORT).show();
					
				}
				
				
				
				
			}
    		
    	}//end of GetBusTimingTask
		
		
		/**
		 * Sends the DataMall BusArrival request for the stop and service in the input fields, and
		 * an empty service number is sent as it is. A progress dialog appears in onStart, and
		 * onSuccess or onFailure closes it.
		 */
		private void getJSONData() {
			
		    	setError=false;
		    	String busNo=busNumberEdit.getText().toString();
		 		String busStop=busStopEdit.getText().toString();
		        AsyncHttpClient client = new AsyncHttpClient();
		        client.addHeader("acceptcontent-type","application/json");
		        client.addHeader("AccountKey","YOUR_ACCOUNT_KEY");
		        client.addHeader("UniqueUserID", "YOUR_UNIQUE_USER_ID");
		        client.get("http://datamall2.mytransport.sg/ltaodataservice/BusArrival?BusStopID="+busStop+"&ServiceNo="+ busNo, new AsyncHttpResponseHandler() {
		            @Override
		            public void onStart(){
		            	 Log.v("onStart","onStart");
		            	 pd = ProgressDialog.show(getActivity(), "","Getting Timing...", true, true);
		            }
		            @Override
		            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		                // called when response HTTP status is "200 OK"
		            	
		            		String str= new String(response); 
		            		// new String(byte[]) decodes the reply with the platform default
		            		// charset.
		            		Log.v("getData", "onSuccess"+str);
		            		JSONObject jbaseObject=null;
		            	    try {
		            	    	// Created fresh for each reply, so only this reply's rows are
		            	    	// collected before they reach the list.
		            	    	tempArray=new ArrayList<Result>();
		            	        jbaseObject = new JSONObject(str);
		            	        String busStop=jbaseObject.getString("BusStopID");
		            	        Log.v("BusStopID","."+busStop);
		            	        JSONArray resultJSONArray = jbaseObject.getJSONArray("Services");
		            	        Log.v("Services Array Size","." + resultJSONArray.length());
								for (int i=0;i<resultJSONArray.length();i++){
									resultObj = new Result();
									resultObj.setBusStop(busStop);
									JSONObject subObj=(JSONObject) resultJSONArray.get(i);
									String busSer=subObj.getString("ServiceNo");
									resultObj.setServiceNo(busSer);
									Log.v("ServiceNo","."+busSer);
									String status=subObj.getString("Status");
									// The API gives one Status per service, and it is copied to
									// both buses.
									resultObj.setNextBusStatus(status);
									resultObj.setSubBusStatus(status);
									Log.v("Status","."+status);
									String ops=subObj.getString("Operator");
									resultObj.setOperator(ops);
									Log.v("Operator","."+ops);
									/* Next Bus */
									JSONObject nextBusObj = new JSONObject(subObj.getString("NextBus"));
									// org.json returns the text "null" for a JSON null, so a
									// missing estimate is detected by that string. Such a bus gets
									// -2 minutes, load 0 and an empty feature, and timeDiff is not
									// called.
									if (!nextBusObj.getString("EstimatedArrival").equals("null")){
										String getNextTime=nextBusObj.getString("EstimatedArrival");
										Log.v("EstimatedArrival","."+getNextTime);
										String nextTimeArrival=timeDiff(getNextTime);
										resultObj.setNextBusTime(nextTimeArrival);
										String getLoad=nextBusObj.getString("Load");
										resultObj.setNextBusLoad(getLoad);
										String getFeature=nextBusObj.getString("Feature");
										resultObj.setNextBusWAB(getFeature);
									}
									else{
											Log.d("NO -","NO - ");
											resultObj.setNextBusTime("-2");
											resultObj.setNextBusLoad("0");
											resultObj.setNextBusWAB("");
									}
									
									/* Subsequent Bus */
									JSONObject subBusObj = new JSONObject(subObj.getString("SubsequentBus"));
									if (!subBusObj.getString("EstimatedArrival").equals("null")){
										String getSubTime=subBusObj.getString("EstimatedArrival");
										Log.v("Sub EstimatedArrival","."+getSubTime);
										String subTimeArrival=timeDiff(getSubTime);
										resultObj.setSubBusTime(subTimeArrival);
										String getSubLoad=subBusObj.getString("Load");
										resultObj.setSubBusLoad(getSubLoad);
										String getSubFeature=subBusObj.getString("Feature");
										resultObj.setSubBusWAB(getSubFeature);
									}
									else{
										resultObj.setSubBusTime("-2");
										resultObj.setSubBusLoad("0");
										resultObj.setSubBusWAB("");
									
									}
									// A Result is added only after both buses are filled, so a
									// JSONException partway through drops that service but keeps
									// the ones before it.
									tempArray.add(resultObj);
								}
		            			
		            	        
		            	    } catch (JSONException e) {
		            	        Log.e("log_tag", "Error parsing data " + e.toString());
		            	    }
		            	    // Inserting at index 0 from the last element back keeps the reply's
		            	    // order at the top: for A, B, C it inserts C, then B, then A, which
		            	    // gives A, B, C ahead of the older rows.
		            	    for (int i=tempArray.size()-1;i>=0;i--){
	            				resultArray.add(0, tempArray.get(i));
		            			
		            		}
		            		// onSuccess never sets setError, and getJSONData reset it before the
		            		// request, so the list normally refreshes here.
		            		if (!setError){ timingItemAdapter.notifyDataSetChanged();}
		                    // pd is assigned in onStart, so closing it here relies on onStart
		                    // having run first.
		                    pd.dismiss(); 
		                
		            	
		            }

		            @Override
		            public void onRetry(int retryNo) {
		                // called when request is retried
		            }

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
							Throwable e) {
						// Marks the error, tells the user and closes the dialog. resultArray is
						// left unchanged, so rows that checkForDuplicates removed for this query
						// are not restored.
						setError =true;
    					Toast.makeText(getActivity(),"No Information Available",
		    					Toast.LENGTH_SHORT).show();
		            	Log.d("Error Detected","Error Detected");
		            	pd.dismiss();
					}
		        });
		    }
		
			
		
		


	

}
