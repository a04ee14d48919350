/*
 * Shows a splash screen that copies the map files bundled under the "maps" asset folder into the
 * configured download directory, then sends the user on to BaseActivity. prepareMaps decides
 * whether a copy is needed: a copy is needed when a top-level asset is missing on disk, or when
 * the bundled map version differs from the saved one. If no copy is needed, it shows the app
 * version and, after a delay, either reveals the go-to-map button or opens the map. Otherwise a
 * background thread checks free space and copies the files, while a timer posts progress worked
 * out from the shared volatile bytesCopied, then records the map version. skipToMap picks between
 * waiting for a button press, which may also show an interstitial ad, and moving on by itself. The
 * permission callbacks run prepareMaps again once access is granted.
 */
package org.prirerel.mapyourtown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.geosearch.OfflineMapSettings;
import app.geosearch.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import util.FileUtils;
import util.NetworkUtils;
import resources.ResourceHelper;

import org.prirerel.mapyourtown.maps.BaseActivity;

public class GettingStartedActivity extends Activity {
	private ProgressBar progressBar;
	private TextView versionText;
	/**
	 * Only the copy thread adds to this; updateProgress reads it on the UI thread, and volatile
	 * makes each read see the latest total.
	 */
	public volatile long bytesCopied;
	private Button goMapButton;
	private TextView loadingLabel;
	private Handler handler = new Handler();		
	/**
	 * -1 means unknown. If either this or totalMapSizeMb is still -1, the copy goes ahead without
	 * a space check.
	 */
	private float freeSpaceMb = -1;
	private float totalMapSizeMb = -1;
	/**
	 * Used both for how long the splash is held and for the pause before the button appears once
	 * progress passes 93.
	 */
	private final int delayMillis = 3000;	
	private String mapDir;
	/**
	 * 0 waits for the user to press goMapButton; 1 opens the map screen directly with no button.
	 */
	private int skipToMap = 0;
	private TextView progressText; 
	private OfflineMapSettings mapConfig;
	private InterstitialAd interstitialAd;
	private Timer progressTimer;
	boolean loaded = false;

