/*
 * Handles a tap on a Bluetooth device list row: the row's text becomes the target device name on
 * the setup activity, which is then asked to move to the connecting state.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class BluetoothDeviceClickListener implements AdapterView.OnItemClickListener {

    final ActNetworkSetup setup;

    BluetoothDeviceClickListener(ActNetworkSetup outer) {
        setup = outer;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The cast assumes each row view is a TextView, and the displayed text itself is used as
        // the target name.
        setup.btTargetName = ((TextView) view).getText().toString();
        Log.i(ActNetworkSetup.TAG, "Selected bt device: " + setup.btTargetName);
        setup.setNextState(NetState.STATE_CONNECTING);
    }
}
