/*
 * Drives a camera-companion screen that watches Wi-Fi, hotspot and connectivity broadcasts and
 * runs a staged camera connection shown in one progress dialog. switchCamera opens the dialog and
 * drops any current camera session. For a named reconnect, it then polls until the phone reaches
 * that network. The broadcast receiver, or the polling loop for hotspot clients, moves the dialog
 * on through configuring, connecting, authenticating and linking. Each stage runs its camera call
 * on a worker thread and hands the result back to the UI thread. The dialog's status text and the
 * paused and autoSwitching flags are the shared state that lets the receiver, onResume and the
 * polling loop pick up or start a switch.
 */
package com.zenlavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.util.DebugFlags;
import com.zenlavik.util.NetworkHelper;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.widget.AlertBuilder;
import com.zenlavik.widget.CameraSettingDialog;
import com.zenlavik.widget.DownloadListDialog;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.ToastHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Hosts the side menu, the action bar and the live, preview and file fragments, which it reaches
 * through their static helpers.
 */
public class MainActivity extends FragmentActivity {		
	/**
	 * Set in onCreate to the newest instance and used as the context for dialogs, toasts and the
	 * screen scaler.
	 */
	public static MainActivity activeInstance;
	
	private ScreenScaler uiScaler;
	private FNActionBar actionBar;
	private SideMenuFragment sideMenu;	
	
