/*
 * Shows the user's registered devices and lets the user ask for any device other than this one to
 * be erased remotely. The devices come from DeviceLoader on loader id 9. onCreateView must run
 * before onViewCreated, which builds the adapter, starts the load and shows any notification
 * passed in the arguments. Load results go to renderDevices, which fills DeviceAdapter or shows
 * the error text. Each row's button opens a confirmation dialog, then requestRemoteErase calls a
 * Parse cloud function behind a blocking progress dialog, and a successful result reloads the
 * list.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import any.copy.io.R;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends BaseAlertFragment implements LoaderManager.LoaderCallbacks<List<ParseObject>> {

    /**
     * Created in onViewCreated; its device list is replaced by renderDevices on every non-empty
     * load.
     */
    private DeviceAdapter adapter;
    private ListView deviceList;
    /**
     * Container for both the progress bar and the empty_text view; showLoading, showDeviceList and
     * showError switch between them.
     */
    private View emptyView;

    public static DeviceListFragment newInstance(Bundle arguments) {
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh and help actions appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // deviceList and emptyView were set in onCreateView, which runs before this method, so the
        // adapter can be attached here.
        adapter = new DeviceAdapter();
        deviceList.setAdapter(adapter);
        loadDevices();
        showNotificationMessage();
    }

    /**
     * Shows the arguments' "notification_message" text in an info dialog; with no arguments or no
     * such entry nothing is shown.
     */
    private void showNotificationMessage() {
        if(getArguments() != null) {
            CharSequence message = getArguments().getCharSequence("notification_message");
            if(message != null) {
                showAlert(getResources().getString(R.string.info), message);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.device_list, container, false);
        deviceList = (ListView) rootView.findViewById(android.R.id.list);
        emptyView = rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    private void loadDevices() {
        // The spinner is shown before the load starts; renderDevices or onLoaderReset replace it.
        showLoading();
        Loader loader = getLoaderManager().getLoader(9);
        // A missing or reset loader is created with initLoader, while an existing one is
        // restarted, so refresh always runs a new query instead of handing back the cached result.
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(9, null, this);
        } else {
            getLoaderManager().restartLoader(9, null, this);
        }
    }

    @Override
    public Loader<List<ParseObject>> onCreateLoader(int i, Bundle bundle) {
        return new DeviceLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<ParseObject>> listLoader, List<ParseObject> parseObjects) {
        onDevicesLoaded(listLoader, parseObjects);
    }

    public void onDevicesLoaded(Loader<List<ParseObject>> loader, List<ParseObject> devices) {
        renderDevices(devices);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        showError();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                loadDevices();
                break;
            case R.id.action_help:
                showHelpDialog();
                break;
        }

        // Both handled actions still return the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help)
                .setMessage(R.string.security_explain_total)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void reloadDevices() {
        loadDevices();
    }

    private void renderDevices(List<ParseObject> devices) {
        // A null or empty result is treated like a failed load: the network_error text is shown,
        // not an empty list.
        if(devices != null && devices.size() > 0) {
            adapter.setDevices(devices);
            adapter.notifyDataSetChanged();
            showDeviceList();
        } else {
            showError();
        }
    }

    private void showDeviceList() {
        deviceList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        // INVISIBLE rather than GONE keeps the list's space in the layout while the spinner shows.
        deviceList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.empty_text).setVisibility(View.INVISIBLE);
        emptyView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void showError() {
        // Swaps the spinner for the network_error message inside emptyView; the list's own
        // visibility is not changed here.
        emptyView.setVisibility(View.VISIBLE);
        ((TextView) emptyView.findViewById(R.id.empty_text)).setText(R.string.network_error);
        emptyView.findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Caches a row's views in the convertView tag so recycled rows skip findViewById.
     */
    public static class DeviceViewHolder {
        public TextView title;
        public Button actionButton;
    }

    /**
     * Inner class so it can use the fragment's getActivity and getResources; it also owns the
     * progress dialog of an erase call in flight.
     */
    class DeviceAdapter extends BaseAdapter {
        private List<ParseObject> devices = new ArrayList<ParseObject>();
        private LayoutInflater inflater;
        /**
         * Set by showProgress and dismissed from the cloud call's callback, so showProgress must
         * always run before dismissProgress.
         */
        private ProgressDialog progressDialog;

        public DeviceAdapter() {
            super();
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return getDevice(i);
        }

        public ParseObject getDevice(int pos) {
            return devices.get(pos);
        }

        public void setDevices(List<ParseObject> devices) {
            // Keeps the caller's list itself; notifyDataSetChanged must follow, as renderDevices
            // does.
            this.devices = devices;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are plain positions, so they change whenever the list is reloaded.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            DeviceViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_device, null);
                holder = new DeviceViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.device);
                holder.actionButton = (Button) convertView.findViewById(R.id.action_delete);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            holder.title.setText(devices.get(position).getString("model"));
            // A row is the current device when its "deviceId" equals NoteUtil.getAndroidId(); that
            // device cannot be erased from this list.
            boolean isCurrent = TextUtils.equals(devices.get(position).getString("deviceId"), NoteUtil.getAndroidId());
            // Set on every bind because a recycled row may carry another device's enabled state.
            holder.actionButton.setEnabled(!isCurrent);

            if (isCurrent) {
                holder.actionButton.setEnabled(false);
                holder.actionButton.setText(R.string.device_current);
            } else {
                // status -3 marks a device whose erase request is still pending
                if (devices.get(position).getInt("status") == -3) {
                    holder.actionButton.setText(R.string.device_locked);
                } else {
                    holder.actionButton.setText(R.string.device_erase);
                }

                // The listener is attached only for other devices; the current device's button is
                // disabled, so a listener left on a recycled view cannot fire.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status is read again at click time: a pending device (-3) gets the
                        // re-send dialog, any other status the first-time erase warning.
                        if (devices.get(position).getInt("status") == -3) {
                            confirmRequestErase(position);
                        } else {
                            confirmErase(position);
                        }
                    }
                });
            }

            return convertView;
        }

        private void confirmErase(final int position) {
            Logger.logInfo("DeviceListAdapter", ":::erase:" + position);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.device_erase_detail)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventTracker.maybePrompt(getActivity(), "erase_device");
                            // Only the positive button starts the erase; cancel just closes the
                            // dialog.
                            requestRemoteErase(position);
                        }
                    })
                    .create();
            dialog.show();
        }

        private void confirmRequestErase(final int position) {
            Logger.logInfo("DeviceListAdapter", ":::showRequestSent:" + position);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.info)
                    .setMessage(R.string.device_locked_detail)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventTracker.maybePrompt(getActivity(), "re_erase_device");
                            requestRemoteErase(position);
                        }
                    })
                    .create();
            dialog.show();
        }

        /**
         * Sends the device's model and deviceId with status -3 to the initRemoveParseInstallation
         * cloud function in the background; the callback runs once the call ends, with either a
         * result string or a ParseException.
         */
        private void requestRemoteErase(final int position) {
            // The progress dialog is not cancelable, so the user waits until handleResult
            // dismisses it.
            showProgress(getDevice(position).getString("model"));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("status", -3);
            params.put("model", getDevice(position).getString("model"));
            params.put("deviceId", getDevice(position).getString("deviceId"));
            ParseCloud.callFunctionInBackground("initRemoveParseInstallation", params, new FunctionCallback<String>() {

                @Override
                public void done(String result, ParseException e) {
                    handleResult(result, e);
                }

                public void handleResult(String result, ParseException e) {
                    // Once the fragment has left its activity, the dialogs' windows are gone.
                    if (!isAdded()) {
                        return;
                    }
                    dismissProgress();
                    // Success depends only on e being null; on success the returned string fills
                    // the message, on failure the network_error text takes its place.
                    showResult(e == null, e == null ? result : getResources().getString(R.string.network_error));
                }
            });
        }

        /**
         * On success the message uses the deactivated_success template, with the given text put in
         * bold at "model"; on failure the given text is the message. Only a successful call
         * reloads the list when OK is pressed, so the device shows its new status.
         */
        private void showResult(final boolean success, String model) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(success ? R.string.success : R.string.error)
                    .setMessage(success ? MessageBuilder
                            .from(getResources().getString(R.string.deactivated_success))
                            .put("model", model, TextStyle.BOLD).build() : model)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(success) {
                                reloadDevices();
                            }
                        }
                    }).create();
            dialog.show();
        }

        private void dismissProgress() {
            progressDialog.dismiss();
        }

        private void showProgress(String model) {
            progressDialog = new ProgressDialog(getActivity());
            // The sending_detail template gets the device model in bold.
            progressDialog.setMessage(MessageBuilder
                    .from(getResources().getString(R.string.sending_detail))
                    .put("model", model, TextStyle.BOLD).build());
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
}
