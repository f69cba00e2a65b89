/*
 * Gathers static Android helpers: tag-based fonts for text views, stream and asset copying, URL
 * and price formatting, dp-to-pixel conversion, small text files in public Downloads or
 * app-private storage, device-ID lookup with developer-device checks, keyboard hiding and
 * int-to-boolean conversion. The only shared state is the pair of cached typefaces, which only
 * loadFonts assigns and getFont reads. The internal-storage methods share checkForFile, which
 * writeIntoInternalStorage uses in its log and returnInternalStorageInfo uses to tell a missing
 * file from a failed read. Many I/O failures are caught and printed rather than thrown, so callers
 * get null, empty or partial results.
 */
package com.mivetix.iride.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.mivetix.iride.R;
import com.mivetix.iride.application.IRideApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helper methods.
 */
public class Utils {
    /**
     * Length of the card-number prefix the *_TYPE patterns below are written for; each matches
     * exactly four digits, e.g. "5105" matches REGX_MC_TYPE.
     */
    public static final int CC_LEN_FOR_TYPE = 4;

    public static final String REGX_VISA_TYPE = "^4[0-9]{3}?";

    public static final String REGX_MC_TYPE = "^5[1-5][0-9]{2}$";

    public static final String REGX_DISCOVER_TYPE = "^6(?:011|5[0-9]{2})$";

    public static final String REGX_AMEX_REG_TYPE = "^3[47][0-9]{2}$";

    public static final String REGX_DINERS_CLUB_TYPE = "^3(?:0[0-5]|[68][0-9])[0-9]$";

    /**
     * The full-number patterns fix the total length: 16 digits here and in REGX_MC and
     * REGX_DISCOVER, 15 in REGX_AMEX (3, then 4 or 7, then 13 digits) and 14 in REGX_DINERS_CLUB.
     */
    public static final String REGX_VISA = "^4[0-9]{15}?";

    public static final String REGX_MC = "^5[1-5][0-9]{14}$";

    public static final String REGX_DISCOVER = "^6(?:011|5[0-9]{2})[0-9]{12}$";

    public static final String REGX_AMEX = "^3[47][0-9]{13}$";

    public static final String REGX_DINERS_CLUB = "^3(?:0[0-5]|[68][0-9])[0-9]{11}$";

    private static final String REGULAR_FONT_PATH = "fonts/Lato-Regular.ttf";

    private static final String BOLD_FONT_PATH = "fonts/Lato-Bold.ttf";

    private static final String BOLD = "bold";

    private static final String CHARSET = "UTF-8";

    private static final String TAG = "iRide Utils";

    /**
     * Cached typefaces read by getFont; they start as null and only loadFonts assigns them.
     */
    private static Typeface mBoldFont = null;

    private static Typeface mRegularFont = null;

    public static float getScreenDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Points both cached typefaces at the platform's default regular and bold faces.
     */
    private static void loadFonts(Context context) {
        context.getAssets();
        mRegularFont = Typeface.DEFAULT;
        mBoldFont = Typeface.DEFAULT_BOLD;
    }

    private static Typeface getFont(View v) {
        // A view tagged with exactly the string "bold" gets the bold face; any other tag,
        // including null, gets the regular one.
        return BOLD.equals(v.getTag()) ? mBoldFont : mRegularFont;
    }

