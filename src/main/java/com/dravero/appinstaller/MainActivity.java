/*
 * Single screen of the installer: it takes an APK or archive URI from a VIEW intent or a picker
 * result, shows the package details and runs the install with or without Shizuku. handleViewIntent
 * and onActivityResult pass URIs to startLoading, which disables the controls and starts one
 * InstallTask thread; startInstall branches into single APK, split APK or archive installs.
 * Background code reports through the SessionCallbacks methods, which post progress-dialog updates
 * to the handler and return app.cancelRequested so the caller learns of a Cancel. The dialog
 * helpers compare the current thread with app.workerThread and repost to the handler when they
 * differ. Shared state such as pendingName, contentUri, shownFileType and the cancel flag lives on
 * the TcApplication instance held in app.
 */
package com.dravero.appinstaller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.install.ActionBarHomeHelper;
import app.install.ActionBarIconHelper;
import app.install.ContentHelper;
import app.install.ApkInstaller;
import app.install.DialogDismisser;
import app.install.DocumentDeleter;
import app.install.ExitClickListener;
import app.install.InstallTask;
import app.install.OpenInstallListener;
import app.install.PermissionHelper;
import app.install.SessionCallbacks;
import app.install.ShizukuHelper;
import app.install.ShizukuPermissionListener;
import app.install.StorageAccessChecker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity implements SessionCallbacks {
    /**
     * Static so getActivity can reach the current instance without an activity reference. Being
     * weak, it does not keep a destroyed activity alive.
     */
    public static WeakReference<Activity> activityRef= null;
	/**
	 * Set in onCreate from TcApplication.instance; most methods read it, so nothing that uses it
	 * may run before onCreate.
	 */
	public TcApplication app= null;
	/**
	 * At most one progress dialog exists at a time. showProgressDialog returns while this is
	 * non-null, and dismissProgressDialog sets it back to null.
	 */
	public Dialog progressDialog= null;
	/**
	 * Limits showErrorDialog to one error dialog. It is cleared by the dialog's dismiss listener
	 * or by any failure to build or show it.
	 */
	public boolean dialogShowing= false;
	/**
	 * The thread started by startLoading. While it is non-null, further startLoading calls are
	 * ignored.
	 */
	public Thread workerThread= null;
	/**
	 * Both version codes are reset to 0 by showApkInfo and showArchiveInfo and then filled.
	 * startInstall compares them to decide whether to warn about installing an older version;
	 * installedVersionCode stays 0 when the package is not installed.
	 */
	public int fileVersionCode= 0;
	public int installedVersionCode= 0;
	public ApkInstaller apkInstaller;
	/**
	 * 0 means not read yet; onCreate fills it from the display metrics and uses it to scale the
	 * action bar elevation.
	 */
	public float density= 0;
	public final ShizukuPermissionListener shizukuCallback = new ShizukuPermissionListener(this);
	/**
	 * Hold the install request while Shizuku permission is still being asked for. pendingParts may
	 * be null for a single APK.
	 */
	public Uri pendingUri = null;
	public ArrayList<Uri> pendingParts = null;

	/**
	 * Uptime in milliseconds of the first Cancel click; the Cancel handler uses it to allow a
	 * forced close after 5 seconds.
	 */
	public long lastCancelTime= 0;
	/**
	 * Created during field initialisation on the thread that constructs the activity, so posted
	 * runnables run on that thread's looper.
	 */
	public final Handler handler= new Handler();
	// guards configChangePending
	public final Object configLock= new Object();
	/**
	 * True while a delayed configuration check is queued, so a burst of configuration changes
	 * results in only one check.
	 */
	public boolean configChangePending= false;

	/**
	 * Returns null before the first onCreate or after the activity has been garbage collected.
	 */
	public static Activity getActivity() {
        if (activityRef != null) {
        	return activityRef.get();
        }

        return null;
    }
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the UI thread. The show and dismiss dialog methods compare the current thread
        // with this one to decide whether to repost.
        app = TcApplication.instance;
        app.workerThread= Thread.currentThread();
        app.uiThemeMode= -1;
        // The night-mode bits map to 0 (black theme) for night and to 1 (light theme) for day. An
        // undefined mode leaves -1, and then no theme is set.
        int colorMode= (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        switch (colorMode) {
	        case Configuration.UI_MODE_NIGHT_YES:
	        	app.uiThemeMode= 0;
	        	break;
	        case Configuration.UI_MODE_NIGHT_NO:
	        	app.uiThemeMode= 1;
	        	break;
        }
        // The theme is set before setContentView so the layout inflates with it. On failure the
        // default theme stays.
        try {
        	if (app.uiThemeMode== 0) {
	            setTheme(R.style.MainThemeBlack);
	        }
	        else if (app.uiThemeMode== 1) {
	            setTheme(R.style.MainThemeLight);
	        }
        }
        catch (Throwable e) {
		}
        activityRef = new WeakReference<Activity>(this);

		// requestFeature must come before setContentView, which is why the action bar is set up
		// first. Any failure here only leaves the bar undecorated.
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
				ActionBar bar = getActionBar();
				if (bar != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// API level 14
						ActionBarHomeHelper.enableHomeButton(bar);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						ContentHelper.enableHomeAsUp(bar);
						ActionBarIconHelper.setHomeIcon(bar);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// API level 18
							bar.setHomeActionContentDescription(app.getResourceString(R.string.int_home));
						}
						// The density is read once. For example, a density of 2.0 gives an
						// elevation of 8 px, which is 4 dp.
						if (density== 0) {
							DisplayMetrics metrics = new DisplayMetrics();
							WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
							Display d = wm.getDefaultDisplay();
							if (d != null) {
								d.getMetrics(metrics);
								density = metrics.density;
							}
						}
						bar.setElevation(4 * density);
					}
				}
			}
			catch (Throwable e) {
			}
		}

        setContentView(R.layout.activity_main);

        View mainView= findViewById(R.id.mainLayout);
        if (mainView != null) {
        	// On releases before HONEYCOMB_MR1 the background is painted black or white by hand to
        	// match the chosen mode; mode -1 leaves it unchanged.
        	if (Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB_MR1) {
	        	if (app.uiThemeMode== 0) {
	        		mainView.setBackgroundColor(android.graphics.Color.argb(255, 0, 0, 0));
	        	}
	        	else if (app.uiThemeMode== 1) {
	        		mainView.setBackgroundColor(android.graphics.Color.argb(255, 255, 255, 255));
	        	}
        	}
        }
      
        Button btn = findViewById(R.id.button_exit);
        btn.setOnClickListener(new ExitClickListener(this));

        // The open and install buttons share one OpenInstallListener instance.
        btn = findViewById(R.id.button_open);
        OpenInstallListener openClickListener = new OpenInstallListener(this);
        btn.setOnClickListener(openClickListener);

        btn = findViewById(R.id.button_install);
        btn.setOnClickListener(openClickListener);

        CheckBox chk = findViewById(R.id.checkbox_install_shizuku);

        // The Shizuku checkbox shows only on API 30 and later and only when ShizukuHelper reports
        // Shizuku available; otherwise it is removed from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ShizukuHelper.checkShizukuAvailable(this)) {
                chk.setText("Shizuku");
            } else {
                chk.setVisibility(View.GONE);
            }
        } else {
            chk.setVisibility(View.GONE);
        }

        // A launch by a VIEW intent starts loading the file at once.
        Intent received = getIntent();
        if (received != null) {
        	if (Intent.ACTION_VIEW.equals(received.getAction())) {
        		handleViewIntent(received);
        	}
        }
    }

    /**
     * Every failure in this method, including an intent without data, is swallowed and nothing is
     * loaded.
     */
    public final void handleViewIntent(Intent received) {
		try {
			Uri packageURI = received.getData();
			// Handles content: and file: URIs only.
			if (packageURI != null && packageURI.toString().startsWith("content:") || packageURI.toString().startsWith("file:")) {
				ArrayList<Uri> otherParts= null;
				// An optional ShizukuProvider extra replaces the static provider prefix on
				// TcApplication.
				String shizukuProv = received.getStringExtra("ShizukuProvider");
				if (shizukuProv != null) {
					TcApplication.providerPrefix= shizukuProv;
				}
				// The intent is marked with installerLoop after processing. If the same Intent
				// object is handled again, for example through getIntent() after recreate(), it is
				// not loaded a second time.
				if (!received.getBooleanExtra("installerLoop", false)) {
					ArrayList<Uri> otherPartsList = null;
					otherPartsList = received.getParcelableArrayListExtra("otherParts");
					// The auto and shizuku extras go straight to startLoading; the shizuku flag
					// also sets the checkbox so the UI matches.
					boolean autoInstall = received.getBooleanExtra("auto", false);
					boolean shizukuInstall = received.getBooleanExtra("shizuku", false);
					CheckBox chk = findViewById(R.id.checkbox_install_shizuku);
					if (chk != null) {
						chk.setChecked(shizukuInstall);
					}
					otherParts = otherPartsList;
					received.putExtra("installerLoop", true);
					app.contentUri= packageURI;
					app.cancelRequested= false;
					// Only the parent part of the URI is stored; see saveLastUrl.
					saveLastUrl(packageURI);
					startLoading(app.contentUri, otherParts, autoInstall, shizukuInstall);
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * This callback reports the first progress bar's percentage, 0 to 100. The return value tells
	 * the worker whether cancel has been requested, because app.cancelRequested is set by the Cancel
	 * button.
	 */
	@Override
	public final boolean setFileProgress(final int percent) {
		// Posted because this is called from the loading thread, and views may only be touched on
		// the handler's thread. The return value is the flag at call time, not after the post
		// runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Dialog dlg= progressDialog;
				if (dlg != null) {
					ProgressBar progress = dlg.findViewById(R.id.ProgressBar01);
					if (progress != null) {
			        	progress.setProgress(percent);
			        }
					TextView txt= progressDialog.findViewById(R.id.PercentText01);
			        if (txt != null) {
			        	txt.setText(String.valueOf(percent) + "%");
			        }
				}
			}
		});
		return app.cancelRequested;
	}

	@Override
	public final void cancel() {
		// nothing to do
	}

	/**
	 * A null from or to leaves that line of the dialog unchanged. startInstall passes null for to,
	 * keeping the target text.
	 */
	@Override
	public final boolean showFromTo(final String from, final String to) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Dialog dlg = progressDialog;
					if (dlg != null) {
						if (from != null) {
							TextView txt = dlg.findViewById(R.id.fromtext);
							if (txt != null) {
								txt.setText(from);
							}
						}
						if (to != null) {
							TextView txt = progressDialog.findViewById(R.id.totext);
							if (txt != null) {
								txt.setText(to);
							}
						}
					}
				}
				catch (Throwable e) {
				}
			}
		});
		return app.cancelRequested;
	}

	@Override
	public final boolean setTotalProgress(final int percent) {
		// Updates the second bar. The percent text is only written when ProgressBar02 exists in
		// the layout in use.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Dialog dlg= progressDialog;
				if (dlg != null) {
					ProgressBar progress = dlg.findViewById(R.id.ProgressBar02);
					if (progress != null) {
						progress.setProgress(percent);
						TextView txt= progressDialog.findViewById(R.id.PercentText02);
						if (txt != null) {
							txt.setText( String.valueOf(percent) + "%" );
						}
					}
				}
			}
		});
		return app.cancelRequested;
	}

	/**
	 * Polled by code that does not report progress, to learn of a Cancel click.
	 */
	@Override
	public final boolean isCancelled() {
		return app.cancelRequested;
	}

	public final void showProgressDialog(final String caption, final int mode, final int fromToLines) {
		// A second call while a dialog is open is ignored, including its caption and mode.
		if (progressDialog != null) 
			return;
		try {
			// Off the dialog thread, the call reposts itself to the handler, records the handler's
			// thread as app.workerThread and then retries there.
			if (Thread.currentThread() != app.workerThread) {
				handler.post(
						new Runnable() {
				             @Override
				             public void run() {
				            	 app.workerThread= Thread.currentThread();
				            	 showProgressDialog(caption, mode, fromToLines);
				             }
				        }
				    );
				return;
			}
			progressDialog = new Dialog(MainActivity.this, app.getThemeStyle());
		    progressDialog.setTitle(caption);
		    progressDialog.setCanceledOnTouchOutside(false);
		    // Mode 2 uses progressdialog2 and mode 1 uses progressdialog1. Every other value,
		    // including 10, uses progressdialog0.
		    if (mode == 2) {
		    	progressDialog.setContentView(R.layout.progressdialog2);
			}
			else if (mode == 1) {
				progressDialog.setContentView(R.layout.progressdialog1);
			}
			else {
		    	progressDialog.setContentView(R.layout.progressdialog0);
			}

			// mode 10: ten lines for the target text, optional text size in sp
			if (mode == 10) {
				TextView txt = progressDialog.findViewById(R.id.totext);
				if (txt != null) {
					txt.setMaxLines(10);
					txt.setLines(10);
					// fromToLines is used as a text size only in mode 10. For example, 12 gives 12
					// sp.
					if (fromToLines > 0)
						txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fromToLines);
				}
			}
			else {
				// In every other mode both texts are pinned to two lines.
				adjustDialogLines();
			}
		}
		catch (OutOfMemoryError e) { 
			try {
		    	AppUtils.showMessage(this, "Out of memory!");
			}
			catch (Throwable e2) {}
	    	progressDialog= null;
	    	return;
		}
	    catch (Throwable e) {
	    	progressDialog= null;
	    	return;
	    }

		// The first click records its time and sets the cancel flag. Later clicks within 5 seconds
		// only set the flag again, because lastCancelTime is not updated. A click more than 5
		// seconds after the first, while the dialog is still open, posts DialogDismisser. Example:
		// clicks at 10000, 12000 and 16000 ms only set the flag, then a click at 15001 ms or later
		// closes the dialog.
		Button cancelButton= progressDialog.findViewById(R.id.Cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long time= SystemClock.uptimeMillis();
					if (app.cancelRequested && progressDialog != null) {
						// cancel already requested: close the dialog if it is still open after 5 seconds
						if (Math.abs((time - lastCancelTime)) > 5 * 1000) {
							handler.post(new DialogDismisser(MainActivity.this));
							return;
						}
					} else {
						// store click time
						lastCancelTime = time;
					}
					app.cancelRequested= true;
				}
			});
		}
        // If show fails, the field is cleared so the dialog counts as not open.
        try {
        	progressDialog.show();
        }
        catch (Throwable e) {
        	progressDialog= null;
        }
	}

	/**
	 * A target view that reports 10 lines is left alone. Otherwise both views are fixed to exactly
	 * two lines by setting the minimum, the maximum and the line count.
	 */
	public final void adjustDialogLines() {
		try {
			if (progressDialog != null) {
				TextView fromTextView = progressDialog.findViewById(R.id.fromtext);
				TextView toTextView = progressDialog.findViewById(R.id.totext);
				if (fromTextView != null && toTextView != null) {
					int maxLines = 2;
					if (toTextView.getLineCount() != 10) {
						fromTextView.setMinLines(maxLines);
						fromTextView.setMaxLines(maxLines);
						fromTextView.setLines(maxLines);
						toTextView.setMinLines(maxLines);
						toTextView.setMaxLines(maxLines);
						toTextView.setLines(maxLines);
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}

	@Override
    public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean schedule;
		// Under configLock only the first change of a burst schedules a check; later changes are
		// dropped until the runnable clears the flag. A null app means onCreate has not run yet.
		synchronized (configLock) {
			schedule= !configChangePending && app != null;
			if (schedule) {
				configChangePending= true;
			}
		}
		if (schedule) {
			Handler handler= app.handler;
			// The check runs 100 ms later on app.handler.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (configLock) {
							// The flag is cleared first, so a change that arrives while this check
							// runs schedules a fresh one.
							configChangePending= false;
						}
						// Night-mode changes are only acted on from API 28 (P).
						if (TcApplication.sdkLevel >= Build.VERSION_CODES.P) {
							int newTheme= -1;
							int colorMode= (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
							switch (colorMode) {
						        case Configuration.UI_MODE_NIGHT_YES:
						        	newTheme= 0;
							        break;
						        case Configuration.UI_MODE_NIGHT_NO:
						        	newTheme= 1;
							        break;
							}
							// Nothing happens unless the mode is known and differs from the
							// current one.
							if (newTheme != -1 && newTheme != app.uiThemeMode) {
								app.uiThemeMode= newTheme;
								if (newTheme == -1) {
									int systemTheme= -1;
									int systemMode= (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
									if (systemMode == Configuration.UI_MODE_NIGHT_YES) {
										systemTheme= 0;
									} else if (systemMode == Configuration.UI_MODE_NIGHT_NO) {
										systemTheme= 1;
									}
									app.uiThemeMode = systemTheme;
								}
								// The theme is set and the activity is recreated on API 11 and
								// later; the new onCreate reads the night mode again.
								try {
									if (app.uiThemeMode == 0) {
										setTheme(R.style.MainThemeBlack);
									} else if (app.uiThemeMode == 1) {
										setTheme(R.style.MainThemeLight);
									}
								}
								catch (Throwable e) {
								}
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									recreate();
								}
								View mainView = findViewById(R.id.mainLayout);
								if (mainView != null) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
										if (app.uiThemeMode == 0) {
											mainView.setBackgroundColor(android.graphics.Color.argb(255, 0, 0, 0));
										} else if (app.uiThemeMode == 1) {
											mainView.setBackgroundColor(android.graphics.Color.argb(255, 255, 255, 255));
										}
									}
								}
							}
						}
					}
					catch (Throwable e) {
					}
				}
			},100);
		}
    }

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // Install status results come back as intents whose action is "Package_Installed" plus
        // ApkInstaller.installId. They go to InstallState on API 21 and later and are never
        // handled as VIEW intents.
        if (intent != null && intent.getAction() != null &&
        		intent.getAction().equals("Package_Installed" + ApkInstaller.installId)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				InstallState.onInstallStatus(intent, this);
        	return;
        }
		// Other VIEW intents arriving while the activity runs use the same path as at launch.
		if (intent != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				handleViewIntent(intent);
		    }
		}
	}

    public final void dismissProgressDialog() {
		// Same repost rule as showProgressDialog.
		if (Thread.currentThread() != app.workerThread) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.workerThread= Thread.currentThread();
					dismissProgressDialog();
				}
			});
			return;
		}
		Dialog dlg= progressDialog;
		if (dlg != null) {
			try {
				dlg.dismiss();
			}
			catch (Throwable e) {
			}
		}
		// Cleared even when dismiss fails, so showProgressDialog can create a new dialog.
		progressDialog= null;
	}

	public final void showErrorDialog(final String path) {
		// Unlike the progress methods, the posted runnable only retries when the handler's thread
		// already equals app.workerThread; otherwise the error is dropped.
		if (Thread.currentThread() != app.workerThread) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							if (Thread.currentThread() == app.workerThread) {
								showErrorDialog(path);
							}
						}
					}
			);
			return;
		}
        // A second error while one is shown is ignored.
        if (dialogShowing)
        	return;
        dialogShowing= true;
        Dialog dialog;
        try {
            dialog = new Dialog(MainActivity.this, app.getThemeStyle());
            dialog.setContentView(R.layout.messagebox1);
		}
		catch (OutOfMemoryError e) { 
			dialogShowing= false;
	    	try { 
	    		AppUtils.showMessage(this, app.getResourceString(R.string.cannot_open_filefolder) + "\n" + path);
	    	}
	    	catch (Throwable e2) {}
            return;
		}
	    catch (Throwable e) {
			dialogShowing= false;
	    	try {
	    		AppUtils.showMessage(this, app.getResourceString(R.string.cannot_open_filefolder) + "\n" + path);
	    	}
	    	catch (Throwable e2) {}
	    	return;
	    }
		dialog.setTitle(app.getResourceString(R.string.title_error));
		TextView txt = dialog.findViewById(R.id.TextView01);
		if (txt != null) txt.setText(app.getResourceString(R.string.cannot_open_filefolder) + "\n" + path);
		Button okButton= dialog.findViewById(R.id.Button01);
		if (okButton != null) {
			okButton.setText(app.getResourceString(R.string.button_ok));
			okButton.setOnClickListener(new DismissClickListener(dialog));
			okButton.requestFocus();
		} 
		// The dismiss listener covers every way of closing the dialog, so dialogShowing is reset
		// whether OK or back was used.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  
            @Override
            public void onDismiss(final DialogInterface arg0) {  
                dialogShowing= false;  
            }  
        });
		try {
			dialog.show();
		}
		catch (Throwable e) { 
			dialogShowing= false;
	    	try { 
	    		AppUtils.showMessage(this, app.getResourceString(R.string.cannot_open_filefolder) + "\n" + path);
	    	}
	    	catch (Throwable e2) {}
		}
	}

	public final void saveLastUrl(Uri url) {
		String urlStr= url.toString();
		int slashPos= urlStr.lastIndexOf("%2F");
		if (slashPos > 0) {
			urlStr= urlStr.substring(0, slashPos);
			SharedPreferences prefs = getSharedPreferences("appinstaller", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			String key= "lastUrl";
			ed.putString(key, urlStr);
			// commit writes synchronously before returning.
			ed.commit();
		}
	}

	/**
	 * View updates go through runOnUiThread, so this can run on any thread; the placeholder text
	 * is replaced by the summary at the end.
	 */
	public final void showApkInfo(final String uriString) {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView txt = findViewById(R.id.info);
				if (txt != null) {
					String searchMsg = getString(R.string.title_searching) + ":\r\n";
					searchMsg += AppUtils.formatPath(uriString);
					txt.setText(searchMsg);
				}
			}
		});

		// Reset so that values from a previous file do not reach the version comparison in
		// startInstall.
		fileVersionCode= 0;
		installedVersionCode= 0;
		PackageManager pm= getPackageManager();
		String filename = uriString;
		String path;
		if (uriString.startsWith("file:///"))
			path= AppUtils.urlDecode(uriString.substring(7));
		else
			path= uriString;
		String ver = "";
		String sdk = "";
		boolean isNameOk = true;
		String appName= "";
		String packageName= "";
		ParcelFileDescriptor fd= null;
		// set once the package info has been read or reading it has failed; the descriptor is then closed
		boolean closeFd= false;

		// The single-pass loop lets each failure break out to the descriptor cleanup below.
		do {
			String realPath;
			PackageInfo packageInfo;
			int sdkVersion;
			try {
				if (path.startsWith("content:")) {
					String[] extra = new String[1];
					// For a content URI the display name comes from AppUtils.getFileName; the name
					// is then cut to its last path segment.
					filename = AppUtils.getFileName(this, Uri.parse(path), extra);
				}
				final int index = filename.lastIndexOf('/');
				if (index > 0) {
					filename = filename.substring(index + 1);
				}
				// An empty path returns at once, leaving only the searching text on screen.
				if (path.length()== 0) 
					return;
				sdkVersion= Build.VERSION.SDK_INT;
				// From API 12 a content URI is opened read-only and addressed as
				// /proc/self/fd/<n>. This is needed because getPackageArchiveInfo accepts only a
				// file path.
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1 && path.startsWith("content:")) {
					fd = getContentResolver().openFileDescriptor(Uri.parse(path), "r");
					realPath = "/proc/self/fd/" + fd.getFd();
					File file = new File(realPath);
					if (file.exists()) {
						file.length();
					}
				}
				else {
					realPath= path;
				}
				// If parsing fails, the manifest is extracted with
				// ApkInstaller.extractManifest(path, false) and then (path, true), each tried only
				// when the previous attempt gave null.
				packageInfo = pm.getPackageArchiveInfo(realPath, 0);
				if (packageInfo == null) {
					realPath= ApkInstaller.extractManifest(path, false);
					if (realPath != null) {
						packageInfo = pm.getPackageArchiveInfo(realPath, 0);
						if (packageInfo == null) {
							realPath = ApkInstaller.extractManifest(path, true);
							if (realPath != null) {
								packageInfo = pm.getPackageArchiveInfo(realPath, 0);
							}
						}
					}
				}
				// Every exit from this loop sets closeFd, so an opened descriptor is always
				// closed; the early return happens before any descriptor is opened.
				if (packageInfo == null) {
					closeFd= true;
					break;
				}
				ver = packageInfo.versionName;
			}
			catch (Throwable e) {
				closeFd= true;
				break;
			}
			String targetSdk;
			try {
				fileVersionCode = packageInfo.versionCode;
				// From API 24 the SDK levels come from applicationInfo. Older releases parse them
				// with AppUtils.readSdkVersions, which returns the minimum level and writes the
				// target level into readSdks[0].
				if (sdkVersion >= Build.VERSION_CODES.N) {
					int minApi= packageInfo.applicationInfo.minSdkVersion;
					int targetApi= packageInfo.applicationInfo.targetSdkVersion;
					sdk = "" + minApi;
					targetSdk = "" + targetApi;
				}
				else {
					String readSdks[] = {""};
					sdk= AppUtils.readSdkVersions(realPath, readSdks);
					targetSdk= readSdks[0];
				}
				// A minimum level that cannot be parsed is formatted as 0.
				if (sdk != null && sdk.length() > 0) {
					int min_sdk= 0;
					try {
						min_sdk= Integer.parseInt(sdk);
					}
					catch (Throwable e) {}
					sdk= AppUtils.formatSdkVersion(min_sdk);
				}
				else
					sdk= "";
				if (sdk.length() > 0 && targetSdk != null && targetSdk.length() > 0) {
					int readTarget= 0;
					try {
						readTarget= Integer.parseInt(targetSdk);
					}
					catch (Throwable e) {}
					String strTarget= AppUtils.formatSdkVersion(readTarget);
					// The target is formatted with the same helper, its ">=" is replaced by
					// "-target=", and it is appended to the minimum text.
					strTarget = strTarget.replace(">=", "-target=");
					if (strTarget.length() > 0)
						sdk = sdk + strTarget;
				}
				if (ver == null) ver = "";
				appName = packageInfo.packageName;
				if (appName == null) appName = "";
			}
			catch (Throwable e) {
				closeFd= true;
				break;
			}
			try {
				// The source paths are pointed at the parsed file (the descriptor's path for a
				// content URI) so that getApplicationLabel can load the label from its resources.
				packageInfo.applicationInfo.sourceDir = realPath;
				packageInfo.applicationInfo.publicSourceDir = realPath;
				packageName= pm.getApplicationLabel(packageInfo.applicationInfo).toString();
			}
			catch (Throwable e) {
				closeFd= true;
				break;
			}
			closeFd= true;
		} while (false);
		if (closeFd && fd != null) {
			try {
				fd.close();
			}
			catch (Throwable e) {}
		}

		// The names are rotated here. appName ends up as the label only when it differs from the
		// package name (else empty), packageName becomes the quoted package name, and
		// installedName becomes the installed version (empty when not installed). Example: package
		// com.x.y with label Y and installed version 1.2 gives "Y", "\"com.x.y\"" and "1.2".
		String installedName= "";
		if (appName.length() > 0) {
			String installedVersion= "";
			try {
				// getPackageInfo throws when the package is not installed; the catch leaves
				// installedVersion empty.
				PackageInfo packageInfo = pm.getPackageInfo(appName, 0);
				if (packageInfo != null) {
					installedVersion = packageInfo.versionName;
					if (installedVersion == null)
						installedVersion= "unknown";
					installedVersionCode= packageInfo.versionCode;
				}
			} catch (Throwable e) {
			}
			if (!appName.equals(packageName))
				installedName= packageName;
			packageName= "\"" + appName + "\"";
			appName= installedName;
			installedName= installedVersion;
		}
		else
			isNameOk= false;

		String msg = "";
		do {
			// An installed package gets the already-installed header with the installed version
			// code.
			if (installedName != null && installedName.length() > 0) {
				msg = app.getResourceString(R.string.packageAlreadyInstalled)
							+ "\n\n" + app.getResourceString(R.string.packageName) + " " + appName + "\n" + packageName
							+ "\n" + app.getResourceString(R.string.installedVersion) + " " + installedName + " (" + installedVersionCode + ")\n";
			}
			else {
				// A result of 2 from checkSplitRequirement ends the message at "Split or bad apk!"
				// without the version line.
				int requirement= ApkInstaller.checkSplitRequirement(path);
				if (requirement == 2) {
					msg= "Split or bad apk!";
					break;
				}

				// A content URI whose version code stayed 0 is reported as an access error.
				if (path.startsWith("content:") && fileVersionCode == 0) {
					isNameOk = false;
				}

				if (!isNameOk) {
					msg= app.getResourceString(R.string.error_accessing);
					break;
				}
				msg= app.getResourceString(R.string.packageNotYetInstalled)  + "\n\n" + app.getResourceString(R.string.packageName) + " " + appName + "\n" + packageName + "\n";
			}
			msg += app.getResourceString(R.string.fileVersion) + " " + ver + " (" + fileVersionCode + ")\n" + sdk + "\n";
		} while (false);

		// The file name always heads the text, even for error messages.
		msg = filename + "\n\n" + msg;
		final String message= msg;
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView txt= findViewById(R.id.info);
				if (txt != null) {
					txt.setText(message);
				}
			}
		});
	}

	/**
	 * Returns 0 for an empty URI, 1 when AppUtils.readArchiveInfo reports a plain APK (handled by
	 * showApkInfo), and 2 otherwise, including parse failures. obbExists[0] is filled by
	 * readArchiveInfo and adds "(+obb)" to the name when non-zero.
	 */
	public final int showArchiveInfo(final String uriString, int[] obbExists) {
		MainActivity.this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				TextView txt= findViewById(R.id.info);
				if (txt != null) {
					String searchMsg= getString(R.string.title_searching) + ":\r\n";
					searchMsg += AppUtils.formatPath(uriString);
					txt.setText(searchMsg);
				}
		    }
		});

		String packageName= "";
		String filename =  uriString;

		String version = "";
		String appName= "";
		int min_sdk= 0;
		int target_sdk= 0;

		fileVersionCode= 0;
		installedVersionCode= 0;
		PackageManager pm= getPackageManager();

		do {
			String archiveInfo;
			try {
				// A content URI is decoded as a whole before the cut, so encoded slashes also
				// count as separators. For example, ".../primary%3AD%2Fg.zip" yields "g.zip".
				if (uriString.startsWith("content:")) 
					filename= AppUtils.urlDecode(uriString);
				final int index = filename.lastIndexOf('/');
				if (index > 0) {
					filename = filename.substring(index + 1);
				}
				if (uriString.length()== 0) 
					return 0;
				// The result is either "apk", JSON text parsed below, or null; null leaves every
				// field empty.
				archiveInfo= AppUtils.readArchiveInfo(uriString, obbExists);
			}
			catch (Throwable e) {
				break;
			}
			try {
				if (archiveInfo != null && archiveInfo.equals("apk")) {
					// show apk info
					showApkInfo(uriString);
					return 1;
				}
				JSONObject infoStr= null;
				if (archiveInfo != null) {
					infoStr = new JSONObject(archiveInfo);
				}
				if (infoStr == null)
					break;
				// Each field tries several key spellings in turn. optString returns "" for a
				// missing key.
				if (infoStr.has("release_version"))
					version= infoStr.optString("release_version");
				else if (infoStr.has("versionName"))
					version= infoStr.optString("versionName");
				else
					version= infoStr.optString("version_name");
				// If none of the three code keys is present, parseInt("") throws, and the outer
				// catch leaves the package name, app name and SDK levels at their defaults.
				if (infoStr.has("versioncode"))
					fileVersionCode= infoStr.optInt("versioncode");
				else if (infoStr.has("versionCode"))
					fileVersionCode= infoStr.optInt("versionCode");
				else
					fileVersionCode= Integer.parseInt(infoStr.optString("version_code"), 10);
				if (infoStr.has("pname"))
					packageName= infoStr.optString("pname");
				else if (infoStr.has("appPkgName"))
					packageName= infoStr.optString("appPkgName");
				else
					packageName= infoStr.optString("package_name");
				if (infoStr.has("app_name"))
					appName= infoStr.optString("app_name");
				else if (infoStr.has("appName"))
					appName= infoStr.optString("appName");
				else
					appName= infoStr.optString("name");
				// The minimum SDK stays 0 when none of its keys is present.
				if (infoStr.has("min_api"))
					min_sdk= infoStr.optInt("min_api");
				else if (infoStr.has("minSdk"))
					min_sdk= infoStr.optInt("minSdk");
				else if (infoStr.has("min_sdk_version")) {
					try {
						min_sdk= Integer.parseInt(infoStr.optString("min_sdk_version"));
					}
					catch (Throwable e) {
						min_sdk= 0;
					}
				}
				if (infoStr.has("targetSdk"))
					target_sdk= infoStr.optInt("targetSdk");
				else if (infoStr.has("target_sdk_version")) {
					try {
						target_sdk= Integer.parseInt(infoStr.optString("target_sdk_version"));
					}
					catch (Throwable e) {}
				}
			}
			catch (Throwable e) {
				break;
			}
		} while (false);

		String installedVersion= "";
		// Like showApkInfo: the installed version is looked up, an app name equal to the package
		// name is dropped, and the package name is quoted for display.
		if (packageName.length() > 0) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
				if (packageInfo != null) {
					installedVersion = packageInfo.versionName;
					if (installedVersion == null) {
						installedVersion= "unknown";
					}
					installedVersionCode= packageInfo.versionCode;
				}
			}
			catch (Throwable e) {
			}
			if (packageName.equals(appName))
				appName= "";
			packageName= "\"" + packageName + "\"";
		}

		// The minimum level is always formatted; the target text is appended only when a non-zero
		// target was read.
		String sdk = AppUtils.formatSdkVersion(min_sdk);
		if (target_sdk != 0) {
			String strTarget= AppUtils.formatSdkVersion(target_sdk);
			strTarget= strTarget.replace(">=", "-target=");
			sdk += strTarget;
		}
		String obbMark= obbExists[0] != 0 ? "(+obb)" : "";

		String msg;
		if (installedVersion.length() > 0) {
			msg = app.getResourceString(R.string.packageAlreadyInstalled)
					+ "\n\n" + app.getResourceString(R.string.packageName) + " " + appName + obbMark + "\n" + packageName
					+ "\n" + app.getResourceString(R.string.installedVersion) + " " + installedVersion + " (" + installedVersionCode + ")\n";
			msg += app.getResourceString(R.string.fileVersion) + " " + version + " (" + fileVersionCode + ")\n";
			msg += sdk + "\n";
		}
		else if (uriString.startsWith("content:") && fileVersionCode == 0 || packageName.length() == 0) {
			msg = app.getResourceString(R.string.error_accessing);
		}
		else {
			msg = app.getResourceString(R.string.packageNotYetInstalled)  + "\n\n" + app.getResourceString(R.string.packageName) + " " + appName + obbMark + "\n" + packageName + "\n";
			msg += app.getResourceString(R.string.fileVersion) + " " + version + " (" + fileVersionCode + ")\n";
			msg += sdk;
		}

		msg = filename + "\n\n" + msg;
		final String installText = msg;
		MainActivity.this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				TextView txt= findViewById(R.id.info);
				if (txt != null) {
					txt.setText(installText);
				}
		    }
		});
		return 2;
	}

	/**
	 * Disables the controls and starts an InstallTask on a new thread. autoInstall and useShizuku
	 * are passed through unchanged.
	 */
	public final void startLoading(Uri uri, ArrayList<Uri> otherParts, boolean autoInstall, boolean useShizuku) {
		// Only one loading thread at a time; the disabled views are handed to InstallTask together
		// with the flags.
		if (workerThread != null)
			return; 
		app.cancelRequested= false; 
		Button openButton = findViewById(R.id.button_open);
		if (openButton != null) 
			openButton.setEnabled(false);
		Button installButton = findViewById(R.id.button_install);
		if (installButton != null)
			installButton.setEnabled(false);
		CheckBox shizukuCheckBox = findViewById(R.id.checkbox_install_shizuku);
		if (shizukuCheckBox != null)
			shizukuCheckBox.setEnabled(false);
		Runnable task= new InstallTask(this, uri, openButton, installButton, shizukuCheckBox, autoInstall, otherParts, useShizuku);

		workerThread = new Thread(task);
		workerThread.start();
	}


    public final void startInstall(final Uri uri, final ArrayList<Uri> otherParts, final boolean useShizuku, boolean allowOlderInstall) {
        TextView textView= findViewById(R.id.text);
        if (textView != null)
            textView.setText(""); // clear the result text of the last run

        // When Shizuku permission is not granted yet, the request is parked in pendingUri and
        // pendingParts for later use, and nothing else happens now.
        if (useShizuku) {
            if (!ShizukuInstaller.requestShizukuPermission(this, shizukuCallback)) {
                pendingUri = uri;
                pendingParts = otherParts; // may be null
                return;
            }
        }


        // Created once and reused for later installs.
        if (apkInstaller == null) {
            apkInstaller = new ApkInstaller(this);
        }
        // app.pendingName holds the URI text that InstallRunnable and onActivityResult read later.
        app.pendingName= uri.toString();
		app.cancelRequested= false;
        String limitedPath = app.pendingName;
		// file: URIs on API 23 to 28 need storage permission at runtime. Without it, the request
		// is parked in app.pendingUri and app.uriList, and onRequestPermissionsResult resumes from
		// them when the result arrives with request code 1.
		if (limitedPath.startsWith("file:") && AppUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
			if (AppUtils.getSdkVersion() < Build.VERSION_CODES.Q) {
				boolean hasAccess = StorageAccessChecker.hasStorageAccess(MainActivity.this);
				if (!hasAccess) {
					app.pendingUri = uri;
					app.uriList = otherParts;
					String[] list = new String[] {"android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.WRITE_EXTERNAL_STORAGE"};
					PermissionHelper.requestStoragePermissions(MainActivity.this, list);
					return;
				}
            }
        }
        // shownFileType 1 marks a single APK. Any other value is treated as an archive holding
        // several APKs.
        boolean singleFile= app.shownFileType == 1;
        if (singleFile) {
            // Runs first because it fills fileVersionCode and installedVersionCode, which the next
            // check reads.
            showApkInfo(limitedPath);
            // The downgrade warning appears only for Shizuku installs where the installed code is
            // higher, for example 120 installed against 110 in the file. Choice 0 calls this
            // method again with allowOlderInstall false, so the warning is not shown twice; any
            // other choice closes the progress dialog.
            if (useShizuku && installedVersionCode > fileVersionCode && allowOlderInstall) {
                AppUtils.showDialog(this, app, app.getResourceString(R.string.title_warning),
                app.getResourceString(R.string.apkInstallOlder),
                    2, new AppUtils.DialogListener() {
                    @Override
                    public void onChoice(int choice) {
                        if (choice == 0) {
                            startInstall(uri, otherParts, useShizuku, false);
                        }
                        else {
                            dismissProgressDialog();
                        }
                    }
                });
                return;
            }
            if (otherParts != null) {
                // The base APK comes first, then each part. For example, two parts give three
                // paths.
                int count = otherParts.size() + 1;
                String[] paths= new String[count];
                paths[0]= AppUtils.toLocalPath(uri.toString());
                for (int i= 0; i < otherParts.size(); i++) {
                    paths[i + 1]= AppUtils.toLocalPath(otherParts.get(i).toString());
                }
                // API 30+: install via Shizuku
                if (useShizuku && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ShizukuHelper.checkShizukuAvailable(this)) {
                    ArrayList<Uri> uriList= new ArrayList<Uri>(count);
                    for (int i= 0; i < count; i++) {
                        String path= paths[i].startsWith("content:") ? paths[i] : "file://" + paths[i];
                        uriList.add(Uri.parse(path));
                    }
                    if (useShizuku) {
                        InstallState.finishWhenDone = true;
                        showProgressDialog(app.getResourceString(R.string.title_copying) + " (Shizuku)...",
                            0, 0);
                        showFromTo(DocumentTreeHelper.decodeDisplayPath(getContentResolver(), app.pendingName), null);
                    }
                    ShizukuInstaller.installApksFromUris(this, uriList);
                } else {
                    // Without Shizuku, or when Shizuku is unavailable, the paths go to
                    // ApkInstaller.installMultiple.
                    ApkInstaller.installMultiple(MainActivity.this, paths);
                }
            } else {
                if (useShizuku) {
                    // count == 1
                    InstallState.finishWhenDone = true;
                    showProgressDialog(app.getResourceString(R.string.title_copying) + " (Shizuku)...",
                            0, 0);
                    showFromTo(DocumentTreeHelper.decodeDisplayPath(getContentResolver(), app.pendingName), null);
                }
                apkInstaller.startInstall(app.pendingName, useShizuku);
            }
        }
        else {
            // An archive holding several APKs. When showArchiveInfo finds OBB data, the dialog
            // uses mode 1 and shows "/data/app" as the target; otherwise it uses mode 0 with an
            // empty target.
            int[] obbExists = new int[1];
            obbExists[0] = 0;
            showArchiveInfo(limitedPath, obbExists);
            if (useShizuku && installedVersionCode > fileVersionCode && allowOlderInstall) {
                AppUtils.showDialog(this, app, app.getResourceString(R.string.title_warning),
                                app.getResourceString(R.string.apkInstallOlder),
                                2, new AppUtils.DialogListener() {
                    @Override
                    public void onChoice(int choice) {
                        if (choice == 0) {
                            startInstall(uri, otherParts, useShizuku, false);
                        }
                        else {
                            dismissProgressDialog();
                        }
                    }
                });
                return;
            }
            showProgressDialog(app.getResourceString(R.string.title_copying) + "...", obbExists[0] > 0 ? 1 : 0, 0);
            InstallState.finishWhenDone = true;
            String expandDir= obbExists[0] > 0 ? "/data/app" : "";
            showFromTo(AppUtils.formatPath(app.pendingName.startsWith("content:") ? AppUtils.urlDecode(app.pendingName) : app.pendingName),
                                expandDir);
            // The install itself runs on a named background thread, which reads app.pendingName
            // set earlier.
            new Thread(new InstallRunnable(this, useShizuku), "InstallMultipleApksFromArchive").start();
        }
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 24 resumes the install of app.pendingName without Shizuku. An existing installer
		// is pointed at this activity instance. pendingName is then cleared, so a repeated result
		// does not install again.
		if (requestCode == 24) {
			if (app.pendingName != null) {
				if (apkInstaller == null) {
					apkInstaller = new ApkInstaller(this);
				}
				else {
					apkInstaller.activity= this;
				}
				apkInstaller.startInstall(app.pendingName, false);
				app.pendingName= null;
			}
		} else if (requestCode == 22) {
			if (data != null) {
				app.contentUri= data.getData();
				saveLastUrl(app.contentUri);
				startLoading(app.contentUri, null, false, false);
			}
		} else if (requestCode == 23 || requestCode == 26) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					saveLastUrl(uri);
					startLoading(uri, null, true, requestCode == 26);
				}
			}
		} else if (requestCode == 20) {
			if (data != null) {
				final Uri uri = data.getData();
				if (uri != null) {
					Thread save = new Thread(new Runnable() {
						@Override
						public void run() {
							String srcDocPath = uri.toString();
							InstallState.startSaveDocument(MainActivity.this, srcDocPath);
						}
					});
					save.start();
					return;
				}
			}
            dismissProgressDialog();
		} else if (requestCode == 25) {
			if (data != null) {
				ContentResolver resolver = getContentResolver();
				if (app.contentUri != null && data.getData() != null) {
					DocumentTreeHelper.takePersistablePermission(resolver, data);
					if (!data.getData().equals(app.contentUri)) {
						AppUtils.showDialog(this, app, app.getResourceString(R.string.title_error),
                                		app.getResourceString(R.string.wrong_folder) +
                                		"\n" + data.getData().toString(),
                                		0, null);
						return;
					}
				}
				app.contentUri = data.getData();
				app.shownFileType = 2;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						InstallState.copyObbViaTree(MainActivity.this);
					}
				});
				t.start();
			} else {
				DocumentTreeHelper.showWriteProtectedWarning(
						app, MainActivity.this, app.contentUri.toString());
			}
		}
		else if (requestCode == 21) {
			if (data != null) {
				final Uri uri= data.getData();
				if (uri != null) {
                    // A returned name containing "(click%20on%20name!)" means the user confirmed
                    // the suggested placeholder name. That document is deleted, and choice 0
                    // restarts the save into InstallState.obbTreeUri.
                    if (uri.toString().contains("(click%20on%20name!)")) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                ContentResolver resolver = getContentResolver();
                                DocumentDeleter.deleteDocument(resolver, uri);
                            }
                        }
                        catch (Throwable e) {}
                        AppUtils.showDialog(this, app, app.getResourceString(R.string.title_error),
                                "You need to click on the file name to overwrite the file!",
                            1, new AppUtils.DialogListener() {
                                @Override
                                public void onChoice(int choice) {
                                    if (choice == 0) {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                InstallState.startSaveDocument(MainActivity.this, InstallState.obbTreeUri);
                                            }
                                        });
                                        t.start();
                                    }
                                    else {
                                    	dismissProgressDialog();
                                    }
                                }
						    });
                    }
                    else {
                        // Any other picked location receives the OBB data unpacked from
                        // InstallState.apkPath.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String apkPath= InstallState.apkPath;
                                Uri pickedPath= uri;
                                InstallState.unpackObb(MainActivity.this, apkPath, pickedPath);
                            }
                        });
                        t.start();
                    }
                    return;
				}
			}
            dismissProgressDialog();
		}
	}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	try {
	        // Only request code 1 is handled, and only below API 29. An empty grantResults array
	        // throws and is swallowed by the outer catch.
	        if (requestCode == 1) {
	            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (TcApplication.sdkLevel < Build.VERSION_CODES.Q) {
						File externalDir = Environment.getExternalStorageDirectory();
						// A writable external storage resumes the install parked by startInstall,
						// without Shizuku and without the older-version prompt, then clears the
						// parked fields. If storage is still not writable, the process exits.
						if (externalDir.canWrite()) {
							if (app.pendingUri != null) {
								// the pending URI is only set for file: paths
								if (StorageAccessChecker.hasStorageAccess(MainActivity.this)) {
									startInstall(app.pendingUri, app.uriList, false, false);
								}
							}
							app.pendingUri = null;
							app.uriList= null;
						} else {
							System.exit(0);
						}
					}
	            }
	        }
	    } catch (Throwable e) { }
    }
}
