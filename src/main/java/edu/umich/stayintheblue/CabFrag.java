/*
 * Shows a list of cab services the user can call, first from bundled string arrays and then, once
 * a location fix arrives, from a local lookup. onCreateView starts location updates, a one-second
 * timer that animates the location label and gives up after a timeout, and a phone-state listener.
 * AddressFinder cancels that timer on the first fix, reverse-geocodes it, and chains two HTTP
 * requests whose result replaces the list adapter. onPause and onResume stop and restart location
 * updates, and onDestroyView stops the timer and the phone listener. Tapping a row dials its
 * number, or for the row named Uber opens its value as a link.
 */
package edu.umich.stayintheblue;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabFrag extends Fragment {

	private ListView lv;
	/**
	 * Parallel arrays from resources: index i of cabNumbers belongs to index i of cabNames, and
	 * their last entries are appended to every successful lookup result.
	 */
	String[] cabNames;
	String[] cabNumbers;
	TextView locationLabel;
	LocationManager lManager;
	Typeface avenirBlack;
	Typeface avenirLight;
	AddressFinder lCallback;
	/**
	 * Dot counter for the label animation, cycling from 1 to 3; reset in onCreateView and advanced
	 * by the timer.
	 */
	int numPeriods;
	Timer timer;
	/**
	 * Shared between the timer thread and AddressFinder, which write it, and the UI thread, which
	 * copies it into locationLabel through the handler.
	 */
	String locationString = "Getting Location...";
	/**
	 * One client serves both chained requests in AddressFinder.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	private View pBar;
	private int timeoutCounter = 0;
	/**
	 * Counted in timer ticks of 1000 ms, so the search gives up after about 25 seconds without a
	 * fix.
	 */
	private static final int GPS_TIMEOUT = 25;
	private PhoneCallListener phoneListener;

	public static CabFrag newInstance() {
		return new CabFrag();
	}

	/**
	 * Relaunches the app's launch activity when a call the user was on ends, which brings the app
	 * back after a call placed from the list.
	 */
	private class PhoneCallListener extends PhoneStateListener {
		boolean isInCall = false;

		/**
		 * Only the OFFHOOK-then-IDLE sequence triggers the relaunch; an IDLE report without a
		 * preceding OFFHOOK does nothing, and RINGING is only logged.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Log.d("User", "ringing");
			}
			// If call activity
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Answered Call which is ringing
				isInCall = true;
			}
			// If call has been ended
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				// On call stop
				if (isInCall) {
					// Restart app
					Intent i = getActivity().getBaseContext()
							.getPackageManager()
							.getLaunchIntentForPackage(
									getActivity().getBaseContext()
											.getPackageName());
					// CLEAR_TOP finishes activities stacked above the launch activity if it is
					// already in the task, instead of adding a second copy.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					// Reset so a later idle report does not relaunch again.
					isInCall = false;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.cab_activity, container, false);
		phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Registered here and unregistered in onDestroyView; in between every call state change
		// reaches phoneListener.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		lCallback = new AddressFinder();
		locationLabel = (TextView) rootView.findViewById(R.id.locationLabel_cab);

		lManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// The network provider is preferred and GPS is used only when the network provider is
		// absent or disabled. Time and distance minimums of 0 ask for every update; AddressFinder
		// removes itself after the first one.
		if (lManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
				&& lManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, lCallback);
		else if (lManager.getProvider(LocationManager.GPS_PROVIDER) != null
				&& lManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					lCallback);
		else
			locationLabel.setText(R.string.no_location);

		locationLabel.setText(locationString);

		cabNames = getActivity().getResources().getStringArray(
				R.array.cab_companies);
		cabNumbers = getActivity().getResources().getStringArray(
				R.array.cab_numbers);

		pBar = rootView.findViewById(R.id.pBar);

		lv = (ListView) rootView.findViewById(R.id.cabListView);
		// Starts with the bundled list; AddressFinder swaps in a new adapter when the lookup
		// succeeds, and the failure paths reinstall the bundled one.
		lv.setAdapter(new CabListAdapter(Arrays.asList(cabNames), Arrays
				.asList(cabNumbers)));

		avenirBlack = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Avenir_black.ttf");
		avenirLight = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Avenir_light.ttf");
		locationLabel.setTypeface(avenirBlack);

		// Created on the UI thread, so handleMessage runs there; the timer thread cannot touch
		// locationLabel directly and posts an empty message instead.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				locationLabel.setText(locationString);
			}
		};

		numPeriods = 0;
		timer = new Timer();
		locationString = "Getting Location.";
		locationLabel.setText(locationString);
		// Animates the trailing dots and gives up after GPS_TIMEOUT ticks
		timer.scheduleAtFixedRate(new TimerTask() {

			// Tick trace: tick 1 keeps "Getting Location.", tick 2 gives two dots, tick 3 gives
			// three, and tick 4 pushes numPeriods to 4, which resets it to 1 and the text to one
			// dot.
			@Override
			public void run() {
				numPeriods += 1;
				timeoutCounter++;
				// The loop reads the label as the UI thread last showed it, so each tick adds one
				// dot to the text already on screen.
				for (int i = 1; i < numPeriods; i++) {
					locationString = locationLabel.getText().toString() + ".";
				}
				if (numPeriods > 3) {
					numPeriods = 1;
					locationString = "Getting Location.";
				}
				handler.sendMessage(new Message());

				// After GPS_TIMEOUT ticks with no fix, location updates and the timer stop and the
				// no-location text is posted. A fix arriving earlier cancels the timer in
				// onLocationChanged, so later ticks do not run.
				if (timeoutCounter >= GPS_TIMEOUT) {
					lManager.removeUpdates(lCallback);
					timer.cancel();
					timer.purge();
					locationString = getActivity().getString(
							R.string.no_location);
					handler.sendMessage(new Message());
				}
			}

		}, 0, 1000);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the provider choice from onCreateView, restarting the updates onPause removed;
		// each resume therefore lets the next fix run a fresh geocode and cab lookup even if one
		// already finished.
		if (lManager == null)
			lManager = (LocationManager) getActivity().getSystemService(
					Context.LOCATION_SERVICE);
		if (lManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
				&& lManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, lCallback);
		else if (lManager.getProvider(LocationManager.GPS_PROVIDER) != null
				&& lManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					lCallback);
		else
			locationLabel.setText("Unable to get location data :(");
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume asks for updates again
		lManager.removeUpdates(lCallback);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both were started in onCreateView.
		timer.cancel();
		((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
				.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Copies the given names and numbers into its own lists; rows are matched by index, so both
	 * lists need the same length, and names alone drive getCount.
	 */
	private class CabListAdapter extends BaseAdapter {

		private List<String> cabNumbers = new ArrayList<String>();
		private List<String> cabNames = new ArrayList<String>();

		public CabListAdapter(List<String> names, List<String> numbers) {
			cabNumbers.addAll(numbers);
			cabNames.addAll(names);
		}

		public int getCount() {
			return cabNames.size();
		}

		@Override
		public View getView(final int which, View convertView, ViewGroup parent) {
			View retview;
			LayoutInflater mInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			retview = mInflater.inflate(R.layout.cab_item, parent, false);

			// Darkens the row on press and restores white on release or cancel; returning false
			// leaves the event unconsumed so the click listener still fires.
			retview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						retview.setBackgroundColor(Color.parseColor("#565656"));
					else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL)
						retview.setBackgroundColor(Color.parseColor("#FFFFFF"));
					return false;
				}
			});

			TextView nameLabel = (TextView) retview
					.findViewById(R.id.cabNameLabel);
			nameLabel.setTypeface(avenirLight);
			nameLabel.setText(cabNames.get(which));

			retview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row whose name is exactly "Uber" treats its number entry as a URI to view;
					// every other row opens the dialer with "tel:" plus the number, where the user
					// still confirms before calling.
					if ("Uber".equals(cabNames.get(which))) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(cabNumbers.get(which)));
						startActivity(i);
					} else {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:"
								+ cabNumbers.get(which)));
						startActivity(callIntent);
					}
				}
			});
			return retview;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * The ListView's own item selection is off for every row; taps are handled by the
		 * listeners attached in getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;

		}

		/**
		 * No observers are kept, so the list is never told of changes; new data arrives by setting
		 * a new adapter.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

	}

	// Reverse-geocodes the current location and looks up
	// local cab companies with an asynchronous client
	private class AddressFinder implements LocationListener {
		/**
		 * Handles a fix: cancels the label animation, reverse-geocodes to one address, shows it,
		 * then asks the entity endpoint for a handle for those coordinates and, if its status is
		 * OK, asks the businesses endpoint with that handle. Updates are removed at the end
		 * whether geocoding succeeded or not.
		 */
		@Override
		public void onLocationChanged(Location location) {
			timer.cancel();
			timer.purge();
			Geocoder gcd = new Geocoder(getActivity(), Locale.ENGLISH);
			List<Address> list = null;
			try {
				// getFromLocation blocks until the geocoder answers and throws IOException when
				// the service cannot be reached; the last argument asks for at most one address.
				list = gcd.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					final Address address = list.get(0);
					// First address line and locality, joined by a comma and a space.
					locationString = address.getAddressLine(0) + ", "
							+ address.getLocality();
					locationLabel.setText(locationString);
					pBar.setVisibility(View.VISIBLE);

					RequestParams params;
					// First get entity handle
					params = new RequestParams();
					params.put("key", "YOUR_TAXIFAREFINDER_API_KEY");
					// Coordinates are sent as "lat,lng" taken from the geocoded address, not from
					// the raw fix.
					params.put("location", address.getLatitude() + ","
							+ address.getLongitude());
					client.get("http://api.taxifarefinder.com/entity", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, final byte[] response) {
									try {
										final JSONObject res = new JSONObject(
												new String(response));
										// Any status other than OK, or a body that is not JSON,
										// leaves the current list in place.
										if ("OK".equals(res.getString("status"))) {
											RequestParams businessParams = new RequestParams();
											businessParams.put("key",
													"YOUR_TAXIFAREFINDER_API_KEY");
											businessParams.put("entity_handle",
													res.getString("handle"));
											client.get(
													"http://api.taxifarefinder.com/businesses",
													businessParams,
													new AsyncHttpResponseHandler() {
														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] response) {
															try {
																JSONObject res = new JSONObject(
																		new String(
																				response));
																if ("OK".equals(res
																		.getString("status"))) {
																	JSONArray taxiServiceNames = res
																			.getJSONArray("businesses");
																	List<String> numbers = new ArrayList<String>();
																	List<String> names = new ArrayList<String>();
																	// Builds parallel name and phone lists from each
																	// business object; a missing "name" or "phone" key
																	// throws JSONException and drops the whole result.
																	for (int i = 0; i < taxiServiceNames
																			.length(); i++) {
																		names.add(taxiServiceNames
																				.getJSONObject(
																						i)
																				.getString(
																						"name"));
																		numbers.add(taxiServiceNames
																				.getJSONObject(
																						i)
																				.getString(
																						"phone"));
																	}
																	// Appends the last bundled entry after the looked-up
																	// companies, so it always shows at the bottom.
																	names.add(cabNames[cabNames.length - 1]);
																	numbers.add(cabNumbers[cabNumbers.length - 1]);
																	lv.setAdapter(new CabListAdapter(
																			names,
																			numbers));
																	pBar.setVisibility(View.INVISIBLE);
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] responseBody,
																Throwable error) {
															// If the businesses request fails, the bundled list
															// is reinstalled.
															lv.setAdapter(new CabListAdapter(
																	Arrays.asList(cabNames),
																	Arrays.asList(cabNumbers)));
														}
													});
										}
									} catch (JSONException e) {
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									error.printStackTrace();
									lv.setAdapter(new CabListAdapter(Arrays
											.asList(cabNames), Arrays
											.asList(cabNumbers)));
								}
							});
				} else
					locationLabel.setText(R.string.no_location);
			} catch (IOException ex) {
				ex.printStackTrace();
				locationLabel.setText("Can't get current location :(");
			}
			// Removing updates here lets only one fix trigger a lookup; onResume can start updates
			// again.
			lManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
