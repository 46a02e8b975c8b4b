/*
 * Hosts the app's screens under a drop-down list in the action bar. On first launch it saves a new
 * shared user, shows the settings and disclaimer dialogs and clears the first-launch flag; on
 * later launches it loads the saved user. Fragments call back through the DrinkingFrag listener
 * methods to show or hide menu buttons, open the drink picker or switch to the finish screen. The
 * drink picker writes the chosen drink and its alcohol amount into the shared user. When paused,
 * it sets or cancels a 30-minute reminder alarm from the user's reminder flag and session state.
 */
package edu.umich.stayintheblue;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements ActionBar.OnNavigationListener, DrinkingFrag.DrinkingScreenListener {

	// overrides the onCreate to load the saved user or create a new one
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The user is chosen before super.onCreate, so any restored fragment finds the shared user
		// already set up or loaded. A missing "firstTime" key counts as a first launch.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if(prefs.getBoolean("firstTime", true)){	//first time
			currentUser = User.getSharedUser();
			currentUser.saveUser(this);
			
			setupAndShowSettings();
			
			AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
			newDialog.setTitle("Disclaimer");
			newDialog.setMessage(getString(R.string.disclaimer));
			newDialog.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface di, int arg1) {
					di.dismiss();
				}
			});
			newDialog.show();
			
			// The flag is written only after the first-launch setup, so the setup runs once per
			// install unless the preferences are cleared.
			prefs.edit().putBoolean("firstTime", false).commit();
		}else{	//not first time						
			User.loadUser(this);
			currentUser = User.getSharedUser();
			
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both resource arrays must have the same length and order, since index i of the names
		// pairs with index i of the alcohol values.
		cachedDrinkNames = getResources().getStringArray(R.array.drink_names);
		cachedAlcVals = getResources().getStringArray(R.array.drink_alc_values);

		// The map keeps each name's value while the names are sorted, so drink names must be
		// unique or a later value replaces an earlier one.
		Map<String, String> drinkMap = new HashMap<String, String>();
		List <String> drinks = new ArrayList<String>();
		
		//sort the drinks by name
		for(int i = 0; i < cachedDrinkNames.length; i++){
			drinkMap.put(cachedDrinkNames[i], cachedAlcVals[i]);
			drinks.add(cachedDrinkNames[i]);
		}
		
		Collections.sort(drinks);
		
		// move the second-to-last drink to the fourth-from-last position
		drinks.add(drinks.size() - 4, drinks.remove(drinks.size() - 2));
		
		cachedDrinkNames = drinks.toArray(new String[0]);
		
		// Refills the value array in the new name order, keeping both arrays aligned by index for
		// the drink picker.
		for(int i = 0; i < drinks.size(); i++){
			cachedAlcVals[i] = drinkMap.get(drinks.get(i));
		}

		// drop down menu
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// For each of the sections in the app, add an entry to the drop-down list.
		actionBar.setListNavigationCallbacks(
				// Specify a SpinnerAdapter to populate the drop-down list.
				new ArrayAdapter<String>(
						getActionBarThemedContextCompat(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1, new String[] {
								getString(R.string.title_section1),
								getString(R.string.title_section2),
								getString(R.string.title_section3),
								getString(R.string.title_section4),
								getString(R.string.title_section5), }), this);
	}

	@Override
	public void onBackPressed(){
		// Back is handled only while the finish screen is showing: the user's session data is
		// cleared and a fresh drinking screen replaces it. Other screens do not call super here.
		if(this.currentFragment instanceof FinishFrag){
			this.currentUser.clearUser();
			this.currentFragment = DrinkingFrag.newInstance(this.currentUser);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).commit();
		}
	}
	
	/**
	 * Builds the settings dialog, which edits the shared user directly. Sex changes take effect
	 * when a radio is tapped and again on Save. Weight is set when the user lifts a finger from
	 * the seek bar. Reminder choices are set on each radio change.
	 */
	protected void setupAndShowSettings(){
		AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(this);
		final View settingsDialogView = this.getLayoutInflater().inflate(R.layout.settings_dialog, null);
		
		settingsDialogBuilder.setView(settingsDialogView);
		settingsDialogBuilder.setTitle("Settings");
		final DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				SeekBar weightSeekBar = (SeekBar) settingsDialogView.findViewById(R.id.weightSeekBar);
				RadioGroup sexRadios = (RadioGroup) settingsDialogView.findViewById(R.id.sex_radios);
				// A progress of 0 keeps the dialog open with a prompt, so the dialog cannot close
				// until a weight of 1 to 500 lbs is chosen.
				if(weightSeekBar.getProgress() < 1){
					Toast.makeText(MainActivity.this, "Please enter your weight", Toast.LENGTH_LONG).show();
				}else{
					di.dismiss();
				}
				
				// Any state other than the female radio being checked, including no selection, is
				// stored as male.
				if(sexRadios.getCheckedRadioButtonId() == R.id.radio_female){
					currentUser.setSex(User.gender.FEMALE);
				}else{
					currentUser.setSex(User.gender.MALE);
				}
			}
		};
		settingsDialogBuilder.setNeutralButton("Save", saveListener);
		
		final AlertDialog settingsDialog = settingsDialogBuilder.create();
		settingsDialog.show();	
		// A dialog button closes its dialog after its listener runs, so Save's button calls the
		// listener alone, which closes the dialog only once a weight is set.
		settingsDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveListener.onClick(settingsDialog, DialogInterface.BUTTON_NEUTRAL);
			}
		});
		
		//setup weight seek bar
		SeekBar weightSeekBar = (SeekBar) settingsDialog.findViewById(R.id.weightSeekBar);
		// The maximum is set before loadSettings so a saved weight above the default maximum of
		// 100 is not clamped when it is restored.
		weightSeekBar.setMax(500);
		
		loadSettings(settingsDialog);
		
		//update the user's sex when the radio selection changes
		RadioGroup sexRadios = (RadioGroup) settingsDialog.findViewById(R.id.sex_radios);
		sexRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio_female){
					currentUser.setSex(User.gender.FEMALE);
				}else{
					currentUser.setSex(User.gender.MALE);
				}
			}
		});
		
		//setup the weight seek bar
		final TextView weightTextView = (TextView) settingsDialog.findViewById(R.id.weightTextField);
		weightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the value at release is saved. The label below tracks every intermediate
				// value.
				currentUser.setWeight(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				weightTextView.setText(progress + " lbs.");
			}
		});
		
		//reminder radios
		RadioGroup reminderRadios = (RadioGroup) settingsDialog.findViewById(R.id.reminderRadios);
		reminderRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.reminder_off:
					currentUser.setSendReminders(false);
					break;
				case R.id.reminder_on:
					currentUser.setSendReminders(true);
					break;
				}
			}
		});
		
		//transgender info dialog
		final TextView transgenderText = (TextView) settingsDialog.findViewById(R.id.transgender);
		transgenderText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder transgenderDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				transgenderDialogBuilder.setTitle(getString(R.string.transgender_title));
				transgenderDialogBuilder.setMessage(getString(R.string.transgender_msg));
				transgenderDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
				transgenderDialogBuilder.show();
			}
		});
		
		// With cancel off, back and outside taps do not close the dialog, so Save with a valid
		// weight is the only way out.
		settingsDialog.setCancelable(false);
	}
	
	/**
	 * Copies the current user into the dialog's controls. A weight of 0 or less leaves the seek
	 * bar and label at their layout defaults. Each radio pair is set explicitly in both directions
	 * so exactly one button of each pair is checked.
	 */
	private void loadSettings(Dialog dialog){
		RadioButton maleRB = (RadioButton) dialog.findViewById(R.id.radio_male);
		RadioButton femaleRB = (RadioButton) dialog.findViewById(R.id.radio_female);
		RadioButton reminderOn = (RadioButton) dialog.findViewById(R.id.reminder_on);
		RadioButton reminderOff = (RadioButton) dialog.findViewById(R.id.reminder_off);
		
		TextView weightText = (TextView) dialog.findViewById(R.id.weightTextField);
		SeekBar weightSeekBar = (SeekBar) dialog.findViewById(R.id.weightSeekBar);
		TextView transgenderText = (TextView) dialog.findViewById(R.id.transgender);
		
		if(currentUser.getWeight() > 0){
			weightSeekBar.setProgress(currentUser.getWeight());
			weightText.setText(currentUser.getWeight() + " lbs.");
		}
		
		if(currentUser.getSex() == User.gender.MALE){
			maleRB.setChecked(true);
			femaleRB.setChecked(false);
		}else{
			maleRB.setChecked(false);
			femaleRB.setChecked(true);
		}
		
		if(currentUser.isSendReminders()){
			reminderOn.setChecked(true);
			reminderOff.setChecked(false);
		}else{
			reminderOff.setChecked(true);
			reminderOn.setChecked(false);
		}
		
		// Setting the flags replaces the paint's existing flags with underline only, so the label
		// reads as a tappable link.
		transgenderText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	/**
	 * Backward-compatible version of {@link ActionBar#getThemedContext()} that
	 * simply returns the {@link android.app.Activity} if
	 * <code>getThemedContext</code> is unavailable.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Context getActionBarThemedContextCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getActionBar().getThemedContext();
		} else {
			return this;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the drop-down position saved by onSaveInstanceState below.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The three flags start false, so these buttons stay hidden until a fragment calls one of
		// the showHide methods. Each of those calls invalidates the menu so this method runs
		// again.
		menu.findItem(R.id.drinkPickerButton).setVisible(this.shouldShowDrinkPicker);
		menu.findItem(R.id.helpButton).setVisible(this.shouldShowHelp);
		menu.findItem(R.id.infoButton).setVisible(this.shouldShowInfo);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int id, MenuItem i){

		// Every handled item still falls through to the super call, and its result is returned.
		switch(i.getItemId()){
		
		case R.id.drinkPickerButton:
			showDrinkPicker();
			break;
			
		case R.id.helpButton:
			//swap over to all the help stuff
			getSupportFragmentManager().beginTransaction().replace(R.id.container, HelpFrag.newInstance(this.currentUser)).commit();
			break;
		
		case R.id.infoButton:
			AlertDialog.Builder unitsDialogBuilder = new AlertDialog.Builder(this);
			unitsDialogBuilder.setMessage(getString(R.string.menu_info_msg));
			unitsDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface di, int arg1) {
					di.dismiss();
				}
			});
			unitsDialogBuilder.show();
			break;
			
		case R.id.settingsButton:
			setupAndShowSettings();
			break;
		}
		return super.onMenuItemSelected(id, i);
	}	
	
	public void showDrinkPicker(){
		AlertDialog.Builder drinklistDialog = new AlertDialog.Builder(this);
		drinklistDialog.setTitle("Pick your drink");

		drinklistDialog.setSingleChoiceItems(cachedDrinkNames, -1,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Double.parseDouble throws NumberFormatException if the value string is not
				// numeric. The list index maps to both arrays because they were aligned in
				// onCreate.
				double alcOz = Double.parseDouble(cachedAlcVals[which]);
				// The old current amount becomes the last amount before being overwritten, so the
				// user keeps one step of history.
				currentUser.setLastAlcOz(currentUser.getCurrentAlcOz());
				currentUser.setCurrentAlcOz(alcOz);
				currentUser.setCurrentDrink(cachedDrinkNames[which]);
				setTitle(cachedDrinkNames[which]);
				di.dismiss();

			}
		});
		drinklistDialog.show();
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		currentFragment = null;
		// Positions 0 to 4 match the five section titles in onCreate's adapter. Any other position
		// leaves the fragment null, so no transaction runs, though true is still returned.
		switch(position){
		case 0:
			currentFragment = DrinkingFrag.newInstance(currentUser);
			break;
		case 1:
			currentFragment = MyDrinkingFrag.newInstance(currentUser);
			break;
		case 2:
			currentFragment = CabFrag.newInstance();
			break;
		case 3:
			currentFragment = InfoFrag.newInstance(currentUser);
			break;
		case 4:
			currentFragment = ToDoFrag.newInstance();
		}

		if(currentFragment != null){
			// Adding to the back stack lets the system back stack hold earlier sections, but
			// onBackPressed above only acts on the finish screen.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left).addToBackStack(null).commit();
		}

		return true;
	}

	Fragment currentFragment;
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";


	@Override
	public void showFinishScreen(Bundle args) {
		// The finish screen also becomes the current fragment, which is what onBackPressed checks.
		currentFragment = FinishFrag.newInstance(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).addToBackStack(null).commit();
	}

	private boolean shouldShowDrinkPicker;
	private boolean shouldShowHelp;
	private boolean shouldShowInfo;
	private String[] cachedDrinkNames;
	private String[] cachedAlcVals;

	@Override
	public void showHideDrinkPickerButton(boolean visible) {
		this.shouldShowDrinkPicker = visible;
		invalidateOptionsMenu();
	}

	@Override
	public void showHideHelpButton(boolean visible) {
		this.shouldShowHelp = visible;
		invalidateOptionsMenu();
	}

	@Override
	public void showHideInfoButton(boolean visible) {
		this.shouldShowInfo = visible;
		invalidateOptionsMenu();
	}

	@Override
	public void presentDrinkPicker() {
		this.showDrinkPicker();		
	}
	User currentUser;
	
	/**
	 * Broadcast receiver for the drink-logging reminder alarm
	 */
	public static class ReminderReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The new-task flag is needed because the activity is started from a receiver context
			// rather than an activity.
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			Toast.makeText(context, "Remember to log your drinks!", Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Reminders are scheduled only when the user wants them and a session is in progress;
		// otherwise any alarm this instance set earlier is cancelled.
		if(currentUser.isSendReminders() && currentUser.isRageInProgress()){
			//set the alarm for 30 minutes
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 30);
			Intent reminderIntentIntent = new Intent(this, ReminderReceiver.class);
			// The fixed request code with FLAG_UPDATE_CURRENT returns the same pending intent on
			// each pause. Setting it again replaces the pending alarm, so repeated pauses move the
			// reminder forward instead of stacking reminders.
			reminderIntent = PendingIntent.getBroadcast(this, reminderId, reminderIntentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC uses wall-clock time and does not wake a sleeping device, so the reminder can
			// arrive late.
			alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), reminderIntent);
		}else if(reminderIntent != null){
			alarmManager.cancel(reminderIntent);
		}
	}
	
	private static int reminderId = 1234;
	private PendingIntent reminderIntent;
}
