/*
 * Stateless static helpers for a video player. They look up a file path in the media store, build
 * thumbnails, read the app version and sort media by name. They also format sizes and durations,
 * spot files inside dot-folders, find storage volumes from the primary external storage plus the
 * output of df, and pack string or int arrays into one string. The last helper names the CPU
 * architecture from the Build ABI fields and /proc/cpuinfo. The methods share no state, but each
 * serialize method must be paired with its matching deserialize method, because both rely on the
 * same separator.
 */
package com.module.videoplayer.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.StorageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.StringTokenizer;

public class VideoUtils {
	public static void logInfo(String msg) {
    }

    public static void logError(String msg) {
    }
    
    /**
     * Returns the DATA column of the first row the content resolver gives for the URI. It returns
     * "" when the cursor is null or empty, or when getColumnIndexOrThrow throws
     * IllegalArgumentException because the column is missing.
     */
    public static String getContentPath(Context context, Uri contentUri) {
        Cursor cursor = null;
        
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            
            if(cursor == null || cursor.getCount() == 0)
                return "";
            
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            
            return cursor.getString(column_index);
        }catch(IllegalArgumentException e){
        	logError("[getContentPathFromURI] IllegalArgumentException = " + e);
        }finally {
            // The finally block also runs after the early returns, so every cursor that was opened
            // gets closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return "";
    }
    
    /**
     * Uses the platform's video thumbnail extractor at MINI_KIND size. It returns null when no
     * frame can be extracted, and ThumbnailTask relies on that to fall back to its own decoder.
     */
    public static Bitmap createThumbnail(Context context, String path){
    	 // MINI_KIND thumbnail
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

        return thumb;
    }
    
    /**
     * Returns versionName from the package manager. A null context, or any exception from the
     * lookup, yields "".
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo;

            if (context != null) {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                return pInfo.versionName;
            }
        } catch (Exception e) {}

        return "";
    }

    /**
     * Sorts MediaFileData alphabetically, ignoring case, by lower-casing both names with the
     * default locale. Because the Comparator is raw, any other element type fails the cast with
     * ClassCastException.
     */
    public static class MediaNameComparator implements Comparator {
        public int compare(Object first, Object second) {
            MediaFileData f1 = (MediaFileData)first;
            MediaFileData f2 = (MediaFileData)second;

            return compareNames(f1,f2);
        }

        public int compareNames(MediaFileData f1, MediaFileData f2) {
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    }
    
    /**
     * Picks a unit from binary thresholds and prints two decimals using the default locale. For
     * example, 1536 is below 1048576, so it becomes 1536 / 1024 = "1.50KB". Anything under 1024,
     * negatives included, is printed in the byte form, such as "512.00byte".
     */
    public static String formatFileSize(long fileSize) {
    	double divide = 1024.0;
        String str;
        
        if(fileSize < 1024) {
            str = String.format("%.2fbyte", (double)fileSize);
        } else if (fileSize < 1048576) {
            str = String.format("%.2fKB", (double)fileSize / divide);
        }else if (fileSize < 1073741824) {
            str = String.format("%.2fMB", (double)fileSize / (divide * divide));
        }else{
            double value = (double)fileSize / (divide * divide * divide);
            if(value < 0)
                value = 0;
            str = String.format("%.2fGB", value);
        }

        return str;
    }
    
    /**
     * Takes milliseconds and truncates them to whole seconds. The hour field appears only when it
     * is non-zero. For example, 3723000 gives 3723 s, then 62 min 3 s, then 1 h 2 min, printed as
     * "1:02:03". By contrast, 125000 gives "2:05".
     */
    public static String formatDuration(long duration) {
        String format;

        duration/=1000;
        long min = duration / 60;
        long secs = duration % 60;
        long hour = 0;
        
        if (min >= 60) {
            hour = min / 60;
            min %= 60;
        }

        if(hour > 0)
            format = String.format("%d:%02d:%02d", hour, min, secs);
        else
            format = String.format("%d:%02d", min, secs);

        return format;
    }
    
    /**
     * Checks only the parent folders, not the file's own name. A single folder segment starting
     * with "." is enough: "/sdcard/.cache/a.mp4" is hidden, while "/sdcard/.a.mp4" is not.
     */
    public static boolean isHiddenFile(File f){
    	String[] paths = f.getParent().split("/");
        boolean result = false;
        
        for(String path : paths){
        	if(path.startsWith(".")){
        		result = true;
        		break;
        	}
        }
        
        return result;
    }
    
