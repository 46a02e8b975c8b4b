/*
 * Shows the end-of-session summary: reads the peak value, drink count and color ordinal from its
 * arguments, inflates the layout chosen by that color, then sets fonts on the labels and fills in
 * the drink count and peak value.
 */
package edu.umich.stayintheblue;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FinishFrag extends Fragment{
	
	double peakBac;
	double numDrinks;
	User.color colorReached;

	public static FinishFrag newInstance(Bundle mBundle){
		FinishFrag fragment = new FinishFrag();
		// Kept as the arguments, so a fragment that the system re-creates reads them too.
		fragment.setArguments(mBundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle mBundle = getArguments();
		// The keys "max", "num" and "color" must be set by whoever builds the bundle; a missing
		// double reads as 0.0.
		peakBac = mBundle.getDouble("max");
		numDrinks = mBundle.getDouble("num");
		// The stored int is an ordinal into User.color.values(); a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		colorReached = User.color.values()[mBundle.getInt("color")];
		View rootView;
		switch (colorReached) {
		case RED:
			rootView =  inflater.inflate(R.layout.red_finish, container, false);
		break;
		case ORANGE:
			rootView =  inflater.inflate(R.layout.orange_finish, container, false);
		break;
		case MAIZE:
			rootView =  inflater.inflate(R.layout.maize_finish, container, false);
		break;
		case BLUE:
			rootView =  inflater.inflate(R.layout.blue_finish, container, false);
		break;
			default:
		rootView = null;
		}
		setupViews(rootView);
		return rootView;
	}
	
	/**
	 * Configure fonts and text in the views
	 * @param rootView
	 */
	private void setupViews(View rootView){
		//Configure fonts and text
		Typeface avenirLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_light.ttf");
		Typeface avenirBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_black.ttf");
		TextView orDepending = (TextView) rootView.findViewById(R.id.standardLabel);
		orDepending.setTypeface(avenirBlack);
		TextView drinkNumLabel = (TextView) rootView.findViewById(R.id.drinkNumLabel);
		drinkNumLabel.setTypeface(avenirBlack);
		TextView drinks = (TextView) rootView.findViewById(R.id.drinksLabel);
		drinks.setTypeface(avenirBlack);
		// One decimal place, so 3.5 drinks shows "3.5" and 4 shows "4.0".
		drinkNumLabel.setText(String.format("%.1f", numDrinks));
		
		TextView peakBacText = (TextView) rootView.findViewById(R.id.peakBacTextLabel);
		peakBacText.setTypeface(avenirBlack);
		TextView peakBacLabel = (TextView) rootView.findViewById(R.id.peakBaclabel);
		peakBacLabel.setTypeface(avenirBlack);
		// Two decimals, so a peak of 0.0834 shows as "0.08".
		peakBacLabel.setText(String.format("%.2f", peakBac));
		
		TextView youHad = (TextView) rootView.findViewById(R.id.youHadLabel);
		youHad.setTypeface(avenirBlack);
		TextView thisSesh = (TextView) rootView.findViewById(R.id.thisSessionWasInThe);
		thisSesh.setTypeface(avenirLight);
		TextView color = (TextView) rootView.findViewById(R.id.colorLabel);
		color.setTypeface(avenirLight);
	}
	
	
	
	
}
