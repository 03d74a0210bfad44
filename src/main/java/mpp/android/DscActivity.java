package mpp.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mpp.android.DscService.DscServiceBinder;
import mpp.android.DscService.IntentAction;
import mpp.android.DscService.IntentData;
import mpp.dsc.Commands;
import mpp.dsc.Commands.CodeSend;
import mpp.dsc.Commands.Command;
import mpp.dsc.Commands.KeyStrokes;
import mpp.dsc.Commands.PartitionCommand;
import mpp.dsc.Commands.PartitionDisarmControlWithCode;
import mpp.dsc.Commands.TriggerPanicAlarm;
import mpp.dsc.Events.EntryDelayInProgress;
import mpp.dsc.Events.ExitDelayInProgress;
import mpp.dsc.Events.PartitionInAlarm;
import mpp.dsc.Events.PartitionStatusEvent;
import mpp.dsc.Status.LedStatus;
import mpp.dsc.Status.Leds;
import mpp.dsc.Status.Partition;
import mpp.dsc.Status.Zone;
import mpp.dsc.Status.ZoneState;
import mpp.library.AndroidLed;
import mpp.library.AndroidUtil;
import mpp.library.LogViewerActivity;
import mpp.library.UserLog;
import mpp.library.Util;
import mpp.library.Watchdog;

/**
 * <h1>The main activity for DscWidget</h1>
 * The activity is tied to the DSC Service. When both the service and the
 * activity are both running, the activity is just a reflection of the state
 * of the ProxyAndroid at the other end.
 * <p>
 * DscActivity displays the state of the zones, partitions, and LEDs and lets
 * the user send commands to the alarm to manipulate it.
 */
@SuppressLint("InlinedApi")
public class DscActivity extends AppCompatActivity {
	public static final String Copyright = "Copyright (c) 2021. Copyright for Example Labs, all rights reserved.";

	private static final String LogClass = "mpp"+DscActivity.class.getSimpleName();

	/**
	 * Timer that periodically refreshes the zone views so that the color of open zones decays.
	 */
	private DecayHandler decayHandler;

	/**
	 * Gates whether a disconnect with an exception is reported by dialog or retried silently.
	 */
	private boolean hasConnected = false;

	/**
	 * The current partition for keypad commands. Tap the partition status line to make the partition current.
	 */
	private int currentPartition = 1;

	/**
	 * A list of buttons and the command strings that they represent.
	 */
	@SuppressWarnings("CanBeFinal")
	private final SparseArray<String> alarmButtons = new SparseArray<>();
	
