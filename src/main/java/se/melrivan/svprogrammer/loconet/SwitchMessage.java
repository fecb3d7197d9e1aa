/*
 * Decoded switch packet: the opcode and two data bytes, unpacked into a 1-based address and the
 * flag bits that isThrown reads.
 */
package se.melrivan.svprogrammer.loconet;

public class SwitchMessage {
    public static final byte OPC_SW_REP = (byte) 0xB1;
    public static final byte OPC_SW_REQ = (byte) 0xB2;
    public static final byte OPC_SW_STATE = (byte) 0xBC;

    private byte op;
    private int wireAddress;
    private int address;

    private boolean paramA;
    private boolean paramB;
    private boolean controlBit; //0 = normal, 1 = feedback

    public void setOPCode(byte op) {
        this.op = op;
    }

    public void setSX1(byte SX1) {
        wireAddress &= ~(0x7F);
        wireAddress |= SX1 & 0x7F;
        address = wireAddress + 1;
    }

    /**
     * SX2 bits 0-3 land at bits 7-10 of the wire address; bit 5 is paramA, bit 4 is paramB and bit
     * 6 is the control bit. On a fresh message, 0x47 then 0x31 give wire 199, address 200, with A
     * and B both set.
     */
    public void setSX2(byte SX2) {
        wireAddress &= ~(0xF00);
        wireAddress |= (SX2 & 0xF) << 7;
        address = wireAddress + 1;

        paramA = (SX2 & 0x20) == 0x20;
        paramB = (SX2 & 0x10) == 0x10;
        controlBit = (SX2 & 0x40) == 0x40;
    }

    public byte getOPCode() {
        return op;
    }

    public int getAddress() {
        return address;
    }

    /**
     * Feedback counts as thrown when bit 4 is clear, a report needs bit 5 set and bit 4 clear, and
     * other opcodes look at bit 5 only.
     */
    public boolean isThrown() {
        //Device response
        if (controlBit)
        {
            return !paramB;
        }

        //Device request
        if (op == OPC_SW_REP)
        {
            return paramA && !paramB;
        } else {
            return paramA;
        }
    }
}
