package com.mivetix.iride.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application class (android:name in the manifest). It keeps the application context for the
 * static helpers and sets up the image loader and the default fonts before the first screen.
 */
public class IRideApplication extends Application {

    private static final String REGULAR_FONT_PATH = "fonts/Lato-Regular.ttf";
    private static final String BOLD_FONT_PATH = "fonts/Lato-Bold.ttf";

    /**
     * Holds the application context, not an activity, so keeping it for the whole process holds no
     * screen.
     */
    private static Context mContext;

    /**
     * Null until onCreate has run, which is why some callers check the result.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the helpers see it during the rest of startup.
        mContext = getApplicationContext();

        // The driver photos are loaded with ImageLoader.displayImage, which needs a configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));

        // The same collection as ReservationControl, so TypefaceHelper.typeface works on any screen.
        TypefaceCollection collection = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), REGULAR_FONT_PATH))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), BOLD_FONT_PATH))
                .create();
        TypefaceHelper.init(collection);
    }
}
