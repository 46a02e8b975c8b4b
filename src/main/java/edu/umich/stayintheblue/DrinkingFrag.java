/*
 * Runs a drinking-session screen. The start button begins a session, and the drink buttons change
 * the shared User's drink count and alcohol ounces. A Timer posts to a main-thread Handler about
 * once a second; the Handler recalculates BAC and refreshes the labels, the bottle image and a
 * colour-coded notification bar. Session state lives in the User, which is saved after every tap
 * and on pause, and onStart rebuilds the visible controls from isRageInProgress. The stop and
 * snapshot paths ask whether to save, end the session through clearSession, and pass a Bundle with
 * 'max', 'num' and 'color' to the host through DrinkingScreenListener.
 */
package edu.umich.stayintheblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.LocalTime;

/**
 * The host activity must implement DrinkingScreenListener, and the drinks button also casts it to
 * MainActivity. A slide-up panel holds the log list, whose adapter reads the User's drink map each
 * time it draws.
 */
public class DrinkingFrag extends Fragment implements View.OnClickListener {

	private static String TAG = "Drinking Screen";
	/**
	 * Static, so setupViews replaces it each time it runs, and OnTick tasks post to whichever
	 * handler was made last. That handler's handleMessage works on the fields of the fragment
	 * instance that created it.
	 */
	private static Handler updateLabelsHandler;
	private static int[] bannerIncrements = { 43, 98, 153, 208, 263, 318, 373,
			406, 426, 447, 468, 489, 510, 530, 551, 572, 592, 613, 634, 655,
			684, 703, 722, 761, 800 };

	/**
	 * Set in onAttach from the host activity. It is used to toggle the host's picker, help and
	 * info buttons, to present the drink picker and to open the finish screen.
	 */
	private DrinkingScreenListener dsCallbacks;

	private SlidingUpPanelLayout slider;
	private ImageButton drinksButton;
	private Button logButton;
	private ImageButton startButton;
	private ImageButton stopButton;
	private ImageButton plusOneButton;
	private ImageButton plusPointFiveButton;
	private ImageButton minusOneButton;
	private ImageButton minusPointFiveButton;
	private ImageView bottle;
	private ImageButton snapshotButton;
	private FrameLayout snapshotLayout;

	private TextView timerLabel;
	private TextView numDrinksLabel;
	private TextView bacLabel;
	private TextView drinkNameLabel;
	private TextView drinkNamePrompt;
	private TextView driveWarningLabel;

	private float bottleHeight = -1;

	private Typeface avenirLight;
	private Typeface avenirBlack;

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so every start path cancels the old
	 * one and builds a new Timer before scheduling. onPause cancels it, and onStart replaces it
	 * only while a session is running.
	 */
	private Timer timer;

	/**
	 * A fragment that the system re-creates takes the shared user, which MainActivity loads before
	 * its fragments are restored.
	 */
	User currentUser = User.getSharedUser();

	LayoutInflater cachedLayoutInflater;

	boolean didDraw = false;

	/**
	 * A notification bar inside the layout, not a system Toast. Its visibility decides whether
	 * updateLabels refreshes its text and colours, and whether drink taps reopen it.
	 */
	private RelativeLayout cachedToast;
	private TextView toastClose;
	private TextView notificationTextView;
	/**
	 * Random indices into the blue, maize and orange notification arrays, picked once per session
	 * in the start branch so each band keeps the same message. Only slots 0 to 2 are filled,
	 * because the red band uses a single fixed string.
	 */
	private int[] notificationsRandomNum = new int[4];

	/**
	 * Created in onCreateView. Its observers are notified at the end of each onClick and in
	 * clearSession, so the log list redraws from the User's map.
	 */
	private LogListViewAdapter logAdapter;

	/**
	 * Cleared when the user closes the notification or a session ends, and set again when a session
	 * starts. While it is false, drink buttons no longer bring the notification back.
	 */
	private boolean didShowNotification = true;

	/**
	 * Hands the user in directly. When the system re-creates the fragment without this call, it
	 * keeps the shared user from the field initializer instead.
	 */
	public static DrinkingFrag newInstance(User currentUser) {
		DrinkingFrag d = new DrinkingFrag();
		d.currentUser = currentUser;

		return d;
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);

