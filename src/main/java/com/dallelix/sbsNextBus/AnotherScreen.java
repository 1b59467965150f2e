/*
 * A fragment that shows a layout with a submit button and, on each click, passes the text "Hello"
 * to another fragment through the host activity. The click reads a tag that was stored earlier
 * with setTabFragmentB, looks up the fragment with that tag in the support fragment manager and
 * calls its sendText. It then shows a toast and moves the shared pager to page 2. The host must be
 * a MainScreenActivityOld, and the tag must be set before the first click.
 */
package com.dallelix.sbsNextBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class AnotherScreen extends Fragment
{
    Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newlayout, container, false);
        submitButton = (Button) view.findViewById(R.id.submitBtn);

        submitButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                String textPassToB = "Hello";
                // The tag is read at click time, so it is whatever setTabFragmentB stored last, or
                // null if it was never set.
                String TabOfFragmentB  = ((MainScreenActivityOld) getActivity()).getTabFragmentB();
                Log.d("TabOfFragmentB", ": "+TabOfFragmentB);
                // Retrieve Fragment B via Fragment Tag from Fragment A's parent activity.
                ScreenA fragmentB =(ScreenA) getActivity().getSupportFragmentManager().findFragmentByTag(TabOfFragmentB);

                // Call Fragment B's public method and update text
                fragmentB.sendText(textPassToB);

                Toast.makeText(getActivity(), "text sent to Fragment B:\n " +TabOfFragmentB, Toast.LENGTH_LONG).show();
                ((MainScreenActivityOld) getActivity()).getPager().setCurrentItem(2);
            }//end onClick

        });

        return view;
    }

    /**
     * Shows a short "Hello" toast; it needs the fragment to be attached so that getActivity gives
     * a context.
     */
    public void updateDetail() {
        Toast.makeText(getActivity(), "Hello", Toast.LENGTH_SHORT).show();
    }




}
