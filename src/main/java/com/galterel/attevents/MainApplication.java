/*
 * Starts the app process and supplies the host that builds the React Native JavaScript runtime.
 * The host combines the autolinked package list with five packages added by hand, loads the bundle
 * entry module named index and turns developer support off. At startup the native library loader
 * is initialized before the Flipper hook and the Play services check, whose result is only logged.
 */
package com.galterel.attevents;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.BV.LinearGradient.LinearGradientPackage;
import com.galterel.attevents.orientation.OrientationPackage;
import com.galterel.kalturaplayer.KalturaVideoPlayerPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    
            /**
             * Cached on the first getResources() call and returned unchanged after that.
             */
            private Resources resources =null;


    private static final String TAG = "MainApplication";
      private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          // The manual packages are appended, so they come after the autolinked ones in the
          // returned list.
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.addAll(Arrays.<ReactPackage>asList(
            // Packages added manually
            new LinearGradientPackage(),
            new ReactVideoPackage(),
            new OrientationPackage(),
            new KalturaVideoPlayerPackage(),
            new LottiePackage()

          ));
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          // Name of the JS entry module the host resolves the bundle from.
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }
      };

      @Override
      public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
      }

      @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader is set up right after super.onCreate() so native code can load before the React
    // instance manager is requested on the next line.
    SoLoader.init(this, /* native exopackage */ false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

          // Check play services
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Only logs the outcome: success, an update-required result, or any other code printed
            // as a number; startup continues in every case.
            switch (result) {
                case ConnectionResult.SUCCESS:
                    Log.d(TAG,"Play service available success");
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    Log.d(TAG,"SERVICE_VERSION_UPDATE_REQUIRED");
                    break;
                default:
                    Log.d(TAG,"unknown services result: "+result);
            }

      
  }

  @Override
  public Resources getResources() {
    if (resources == null){
      resources = super.getResources();

    }
    return resources;
  }

  private static void initializeFlipper(
                Context context, ReactInstanceManager reactInstanceManager) {
        }
}
