/*
 * Runs Bluetooth LE GATT operations one at a time from a process-wide queue, and keeps antenna,
 * onboarding and saved-device state in SharedPreferences. Callers enqueue a
 * BluetoothSerialOperation through add(); executeRunLoop() polls it and starts a BleTimeoutTask
 * for it. It then either hands the operation an already open BluetoothGatt, or connects first and
 * runs the operation after service discovery. Completion callbacks report to the current
 * operation, or to the last one once execution has stopped, and then call executeRunLoop() again,
 * which is what moves the queue forward. A timeout, a status 133 or GATT_FAILURE connection event,
 * or an explicit stopAllOperations() empties the queue, and nothing runs again until the next
 * add().
 */
package com.belmevio.kingselfaimingwifi.bluetoothutil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belmevio.kingselfaimingwifi.bluetoothutil.responses.FirmwareVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// Class responsible for managing the android BluetoothGatt interface for operation execution, this
// class is designed to ensure that operations are run in a serial , thread safe , timeout safe
// manner as per android's requirements for all bluetooth operations.
//
// Android bluetooth operations should be scheduled and executed in a serial manner
// or else unpredictable bugs will occur and stall/block the interface.
//
// All operations are to be created as BluetoothSerialOperation,
// and only executed through the 'add()' method , which enqueues the operation and executes the queue
// when necessary
public class BluetoothSerialDispatcher {


    private static final String TAG = "BluetoothSerialDispatcher";

    /**
     * The one preferences file used by every save and retrieve method below; it is public, so code
     * outside this class can name the same file.
     */
    public static final String SHARED_PREFS_FILE = "com.belmevio.kingselfaimingwifi.bluetoothutil.KingSelfAimingWifiPreferences";
    private static final String CONNECTED_DEVICE_ADDRESS = "com.belmevio.kingselfaimingwifi.bluetoothutil.KingSelfAimingWifiConnectedDeviceAddress";
    /**
     * Holds true while onboarding is still required: reads default to true, markOnboardingAsDone()
     * stores false and resetOnboardingProgress() stores true again.
     */
    private static final String ONBOARDING_REQUIRED = "com.belmevio.kingselfaimingwifi.bluetoothutil.KingSelfAimingWifiOnboardingDone";
    private static final String DEVICE_AUTHENTICATED = "com.belmevio.kingselfaimingwifi.bluetoothutil.KingSelfAimingWifiDeviceAuthenticated";
    /**
     * The six version keys hold the integer parts of a FirmwareVersion;
     * saveAntennaFirmwareInformation() writes them together and
     * retrieveAntennaFirmwareInformation() reads them back.
     */
    private static final String WIFI_BUILD_VERSION = "com.belmevio.kingselfaimingwifi.WIFI_BUILD_VERSION";
    private static final String WIFI_MINOR_VERSION = "com.belmevio.kingselfaimingwifi.WIFI_MINOR_VERSION";
    private static final String WIFI_MAJOR_VERSION = "com.belmevio.kingselfaimingwifi.WIFI_MAJOR_VERSION";
    private static final String BLE_BUILD_VERSION = "com.belmevio.kingselfaimingwifi.BLE_BUILD_VERSION";
    private static final String BLE_MINOR_VERSION = "com.belmevio.kingselfaimingwifi.BLE_MINOR_VERSION";
    private static final String BLE_MAJOR_VERSION = "com.belmevio.kingselfaimingwifi.BLE_MAJOR_VERSION";
    private static final String ANTENNA_SERIAL_NUMBER = "com.belmevio.kingselfaimingwifi.ANTENNA_SERIAL_NUMBER";

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static BluetoothSerialDispatcher mInstance;
    private final Context mApplicationContext;
    /**
     * Set by stopAllOperations() and cleared by add(); while it is set, executeRunLoop() discards
     * the queue instead of polling it.
     */
    private Boolean mStopAllOperations = false;

    // Thread safe interface for enqueueing and dequeueing of bluetooth operations
    private ConcurrentLinkedQueue<BluetoothSerialOperation> mSerialQueue;

    //key value store of already connected devices
    private ConcurrentHashMap<BluetoothDevice, BluetoothGatt> mConnectedGatts;
    /**
     * Operation that has been polled and not yet finished; null means the run loop is idle, which
     * is the condition add() uses to restart it.
     */
    private BluetoothSerialOperation mCurrentOperation;
    /**
     * Operation that was current when execution last stopped, kept so that late callbacks, such as
     * a disconnect after a timeout, still reach an operation through getMostRelevantOperation().
     */
    private BluetoothSerialOperation mLastOperation;
    /**
     * Timer of the current operation; it is cancelled whenever the next operation starts or all
     * operations are stopped.
     */
    private AsyncTask mCurrentTimeoutAsyncTask;


