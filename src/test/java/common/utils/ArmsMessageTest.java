/*
 * Builds ArmsMessages of several types, sends each into a byte buffer and reads it back through
 * the same class. Each body is then compared with the original. One test builds an image message
 * and checks that the frame sequence number is read from the frame bytes only for H264. Others
 * check how the log text shows stream keys and byte arrays, and how a file chunk message carries a
 * file's bytes. The last part checks which rotated log files LogPacker picks and gzips.
 */
package common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Test;

import common.utils.objectpool.ReusableImageMessage;
import net.nornera.camera.model.media.StringKey;
import net.nornera.camera.model.media.VideoCodec;
import net.nornera.camera.model.media.VideoFrameDescriptor;

/** ArmsMessage send and receive, one test per body layout whose classes this build holds. */
public class ArmsMessageTest {

	/**
	 * send must report success; the copy is parsed from exactly the bytes written, and the type
	 * must survive before bodies are compared.
	 */
	static ArmsMessage roundTrip(ArmsMessage m) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(m.send(out));
		ArmsMessage back = new ArmsMessage();
		back.receive(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(m.getType(), back.getType());
		return back;
	}

	@Test
	public void payloadObjectsComeBackEqual() {
		ArmsMessage cc = new ArmsMessage(ArmsMessage.CONTROL_CHANNEL);
		cc.addToBody(7);
		cc.addToBody(new ControlChannel(3, 42, "key-1", 123456789L));
		// Bodies are compared as lists with equals, so each payload class needs value equality for
		// this to pass.
		assertEquals(cc.getBody(), roundTrip(cc).getBody());

		ArmsMessage sr = new ArmsMessage(ArmsMessage.SCHEDULE_REQUEST);
		sr.addToBody(new ScheduleRequest(1, 2, 3L, 4L));
		sr.addToBody(new ScheduleRequest(5, 6, 7L, 8L));
		assertEquals(sr.getBody(), roundTrip(sr).getBody());

		TreeMap<String, String> props = new TreeMap<>();
		props.put("language", "de");
		props.put("layout", "2x2");
		ArmsMessage up = new ArmsMessage(ArmsMessage.USER_PROPERTIES);
		up.addToBody(new UserProperties(9, props));
		assertEquals(up.getBody(), roundTrip(up).getBody());
		assertEquals("USER_PROPERTIES", up.getTypeAsString());

		ArmsMessage snf = new ArmsMessage(ArmsMessage.STREAM_NOT_FOUND);
		snf.addToBody(new StreamNotFound(11, "main"));
		assertEquals(snf.getBody(), roundTrip(snf).getBody());
	}

	@Test
	public void imageWithDescriptorFrameHeaderAndStreamKey() {
		// A 40-byte frame: long 77, long 1000, byte 1 and zeros after; for H264 the first long is
		// read back as the sequence number 77.
		byte[] frame = ByteBuffer.allocate(40).putLong(77L).putLong(1000L).put((byte) 1).array();
		ReusableImageMessage rim = new ReusableImageMessage();
		rim.setEid(5);
		rim.setImd(new VideoFrameDescriptor(VideoCodec.H264, 1920, 1080));
		rim.setOrigFrameWH(1920, 1080);
		rim.setTimestamp(99L);
		rim.setImageSize(frame.length);
		// The image buffer may be longer than the image, so the size is set separately and the
		// check below trims with copyOf.
		System.arraycopy(frame, 0, rim.createImageBufferWithSize(frame.length), 0, frame.length);
		rim.setStreamKey(StringKey.create("cam5-main"));
		ArmsMessage m = new ArmsMessage(ArmsMessage.IMAGE_RESULT);
		m.setImageMessage(rim);

		ArmsMessage back = roundTrip(m);
		ReusableImageMessage r = back.getImageMessage();
		assertEquals(rim.getImd(), r.getImd());
		assertEquals(StringKey.create("cam5-main"), r.getStreamKey());
		assertEquals(1080, r.getOrigFrameHeight());
		assertArrayEquals(frame, Arrays.copyOf(r.getImage(), r.getImageSize()));
		assertEquals(77, back.getFrameSequenceNumber());
		assertTrue(back.toString(), back.toString().contains("cnt:77"));

		rim.setImd(new VideoFrameDescriptor(VideoCodec.JPEG, 640, 480));
		// With a JPEG descriptor the same frame gives -1, so the number is only taken from H264
		// frames.
		assertEquals(-1, roundTrip(m).getFrameSequenceNumber());
	}

