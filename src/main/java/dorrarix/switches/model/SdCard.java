/*
 * Presents the memory card as a switch with no on or off state: getState always returns -1, toggle
 * opens the system memory card settings screen, and the label shows free and total space.
 * getSdCardTitle asks isSdCardSloatAvailable first, then isSdCardMounted, and only then calls
 * getSdCardFile and the StatFs helpers, so the size code runs only once the storage state reads as
 * mounted. When the primary external storage reports itself as not removable, the slot and mount
 * checks look at /mnt/extSdCard first and /mnt/sdcard/external_sd second.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import dorrarix.switches.R;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SdCard extends SwitchModel {
	public static final String ID = "sdcard";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SD_CARD_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SD_CARD";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		openSdCardSetting(context);
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return getSdCardTitle(context);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	public static void openSdCardSetting(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
		// The flag is needed because the context may not be an activity, and starting an activity
		// from such a context without a new task throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Builds either two lines, free space then total size, or a single resource message when there
	 * is no slot or the card is not mounted.
	 */
	public static String getSdCardTitle(Context context) {
		String title = "";
		if (isSdCardSloatAvailable()) {
			if (isSdCardMounted()) {
				// getSdCardFile is reached only after isSdCardMounted has passed its first check,
				// which is the same mounted or read-only test that keeps getSdCardFile from
				// returning null.
				title += getAvailableMemorySize(getSdCardFile()) + "\n" + getMemorySize(getSdCardFile());
			} else {
				title += context.getResources().getString(R.string.not_mounted);
			}
		} else {
			title += context.getResources().getString(R.string.no_slot);
		}
		return title;
	}
	
	/**
	 * Starts from true, so removable primary storage counts as a slot. The result turns false only
	 * on non-removable storage where neither fallback directory exists. Before API 9 there is no
	 * removable check, so the slot is judged by mount state alone.
	 */
	public static boolean isSdCardSloatAvailable() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (!Environment.isExternalStorageRemovable()) {
				File sdCard = null;
				File sdCardExt = null;
				try {
					sdCard = new File("/mnt/extSdCard");
					sdCardExt = new File("/mnt/sdcard/external_sd");
                    if (sdCard != null && sdCard.isDirectory()) {
                    } else {
                    	// This is in case /mnt/extSdCard does not exist, then check for /mnt/sdcard/external_sd
                    	if (sdCardExt != null && sdCardExt.isDirectory()) {
                    	} else {
                    		result = false;
                    	}
                    }
				} catch (Exception e) {
					// If a probe throws, result keeps its value, which is still true unless both
					// directory checks already failed.
					e.printStackTrace();
				}
			}
		} else {
			String status = Environment.getExternalStorageState();
			return (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status));
		}
		return result;
	}
	
	/**
	 * Needs two things. The state must be mounted or read-only, and on non-removable primary
	 * storage either /mnt/extSdCard or, failing that, /mnt/sdcard/external_sd must be a non-empty
	 * directory. For example, an empty /mnt/extSdCard with files under external_sd still gives
	 * true.
	 */
	public static boolean isSdCardMounted() {
		boolean result = false;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
			result = true;
		} else {
			// Any other state, such as unmounted or removed, ends the check before the directory
			// probes.
			return result;
		}
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (!Environment.isExternalStorageRemovable()) {
				File sdCard = null;
				try {
					sdCard = new File("/mnt/extSdCard");
                	File[] list = null;
                    if (sdCard != null && sdCard.isDirectory()) {
                    	list = sdCard.listFiles();
                    }
                	if (list != null && list.length > 0) {
                		// mount success
                		result = true;
                	} else {
                		// This is in case /mnt/extSdCard does not exist or is empty, then check for /mnt/sdcard/external_sd
                    	sdCard = new File("/mnt/sdcard/external_sd");
                    	// if folder exists
                        if (sdCard != null && sdCard.isDirectory()) {
                        	list = sdCard.listFiles();
                        	if (list != null && list.length > 0) {
                        		// mount success
                        		result = true;
                        	} else {
                        		// mount failed
                        		result = false;
                        	}
                        } else {
                        	// folder doesn't exists
                        	result = false;
                        }
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null unless the state is mounted or read-only. Otherwise it returns the first
	 * fallback directory that exists, or /mnt/sdcard when none does, on removable storage, or
	 * before API 9.
	 */
	public static File getSdCardFile() {
		File result = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
		} else {
			return result;
		}
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (!Environment.isExternalStorageRemovable()) {
				File sdCard = new File("/mnt/extSdCard");
                if (sdCard != null && sdCard.isDirectory()) {
                	result = sdCard;
                } else {
                	// This is in case /mnt/extSdCard does not exist, then check for /mnt/sdcard/external_sd
                	sdCard = new File("/mnt/sdcard/external_sd");
                    if (sdCard != null && sdCard.isDirectory()) {
                    	result = sdCard;
                    }
                }
			}
		}
		if (result == null) {
			result = new File("/mnt/sdcard");
		}
		return result;
	}
	
	/**
	 * Total size is block size times block count, multiplied as a long before formatSize widens it
	 * to double.
	 */
	public static String getMemorySize(File file) {
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		long totalBlocks = statFs.getBlockCount();
		return formatSize(blockSize * totalBlocks);
	}
	
	/**
	 * Counts only the blocks StatFs reports as available to applications.
	 */
	public static String getAvailableMemorySize(File file) {
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return formatSize(blockSize * availableBlocks);
	}
	
	/**
	 * Divides by 1024 per step from Byte up to TB, rounding half up with no space before the
	 * suffix. Byte, KB and MB are whole numbers, while GB and TB get two decimals. For example,
	 * 1536 becomes 1.5 KB and prints 2KB, 3221225472 steps through 3145728 KB and 3072 MB to print
	 * 3.00GB, and 500 prints 500Byte.
	 */
	public static String formatSize(double size) {
		String suffix = "Byte";
		double fileSize = size;
		DecimalFormat formater = new DecimalFormat("0");
		if (fileSize >= 1024) {
			suffix = "KB";
			fileSize = fileSize / 1024;
			if (fileSize >= 1024) {
				suffix = "MB";
				fileSize = fileSize / 1024;
			}
			// Each later check can pass only if the previous division left 1024 or more, so the
			// suffix advances one unit at a time.
			if (fileSize >= 1024) {
				suffix = "GB";
				fileSize = fileSize / 1024;
				formater = new DecimalFormat("0.00");
			}
			if (fileSize >= 1024) {
				suffix = "TB";
				fileSize = fileSize / 1024;
				formater = new DecimalFormat("0.00");
			}
		}
		formater.setRoundingMode(RoundingMode.HALF_UP);
		StringBuilder resultBuffer = new StringBuilder(formater.format(fileSize) + "");
		if (suffix != null) {
			resultBuffer.append(suffix);
		}
		return resultBuffer.toString();
	}
	
}
