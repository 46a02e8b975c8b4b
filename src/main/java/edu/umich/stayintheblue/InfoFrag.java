/*
 * Shows a one-page ViewPager of nine link buttons. When the page is built, each button named
 * infoButton1 to infoButton9 gets a font and a click handler that opens the matching entry of the
 * infoUrls string array in a viewing app.
 */
package edu.umich.stayintheblue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class InfoFrag extends Fragment{

    ViewPager viewPager;
    User currentUser;
    EditText uniqField;
    final String VIEWTAG = "infoScreen";

    public static InfoFrag newInstance(User currentUser) {
        InfoFrag f = new InfoFrag();
        f.currentUser = currentUser;
        return f;
    } 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.info_page_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager_info);
        viewPager.setAdapter(new InfoViewPagerAdapter());
        return rootView;
    }
    
    @Override
    public void onStart(){
        super.onStart();
        
    }
    
    private class InfoViewPagerAdapter extends PagerAdapter {

        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView;
            switch(position){
            case 0:
                rootView = inflater.inflate(R.layout.page_4, collection, false);
                Typeface avenirBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Avenir_black.ttf");
                // Loaded before the buttons are wired; the click handlers read this array later,
                // and index 8 is used, so infoUrls needs at least nine entries.
                urlAry = getResources().getStringArray(R.array.infoUrls);
                // Buttons infoButton1..infoButton9 open the matching info URL
                for(int i = 1; i < 10; i++){
                    Button b = (Button) rootView.findViewById(
                        getResources().getIdentifier("infoButton"+i, "id", getActivity().getPackageName()));
                    b.setTypeface(avenirBlack);
                    // A final copy lets the anonymous listener capture the loop index; button 3
                    // opens urlAry[2].
                    final int iCopy = i; 
                    b.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAry[iCopy-1]));
                            startActivity(i);
                        }
                        
                    });
                }
                break;

            default:
                rootView = null;
            }
            
            // The page is added to the pager here and removed again in destroyItem.
            collection.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Only position 0 exists.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        String[] urlAry;
    }
}
