package se.melrivan.svprogrammer.programming;

/**
 * Maps SV programming command codes to constants; each response code is its request code with 0x40
 * set, and getFromCMDNumber returns null for a code with no constant.
 */
public enum ProgrammingCMD {
	WRITE(0x01),
	READ(0x02),
	MASKED_WRITE(0x03),
	WRITE4(0x05),
	READ4(0x06),
	DISCOVER(0x07),
	IDENTIFY(0x08),
	CHANGE_ADDRESS(0x09),
	RECONFIGURE(0x0f),
	
	WRITE_RESP(0x41),
	READ_RESP(0x42),
	MASKED_WRITE_RESP(0x43),
	WRITE4_RESP(0x45),
	READ4_RESP(0x46),
	DISCOVER_RESP(0x47),
	IDENTIFY_RESP(0x48),
	CHANGE_ADDRESS_RESP(0x49),
	RECONFIGURE_RESP(0x4f);
	
	private int cmd;
	
	ProgrammingCMD(int cmd) {
		this.cmd = cmd;
	}
	
	public static ProgrammingCMD getFromCMDNumber(int cmd) {
		for(ProgrammingCMD enumCMD : ProgrammingCMD.values()) {
			if(enumCMD.cmd == cmd) {
				return enumCMD;
			}
		}
		return null;
	}
}
