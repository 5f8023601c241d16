package com.fenlavo.emoba.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

// Queued writes to a GATT server: each write waits for the one before it to complete
public interface EMBluetoothInterface {

	void writeGattDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor d);

	void writeGattCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