	@Test
	public void streamKeysVersionsAndLoggedBodies() {
		// Body is a stream key, two ints and a long; the log text prints the key followed by " -
		// ".
		ArmsMessage q = new ArmsMessage(ArmsMessage.CONTROL_ARCHIVE_QUERY);
		q.addToBody(StringKey.create("arch-1"));
		q.addToBody(2);
		q.addToBody(3);
		q.addToBody(4L);
		assertEquals(q.getBody(), roundTrip(q).getBody());
		assertTrue(q.toString().contains("arch-1 - "));

		ArmsMessage v = new ArmsMessage(ArmsMessage.VERSION);
		for (int i = 1; i <= 5; i++)
			v.addToBody(i);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), roundTrip(v).getBody());

		// The int 3 matches the byte count, and the log text shows the length and the bytes in
		// hex, "0102ff".
		ArmsMessage nns = new ArmsMessage(ArmsMessage.NNS_REQUEST);
		nns.addToBody(3);
		nns.addToBody(new byte[] { 1, 2, (byte) 0xff });
		ArmsMessage back = roundTrip(nns);
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, (byte[]) back.get(1));
		assertTrue(back.toString(), back.toString().contains("NNS len:3 [0102ff]"));

		ArmsMessage aq = new ArmsMessage(ArmsMessage.GENERAL_ARCHIVE_QUERY);
		aq.addToBody(12);
		aq.addToBody(2);
		aq.addToBody(new byte[] { 9, 8 });
		back = roundTrip(aq);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) back.get(2));
		assertTrue(back.toString(), back.toString().contains("bytes:2"));
		// A message with no body comes back with an empty body, not null.
		assertEquals(Collections.emptyList(), roundTrip(new ArmsMessage(ArmsMessage.GET_VERSION)).getBody());
	}

	@Test
	public void fileContainerChunkAndLogPacker() throws Exception {
		// The buffer holds 4 bytes but the length is 3, so only the first 3 travel; full length 10
		// and next offset 3 describe where this chunk sits in the file.
		FileContainerChunkVersion chunk = new FileContainerChunkVersion();
		chunk.setFileName("data.xml");
		chunk.setContainer(new byte[] { 1, 2, 3, 4 });
		chunk.setContainerLength(3);
		chunk.setFullLength(10L);
		chunk.setNextChunkOffset(3L);
		FileContainerChunkVersion back = new FileContainerChunkVersion(roundTrip(chunk.createMessage()));
		assertEquals("data.xml", back.getFileName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getContainer());
		assertEquals(10L, back.getFullLength());
		assertEquals(3L, back.getNextChunkOffset());
		// a name under three characters, and the empty name of a new container, travel unchanged
		chunk.setFileName("ab");
		assertEquals("ab", new FileContainerChunkVersion(roundTrip(chunk.createMessage())).getFileName());
		assertEquals("", new FileContainerChunkVersion(roundTrip(new FileContainerChunkVersion().createMessage())).getFileName());

		java.io.File dir = new java.io.File("packer");
		testsupport.Gui.deleteTree(dir);
		dir.mkdirs();
		java.nio.file.Files.write(new java.io.File(dir, "client.log.1").toPath(), "one".getBytes());
		java.nio.file.Files.write(new java.io.File(dir, "client.log.old").toPath(), "old".getBytes());
		// Given the base path client.log, only the numbered file client.log.1 is packed;
		// client.log.old is left out.
		java.util.List<LogPacker.Attachment> pack = LogPacker.packLogFiles(new java.io.File(dir, "client.log").getPath());
		assertEquals(1, pack.size());
		assertEquals("client.log.1", pack.get(0).getFFileName());
		assertEquals("one", LogPacker.decompressGzip(pack.get(0).getFGzippedContent()).trim());
	}
}
