/*
 * Tests several host-side helpers on their own. A CEContent must survive a write and a read, and
 * equal values must collapse in a HashSet across both CEContent classes. AdminClient alarms are
 * checked for the log levels they produce, and DecodedFASTLogger for the one file per symbol it
 * writes when enabled.
 */
package com.galnevel.idc.common;

import static org.junit.Assert.*;

import com.galnevel.idc.common.mmb.AdminClient;
import com.galnevel.idc.common.util.DecodedFASTLogger;
import com.galnevel.idc.dcs.ds.xceds.CEContent;
import com.sseinfo.lddsidc.logger.LogQ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contentRoundTripsThroughWriteAndRead() throws Exception {
		CEContent c = new CEContent(3, 1, "3201", 7, 0, 42, 0, 9, 1, "abc".getBytes());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		c.writeContent(new DataOutputStream(bytes));
		CEContent back = new CEContent();
		back.readContent(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Compares toString output, since the test does not rely on equals, and the content bytes
		// must come back as "abc".
		assertEquals(c.toString(), back.toString());
		assertEquals("abc", new String(back.getContent()));
	}

	@Test
	public void equalContentsAreOneKeyOfAHashSet() {
		HashSet<Object> set = new HashSet<Object>();
		set.add(new CEContent(3, 1, "3201", 7, 0, 42, 0, 9, 1, "abc".getBytes()));
		set.add(new CEContent(5, 2, "3201", 7, 1, 42, 0, 10, 0, "defgh".getBytes()));
		set.add(new com.belberel.ce.app.CEContent(3, 1, "3201", 7, 0, 42, 0, 9, 1, "abc".getBytes()));
		set.add(new com.belberel.ce.app.CEContent(5, 2, "3201", 7, 1, 42, 0, 10, 0, "defgh".getBytes()));
		// Four objects with two distinct field sets give a size of 2, so an instance of either
		// class equals the one from the other with the same fields.
		assertEquals(2, set.size());
	}

	@Test
	public void alarmsLogBySeverity() {
		final List<Level> levels = new ArrayList<Level>();
		Logger logger = Logger.getLogger(LogQ.class);
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				levels.add(e.getLevel());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// At INFO and above every event reaches the appender, which records only its level.
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
		AdminClient admin = new AdminClient();
		// Six severities from 0 to 5 produce five events: three ERROR, then WARN at index 3 and
		// INFO at index 4.
		for (int severity = 0; severity <= 5; severity++) {
			admin.sendAlarm(severity, 1, "alarm");
		}
		// Removed before the asserts, so later tests on this logger are not recorded.
		logger.removeAppender(appender);
		assertEquals(3, Collections.frequency(levels, Level.ERROR));
		assertEquals(Level.WARN, levels.get(3));
		assertEquals(Level.INFO, levels.get(4));
		assertEquals(5, levels.size());
	}

	@Test
	public void fastLoggerWritesOneFilePerSymbolWhenEnabled() throws Exception {
		Properties p = new Properties();
		p.setProperty("fast.log.enable", "1");
		p.setProperty("fast.log.path", tmp.getRoot().getPath());
		DecodedFASTLogger logger = new DecodedFASTLogger(p, new IDCLauncher().getLogger());
		// Enabled with "1", the logger writes the symbol's map to <symbol>.log in fast.log.path.
		logger.log("600000", Collections.singletonMap("LastPx", "10.0"));
		String line = new String(Files.readAllBytes(new File(tmp.getRoot(), "600000.log").toPath()));
		assertTrue(line.contains("{LastPx=10.0}"));

		// With "0" no file is made for the symbol.
		p.setProperty("fast.log.enable", "0");
		new DecodedFASTLogger(p, new IDCLauncher().getLogger()).log("600001", Collections.singletonMap("a", "b"));
		assertFalse(new File(tmp.getRoot(), "600001.log").exists());
	}
}
