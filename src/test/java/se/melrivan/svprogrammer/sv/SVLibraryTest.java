/*
 * Tests of SVLibrary's SV store and dirty tracking. They cover bit fields that span two SVs, and
 * whole-SV versus partial dirty masks. They also check that a read clears only the SVs it covers,
 * and that a save file loads back.
 */
package se.melrivan.svprogrammer.sv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.SparseIntArray;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.melrivan.svprogrammer.Handler;

@RunWith(RobolectricTestRunner.class)
public class SVLibraryTest {
	/**
	 * With a null handler the library is built without a link, as the offline tests need.
	 */
	private final SVLibrary lib = new SVLibrary(RuntimeEnvironment.getApplication(), null, 3);

	@Test
	public void bitsAcrossTwoBytesLeaveTheirNeighboursAlone() {
		SparseIntArray svs = lib.getSVs();
		svs.put(10, 0x2A);
		svs.put(11, 0xA8);
		Bits field = new Bits("field", 10, true, "Other", false, 6, 4);
		// The field is bits 6 to 9: 0xB = 0b1011 puts 11 in bits 6 and 7 of SV 10 (0x2A becomes
		// 0xEA) and 10 in bits 0 and 1 of SV 11 (0xA8 becomes 0xAA).
		field.write(svs, BigInteger.valueOf(0xB));
		assertEquals(0xEA, svs.get(10));
		assertEquals(0xAA, svs.get(11));
		assertEquals(BigInteger.valueOf(0xB), field.read(svs));
		field.markDirty(lib);
		// The dirty masks follow the field: 0xC0 in SV 10 and 0x03 in SV 11.
		assertEquals(0xC0, lib.getDirtyBits(10));
		assertEquals(0x03, lib.getDirtyBits(11));
		assertTrue(field.isDirty(lib));
		// Bits 0 to 5 of SV 10 lie outside the dirty mask, so that field is clean.
		assertFalse(new Bits("below", 10, true, "Other", false, 0, 6).isDirty(lib));
	}

	@Test
	public void dirtyBitsAddUpToAWholeSvAndEachSvCountsOnce() {
		lib.markDirty(5, 0x0F);
		lib.markDirty(5, 0xF0);
		assertTrue(lib.isDirty(5));
		// 0x0F and 0xF0 together cover all eight bits, and a whole dirty SV reports a mask of 0; a
		// later partial mark on SV 7 does not narrow it.
		assertEquals(0, lib.getDirtyBits(5));
		lib.markDirty(7);
		lib.markDirty(7, 0x01);
		assertEquals(0, lib.getDirtyBits(7));
		lib.markDirty(6, 0x03);
		lib.clearDirty(6, 0x01);
		assertTrue(lib.isDirty(6, 0x02));
		assertFalse(lib.isDirty(6, 0x01));
		// SVs 5, 6 and 7 count once each, however many marks each got.
		assertEquals(3, lib.getNumberOfDirty());
		lib.clearDirty(6, 0x02);
		assertFalse(lib.isDirty(6));
		assertEquals(2, lib.getNumberOfDirty());
	}

	@Test
	public void aReadLeavesAnEditBesideTheReadSvsDirty() throws Exception {
		SVLibrary online = new SVLibrary(RuntimeEnvironment.getApplication(), new Handler() {
			public void init() {}
			public void tick() {}
			public void end() {}
		}, 3);
		online.markDirty(5);
		online.markDirty(6);
		CountDownLatch sent = new CountDownLatch(1);
		// Reads only SV 5, so only its dirty mark is cleared.
		online.read(Arrays.asList(new Int(SVType.int1, "delay", 5, true, "Other", false, 1, 0, 255)), new SVLibrary.SVCallback() {
			public void allMessagesSent() { sent.countDown(); }
			public void readSV(int svNumber, int value, int remainingMsgs) {}
			public void done(int receivedMsgs, int resentMsgs) {}
			public void error(String message) {}
		});
		// Waits up to five seconds for allMessagesSent before checking the marks.
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		assertFalse(online.isDirty(5));
		assertTrue(online.isDirty(6));
	}

	@Test
	public void aSavedFileLoadsBackIntoTheWritableSvs() {
		// Creates the saves folder so that saveToFile has a place to write.
		new File(Environment.getExternalStorageDirectory(), "loconet decoders/saves").mkdirs();
		lib.getSVs().put(2, 9);
		lib.getSVs().put(5, 200);
		HashMap<String, String> metadata = new HashMap<>();
		metadata.put("manuId", "13");
		lib.saveToFile("round.save", metadata);
		assertEquals("13", SVLibrary.loadMetadataFromFile("round.save").get("manuId"));

		SVLibrary loaded = new SVLibrary(RuntimeEnvironment.getApplication(), null, 3);
		List<Variable> vars = Arrays.asList(new Int(SVType.int1, "version", 2, false, "Other", false, 1, 0, 255),
				new Int(SVType.int1, "delay", 5, true, "Other", false, 1, 0, 255));
		loaded.loadFromFile(vars, "round.save", new SVLibrary.SVCallback() {
			public void allMessagesSent() {}
			public void readSV(int svNumber, int value, int remainingMsgs) {}
			public void done(int receivedMsgs, int resentMsgs) {}
			public void error(String message) {}
		});
		// SV 5 loads as 200 and is marked dirty; the variable at SV 2 differs only in passing
		// false where delay passes true, and SV 2 is not loaded, so get returns the default -1.
		assertEquals(200, loaded.getSVs().get(5));
		assertTrue(loaded.isDirty(5));
		assertEquals(-1, loaded.getSVs().get(2, -1));
	}
}
