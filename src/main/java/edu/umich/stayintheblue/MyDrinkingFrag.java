/*
 * Draws the user's saved drinking sessions as a full-screen stack of colored bars, one per color
 * with at least one session. Bar heights are proportional to session counts. Sums the per-color
 * counts from the user's overall stats, sorts the nonzero colors by count, then builds the views
 * in code. If the user has no sessions, a message view is returned instead.
 */
package edu.umich.stayintheblue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class MyDrinkingFrag extends Fragment {
	/**
	 * The user is handed over through a field, not the fragment arguments. A fragment that the
	 * system re-creates takes the shared user, which MainActivity loads before its fragments are
	 * restored.
	 */
	public static MyDrinkingFrag newInstance(User currentUser){
		MyDrinkingFrag dFrag = new MyDrinkingFrag();
		dFrag.currentUser = currentUser;
		return dFrag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//get the height and width
		TypedValue tv = new TypedValue();
        // The action bar height is taken off the screen height so the bars fit in the visible
        // content area. It stays 0 if the theme does not define the attribute.
        int actionBarHeight = 0;
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
             actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        
        DisplayMetrics s = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(s);
        screenHeight = s.heightPixels - actionBarHeight;
        screenWidth = s.widthPixels;
		
		
		LinkedList<User.color> colors = new LinkedList<User.color>();
		
		int sessions = 0;
		boolean noStats = true;
		
		// The sum also counts zero entries, which add nothing. noStats stays true when the map is
		// empty or every count is 0.
		for(User.color current : currentUser.getOverallStats().keySet()){
			sessions += currentUser.getOverallStats().get(current);
			if(currentUser.getOverallStats().get(current) > 0){
				colors.add(current);
				noStats = false;
			}
		}
		
		//distribute the heights
		if(noStats){
			// Returning here also keeps the division below from running with zero sessions.
			return this.makeNoSessionsText();
		}

		// Integer division leaves the remainder blank. For example, 1000 px and 3 sessions give
		// 333 px per session, so the bars fill 999 px.
		int heightPerSession = screenHeight / sessions;
		
		
		//sort the colors list
		Collections.sort(colors, new Comparator<User.color>() {
			@Override
			public int compare(User.color lhs, User.color rhs) {
				if(currentUser.getOverallStats().get(lhs) > currentUser.getOverallStats().get(rhs)){
					return -1;
				}else if(currentUser.getOverallStats().get(lhs) < currentUser.getOverallStats().get(rhs)){
					return 1;
				}else{
					return lhs.toString().compareToIgnoreCase(rhs.toString());
				}
			}
		});
		
		LinearLayout myView = new LinearLayout(getActivity());
		myView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		myView.setGravity(Gravity.CENTER_HORIZONTAL);
		myView.setOrientation(LinearLayout.VERTICAL);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_light.ttf");
		Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_black.ttf");
		
		int currentColor = 0;
		for(User.color current : colors){
			// For example, a color with 2 sessions at 333 px per session gets a 666 px bar.
			int height = currentUser.getOverallStats().get(current) * heightPerSession;
			RelativeLayout relLayout = new RelativeLayout(getActivity());
			relLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			relLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
			
			relLayout.setBackgroundColor(Color.parseColor(current.getColString()));
			
			//don't put the session details in if the bar is very small
			if(height > 80){
				LinearLayout tmpLayout = new LinearLayout(getActivity());
				tmpLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				tmpLayout.setOrientation(LinearLayout.VERTICAL);
				tmpLayout.setGravity(Gravity.CENTER);
				
				TextView numberTV = new TextView(getActivity());
				numberTV.setText("" + currentUser.getOverallStats().get(current));
				numberTV.setTextSize(30);
				numberTV.setGravity(Gravity.CENTER_HORIZONTAL);
				numberTV.setTextColor(Color.parseColor("#ffffff"));
				numberTV.setTypeface(tf);

				TextView title = new TextView(getActivity());
				
				// The label reads "SESSION" for a count of exactly 1 and "SESSIONS" above that.
				title.setText(current.toString() + (currentUser.getOverallStats().get(current) > 1 ? " SESSIONS" : " SESSION"));
				title.setTypeface(tf2);
				title.setTextSize(14);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				title.setTextColor(Color.parseColor(current.getDarkerColString()));
				
				tmpLayout.addView(numberTV, 0);
				tmpLayout.addView(title, 1);
				
				relLayout.addView(tmpLayout);
			}

			// Inserting at the running index appends each bar in sorted order.
			myView.addView(relLayout, currentColor);
			currentColor++;
		}
		
		return myView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	private View orangeSessions;

	private TextView maizeSessionsNumber;
	private View maizeSessions;

	private TextView redSessionsNumber;

	private View redSessions;

	private TextView orangeSessionsNumber;
	private View blueSessions;

	private TextView blueSessionNumber;
	private TextView sessionsText;
	private User currentUser = User.getSharedUser();
	private int screenHeight;
	private int screenWidth;
	
	/**
	 * Builds the centered message shown when no sessions have been saved.
	 */
	private RelativeLayout makeNoSessionsText(){
		RelativeLayout noSessionsFrame = new RelativeLayout(getActivity());
		noSessionsFrame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		noSessionsFrame.setGravity(Gravity.CENTER);
		
		Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_black.ttf");
		
		TextView title = new TextView(getActivity());
		title.setTypeface(titleFont);
		title.setTextSize(14);
		title.setText("YOU HAVE NOT SAVED ANY SESSIONS");
		
		noSessionsFrame.addView(title);
		
		return noSessionsFrame;
	}
}
