/*
 * Sends button presses through the phone's infrared transmitter. init detects the transmitter type
 * and creates the transmitter; each press then turns the button's raw IR code, pattern type and
 * frequency into transmit data shaped for that type. The connection, device name, IP and retry
 * members are fixed stubs. isConnected always reports true, so callers that check for a connection
 * let every press through.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;
import android.util.Log;

import com.pelsalio.irsupport.InfraRed;
import com.pelsalio.irsupport.patterns.PatternAdapter;
import com.pelsalio.irsupport.patterns.PatternConverter;
import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

public class InfraredRemote implements IRemoteControl {

    private static final String TAG = "REMOTE";
    private InfraRed infraRed;

    @Override
    public void init(Context context) {
        // init must run before start, tryToTransmitButton or getTransmitterType, because infraRed
        // stays null until here.
        infraRed = new InfraRed(context);

        TransmitterType transmitterType = infraRed.detect();
        Log.d("TAG", "TransmitterType: "+transmitterType);
        infraRed.createTransmitter(transmitterType);
    }

    private TransmitInfo getTransmitInfoFromButton(RemoteButton button, int[] irCode) {
        PatternConverter converter = new PatternConverter(button.getPatternType(), button.getFrequency(), irCode);
        // Uses the type detected in init, so the same button can yield different transmit data on
        // different transmitters.
        PatternAdapter patternAdapter = new PatternAdapter(infraRed.getTransmitterType());

        return patternAdapter.createTransmitInfo(converter);
    }

    public TransmitterType getTransmitterType() {
        return infraRed.getTransmitterType();
    }

    @Override
    public void start() {
        infraRed.start();
    }

    @Override
    public void stop() {
        // The null check lets stop run even if init never did.
        if (infraRed != null)
            infraRed.stop();
    }

    public void connect(String ip, Context context, ICallback connectionCallback){}

    public void disconnect(){}

    public boolean isConnected(){
        return true;
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        int[] irCode = button.getIrCode();

        // Only a missing code is refused; an empty array still goes on to the transmitter. An
        // exception during conversion or sending is reported as false, the same as the
        // transmitter's own false result.
        if (isButtonTransmitValid(irCode)) {

            try {
                Log.i(TAG, "trying to transmit normal command");
                return infraRed.transmit(getTransmitInfoFromButton(button, irCode));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private boolean isButtonTransmitValid(int[] irCode) {
        return irCode != null;
    }

    @Override
    public String getDeviceName() {
        return "";
    }

    @Override
    public void setDeviceName(String deviceName) {

    }

    @Override
    public String getDeviceIp() {
        return "";
    }

    public int getConnectionRetries(){
        return 0;
    }

    public void updateConnectionRetries(){

    }

    public void resetConnectionRetries(){

    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }
}