	/**
	 * Runs every second on the timer thread, so the view updates are posted to the UI thread's
	 * handler.
	 */
	private void updateProgress () {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Copied megabytes as a percentage of the total. For example, 104857600 bytes is
				// 100 MB, and with a total of 200 MB this gives 50.
				int total = (int) ((double) bytesCopied / (1024 * 1024) * 100 / totalMapSizeMb);

				progressBar.setProgress(total);
				progressText.setText(total + " / 100");
				// Every tick above 93 schedules another delayed reveal, so the button appears
				// delayMillis after the first such tick.
				if (total > 93) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							progressText.setVisibility(View.INVISIBLE);
							loadingLabel.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							goMapButton.setVisibility(View.VISIBLE);
						}
					}, delayMillis); 		
				}
			}
		});
	}

	/**
	 * Builds a non-cancelable dialog from several string resources. Settings opens this app's
	 * system details page, and Exit ends the process. Any exception, such as a missing resource,
	 * is swallowed, and then no dialog is shown.
	 */
	private void showPermissionDialog() {
		try {
			String msg =  getResources().getString(ResourceHelper.getStringId("app_name")) + " " +  getResources().getString(ResourceHelper.getStringId("onboarding_detail_permissions_title")) + "  " + getResources().getString(ResourceHelper.getStringId("onboarding_detail_permissions_storage_title")) +". " + 
					getResources().getString(ResourceHelper.getStringId("onboarding_storage_permissions_message"), getResources().getString(ResourceHelper.getStringId("app_name")));
			new AlertDialog.Builder(this)
			.setIcon(ResourceHelper.getDrawableId("smartmaps"))			    
			.setTitle(ResourceHelper.getStringId("onboarding_storage_permissions_title"))	    
			.setMessage(msg)	    
			.setPositiveButton(ResourceHelper.getStringId("action_settings"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);				    
					// The request code 5555 is matched in onActivityResult, which checks the
					// permission again when the user comes back.
					startActivityForResult(intent, 5555);
				}
			})
			.setNegativeButton(ResourceHelper.getStringId("dialog_exit"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					GettingStartedActivity.this.finish();	
					System.exit(0);			
				}
			})			
			.setCancelable(false)
			.show();
		} catch (Exception e) {
		}	
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The dialog keeps coming back until PermissionHelper.hasStoragePermission passes or the
		// user chooses Exit.
		if(requestCode == 5555){
			if (PermissionHelper.hasStoragePermission(this)) {
				prepareMaps();
			} else {
				showPermissionDialog();
			}
		}
	}

	private void prepareMaps() {
		AssetManager assets = getAssets();
		try {
			// These two views are looked up only here, not in onCreate.
			goMapButton = (Button) findViewById(ResourceHelper.getId("btnGoMap"));
			loadingLabel = (TextView) findViewById(ResourceHelper.getId("textLoading"));
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}	
		// The button finishes this activity before starting the map, so the splash is not left on
		// the back stack. An interstitial ad is shown afterwards only if one has finished loading.
		goMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent goMap = new Intent(GettingStartedActivity.this, BaseActivity.class);
				goMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				finish();
				startActivity(goMap);								
				if (interstitialAd != null) {				
					interstitialAd.show(GettingStartedActivity.this);
				}			
			}
		});

		if (mapConfig == null) {
			mapConfig = OfflineMapSettings.getInstance(this);
		}


		// When ads are disabled in the settings, no ad is requested and the map opens without
		// waiting for the button. Being offline, or the disabledADS preference, has the same
		// effect.
		if (mapConfig.adsDisabled) {
			skipToMap = 1;
		} else	{
			try {
				loadInterstitialAd();
			} catch (ResourceHelper.ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		if (!NetworkUtils.isOnline(this)) {
			skipToMap = 1;
		} 
		if (skipToMap == 0 && isAdsDisabled(this)) {
			skipToMap = 1;
		}

		boolean requiresCopy = false;
		try {
			mapDir = String.valueOf(mapConfig.downloadPath);
			// Only top-level entries are checked and "graph" is skipped, so files inside the graph
			// folder never trigger a copy by themselves.
			String[] files = assets.list("maps");
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i];
					File toCopy = new File(mapDir, fileName);
					if (!fileName.equals("graph") && !toCopy.exists()) {
						requiresCopy = true;
						break;
					}
				}
			}
			if (!requiresCopy) {
				String mapVersion = null;
				try {
					mapVersion = getResources().getString(ResourceHelper.getStringId("version_maps"));
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				// A version mismatch counts only when both strings are non-empty. For example,
				// saved "3" and bundled "4" force a copy, but an empty saved version does not.
				requiresCopy = !TextUtils.isEmpty(mapVersion) && !TextUtils.isEmpty(mapConfig.mapVersion) && !mapConfig.mapVersion.equals(mapVersion);
				if (requiresCopy) {
					// Bundled maps have a new version: remove the old map files but keep the cache
					File mapToDelete = new File(mapDir);
					if (mapToDelete.exists()) {
						for (File child : mapToDelete.listFiles()) {
							// Only a directory named cache survives; a plain file with that name
							// is deleted.
							if (!child.isDirectory() || !child.getName().equals("cache")) {
								deleteRecursive(child);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Nothing needs copying, so the progress bar is hidden and only the version label and the
		// delayed navigation remain.
		if (!requiresCopy) {					
			String packageName = getPackageName();
			String versionName = "?"; 
			try {
				progressBar = (ProgressBar) findViewById(ResourceHelper.getId("progressBar1"));
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				versionText = (TextView) findViewById(ResourceHelper.getId("about_ver"));
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(packageName, 0);
					versionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (versionText != null) {					
					try {
						versionText.setText(getResources().getString(ResourceHelper.getStringId("app_version")) + versionName);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (ResourceHelper.ResourceNotFoundException e) {
						e.printStackTrace();
					}
				}
			} catch (ResourceHelper.ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			// After delayMillis the code either reveals the button or, if skipToMap is 1, replaces
			// this screen with the map.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					System.out.println("Going to Profile Data");
					if (skipToMap == 0) {
						loadingLabel.setVisibility(View.INVISIBLE);
						goMapButton.setVisibility(View.VISIBLE);
					} else
					{
						Intent goMap = new Intent(GettingStartedActivity.this, BaseActivity.class);
						goMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
						finish();
						startActivity(goMap);
					}
				}				
			}, delayMillis); 
		} else {
			// versionText was already found in onCreate, so it can be filled in here even though
			// this branch does not look it up again.
			String packageName = getPackageName();			
			String versionName = "?"; 
			PackageInfo info = null;
			try {
				info = getPackageManager().getPackageInfo(packageName, 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (versionText != null) {					
				try {
					versionText.setText(getResources().getString(ResourceHelper.getStringId("app_version")) + versionName);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The thread declares its own mapConfig and mapDir, which hide the activity's fields,
			// and fills them again from OfflineMapSettings.getInstance.
			new Thread() {
				private OfflineMapSettings mapConfig;
				private String mapDir;
				@Override
				public void run() {					
					if (mapConfig == null) {
						mapConfig = OfflineMapSettings.getInstance(GettingStartedActivity.this);
					}				
					mapDir = String.valueOf(mapConfig.downloadPath);
					File mapDirFile = new File(mapDir);
					// A result of -1 means the size is unknown, and freeSpaceMb then stays
					// at -1.
					if (FileUtils.getFreeSpace(mapDirFile) != (-1)) {
						// Bytes are converted to megabytes so they can be compared with
						// totalMapSizeMb.
						freeSpaceMb = FileUtils.getFreeSpace(mapDirFile) / (1024f * 1024f);
					}
					String totalMapSizeText = null;
					try {
						totalMapSizeText = getResources().getString(ResourceHelper.getStringId("app_total_map_size"));
					} catch (ResourceHelper.ResourceNotFoundException e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(totalMapSizeText)) {
						try {
							// The resource holds a byte count; for example, "209715200" becomes
							// 200 MB.
							totalMapSizeMb = Float.parseFloat(totalMapSizeText)
									/ (1024f * 1024f);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					AssetManager assets = getAssets();
					try {
						String[] files = assets.list("maps");
						String[] filesGraph = assets.list("maps" + File.separator + "graph");
						if (files != null) {
							// Copying happens if either size is unknown or the maps fit. For
							// example, 150 MB free against 200 MB needed shows the warning dialog
							// instead.
							if (freeSpaceMb == -1 || totalMapSizeMb == -1 || totalMapSizeMb <= freeSpaceMb) {	
								if ((progressBar != null) && (progressText != null)) {
									// Ticks every 1000 ms starting at once, only if both progress
									// views exist; onDestroy cancels it.
									progressTimer = new Timer();
									progressTimer.schedule(new TimerTask() {
									    @Override
									    public void run() {
									       updateProgress();
									    }
									}, 
									0, 1000);
								}
								File filePath = new File(mapDir);
								if (!filePath.exists()) {
									filePath.mkdir();
								}
								// Built by plain concatenation, so it names a subfolder of mapDir
								// only when mapDir ends with a separator.
								File graphDir = new File(mapDir + "graph");
								if (!graphDir.exists()) {
									graphDir.mkdirs();
								}

								for (int i = 0; i < files.length; i++) {
									String fileName = files[i];
									File toCopy = new File(mapDir, fileName);

									// This checks the destination on disk, not the asset. The
									// "graph" entry is therefore treated as a folder because
									// graphDir was just created, and its asset files are copied
									// into it.
									if (toCopy.isDirectory()) {
										if ((filesGraph != null) && (filesGraph.length != 0)) {
											for (int y = 0; y < filesGraph.length; y++) {
												String fileGraphName = filesGraph[y];
												File toCopyGraph = new File(mapDir + "graph", fileGraphName);
												// Existing files are never overwritten. A copy that
												// fails deletes its file, so the next run tries it
												// again.
												if (!toCopyGraph.exists()) {
													toCopyGraph.createNewFile();
													if (toCopyGraph.canWrite()) {															
														InputStream in = null;
														OutputStream out = null;
														try {
															in = assets.open("maps" + File.separator + "graph" + File.separator + fileGraphName);
															out = new FileOutputStream(toCopyGraph);

															byte[] buf = new byte[1024];
															int len;
															while ((len = in.read(buf)) != -1) {
																// Counted as each 1024-byte chunk is read, which is
																// what drives the percentage in updateProgress.
																bytesCopied += len;
																out.write(buf, 0, len);
															}
														} catch (IOException e) {
															Log.e("tag", "Failed to copy asset file: " + fileName, e);
															toCopyGraph.delete();
														} finally {
															if (in != null) {	
																try {
																	in.close();
																} catch (IOException e) {
																	// NOOP
																}
															}
															if (out != null) {														
																try {
																	out.close();
																} catch (IOException e) {
																	// NOOP
																}
															}
														}												
													}
												}
											}
										}
									} else {
										// Top-level files follow the same rule: a file is copied
										// only if it is absent, and it is deleted again if the
										// copy fails.
										if (!toCopy.exists()) { 
											toCopy.createNewFile();												
											if (toCopy.canWrite()) {
												InputStream in = null;
												OutputStream out = null;
												try {
													in = assets.open("maps" + File.separator + fileName);
													out = new FileOutputStream(toCopy);

													byte[] buf = new byte[1024];
													int len;														
													while ((len = in.read(buf)) != -1) {															
														bytesCopied += len;
														out.write(buf, 0, len);
													}
												} catch (IOException e) {
													Log.e("tag", "Failed to copy asset file: " + fileName, e);
													toCopy.delete();
												} finally {
													if (in != null) {
														try {
															in.close();
														} catch (IOException e) {
															// NOOP
														}
													}
													if (out != null) {
														try {
															out.close();
														} catch (IOException e) {
															// NOOP
														}
													}
												}
											}
										}
									}
								}
							} else {
								// Not enough free space for the maps: warn and close
								handler.post(new Runnable() {
									@Override
									public void run() {
										String message = null;
										String title = null;
										String exitLabel = null;
										try {
											message = getResources().getString(ResourceHelper.getStringId("storage_enough_memory"));
											title = getResources().getString(ResourceHelper.getStringId("warning"));
											exitLabel = getResources().getString(ResourceHelper.getStringId("exit"));
										} catch (ResourceHelper.ResourceNotFoundException e) {
											e.printStackTrace();
										}
										AlertDialog.Builder builder = new AlertDialog.Builder(GettingStartedActivity.this);
										builder.setMessage(message);
										builder.setTitle(title);
										builder.setPositiveButton(exitLabel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Closes only this activity; the process keeps
												// running.
												finish();
											}
										});
										builder.create().show();
									}
								});
							}

							// Recording the bundled version makes the comparison at the next
							// launch match, so the maps are not copied again.
							String mapVersion = null;
							try {
								mapVersion = getResources().getString(ResourceHelper.getStringId("version_maps"));
							} catch (ResourceHelper.ResourceNotFoundException e) {
								e.printStackTrace();
							}
							mapConfig.mapVersion = mapVersion;
							mapConfig.saveSettings(GettingStartedActivity.this);

							// When skipToMap is 1, the map opens from this thread once the copy
							// loop ends. Otherwise the user waits for updateProgress to reveal the
							// button.
							if (skipToMap == 1) {
								Intent goMap = new Intent(GettingStartedActivity.this, BaseActivity.class);
								goMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
										Intent.FLAG_ACTIVITY_SINGLE_TOP);
								finish();
								startActivity(goMap);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Inflates the splash layout, finds the version, progress and logo views, and then hands over
	 * to prepareMaps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(ResourceHelper.getLayoutId("splash_activity"));
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			versionText = (TextView) findViewById(ResourceHelper.getId("about_ver"));
			progressBar = (ProgressBar) findViewById(ResourceHelper.getId("progressBar1"));
			progressText = (TextView) findViewById(ResourceHelper.getId("textView1"));
			ImageView logo = (ImageView) findViewById(ResourceHelper.getId("about_logo_icon"));
			logo.setBackgroundResource(ResourceHelper.getDrawableId("mapof_about"));
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}
		prepareMaps();
	}

	/**
	 * Stops the progress timer, so it no longer posts updates for views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * An empty results array, as happens when the request is interrupted, is ignored. All
	 * permissions granted reruns prepareMaps; anything less shows the settings dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		if (results.length == 0) {
			return;
		}

		if (PermissionHelper.parseResults(permissions, results).allGranted()) {
			prepareMaps();
		} else {
			showPermissionDialog();
		}
	}

	/**
	 * Deletes children first, because a directory must be empty before File.delete can remove it.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Loads the ad in the background using the ad unit id resource. Once loaded, it is stored for
	 * the button's click handler, and it is cleared after being dismissed or failing to show, so
	 * each loaded ad is shown at most once.
	 */
	void loadInterstitialAd() throws ResourceHelper.ResourceNotFoundException {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this,getResources().getString(ResourceHelper.getStringId("ad_unit_id")), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								interstitialAd = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								interstitialAd = null;
							}

							@Override
							public void onAdShowedFullScreenContent() {
								Log.d("TAG", "The ad was shown.");
							}
						});
					}

					// A failed load leaves interstitialAd null, so the button only opens the map.
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {

					}
				});

	}

	/**
	 * The private preferences file shared by the static helpers below.
	 */
	public static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences("MYTOWNOFFLINEMAP", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to false, so ads stay on unless the flag has been stored.
	 */
	public static boolean isAdsDisabled(Context ctx) {
		return getPrefs(ctx).getBoolean("disabledADS", false);
	}
}
