package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth radio (registered in robolectric.properties): it starts
 * switched on, and enable()/disable() step through the same states as a real radio, broadcasting
 * ACTION_STATE_CHANGED with EXTRA_STATE and EXTRA_PREVIOUS_STATE for each step.
 */
@Implements(BluetoothAdapter.class)
public class BluetoothRadioShadow extends ShadowBluetoothAdapter {

    public BluetoothRadioShadow() {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    protected boolean enable() {
        if (!isEnabled()) {
            step(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON);
            step(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        }
        return true;
    }

    @Implementation
    protected boolean disable() {
        if (isEnabled()) {
            step(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF);
            step(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        }
        return true;
    }

    private void step(int previousState, int state) {
        setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previousState)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
