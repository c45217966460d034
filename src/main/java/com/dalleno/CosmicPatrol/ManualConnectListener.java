/*
 * Validates the IP address and port typed into the manual connect dialog. When both pass, it
 * stores the port on the setup activity and asks the activity to move to the connecting state. The
 * address checks run first and leave the dialog open on failure. The port check runs after the
 * dialog is dismissed, so a bad port only shows a toast.
 */
package com.dalleno.CosmicPatrol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

final class ManualConnectListener implements DialogInterface.OnClickListener {

    final ActNetworkSetup setup;

    ManualConnectListener(ActNetworkSetup outer) {
        setup = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Dialog d = (Dialog) dialog;

        // The IP and the port text are trimmed, so " 5000" is read as port 5000.
        setup.remoteIp = ((TextView) d.findViewById(R.id.Net_ipContent)).getText().toString().trim();
        String portString = ((TextView) d.findViewById(R.id.Net_portContent)).getText().toString().trim();

        // The trimmed input is compared as a string with the device's own ipAddress, so entering
        // your own address is refused before the syntax check.
        if (setup.remoteIp.equals(setup.ipAddress)) {
            Notifier.showToastForDuration(setup.context, R.string.ErrNet_SameAddress, Toast.LENGTH_LONG);
            Log.e(ActNetworkSetup.TAG, "Remote address is same as own: '" + setup.remoteIp + "'");
            return;
        }
        
        // general syntax check
        if (!Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", setup.remoteIp)) {
            Notifier.showToastForDuration(setup.context, R.string.ErrNet_InvalidAddress, Toast.LENGTH_LONG);
            Log.e(ActNetworkSetup.TAG, "Invalid remote address syntax: '"
                    + setup.remoteIp + "'");
            return;
        }
        
        // This is reached only when the address passed both checks, and the dialog closes here
        // before the port is examined.
        d.dismiss();
        
        // The value -1 only shows up in the log line when parsing fails.
        int port = -1;
        // Zero means no error, and any other value is the string resource shown in the toast.
        int messageForUser = 0;
        try {
            port = Integer.parseInt(portString);
            // Accepted ports are 4001 to 65535: 4000 is rejected, 4001 passes and 65536 is
            // rejected.
            if ((port <= 4000) || (port > 65535)) {
                messageForUser = R.string.ErrNet_InvalidPort;
            }
        } catch (NumberFormatException e) {
            // Non-numeric or empty text, such as "abc" or "", lands here and is treated like an
            // out-of-range port.
            messageForUser = R.string.ErrNet_InvalidPort;
        }
        
        Log.i(ActNetworkSetup.TAG, "connect manually: " + setup.remoteIp + ":" 
                + portString + " as " + port);
        
        // Example: "5000" parses to 5000 and passes the range check, so manualPort becomes 5000
        // before the state change is requested.
        if (messageForUser == 0) {
            setup.manualPort = port;            
            setup.setNextState(NetState.STATE_CONNECTING);
            
        } else {
            Notifier.showToast(setup.context, R.string.ErrNet_InvalidPort);
            Log.e(ActNetworkSetup.TAG, "User address input failure: " 
                    + setup.context.getString(R.string.ErrNet_InvalidPort));
        }
    }
}
