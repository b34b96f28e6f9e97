/*
 * Turns an address and data bytes into a scrambled payload and advertises it as manufacturer data.
 * get_whitening_payload lays out three fixed bytes, the address and the data, and appends a
 * CRC-16. It whitens the address, data and CRC with one LFSR sequence, then the whole frame with a
 * second sequence seeded from the channel index. startAdvertising puts the result in a 24-byte
 * manufacturer field and starts it with a static callback that stopAdvertising also passes.
 * adDataParse separately splits length-prefixed data into its structures.
 */
package com.pelmevan.btbroadcast;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

public class RF297L {
    private AdvertiseSettings advertiseSettings;
    private AdvertiseData advertiseData;
    /**
     * Static and replaced by each constructor; start and stop must pass the same object for a stop
     * to end that advertisement.
     */
    private static RF297AdvertiseCallback rf297AdvertiseCallback ;

    RF297L() {
        rf297AdvertiseCallback = new RF297AdvertiseCallback();
    }

    /**
     * Splits data into length-prefixed structures, each returned with its length byte, and stops
     * at a zero length or the end of data. {2, 1, 6, 1, 9} gives {2, 1, 6} and {1, 9}. It returns
     * null when data is empty or starts with zero, and tempArray holds at most 20 lengths.
     */
    public byte[][] adDataParse(byte[] data) {
        int ptr = 0;
        byte _counter = 0;
        byte[] tempArray = new byte[20];
        while ((ptr < data.length)&&(data[ptr] != 0)) {
            // A last structure that runs past the end keeps only the bytes that remain.
            tempArray[_counter] = (byte) Math.min(data[ptr], data.length - ptr - 1);
            _counter ++;
            ptr += data[ptr] + 1;
        }
        byte[][] ad = new byte[_counter][];
        for (byte index=0; index<_counter; index++) {
            ad[index] = new byte[tempArray[index] + 1];
        }
        // The second pass copies each structure, length byte first, starting again from the
        // beginning.
        ptr = 0;
        for (byte index=0;index<_counter;index++) {
            int idx;
            for (idx=0; idx<ad[index].length; idx++) ad[index][idx] = data[ptr++];
        }
        return _counter == 0 ? null : ad;
    }

    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTimeout(500);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }

    /**
     * Pre-fills 24 bytes with 1 to 24 and overwrites the front with data, so a 14-byte payload
     * leaves 15 to 24 in the last ten slots. Data longer than 24 bytes makes arraycopy throw.
     */
    private AdvertiseData buildAdvertiseData(byte[] data) {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.setIncludeDeviceName(false);
        byte[] manufacturerData = new byte[24];
        for (int i=0;i<24;i++){
            manufacturerData[i] = (byte)(i+1);
        }
        System.arraycopy(data,0,manufacturerData,0,data.length);
        dataBuilder.addManufacturerData(0xFFF0,manufacturerData);
        return dataBuilder.build();
    }

    /**
     * Builds new settings and data on each call; m_BLE_Adv must be non-null here, since only
     * stopAdvertising checks for null.
     */
    public void startAdvertising(BluetoothLeAdvertiser m_BLE_Adv,byte[] data) {
        advertiseSettings = buildAdvertiseSettings();
        advertiseData = buildAdvertiseData(data);
        m_BLE_Adv.startAdvertising(advertiseSettings, advertiseData, rf297AdvertiseCallback);
    }

    public void stopAdvertising(BluetoothLeAdvertiser m_BLE_Adv) {
        if(m_BLE_Adv != null) {
            m_BLE_Adv.stopAdvertising(rf297AdvertiseCallback);
        }
    }

    /**
     * Slot 0 is set to 1, and slots 1 to 6 take bits 5 down to 0 of lfsr. Channel 37 (100101)
     * gives [1,1,0,0,1,0,1], and 0x3f gives all ones.
     */
    private void whitening_init(int lfsr,int[] lfsr_c) {
        lfsr_c[0] = 1;
        for (int index=1;index<7;index++) {
            lfsr_c[index] = (lfsr>>(6-index))&1;
        }
    }
    /**
     * Moves the bits along c4, c5, c6, c0, c1, c2, c3 with the feedback entering c4, and returns
     * the old c6, now in c0. From the channel 37 seed the first output is 1.
     */
    private int whitening_output(int[] lfsr_c) {
        // 移位寄存器前进一位，反馈位为 lfsr_c[3]^lfsr_c[6]
        int feedback = lfsr_c[3] ^ lfsr_c[6];
        lfsr_c[3] = lfsr_c[2];
        lfsr_c[2] = lfsr_c[1];
        lfsr_c[1] = lfsr_c[0];
        lfsr_c[0] = lfsr_c[6];
        lfsr_c[6] = lfsr_c[5];
        lfsr_c[5] = lfsr_c[4];
        lfsr_c[4] = feedback;
        return lfsr_c[0];
    }
    /**
     * Scrambles data in place, least significant bit first with one register step per bit, and
     * returns the same array; the register state carries over from byte to byte.
     */
    private byte[] whitening_encode(byte[] data,int[] lfsr) {
        for(int index=0;index<data.length;index++) {
            byte tmp = data[index];
            int result = 0;
            for(int bit=0;bit<8;bit++){
                // & binds tighter than ^, so each data bit is reduced to 0 or 1 before the XOR.
                result += ((tmp>>bit)&1 ^ whitening_output(lfsr))<<bit;  //按bit异或白化运算
            }
            data[index] = (byte) (result & 0xFF);
        }
        return data;
    }

    /**
     * CRC-16 with polynomial 0x1021 starting from 0xffff. Address bytes go in last byte first
     * without bit reversal, data bytes go in bit-reversed, and the 16-bit result is reversed and
     * then inverted. Bits above 16 left by the shifts are cleared by the next mask or ignored by
     * invert_16.
     */
    private int check_crc16(byte[] adv_add,byte[] data) {
        int crc = 0xffff;
        for(int index=0;index<adv_add.length;index++) {
            // Negative bytes sign-extend here, and the mask on the next line removes the extra
            // bits.
            crc ^= (adv_add[adv_add.length - 1 - index] << 8);
            crc &= 0xffff;
            for(int j=0;j<8;j++) {
                if ((crc & 0x8000)!=0) {
                    crc <<= 1; //如果最高位是1
                    crc ^= 0x1021; //则左移之后与0x1021异或
                }
                else crc <<= 1;
            }
        }
        for(int index=0;index<data.length;index++) {
            crc ^= (invert_8(data[index])<<8);
            crc &= 0xffff;
            for(int j=0;j<8;j++) {
                if ((crc & 0x8000)!=0) {
                    crc <<= 1; //如果最高位是1
                    crc ^= 0x1021; //则左移之后与0x1021异或
                }
                else crc <<= 1;
            }
        }
        crc = invert_16(crc);
        crc ^= 0xffff;
        return crc;

    }

    /**
     * Before whitening, the frame is 15 zero bytes, three fixed bytes, the address in reverse
     * order, the data, then the CRC low byte and high byte. With the 5-byte address and 4 data
     * bytes the packet has 29 bytes, and the 14 from index 15 onward are returned.
     */
    public byte[] get_whitening_payload(byte channel_index, byte[] adv_add, byte[] data) {
        int[] lfsr_c = new int[7];
        int[] lfsr_c2 = new int[7];
        whitening_init(channel_index,lfsr_c);
        whitening_init(0x3f,lfsr_c2);

        byte[] packet = new byte[18 + adv_add.length + data.length + 2];
        packet[15] = 0x71;
        packet[16] = 0x0F;
        packet[17] = 0x55;
        int index;
        for (index=0;index<adv_add.length;index++) {
            packet[index + 18] = adv_add[adv_add.length-index-1];
        }
        for (index=0;index<data.length;index++) {
            packet[index + 18 + adv_add.length] = data[index];
        }
        // Bit-reverses the three fixed bytes and the address but not the data, so 0x71 becomes
        // 0x8E.
        for (index=0;index<adv_add.length+3;index++) {
            packet[index + 15] = invert_8(packet[index + 15]);
        }
        int crc = check_crc16(adv_add,data);
        packet[18 + adv_add.length+data.length] = (byte) (crc & 0xff);
        packet[18 + adv_add.length+data.length + 1] = (byte) ((crc>>8) & 0xff);
        // Address, data and CRC: 5 + 4 + 2 = 11 bytes for a 4-byte payload.
        byte[] addressDataCrc = new byte[packet.length - 15 - 3];
        System.arraycopy(packet,18,addressDataCrc,0,addressDataCrc.length);
        // This inner pass uses the 0x3f seed; the channel pass below whitens the same bytes a
        // second time.
        addressDataCrc = whitening_encode(addressDataCrc,lfsr_c2);
        System.arraycopy(addressDataCrc,0,packet,18,addressDataCrc.length);
        // Whitening starts at index 0, so the 15 leading zero bytes, which are not returned,
        // advance the channel register 120 steps before the fixed bytes.
        whitening_encode(packet,lfsr_c);
        int payloadLength = adv_add.length + 3 + data.length + 2;
        byte[] payload = new byte[payloadLength];
        System.arraycopy(packet,15,payload,0,payloadLength);
        return payload;
    }

    private int invert_16(int var) {
        int index,out=0;
        for(index=0;index<16;index++){
            if ((var & (1<<index))!=0) out|=(1<<(15-index));
        }
        return out&0xffff;
    }

    /**
     * The compound |= narrows back to byte, so setting bit 7 yields a negative value such as 0x8E.
     */
    private byte invert_8(byte var) {
        byte index,out=0;
        for(index=0;index<8;index++){
            if ((var & (1<<index))!=0) out|=(1<<(7-index));
        }
        return out;
    }

    /**
     * Prints the result of each start to standard output.
     */
    private static class RF297AdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settings) {
            super.onStartSuccess(settings);
            System.out.printf("发送成功！！\n");
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            System.out.printf("发送失败！！" + errorCode + "\n");
        }
    }
}