    /**
     * Builds the storage list. When external storage is mounted, the primary storage is placed at
     * index 0. Extra volumes come from the lines of the shell df command that contain the same
     * root folder as the primary path.
     */
    public static ArrayList<StorageData> getStorages(){
        ArrayList<StorageData> storages = new ArrayList<StorageData>();
        String primary_storage_path = Environment.getExternalStorageDirectory().getPath();
        int primary_storage_removable = (Environment.isExternalStorageRemovable()) ? 1 : 0;
        int primary_storage_readonly = 0;
        String storage_status = Environment.getExternalStorageState();
        // A read-only mount still counts as mounted, and it is flagged read-only just below.
        boolean mounted = (storage_status.equals(Environment.MEDIA_MOUNTED) || storage_status.equals(Environment.MEDIA_MOUNTED_READ_ONLY));

        primary_storage_readonly = (storage_status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) ? 1 : 0;

        HashSet<String> paths = new HashSet<>();
        int id = 1;
        // This stays "" when the storage is unmounted or its path has neither root. In that case
        // every df line only logs, and the result holds the primary entry at most.
        String storage_tag = "";

        if(mounted){
            int primary_storage_id = -1;

            paths.add(primary_storage_path);

            // A removable primary storage takes id 1 and the next storage id 2
            if(primary_storage_removable == 1){
                primary_storage_id = 1;
                id = 2;
            }

            storages.add(0, new StorageData(primary_storage_path, primary_storage_readonly, primary_storage_removable, primary_storage_id));

            if(primary_storage_path.contains("/mnt"))
                storage_tag = "/mnt";
            else if(primary_storage_path.contains("/storage"))
                storage_tag = "/storage";
        }
        
        VideoUtils.logInfo("[getStorages] storage_tag = " + storage_tag);

        BufferedReader buf_reader = null;
        
        try {
			Process process = new ProcessBuilder("df").start();
			buf_reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String path = "";
			
			while((line = buf_reader.readLine()) != null) {
                VideoUtils.logInfo("[getStorages] LINE = " + line);

                if (storage_tag != null && storage_tag.length() > 0){
                    if(line.contains(storage_tag)){
                        // StringTokenizer treats each character of this string as a delimiter, so
                        // '[', ']', space and tab all split tokens; it is not a regex.
                        StringTokenizer tokens = new StringTokenizer(line, "[ \t]");
                        int max = tokens.countTokens();
                        float size_gb = 0f;
                        int readonly = 1;

                        // /dev/block/vold/179:65 61096360 39184176 21912184 64% /storage/sdcard1
                        // /dev/mapper/xdata 7612396 5260660 2221960 71% /data
                        if(max > 5){
                            if(tokens.hasMoreTokens())
                                tokens.nextToken();

                            if(tokens.hasMoreTokens()) { // 7612396
                                try {
                                    size_gb = Float.parseFloat(tokens.nextToken()) / (1024f * 1024f);
                                } catch (Exception e) {
                                }
                            }

                            while(tokens.hasMoreTokens())
                                path = tokens.nextToken();
                        }else{
                            // In the short form the first token is the path. The size counts only
                            // if the next token carries a "G" suffix, so "14.7G" gives 14.7.
                            if(tokens.hasMoreTokens())
                                path = tokens.nextToken();

                            // [ENGB] /storage/sdcard1 on /storage/sdcard1 type vfat (rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0002,dmask=0002,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8)
                            if(tokens.hasMoreTokens()) {
                                String gb_tag = tokens.nextToken();

                                if (gb_tag.contains("G")) {
                                    gb_tag = gb_tag.replace("G", "");

                                    try {
                                        size_gb = Float.parseFloat(gb_tag);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // The path set stops the primary storage, or a volume listed twice, from
                        // being added again.
                        if(!paths.contains(path)){
                            VideoUtils.logInfo("[getStorages] PATH = " + path + ", SIZE = " + size_gb);

                            // A volume is kept only if it is larger than 1 GB and its line is none
                            // of the listed system, secure, tmpfs or legacy mounts. Unparsed sizes
                            // stay 0, so those lines are dropped.
                            if(size_gb > 1 && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs") && !line.contains("legacy")){
                                File f = new File(path);

                                // Writability is tested live on the folder, and every volume found
                                // this way is marked removable.
                                readonly = f.canWrite() ? 0 : 1;

                                paths.add(path);

                                StorageData storage = new StorageData(path, readonly, 1, id);
                                VideoUtils.logInfo(storage.toString());
                                storages.add(storage);

                                // Ids climb from 1, or from 2 when a removable primary storage
                                // already took 1.
                                id++;
                            }
                        }
                    }
                }else{
                    VideoUtils.logError("[getStorages] EMPTY EXTERNAL STORAGE");
                }
			}
		} catch (Exception e) {
			
		}finally{
			try{
				if(buf_reader != null)
					buf_reader.close();
			}catch(IOException io){
				
			}
		}

        return storages;
    }

    /**
     * Joins the values with the fixed "a_r_r_a_y" separator. A value that contains that text
     * splits apart on deserialize.
     */
    public static String serializeStrings(String[] values){
        return TextUtils.join("a_r_r_a_y", values);
    }

    /**
     * Each int is written in decimal and joined with the same separator, so {1, 2, 3} becomes
     * "1a_r_r_a_y2a_r_r_a_y3".
     */
    public static String serializeInts(int[] values){
        String[] ints = new String[values.length];
        int total = values.length;
        int i = 0;

        for(i = 0;i < total;i++)
            ints[i] = String.format("%d", values[i]);

        return TextUtils.join("a_r_r_a_y", ints);
    }

    /**
     * String.split treats the separator as a regex and drops trailing empty strings, so trailing
     * empty values are lost on the way back.
     */
    public static String[] deserializeStrings(String values){
        return values.split("a_r_r_a_y");
    }

    public static int[] deserializeInts(String values){
        String[] ints = values.split("a_r_r_a_y");
        int[] int_values = new int[ints.length];
        int i = 0;
        int total = ints.length;

        for(i = 0;i < total;i++){
            try {
                // An element that fails to parse is left as 0 in the result, and the remaining
                // elements are still read.
                int_values[i] = Integer.parseInt(ints[i]);
            }catch (NumberFormatException e){

            }
        }

        return int_values;
    }

    /**
     * First sets flags from the primary ABI, or from the secondary ABI for the ARM variants. It
     * then scans /proc/cpuinfo and only adds flags: a later line never clears one.
     */
    public static String getCpuArchitecture(){
        boolean arm_v8 = false;
        boolean arm = false;
        boolean arm_v7 = false;
        boolean neon = false;
        boolean x86 = false;
        boolean mips = false;

        if (Build.CPU_ABI.equals("arm64-v8a") || Build.CPU_ABI2.equals("arm64-v8a")) {
            arm_v8 = true;
        }else if(Build.CPU_ABI.equals("armeabi-v7a") || Build.CPU_ABI2.equals("armeabi-v7a")){
            arm = true;
            arm_v7 = true;
        }else if(Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI2.equals("armeabi")){
            arm = true;
        }else if(Build.CPU_ABI.equals("x86")){
            x86 = true;
        }else if(Build.CPU_ABI.equals("mips")){
            mips = true;
        }

        try {
            boolean vfp = false;
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream);
            String line;
            String str;

            while ((line = in.readLine()) != null) {
                if (!arm_v8 && line.contains("ARMv8")) {
                    arm_v8 = true;
                }

                if (!arm_v7 && line.contains("ARMv7")) {
                    arm = true;
                    arm_v7 = true;
                }

                if (!arm_v8 && !arm_v7 && !arm && line.contains("ARMv6")) {
                    arm = true;
                }

                // x86 and MIPS markers in cpuinfo count only when no ARM flag has been set, so an
                // ARM device is never reported as either.
                if (!arm && !arm_v7 && !arm_v8 && !x86 && line.contains("clflush size")) {
                    x86 = true;
                }

                if (!arm && !arm_v7 && !arm_v8 && !x86 && !mips && line.contains("microsecond timers")) {
                    mips = true;
                }

                if (!neon && line.contains("neon")) {
                    neon = true;
                }

                if (!vfp && line.contains("vfp")) {
                    vfp = true;
                }
            }

            fstream.close();

            // The precedence is MIPS, then X86, ARMv8, ARMv7, ARMv6, with "ARM" when no flag is
            // set. For example, an armeabi-v7a ABI plus a cpuinfo line mentioning "neon" gives
            // "ARMv7 NEON".
            if (mips) {
                str = "MIPS";
            } else if (x86) {
                str = "X86";
            } else if (arm_v8) {
                str = "ARMv8";
            } else if (arm_v7) {
                if (neon)
                    str = "ARMv7 NEON";
                else if (vfp)
                    str = "ARMv7 VFP";
                else
                    str = "ARMv7";
            } else if (arm) {
                if (vfp)
                    str = "ARMv6 VFP";
                else
                    str = "ARMv6";
            } else {
                str = "ARM";
            }

            return str;
        }catch(IOException e){

        }

        // Reached when /proc/cpuinfo cannot be opened or read.
        return "";
    }
}
