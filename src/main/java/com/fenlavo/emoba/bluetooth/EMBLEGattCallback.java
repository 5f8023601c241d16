package com.fenlavo.emoba.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

// Helper class which extends the BLE Gatt Callback
// This class adds a queue system for writing characteristics and descriptors so that multiple values can be written in a sequence
public abstract class EMBLEGattCallback extends BluetoothGattCallback implements EMBluetoothInterface {

	/**
	 * Only the descriptor and characteristic write queues take part in the queueing below; this
	 * one is never read or written here.
	 */
	private static final String TAG = "EMBLEGattCallback";
	/**
	 * Logging is off unless setShowLogs(true) is called; it only guards Log.d calls and never
	 * changes queue behaviour.
	 */
	private boolean showLogs = false;
	private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
	private Queue<BluetoothGattCharacteristic> characteristicWriteQueue = new LinkedList<>();
	private Queue<BluetoothGattCharacteristic> characteristicReadQueue = new LinkedList<>();

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);

		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Both write queues are emptied on disconnect, because a leftover entry would keep the
			// size check at 1 from ever passing again and no later write would be issued.
			descriptorWriteQueue.clear();
			characteristicWriteQueue.clear();
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);

		// Check if we have an error
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (showLogs) Log.d(TAG, "onDescriptorWrite: Failure to update characteristic with error for characteristic UUID: " + descriptor.getCharacteristic().getUuid().toString());

			// Dequeue the failed descriptor write and move on to the next one
			descriptorWriteQueue.poll();
			writeNextDescriptor(gatt);
		} else {
			if (showLogs) Log.d(TAG, "onDescriptorWrite: Did Subscribe to Characteristic Updates for Characteristic: " + descriptor.getCharacteristic().getUuid().toString());

			// Dequeue the descriptor write as its done now
			descriptorWriteQueue.remove();

			// If there are still things left in the queue then we need to start writing them
			if (descriptorWriteQueue.size() > 0) {
				// Android GATT runs one operation at a time, so each queued write is started only
				// from the completion callback of the one before it.
				boolean wroteDescriptorInCallback = gatt.writeDescriptor(descriptorWriteQueue.element());
				if (showLogs) Log.d(TAG, "onDescriptorWrite: wroteDescriptorInCallback: " + wroteDescriptorInCallback + " : for characteristic UUID: " + descriptorWriteQueue.element().getCharacteristic().getUuid().toString());
				if (!wroteDescriptorInCallback) {
					descriptorWriteQueue.remove();
					writeNextDescriptor(gatt);
				}
			}
		}

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);

		// Check if we have an error
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (showLogs) Log.d(TAG, "onCharacteristicWrite: Failure for characteristic[" + characteristic.getUuid().toString() + "]");

			// Dequeue the Characteristic as its done
			if (characteristicWriteQueue.element().getUuid().toString().equals(characteristic.getUuid().toString())) {
				// The head is dropped only when it matches the UUID of the failed characteristic,
				// so a callback for some other write cannot remove a pending entry.
				characteristicWriteQueue.remove();
				writeNextCharacteristic(gatt);
			}

		} else {
			if (showLogs) Log.d(TAG, "onCharacteristicWrite: Success for characteristic: " + characteristic.getUuid().toString());
			if (showLogs) Log.d(TAG, "onCharacteristicWrite: characteristicWriteQueue size: " + characteristicWriteQueue.size());

			// Dequeue the Characteristic as its done
			characteristicWriteQueue.remove();

			// If there are still things left in the queue then we need to start writing them
			if (characteristicWriteQueue.size() > 0) {
				// The head of the queue is the write now in flight; it stays queued until its own
				// callback removes it.
				boolean wroteCharacteristicInCallback = gatt.writeCharacteristic(characteristicWriteQueue.element());
				if (showLogs) Log.d(TAG, "onCharacteristicWrite: wroteCharacteristicInCallback: " + wroteCharacteristicInCallback + " for UUID: " + characteristic.getUuid().toString());
				if (!wroteCharacteristicInCallback) {
					characteristicWriteQueue.remove();
					writeNextCharacteristic(gatt);
				}
			}
		}

	}

	// Method which abstracts out the writing of a descriptor and queues it if need be
	@Override
	public void writeGattDescriptor(BluetoothGatt gatt, final BluetoothGattDescriptor d) {

		if (gatt != null) {
			// Add the descriptor to the write queue
			descriptorWriteQueue.add(d);
			// If there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in the callback above
			if (descriptorWriteQueue.size() == 1) {
				// A size of 1 means nothing else is in flight, so the write starts now; otherwise
				// onDescriptorWrite starts it when the earlier ones finish.
				boolean wroteDescriptor = gatt.writeDescriptor(d);
				if (!wroteDescriptor) {
					// A rejected write is taken off at once, or it would sit at the head and every
					// later descriptor would wait on a callback that never comes.
					descriptorWriteQueue.remove();
				}
				if (showLogs) Log.d(TAG, "writeGattDescriptor : wroteDescriptor: " + wroteDescriptor + " : for characteristic UUID: " + d.getCharacteristic().getUuid().toString());
			}
		}
	}

	// Method which abstracts out the writing of a characteristic and queues it if need be
	@Override
	public void writeGattCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		if (gatt != null) {
			characteristicWriteQueue.add(characteristic);
			if (characteristicWriteQueue.size() == 1) {
				// Same rule as descriptors: start only when the queue was empty, and remove on a
				// false return so later writes are not blocked.
				boolean wroteCharacteristic = gatt.writeCharacteristic(characteristic);
				if (!wroteCharacteristic) {
					characteristicWriteQueue.remove();
				}
				if (showLogs) Log.d(TAG, "writeGattCharacteristic : wroteCharacteristic: " + wroteCharacteristic + " for UUID: " + characteristic.getUuid().toString() + " value: " + EMByteUtil.byteToHex(characteristic.getValue()));
			}
		}
	}

	// Starts the next queued descriptor write, dropping any that are rejected outright
	private void writeNextDescriptor(BluetoothGatt gatt) {
		while (descriptorWriteQueue.size() > 0) {
			if (gatt.writeDescriptor(descriptorWriteQueue.element())) return;
			descriptorWriteQueue.remove();
		}
	}

	// Starts the next queued characteristic write, dropping any that are rejected outright
	private void writeNextCharacteristic(BluetoothGatt gatt) {
		while (characteristicWriteQueue.size() > 0) {
			if (gatt.writeCharacteristic(characteristicWriteQueue.element())) return;
			characteristicWriteQueue.remove();
		}
	}

	public void setShowLogs(boolean showLogs) {
		this.showLogs = showLogs;
	}
}
