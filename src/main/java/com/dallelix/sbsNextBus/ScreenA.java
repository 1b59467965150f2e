/*
 * Shows a fragment with a text field and a submit button. A tap shows a toast and then starts a
 * background thread that downloads an XML arrival feed and walks it with a pull parser. The parser
 * uses two flags to track whether it is inside a nextbus or a subsequentbus element and captures
 * the t value found in each. When the result element closes it logs both values, and nothing is
 * passed back to the view. On creation the fragment reports its tag to the host activity, which
 * must be a MainScreenActivityOld.
 */
package com.dallelix.sbsNextBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScreenA extends Fragment {
	
	Button submitBtn;
	XmlPullParserFactory pullParserFactory;
	EditText et;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.newlayout, container, false);
		
		submitBtn = (Button) view.findViewById(R.id.submitBtn);
		et = (EditText) view.findViewById(R.id.findBus);
		
		((MainScreenActivityOld)getActivity()).setTabFragmentB(getTag());

		// updateDetail stays on the main thread because it shows a toast. Each tap starts a new
		// thread, so repeated taps run several downloads at once.
		submitBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDetail();
				// getData blocks on the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						getData();
					}
				}).start();
			}
		});

		return view;
	}

	public void updateDetail() {
		Toast.makeText(getActivity(), "A Mtd in ScreenA", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Only works after onCreateView has run, since et is assigned there and is null before that.
	 */
	public void sendText(String t) {
		et.setText(t);
		
	}
	

	/**
	 * Downloads and parses in one pass: the stream feeds the parser directly, and
	 * try-with-resources closes it when parseXML returns or throws. Parse and IO failures are
	 * printed and swallowed, so the caller never learns of them.
	 */
	public void getData() {
		// Get XML
		String inputURL = "http://www.sbstransit.com.sg/open_api/nextbus.aspx?svc=315&busstop=66271&iriskey=YOUR_IRIS_KEY&IP=fe80::a20c:7caf:b620:de45&UDID=YOUR_DEVICE_ID&OS=4.3&name=SBSNextBus|Version4.5.06042012";

		try {
			pullParserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = pullParserFactory.newPullParser();
			
			// With namespace processing off, getName returns each tag's raw name, which the plain
			// string comparisons in parseXML then match.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			URL xmlLink = new URL(inputURL);
			try (InputStream inStream = xmlLink.openStream()) {

				// A null encoding lets the parser detect the encoding from the stream.
				parser.setInput(inStream, null);

				parseXML(parser);
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,
    	IOException
		{
	    int eventType = parser.getEventType();
	    
	    String name = "";
	    String test;
	    boolean nextbusnest = false;
	    boolean subbusnest = false;
	    
	    String nextBusT = "";
	    String subBusT = "";
	    
	    // The loop reads one event per pass, at its bottom, and stops at END_DOCUMENT.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        switch (eventType){
	        case XmlPullParser.START_DOCUMENT:
	            Log.d("START_DOCUMENT", "START_DOCUMENT");
	            break;
	        case XmlPullParser.START_TAG:
	            name = parser.getName();
	           
	            if (name.equals("result")){
	                Log.d("Create RESULT object", "Create RESULT object");
	            } else if (name.equals("service_no")){
	                // nextText reads the element's text and leaves the parser on that element's
	                // END_TAG. The parser.next() call at the loop's end then steps past that tag,
	                // so the END_TAG case never sees it.
	                Log.d("Get service_no", parser.nextText());
	            } else if (name.equals("towards")){
	                Log.d("Get towards", parser.nextText());
	            } else if (name.equals("nextbus")){
	            	// The flag stays set until the wab inside this element is read, so every t
	            	// seen before that wab counts as the next bus time.
	            	nextbusnest = true;
	            } else if (name.equals("t") && nextbusnest){
	                test = parser.nextText();
	                Log.d("Get t", test);
	                nextBusT = test;
	            } else if (name.equals("wab") && nextbusnest){
	                Log.d("Get wab", parser.nextText());
	                // Once the flag is cleared, a later t no longer matches the nextbus branch and
	                // can only match subsequentbus.
	                nextbusnest = false;
	            } else if (name.equals("subsequentbus")){
	            	subbusnest = true;
	            } else if (name.equals("t") && subbusnest){
	                test = parser.nextText();
	                Log.d("Get t", test);
	                subBusT = test;
	            } else if (name.equals("wab") && subbusnest){
	                Log.d("Get wab", parser.nextText());
	                subbusnest = false;
	            }
	             break;
	        case XmlPullParser.END_TAG:
	            name = parser.getName();
	            Log.d("END_TAG name", ""+name);
	            if (name.equalsIgnoreCase("result")){
	            	// For example, a result holding nextbus with t 5 and subsequentbus with t 12
	            	// logs "5 : 12". A missing t leaves its side as an empty string.
	            	Log.d("End Test", nextBusT+" : "+subBusT);
	            }
	            break;
	            }                   
	            eventType = parser.next();
	        }
	   
		}
}
