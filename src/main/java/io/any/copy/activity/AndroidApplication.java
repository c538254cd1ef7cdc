package io.any.copy.activity;

import android.app.Application;
import android.content.Context;

import any.copy.io.R;

import com.parse.Parse;
import com.parse.ParseObject;

import io.any.copy.entity.BuyRecord;
import io.any.copy.entity.ParseNote;

import unnamed.AppState;
import unnamed.AppUtil;

/**
 * The application object. It is the app-wide Context behind getInstance() and sets up Parse with
 * the server URL and app id from the string resources.
 */
public class AndroidApplication extends Application {

    private static AndroidApplication instance;

    public static AndroidApplication getInstance() {
        return instance;
    }

    /**
     * The instance is set here as well, because content providers are created before onCreate and
     * already use it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ParseObject.registerSubclass(ParseNote.class);
        ParseObject.registerSubclass(BuyRecord.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(AppUtil.getStaticKey())
                .server(getString(R.string.parse_server_url))
                .build());

        AppState.fetchConfigIfStale();
    }
}
