/*
 * Shows the heap-size settings screen and reads and rewrites the heap value through the root shell
 * helper `CommandLine`. `onCreate` starts a worker thread that checks superuser, then busybox,
 * then system write access, then reads the heap. The worker posts numbered messages to a
 * main-thread `Handler`, which updates progress text, seeds or migrates stored preferences,
 * refreshes titles or shows a failure dialog. After startup, edits to the current-heap preference
 * start another worker that calls `setHeap` and may reboot. The threads and callbacks share the
 * `cl` and `prefs` fields, and the stored first-run flag decides whether a preference change is
 * acted on.
 */
package com.talrolor.vmheaptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Preference screen that also listens to its own preference file, so user edits and the code's own
 * `setPreference` calls both reach `onSharedPreferenceChanged`.
 */
public class VMHeapTool extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/* Constants */
	private static final String LOG_TAG = "VMHT";
	/**
	 * Item ids given to the options menu in `onCreateOptionsMenu` and matched in
	 * `onOptionsItemSelected`.
	 */
	private static final int MENU_BACKUP = 0;
	private static final int MENU_RESTORE = 1;
	private static final int MENU_REBOOT = 2;
	/**
	 * Fallback returned by heap preference reads when the key is absent; it is shown in titles and
	 * can be passed on to `setHeap`.
	 */
	public static final String HEAP_MISSING = "24";
	/**
	 * Placeholder token in string resources, swapped for a value with `replaceAll`.
	 */
	public static final String REPLACE = "RPLACE"; 
	/**
	 * Preference key for the first-run flag; while it is absent `isFirstRun` reports true.
	 */
	private static final String FIRSTRUN = "firstRun";
	
	/* Variables */
	private CommandLine cl;
	private SharedPreferences prefs;
	private Preference defaultHeap;
	private Preference currentHeap;
	/**
	 * Holds the most recently started worker; each new task overwrites it.
	 */
	private Thread background;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        setupLayout();
        // The name matches the default file that `PreferenceActivity` writes to, so values edited
        // on screen land in `prefs` and notify the registered listener.
        prefs = getSharedPreferences(getPackageName() +"_preferences", MODE_PRIVATE);
        // Shared failure dialog: a negative-code branch sets its title and message, and the dialog
        // is shown after the branch chain. It can't be cancelled, so only Quit, or Apply for code
        // -4, closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setCancelable(false)
        	.setNegativeButton(R.string.dialogButtonQuit, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			finish();
        		}
        	});
        // Indeterminate progress shown while the startup checks run; code 1 dismisses it on
        // success, and any failure code dismisses it before the dialog appears.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.progressTitleWait), "", true);
        // Created on the UI thread, so `handleMessage` runs there. Codes: 0 sets the progress
        // text, 1 finishes with the build heap in `obj`, 2 seeds the first run, 3 migrates the
        // legacy "heap" key, and -1 to -4 are failures.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
            	if(msg.what == 0){
            		progressDialog.setMessage((String) msg.obj);
            	} else if(msg.what == 1){
            		defaultHeap.setTitle(getString(R.string.defaultHeapTitle) +" "+ getPreference(getString(R.string.defaultHeap), HEAP_MISSING) + getString(R.string.heapSizeUnit));
            		currentHeap.setTitle(getString(R.string.currentHeapTitle) +" "+ Functions.getHeap() + getString(R.string.heapSizeUnit));
            		// When the value from `Functions.getHeap()` differs from the heap just read,
            		// the summary asks for a reboot and names the pending value.
            		if(!Functions.getHeap().equals(msg.obj)){
            			currentHeap.setSummary(getString(R.string.currentHeapSummaryReboot).replaceAll(REPLACE, (String) msg.obj));
            		}
            		progressDialog.dismiss();
            	} else if(msg.what == 2){
            		// Both preferences are written before `setFirstRun`, so the change listener
            		// still sees a first run and skips `setHeap` for these writes.
            		setPreference(getString(R.string.defaultHeap), (String) msg.obj);
            		setPreference(getString(R.string.currentHeap), (String) msg.obj);
            		currentHeap.setDefaultValue((String) msg.obj);
            		setFirstRun();
            	} else if(msg.what == 3){
            		// Migration drops the legacy "heap" entry, takes the default from the parsed
            		// old value and sets current from `Functions.getHeap()`.
            		prefs.edit().remove("heap").commit();
            		setPreference(getString(R.string.defaultHeap), (String) msg.obj);
            		setPreference(getString(R.string.currentHeap), Functions.getHeap());
            		currentHeap.setDefaultValue(Functions.getHeap());
            	} else if(msg.what == -1){
            		// -1 means the superuser check failed; -2 is busybox, -3 is system write and
            		// -4 is a missing heap entry.
            		builder.setTitle(getString(R.string.dialogFailedTitleSuperuser));
    		        builder.setMessage(getString(R.string.dialogFailedMessageSuperuser).replaceAll(REPLACE, getTitle().toString()));
    		    } else if(msg.what == -2){
    		    	builder.setTitle(getString(R.string.dialogFailedTitleBusybox));
    		        builder.setMessage(getString(R.string.dialogFailedMessageBusybox).replaceAll(REPLACE, getTitle().toString()));
    		    } else if(msg.what == -3){
    		    	builder.setTitle(getString(R.string.dialogFailedTitleSyswrite));
    		        builder.setMessage(getString(R.string.dialogFailedMessageSyswrite).replaceAll(REPLACE, getTitle().toString()));
    		    } else if(msg.what == -4){
    		    	// Proposes the running VM's maximum memory in whole megabytes, for example
    		    	// 25165824 bytes / 1024 / 1024 = "24".
    		    	final String heap = String.valueOf((int)(Runtime.getRuntime().maxMemory()/1024/1024));
    		    	builder.setTitle(getString(R.string.dialogFailedTitleBuildprop));
    		        builder.setMessage(getString(R.string.dialogFailedMessageBuildprop).replaceAll(REPLACE, heap));
    		        // Apply inserts that value and then repeats the success path with its own
    		        // progress dialog and handler.
    		        builder.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
    		   		 public void onClick(DialogInterface dialog, int id) {
    		   			 dialog.dismiss();
    		   			 final ProgressDialog progress = ProgressDialog.show(VMHeapTool.this, getString(R.string.progressTitleWait), getString(R.string.progressMessageInserting), true);
    		   			 // Handles codes 0 to 3 the same way as the startup handler; this path
    		   			 // never sends failure codes.
    		   			 final Handler handler = new Handler() {
    		               @Override
    		               public void handleMessage(Message msg) {
    		               	super.handleMessage(msg);
    		               	if(msg.what == 0){
    		               		progress.setMessage((String) msg.obj);
    		               	} else if(msg.what == 1){
    		               		defaultHeap.setTitle(getString(R.string.defaultHeapTitle) +" "+ getPreference(getString(R.string.defaultHeap), HEAP_MISSING) + getString(R.string.heapSizeUnit));
    		               		currentHeap.setTitle(getString(R.string.currentHeapTitle) +" "+ Functions.getHeap() + getString(R.string.heapSizeUnit));
    		               		if(!Functions.getHeap().equals(msg.obj)){
    		               			currentHeap.setSummary(getString(R.string.currentHeapSummaryReboot).replaceAll(REPLACE, (String) msg.obj));
    		               		}
    		               		progress.dismiss();
    		               	} else if(msg.what == 2){
    		               		setPreference(getString(R.string.defaultHeap), (String) msg.obj);
    		               		setPreference(getString(R.string.currentHeap), (String) msg.obj);
    		               		currentHeap.setDefaultValue((String) msg.obj);
    		               		setFirstRun();
    		               	} else if(msg.what == 3){
    		               		prefs.edit().remove("heap").commit();
    		               		setPreference(getString(R.string.defaultHeap), (String) msg.obj);
    		               		setPreference(getString(R.string.currentHeap), Functions.getHeap());
    		               		currentHeap.setDefaultValue(Functions.getHeap());
    		               	}
    		               }
    		        	};
    		   			background = new Thread(new Runnable() {
    		   	        	public void run() {
    		   	        		// Writes the proposed heap first; the seeding and migration below
    		   	        		// then treat it as the value that was read.
    		   	        		cl.insertHeap(heap);
    		   	        		handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageFinishing)));
    		   	        		if(isFirstRun()){
    		               			handler.sendMessage(handler.obtainMessage(2, heap));
    		               		} else if(!preferenceExists(getString(R.string.defaultHeap))){
    		               			String oldHeap = getPreference("heap", "dalvik.vm.heapsize=24m");
    		               			// Cuts out the text between "heapsize=" and the last
    		               			// character. With the fallback "dalvik.vm.heapsize=24m" the
    		               			// start is 10 + 9 = 19 and the end is 22 - 1 = 21, giving
    		               			// "24".
    		               			oldHeap = oldHeap.substring(oldHeap.lastIndexOf("heapsize=")+ 9, oldHeap.length()-1);
    		               			handler.sendMessage(handler.obtainMessage(3, oldHeap));
    		               		}
    		   	        		handler.sendMessage(handler.obtainMessage(1, heap));
    		   	        	}
    		   	        });
    		   			background.start();
    		   		 }
    		        });
    		    }
                // Only codes -1 to -4 reach the dialog; non-negative codes skip it.
                if(msg.what < 0 && msg.what > -5){
                	progressDialog.dismiss();
                	AlertDialog alert = builder.create();
                	alert.show();
                }
            }
        };
    	// The checks run in order, and each one runs only if the previous one passed; the first
    	// failure sends its negative code and stops the chain.
    	background = new Thread(new Runnable(){
        	public void run(){
            		handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageStarting)));
            		cl = new CommandLine();
            		handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageSuperuser)));
            		if(cl.checkSu()){
            			handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageBusybox)));
            			if(cl.checkBusybox()){
            				handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageSyswrite)));
            				if(cl.checkSystemWrite()){
            					handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageBuildprop)));
            					final String heap = cl.getHeap();
            					// An empty result from `getHeap` is treated as a missing heap
            					// entry and leads to code -4.
            					if(!heap.equals("")){
            						handler.sendMessage(handler.obtainMessage(0, getString(R.string.progressMessageFinishing)));
            						if(isFirstRun()){
            	            			handler.sendMessage(handler.obtainMessage(2, heap));
            	            		} else if(!preferenceExists(getString(R.string.defaultHeap))){
            	            			String heapOld = getPreference("heap", "dalvik.vm.heapsize=24m");
            	            			heapOld = heapOld.substring(heapOld.lastIndexOf("heapsize=")+ 9, heapOld.length()-1);
            	            			handler.sendMessage(handler.obtainMessage(3, heapOld));
            	            		}
        							// Sent last, so the seeding or migration messages before it on
        							// the same handler are applied before the titles refresh.
        							handler.sendMessage(handler.obtainMessage(1, heap));
        						} else {
        							handler.sendEmptyMessage(-4);
        						}
            				} else {
            					handler.sendEmptyMessage(-3);
            				}
            			} else {
            				handler.sendEmptyMessage(-2);
            			}
            		} else {
            			handler.sendEmptyMessage(-1);
            		}
        	}
        });
    	background.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only while resumed; preference writes made while paused trigger
        // no heap change.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Labels are literal strings rather than resources.
		menu.add(0, MENU_BACKUP, 0, "Backup").setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_RESTORE, 0, "Restore").setIcon(android.R.drawable.ic_menu_revert);
		menu.add(0, MENU_REBOOT, 0, "Reboot").setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case MENU_BACKUP:
				// Remounts system read-write, then overwrites any earlier backup with a copy of
				// build.prop. This runs on the UI thread.
				cl.systemRw();
				cl.command("busybox cp -f /system/build.prop /system/build.prop.bkp\n");
				cl.send();
				Toast.makeText(this, getString(R.string.toastBackup), Toast.LENGTH_LONG).show();
				break;
			case MENU_RESTORE:
				cl.systemRw();
				cl.command("busybox cp -f /system/build.prop.bkp /system/build.prop\n");
				cl.send();
				// Re-reads the restored heap and stores it as current; while resumed, that write
				// also reaches `onSharedPreferenceChanged`.
				setPreference(getString(R.string.currentHeap), cl.getHeap());
				Toast.makeText(this, getString(R.string.toastRestore), Toast.LENGTH_LONG).show();
				break;
			case MENU_REBOOT:
				Functions.reboot(this, cl);
				break;
		}
		// Returns the superclass result whichever item was chosen.
		return super.onOptionsItemSelected(item);
	}

	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Reacts only to the current-heap key and only after first-run seeding, so the startup
		// writes don't apply a heap.
		if(key.equals(getString(R.string.currentHeap)) && !isFirstRun()){
			final ProgressDialog heapSetter = ProgressDialog.show(VMHeapTool.this, getString(R.string.progressTitleWait), getString(R.string.progressMessageSettingHeap), true);
			final Handler heapHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					if(msg.what == 0){
						currentHeap.setSummary(getString(R.string.currentHeapSummary));
						heapSetter.dismiss();
					} else if(msg.what == 1){
						// The new value is read from the preferences again here on the UI thread
						// to fill the reboot summary.
						currentHeap.setSummary(getString(R.string.currentHeapSummaryReboot).replaceAll(REPLACE, sharedPreferences.getString(key, HEAP_MISSING)));
						heapSetter.dismiss();
						// Reboots only on code 1, meaning the new value differs from what
						// `Functions.getHeap()` reports.
						Functions.reboot(VMHeapTool.this, cl);
					}
				}
			};
			background = new Thread(new Runnable(){
				public void run() {
	        		// Passes the value now in build.prop together with the newly chosen one to
	        		// `setHeap`.
	        		String heapCurrent = VMHeapTool.this.cl.getHeap();
	        		String heapNew = sharedPreferences.getString(key, HEAP_MISSING);
	        		VMHeapTool.this.cl.setHeap(heapCurrent, heapNew);
	        		// A match with the running heap means no reboot is needed, so code 0 only
	        		// restores the normal summary.
	        		if (heapNew.equals(Functions.getHeap())) heapHandler.sendEmptyMessage(0);
	        		else heapHandler.sendEmptyMessage(1);
				}
			});
			background.start();
		}
	}

	/**
	 * Stays true until `setFirstRun` stores false.
	 */
	private boolean isFirstRun() {
		return getPreference(FIRSTRUN, true);
	}
	
	private void setFirstRun(){
		setPreference(FIRSTRUN, false);
	}
	
	private boolean preferenceExists(String key){
		return prefs.contains(key);
	}
	
	private boolean getPreference(String key, boolean defValue){
		return prefs.getBoolean(key, defValue);
	}
	
	private String getPreference(String key, String defValue){
		return prefs.getString(key, defValue);
	}
	
	/**
	 * `commit` writes synchronously, so callers read the new value on their next call; string
	 * writes to a watched key notify the listener.
	 */
	private void setPreference(String key, boolean value){
		prefs.edit().putBoolean(key, value).commit();
	}
	
	private void setPreference(String key, String value){
		prefs.edit().putString(key, value).commit();
	}
	
	/**
	 * Must run before the startup worker's handler fires, because codes 1 to 3 use `defaultHeap`
	 * and `currentHeap`.
	 */
	private void setupLayout(){
		addPreferencesFromResource(R.xml.main);
		Preference aboutHeap = findPreference(getString(R.string.aboutHeap));
		aboutHeap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VMHeapTool.this)
				.setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(getString(R.string.aboutHeapTitle))
		        .setMessage(getString(R.string.aboutHeapText))
		        .setCancelable(true)
		        .setPositiveButton(getString(R.string.dialogButtonContinue), new DialogInterface.OnClickListener() {
		   		 public void onClick(DialogInterface dialog, int id) {
		   			 dialog.dismiss();
		   		 }
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		
		defaultHeap = findPreference(getString(R.string.defaultHeap));
		defaultHeap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VMHeapTool.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getString(R.string.dialogDefaultHeapTitle))
		        .setMessage(getString(R.string.dialogDefaultHeapMessage))
		        .setCancelable(true)
		        .setPositiveButton(getString(R.string.dialogButtonApply), new DialogInterface.OnClickListener() {
		   		 public void onClick(DialogInterface dialog, int id) {
		   			 dialog.dismiss();
		   			 // Copies the stored default heap into the current-heap preference; that write
		   			 // goes through `onSharedPreferenceChanged`, which applies it.
		   			 VMHeapTool.this.setPreference(getString(R.string.currentHeap), getPreference(preference.getKey(), HEAP_MISSING));
		   		 }
		        }).setNegativeButton(getString(R.string.dialogButtonCancel), new DialogInterface.OnClickListener() {
		        	 public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		        	 }
		        });
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		
		currentHeap = findPreference(getString(R.string.currentHeap));
		
		Preference version = findPreference(getString(R.string.version));
        try {
        	// Puts the installed version name in the summary, or a failure text if the package
        	// lookup throws.
        	PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        	version.setSummary(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(LOG_TAG, e.getMessage());
        	version.setSummary(getString(R.string.versionSummaryFailed));
        }
        
        Preference thread = findPreference(getString(R.string.thread));
		thread.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				// Opens a web page through an `ACTION_VIEW` intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.xda-developers.com/showthread.php?t=803470"));
				VMHeapTool.this.startActivity(intent);
				return true;
			}
		});
	}
}
