/*
 * Tests RF297L's byte handling directly: its whitening against a fixed expected output, the
 * splitting of length-prefixed advertising data, and the manufacturer-data advertisement it starts
 * and stops on a Robolectric advertiser. JUnit builds a fresh instance field for each test.
 */
package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RF297LTest {
    private final RF297L rf297L = new RF297L();

    /**
     * Lets values above 0x7f be written without casts; each int is cut to its low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void whiteningPayloadKnownAnswer() {
        byte[] address = bytes(0xcc, 0xc5, 0x34, 0xe6, 0xac);
        // Known answer: the argument 37, a five-byte address and a four-byte payload give fourteen
        // output bytes.
        assertArrayEquals(bytes(0x6d, 0xb6, 0x43, 0x59, 0x3a, 0x60, 0xa7, 0xa1, 0xef, 0xee, 0xec, 0x8c, 0xcf, 0x87),
                rf297L.get_whitening_payload((byte) 37, address, bytes(0x0a, 0xf3, 0x12, 0x34)));
    }

    @Test
    public void adDataParseSplitsStructuresStopsAtTheEndAndGivesNullForNone() {
        // Each structure is a length byte plus that many bytes, so 0x02 takes two and 0x03 takes
        // three, and seven input bytes make two entries; a leading zero length gives null.
        byte[][] ad = rf297L.adDataParse(bytes(0x02, 0x01, 0x06, 0x03, 0xff, 0xaa, 0xbb));
        assertEquals(2, ad.length);
        assertArrayEquals(bytes(0x02, 0x01, 0x06), ad[0]);
        assertArrayEquals(bytes(0x03, 0xff, 0xaa, 0xbb), ad[1]);
        assertNull(rf297L.adDataParse(bytes(0x00, 0x01)));

        // Here 0x05 claims five bytes but only two remain, so the last entry is cut at the end of
        // the input.
        ad = rf297L.adDataParse(bytes(0x02, 0x01, 0x06, 0x05, 0xff, 0xaa));
        assertArrayEquals(bytes(0x05, 0xff, 0xaa), ad[1]);
    }

    @Test
    public void startPadsManufacturerDataAndStopEndsIt() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        BluetoothLeAdvertiser advertiser = manager.getAdapter().getBluetoothLeAdvertiser();

        rf297L.startAdvertising(advertiser, bytes(0xaa, 0xbb));
        // The two given bytes are padded under manufacturer id 0xFFF0 to 24 bytes, and each filler
        // byte equals its one-based position.
        assertArrayEquals(bytes(0xaa, 0xbb, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24),
                shadowOf(advertiser).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0));
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        rf297L.stopAdvertising(advertiser);
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }
}