    /**
     * Sets the font of a text view according to its tag.
     *
     */
    public static void setViewFont(View view) {
        // A null view, or one that is not a TextView, is left unchanged.
        if (view != null) {
            // get the view font from tag
            final Typeface tf = getFont(view);
            // resolve view type and set font
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(tf);
            }
            return;
        }
    }

    public static void setFontForAllView(ViewGroup viewTree) {
        // Hands the whole tree to TypefaceHelper instead of the tag-based cached fonts that
        // setViewFont uses.
        TypefaceHelper.typeface(viewTree);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently with
     * partial output, and neither stream is closed, so the caller owns both.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            while(true)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the failure message is only logged.
     */
    public static Bitmap GetImageFromAssets(Context context, String image) {
        Bitmap bitmap;
        AssetManager assetManager = context.getAssets();

        InputStream is;
        bitmap = null;
        try {
            is = assetManager.open(image);
            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {

            Console.d("Application Find",e.getMessage());
        }

        return bitmap;

    }

    /**
     * This method returns the encoded string. The system is using the UTF-8
     * encoding logic
     * 
     * @param text
     *            , Text to be encoded
     * @return , encoded string
     * @see {@link URLEncoder}
     */
    public static String encode(final String text) {

        try {
            // Form-encodes in UTF-8, e.g. "a b&c" becomes "a+b%26c"; on any exception the input
            // comes back as given.
            return URLEncoder.encode(text, CHARSET);
        } catch (Exception e) {
            return text;
        }
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension scales by the display density, e.g. 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * A null price formats as zero; a non-numeric string throws NumberFormatException from
     * parseDouble. Example: "12.5" gives "$12.50".
     */
    public static String formatPrice(String price) {
        double amount = 0;

        if(price != null)
            amount = Double.parseDouble(price);

        return formatPrice(amount);
    }

    public static String formatPrice(double amount) {
        // Always US-dollar formatting whatever the device locale, with two decimals and thousands
        // separators, e.g. 1234.5 gives "$1,234.50".
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    public static String getURL(String url, RequestParams params)
    {
        // Appends with & when the URL already has a query, otherwise starts one with ?, e.g.
        // "/rides?page=1" plus params "x=2" gives "/rides?page=1&x=2"; the params' string form is
        // used as is.
        if (url.contains("?"))
            url += "&" + params;
        else
            url += "?" + params;
        return url;
    }

    /**
     * Replaces any same-named file in the public Downloads directory with one holding value,
     * written in the platform default charset.
     */
    public static void writeToDownloadDirectory(String fileName, String value){
        Console.wtf("Utils.java", "writing file " + fileName);

        //first try and delete any files within the download directory
        File root = android.os.Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // listFiles returns null if the directory cannot be read; then nothing is deleted.
        File[] files =  root.listFiles();
        for(int i = 0; files != null && i < files.length; i ++){
            // Only a file of exactly this name is deleted.
            if(files[i].getName().equals(fileName))
                files[i].delete();
        }

        File dir = android.os.Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File f = new File(dir + "/" + fileName);
        try {
            // A failed createNewFile is only printed; opening the FileOutputStream below still
            // creates the file if it can.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream  fOut = null;
        try {
            // If opening fails nothing is written.
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        //put the string into the new file
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

        try {
            myOutWriter.append(value);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closing the writer flushes the appended text; without it the content could remain in
            // the writer's buffer.
            myOutWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (fOut != null)
                fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeIntoInternalStorage(Context context, String fileName, String s) {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any existing content, and the bytes use the platform default
            // charset; failures are only logged, and the last log line reports whether the file
            // exists either way.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(s.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Console.wtf("Utils", "problem writing file to internal storage");
        }
        Console.wtf("Utils", "file added = "+ Utils.checkForFile(context, fileName));
    }

    // Returns the first line of the file, "" if the file is missing, or null if reading fails.
    public static String returnInternalStorageInfo(Context context, String fileName) throws IOException {
        if(checkForFile(context, fileName)) {
            String ret = null;
            try {
                FileInputStream fileInputStream = context.openFileInput(fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                // Only the first line is kept, so text containing line breaks comes back cut
                // short; an empty file also yields null, the same as a failed read.
                ret = bufferedReader.readLine();
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
        return "";
    }

    public static boolean checkForFile(Context context, String fileName){
        boolean yes;
        // getFileStreamPath resolves the name inside the app's private files directory, where
        // openFileOutput and openFileInput also work.
        File file = context.getFileStreamPath(fileName);
        if(file.exists()){
            yes = true;
        } else{
            yes = false;
        }
        return yes;
    }

    public static boolean deleteInternalFile(Context context, String fileName){
        Console.wtf("Utils", "Deleting internal file " + fileName);
        boolean ret;
            File fileToDelete = context.getFileStreamPath(fileName);
        // delete returns false both when the file is missing and when removal fails.
        ret = fileToDelete.delete();
        return ret;
    }

    /**
     * False for null, empty, or the word null in any case, e.g. "NULL"; whitespace such as " "
     * still returns true.
     */
    public static boolean notNullNotEmpty(String s){
        boolean ret;
        if(s == null){
            ret = false;
        } else if(s.length() < 1){
            ret = false;
        } else if (s.matches("")){
            ret = false;
        } else if(s.toLowerCase().matches("null")){
            ret = false;
        } else{
            ret = true;
        }
        return ret;
    }

    //falls back to the Wi-Fi MAC address when the telephony device id is unavailable.
    public static String getDeviceID(Context context){
        String ret = null;

        // A null context falls back to the application context; if that is null too, the method
        // returns null.
        if (context == null){
            context = IRideApplication.getContext();
        }

        if(context != null) {
            TelephonyManager phonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            if(phonyManager.getDeviceId() != null){
                ret = phonyManager.getDeviceId();
            } else {
                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                ret = wifiInfo.getMacAddress();
            }
        }

        return ret;
    }

    public static boolean isDeveloperDevice(){
        boolean ret = false;

        Context applicationContext = IRideApplication.getContext(); // Recover Context.
        if(applicationContext != null){
            // The ID is tested with matches, so each resource string acts as a regular expression
            // that must match the whole ID.
            if(getDeviceID(applicationContext).matches(applicationContext.getString(R.string.DEVELOPER_GENY)) ||
                    getDeviceID(applicationContext).matches(applicationContext.getString(R.string.DEVELOPER_NATE_LG_PHONE_ID))){
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Same check as the no-argument overload, using the given context instead of the application
     * context.
     */
    public static boolean isDeveloperDevice(Context c){
        boolean ret = false;

        if(c != null) {
            if (getDeviceID(c).matches(c.getString(R.string.DEVELOPER_GENY)) ||
                    getDeviceID(c).matches(c.getString(R.string.DEVELOPER_NATE_LG_PHONE_ID))) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isDeveloperDeviceACRA(Context c){
        boolean ret = false;

        if(c != null) {
            // Checks only the second of the two developer ID resources.
            if (getDeviceID(c).matches(c.getString(R.string.DEVELOPER_NATE_LG_PHONE_ID))) {
                ret = true;
            }
        }
        return ret;
    }

    public static void hideKeyboard(Context c, View v) {
        if (c != null && v != null) {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard unconditionally for the window that v is attached to.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static boolean boolFromInt(int x){
        boolean ret = false;
        // Only 1 maps to true; 0 and every other value, e.g. 2 or -1, give false.
        if(x == 0){
            ret = false;
        } else if(x == 1){
            ret = true;
        }
        return ret;
    }
}
