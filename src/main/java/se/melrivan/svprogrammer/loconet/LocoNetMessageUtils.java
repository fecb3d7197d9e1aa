/*
 * Builds 3-byte switch packets, with no checksum byte, from a 1-based switch address. One is
 * subtracted first, and the result is split into a 7-bit low byte and a 4-bit high part. For
 * example, address 200 gives 199, so the low byte is 0x47 and the high part is 1.
 */
package se.melrivan.svprogrammer.loconet;

public class LocoNetMessageUtils {

    public static byte[] createSwitchRequestMessage(int address, boolean thrown) {
        address--;

        byte adr_low = (byte) (address & 0x7F);
        byte adr_high = (byte) ((address >> 7) & 0xF);

        // Prepare outgoing packet
        byte sren = (byte) (thrown ? 0x00 : 0x20); // set bits to thrown or close
        byte dirf = 0x10;
        byte[] packet = new byte[3];
        packet[0] = (byte) 0xB0;
        packet[1] = adr_low;
        // Closed ORs 0x20 with 0x10 and the high part, so address 200 closed gives 0x31 and thrown
        // gives 0x11.
        packet[2] = (byte) (sren | dirf | adr_high);
        return packet;
    }

    public static byte[] createSwitchStateMessage(int address) {
        address--;

        byte adr_low = (byte) (address & 0x7F);
        byte adr_high = (byte) ((address >> 7) & 0xF);

        byte[] packet = new byte[3];
        packet[0] = SwitchMessage.OPC_SW_STATE;
        packet[1] = adr_low;
        packet[2] = adr_high;
        return packet;
    }
}