	/**
	 * Receives Provider state changes, reflecting the alarm state.
	 */
	private final BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
			// Broadcasts are ignored while no binder is held, since every handler below reads from
			// the service.
			if(!isServiceConnected()) return;
			// The index defaults to 0 when the extra is missing.
			int number = intent.getIntExtra(DscService.IntentData.number.toString(), 0);
			Util.Log.v(LogClass, "Received "+intent+" for "+number);
			switch(IntentAction.getIntentAction(intent)){
				case partition:
					updatePartition(serviceConnection.dscService.getStatus().getPartition(number));
					break;
					
				case zone:
					updateZone(serviceConnection.dscService.getStatus().getZone(number));
					break;
					
				case led:
					synchronized(getLeds()){
						getLeds()[number].setState(serviceConnection.dscService.getStatus().getLed(number).getState());
					}
					break;
					
				case message:
					updateMessage(intent.getStringExtra(DscService.IntentData.message.toString()));
					break;
					
				default:
					updateStatus(serviceConnection.dscService);
					break;
			}
		}
	};
	
	/**
	 * The tone player that plays sounds if preferences allow it to.
	 */
	private static final TonePlayer tonePlayer = new TonePlayer();

	/**
	 * Listen and play or stop sounds according to the current alarm state.
	 */
	private final BroadcastReceiver soundBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(!isServiceConnected()) return;

			Util.Log.i(LogClass, "Received "+intent+" sound "+IntentAction.getIntentAction(intent));
			// Sounds play unless the preference has been turned off.
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(mpp.dsc.R.string.playSounds), true)){
				switch(IntentAction.getIntentAction(intent)){
					case playBeeps:
						tonePlayer.playBeeps(DscActivity.this, intent.getIntExtra(IntentData.count.toString(), 0));
						break;
						
					case playBuzz:
						tonePlayer.playBuzz(DscActivity.this, intent.getIntExtra(IntentData.duration.toString(), 0));
						break;
						
					case playTone:
						tonePlayer.playTone(DscActivity.this, intent.getBooleanExtra(IntentData.play.toString(), false));
						break;
						
					case playTones:
						tonePlayer.playTones(DscActivity.this, intent.getIntExtra(IntentData.count.toString(), 0), intent.getIntExtra(IntentData.interval.toString(), 0));
						break;
						
					default:
						break;
				}
				// Three seconds after any sound broadcast, the continuous tones are re-evaluated
				// from the partition status so they resume or stop to match it.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						setSound();
					}
				},3000);
			}
		}
	};
	
	/**
	 * Receive requests to enter the password.
	 */
	private final BroadcastReceiver enterPasswordBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent i){
			if(!isServiceConnected()) return;
			Util.Log.v(LogClass, i.toString());
			enterPassword(true);
		}
	};
	
	/**
	 * The ProxyAndroid service connection and interface.
	 */
	private final DscServiceConnection serviceConnection = new DscServiceConnection();
	
	/**
	 * The dialog currently being shown as an error report.
	 */
	private AlertDialog myAlertDialog = null;
	
	/**
	 * The dialog currently being shown to notify the user of connection problems.
	 */
	private AlertDialog acceptServerDialog = null;

	/**
	 * Handle disconnection by attempting to reconnect and recovering by updating UI state.
	 * Show an error message dialog if this is an exception instead of just a disconnect event.
	 * Otherwise set the widgets to unknown state and launch a service Intent to reconnect
	 * again after a delay just in case this isn't permanent.
	 */
	private final BroadcastReceiver disconnectBroadcastReceiver = new BroadcastReceiver(){
		private Handler reconnectHandler = null;
		
		@Override
		public void onReceive(Context context,Intent intent){
			if(!isServiceConnected()) return;
			String e = intent.getStringExtra(DscService.IntentData.exception.name());

			Util.Log.i(LogClass, intent+" "+e);
			updatePartitions(null);
			updateZoneStatus(null);
			updateLeds(null);
			// Reads hasConnected before clearing it. A disconnect that carries an exception shows
			// the error dialog only if a connection had been seen. Any other disconnect schedules
			// a silent reconnect.
			final boolean wasConnected = hasConnected;
			hasConnected = false;
			if((e != null) && wasConnected) showErrorDialog(e);
			else
				synchronized(this){
					// Only one reconnect is pending at a time; repeated disconnect broadcasts
					// within the 10 s window do not stack extra attempts.
					if(reconnectHandler == null){
						reconnectHandler = new Handler();
						reconnectHandler.postDelayed(new Runnable(){
							@Override
							public void run(){
								// Cleared before the checks so that the next disconnect can
								// schedule a new attempt. The reconnect is sent only if the
								// service is still bound and still not connected to the panel.
								reconnectHandler = null;
								if(isServiceConnected()) if (!isConnected()) DscService.sendReconnectIntent(DscActivity.this);
							}
						}, 10000);
					}
				}
		}
	};
	
	/**
	 * Handle connection by marking as such and updating the UI
	 */
	private final BroadcastReceiver connectBroadcastReceiver = new BroadcastReceiver(){
	
		@Override
		public void onReceive(Context context, Intent intent){
			if(!isServiceConnected()) return;
			hasConnected = true;
			String target = intent.getStringExtra(DscService.IntentData.target.toString());

			updateMessage("Connected to "+target);
			Util.Log.i(LogClass, intent+" "+target);
		}
	};
	
	/**
	 * Limit how much time we stay connected and drain power.
	 */
	private Watchdog watchdog = null;
	
	/**
	 * Timer that toggles the On/Off state of all LEDs and zones that are flashing.
	 */
	@SuppressWarnings("CanBeFinal")
	private final FlashingHandler flashingHandler = new FlashingHandler();

	private AlertDialog welcomeDialog = null;

	/**
	 * Indicate that the button was pressed.
	 * @param button The button to animate.
	 */
	private void animateButton(View button){
		button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		// Equal start and end deltas hold the button offset by 5 px for 250 ms, after which it
		// snaps back.
		Animation a = new TranslateAnimation(5.0f,5.0f,5.0f,5.0f);
		a.setDuration(250);
		button.startAnimation(a);
	}
	
	/**
	 * Assign click listeners to buttons so they send keys when pushed.
	 * @param group The button container to assign keys from.
	 */
	private void assignKeys(final ViewGroup group){
		for(int i = 0; i<group.getChildCount(); i++){
			final View v = group.getChildAt(i);
			if(v instanceof Button)
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View b){
						watchdog.restart();
						animateButton(v);
						// The connect request is fired first, but the keystroke is sent straight
						// away without waiting for the connection.
						if(!isConnected()) DscService.sendConnectIntent(DscActivity.this);
						DscService.sendCommandIntent(DscActivity.this, new KeyStrokes(currentPartition,((Button)v).getText().toString()));
					}
				});
		}
	}

	/**
	 * Show a "Passcode" dialog.
	 * 
	 * @param codeRequiredResponse
	 *            If <B><I>true</I></B>, send a code required response.
	 *            Otherwise send a PartitionDisarmControlWithCode command.
	 */
	private void enterPassword(final boolean codeRequiredResponse){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Passcode");
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(input);
		alert.setPositiveButton("Send",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int whichButton){
				watchdog.restart();
				DscService.sendCommandIntent(DscActivity.this,
						codeRequiredResponse ?
								new CodeSend(input.getText().toString()) :
								new PartitionDisarmControlWithCode(currentPartition, input.getText().toString()));
			}
		});
		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int whichButton){
				// Cancel still sends a "#" keystroke to the current partition.
				DscService.sendCommandIntent(DscActivity.this, new KeyStrokes(currentPartition,"#"));
				watchdog.restart();
			}
		});
		try {
			alert.show();
		}catch(Exception e){
			Util.Log.w(LogClass, "Could not show password dialog", e);
		}
	}
	
	/**
	 * Called when a button is pressed.
	 * @param commandString
	 *            The command string of the button that was pushed.
	 */
	private void fireButton(String commandString){
		if(commandString != null){
			commandString = commandString.trim();
			// A comma-separated string sends each part in order. Each part is trimmed and may
			// itself be a panic command that needs confirmation.
			if(commandString.contains(",")){
				for(String subString : commandString.split(","))
					fireButton(subString);
			}
			else {
				try {
					final Command command = Commands.newCommandInstance(commandString);
					// Panic commands are sent only after the user confirms them. Cancel sends
					// nothing.
					if(command instanceof TriggerPanicAlarm){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(((TriggerPanicAlarm) command).getKeyName().toString()+"! Are you sure?");
						builder.setCancelable(false);
						builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int id){
								watchdog.restart();
								dialog.cancel();
							}
						});
						builder.setPositiveButton("YES!",new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int id){
								watchdog.restart();
								DscService.sendCommandIntent(DscActivity.this, command);
							}
						});
						Dialog confirmPanic = builder.create();
						confirmPanic.setOwnerActivity(this);
						confirmPanic.show();
					}
					else {
						// Make sure to set an invalid partition number (zero) to our current partition
						if(command instanceof PartitionCommand){
							final PartitionCommand partitionCommand = (PartitionCommand) command;
							// The arm buttons are built with partition 0 in setupButtons, so here
							// they pick up whichever partition the user last selected.
							if(partitionCommand.getPartition() == 0) partitionCommand.setPartition(currentPartition);
						}
						DscService.sendCommandIntent(DscActivity.this, command);
					}
				}catch(Exception e){
					showErrorDialog(e.toString());
				}
			}
		}
	}

	
	private static class FlashingHandler extends Handler{
		private Runnable runnable;
		
		synchronized void stop(){
			runnable = null;
		}
		public synchronized void start(final DscActivity activity){
			runnable = new Runnable(){

				private boolean off = false;

				@Override
				public void run(){
					// Only the runnable most recently installed by start() keeps running. stop()
					// clears it, and a later start() replaces it, so an older runnable exits on
					// its next tick instead of rescheduling itself.
					if(runnable == this){
						if(activity.leds != null){
							synchronized(activity.leds){
								for(final PanelLed led : activity.leds){
									if(led.isFlashing())
										led.setDrawable(off ? AndroidLed.OffDrawable : led.getOnDrawable());
								}
							}
						}
						if(activity.getZoneViews() != null)
							synchronized(activity.getZoneViews()){
								for(final ZoneView view : activity.getZoneViews()){
									if(view.isFlashing())
										view.setDrawable(off ? AndroidLed.OffDrawable : ZoneLed.getDrawable(view.getState(),0));
								}
							}
						// The state flips on every 500 ms tick, so flashing LEDs and zones
						// complete one on/off cycle per second.
						off = !off;
						FlashingHandler.this.postDelayed(this,500);
					}
				}
			};
			postDelayed(runnable,500);
		}
	}

	/**
	 * @return the leds
	 */
	private PanelLed[] getLeds(){
		// Built lazily from the service status and cached. Returns null until the service is bound
		// and has status. onResume clears the cache because setContentView replaces the table.
		if(leds == null){
			if(!isServiceConnected() || (serviceConnection.dscService.getStatus() == null)) return null;
			final LedStatus[] leds = serviceConnection.dscService.getStatus().getLeds();
			if(leds == null) return null;
			final TableLayout ledTable = findViewById(mpp.dsc.R.id.ledStatusTable);
			final TableRow ledRow = findViewById(mpp.dsc.R.id.ledRow);
			ledRow.removeAllViews();
			final TableRow ledNameRow = findViewById(mpp.dsc.R.id.ledNameRow);
			ledNameRow.removeAllViews();
			final PanelLed[] ledv = new PanelLed[leds.length];
			for(int i = 0; i < leds.length; i++){
				ledv[i] = new PanelLed(ledTable.getContext(), leds[i] == null ? null : leds[i].getName());
				final TextView tv = new TextView(ledTable.getContext());
				tv.setTextSize(10);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setText(leds[i] == null ? Leds.unknown.toString() : leds[i].getName().name());
				// Null entries and the Backlight LED get a PanelLed but no view. This keeps ledv
				// aligned index for index with the status array, which updateLeds and the led
				// broadcast rely on.
				if((leds[i] != null) && (leds[i].getName() != Leds.Backlight)){
					ledNameRow.addView(tv);
					ledRow.addView(ledv[i].getView());
				}
			}
			this.leds = ledv;
		}
		return this.leds;
	}

	/**
	 * @return The partition widgets.
	 */
	private PartitionRow[] getPartitions(){
		if(partitions == null){
			if(!isServiceConnected() || (serviceConnection.dscService.getStatus() == null)) return null;
			final Partition[] partitions = serviceConnection.dscService.getStatus().getPartitions();
			if(partitions == null) return null;
			final TableLayout ptl = findViewById(mpp.dsc.R.id.partitionsTable);
			final View pth = findViewById(mpp.dsc.R.id.partitionHeader);
			ptl.removeAllViews();
			ptl.addView(pth);
			this.partitions = new PartitionRow[partitions.length];
			for(final Partition p : partitions){
				final PartitionRow pr = new PartitionRow(ptl.getContext(), p.getName());
				// Partition numbers are 1-based: partition 1 goes in slot 0, so every number must
				// lie between 1 and the array length.
				this.partitions[p.getNumber()-1] = pr;
				final TableRow tr = new TableRow(ptl.getContext());

				tr.addView(pr.trouble.getView());
				tr.addView(pr.name);
				tr.addView(pr.status);

				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						selectPartition(p.getNumber(), p.getName());
					}
				});
				ptl.addView(tr,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		return this.partitions;
	}

	/**
	 * Return a list of ZoneViews from the Widget so that we can adjust various colors.
	 * @return The zone widgets
	 */
	private ZoneView[] getZoneViews(){
		if(zoneViews == null){
			if(!isServiceConnected() || (serviceConnection.dscService.getStatus() == null)) return null;
			final Zone[] zones = serviceConnection.dscService.getStatus().getZones();
			if(zones == null) return null;
			final String col = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString(getString(isPortrait() ? mpp.dsc.R.string.portraitColumnCount : mpp.dsc.R.string.landscapeColumnCount), "1");

			final TableLayout zoneTable = findViewById(mpp.dsc.R.id.zones);
			zoneTable.removeAllViews();
			final ZoneView[] zoneViews = new ZoneView[zones.length];

			// An empty preference gives one column. The count is capped at the number of zones, so
			// 3 columns with 7 zones gives rows of 3, 3 and 1. With no zones the loop never runs,
			// so a capped count of zero is never used as a divisor.
			int columns = col.length() > 0 ? Integer.parseInt(col) : 1;
			columns = Math.min(columns, zones.length);	// limit to the number of zones there are
			
			// A placeholder only. Because 0 % columns is 0, the first zone always starts a new
			// row, and this one is never added.
			TableRow row = new TableRow(this);
			for(int i = 0; i < zones.length; i++){
				if((i % columns) == 0){
					row = new TableRow(this);
					row.setOrientation(LinearLayout.VERTICAL);
					zoneTable.addView(row,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				zoneViews[i] = new ZoneView(this, zones[i].getName());
				row.addView(zoneViews[i].getLayout(), ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			this.zoneViews = zoneViews;
		}
		return this.zoneViews;
	}

	/**
	 * @return If the alternate layout should be used (portrait mode only).
	 */
	private boolean isAlternate(){
		return isPortrait() && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(mpp.dsc.R.string.alternateLayout), false);
	}

	/**
	 * @return If the service is connected to the panel.
	 */
	private boolean isConnected(){
		return (serviceConnection != null) && serviceConnection.isConnected();
	}

	/**
	 * @return If the screen is in portrait mode.
	 */
	@SuppressWarnings("deprecation")
	private boolean isPortrait(){
		final Display display = getWindowManager().getDefaultDisplay();
		// Portrait only when the width is strictly less than the height, so a square display
		// counts as landscape.
		return (display.getWidth() < display.getHeight());
	}

	/**
	 * @return *<b><i>true</i></b>* if the service connection is active
	 */
	private boolean isServiceConnected(){
		return (serviceConnection != null) && (serviceConnection.dscService != null);
	}

	/**
	 * Set the currently selected partition.
	 * @param partition Partition to set.
	 * @param name Associated partition name.
	 */
	private void selectPartition(int partition, String name){
		currentPartition = partition;
		setTitle(name);
	}
	
	private boolean setSound(){

		try{
			// Precedence is alarm, then entry delay, then exit delay. If none of them matches,
			// playback stops. Matching compares the displayed status text with each event's
			// display name, so it depends on PartitionRow showing pe.getStatus() unchanged.
			if(partitions == null) return false;

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if(preferences.getBoolean(getString(mpp.dsc.R.string.playAlarm), true)){
				for(PartitionRow partition : partitions)
					if(partition.getStatus().equals(PartitionStatusEvent.getDisplayName(PartitionInAlarm.class))){
						tonePlayer.playAlarm(true);
						return true;
					}
			}

			if(preferences.getBoolean(getString(mpp.dsc.R.string.playSounds), true)){
				for(PartitionRow partition : partitions)
					if(partition.getStatus().equals(PartitionStatusEvent.getDisplayName(EntryDelayInProgress.class))){
						tonePlayer.playTone(this, true);
						return true;
					}
			}

			if(preferences.getBoolean(getString(mpp.dsc.R.string.playSounds), true)){
				for(PartitionRow partition : partitions)
					if(partition.getStatus().equals(PartitionStatusEvent.getDisplayName(ExitDelayInProgress.class))){
						tonePlayer.playTone(this, 1);
						return true;
					}
			}
			tonePlayer.stopPlaying();
		}catch(Throwable e){
			UserLog.writeLog("Could not play sound", e);
		}
		return false;
	}

	/**
	 * Setup the buttons.
	 */
	private void setupButtons(){
		// configure numeric keypad buttons
		assignKeys(findViewById(mpp.dsc.R.id.keypadLayout1));
		assignKeys(findViewById(mpp.dsc.R.id.keypadLayout2));
		assignKeys(findViewById(mpp.dsc.R.id.keypadLayout3));
		assignKeys(findViewById(mpp.dsc.R.id.keypadLayout4));
		assignKeys(findViewById(mpp.dsc.R.id.navigationLayout));
		
		// map alarm button ids to the command strings they send
		alarmButtons.clear();
		alarmButtons.put(mpp.dsc.R.id.awayButton,new Commands.PartitionArmControlAway(0).getContent());
		alarmButtons.put(mpp.dsc.R.id.stayButton,new Commands.PartitionArmControlStay(0).getContent());
		alarmButtons.put(mpp.dsc.R.id.fireButton,new Commands.TriggerPanicAlarm(Commands.TriggerPanicAlarm.Alarm.Fire).getContent());
		alarmButtons.put(mpp.dsc.R.id.ambulanceButton,new Commands.TriggerPanicAlarm(Commands.TriggerPanicAlarm.Alarm.Ambulance).getContent());
		alarmButtons.put(mpp.dsc.R.id.policeButton,new Commands.TriggerPanicAlarm(Commands.TriggerPanicAlarm.Alarm.Police).getContent());
		// Chime, reset and exit send user-configurable command strings with these defaults, and
		// they may contain commas to send several commands.
		alarmButtons.put(mpp.dsc.R.id.chimeButton,PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(mpp.dsc.R.string.chimeCommand), "0710*4"));
		alarmButtons.put(mpp.dsc.R.id.resetButton,PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(mpp.dsc.R.string.resetCommand), "0710*0"));
		alarmButtons.put(mpp.dsc.R.id.exitButton,PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(mpp.dsc.R.string.exitCommand), "0320"));
		
		// set onclick listeners for buttons that always send the same command
		for(int i = 0; i<alarmButtons.size(); i++){
			// The command string is captured at setup time, so changes to the command preferences
			// take effect on the next resume.
			final String commandString = alarmButtons.valueAt(i);
			findViewById(alarmButtons.keyAt(i)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View b){
					watchdog.restart();
					animateButton(b);
					fireButton(commandString);
				}
			});
		}

		findViewById(mpp.dsc.R.id.passwordButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View b){
				enterPassword(false);
			}
		});

		((Button)findViewById(mpp.dsc.R.id.chimeButton)).setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(getString(mpp.dsc.R.string.chimeName),"Chime"));
		((Button)findViewById(mpp.dsc.R.id.resetButton)).setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(getString(mpp.dsc.R.string.resetName),"Quick"));
		((Button)findViewById(mpp.dsc.R.id.exitButton)).setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(getString(mpp.dsc.R.string.exitName),"Leave"));
	}

	/**
	 * Show a dialog with the exception message and an option to retry the connection.
	 * @param e The exception string to report.
	 */
	private void showErrorDialog(final String e){
		// At most one error dialog is shown, and none while the welcome dialog is up. Retry clears
		// myAlertDialog. Stop leaves it set, which suppresses further error dialogs until the next
		// pause or resume clears it.
		if((e != null) && (myAlertDialog == null) && (welcomeDialog == null)){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Exception");
			builder.setMessage(e);
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					myAlertDialog = null;
					DscService.sendReconnectIntent(DscActivity.this);
				}
			});
			builder.setNegativeButton("Stop", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
				}
			});
			try{
				myAlertDialog = builder.show();
			}catch(Throwable t){
				Util.Log.w(LogClass, "Cannot show error dialog", t);
			}
		}
	}

	/**
	 * Update the panel leds with the new led data or Unknown if null is received (disconnected).
	 * @param leds The array of leds received.
	 */
	private void updateLeds(LedStatus[] leds){
		if(getLeds() != null){
			synchronized(getLeds()){
				if(leds == null)
					for(final PanelLed led : getLeds())
						led.setStateUnknown();
				else
					for(int i = 0; i<getLeds().length; i++){
						// Assumes the incoming array is at least as long as the cached LED array.
						// Null entries leave that LED unchanged.
						final LedStatus led = leds[i];
						if(led != null) getLeds()[i].setState(led.getState());
					}
			}
		}
	}

	/**
	 * Update the widget message field.
	 * @param message The message to display or null for an empty display.
	 */
	private void updateMessage(String message){
		((TextView)findViewById(mpp.dsc.R.id.message)).setText(message == null ? "" : message);
	}

	/**
	 * Update the ProxyAndroid display from a partition event.
	 * @param pe The partition event.
	 */
	private void updatePartition(Partition pe){
		if(partitions == null) updatePartitions(null);
		// Partition number 1 updates row 0. The update also re-evaluates sounds, since the status
		// text drives setSound.
		getPartitions()[pe.getNumber()-1].setFrom(pe);
		setSound();
	}

	/**
	 * Update all of the partition widgets to either unknown state, or display the results of the
	 * received scan.
	 * @param partitions The partitions to display or null to set all partitions to unknown.
	 */
	private void updatePartitions(Partition[] partitions){
		// A null array marks every row "Unknown" rather than clearing the table. Until the service
		// has partitions there are no rows.
		if(partitions == null){
			if(getPartitions() != null) for(int i = 0;i<getPartitions().length;i++)
				getPartitions()[i].setFrom(null);
		}
		else for(Partition partition : partitions) updatePartition(partition);
	}
	
	/**
	 * Update the ProxyAndroid display from a scan.
	 * @param binder The service binder to use for status.
	 */
	private void updateStatus(DscServiceBinder binder){
		updateLeds(binder.getStatus().getLeds());
		updateZoneStatus(binder.getStatus().getZones());
		updatePartitions(binder.getStatus().getPartitions());
	}
	/**
	 * Update the ZoneView of a single zone.
	 * @param zone The zone to update the view from; null is ignored.
	 */
	private void updateZone(Zone zone){
		if(zone != null)
			if((zone.getNumber()-1)<getZoneViews().length){
				synchronized(getZoneViews()){
					final ZoneView zv = getZoneViews()[zone.getNumber()-1];
					zv.setState(zone);
					zv.setName(zone.getName());
					if(zone.isHidden())
						zv.getLayout().setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(mpp.dsc.R.string.hideUnusedZones), false)
							? View.GONE : View.INVISIBLE);		// default keeps the space of unused zones, but leaves it empty
				}
			}
	}

	/**
	 * Update the ProxyAndroid display from the zone list or disable the ZoneViews if the list is
	 * null or the service is not connected.
	 * @param zones The zones to flag as active.
	 */
	private void updateZoneStatus(Zone[] zones){
		if(getZoneViews() != null){
			// When the panel is not connected, every zone shows unknown even if a zone list is
			// passed in.
			if((zones == null) || !isConnected())
				for(final ZoneView zv : getZoneViews())
					synchronized(getZoneViews()){
						zv.setStateUnknown();
					}
			else
				for(Zone zone : zones) updateZone(zone);
		}
	}

	/**
	 * Periodically refresh the zone status so that zone colors decay over time.
	 */
	private static class DecayHandler extends Handler{
		/**
		 * 60*1000 ms, so zone colors are refreshed once a minute.
		 */
		private static final long DecayHandlerInterval = 60*1000;
		private Runnable runnable;
			
		synchronized void stop(){
			runnable = null;
		}
		public synchronized void start(final DscActivity dscActivity){
			runnable = new Runnable(){
				@Override
				public void run(){
					// The same identity check as FlashingHandler applies here. The loop also stops
					// rescheduling once the service binder is gone, and it only starts again on
					// the next start().
					if(runnable == this)
						if(dscActivity.isServiceConnected()){
							final DscServiceBinder serviceBinder = dscActivity.serviceConnection.dscService;
							if((dscActivity.getZoneViews() != null) && (serviceBinder != null)){
								dscActivity.updateZoneStatus(serviceBinder.getStatus().getZones());
							}
							DecayHandler.this.postDelayed(this, DecayHandlerInterval);
						}
				}
				
			};
			postDelayed(runnable, DecayHandlerInterval);
		}

	}

	public class DscServiceConnection implements ServiceConnection{
		DscServiceBinder dscService;

		boolean isConnected(){
			return (dscService != null) && dscService.isConnected();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			Util.Log.i(LogClass, "onServiceConnected "+name+" "+service);
			// The cast relies on the service being local and returning a DscServiceBinder.
			dscService = (DscServiceBinder)service;

			// Force the getZoneViews and getPartitions functions to re-read the underlying layout configuration
			zoneViews = null;
			partitions = null;

			final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DscActivity.this);
			final IntentFilter statusIntentFilter = new IntentFilter();
			statusIntentFilter.addAction(DscService.IntentAction.leds.toString());
			statusIntentFilter.addAction(DscService.IntentAction.led.toString());
			statusIntentFilter.addAction(DscService.IntentAction.zone.toString());
			statusIntentFilter.addAction(DscService.IntentAction.partition.toString());
			statusIntentFilter.addAction(DscService.IntentAction.message.toString());
			broadcastManager.registerReceiver(statusBroadcastReceiver, statusIntentFilter);
			
			final IntentFilter soundIntentFilter = new IntentFilter();
			soundIntentFilter.addAction(DscService.IntentAction.playBeeps.toString());
			soundIntentFilter.addAction(DscService.IntentAction.playBuzz.toString());
			soundIntentFilter.addAction(DscService.IntentAction.playTone.toString());
			soundIntentFilter.addAction(DscService.IntentAction.playTones.toString());
			broadcastManager.registerReceiver(soundBroadcastReceiver, soundIntentFilter);

			broadcastManager.registerReceiver(disconnectBroadcastReceiver, new IntentFilter(DscService.IntentAction.disconnected.toString()));
			broadcastManager.registerReceiver(connectBroadcastReceiver, new IntentFilter(DscService.IntentAction.connected.toString()));
			broadcastManager.registerReceiver(enterPasswordBroadcastReceiver, new IntentFilter(DscService.IntentAction.enterPassword.toString()));

			// If the service is already connected, no status broadcast is coming, so the UI is
			// filled in now. Otherwise a connection is requested.
			if(dscService.isConnected()) updateStatus(dscService);
			else DscService.sendConnectIntent(DscActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			Util.Log.i(LogClass, "onServiceDisconnected "+name);
			dscService = null;
			unregisterReceivers();

		}
		
		void unregisterReceivers(){
			final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DscActivity.this);
			broadcastManager.unregisterReceiver(enterPasswordBroadcastReceiver);
			broadcastManager.unregisterReceiver(statusBroadcastReceiver);
			broadcastManager.unregisterReceiver(soundBroadcastReceiver);
			broadcastManager.unregisterReceiver(disconnectBroadcastReceiver);
			broadcastManager.unregisterReceiver(connectBroadcastReceiver);
		}
	}

	private class PartitionRow{
		private final TextView name;
		private final TextView status;
		private final TroubleLed trouble;
		
		PartitionRow(Context context, String name){
			this.name = new TextView(context);
			this.name.setText(name);
			this.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// -1 repeats the marquee indefinitely.
			this.name.setMarqueeRepeatLimit(-1);
			this.name.setHorizontallyScrolling(true);
			this.name.setSelected(true);		// supports scrolling while row selected
			this.name.setPadding(0, 0, 3, 0);
			
			this.status = new TextView(context);

			trouble = new TroubleLed(context);
		}

		String getStatus(){
			return status.getText().toString();
		}

		public void setFrom(Partition pe){
			if(pe != null){
				name.setText(pe.getName());
				status.setText(pe.getStatus());
				trouble.setStateTrouble(pe.getTrouble());
			}
			else{
				status.setText("Unknown");
				trouble.setStateUnknown();
			}
		}
	}

	private class ZoneView{
		private final TextView name;
		private final ZoneLed zoneLed;
		private final LinearLayout layout;

		ZoneView(Context context, String name){
			this.name = new TextView(context);
			this.name.setText(name);
			this.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			this.name.setMarqueeRepeatLimit(-1);
			this.name.setHorizontallyScrolling(true);
			this.name.setSelected(true);		// supports scrolling while row selected

			zoneLed = new ZoneLed(context);

			layout = new LinearLayout(context);
			layout.setPadding(10, 0, 0, 0);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(zoneLed.getView());
			layout.addView(this.name);
			layout.setGravity(Gravity.CENTER_VERTICAL);
		}

		public View getLayout(){
			return layout;
		}

		public String getName(){
			return name.getText().toString();
		}

		ZoneState getState(){
			return zoneLed.getZoneState();
		}
		
		boolean isFlashing(){
			return zoneLed.isFlashing();
		}
		
		public void setDrawable(int d){
			zoneLed.setDrawable(d);
		}
		
		public void setName(String name){
			this.name.setText(name);
		}

		void setState(Zone ze){
			zoneLed.setZoneState(ze);
		}

		void setStateUnknown(){
			zoneLed.setStateUnknown();
		}
	}

	/**
	 * Get a view to use as a parent reference for inflating dialogs.
	 */
	protected ViewGroup getParentView(){
		return findViewById(android.R.id.content);
	}

	/**
	 * The panel LED widgets.
	 */
	private PanelLed[] leds;
	
	/**
	 * The partition member cached copy of the partition rows.
	 */
	private PartitionRow[] partitions;
	
	/**
	 * The zone member cached copy of the zone views.
	 */
	private ZoneView[] zoneViews;

	/**
	 * Called when the activity is first created. Shows the welcome dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		welcomeDialog = AndroidUtil.showWelcomeDialog(this, getLayoutInflater().inflate(R.layout.welcome, null), "http://keypad-docs.example/android-apps/watches");
		if(welcomeDialog != null) welcomeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog){
				// Cleared on dismiss so that showErrorDialog can report errors again.
				welcomeDialog = null;
			}
			
		});
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 * 
	 * @param menu The options menu in which to place items.
	 * @return You must return true for the menu to be displayed; if you return false it will
	 *         not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}
	
	/**
	 * Notify the app if a menu item is selected.
	 * 
	 * @param item The menu selected.
	 * @return Always true; the selection is consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent launch;
		final int id = item.getItemId();

		if(id == R.id.hostAddress) launch = new Intent(this, ConnectionPreferenceActivity.class);
		else if(id == R.id.system) launch = new Intent(this, SystemPreferenceActivity.class);
		else if(id == R.id.timeSync){
			DscService.sendSyncTimeIntent(this);
			return true;
		}
		else if(id == R.id.bypass){
			showBypassDialog();
			return true;
		}
		else if(id == R.id.help){
			AndroidUtil.showHelpDialog(this, getLayoutInflater().inflate(R.layout.help, getParentView(), false), R.id.loggingSwitch, "https://keypad-docs.example/watches/dsckeypad-1");
			return true;
		}
		else if(id == R.id.localLog) launch = new Intent(this, LogViewerActivity.class);
		else if(id == R.id.connect){
			Toast.makeText(this,"Connecting...", Toast.LENGTH_SHORT).show();
			// Cleared so that a failure during this forced reconnect is retried silently rather
			// than raising the error dialog.
			hasConnected = false;
			DscService.forceDisconnect();
			DscService.forceConnect();
			return true;
		}
		else return true;
		
		startActivity(launch);
		return true;
	}

	/**
	 * Called when the activity is paused. Stops sounds, timers and dialogs and releases the service.
	 */
	@Override
	protected void onPause(){
		Util.Log.i(LogClass, "pausing");
		super.onPause();
		tonePlayer.stopPlaying();
		watchdog.cancel();
		// Receivers are unregistered explicitly here, because unbinding does not trigger
		// onServiceDisconnected. Once unbound, stale broadcasts could otherwise reach a paused
		// activity.
		serviceConnection.unregisterReceivers();
		flashingHandler.stop();
		decayHandler.stop();
		// Dialogs are dropped on pause. myAlertDialog is cleared so a new error can be shown after
		// resuming.
		if(acceptServerDialog != null) acceptServerDialog.cancel();
		acceptServerDialog = null;
		if(myAlertDialog != null) myAlertDialog.cancel();
		myAlertDialog = null;
		unbindService(serviceConnection);
		DscWidget.configureWidget(this);
	}

	/**
	 * Called when your activity comes to the foreground. This is also called when your activity
	 * is first started.
	 */
	@Override
	protected void onResume(){
		Util.Log.i(LogClass, "resuming");
		super.onResume();
		// The layout is chosen on every resume so that orientation and layout-preference changes
		// take effect. It must come before setupButtons and any view lookups.
		setContentView(isAlternate() ? mpp.dsc.R.layout.alternate : mpp.dsc.R.layout.main);

		try {
			setupButtons();
		}catch(Exception e){
			Util.Log.e(LogClass, "Failure setting up custom buttons", e);
		}
		
		myAlertDialog = null;
		// Set on every resume, so the first disconnect that carries an exception after resuming
		// shows the error dialog.
		hasConnected = true;
		// The LED views belong to the layout just replaced, so they are rebuilt on demand. Zone
		// and partition rows are reset when the service connects.
		leds = null;

		try{
			// An unparsable preference falls back to 15.
			ZoneLed.LastOpenRange = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(mpp.dsc.R.string.recentlyOpened), "15"));
		}catch(NumberFormatException nfe){
			ZoneLed.LastOpenRange = 15;
		}

		// The watchdog is created once with a 300000 ms (5 minute) limit. Every user action below
		// restarts it.
		if(watchdog == null) watchdog = new Watchdog(this, 5*60*1000);
		watchdog.restart();
		decayHandler = new DecayHandler();
		decayHandler.start(this);
		flashingHandler.start(this);

		// warn when a non-loopback host address does not look like a private network address
		if(!DscService.isLoopback(this)){
			String ha = DscService.getHostAddress(this);
			// Loopback hosts skip this check. Any other address that does not start with one of
			// these prefixes (172.16 to 172.31 only) gets the warning on every resume, and Cancel
			// finishes the activity.
			if(!(ha.startsWith("192.168.") || ha.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || ha.startsWith("10.") || ha.startsWith("envisalink")))
				new AlertDialog.Builder(this)
						.setTitle("Security Warning")
						.setMessage("The envisalink API is not safe for use outside of a private network. The IP "+ha+" appears to be public. Consider using the eyezon service or running a DscServer for external access.\nSelect Ok to accept the risk and continue or Cancel to exit.")
						.setPositiveButton("Ok", null)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								finish();
							}
						})
						.setNeutralButton("DscServer", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								AndroidUtil.startWebActivity(DscActivity.this, "http://keypad-docs.example/dscserver");
							}
						})
						.show();
		}
		// Bound last so that the layout, handlers and watchdog exist before onServiceConnected
		// touches them.
		DscService.bindService(this, serviceConnection);
	}
	
	/**
	 * Bypass zones dialog.
	 */
	protected void showBypassDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bypass Zones");
		builder.setPositiveButton("Bypass",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d,int i){
				showBypassZonesDialog();
			}
		});
		builder.setNeutralButton("Reset",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d,int i){
				DscService.sendStringIntent(DscActivity.this, "*100#");
				watchdog.restart();
			}
		});
		builder.setNegativeButton("Cancel",null);
		watchdog.restart();
		builder.create().show();
	}
	
	/**
	 * Show a zone choice dialog for the bypass handler.
	 */
	protected void showBypassZonesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose zones to bypass");
		// getZoneViews builds the zone views from the service status; until the service has one
		// there are no zones to choose from.
		if(getZoneViews() == null) return;
		final String[] zoneNames = new String[getZoneViews().length];
		final boolean[] bypass = new boolean[getZoneViews().length];
		for(int i = 0; i<getZoneViews().length; i++)
			zoneNames[i] = getZoneViews()[i].getName();
		builder.setMultiChoiceItems(zoneNames, bypass, new DialogInterface.OnMultiChoiceClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked){
						bypass[which] = isChecked;
						watchdog.restart();
					}
				});
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d,int i){
				StringBuilder s = new StringBuilder().append("*100");
				// Index j maps to zone number j+1, because zone views are stored at zone number
				// minus one.
				for(int j = 0; j< bypass.length; j++)
					if(bypass[j]){
						String t = "00"+(j+1);
						// Pads each chosen zone number to two digits and keeps the last two. With
						// zones 3 and 12 checked this builds "*1000312#". With nothing checked it
						// builds "*100#", the same string the Reset button sends.
						s.append(t.substring(t.length()-2));
					}
				s.append("#");
				DscService.sendStringIntent(DscActivity.this, s.toString());
				watchdog.restart();
			}
		});
		builder.setNegativeButton("Cancel",null);
		watchdog.restart();
		builder.create().show();
	}
}
