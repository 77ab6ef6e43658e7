/*
 * Shows one page of media files from FileManager, either as a list with day headers (displayMode
 * 0) or as a grid (displayMode 1), and rebuilds its rows in refreshList whenever the manager
 * reports a directory or list change. Both adapters bind rows from items and look up a companion
 * clip in companionFiles by the main file's lowercased name. A row tap opens PreviewFragment or
 * browses into a folder; once select mode is on, taps instead toggle entries in selectedItems and
 * report counts to a SelectionListener. A single background thread, started and stopped by
 * refreshList, scrolling and configuration changes, builds missing thumbnails with visible rows
 * first and announces each one with a BROADCAST_FLASH_FILE_INFO broadcast, which fileInfoReceiver
 * uses to redraw only the matching on-screen row. onCreate must run before onCreateView, which
 * registers the receiver and manager listener that onDestroyView removes.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.util.ImageUtils;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.mediainfo.FileListener;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.widget.FNHeaderGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FileListFragment extends Fragment {
	
	/**
	 * Called after every selection change from a row tap, a long press or selectAll, with
	 * selectableCount and the size of selectedItems; countOfAll stays 0 until selectAll has
	 * computed it.
	 */
	public interface SelectionListener {
		void onSelectionChanged(int countOfAll, int countOfSelected);
	}
	
	/**
	 * Kept as the tag of each inflated list row, so a recycled view reuses its looked-up children.
	 * item and companionItem are set only when a non-header row is bound, and fileInfoReceiver
	 * reads them to find the row for a path.
	 */
	private class ListHolder {
		public RelativeLayout itemRoot;
		public RelativeLayout contentLayout;
		public TextView titleText;
		public TextView firstLineText;
		public TextView secondLineText;
		public TextView durationText;
		
		public ImageView thumbnail;
		public ImageView lockIcon;
		public ImageView downloadIcon;
		
		public MediaFileInfo item;
		public MediaFileInfo companionItem;
	}
	
	/**
	 * Grid counterpart of ListHolder, with a folder overlay and no second text line; item and
	 * companionItem play the same role for fileInfoReceiver.
	 */
	private class GridHolder {
		public RelativeLayout itemLayout;
		public TextView titleText;
		public TextView durationText;
		
		public ImageView thumbnail;
		public ImageView lockIcon;
		public ImageView folderIcon;
		public ImageView downloadIcon;
		
		public MediaFileInfo item;
		public MediaFileInfo companionItem;
	}

	private FNHeaderGridView gridView;

	private ListView listView;

	/**
	 * 0 selects the list and 1 the grid; refreshList, the receiver, the scroll listener and the
	 * worker do nothing for other values, and onCreateView then attaches no adapter.
	 */
	private int displayMode;
	
	/**
	 * Taken from MainActivity.activeInstance once, when the fragment object is constructed, and
	 * used for inflating rows, registering the receiver and sending broadcasts.
	 */
	private Activity activity = MainActivity.activeInstance;
	
	private ScreenScaler screenScaler;
	
	/**
	 * When true, companion clips are split off, rows show download icons, opening a file needs
	 * CameraStatus.checkNotDownloading(true), and missing thumbnails go to
	 * mediaManager.cacheMetadata instead of being built here.
	 */
	private boolean cameraMode;

	/**
	 * Compared with FileFragment.getCurrentTab() to decide whether this page may start thumbnail
	 * work or change the tabs on scroll.
	 */
	private int pageId = 0;
	/**
	 * Besides filtering in refreshList, it is passed on to PreviewFragment.show.
	 */
	private int mediaFilter = 0;
	
	private FileManager mediaManager;

	/**
	 * Rows in display order: directories first, then files, with day header rows marked by size ==
	 * -1 in list mode. refreshList rebuilds it in place, so the adapters and the worker's copy
	 * always read the same list object.
	 */
	private ArrayList<MediaFileInfo> items;

	/**
	 * Companions are kept out of items and are filled only in cameraMode. getView, the receiver
	 * and getSelectedItems look them up by the main item's lowercased name.
	 */
	private HashMap<String, MediaFileInfo> companionFiles;
	/**
	 * Files picked in select mode, in the order they were picked; getSelectedItems copies it and
	 * selectAll clears it.
	 */
	private ArrayList<MediaFileInfo> selectedItems;
	/**
	 * Count of non-header, non-directory rows; it is set only by selectAll and passed as
	 * countOfAll in every listener call.
	 */
	private int selectableCount = 0;
	private SelectionListener selectionListener;
	
	/**
	 * First visible position and top offset of the first child, taken from the last onScroll that
	 * moved the baseline; both start at 0.
	 */
	private int scrollFirstItem;
	private int scrollTop;
	
	/**
	 * The one running thumbnail worker, or null; each worker sets it back to null on every exit
	 * path so startThumbnailWork can create the next one.
	 */
	private Thread thumbnailThread;
	/**
	 * Set when startThumbnailWork is called while a worker is still alive. That worker calls
	 * startThumbnailWork again as it exits, so several requests made during one run collapse into
	 * one restart.
	 */
	private boolean restartPending = false;
	
	/**
	 * Stores page id, camera mode, filter and view mode in fields that refreshList, the adapters
	 * and onCreateView read; viewMode becomes displayMode.
	 */
	public static FileListFragment newInstance(int pageId, boolean cameraMode, int mediaFilter, int viewMode) {
		FileListFragment fragment = new FileListFragment();
		
		fragment.pageId = pageId;
		fragment.cameraMode = cameraMode;
		fragment.mediaFilter = mediaFilter;
		fragment.displayMode = viewMode;
		
		return fragment;
	}
	
	/**
	 * Gives mm:ss below one hour and hh:mm:ss from one hour on; for example, 125 gives "02:05" and
	 * 3725 gives "01:02:05". Every caller here passes only durations of 0 or more.
	 */
	private String formatDuration(int seconds) {
		if (seconds / 3600 == 0) {
			return String.format("%02d:%02d", (seconds % 3600) / 60, (seconds % 60));
		} else {
			return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
		}
	}

	/**
	 * Each unit is used only above its threshold, so exactly 1073741824 bytes prints as "1024.0
	 * MB". 1500000 bytes is above 1048576 and prints as "1.4 MB"; 0 prints "0.0 KB" and a negative
	 * size prints "unknown". The decimal separator follows the default locale used by
	 * String.format.
	 */
	private String formatSize(long size) {
		if (size > 1073741824L)
			return String.format("%.1f GB", (float)size / 1073741824);
		else if (size > 1048576L)
			return String.format("%.1f MB", (float)size / 1048576);
		else if (size >= 0)
			return String.format("%.1f KB", (float)size / 1024);
		else
			return "unknown";
	}
	
	/**
	 * Synchronized on the fragment, the same lock the worker takes to copy items. Directories are
	 * inserted at itemCount, so they keep their source order at the top, ahead of every file and
	 * header. The method ends by notifying the active adapter and, on the current tab, restarting
	 * thumbnail work.
	 */
	public synchronized void refreshList() {
		items.clear();
		companionFiles.clear();
		// A header is added whenever a file's day differs from the previous kept file's day, so
		// headers group runs of same-day files. With days A, A, B the rows are header A, file,
		// file, header B, file; a later A would get a second A header.
		String lastDate = "";
		if (displayMode == 0) {
			int itemCount = 0;
			for (int i=0; i<mediaManager.getCurrentFiles().size(); i++) {
				MediaFileInfo item = mediaManager.getCurrentFiles().get(i);
				if (item.mediaType == MediaFileInfo.HIDDEN_OR_SYSTEM) continue;
				if (item.directory) {
					items.add(itemCount, item);
					itemCount++;
				} else {
					// mediaFilter 0 keeps videos and images, 1 keeps only videos, and 2 keeps only
					// images. Directories are kept under every filter.
					if (mediaFilter == 0 || mediaFilter == 1) {
						if (item.mediaType == MediaFileInfo.VIDEO) {
							// companion video of the same clip is kept apart, keyed by the main file's name
							if (cameraMode && AppState.companionTag != null && item.name.toLowerCase().contains(AppState.companionTag + ".")) {
								companionFiles.put(item.name.toLowerCase().replace(AppState.companionTag + ".", "."), item);
								continue;
							}
							// A new SimpleDateFormat per file, in the default time zone; the
							// formatted day is both the header text and the grouping key.
							String date = new SimpleDateFormat("yyyy/MM/dd").format(item.timestamp);
							
							if (!lastDate.equals(date)) {
								// Header rows are told apart everywhere else by size == -1, and
								// the adapters show their path as the title.
								items.add(new MediaFileInfo(date, -1L, -1L));
								lastDate = date;
							}
							items.add(item);
						}
					}
					if (mediaFilter == 0 || mediaFilter == 2) {
						if (item.mediaType == MediaFileInfo.IMAGE) {
							String date = new SimpleDateFormat("yyyy/MM/dd").format(item.timestamp);
							
							if (!lastDate.equals(date)) {
								items.add(new MediaFileInfo(date, -1L, -1L));
								lastDate = date;
							}
							items.add(item);
						}
					}
				}
			}
			listAdapter.notifyDataSetChanged();
		} else if (displayMode == 1) {
			// Grid mode uses the same filtering and companion split but adds no day headers.
			int itemCount = 0;
			for (int i=0; i<mediaManager.getCurrentFiles().size(); i++) {
				MediaFileInfo item = mediaManager.getCurrentFiles().get(i);
				if (item.mediaType == MediaFileInfo.HIDDEN_OR_SYSTEM) continue;
				if (item.directory) {
					items.add(itemCount, item);
					itemCount++;
				} else {
					if (mediaFilter == 0 || mediaFilter == 1) {
						if (item.mediaType == MediaFileInfo.VIDEO) {
							if (cameraMode && AppState.companionTag != null && item.name.toLowerCase().contains(AppState.companionTag + ".")) {
								companionFiles.put(item.name.toLowerCase().replace(AppState.companionTag + ".", "."), item);
								continue;
							}
							items.add(item);
						}
					}
					if (mediaFilter == 0 || mediaFilter == 2) {
						if (item.mediaType == MediaFileInfo.IMAGE) {
							items.add(item);
						}
					}
				}
			}
			gridAdapter.notifyDataSetChanged();
		} else {
			// Unknown modes leave items empty and start no thumbnail work.
			return;
		}
		if (pageId == FileFragment.getCurrentTab()) startThumbnailWork();
	}
	
	/**
	 * Handles BROADCAST_FLASH_FILE_INFO, which the thumbnail worker sends after writing a
	 * thumbnail. Without srcPath, the whole active adapter is rebound. With one, only visible
	 * children are scanned, and the first row whose item or companion path matches is patched in
	 * place instead of rebinding every row for each new thumbnail.
	 */
	private BroadcastReceiver fileInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_FLASH_FILE_INFO")) {
				// The right-hand buttons are refreshed for every broadcast of this action, with or
				// without a path.
				FileFragment.refreshRightButtons();
				
				String path = intent.getStringExtra("srcPath");
				
				if (path == null) {
					if (displayMode == 0) {
						listAdapter.notifyDataSetChanged();
					} else if (displayMode == 1) {
						gridAdapter.notifyDataSetChanged();
					}
				} else {
					if (displayMode == 0) {
						// getChildAt covers only rows currently on screen; rows scrolled away pick
						// up the new thumbnail the next time getView binds them.
						for (int i=0; i<listView.getChildCount(); i++) {
							View child = listView.getChildAt(i);
							if (child.getTag() != null) {
								ListHolder holder = (ListHolder)child.getTag();
								MediaFileInfo item = holder.item;
								MediaFileInfo companion = holder.companionItem;
								// Rows with no bound item and header rows are skipped.
								if (item == null || item.size == -1) continue;
								if (path.equals(item.path) || (companion != null && path.equals(companion.path))) {
									// loadInfo runs only when the thumbnail file exists, so the
									// duration, dimensions and orientation read below are reloaded
									// only in that case.
									if (item.getThumbFile().exists()) {
										item.loadInfo();
										holder.thumbnail.setImageBitmap(
												BitmapFactory.decodeFile(
														item.getThumbFile().getAbsolutePath()));
									}
									// Rebuilds the second line as listAdapter.getView does: time,
									// size, then a resolution label or raw dimensions. For a
									// 1920x1080 video of 2500000 bytes with orientation 2 and
									// labels on, the line reads "HH:mm:ss  2.4 MB  1080P  2F".
									String line = "";
									if (item.timestamp > 0)
										line += (new SimpleDateFormat("HH:mm:ss")).format(item.timestamp);
									line += line.equals("") ? formatSize(item.size) : "  " + formatSize(item.size);
									boolean hasLabel = false;
									// Labels apply only when MyApplication.useResolutionLabels()
									// is true. The upper-cased dimensions must equal one of the
									// listed strings, and the first matching branch wins.
									if (MyApplication.useResolutionLabels() && item.dimensions != null) {
										String s = item.dimensions.toUpperCase();
										if (item.mediaType == MediaFileInfo.VIDEO) {
											if (s.equals("2880X2160")) {
												line += line.equals("") ? "4K" : "  4K";
												hasLabel = true;
											} else if (s.equals("2560X1440")) {
												line += line.equals("") ? "2K" : "  2K";
												hasLabel = true;
											} else if (s.equals("1920X1080")) {
												line += line.equals("") ? "1080P" : "  1080P";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("1920X1080")) {
												line += line.equals("") ? "1080P" : "  1080P";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("1280X720")) {
												line += line.equals("") ? "720P" : "  720P";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("1280X720")) {
												line += line.equals("") ? "720P" : "  720P";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("1280X720")) {
												line += line.equals("") ? "720P" : "  720P";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("848X480")) {
												line += line.equals("") ? "WVGA" : "  WVGA";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("640X480")) {
												line += line.equals("") ? "VGA" : "  VGA";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("640X480")) {
												line += line.equals("") ? "VGA" : "  VGA";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											} else if (s.equals("320X240")) {
												line += line.equals("") ? "QVGA" : "  QVGA";
												if (item.orientation > 0)
													line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
												hasLabel = true;
											}
										} else if (item.mediaType == MediaFileInfo.IMAGE) {
											if (s.equals("5120X3840")) {
												line += line.equals("") ? "20M" : "  20M";
												hasLabel = true;
											} else if (s.equals("4608X3456")) {
												line += line.equals("") ? "16M" : "  16M";
												hasLabel = true;
											} else if (s.equals("4320X3240")) {
												line += line.equals("") ? "14M" : "  14M";
												hasLabel = true;
											} else if (s.equals("4032X3024")) {
												line += line.equals("") ? "12M" : "  12M";
												hasLabel = true;
											} else if (s.equals("3648X2736")) {
												line += line.equals("") ? "10M" : "  10M";
												hasLabel = true;
											} else if (s.equals("3264X2448")) {
												line += line.equals("") ? "8M" : "  8M";
												hasLabel = true;
											} else if (s.equals("2592X1944")) {
												line += line.equals("") ? "5M" : "  5M";
												hasLabel = true;
											} else if (s.equals("2048X1536")) {
												line += line.equals("") ? "3M" : "  3M";
												hasLabel = true;
											} else if (s.equals("640X480")) {
												line += line.equals("") ? "VGA" : "  VGA";
												hasLabel = true;
											}
										}
									}
									// Without a label, the dimensions are shown with X replaced by
									// ×: "1000x500" upper-cases to "1000X500" and shows as
									// "1000×500". The orientation follows with a P suffix when it
									// is above 0.
									if (!hasLabel) {
										if (item.dimensions != null) {
											String s = item.dimensions.toUpperCase();
											line += line.equals("") ? s.replace("X", "×") : "  " + s.replace("X", "×");
										}
										if (item.orientation > 0)
											line += line.equals("") ? item.orientation + "P" : "  " + item.orientation + "P";
									}
									holder.secondLineText.setText(line);
									holder.secondLineText.setVisibility(View.VISIBLE);

									// A negative duration leaves the duration view as getView left
									// it.
									if (item.duration >= 0) {
										holder.durationText.setText(formatDuration(item.duration));
										holder.durationText.setVisibility(View.VISIBLE);
									}
									
									
									// This block can only hide the download icon, once the item is
									// cached or icons are turned off; it never shows one.
									if (cameraMode && !FileFragment.isSelectModeActive()) {
										if (item.mediaType == MediaFileInfo.VIDEO) {
											if (item.isCacheUpToDate() || MyApplication.hideDownloadIcon()) {
												holder.downloadIcon.setVisibility(View.INVISIBLE);
											}
										} else if (item.mediaType == MediaFileInfo.IMAGE) {
											if (item.isCacheUpToDate() || MyApplication.hideDownloadIcon()) {
												holder.downloadIcon.setVisibility(View.INVISIBLE);
											}
										}
									}
									// Only the first matching row is updated.
									break;
								}
							}
						}
					} else if (displayMode == 1) {
						// The grid has no text line, so only the thumbnail, duration and download
						// icon are patched.
						for (int i=0; i<gridView.getChildCount(); i++) {
							View child = gridView.getChildAt(i);
							if (child.getTag() != null) {
								GridHolder holder = (GridHolder)child.getTag();
								MediaFileInfo item = holder.item;
								MediaFileInfo companion = holder.companionItem;
								if (item == null || item.size == -1) continue;
								if (path.equals(item.path) || (companion != null && path.equals(companion.path))) {
									if (item.getThumbFile().exists()) {
										item.loadInfo();
										
										holder.thumbnail.setImageBitmap(
												BitmapFactory.decodeFile(
														item.getThumbFile().getAbsolutePath()));
									}
									if (item.duration >= 0) {
										holder.durationText.setText(formatDuration(item.duration));
										holder.durationText.setVisibility(View.VISIBLE);
									}
									
									
									if (cameraMode && !FileFragment.isSelectModeActive()) {
										if (item.mediaType == MediaFileInfo.VIDEO) {
											if (item.isCacheUpToDate() || MyApplication.hideDownloadIcon()) {
												holder.downloadIcon.setVisibility(View.INVISIBLE);
											}
										} else if (item.mediaType == MediaFileInfo.IMAGE) {
											if (item.isCacheUpToDate() || MyApplication.hideDownloadIcon()) {
												holder.downloadIcon.setVisibility(View.INVISIBLE);
											}
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Binds items to list rows; the positions passed in are adapter positions, so the header view
	 * added in onCreateView is not counted.
	 */
	private BaseAdapter listAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MediaFileInfo item = items.get(position);
			// The companion for a main file is found by its lowercased name, matching the keys
			// refreshList stored.
			final MediaFileInfo companion = companionFiles.get(item.name.toLowerCase());
			ListHolder holder;
			// Inflation and findViewById run only for a new view; recycled views bring their
			// ListHolder as the tag.
			if (convertView == null) {
				holder = new ListHolder();

				convertView = LayoutInflater.from(activity).inflate(AppResources.layout.adapter_listitem, null);
				// Each freshly inflated row is scaled by the same ScreenScaler as the page root.
				screenScaler.scale(convertView);
				holder.itemRoot = convertView.findViewById(AppResources.id.adapter_listitem);
				holder.contentLayout = convertView.findViewById(AppResources.id.rl_item);
				holder.titleText = convertView.findViewById(AppResources.id.txt_title);
				holder.firstLineText = convertView.findViewById(AppResources.id.txt_first);
				holder.secondLineText = convertView.findViewById(AppResources.id.txt_second);
				holder.durationText = convertView.findViewById(AppResources.id.txt_duration);
				holder.thumbnail = convertView.findViewById(AppResources.id.img);
				holder.lockIcon = convertView.findViewById(AppResources.id.img_lock);
				holder.downloadIcon = convertView.findViewById(AppResources.id.img_download);

				convertView.setTag(holder);
			} else {
				holder = (ListHolder)convertView.getTag();
			}

			// Header row: the title shows path and the content block is hidden. Both listeners are
			// cleared because a recycled view may still carry a file row's handlers.
			if (item.size == -1) {
				holder.titleText.setText(item.path);
				holder.titleText.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.itemRoot.setBackgroundResource(AppResources.color.file_list_item_bg);

				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
			} else {
				// Stored so fileInfoReceiver can match this view to a path later.
				holder.item = item;
				holder.companionItem = companion;
				
				// Visibilities are set on every bind, because a recycled view keeps whatever the
				// previous row left.
				holder.titleText.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				if (item.directory) { // folder
					holder.titleText.setVisibility(View.GONE);
					holder.durationText.setVisibility(View.GONE);
					holder.lockIcon.setVisibility(View.GONE);
					holder.downloadIcon.setVisibility(View.GONE);
					holder.firstLineText.setText(item.name != null ? item.name : "");
					holder.firstLineText.setVisibility(View.VISIBLE);
					String line = "";
					if (item.timestamp > 0)
						line += (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(item.timestamp);
					holder.secondLineText.setText(line);
					holder.secondLineText.setVisibility(View.VISIBLE);
					holder.thumbnail.setImageResource(AppResources.drawable.file_folder);
					holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.thumbnail.setVisibility(View.VISIBLE);

					holder.itemRoot.setBackgroundResource(AppResources.color.file_list_folder_bg);
					// Tapping a folder browses into it unless select mode is on; folders get no
					// long-press handler, so they cannot start selection.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!FileFragment.isSelectModeActive()) {
								mediaManager.browseTo(activity, item.path, cameraMode, false);
							}
						}
					});
					convertView.setOnLongClickListener(null);
				} else {
					holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (item.mediaType == MediaFileInfo.VIDEO) {
						// The thumbnail is decoded from its file on the calling thread at each
						// bind; until the worker writes that file, a default picture is shown.
						if (item.getThumbFile().exists()) {
							holder.thumbnail.setImageBitmap(
									BitmapFactory.decodeFile(
											item.getThumbFile().getAbsolutePath()));
						} else {
							holder.thumbnail.setImageResource(AppResources.drawable.default_video);
						}
						if (item.duration >= 0) {
							holder.durationText.setText(formatDuration(item.duration));
							holder.durationText.setVisibility(View.VISIBLE);
						} else {
							holder.durationText.setVisibility(View.INVISIBLE);
						}
					} else if (item.mediaType == MediaFileInfo.IMAGE) {
						if (item.getThumbFile().exists()) {
							holder.thumbnail.setImageBitmap(
									BitmapFactory.decodeFile(
											item.getThumbFile().getAbsolutePath()));
						} else {
							holder.thumbnail.setImageResource(AppResources.drawable.default_photo);
						}
						holder.durationText.setVisibility(View.INVISIBLE);
					} else {
						holder.thumbnail.setImageResource(AppResources.color.black);
						holder.durationText.setVisibility(View.INVISIBLE);
					}
					holder.thumbnail.setVisibility(View.VISIBLE);
					// The lock overlay follows item.locked and takes no space when hidden.
					holder.lockIcon.setVisibility(item.locked ? View.VISIBLE : View.GONE);
					holder.firstLineText.setText(item.name != null ? item.name : "");
					holder.firstLineText.setVisibility(View.VISIBLE);
					// Same second-line rules as in fileInfoReceiver; a timestamp of 0 or less
					// leaves out the time, so the line starts with the size.
					String line = "";
					if (item.timestamp > 0)
						line += (new SimpleDateFormat("HH:mm:ss")).format(item.timestamp);
					line += line.equals("") ? formatSize(item.size) : "  " + formatSize(item.size);
					boolean hasLabel = false;
					if (MyApplication.useResolutionLabels() && item.dimensions != null) {
						String s = item.dimensions.toUpperCase();
						if (item.mediaType == MediaFileInfo.VIDEO) {
							if (s.equals("2880X2160")) {
								line += line.equals("") ? "4K" : "  4K";
								hasLabel = true;
							} else if (s.equals("2560X1440")) {
								line += line.equals("") ? "2K" : "  2K";
								hasLabel = true;
							} else if (s.equals("1920X1080")) {
								line += line.equals("") ? "1080P" : "  1080P";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("1920X1080")) {
								line += line.equals("") ? "1080P" : "  1080P";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("1280X720")) {
								line += line.equals("") ? "720P" : "  720P";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("1280X720")) {
								line += line.equals("") ? "720P" : "  720P";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("1280X720")) {
								line += line.equals("") ? "720P" : "  720P";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("848X480")) {
								line += line.equals("") ? "WVGA" : "  WVGA";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("640X480")) {
								line += line.equals("") ? "VGA" : "  VGA";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("640X480")) {
								line += line.equals("") ? "VGA" : "  VGA";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							} else if (s.equals("320X240")) {
								line += line.equals("") ? "QVGA" : "  QVGA";
								if (item.orientation > 0)
									line += line.equals("") ? item.orientation + "F" : "  " + item.orientation + "F";
								hasLabel = true;
							}
						} else if (item.mediaType == MediaFileInfo.IMAGE) {
							if (s.equals("5120X3840")) {
								line += line.equals("") ? "20M" : "  20M";
								hasLabel = true;
							} else if (s.equals("4608X3456")) {
								line += line.equals("") ? "16M" : "  16M";
								hasLabel = true;
							} else if (s.equals("4320X3240")) {
								line += line.equals("") ? "14M" : "  14M";
								hasLabel = true;
							} else if (s.equals("4032X3024")) {
								line += line.equals("") ? "12M" : "  12M";
								hasLabel = true;
							} else if (s.equals("3648X2736")) {
								line += line.equals("") ? "10M" : "  10M";
								hasLabel = true;
							} else if (s.equals("3264X2448")) {
								line += line.equals("") ? "8M" : "  8M";
								hasLabel = true;
							} else if (s.equals("2592X1944")) {
								line += line.equals("") ? "5M" : "  5M";
								hasLabel = true;
							} else if (s.equals("2048X1536")) {
								line += line.equals("") ? "3M" : "  3M";
								hasLabel = true;
							} else if (s.equals("640X480")) {
								line += line.equals("") ? "VGA" : "  VGA";
								hasLabel = true;
							}
						}
					}
					if (!hasLabel) {
						if (item.dimensions != null) {
							String s = item.dimensions.toUpperCase();
							line += line.equals("") ? s.replace("X", "×") : "  " + s.replace("X", "×");
						}
						if (item.orientation > 0)
							line += line.equals("") ? item.orientation + "P" : "  " + item.orientation + "P";
					}
					holder.secondLineText.setText(line);
					holder.secondLineText.setVisibility(View.VISIBLE);

					// Final copy of the holder for the listeners below; every bind of a file row
					// replaces those listeners, so the captured holder and item belong together.
					final ListHolder capturedHolder = holder;
					// In select mode, the download icon serves as the selection mark and stops
					// being clickable, and the row background shows the selected state.
					if (FileFragment.isSelectModeActive()) {
						holder.downloadIcon.setImageResource(AppResources.drawable.file_select);
						holder.downloadIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
						holder.downloadIcon.setOnClickListener(null);
						holder.downloadIcon.setClickable(false);

						holder.itemRoot.setBackgroundResource(item.selected ? AppResources.color.file_list_item_bg_selected : AppResources.color.file_list_item_bg);
					} else {
						// In cameraMode, the icon queues a download of this item. It is made
						// unclickable once isCacheUpToDate() is true, and hidden then or when
						// MyApplication.hideDownloadIcon() is true.
						if (cameraMode) {
							if (item.mediaType == MediaFileInfo.VIDEO) {
								boolean downloaded = item.isCacheUpToDate();
								holder.downloadIcon.setImageResource(AppResources.drawable.file_download_p);
								holder.downloadIcon.setVisibility(downloaded || MyApplication.hideDownloadIcon() ? View.INVISIBLE : View.VISIBLE);
								holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mediaManager.queueDownload(item);
									}
								});
								holder.downloadIcon.setClickable(!downloaded);
							} else if (item.mediaType == MediaFileInfo.IMAGE) {
								boolean downloaded = item.isCacheUpToDate();
								holder.downloadIcon.setImageResource(AppResources.drawable.file_download);
								holder.downloadIcon.setVisibility(downloaded || MyApplication.hideDownloadIcon() ? View.INVISIBLE : View.VISIBLE);
								holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mediaManager.queueDownload(item);
									}
								});
								holder.downloadIcon.setClickable(!downloaded);
							} else {
								holder.downloadIcon.setVisibility(View.INVISIBLE);
							}
						} else {
							holder.downloadIcon.setVisibility(View.INVISIBLE);
						}

						holder.itemRoot.setBackgroundResource(AppResources.color.file_list_item_bg);
					}
					
					// In select mode, a tap flips item.selected, updates this row directly without
					// rebinding the list, keeps selectedItems in step and reports the new counts;
					// otherwise it opens the preview.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (FileFragment.isSelectModeActive()) {
								item.selected = !item.selected;
								
								capturedHolder.downloadIcon.setImageResource(AppResources.drawable.file_select);
								capturedHolder.downloadIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
								capturedHolder.downloadIcon.setOnClickListener(null);
								capturedHolder.downloadIcon.setClickable(false);
								
								capturedHolder.itemRoot.setBackgroundResource(item.selected ? AppResources.color.file_list_item_bg_selected : AppResources.color.file_list_item_bg);
								
								if (item.selected) selectedItems.add(item);
								else selectedItems.remove(item);
								
								if (selectionListener != null)
									selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
							} else {
								if (cameraMode) {
									// In cameraMode, the preview opens only when
									// CameraStatus.checkNotDownloading(true) returns true.
									if (CameraStatus.checkNotDownloading(true)) {
										PreviewFragment.show(true, cameraMode, mediaFilter, item);
									}
								} else {
									PreviewFragment.show(true, cameraMode, mediaFilter, item);
								}
							}
						}
					});
					
					// Turns select mode on, marks this item selected and updates the row directly.
					// Returning true consumes the long press, so no tap is delivered after it.
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							FileFragment.switchSelectMode(true);
							
							item.selected = true;
							
							capturedHolder.downloadIcon.setImageResource(AppResources.drawable.file_select);
							capturedHolder.downloadIcon.setVisibility(View.VISIBLE);
							capturedHolder.downloadIcon.setOnClickListener(null);
							capturedHolder.downloadIcon.setClickable(false);
							
							capturedHolder.itemRoot.setBackgroundResource(AppResources.color.file_list_item_bg_selected);
							
							selectedItems.add(item);
							
							if (selectionListener != null)
								selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
							
							return true;
						}
					});
				}
			}
			return convertView;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		// Header rows report disabled, so the list does not treat them as clickable.
		@Override
		public boolean isEnabled(int position) {
			return items.get(position).size != -1;
		}
	};
	
	/**
	 * Same binding rules as listAdapter, for grid cells that show only a thumbnail, overlays and,
	 * for folders and headers, a title.
	 */
	private BaseAdapter gridAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MediaFileInfo item = items.get(position);
			final MediaFileInfo companion = companionFiles.get(item.name.toLowerCase());
			GridHolder holder;
			if (convertView == null) {
				holder = new GridHolder();

				convertView = LayoutInflater.from(activity).inflate(AppResources.layout.adapter_griditem, null);
				screenScaler.scale(convertView);
				holder.itemLayout = convertView.findViewById(AppResources.id.adapter_griditem);
				holder.titleText = convertView.findViewById(AppResources.id.txt_first);
				holder.durationText = convertView.findViewById(AppResources.id.txt_duration);
				holder.thumbnail = convertView.findViewById(AppResources.id.img);
				holder.lockIcon = convertView.findViewById(AppResources.id.img_lock);
				holder.folderIcon = convertView.findViewById(AppResources.id.img_folder);
				holder.downloadIcon = convertView.findViewById(AppResources.id.img_download);

				convertView.setTag(holder);
			} else {
				holder = (GridHolder)convertView.getTag();
			}

			// Cells with size -1 hide every overlay and show only path as the title; refreshList
			// adds such rows only in list mode.
			if (item.size == -1) {
				holder.durationText.setVisibility(View.GONE);
				holder.thumbnail.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.folderIcon.setVisibility(View.GONE);
				holder.downloadIcon.setVisibility(View.GONE);
				
				holder.titleText.setText(item.path);
				holder.titleText.setVisibility(View.VISIBLE);

				holder.itemLayout.setBackgroundResource(AppResources.color.file_grid_folder_bg);
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
			} else {
				holder.item = item;
				holder.companionItem = companion;
				
				if (item.directory) { // folder
					holder.durationText.setVisibility(View.GONE);
					holder.lockIcon.setVisibility(View.GONE);
					holder.downloadIcon.setVisibility(View.GONE);
					
					holder.titleText.setText(item.name);
					holder.titleText.setVisibility(View.VISIBLE);
					holder.folderIcon.setVisibility(View.VISIBLE);

					// Folders show a plain colored square: the bitmap is cleared and a background
					// color set, with the folder icon on top.
					holder.thumbnail.setBackgroundResource(AppResources.color.file_grid_folder_bg);
					holder.thumbnail.setImageBitmap(null);
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.itemLayout.setBackgroundResource(AppResources.color.file_grid_bg);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!FileFragment.isSelectModeActive()) {
								mediaManager.browseTo(activity, item.path, cameraMode, false);
							}
						}
					});
					convertView.setOnLongClickListener(null);
				} else { // file
					holder.titleText.setVisibility(View.GONE);
					holder.folderIcon.setVisibility(View.GONE);
					if (item.mediaType == MediaFileInfo.VIDEO) {
						if (item.getThumbFile().exists()) {
							holder.thumbnail.setImageBitmap(
									BitmapFactory.decodeFile(
											item.getThumbFile().getAbsolutePath()));
						} else {
							holder.thumbnail.setImageResource(AppResources.drawable.default_video);
						}
						if (item.duration >= 0) {
							holder.durationText.setText(formatDuration(item.duration));
							holder.durationText.setVisibility(View.VISIBLE);
						} else {
							holder.durationText.setVisibility(View.INVISIBLE);
						}
					} else if (item.mediaType == MediaFileInfo.IMAGE) {
						if (item.getThumbFile().exists()) {
							holder.thumbnail.setImageBitmap(
									BitmapFactory.decodeFile(
											item.getThumbFile().getAbsolutePath()));
						} else {
							holder.thumbnail.setImageResource(AppResources.drawable.default_photo);
						}
						holder.durationText.setVisibility(View.INVISIBLE);
					} else {
						holder.thumbnail.setImageResource(AppResources.color.black);
						holder.durationText.setVisibility(View.INVISIBLE);
					}
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.lockIcon.setVisibility(item.locked ? View.VISIBLE : View.GONE);

					final GridHolder capturedHolder = holder;
					// In the grid, selection is shown by the icon alone; the cell background stays
					// file_grid_bg whether or not the item is selected.
					if (FileFragment.isSelectModeActive()) {
						holder.downloadIcon.setImageResource(AppResources.drawable.file_select);
						holder.downloadIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
						holder.downloadIcon.setOnClickListener(null);
						holder.downloadIcon.setClickable(false);

						holder.itemLayout.setBackgroundResource(AppResources.color.file_grid_bg);
					} else {
						if (cameraMode) {
							if (item.mediaType == MediaFileInfo.VIDEO) {
								boolean downloaded = item.isCacheUpToDate();
								holder.downloadIcon.setImageResource(AppResources.drawable.file_download_p);
								holder.downloadIcon.setVisibility(downloaded || MyApplication.hideDownloadIcon() ? View.INVISIBLE : View.VISIBLE);
								holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mediaManager.queueDownload(item);
									}
								});
								holder.downloadIcon.setClickable(!downloaded);
							} else if (item.mediaType == MediaFileInfo.IMAGE) {
								boolean downloaded = item.isCacheUpToDate();
								holder.downloadIcon.setImageResource(AppResources.drawable.file_download);
								holder.downloadIcon.setVisibility(downloaded || MyApplication.hideDownloadIcon() ? View.INVISIBLE : View.VISIBLE);
								holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mediaManager.queueDownload(item);
									}
								});
								holder.downloadIcon.setClickable(!downloaded);
							} else {
								holder.downloadIcon.setVisibility(View.INVISIBLE);
							}
						} else {
							holder.downloadIcon.setVisibility(View.INVISIBLE);
						}
						
						holder.itemLayout.setBackgroundResource(AppResources.color.file_grid_bg);
					}
					
					// Same tap handling as the list, with the cell background left unchanged.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (FileFragment.isSelectModeActive()) {
								item.selected = !item.selected;
								
								capturedHolder.downloadIcon.setImageResource(AppResources.drawable.file_select);
								capturedHolder.downloadIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
								capturedHolder.downloadIcon.setOnClickListener(null);
								capturedHolder.downloadIcon.setClickable(false);
								
								capturedHolder.itemLayout.setBackgroundResource(AppResources.color.file_grid_bg);
								
								if (item.selected) selectedItems.add(item);
								else selectedItems.remove(item);
								
								if (selectionListener != null)
									selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
							} else {
								if (cameraMode) {
									if (CameraStatus.checkNotDownloading(true)) {
										PreviewFragment.show(true, cameraMode, mediaFilter, item);
									}
								} else {
									PreviewFragment.show(true, cameraMode, mediaFilter, item);
								}
							}
						}
					});
					
					// Same long-press handling as the list: select mode starts and this item is
					// added to selectedItems.
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							FileFragment.switchSelectMode(true);
							
							item.selected = true;
							
							capturedHolder.downloadIcon.setImageResource(AppResources.drawable.file_select);
							capturedHolder.downloadIcon.setVisibility(View.VISIBLE);
							capturedHolder.downloadIcon.setOnClickListener(null);
							capturedHolder.downloadIcon.setClickable(false);
							
							capturedHolder.itemLayout.setBackgroundResource(AppResources.color.file_grid_bg);
							
							selectedItems.add(item);
							
							if (selectionListener != null)
								selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
							
							return true;
						}
					});
				}
			}
			return convertView;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return items.get(position).size != -1;
		}
	};
	
	/**
	 * A fling stops thumbnail work, and coming to rest restarts it on the current tab, so the
	 * worker uses the range visible once scrolling ends.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				cancelThumbnailWork();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (pageId == FileFragment.getCurrentTab())
					startThumbnailWork();
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// top is the offset of the first on-screen child, or -1 when there is none.
			int top = -1;
			if (displayMode == 0) {
				if (listView.getChildAt(0) == null)
					top = -1;
				else
					top = listView.getChildAt(0).getTop();
			} else if (displayMode == 1) {
				if (gridView.getChildAt(0) == null)
					top = -1;
				else
					top = gridView.getChildAt(0).getTop();
			} else {
				return;
			}
			// While either stored value is -1, the call only records a new baseline.
			if (scrollFirstItem == -1 || scrollTop == -1) {
				scrollFirstItem = firstVisibleItem;
				scrollTop = top;
				return;
			}
			
			// A larger first position calls updateTabs(false, true), except while position 0 is
			// first; a smaller one calls updateTabs(true, true). Both move the baseline.
			if (firstVisibleItem > scrollFirstItem) {
				if (FileFragment.getCurrentTab() == pageId && firstVisibleItem != 0)
					FileFragment.updateTabs(false, true);
				scrollFirstItem = firstVisibleItem;
				scrollTop = top;
			} else if (firstVisibleItem < scrollFirstItem) {
				if (FileFragment.getCurrentTab() == pageId)
					FileFragment.updateTabs(true, true);
				scrollFirstItem = firstVisibleItem;
				scrollTop = top;
			} else {
				// Within the same first position, the baseline moves only after a shift beyond 20
				// pixels, so small moves add up. With scrollTop 0 and top -25 the difference is
				// 25, which triggers updateTabs(false, true); top -15 does nothing and keeps the
				// baseline at 0.
				int dist = 20;
				if (scrollTop - top > dist) {
					if (FileFragment.getCurrentTab() == pageId && firstVisibleItem != 0)
						FileFragment.updateTabs(false, true);
					scrollFirstItem = firstVisibleItem;
					scrollTop = top;
				} else if (top - scrollTop > dist) {
					if (FileFragment.getCurrentTab() == pageId)
						FileFragment.updateTabs(true, true);
					scrollFirstItem = firstVisibleItem;
					scrollTop = top;
				}
			}
		}
	};
	
	/**
	 * Any directory or list change from FileManager rebuilds the rows. The success flag and the
	 * passed lists are not read, since refreshList reads mediaManager.getCurrentFiles() itself.
	 */
	private FileListener mediaListener = new FileListener() {
		@Override
		public void onDirectoryChanged(boolean success, String targetPath, ArrayList<MediaFileInfo> files) {
			refreshList();
		}
		@Override
		public void onListChanged(ArrayList<MediaFileInfo> files) {
			refreshList();
		}
	};
	
	/**
	 * Read by the worker thread between files, so it stops once this page is hidden or another tab
	 * is current.
	 */
	public boolean isActiveTab() {
		return isVisible() && FileFragment.getCurrentTab() == pageId;
	}
	
	public void cancelThumbnailWork() {
		// Pending requests are dropped before the interrupt, so a worker that is still queuing
		// leaves at most the request it is making when it stops at its next check.
		CameraApi.cancelPending(null);
		if (thumbnailThread != null && !thumbnailThread.isInterrupted())
			thumbnailThread.interrupt();
		// Clearing restartPending here means a cancel from scrolling causes no restart when the
		// worker exits; startThumbnailWork sets the flag again afterwards when it wants one.
		restartPending = false;
	}
	
	/**
	 * Synchronized, so concurrent callers cannot both create a worker. It cancels first and then,
	 * if a worker is still alive, only flags a restart; the old worker ends at its next check and
	 * calls back here.
	 */
	public synchronized void startThumbnailWork() {
		cancelThumbnailWork();
		
		// Must come after cancelThumbnailWork, which clears this flag.
		restartPending = thumbnailThread != null;
		if (thumbnailThread != null) return;
		
		thumbnailThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The 500 ms delay lets a burst of start and cancel calls, such as those during
				// scrolling, settle before any file is touched. An interrupt during it is kept for
				// the check below.
				try { Thread.sleep(500); } catch (Exception e) { Thread.currentThread().interrupt(); }

				// Thread.interrupted() also clears the flag it reads.
				if (!isActiveTab() || Thread.interrupted()) {
					thumbnailThread = null;
					if (restartPending) startThumbnailWork();
					return;
				}
				
				// The code subtracts 1 for the list and getNumColumns() for the grid to turn
				// adapter positions into indexes into items. A list showing positions 0 to 7 gives
				// items 0 to 6, and a 3-column grid showing 3 to 14 gives items 0 to 11.
				ArrayList<MediaFileInfo> files = new ArrayList<MediaFileInfo>();
				int visibleFrom = 0;
				int visibleTo = 0;
				if (displayMode == 0) {
					visibleFrom = listView.getFirstVisiblePosition() - 1;
					if (visibleFrom < 0) visibleFrom = 0;
					visibleTo = listView.getLastVisiblePosition() - 1;
				} else if (displayMode == 1) {
					visibleFrom = gridView.getFirstVisiblePosition() - gridView.getNumColumns();
					if (visibleFrom < 0) visibleFrom = 0;
					visibleTo = gridView.getLastVisiblePosition() - gridView.getNumColumns();
				} else {
					thumbnailThread = null;
					if (restartPending) startThumbnailWork();
					return;
				}
				// visible items go to the front so their thumbnails are made first
				int visibleCount = 0;
				// refreshList rebuilds items on the main thread, so the worker reads a copy.
				ArrayList<MediaFileInfo> rows;
				synchronized (FileListFragment.this) { rows = new ArrayList<MediaFileInfo>(items); }
				for (int i=0; i<rows.size(); i++) {
					MediaFileInfo item = rows.get(i);
					// Only video and image rows are queued.
					if (item.mediaType != MediaFileInfo.VIDEO && item.mediaType != MediaFileInfo.IMAGE)
						continue;
					// Visible items are inserted at visibleCount, so they keep their order at the
					// front while the rest are appended; with visible indexes 4 to 6, the order
					// becomes 4, 5, 6, 0, 1, 2, 3, 7 and onward.
					if (i >= visibleFrom && i <= visibleTo) {
						files.add(visibleCount++, item);
					} else {
						files.add(item);
					}
				}
				for (MediaFileInfo item : files) {
					// Items whose thumbnail file already exists are passed over, though the stop
					// check below still runs for them.
					if (!item.getThumbFile().exists()) {
						if (cameraMode) {
							// In cameraMode no thumbnail is built on this thread;
							// mediaManager.cacheMetadata is called instead, and this thread sends
							// no broadcast.
							mediaManager.cacheMetadata(item);
						} else {
							if (item.mediaType == MediaFileInfo.VIDEO) {
								// The thumbnail is written to a .tmp file and then renamed, so the
								// exists() checks in getView and the receiver see the final name
								// only once writing has returned.
								File tmp = new File(item.getThumbFile().getAbsolutePath() + ".tmp");
								if (ImageUtils.createVideoThumbnail(tmp, item.path, 440, 440, Bitmap.CompressFormat.JPEG, 50).exists()) {
									tmp.renameTo(item.getThumbFile());
									// The stop check comes before the broadcast, so a cancelled or
									// hidden page gets no further row updates from this worker.
									if (!isActiveTab() || Thread.interrupted()) {
										thumbnailThread = null;
										if (restartPending) startThumbnailWork();
										return;
									}
									// fileInfoReceiver picks this up and redraws the row for
									// item.path if it is on screen.
									activity.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", item.path));
								}
							} else if (item.mediaType == MediaFileInfo.IMAGE) {
								// Same write-then-rename sequence for images, using
								// createImageThumbnail.
								File tmp = new File(item.getThumbFile().getAbsolutePath() + ".tmp");
								if (ImageUtils.createImageThumbnail(tmp, item.path, 440, 440, Bitmap.CompressFormat.JPEG, 50).exists()) {
									tmp.renameTo(item.getThumbFile());
									if (!isActiveTab() || Thread.interrupted()) {
										thumbnailThread = null;
										if (restartPending) startThumbnailWork();
										return;
									}
									activity.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", item.path));
								}
							}
						}
					}
					// Checked after every file, skipped ones included, so a cancel takes effect
					// within one item.
					if (!isActiveTab() || Thread.interrupted()) {
						thumbnailThread = null;
						if (restartPending) startThumbnailWork();
						return;
					}
				}
				// Normal end: clears the slot and honors any restart requested during the run.
				thumbnailThread = null;
				if (restartPending) startThumbnailWork();
			}
		});
		thumbnailThread.start();
	}
	
	/**
	 * Relies on onCreate having set up mediaManager and the collections.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screenScaler = new ScreenScaler(activity, 1080, 1920, 0);
		View root = inflater.inflate(AppResources.layout.fragment_filelist, container, false);
		screenScaler.scale(root);

		listView = root.findViewById(AppResources.id.lv);
		gridView = root.findViewById(AppResources.id.gv);

		// A blank header as tall as FileFragment.getTabHeight() goes into whichever view is used;
		// it is the offset the worker subtracts from visible positions.
		View header = new View(activity);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				FileFragment.getTabHeight()));
		if (displayMode == 0) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.addHeaderView(header);
			listView.setOnScrollListener(scrollListener);
			listView.setAdapter(listAdapter);
		} else if (displayMode == 1) {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.addHeaderView(header);
			gridView.setOnScrollListener(scrollListener);
			// Five columns in landscape and three otherwise; onConfigurationChanged applies the
			// same rule.
			gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
			gridView.setAdapter(gridAdapter);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_FLASH_FILE_INFO");
		// Registration here pairs with unregisterReceiver and removeListener in onDestroyView(). Both must
		// stay balanced, or a second registration leaks the receiver.
		activity.registerReceiver(fileInfoReceiver, intentFilter);
		
		// The adapter is attached before this first refreshList, which notifies it and may start
		// the worker that reads the views' visible positions.
		refreshList();
		
		// Added after the first build; later FileManager changes reach refreshList through
		// mediaListener.
		mediaManager.addListener(mediaListener);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Only one listener is kept; every call site checks for null, so passing null silences the
	 * callbacks.
	 */
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before onCreateView, so refreshList and the adapters find these objects in place.
		mediaManager = FileManager.getInstance();
		items = new ArrayList<MediaFileInfo>();
		companionFiles = new HashMap<String, MediaFileInfo>();
		selectedItems = new ArrayList<MediaFileInfo>();
	}
	
	/**
	 * Returns a copy, so the caller can change it without touching the selection. With the flag
	 * set, each selected file's companion is inserted right after it and i skips over it: [a, b]
	 * with a companion a2 for a becomes [a, a2, b].
	 */
	public ArrayList<MediaFileInfo> getSelectedItems(boolean includeFrontAngleVideo) {
		ArrayList<MediaFileInfo> result = new ArrayList<MediaFileInfo>(selectedItems);
		if (includeFrontAngleVideo) {
			for (int i = 0; i < result.size(); i++) {
				String name = result.get(i).name;
				MediaFileInfo companion = companionFiles.get(name.toLowerCase());
				if (companion != null) {
					result.add(i+1, companion);
					i++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Clears selectedItems and sets or clears the flag on every non-header, non-directory row. In
	 * both cases selectableCount ends as the number of such rows.
	 */
	public void selectAll(boolean select) {
		selectedItems.clear();
		selectableCount = 0;
		if (select) {
			if (displayMode == 0) {
				// Headers (size -1) and folders are skipped; with 2 headers, 1 folder and 5 files,
				// selectableCount ends at 5.
				for (MediaFileInfo item : items) {
					if (item.size == -1) continue;
					if (item.directory) continue;
					item.selected = true;
					selectedItems.add(item);
					selectableCount++;
				}
				// Rebinding makes the visible rows read the new item.selected values.
				listAdapter.notifyDataSetChanged();
			} else if (displayMode == 1) {
				for (MediaFileInfo item : items) {
					if (item.size == -1) continue;
					if (item.directory) continue;
					item.selected = true;
					selectedItems.add(item);
					selectableCount++;
				}
				gridAdapter.notifyDataSetChanged();
			}
			// In the example above this reports (5, 5).
			if (selectionListener != null)
				selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
		} else {
			if (displayMode == 0) {
				for (MediaFileInfo item : items) {
					if (item.size == -1) continue;
					if (item.directory) continue;
					// Only the flag is reset; selectedItems is already empty from the clear above.
					item.selected = false;
					selectableCount++;
				}
				listAdapter.notifyDataSetChanged();
			} else if (displayMode == 1) {
				for (MediaFileInfo item : items) {
					if (item.size == -1) continue;
					if (item.directory) continue;
					item.selected = false;
					selectableCount++;
				}
				gridAdapter.notifyDataSetChanged();
			}
			// In the same example, clearing reports (5, 0).
			if (selectionListener != null)
				selectionListener.onSelectionChanged(selectableCount, selectedItems.size());
		}
	}
	
	@Override
	public void onDestroyView() {
		// The listener goes first, so no refreshList from FileManager runs against views being
		// torn down.
		mediaManager.removeListener(mediaListener);
		activity.unregisterReceiver(fileInfoReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The grid's column count follows the new orientation, and the worker restarts on the
		// current tab because the visible range changes.
		if (displayMode == 1)
			gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
		if (pageId == FileFragment.getCurrentTab()) startThumbnailWork();
	}
}
