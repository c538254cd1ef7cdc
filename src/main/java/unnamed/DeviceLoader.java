package unnamed;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

/**
 * Loads the signed-in user's devices, each an installation with "model", "deviceId" and "status".
 * Clients may not query installations, so the cloud function listParseInstallations returns them.
 * A failed call gives null, which DeviceListFragment shows as a network error.
 */
public class DeviceLoader extends AsyncTaskLoader<List<ParseObject>> {

    private List<ParseObject> devices;

    public DeviceLoader(Context context) {
        super(context);
    }

    @Override
    public List<ParseObject> loadInBackground() {
        try {
            return ParseCloud.callFunction("listParseInstallations", new HashMap<String, Object>());
        } catch (ParseException e) {
            Logger.logException("DeviceLoader", e);
            return null;
        }
    }

    @Override
    public void deliverResult(List<ParseObject> data) {
        devices = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (devices != null) {
            deliverResult(devices);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        devices = null;
    }
}
