/*
 * Hosts a two-page tutorial in a ViewPager. Page 0 wires a back button; page 1 wires demo versions
 * of the drink, half-drink and stop buttons to explanatory dialogs, plus a disclaimer dialog and
 * its own back button. Both back buttons replace the container with a DrinkingFrag for the user
 * passed to newInstance.
 */
package edu.umich.stayintheblue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class HelpFrag extends Fragment {

	

	ViewPager viewPager;
	User currentUser;
	EditText uniqField;
	final String VIEWTAG = "infoScreen";

	/**
	 * The user is held in a plain field and passed on unchanged to the DrinkingFrag the back
	 * buttons open.
	 */
	public static HelpFrag newInstance(User currentUser) {
		HelpFrag f = new HelpFrag();
		f.currentUser = currentUser;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.info_page_main, container,
				false);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager_info);
		viewPager.setAdapter(new HelpViewPagerAdapter());
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds each page on demand from its layout, adds it to the pager itself, and returns the
	 * view as the page key, which isViewFromObject compares by identity.
	 */
	private class HelpViewPagerAdapter extends PagerAdapter {

		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView;
			// Only positions 0 and 1 are requested, since getCount returns 2.
			switch (position) {
			case 0:
				rootView = inflater.inflate(R.layout.page_1, collection, false);
				rootView.findViewById(R.id.backButton).setOnClickListener(
				        new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                // replace removes this fragment from R.id.container and shows a
				                // new DrinkingFrag; no back-stack entry is added, so Back does not
				                // return here.
				                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, DrinkingFrag.newInstance(currentUser)).commit();
				            }
				        });
				break;
			case 1:
				rootView = inflater.inflate(R.layout.page_2, collection, false);
				rootView.findViewById(R.id.plusButton_info).setOnClickListener(
				        new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                // The demo buttons only explain themselves in a dialog and log
				                // nothing.
				                new AlertDialog.Builder(getActivity())
                                .setTitle("Neat!")
                                .setMessage("That's how you log a drink.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
				            }
				        });
				rootView.findViewById(R.id.plusPointFiveButton_info)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity())
                                .setTitle("Neat!")
                                .setMessage("That's how you log 1/2 drink.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        });
				rootView.findViewById(R.id.stopButton_info).setOnClickListener(
				        new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                new AlertDialog.Builder(getActivity())
                                .setTitle("Far out!")
                                .setMessage("That's how you end a session.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
				            }
				        });
				// The disclaimer text comes from a string resource, and its neutral OK button just
				// dismisses the dialog.
				rootView.findViewById(R.id.readDisclaimerView_info).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				        alert.setTitle("Disclaimer");
				        alert.setMessage(getActivity().getString(R.string.disclaimer));
				        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
				        alert.show();
				    }
				});
				rootView.findViewById(R.id.backButton).setOnClickListener(
				        new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, DrinkingFrag.newInstance(currentUser)).commit();
				            }
				        });
				break;
			default:
				rootView = null;
				break;
			}

			// The adapter must add the page to the pager itself; destroyItem removes the same view
			// when the page leaves.
			collection.addView(rootView);
			return rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Two pages, matching positions 0 and 1 in instantiateItem.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