    /**
     * Private, so instances come only from getInstance(); both collections start empty.
     */
    private BluetoothSerialDispatcher(Context applicationContext) {
        mApplicationContext = applicationContext;
        mSerialQueue = new ConcurrentLinkedQueue<>();
        mConnectedGatts = new ConcurrentHashMap<>();
    }

    // Lazy init thread safe singleton
    public static synchronized BluetoothSerialDispatcher getInstance(Context appContext) {
        if (mInstance == null) {
            // Keeps the application context of whatever was passed, so the long-lived singleton
            // never holds an Activity; later calls ignore their argument.
            mInstance = new BluetoothSerialDispatcher(appContext.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized void add(BluetoothSerialOperation btSerialOperation) {
        Log.v(TAG, "Unblocking all operations");
        // Clearing the flag first matters: after stopAllOperations() the flag stays true, and
        // executeRunLoop() would then empty the queue, throwing this new operation away too.
        mStopAllOperations = false;
        mSerialQueue.add(btSerialOperation);
        Log.d(TAG, "Enqueued an operation to serial queue, queue size: " + mSerialQueue.size());

        // Restart the loop only when idle; otherwise the running operation's completion callback
        // calls executeRunLoop() and reaches this one in FIFO order. Example: adding A then B
        // starts A here, while B waits until A's callback finishes.
        if (mCurrentOperation == null) {
            executeRunLoop();
        }
    }

    public synchronized void closeGattForDevice(BluetoothDevice device) {
        // Removing the entry before closing means a later operation for this device reconnects
        // through connectGatt() instead of reusing the closed handle. A device with no open GATT
        // is skipped but still logged.
        BluetoothGatt gatt = mConnectedGatts.get(device);
        if (gatt != null) {
            mConnectedGatts.remove(device);
            gatt.close();
        }
        Log.i(TAG, "Closed BluetoothGatt for device: " + device.getAddress());
    }

    // used to prevent any more queued operations from executing,
    // generally used for flushing the blocks that may occur on errors preventing
    // other operations from being executed
    public synchronized void stopAllOperations() {
        Log.i(TAG, "Canceling all operations and current running timeout AsyncTask");
        // The running GATT call is not interrupted; the cleared queue and cacheLastOperation()
        // leave the loop idle, so its late callback finds nothing to run and the next add() starts
        // afresh.
        mStopAllOperations = true;
        if (mCurrentTimeoutAsyncTask != null) {
            // cancel(true) interrupts the waiting timer, and its isCancelled() check then keeps it
            // from stopping operations itself.
            mCurrentTimeoutAsyncTask.cancel(true);
        }
        mSerialQueue.clear();
        cacheLastOperation();
    }

    public void saveAntennaFirmwareInformation(FirmwareVersion firmwareVersion){
        // All six parts go through one editor and commit(), which writes synchronously, so a
        // following retrieve call sees a complete set.
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(BLE_MAJOR_VERSION, firmwareVersion.getBleMajorVersion());
        editor.putInt(BLE_MINOR_VERSION, firmwareVersion.getBleMinorVersion());
        editor.putInt(BLE_BUILD_VERSION, firmwareVersion.getBleBuildVersion());

        editor.putInt(WIFI_MAJOR_VERSION, firmwareVersion.getWifiMajorVersion());
        editor.putInt(WIFI_MINOR_VERSION, firmwareVersion.getWifiMinorVersion());
        editor.putInt(WIFI_BUILD_VERSION, firmwareVersion.getWifiBuildVersion());

        editor.commit();
    }

    public FirmwareVersion retrieveAntennaFirmwareInformation(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        // Parts never saved read back as 0.
        return new FirmwareVersion(
                sharedPref.getInt(BLE_MAJOR_VERSION, 0),
                sharedPref.getInt(BLE_MINOR_VERSION, 0),
                sharedPref.getInt(BLE_BUILD_VERSION, 0),
                sharedPref.getInt(WIFI_MAJOR_VERSION, 0),
                sharedPref.getInt(WIFI_MINOR_VERSION, 0),
                sharedPref.getInt(WIFI_BUILD_VERSION, 0)
        );
    }

    public void saveAntennaSerialNumber(String serialNumber){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(ANTENNA_SERIAL_NUMBER, serialNumber);
        editor.commit();
    }

    public String retrieveAntennaSerialNumber(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Returns "N/A" when no serial number has been saved.
        return sharedPref.getString(ANTENNA_SERIAL_NUMBER, "N/A");
    }

    /**
     * Defaults to true, so a fresh install reports onboarding as required until
     * markOnboardingAsDone() runs.
     */
    public boolean onboardingRequired(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ONBOARDING_REQUIRED, true);
    }

    public void markOnboardingAsDone(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(ONBOARDING_REQUIRED, false);
        // apply() writes to disk asynchronously, unlike the commit() calls elsewhere here; the
        // in-memory value changes at once, so onboardingRequired() already sees it.
        editor.apply();
    }

    public void resetOnboardingProgress(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(ONBOARDING_REQUIRED, true);
        editor.apply();
    }

    public void setDeviceAuthenticationStatus(boolean authenticated){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DEVICE_AUTHENTICATED, authenticated);
        editor.commit();
    }

    public boolean deviceAuthenticated(){
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to false, so a device counts as authenticated only after
        // setDeviceAuthenticationStatus(true).
        return sharedPref.getBoolean(DEVICE_AUTHENTICATED, false);
    }

    public synchronized void forgetAllDevices () {
        Log.i(TAG, "Forgetting all connected devices");
        // Removing entries inside this loop through closeGattForDevice() does not throw, because
        // ConcurrentHashMap iterators are weakly consistent.
        for (BluetoothDevice addr : mConnectedGatts.keySet()) {
            closeGattForDevice(addr);
        }
        // After the connections close, onboardingRequired() returns true, deviceAuthenticated()
        // false and getSavedDeviceAddress() null.
        setDeviceAuthenticationStatus(false);
        resetOnboardingProgress();
        clearSavedDevice();
    }

    public synchronized BluetoothGatt getGattForDevice(BluetoothDevice device) {
        // Null when the device has no open connection, the same case in which executeRunLoop()
        // calls connectGatt().
        return mConnectedGatts.get(device);
    }

    public void saveDevice(BluetoothDevice device) {
        Log.i(TAG, "Saving device: " + device.getAddress());
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the address is stored, and a new save replaces the previous one;
        // attemptRestoreDevice() turns it back into a BluetoothDevice.
        editor.putString(CONNECTED_DEVICE_ADDRESS, device.getAddress());
        editor.commit();
    }

    public BluetoothDevice attemptRestoreDevice(BluetoothSerialOperationCallback callback) {
        Log.i(TAG, "Attempting to retrieve device saved in SharedPreferences");
        // Returns null without touching Bluetooth when nothing was saved or forgetAllDevices()
        // cleared it.
        String address = getSavedDeviceAddress();
        if (address == null) {
            Log.i(TAG, "No saved device found");
            return null;
        }
        BluetoothManager manager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // getRemoteDevice() builds a device object from the address without a scan; the connection
        // is only queued below, so the returned device is not yet connected.
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        if (device != null) {
            Log.w(TAG, "Found saved BluetoothDevice, connecting to it now");
            // Queued as a SIMPLE_CONNECT, which onServicesDiscovered() treats as complete once
            // discovery ends.
            add(new BluetoothSerialOperation(BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT,
                    device,
                    KingBleConstants.TRANSPORT_SERVICE_UUID,
                    null,
                    null,
                    callback, null));
        }
        return device;
    }

    public String getSavedDeviceAddress() {
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(CONNECTED_DEVICE_ADDRESS, null);
    }
    private void clearSavedDevice() {
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(CONNECTED_DEVICE_ADDRESS);
        editor.commit();
    }
    // Main method for the execution of bluetooth operations from the bluetooth serial queue.
    // Objective is to execute continuously while the queue is not empty - this way all
    // operations are executed when the bluetooth subsystem is available. Each GATT callback
    // calls back into this method to run the next queued operation.
    private synchronized void executeRunLoop() {
        // With nothing left to run, the current operation becomes the last one and
        // mCurrentOperation goes null, which lets the next add() restart the loop.
        if (mSerialQueue.size() == 0) {
            Log.i(TAG, "Serial queue empty, stopping execution");
            cacheLastOperation();
            return;
        }

        // Reached only with a non-empty queue while stopped; stopAllOperations() then empties it,
        // so nothing queued before the stop runs.
        if (mStopAllOperations) {
            Log.i(TAG, "mStopAllOperations is set to true, stopping execution.");
            stopAllOperations();
            return;
        }

        // The previous timer must end before this operation starts; left running, it would call
        // stopAllOperations() on whatever operation is then current.
        if (mCurrentTimeoutAsyncTask != null) {
            Log.i(TAG, "Canceling current running timeout AsyncTask");
            mCurrentTimeoutAsyncTask.cancel(true);
        }

        Log.i(TAG, "Polling from front of serial queue");
        // poll() cannot return null here: the size was checked above, and add() and
        // stopAllOperations() lock the same object as this method.
        BluetoothSerialOperation operation = mSerialQueue.poll();
        mCurrentOperation = operation;
        // The timer starts before the connect or execute call, so connect and discovery time count
        // against the timeout. AsyncTask.execute() runs tasks one at a time on a shared serial
        // executor, so this timer waits for the cancelled one to return.
        mCurrentTimeoutAsyncTask = new BleTimeoutTask().execute(operation);

        // Captured by the callback below as the map key for this connection. The callback methods
        // find their operation through getMostRelevantOperation() rather than the local variable,
        // so while this callback stays registered on a reused connection, later operations on the
        // device still get its results.
        final BluetoothDevice bluetoothDevice = operation.getDevice();

        // General callback to run subsequent bluetooth serial operations
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public synchronized void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                // GATT_ERROR (133) workaround
                if(status == 133){
                    // Status 133 ends everything and the loop is not resumed, so only the next
                    // add() restarts it. stopAllOperations() has just moved the current operation
                    // to mLastOperation, so getMostRelevantOperation() still finds it for
                    // onGattError().
                    System.out.println("newstate for 133 error: "+newState);
                    System.out.println("mSerialQueue: " + mSerialQueue);
                    Log.e(TAG, "Received the notorious Android BLE Status 133 aka GATT_ERROR!!!");
                    stopAllOperations();
                    mConnectedGatts.remove(bluetoothDevice);
                    BluetoothSerialOperation op = getMostRelevantOperation();
                    if (op != null) {
                        op.onGattError();
                    }
                    gatt.close();
                    return;
                }


                // Unlike the 133 branch this one does not return, so newState is still handled
                // below; no operation is told of the failure here.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    Log.i(TAG, "Received GATT_FAILURE status");
                    stopAllOperations();
                    mConnectedGatts.remove(bluetoothDevice);
                    gatt.close();
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Gatt connected to device " + bluetoothDevice.getName() + ". Adding device to HashMap of connected GATTs.");
                    // Registering the handle lets later operations for this device skip
                    // connectGatt() and run on it directly.
                    mConnectedGatts.put(bluetoothDevice, gatt);
                    BluetoothSerialOperation op = getMostRelevantOperation();
                    if (op != null) {
                        op.onConnect();
                    }

                    // Start service discovery on the main looper
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main looper; the result arrives in
                            // onServicesDiscovered(), where a waiting operation actually runs.
                            boolean discovery = gatt.discoverServices();
                            Log.w(TAG, "discoverServices() started: " + discovery);
                        }
                    });
                    // Broadcasts go out only for the address stored by saveDevice(); other devices
                    // connect silently.
                    if (bluetoothDevice.getAddress().equals(getSavedDeviceAddress())) {
                        mApplicationContext.sendBroadcast(new Intent().setAction("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_CONNECTED_BROADCAST"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if(status == 133) {
                        System.out.println("*****disconnected with 133");
                    }
                    Log.i(TAG, "Disconnected from gatt server , newState: " + newState);
                    // The handle is dropped and closed, so the next operation for this device
                    // reconnects; unlike the error branches, the loop then continues with
                    // executeRunLoop().
                    mConnectedGatts.remove(bluetoothDevice);
                    BluetoothSerialOperation op = getMostRelevantOperation();
                    if (op != null) {
                        op.onDisconnect();
                    }
                    gatt.close();
                    if (bluetoothDevice.getAddress().equals(getSavedDeviceAddress())) {
                        mApplicationContext.sendBroadcast(new Intent().setAction("com.belmevio.kingselfaimingwifi.SAVED_DEVICE_DISCONNECTED_BROADCAST"));
                    }
                    executeRunLoop();
                }
            }

            @Override
            public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                // Like every completion callback, this reports the result and then calls
                // executeRunLoop(), which is how the queue moves on after add() has started it.
                BluetoothSerialOperation operation = getMostRelevantOperation();
                if (operation != null) {
                    operation.onDescriptorRead(descriptor);
                }
                executeRunLoop();
            }

            @Override
            public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.i(TAG, "Descriptor " + descriptor.getUuid() + " written to device");
                // The operation gets the descriptor and the queue advances whatever the status is.
                BluetoothSerialOperation operation = getMostRelevantOperation();
                if (operation != null) {
                    operation.onDescriptorWrite(descriptor);
                }
                executeRunLoop();
            }

            @Override
            public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                BluetoothSerialOperation operation = getMostRelevantOperation();
                // A failed read carries no new value, so it is not passed on as a result.
                if (operation != null && status == BluetoothGatt.GATT_SUCCESS) {
                    operation.onCharacteristicRead(characteristic);
                }
                // The queue advances even after a failed read, so one failed read does not stall
                // the operations behind it.
                executeRunLoop();
            }

            @Override
            public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.i(TAG, "Characteristic " + characteristic.getUuid() + " written to device");
                // Results go to the current operation, or the last one after a stop.
                BluetoothSerialOperation operation = getMostRelevantOperation();
                if (operation != null) {
                    operation.onCharacteristicWrite(characteristic);
                }
                executeRunLoop();
            }

            @Override
            public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                Log.i(TAG, "Services discovered, status: " + status);

                BluetoothSerialOperation operation = getMostRelevantOperation();
                if (operation != null) {
                    // A SIMPLE_CONNECT is complete once services are known; every other type was
                    // waiting for discovery and is executed now, with this callback so its result
                    // returns here and runs the next operation.
                    if (operation.operationType == BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT) {
                        operation.onServicesDiscovered(gatt);
                    } else {
                        operation.executeOperation(gatt, mApplicationContext, this);
                        return;
                    }
                }
                // Reached for a SIMPLE_CONNECT or when no operation exists; either way the loop
                // moves on.
                executeRunLoop();
            }

            @Override
            public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.i(TAG, "Characteristic " + characteristic.getUuid() + " was updated on device");
                // Notifications arrive unasked, so this only reports the new value and never calls
                // executeRunLoop(); the queue keeps waiting for a completion callback.
                BluetoothSerialOperation operation = getMostRelevantOperation();
                if (operation != null) {
                    operation.onCharacteristicChange(characteristic);
                }
            }
        };

        // If this is a known device, don't bother reconnecting and execute operation directly
        if (mConnectedGatts.containsKey(bluetoothDevice)) {
            // A map entry exists only between a STATE_CONNECTED event and a disconnect, error or
            // close that removes it.
            Log.i(TAG, "Known device, execute operation directly");
            operation.executeOperation(mConnectedGatts.get(bluetoothDevice), mApplicationContext, gattCallback);
        } else { // else connect
            Log.i(TAG, "New device, connect Gatt first");
            // autoConnect false asks for a direct connection; the operation is not executed here
            // but later, from onServicesDiscovered().
            bluetoothDevice.connectGatt(mApplicationContext, false, gattCallback);
        }
    }

    // Keeps the current operation as the last operation (if there is one) so that
    // callbacks arriving after execution has stopped can still be delivered to it,
    // then clears the current operation.
    private synchronized void cacheLastOperation() {
        // A second call, such as a late callback finding the queue emptied by a timeout, sees
        // mCurrentOperation already null and keeps the operation cached the first time.
        if (mCurrentOperation != null) {
            mLastOperation = mCurrentOperation;
        }
        mCurrentOperation = null;
    }

    // Returns the current operation, or the last one if nothing is currently running.
    private synchronized BluetoothSerialOperation getMostRelevantOperation () {
        // Returns null only if no operation has ever been polled, because mLastOperation is never
        // reset.
        if (mCurrentOperation != null) {
            return mCurrentOperation;
        } else if (mLastOperation != null) {
            return mLastOperation;
        }
        Log.e(TAG, "No operation that can respond to callback");
        return null;
    }

    // Task to time out bluetooth operations that do not complete within the
    // operation specific timeout period; cancelling the task wakes it early
    private class BleTimeoutTask extends AsyncTask<BluetoothSerialOperation, Void, Void> {
        /**
         * Synchronized on the task itself, since wait() and the notify() in onCancelled() need
         * that monitor; wait() releases it while waiting.
         */
        @Override
        protected synchronized Void doInBackground(BluetoothSerialOperation... operation) {
            try {
                // Waits getTimeout() milliseconds; as with Object.wait, 0 means no limit, so the
                // wait then ends only on an interrupt or notify. cancel(true) interrupts this
                // thread and lands in the catch.
                wait(operation[0].getTimeout());
            } catch (InterruptedException e) {
                Log.i(TAG, "Caught InterruptedException");
            }
            // Tells a cancellation, meaning the next operation started or execution was stopped,
            // apart from a real timeout, since both end the wait.
            if (isCancelled()) {
                Log.i(TAG, "isCancelled() called, ending timeout AsyncTask...");
                return null;
            }

            Log.i(TAG, "Timeout complete, operation needs to be canceled at this point.");
            // Stopping empties the queue and moves the stuck operation to mLastOperation; its
            // connection is not closed here, and the loop restarts with the next add().
            stopAllOperations();

            return null;
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();
            // Wakes a thread still waiting on this task's monitor.
            notify();
        }
    }

}