	/**
	 * The progress dialog of the most recent switch; the receiver and onResume test whether it is
	 * still active to know if a switch is under way.
	 */
	private AlertBuilder switchDialog;
	private NetworkHelper wifiHelper;
	/**
	 * Set by the first back press and cleared 2000 ms later, so only a second press inside that
	 * window finishes the activity.
	 */
	private boolean backPressedOnce = false;
	/**
	 * Starts true, so the first onResume also runs its connection checks; the receiver ignores
	 * Wi-Fi connections while it is true.
	 */
	private boolean paused = true;
	/**
	 * True while a reconnect waits for one named SSID; the receiver then goes on only when the
	 * connected SSID equals the dialog title.
	 */
	private boolean autoSwitching = false;
	/**
	 * Set once connectToNetwork has been issued, so the polling loop stops scanning and waits for
	 * the connection instead.
	 */
	private boolean networkSwitched = false;
	/**
	 * These three views are re-inflated for each new switch dialog, so each stage writes into the
	 * latest dialog.
	 */
	private TextView titleText;
	private TextView statusText;
	private ProgressBar progressBar;

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {  
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Wi-Fi being turned off or switched on or off while a camera session is open ends
			// that session.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				
				if (CameraStatus.isCameraConnected(false, false) && (wifiState != WifiManager.WIFI_STATE_ENABLED)) {
					// The disconnect runs off the UI thread. The UI is updated afterwards: preview
					// in download mode, or the file browser in camera mode, goes back to the live
					// view, and the file browser in any other mode only refreshes its buttons.
					new Thread(new Runnable() {
						@Override
						public void run() {
							CameraApi.disconnect();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (PreviewFragment.isPreviewShowing() && PreviewFragment.isDownloadModeActive()) {
										LiveFragment.getOrCreate(false);
									} else if (FileFragment.isLoaded()) {
										if (FileFragment.isCameraMode()) {
											LiveFragment.getOrCreate(false);
										} else {
											FileFragment.refreshRightButtons();
										}
									}
								}
							});
						}
					}).start();
				}
			} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
				// 14: access point failed, 13: access point enabled
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 14);
				
				if (CameraStatus.isCameraConnected(false, false) && (wifiState != 13)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							CameraApi.disconnect();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (PreviewFragment.isPreviewShowing() && PreviewFragment.isDownloadModeActive()) {
										LiveFragment.getOrCreate(false);
									} else if (FileFragment.isLoaded()) {
										if (FileFragment.isCameraMode()) {
											LiveFragment.getOrCreate(false);
										} else {
											FileFragment.refreshRightButtons();
										}
									}
								}
							});
						}
					}).start();
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A lost connection ends the camera session in the same way as above. A newly
				// connected Wi-Fi network instead continues a pending switch or starts a fresh
				// one.
				NetworkInfo info= intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (CameraStatus.isCameraConnected(false, false) && 
						info.getState() != NetworkInfo.State.CONNECTED) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							CameraApi.disconnect();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (PreviewFragment.isPreviewShowing() && PreviewFragment.isDownloadModeActive()) {
										LiveFragment.getOrCreate(false);
									} else if (FileFragment.isLoaded()) {
										if (FileFragment.isCameraMode()) {
											LiveFragment.getOrCreate(false);
										} else {
											FileFragment.refreshRightButtons();
										}
									}
								}
							});
						}
					}).start();
				} else if (info.getTypeName().equals("WIFI") 
						&& info.getState() == NetworkInfo.State.CONNECTED) {
					if (paused == false) {
						// The "switching" status text marks a dialog that is still waiting for the
						// network; any later stage has replaced that text.
						if (switchDialog != null && switchDialog.isActive() 
								&& statusText != null && statusText.getText().equals(getString(AppResources.string.msg_wifi_switching))) {
							// Example: a reconnect to a network whose SSID is shown in the dialog
							// title goes on only once getConnectedSsid returns that same SSID.
							// Other networks joined in between are ignored.
							if (autoSwitching) {
								String ssid = titleText.getText().toString();
								if (ssid.equals(wifiHelper.getConnectedSsid())) {
									showConfiguringProgress(switchDialog, ssid);
								}
							} else {
								showConfiguringProgress(switchDialog, null);
							}									
						} else if (CameraStatus.isConnectedOrWarn(false) == false) {
							switchCamera(null, false);
						}
					}
				} else if (info.getTypeName().equals("mobile") 
						&& info.getState() == NetworkInfo.State.CONNECTED) {
				}
					
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {	
				// Signal-strength changes only refresh the Wi-Fi icon of the live view.
				LiveFragment.updateWifiIcon();
			}
		}  
	};	
	
	/**
	 * Message 0 is a watchdog. The switching and connecting stages post it 5000 ms ahead, and
	 * every stage removes it first, so it fires only when a stage stalls.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			if (!isFinishing()) {
				switch (msg.what) {
				case 0:
					// offer a cancel button once switching takes too long
					if (switchDialog != null && switchDialog.isActive()) {
						// Replaces the empty button with a cancel button whose callback expands
						// the first side-menu group.
						switchDialog.setPositiveButton(getString(AppResources.string.btn_cancel), new AlertBuilder.ButtonCallback() {
							@Override
							public void onClick(AlertBuilder alert, int which) {
								SideMenuFragment.expandMenuGroup(0);
							}							
						}, true);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * First stage, at 10 percent: blanks the button and arms the 5-second watchdog while the
	 * polling loop waits for the network.
	 */
	private void showSwitchingProgress(final AlertBuilder dialog, final String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {		
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_wifi_switching));
			progressBar.setProgress(10);
			
			dialog.setPositiveButton(null, null, true);
			uiHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}
	
	/**
	 * Returns the hotspot-client map key whose map value, used as a preference key, holds the
	 * given SSID. It returns null when no entry matches or the hotspot is off.
	 */
	private String findCameraKeyBySsid(String ssid) {
		if (wifiHelper.isHotspotEnabled()) {
			String key = null;
			
			HashMap<String, String> keys = wifiHelper.getHotspotClients();
			// key is reset to null on every non-match, so a loop that ends without a break returns
			// null.
			for (Object obj : keys.keySet().toArray()) {
				key = keys.get(obj.toString());
				if (MyApplication.getPreferences().getString(key, "").equals(ssid)) {
					key = obj.toString();
					break;
				} else {
					key = null;
				}
			}
			return key;
		}
		return null;
	}
	
	/**
	 * Second stage, at 20 percent. It clears autoSwitching, because the network is reached and the
	 * receiver must no longer wait for one SSID.
	 */
	private void showConfiguringProgress(final AlertBuilder dialog, final String ssid) {
		autoSwitching = false;
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_camera_configuring));
			progressBar.setProgress(20);
			
			dialog.setPositiveButton(null, null, true);
			
			// The worker thread only posts back to the UI thread. connectToCamera therefore runs
			// in a later UI pass, and only if the dialog is still shown then.
			new Thread(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog.isActive()) {
								connectToCamera(dialog, ssid);
							}
						}
					});
				}
			}).start();														
		}
	}
	
	/**
	 * Third stage, at 40 percent: gathers candidate camera hosts and tries to connect to each in
	 * turn on a worker thread.
	 */
	private void connectToCamera(final AlertBuilder dialog, final String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			statusText.setText(getString(AppResources.string.msg_camera_connecting));
			progressBar.setProgress(40);
			
			dialog.setPositiveButton(null, null, true);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Maps each candidate host to the SSID shown for it.
					final HashMap<String, String> ssidByHost = new HashMap<String, String>();
					
					// Hotspot clients come first. With no SSID given, every client is tried under
					// its stored name. With an SSID, only the client stored under that name is
					// tried. On plain Wi-Fi the single candidate is the gateway.
					if (wifiHelper.hasHotspotClient(null)) {
						if (ssid == null) {
							HashMap<String, String> keys = wifiHelper.getHotspotClients();
							for (String key : keys.keySet()) {
								ssidByHost.put(key, MyApplication.getPreferences().getString(keys.get(key), ""));
							}
						} else {
							String camKey = findCameraKeyBySsid(ssid);
							if (camKey != null) {
								ssidByHost.put(camKey, ssid);
							}
						}
					} else if (wifiHelper.isConnected()) {
						ssidByHost.put(wifiHelper.getGatewayIp(), wifiHelper.getConnectedSsid());
					}

					if (ssidByHost.size() > 0) {						
						boolean connected = false;
						String cameraSsid = "";

						// HashMap order decides which client is tried first. The title shows each
						// host's SSID as it is tried.
						for (final String key : ssidByHost.keySet()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									titleText.setText(ssidByHost.get(key));
								}
							});
							// Holds the last tried SSID, so a failure reports the final
							// candidate's name.
							cameraSsid = ssidByHost.get(key);

							connected = CameraApi.connect(key);
							if (connected) {
								// Remembered so onResume can tell whether the phone has since
								// moved to another network.
								AppState.cameraSsid = ssidByHost.get(key);
								break;
							}
						}
						
						final boolean authSuccess = connected;
						final String authSsid = cameraSsid;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dialog.isActive()) {								
									if (authSuccess) {
										showAuthenticatingProgress(dialog, authSsid);
									} else {										
										showDisconnectedProgress(dialog, authSsid);
									}
								} else if (switchDialog == null || !switchDialog.isActive()) {
									// The dialog closed before the result arrived and no other
									// switch is running, so the camera is marked disconnected
									// rather than left in a connected state.
									CameraApi.setConnected(false);
								}
							}
						});

					} else {
						// No candidate host at all goes straight to the disconnected state.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDisconnectedProgress(dialog, ssid);
							}
						});
					}
				}
			}).start();
			// Arms the watchdog while the connect attempts run.
			uiHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}
	
	/**
	 * Fourth stage, at 60 percent: authenticates on a worker thread. Success goes to linking,
	 * failure to the disconnected state.
	 */
	private void showAuthenticatingProgress(final AlertBuilder dialog, final String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_camera_configuring));
			progressBar.setProgress(60);
			
			dialog.setPositiveButton(null, null, true);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean result = CameraApi.authenticate();
						
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog.isActive()) {
								if (result) {
									showLinkingProgress(dialog, ssid);
								} else {
									showDisconnectedProgress(dialog, ssid);
								}						
							} else if (switchDialog == null || !switchDialog.isActive()) {
								// Same rule as in connectToCamera: a result for a closed dialog
								// leaves the camera marked disconnected.
								CameraApi.setConnected(false);
							}
						}
					});
				}
			}).start();				
		}
	}
	
	/**
	 * Fifth stage, at 80 percent: links the camera on a worker thread and ends in the connected or
	 * disconnected state.
	 */
	private void showLinkingProgress(final AlertBuilder dialog, final String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_camera_configuring));
			progressBar.setProgress(80);
			
			dialog.setPositiveButton(null, null, true);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean result = CameraApi.linkCamera();
						
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog.isActive()) {
								if (result) {
									showConnectedProgress(dialog, ssid);
								} else {
									showDisconnectedProgress(dialog, ssid);
								}						
							} else if (switchDialog == null || !switchDialog.isActive()) {
								CameraApi.setConnected(false);
							}
						}
					});

				}
			}).start();					
		}
	}
	
	/**
	 * Final success state: fills the bar, closes the dialog and the side menu, then reports the
	 * camera's storage card state.
	 */
	private void showConnectedProgress(AlertBuilder dialog, String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_camera_connected));
			progressBar.setProgress(100);
			
			dialog.setPositiveButton(null, null, true);					
			if (dialog.isActive()) {
				AlertBuilder.dismissActive();
			} 
			
			SideMenuFragment.closeSideMenu();
			
			// A null card state reports nothing. "removed" and "full" show a toast, "locked" and
			// "inserted" are silent, and any other value opens a settings dialog.
			if (AppState.sdCardState != null) {
				if (AppState.sdCardState.equals("removed")) {
					ToastHelper.makeToast(activeInstance, getString(AppResources.string.msg_no_sdcard), Toast.LENGTH_SHORT).show();
				} else if (AppState.sdCardState.equals("full")) {
					ToastHelper.makeToast(activeInstance, getString(AppResources.string.msg_no_more_space), Toast.LENGTH_SHORT).show();
				}  else if (AppState.sdCardState.equals("locked") || AppState.sdCardState.equals("inserted")) {					
					// nothing to report for these card states
				} else {
					CameraSettingDialog.open(activeInstance, 49, null);
				}
			}
			
			// Only non-landscape builds with an app DCIM folder show the storage hint; the same
			// check appears in showDisconnectedProgress and onResume.
			if (!MyApplication.isLandscapeBuild()) {
				if (MyApplication.appDcimFolder != null) {
					MyApplication.showStorageHint(this);
				}
			}
		}
	}
	
	/**
	 * Final failure state: keeps the disconnect message visible for 2000 ms before closing.
	 */
	private void showDisconnectedProgress(final AlertBuilder dialog, String ssid) {
		uiHandler.removeMessages(0);
		if (isFinishing() == false) {
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText(getString(AppResources.string.msg_camera_disconnect));
			progressBar.setProgress(100);
			
			dialog.setPositiveButton(null, null, true);
			
			// After the delay, the dialog closes only if it is still shown. The first side-menu
			// group is then expanded so the user can choose a camera.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isActive()) {
						AlertBuilder.dismissActive();
						SideMenuFragment.expandMenuGroup(0);
						
						if (!MyApplication.isLandscapeBuild()) {
							if (MyApplication.appDcimFolder != null) {
								MyApplication.showStorageHint(MainActivity.this);
							}
						}	
					}						
				}
			}, 2000);
		}
	}
	
	/**
	 * Posts to the UI thread, so it may be called from any thread, and asks whether to reconnect
	 * after the camera reported that it is in use elsewhere.
	 */
	public void promptReconnect(final String ssid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					new AlertBuilder(MainActivity.this)
					.setCancelable(false)				
					.setTitle(getString(AppResources.string.title_paused))
					.setMessage(getString(AppResources.string.msg_operated_by_user))
					.setPositiveButton(getString(AppResources.string.btn_reconnect), new AlertBuilder.ButtonCallback() {
						@Override
						public void onClick(AlertBuilder dialog, int which) {
							// A named reconnect needs Wi-Fi or the hotspot on. Otherwise it falls
							// back to an automatic switch over whatever network is current.
							if (ssid != null && wifiHelper.isWifiEnabled()) {
								switchCamera(ssid, true);						
							} else if (ssid != null && wifiHelper.isHotspotEnabled()) {
								switchCamera(ssid, true);
							}else {
								switchCamera(null, false);
							}											
						}									
					}, true)
					.setNegativeButton(getString(AppResources.string.btn_cancel), null, true)
					.show();				
				}
			}
		});				
	}
	
	/**
	 * Returns true when a new switch starts. It returns false while the activity finishes or
	 * another switch dialog is active and not showing the disconnect message.
	 */
	public boolean switchCamera(final String ssid, final boolean reconnect) {
		if (isFinishing() == false 
				&& (switchDialog == null || !switchDialog.isActive()
						|| switchDialog.getMessageText() == null
						|| switchDialog.getMessageText().equals(getString(AppResources.string.msg_camera_disconnect)))) {
			SideMenuFragment.closeSideMenu();

			// New views are inflated and assigned to the fields, so every stage method writes into
			// this dialog.
			View progress = LayoutInflater.from(activeInstance).inflate(AppResources.layout.dialog_progress, null);
			titleText = progress.findViewById(AppResources.id.txt_first);
			statusText = progress.findViewById(AppResources.id.txt_second);
			progressBar = progress.findViewById(AppResources.id.pb);
			
			titleText.setText(ssid == null ? "" : ssid);
			statusText.setText("");
			progressBar.setProgress(0);
			
			switchDialog = new AlertBuilder(activeInstance).setCancelable(false).setTitle(getString(AppResources.string.title_camera_switch)).setCustomView(progress);
			switchDialog.show();
			
			// A final copy of the dialog for the worker threads; a later switch may replace
			// switchDialog.
			final AlertBuilder dialog = switchDialog;		
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean disconnect = false;
					
					// Any open camera session is closed off the UI thread before connecting again.
					// The UI then leaves screens that need the camera, as in the receiver.
					if (CameraStatus.isConnectedOrWarn(false)) {			
						CameraApi.disconnect();
						disconnect = true;
					}
					
					final boolean result = disconnect;		
					runOnUiThread(new Runnable() {
						@Override
						public void run() {					
							if (result) {
								if (PreviewFragment.isPreviewShowing() && PreviewFragment.isDownloadModeActive()) {
									LiveFragment.getOrCreate(false);
								} else if (FileFragment.isLoaded()) {
									if (FileFragment.isCameraMode()) {
										LiveFragment.getOrCreate(false);
									} else {
										FileFragment.refreshRightButtons();
									}
								}
							}
							
							// A reconnect waits for the named network by polling. Otherwise the
							// current network is used directly, starting at configuring.
							if (reconnect) {
								autoSwitching = true;
								showSwitchingProgress(dialog, ssid);
								// poll once a second until the camera network is reached or the dialog closes
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Reset here because the loop below relies on it to tell
										// scanning from waiting.
										networkSwitched = false;

										// Runs once a second until a stage is reached, the dialog
										// closes, or the sleep is interrupted.
										while (true) {
											if (!dialog.isActive()) break;

											// In Wi-Fi client mode, it scans until the target SSID
											// is visible and then joins it from the saved
											// configurations.
											if (wifiHelper.isWifiEnabled()) {
												if (networkSwitched == false && ssid != null) {
													wifiHelper.startScan();
													List<ScanResult> scanResult = wifiHelper.getScanResults();
													if (scanResult != null) {
														boolean found = false;
														for (ScanResult result : scanResult) {
															if (result.SSID.equals(ssid)) {
																found = true;
																break;
															}
														}
														if (found) {
															int netid = -1;
															List<WifiConfiguration> configs = wifiHelper.getConfiguredNetworks();
															if (configs != null) {
																for (WifiConfiguration config : configs) {
																	// Saved configurations hold SSIDs in double quotes,
																	// so the target is quoted before comparing.
																	if (config.SSID.equals("\"" + ssid + "\"")) {
																		netid = config.networkId;
																		break;
																	}
																}
															}

															if (netid != -1) {
																networkSwitched = true;
																wifiHelper.connectToNetwork(netid);
															} else {
																// A visible network without a saved configuration
																// cannot be joined here, so the dialog closes and
																// system Wi-Fi settings open.
																AlertBuilder.dismissActive();	
																startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
															}
														}																
													}
												} else if (wifiHelper.isConnected()) {
													// Once connected, polling stops; the receiver's
													// connectivity broadcast moves the dialog on.
													break;
												} else {
													wifiHelper.startScan();
												}
											} else if (wifiHelper.isHotspotEnabled()) {
												// In hotspot mode there is no connectivity
												// broadcast, so the loop itself moves to configuring
												// when a matching client appears.
												if (ssid != null) {
													String key = null;
													HashMap<String, String> keys = wifiHelper.getHotspotClients();
													for (Object obj : keys.keySet().toArray()) {
														key = keys.get(obj.toString());
														if (MyApplication.getPreferences().getString(key, "").equals(ssid)) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	if (dialog.isActive()) {																				
																		if (statusText != null && 
																				statusText.getText().equals(getString(AppResources.string.msg_wifi_switching))) {
																			showConfiguringProgress(dialog, ssid);
																		}
																	}
																}
															});
															
															// Ends the polling thread once the named camera has
															// joined the hotspot.
															return;
														}
													}
												} else if (wifiHelper.hasHotspotClient(null)) {
													// With no SSID, any connected hotspot client is
													// enough to go on.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (dialog.isActive()) {
																if (statusText != null && 
																		statusText.getText().equals(getString(AppResources.string.msg_wifi_switching))) {
																	showConfiguringProgress(dialog, ssid);
																}
															}
														}
													});												
													break;
												}
											}									

											// The one-second sleep paces scans and client checks;
											// an interrupt ends polling.
											try {
												Thread.sleep(1000);
											} catch (Exception e) {
												break;
											}
										}
									}
								}).start();
							} else {
								showConfiguringProgress(dialog, ssid);
							}
						}
					});		
				}								
			}).start();								
			return true;
		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Landscape builds are locked to landscape before the layout is set.
		if (MyApplication.isLandscapeBuild()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
		}
		
		DebugFlags.enabled = false;
		
		// Set before the scaler and dialogs are created, since they take this reference as their
		// context.
		activeInstance = this;
		// Keeps the screen on and forces full screen while the camera UI is shown.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		setContentView(AppResources.layout.layout_main);
		
		// Shared app state is reset before the camera helpers are initialised with this activity.
		AppState.reset();
		
		CameraStatus.init(this);
		CameraApi.init(this);
		DownloadListDialog.init();
		
		wifiHelper = NetworkHelper.getInstance(this);		
		uiScaler = new ScreenScaler(activeInstance, 1080, 1920, 0);
				
		actionBar = FNActionBar.getInstance();		
		uiScaler.scale(actionBar);
		actionBar.initialize();
		actionBar.getLeft1Image().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// each handler in turn may take the tap
				if (!SideMenuFragment.closeMenuIfOpen(MainActivity.this) &&
						!PreviewFragment.handleBackPress(MainActivity.this) &&
						!FileFragment.handleBack(MainActivity.this)) {					
				}
			}
		});
		
		// The side menu fragment comes from the layout, so setup must follow setContentView.
		sideMenu = (SideMenuFragment)getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
		sideMenu.setup(
				AppResources.id.fragment_menu,
				findViewById(AppResources.id.dl));
		
		// Listens for Wi-Fi state, hotspot state, connectivity and signal-strength changes;
		// onDestroy unregisters the same receiver.
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);	
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(wifiReceiver, intentFilter);        
        
        // Opens the live view as the first screen.
        LiveFragment.getOrCreate(true);
	}
	
	@Override
	protected void onDestroy() {
		// An open camera session is closed on a worker thread, so closing the activity does not
		// wait for it.
		if (CameraStatus.isConnectedOrWarn(false)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					CameraApi.disconnect();			
				}
			}).start();	
		}    
        
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Back is first offered to the side menu, the preview and the file browser. If one of them
		// takes it, the key is not passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SideMenuFragment.closeMenuIfOpen(this) ||
				PreviewFragment.handleBackPress(this) ||
				FileFragment.handleBack(this)) {
				return false;
			}
			// Example: a press at 0 s shows the toast. A second press at 1.5 s finishes the
			// activity, but one at 2.5 s only shows the toast again.
			if (!backPressedOnce) {
				backPressedOnce = true;
				ToastHelper.makeToast(this, getString(AppResources.string.msg_back_again), Toast.LENGTH_SHORT).show();
				
				new Handler().postDelayed(new Runnable() {						
					@Override
					public void run() {
						backPressedOnce = false;
					}
				}, 2000);
				return false;
			}
			finish();
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Marks the screen as hidden, so onResume reruns its checks and the receiver stops
		// starting switches.
		paused = true;
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs only after a pause, so a resume without a prior onPause does not start another
		// switch.
		if (paused) {
			paused = false;
			LiveFragment.getOrCreate(false);
			
			// With a Wi-Fi connection or a hotspot client, the camera link is checked. With
			// neither, only the storage hint may be shown.
			if (wifiHelper.isConnected() || wifiHelper.hasHotspotClient(null)) {				
				if (CameraStatus.isConnectedOrWarn(false)) {										
					// The camera is still connected but the phone is on another SSID than the one
					// it was reached through. The session is dropped and the live view recreated
					// before switching again.
					if (AppState.cameraSsid != null && !AppState.cameraSsid.equals(wifiHelper.getConnectedSsid())) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								CameraApi.disconnect();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LiveFragment.getOrCreate(true);
										
										if (switchDialog != null && switchDialog.isActive() 
												&& statusText != null && statusText.getText().equals(getString(AppResources.string.msg_wifi_switching))) {
											showConfiguringProgress(switchDialog, null);									
										} else {
											switchCamera(null, false);
										}
									}									
								});
							}
						}).start();
					}						
				} else {						
					// With no camera, a switch dialog still waiting for its network goes on to
					// configuring; otherwise a new automatic switch starts.
					if (switchDialog != null && switchDialog.isActive() 
							&& statusText != null && statusText.getText().equals(getString(AppResources.string.msg_wifi_switching))) {
						showConfiguringProgress(switchDialog, null);
					} else {
						switchCamera(null, false);
					}
				}
			} else {
				if (!MyApplication.isLandscapeBuild()) {
					if (MyApplication.appDcimFolder != null) {
						MyApplication.showStorageHint(this);
					}
				}
			}				
		}
	}
}