		try {
			// A failed cast is only logged, and every later callback dereferences dsCallbacks, so
			// the host must implement the interface.
			dsCallbacks = (DrinkingScreenListener) a;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.e(TAG, "activity doesn't implement");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the screen, loads the two typefaces, wires every control and the log list, and
		// hides the drive warning until updateLabels sees a BAC of at least 0.08.
		View view = inflater
				.inflate(R.layout.drinking_screen, container, false);

		// fonts must exist before setupViews applies them
		avenirLight = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Avenir_light.ttf");
		avenirBlack = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Avenir_black.ttf");

		setupViews(view);

		// set list view items
		View logHeader = inflater.inflate(R.layout.log_list_header, null);
		ListView logListView = (ListView) view
				.findViewById(R.id.logListView_ds);
		// The header is added before setAdapter because ListView on older platforms rejects
		// addHeaderView once an adapter is set.
		logListView.addHeaderView(logHeader);
		logAdapter = new LogListViewAdapter();
		logListView.setAdapter(logAdapter);

		cachedLayoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		driveWarningLabel = (TextView) view
				.findViewById(R.id.driveWarning_btm);
		driveWarningLabel.setTypeface(avenirBlack);
		// Starts INVISIBLE rather than GONE because updateLabels only switches between INVISIBLE
		// and VISIBLE. A GONE label would never be shown.
		driveWarningLabel.setVisibility(View.INVISIBLE);

		cachedToast = (RelativeLayout) view
				.findViewById(R.id.toast_layout_root);
		toastClose = (TextView) view.findViewById(R.id.toastCloseButton);
		toastClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didShowNotification = false;
				cachedToast.setVisibility(View.INVISIBLE);
			}
		});

		notificationTextView = (TextView) view
				.findViewById(R.id.notificationText);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The views are freshly inflated and start in their layout defaults, so the controls are
		// set again here from the saved session flag.
		if (currentUser.isRageInProgress()) {
			startButton.setVisibility(View.INVISIBLE);
			snapshotLayout.setVisibility(View.INVISIBLE);
			updateLabels();

			// Cancels the Timer made in setupViews, or the one onPause already cancelled, then
			// schedules a new one that ticks at once and every 1000 ms after that.
			timer.cancel();
			timer = new Timer();
			timer.scheduleAtFixedRate(new OnTick(), 0, 1000);

			getActivity().setTitle(currentUser.getCurrentDrink());

			dsCallbacks.showHideDrinkPickerButton(true);
			dsCallbacks.showHideHelpButton(true);

			// When BAC is exactly 0.0, updateBannerColor is skipped and the bottle keeps the image
			// it already has.
			if (currentUser.getBac() != 0.0)
				updateBannerColor();
		} else {
			// With no session, only the start button, the snapshot control and zeroed readouts
			// remain. The Timer from setupViews stays unscheduled.
			getActivity().setTitle("");
			plusOneButton.setVisibility(View.INVISIBLE);
			plusPointFiveButton.setVisibility(View.INVISIBLE);
			minusOneButton.setVisibility(View.INVISIBLE);
			minusPointFiveButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			drinksButton.setVisibility(View.INVISIBLE);
			numDrinksLabel.setVisibility(View.VISIBLE);
			timerLabel.setVisibility(View.GONE);
			logButton.setVisibility(View.GONE);
			drinkNameLabel.setVisibility(View.INVISIBLE);
			drinkNamePrompt.setVisibility(View.INVISIBLE);
			cachedToast.setVisibility(View.INVISIBLE);

			bacLabel.setText("0.0");
			numDrinksLabel.setText("(0)");

			dsCallbacks.showHideDrinkPickerButton(false);
			dsCallbacks.showHideHelpButton(false);
		}
	}

	/**
	 * Called on every tick through the handler and after every drink tap. It copies the count,
	 * floored BAC, elapsed time and drink name into the labels, toggles the drive warning, then
	 * recolours the notification if it is showing.
	 */
	private void updateLabels() {
		numDrinksLabel.setText("(" + currentUser.getNumDrinks() + ")");
		// %.2f rounds to two places, e.g. 0.0849 shows as "0.08".
		bacLabel.setText(String.format("%.2f", currentUser.getFloorBac()));
		timerLabel.setText(formatTimeForTimer(currentUser.getElapsedTime()));
		drinkNameLabel.setText(currentUser.getCurrentDrink().toUpperCase());

		// show or hide drive label if over 0.08
		if (driveWarningLabel.getVisibility() == View.INVISIBLE
				&& currentUser.getBac() >= 0.08) {
			// The test uses the raw getBac, while the label above shows getFloorBac.
			driveWarningLabel.setVisibility(View.VISIBLE);
		} else if (driveWarningLabel.getVisibility() == View.VISIBLE
				&& currentUser.getBac() < 0.08) {
			driveWarningLabel.setVisibility(View.INVISIBLE);
		}

		// set the notification
		if (cachedToast.getVisibility() == View.INVISIBLE) {
			// Text and colours are refreshed only while the bar is visible. A bar that is reopened
			// gets its band on the next call.
			return;
		}

		// The bands use getFloorBac: up to 0.06 is blue, above 0.06 up to 0.10 is maize, above
		// 0.10 and below 0.19 is orange, and 0.19 or more is red. For example, 0.08 picks the
		// maize array entry at notificationsRandomNum[1].
		if (currentUser.getFloorBac() <= 0.06) {
			notificationTextView.setText(getResources().getStringArray(
					R.array.blue_notifications)[notificationsRandomNum[0]]);
			toastClose.setTextColor(Color
					.parseColor(User.color.BLUE.getColString()));
			cachedToast.setBackgroundColor(Color
					.parseColor(User.color.BLUE.getDarkerColString()));
		} else if (currentUser.getFloorBac() > 0.06
				&& currentUser.getFloorBac() <= 0.10) {
			notificationTextView.setText(getResources().getStringArray(
					R.array.maize_notifications)[notificationsRandomNum[1]]);
			toastClose.setTextColor(Color
					.parseColor(User.color.MAIZE.getColString()));
			cachedToast.setBackgroundColor(Color
					.parseColor(User.color.MAIZE.getDarkerColString()));
		} else if (currentUser.getFloorBac() > 0.10
				&& currentUser.getFloorBac() < 0.19) {
			notificationTextView.setText(getResources().getStringArray(
					R.array.orange_notifications)[notificationsRandomNum[2]]);
			toastClose.setTextColor(Color
					.parseColor(User.color.ORANGE.getColString()));
			cachedToast.setBackgroundColor(Color
					.parseColor(User.color.ORANGE.getDarkerColString()));
		} else if (currentUser.getFloorBac() >= 0.19) {
			// The red band shows one fixed string resource instead of a random array entry.
			notificationTextView.setText(R.string.red_notification);
			toastClose.setTextColor(Color
					.parseColor(User.color.RED.getColString()));
			cachedToast.setBackgroundColor(Color
					.parseColor(User.color.RED.getDarkerColString()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops ticks while paused. onStart creates a new Timer if the session is still in
		// progress.
		timer.cancel();

		// Saves the user on every pause, in addition to the save at the end of each onClick.
		currentUser.saveUser(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupViews(View v) {
		// Finds and wires the controls, so avenirLight and avenirBlack must already be loaded. It
		// also creates the first Timer and the handler that OnTick posts to.
		slider = (SlidingUpPanelLayout) v.findViewById(R.id.slider);
		startButton = (ImageButton) v.findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		snapshotButton = (ImageButton) v.findViewById(R.id.snapshot_button);
		snapshotButton.setOnClickListener(this);
		logButton = (Button) v.findViewById(R.id.logButton_ds);

		// Dragging the panel is tied to the log button.
		slider.setDragView(logButton);

		slider.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
				// When the panel is expanded, the host shows the info button instead of help;
				// onPanelCollapsed reverses this.
				dsCallbacks.showHideHelpButton(false);
				dsCallbacks.showHideInfoButton(true);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				dsCallbacks.showHideHelpButton(true);
				dsCallbacks.showHideInfoButton(false);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});

		bottle = (ImageView) v.findViewById(R.id.drinkingBottle);
		plusOneButton = (ImageButton) v.findViewById(R.id.plusOneButton);
		plusOneButton.setOnClickListener(this);
		plusPointFiveButton = (ImageButton) v
				.findViewById(R.id.plusPointFiveButton);
		plusPointFiveButton.setOnClickListener(this);
		minusOneButton = (ImageButton) v.findViewById(R.id.minusOneButton);
		minusOneButton.setOnClickListener(this);
		minusPointFiveButton = (ImageButton) v
				.findViewById(R.id.minusPointFiveButton);
		minusPointFiveButton.setOnClickListener(this);
		snapshotLayout = (FrameLayout) v.findViewById(R.id.snapshot_layout);

		stopButton = (ImageButton) v.findViewById(R.id.stopButton);
		stopButton.setOnClickListener(this);
		drinksButton = (ImageButton) v.findViewById(R.id.drinksButton);
		drinksButton.setOnClickListener(this);
		timerLabel = (TextView) v.findViewById(R.id.timerTextView);
		timerLabel.setTypeface(avenirLight);
		numDrinksLabel = (TextView) v.findViewById(R.id.numDrinksTextView);
		numDrinksLabel.setTypeface(avenirLight);
		bacLabel = (TextView) v.findViewById(R.id.bacText);
		bacLabel.setTypeface(avenirLight);
		drinkNameLabel = (TextView) v.findViewById(R.id.currentDrinkText);
		drinkNameLabel.setTypeface(avenirBlack);
		drinkNamePrompt = (TextView) v
				.findViewById(R.id.currentDrinkDummyText);
		drinkNamePrompt.setTypeface(avenirBlack);

		// Created here but not scheduled. onStart and the start button cancel and replace it
		// before any scheduling.
		timer = new Timer();

		// Built with no Looper argument, so it binds to the thread running setupViews, which is
		// the main thread during onCreateView. Recalculating BAC and touching views therefore
		// happen on that thread.
		updateLabelsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				currentUser.calcBac();
				updateLabels();
			}
		};
	}

	/**
	 * Ends the session. It clears and saves the user, stops the timer, restores the idle controls,
	 * and redraws the labels and bottle from the cleared user.
	 */
	private void clearSession() {
		currentUser.clearUser();
		currentUser.saveUser(getActivity());
		// Comes after clearUser so the log list redraws from the cleared user's map.
		logAdapter.observers.notifyChanged();

		getActivity().setTitle("");

		timer.cancel();

		drinkNameLabel.setVisibility(View.INVISIBLE);
		drinkNamePrompt.setVisibility(View.INVISIBLE);
		logButton.setVisibility(View.GONE);
		plusOneButton.setVisibility(View.INVISIBLE);
		plusPointFiveButton.setVisibility(View.INVISIBLE);
		minusOneButton.setVisibility(View.INVISIBLE);
		minusPointFiveButton.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.INVISIBLE);
		drinksButton.setVisibility(View.INVISIBLE);
		startButton.setVisibility(View.VISIBLE);
		timerLabel.setText("00:00:00");
		timerLabel.setVisibility(View.GONE);

		didShowNotification = false;

		dsCallbacks.showHideDrinkPickerButton(false);
		dsCallbacks.showHideHelpButton(false);

		// Runs after the controls are reset so the readouts show the cleared user's values.
		updateLabels();
		updateBannerColor();
	}

	/**
	 * Every branch falls through to the log update and saveUser at the end, so each tap is shown in
	 * the log and saved.
	 */
	@Override
	public void onClick(View v) {
		// The return value is not used; every branch below reads and writes currentUser.
		User.loadUser(getActivity());

		switch (v.getId()) {
		case R.id.minusOneButton:
			// Removing a whole drink is refused below one drink, so the count cannot go negative.
			// At 0.5 drinks the tap does nothing to the user, but the log still redraws and the
			// user is still saved.
			if (currentUser.getNumDrinks() < 1)
				break;

			currentUser.setNumDrinks(currentUser.getNumDrinks() - 1f);

			// The current drink's ounces are recorded as the last amount and then subtracted from
			// the running total.
			currentUser.setLastAlcOz(currentUser.getCurrentAlcOz());

			currentUser.setAlcOz(currentUser.getAlcOz()
					- currentUser.getCurrentAlcOz());

			currentUser.setLastDateDrank(LocalTime.now());
			// Logs the change under the current time of day. An entry with an equal LocalTime key
			// replaces the earlier one in the map.
			currentUser.getDrinksHad().put(LocalTime.now(),
					currentUser.newDrinkLog(-1));

			// BAC is recalculated before the labels refresh so they show the new value.
			currentUser.calcBac();

			numDrinksLabel.setText("(" + currentUser.getNumDrinks() + ")");

			// Reopens a hidden notification only while didShowNotification is set.
			if (didShowNotification && cachedToast.getVisibility() == View.INVISIBLE) {
				cachedToast.setVisibility(View.VISIBLE);
			}

			updateLabels();
			updateBannerColor();
			break;
		case R.id.minusPointFiveButton:
			// Removing half a drink needs at least 0.5 drinks; at 0.4 the tap changes nothing.
			if (currentUser.getNumDrinks() < 0.5)
				break;

			currentUser.setNumDrinks(currentUser.getNumDrinks() - 0.5f);

			currentUser.setLastAlcOz(currentUser.getCurrentAlcOz());

			// Subtracts half of the current drink's ounces; with 0.6 oz per drink, the total drops
			// by 0.3 oz.
			currentUser.setAlcOz(currentUser.getAlcOz()
					- currentUser.getCurrentAlcOz() / 2.0);

			currentUser.setLastDateDrank(LocalTime.now());
			currentUser.getDrinksHad().put(LocalTime.now(),
					currentUser.newDrinkLog(-0.5f));

			currentUser.calcBac();

			numDrinksLabel.setText("(" + currentUser.getNumDrinks() + ")");

			if (didShowNotification && cachedToast.getVisibility() == View.INVISIBLE) {
				cachedToast.setVisibility(View.VISIBLE);
			}

			updateLabels();
			updateBannerColor();
			break;
		case R.id.plusOneButton:
			// Adding has no upper bound. It adds the full ounces of the current drink and logs +1.
			currentUser.setNumDrinks(currentUser.getNumDrinks() + 1f);

			currentUser.setLastAlcOz(currentUser.getCurrentAlcOz());

			currentUser.setAlcOz(currentUser.getAlcOz()
					+ currentUser.getCurrentAlcOz());

			currentUser.setLastDateDrank(LocalTime.now());
			currentUser.getDrinksHad().put(LocalTime.now(),
					currentUser.newDrinkLog(+1));

			currentUser.calcBac();

			numDrinksLabel.setText("(" + currentUser.getNumDrinks() + ")");

			if (didShowNotification && cachedToast.getVisibility() == View.INVISIBLE) {
				cachedToast.setVisibility(View.VISIBLE);
			}

			updateLabels();
			updateBannerColor();
			break;
		case R.id.plusPointFiveButton:
			// For example, from 2.0 drinks with a current drink of 0.6 oz, the count becomes 2.5
			// and the alcohol total rises by 0.3 oz.
			currentUser.setNumDrinks(currentUser.getNumDrinks() + 0.5f);

			currentUser.setLastAlcOz(currentUser.getCurrentAlcOz());

			currentUser.setAlcOz(currentUser.getAlcOz()
					+ currentUser.getCurrentAlcOz() / 2.0);

			currentUser.setLastDateDrank(LocalTime.now());
			currentUser.getDrinksHad().put(LocalTime.now(),
					currentUser.newDrinkLog(+0.5f));

			currentUser.calcBac();

			numDrinksLabel.setText("(" + currentUser.getNumDrinks() + ")");

			if (didShowNotification && cachedToast.getVisibility() == View.INVISIBLE) {
				cachedToast.setVisibility(View.VISIBLE);
			}

			updateLabels();
			updateBannerColor();
			break;
		// Estimates BAC from typed standard drinks and hours without tapping drinks in, then
		// offers the same save choice as the stop button.
		case R.id.snapshot_button: {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_snapshot,
					(ViewGroup) getActivity().findViewById(R.id.dialog));

			final EditText standardView = (EditText) layout
					.findViewById(R.id.standard_drinks);
			// The phone input type shows a numeric keypad. Text that still fails Float.parseFloat
			// makes Calculate return without doing anything.
			standardView.setInputType(InputType.TYPE_CLASS_PHONE);

			final EditText hoursView = (EditText) layout.findViewById(R.id.hours);
			hoursView.setInputType(InputType.TYPE_CLASS_PHONE);

			AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
			build.setView(layout);
			build.setTitle("Snapshot");
			// Cancel sits in the positive-button slot and Calculate in the negative slot.
			build.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });

			build.setNegativeButton("Calculate",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // The keyboard is hidden before the early returns below, so it closes
                            // even when the input is rejected.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(standardView.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(hoursView.getWindowToken(), 0);

                            // If both fields aren't filled in with numbers, just do nothing
                            if (standardView.getText().toString()
                                    .trim().length() == 0
                                    || hoursView.getText().toString()
                                    .trim().length() == 0)
                                    return;

                            final float num;
                            float dur;
                            try {
                                num = Float.parseFloat(standardView
                                        .getText().toString());
                                dur = Float.parseFloat(hoursView
                                        .getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // The colour and the 'max' value below read getBac right after
                            // calcSnapshot(num, dur).
                            currentUser.calcSnapshot(num, dur);

                            final User.color colorReached = currentUser
                                    .calcGeneralColor(currentUser.getBac());

                            // Unlike the stop button, 'num' here is the typed drink count and
                            // 'max' is getBac, not getMaxBacHolder.
                            final Bundle b = new Bundle();
                            b.putDouble("max", currentUser.getBac());
                            b.putDouble("num", num);
                            b.putInt("color", colorReached.ordinal());

                            AlertDialog.Builder saveSessDialog = new AlertDialog.Builder(
                                    getActivity());
                            saveSessDialog
                                    .setTitle("Do you want to save this session?");
                            saveSessDialog.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Yes adds one to the tally for the band reached.
                                            // getOverallStats().get(colorReached) must already
                                            // hold a value, or unboxing null throws.
                                            currentUser
                                                    .getOverallStats()
                                                    .put(colorReached,
                                                            currentUser
                                                                    .getOverallStats()
                                                                    .get(colorReached) + 1);
                                            dialog.dismiss();

                                            // clearSession runs for a snapshot too, so any session
                                            // in progress is ended and the user cleared.
                                            clearSession();

                                            dsCallbacks.showFinishScreen(b);
                                        }
                                    });

                            saveSessDialog.setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();

                                            clearSession();

                                            dsCallbacks.showFinishScreen(b);
                                        }
                                    });

                            saveSessDialog.setNeutralButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            saveSessDialog.show();
						}
					});

			AlertDialog diag = build.create();
			diag.show();
		}
			break;
		case R.id.startButton:
			// Resets the session clock, sets the session flag, re-arms the notification, and
			// schedules ticks every 999 ms starting now.
			currentUser.clearTime();

			currentUser.setRageInProgress(true);
			didShowNotification = true;

			timer.cancel();
			timer = new Timer();
			timer.scheduleAtFixedRate(new OnTick(), 0, 999);

			plusOneButton.setVisibility(View.VISIBLE);
			plusPointFiveButton.setVisibility(View.VISIBLE);
			minusOneButton.setVisibility(View.VISIBLE);
			minusPointFiveButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			drinksButton.setVisibility(View.VISIBLE);
			timerLabel.setVisibility(View.VISIBLE);
			logButton.setVisibility(View.VISIBLE);
			numDrinksLabel.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.INVISIBLE);

			dsCallbacks.showHideDrinkPickerButton(true);
			dsCallbacks.showHideHelpButton(true);
			numDrinksLabel.setText("(0)");
			// Asks the host to open its drink picker right away; the disclaimer dialog built below
			// is shown as well.
			dsCallbacks.presentDrinkPicker();

			drinkNameLabel.setVisibility(View.VISIBLE);
			drinkNamePrompt.setVisibility(View.VISIBLE);

			snapshotLayout.setVisibility(View.INVISIBLE);

			// The session flag is now set, so this draws the bottle for the current BAC rather
			// than the idle bottle.
			updateBannerColor();

			// Picks one message per band for the whole session. nextInt needs each array to be
			// non-empty.
			notificationsRandomNum[0] = new Random()
					.nextInt(getResources()
							.getStringArray(R.array.blue_notifications).length);
			notificationsRandomNum[1] = new Random()
					.nextInt(getResources().getStringArray(
							R.array.maize_notifications).length);
			notificationsRandomNum[2] = new Random()
					.nextInt(getResources().getStringArray(
							R.array.orange_notifications).length);

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Disclaimer");
			dialog.setMessage(getActivity().getResources().getString(
					R.string.disclaimer));
			dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

			break;
		case R.id.stopButton:
			// The summary reports the peak BAC from getMaxBacHolder, not the current value. The
			// session ends in clearSession, on Yes or No; Cancel leaves it running.
			final User.color colorReached = currentUser
					.calcGeneralColor(currentUser.getMaxBacHolder());

			// 'num' here is getNumStdDrinks, not the tapped count from getNumDrinks.
			final Bundle b = new Bundle();
			b.putDouble("max", currentUser.getMaxBacHolder());
			b.putDouble("num", currentUser.getNumStdDrinks());
			b.putInt("color", colorReached.ordinal());

			AlertDialog.Builder saveSessDialog = new AlertDialog.Builder(
					getActivity());
			saveSessDialog.setTitle("Do you want to save this session?");
			saveSessDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes adds one to the overall tally for the band reached. The map must
							// already hold a value for colorReached, because the result is
							// unboxed.
							currentUser.getOverallStats().put(
									colorReached,
									currentUser.getOverallStats().get(
											colorReached) + 1);
							dialog.dismiss();

							clearSession();

							dsCallbacks.showFinishScreen(b);
						}
					});

			saveSessDialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							clearSession();

							dsCallbacks.showFinishScreen(b);
						}
					});

			saveSessDialog.setNeutralButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			saveSessDialog.show();
			break;
		// Casts the host to MainActivity directly, so this button needs that activity
		// specifically, not just any DrinkingScreenListener.
		case R.id.drinksButton:
			((MainActivity) getActivity()).showDrinkPicker();
			break;
		}

		// Runs before any dialog button is pressed. The Yes and No actions save again through
		// clearSession.
		logAdapter.observers.notifyChanged();
		currentUser.saveUser(getActivity());
	}

	/**
	 * Splits seconds into hours, minutes and seconds. For example, 3725 gives hours 1, mins 62 -
	 * 60 = 2 and secs 3725 - 3600 - 120 = 5, so "01:02:05". Hours are not capped, so 360000
	 * seconds prints "100:00:00".
	 */
	private String formatTimeForTimer(int sec) {
		int hours = sec / 3600;
		int mins = sec / 60 - hours * 60;
		int secs = sec - hours * 3600 - mins * 60;

		StringBuilder sb = new StringBuilder();
		sb.append(intToTimeFormatter(hours));
		sb.append(":");
		sb.append(intToTimeFormatter(mins));
		sb.append(":");
		sb.append(intToTimeFormatter(secs));

		return sb.toString();
	}

	/**
	 * Pads single digits with a leading zero: 7 gives "07" and 42 stays "42".
	 */
	private String intToTimeFormatter(int i) {
		if (i < 10)
			return "0" + i;

		return "" + i;
	}

	/**
	 * Picks a bottle image from the floored BAC in steps of about 0.01. Outside a session it
	 * always shows the plain bottle.
	 */
	private void updateBannerColor() {
		if (!currentUser.isRageInProgress()) {
			bottle.setImageDrawable(getResources().getDrawable(
					R.drawable.bottle));
		} else {
			// Each band includes its upper bound, so 0.05 gives bottle_4 and 0.051 gives bottle_5.
			// The range above 0.10 up to 0.11 uses bottle_11, and the range above 0.17 up to 0.19
			// is a single band with bottle_18.
			double bac = currentUser.getFloorBac();

			if (bac <= 0.01) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_1));
			} else if (bac > 0.01 && bac <= 0.02) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_2));
			} else if (bac > 0.02 && bac <= 0.04) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_3));
			} else if (bac > 0.04 && bac <= 0.05) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_4));
			} else if (bac > 0.05 && bac <= 0.06) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_5));
			} else if (bac > 0.06 && bac <= 0.07) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_6));
			} else if (bac > 0.07 && bac <= 0.08) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_7));
			} else if (bac > 0.08 && bac <= 0.09) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_8));
			} else if (bac > 0.09 && bac <= 0.10) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_9));
			} else if (bac > 0.10 && bac <= 0.11) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_11));
			} else if (bac > 0.11 && bac <= 0.12) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_12));
			} else if (bac > 0.12 && bac <= 0.13) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_13));
			} else if (bac > 0.13 && bac <= 0.14) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_14));
			} else if (bac > 0.14 && bac <= 0.15) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_15));
			} else if (bac > 0.15 && bac <= 0.16) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_16));
			} else if (bac > 0.16 && bac <= 0.17) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_17));
			} else if (bac > 0.17 && bac <= 0.19) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_18));
			} else if (bac > 0.19 && bac <= 0.20) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_19));
			} else if (bac > 0.20 && bac <= 0.21) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_20));
			} else if (bac > 0.21 && bac <= 0.22) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_21));
			} else if (bac > 0.22 && bac <= 0.23) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_22));
			} else if (bac > 0.23 && bac <= 0.24) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_23));
			} else if (bac > 0.24 && bac <= 0.25) {
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_24));
			} else if (bac > 0.25) {
				// The final else is reached only when no comparison holds, which for a double
				// means NaN.
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_25));
			} else
				bottle.setImageDrawable(getResources().getDrawable(
						R.drawable.bottle_25));
		}
	}

	/**
	 * Runs on the Timer thread. The BAC is recalculated and the views are touched only through
	 * updateLabelsHandler on the main thread, where the drink buttons change the user too.
	 */
	class OnTick extends TimerTask {
		@Override
		public void run() {
			// The message carries no data. handleMessage ignores its content, so each message
			// causes one recalculation and redraw.
			Message msg = new Message();
			updateLabelsHandler.sendMessage(msg);
		}
	}

	/**
	 * Implemented by the host activity and obtained in onAttach. showFinishScreen receives the
	 * Bundle holding 'max', 'num' and the colour ordinal under 'color'.
	 */
	public interface DrinkingScreenListener {
		public void showFinishScreen(Bundle bun);

		public void showHideInfoButton(boolean yesno);

		public void showHideDrinkPickerButton(boolean yesno);

		public void showHideHelpButton(boolean yesno);

		public void presentDrinkPicker();
	}

	/**
	 * Read-only log list. Rows are disabled, observers are told after each tap, and each row
	 * re-reads getDrinksHad when it is drawn.
	 */
	private class LogListViewAdapter implements ListAdapter {

		/**
		 * The ListView registers itself here. notifyChanged makes the list call getCount and
		 * getView again.
		 */
		private final DataSetObservable observers = new DataSetObservable();

		/**
		 * Read when the adapter is built in onCreateView, while the fragment is attached. Drink
		 * names listed in this array get a "?" after their standard-drink count.
		 */
		private final String[] drinksQuestionMark = getResources()
				.getStringArray(R.array.drink_question_mark);

		public LogListViewAdapter() {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			observers.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observers.unregisterObserver(observer);
		}

		@Override
		public int getCount() {
			// One row per logged entry; the ListView counts the header itself.
			return currentUser.getDrinksHad().size();
		}

		@Override
		public Object getItem(int position) {
			// Rows have no item objects or ids; getView looks up its data by position on each
			// call.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The keys are sorted on each call, so position n is the n-th earliest entry, whatever
			// the order of insertion. A time of day before the session's start was logged after
			// midnight, so it sorts after the others.
			LinkedHashMap<LocalTime, String> hm = currentUser.getDrinksHad();
			LinkedList<LocalTime> times = new LinkedList<LocalTime>();
			for (Map.Entry<LocalTime, String> e : hm.entrySet()) {
				times.add(e.getKey());
			}

			// getStartTime is treated as seconds and scaled to milliseconds. LocalTime keeps only
			// the time of day of that instant.
			final LocalTime start = new LocalTime(currentUser.getStartTime() * 1000);
			Collections.sort(times, new Comparator<LocalTime>() {
				@Override
				public int compare(LocalTime a, LocalTime b) {
					// For example, with a 22:00 start, 23:30 sorts before 00:15 because only 00:15
					// is before the start.
					if (a.isBefore(start) != b.isBefore(start))
						return a.isBefore(start) ? 1 : -1;
					return a.compareTo(b);
				}
			});

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.log_list_item, parent, false);

			// Positions count entries only, because ListView subtracts the header before calling
			// the adapter.
			LocalTime timeKey = times.get(position);
			TextView timeTv = (TextView) v
					.findViewById(R.id.timeTextView_logItem);
			timeTv.setText(timeKey.toString("h:mm a"));

			// entries are stored as "name#-amount#-standardDrinks"
			String[] drinkSplit = hm.get(timeKey).split(User.LOG_SPLIT_CHAR);

			TextView drinkNameTv = (TextView) v
					.findViewById(R.id.drinkName_logItem);
			drinkNameTv.setText(drinkSplit[0]);

			// An entry without the separator shows only its name. Otherwise fields 1 and 2 must
			// both be present.
			if (drinkSplit.length > 1) {
				TextView drinkNumDrinksTv = (TextView) v
						.findViewById(R.id.drinkNum_logItem);
				drinkNumDrinksTv.setText(drinkSplit[1]);

				TextView drinkStdNumTv = (TextView) v
						.findViewById(R.id.drinkStdNum_logItem);
				String stdNumStr = drinkSplit[2];

				// Each array entry equal to the name adds a "?". For example, a listed name with a
				// count of "1.5" shows "1.5?".
				for (String s : drinksQuestionMark) {
					if (s.equals(drinkSplit[0]))
						stdNumStr += "?";
				}

				drinkStdNumTv.setText(stdNumStr);
			}

			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// Reports non-empty whatever getCount returns.
			return false;
		}

	}
}
