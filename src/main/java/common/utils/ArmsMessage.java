/*
 * Defines a typed message that is written to and read from data streams as a type int, a body
 * whose layout depends on the type, and a trailer holding a message number and the sender IP. The
 * body is held in a Vector whose element order follows the wire order, so sendData and receiveData
 * must agree case by case for every type. IMAGE_RESULT instead uses a ReusableImageMessage, and
 * FILE_TRANSFER can be read into a pooled file buffer. send either writes through a local buffer
 * or, when a bandwidth limiter applies, serializes into memory and writes the bytes in granted
 * chunks; receive reads the type first, then the body and trailer. Shared static state covers the
 * rolling message counter, the sender IP written into every trailer and a lazily created monitor
 * for limited writes.
 */
package common.utils;

import common.NNS.NNSPacket;
import common.ddf.Core;
import common.ddf.Instantiable;
import common.ddf.MSManager;
import common.ddf.TransportData;
import common.utils.bandwidth.ByteAmountLimiter;
import common.utils.objectpool.ReusableImageMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import net.nornera.camera.model.media.StringKey;
import net.nornera.camera.model.media.VideoCodec;
import net.nornera.camera.model.media.VideoFrameDescriptor;
import net.nornera.camera.model.media.VideoFrameDescriptorSerializer;

import org.slf4j.LoggerFactory;

import server.site.MasterSlaveManager;
import server.utils.CommonService;
import server.utils.CommunicationMonitor;
import server.utils.CommunicationMonitorServer;
import server.utils.HttpWire;

/**
 * This class represents Ams message.
 * 
 */
public class ArmsMessage implements Cloneable
{
  private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ArmsMessage.class);
	
	public static final int IMAGE_BODY_LENGTH = 8;
	/**
	 * Number of filler bytes a BIGDUMMY message carries: sendData writes this many zero bytes and
	 * receiveData reads and discards the same count, so both sides depend on the one value.
	 */
	public static final int BIGDUMMY_SIZE = 2;
	
  /**
   * Not a wire code: receive stores it when the type int was read but the body failed, so callers
   * can tell an interrupted message (-1) from one whose type could not be read at all (UNKNOWN).
   */
  public final static int RECEIVING_INTERRUPTED = -1;
  /**
   * Wire type codes, each chained from the previous one; a step larger than one leaves codes
   * unassigned. For example REGISTER_CLIENT is 16, DUMP_FATAL 17 and REGISTER_FOR_RECONFIG 21, so
   * 18 to 20 have no constant. Changing any step renumbers every later type on the wire and shifts
   * its name in fMessageNames.
   */
  public static final int UNKNOWN = 0x01;
  public static final int GET_CONFIG = UNKNOWN+1;
  public static final int CONFIG_RESULT = GET_CONFIG+1;
  public static final int GET_STATE = CONFIG_RESULT+1;
  public static final int STATE_RESULT = GET_STATE+1;
  public static final int SET_STATE = STATE_RESULT+1;
  public static final int EXECUTE_QUERY = SET_STATE+1;
  public static final int EXECUTE_UPDATE = EXECUTE_QUERY+1;
  public static final int DB_RESULT = EXECUTE_UPDATE+1;
  public static final int COMPOUND_CMD = DB_RESULT+1;
  public static final int CREATE_CHANNEL = COMPOUND_CMD+1;
  public static final int DESTROY_CHANNEL = CREATE_CHANNEL+1;
  public static final int ACTIVATE_CHANNEL = DESTROY_CHANNEL+1;
  public static final int CONTROL_CHANNEL = ACTIVATE_CHANNEL+1;
  public static final int CONTROL = CONTROL_CHANNEL+1;
  public static final int REGISTER_CLIENT = CONTROL+1;
  public static final int DUMP_FATAL = REGISTER_CLIENT+1;
  public static final int REGISTER_FOR_RECONFIG = REGISTER_CLIENT+5;
  public static final int IMAGE_RESULT = REGISTER_FOR_RECONFIG+2;
  public static final int START_ICA = IMAGE_RESULT+1;
  public static final int STOP_ICA = START_ICA+1;
  public static final int MOTION_ADD = STOP_ICA+1;
  public static final int MOTION_DELETE = MOTION_ADD+1;
  public static final int RESTART_ICA = MOTION_DELETE+1;
  public static final int OPEN_SESSION = RESTART_ICA+2;
  public static final int CLOSE_SESSION = OPEN_SESSION+1;
  public static final int START_STREAMING = CLOSE_SESSION+6;
  public static final int STOP_STREAMING = START_STREAMING+1;
  public static final int READ_CHANNEL = STOP_STREAMING+1;
  public static final int GRAPHIC_ICONS = READ_CHANNEL+4;
  public static final int GET_SERVER_TIME = GRAPHIC_ICONS+1;
  public static final int SERVER_TIME = GET_SERVER_TIME+1;
  public static final int CAMERA_EVENT = SERVER_TIME+2;
  public static final int SCHEDULE_REQUEST = CAMERA_EVENT+1;
  public static final int SCHEDULE_RESPONSE = SCHEDULE_REQUEST+1;
  public static final int REMOVE_IMAGES = SCHEDULE_RESPONSE+1;
  public static final int REMOVE_IMAGES_RESULT = REMOVE_IMAGES+1;
  public static final int SYSTEM_EVENT = REMOVE_IMAGES_RESULT+1;
  public static final int VERSION = SYSTEM_EVENT+2;
  public static final int GET_VERSION = VERSION+1;
  public static final int USER_ACTION = GET_VERSION+2;
  public static final int USER_PROPERTIES = USER_ACTION+1;
  public static final int GET_USER_PROPERTIES = USER_PROPERTIES+1;
  public static final int BULK = GET_USER_PROPERTIES+1;
  public static final int MULTI_IMAGE = BULK+1;
  public static final int STREAM_IMAGES = MULTI_IMAGE+1;
  public static final int RELEASE_ENTITY = STREAM_IMAGES+1;
  public static final int ENABLE_SAVING = RELEASE_ENTITY+1;
  public static final int DISABLE_SAVING = ENABLE_SAVING+1;
  public static final int DUMMY = DISABLE_SAVING+1;
  public static final int SET_DELAY = DUMMY+1;
  public static final int RESTART_DGTZ_SRV = SET_DELAY+1;
  public static final int MAIL_MESSAGE = RESTART_DGTZ_SRV+1;
  public static final int FATAL_CONDITION = MAIL_MESSAGE+1;
  public static final int SERVICE_IS_UP = FATAL_CONDITION+1;
  public static final int STREAM_OPEN = SERVICE_IS_UP+1;
  public static final int STREAM_CLOSE = STREAM_OPEN+1;
  public static final int CAMERA_STREAM_DELETED = STREAM_CLOSE+1;
  public static final int CREATE_AVI_REQUEST = CAMERA_STREAM_DELETED+1;
  public static final int START_COPY_FILE = CREATE_AVI_REQUEST+2;
  public static final int START_FILE = START_COPY_FILE+1;
  public static final int FILE_CHUNK = START_FILE+1;
  public static final int END_FILE = FILE_CHUNK+1;
  public static final int END_COPY_FILE = END_FILE+1;
  public static final int RESOURCE_LOCK_REQUEST = END_COPY_FILE+2;
  public static final int LOGGEDIN_USERS = RESOURCE_LOCK_REQUEST+1;
  public static final int GET_USERS = LOGGEDIN_USERS+1;
  public static final int SLAVE_CONTROL = GET_USERS+1;
  public static final int SRV_STATISTICS = SLAVE_CONTROL+1;
  public static final int GET_SERVICE_STATES = SRV_STATISTICS+1;
  public static final int SERVICE_STATE_RESULT = GET_SERVICE_STATES+1;
  public static final int BIGDUMMY = SERVICE_STATE_RESULT+1;
  public static final int GET_FREE_DISK = BIGDUMMY+3;
  public static final int FREE_DISK_RESULT = GET_FREE_DISK+1;
  public static final int SET_PERSISTENCY = FREE_DISK_RESULT+2;
  public static final int REGISTER_LISTENER = SET_PERSISTENCY+2;
  public static final int REGISTER_PRODUCER = REGISTER_LISTENER+1;
  public static final int EVENT = REGISTER_PRODUCER+1;
  public static final int ACTION = EVENT+1;
  public static final int REGISTRATION_OK = ACTION+1;
  public static final int REGISTRATION_FAILED = REGISTRATION_OK+1;
  public static final int EVENT_QUERY = REGISTRATION_FAILED+6;
  public static final int EVENT_CANCEL_QUERY = EVENT_QUERY+1;
  public static final int EVENT_RESULT = EVENT_CANCEL_QUERY+1;
  public static final int EVENT_GET_NEXT = EVENT_RESULT+1;
  public static final int PTZ_CONTROL = EVENT_GET_NEXT+3;
  public static final int MAINTENANCE_REQUEST = PTZ_CONTROL+3;
  public static final int START_TAKING_LESS_PICTURES = MAINTENANCE_REQUEST+1;
  public static final int END_TAKING_LESS_PICTURES = START_TAKING_LESS_PICTURES+1;
  public static final int EVENT_QUERY_RESULT = END_TAKING_LESS_PICTURES+1;
  public static final int INITIAL_EVENT_BULK = EVENT_QUERY_RESULT+1;
  public static final int REPLICATION_OK = INITIAL_EVENT_BULK+1;
  public static final int CREATE_FILE_ON_SERVER = REPLICATION_OK+7;
  public static final int CREATE_FILE_RESULT = CREATE_FILE_ON_SERVER+1;
  public static final int GET_EVENT_CLASS_TREE = CREATE_FILE_RESULT+1;
  public static final int GENERAL_ARCHIVE_QUERY = GET_EVENT_CLASS_TREE+1;
  public static final int FILE_TRANSFER = GENERAL_ARCHIVE_QUERY+1;
  public static final int HTTP_WIRE_CONTROL = FILE_TRANSFER+2;
  public static final int GET_HOSTS_CACHE = HTTP_WIRE_CONTROL+3;
  public static final int HOSTS_CACHE_MESSAGE = GET_HOSTS_CACHE+1;
  public static final int GET_HOST_STATUS = HOSTS_CACHE_MESSAGE+1;
  public static final int GENERIC = GET_HOST_STATUS+1;
  public static final int VIDEO_CONTROL = GENERIC+1;
  public static final int GET_GUEST_USER_TIMEOUT = VIDEO_CONTROL+1; //144
  public static final int GUEST_USER_TIMEOUT = GET_GUEST_USER_TIMEOUT+1;
  public static final int GET_LOCAL_HID = GUEST_USER_TIMEOUT+1;       //146
  public static final int LOCAL_HID = GET_LOCAL_HID+1;
  public static final int UNKNOWN_HID = LOCAL_HID+1;
  public static final int GET_TREE_PROPERTIES = UNKNOWN_HID+1;
  public static final int TREE_PROPERTIES = GET_TREE_PROPERTIES+1;
  public static final int MARK_START_OF_STREAM = TREE_PROPERTIES+2;
  public static final int MARK_END_OF_STREAM = MARK_START_OF_STREAM+1;
  public static final int SNAPEVENT = MARK_END_OF_STREAM+1;
  public static final int FORCE_IMAGE_DB_FLUSH = SNAPEVENT+1;
  public static final int ANY_RESULT = FORCE_IMAGE_DB_FLUSH+1;
  public static final int SESSION_CONTROL = ANY_RESULT+1;
  public static final int USER_CONFIG_DATA = SESSION_CONTROL+1;
  public static final int GET_USER_CONFIG_DATA = USER_CONFIG_DATA+1;
  public static final int AUDIO_MESSAGE = GET_USER_CONFIG_DATA+1;
  public static final int REQUESTED_STREAMS = AUDIO_MESSAGE+1;
  public static final int TIMED_SAVING_IS_UP = REQUESTED_STREAMS+1;
  public static final int ATTACH_EVENT_TO_FRAME = TIMED_SAVING_IS_UP+1;
  public static final int ARCHIVE_MD_REQUEST = ATTACH_EVENT_TO_FRAME+1;
  public static final int ARCHIVE_MD_RESPONSE = ARCHIVE_MD_REQUEST+1;
  public static final int TEST_MD_REQUEST = ARCHIVE_MD_RESPONSE+1;
  public static final int TEST_MD_RESPONSE = TEST_MD_REQUEST+1;
  public static final int EVENT_STATISTIC_REQUEST = TEST_MD_RESPONSE+1;
  public static final int EVENT_STATISTIC = EVENT_STATISTIC_REQUEST+1;
  public static final int GET_STARTER_VERSION = EVENT_STATISTIC+1;
  public static final int LICENSE_REQUEST = GET_STARTER_VERSION+1;
  public static final int FILE_CONTAINER = LICENSE_REQUEST+1;
  public static final int GET_MAP_ITEM_LIST = FILE_CONTAINER+1;
  public static final int MAP_ITEM_LIST = GET_MAP_ITEM_LIST+1;
  public static final int STORAGE_STATE = MAP_ITEM_LIST+1;
  public static final int SET_REMOTE_USER = STORAGE_STATE +1;
  public static final int GET_ANALYTICS_STREAM = SET_REMOTE_USER+1;
  public static final int ANALYTICS_STREAM = GET_ANALYTICS_STREAM+1;
  public static final int START_EVTR = ANALYTICS_STREAM+1;
  public static final int STOP_EVTR = START_EVTR+1;
  public static final int FILE_CONTAINER_CHUNK_VERSION = STOP_EVTR+1;
  public static final int FORCE_REFERENCE_STAT = FILE_CONTAINER_CHUNK_VERSION+1;
  public static final int BROADCAST = FORCE_REFERENCE_STAT+1; // 183
  public static final int STREAMING_MODE_REQUEST = BROADCAST+1;
  public static final int CHECK_TCP_CHANNEL = STREAMING_MODE_REQUEST+1;
  public static final int IS_LOW_BW_MODE = CHECK_TCP_CHANNEL+1;
  public static final int STREAM_CONTROL = IS_LOW_BW_MODE+1;
  public static final int RESOURCE_LOCK_RESULT = STREAM_CONTROL+1;
  public static final int SERVER_STATISTICS = RESOURCE_LOCK_RESULT+1; // 189
  public static final int END_OF_ARCHIVE_QUERY = SERVER_STATISTICS+1;
  public static final int CONTROL_ARCHIVE_QUERY = END_OF_ARCHIVE_QUERY+1;
  public static final int ACTIVE_DIRECTORY_LOGIN = CONTROL_ARCHIVE_QUERY+1;
  public static final int ICON_DIRECTORY = ACTIVE_DIRECTORY_LOGIN+2;
  public static final int NNS_REQUEST = ICON_DIRECTORY+1;       // 195
  public static final int ACTIVE_DIRECTORY_TEST = NNS_REQUEST+1;
  public static final int MASTER_SLAVE_HANDSHAKE = ACTIVE_DIRECTORY_TEST+1;
  public static final int MASTER_SLAVE_INTERNAL_STATUS_CHANGE = MASTER_SLAVE_HANDSHAKE+1;  // 198
  public static final int GET_MASTER_SLAVE_DATA = MASTER_SLAVE_INTERNAL_STATUS_CHANGE+1;
  public static final int MASTER_SLAVE_DATA = GET_MASTER_SLAVE_DATA+1;
  public static final int NES_REQUEST = MASTER_SLAVE_DATA+1;
  public static final int USER_LIVE_STREAM_STATISTICS = NES_REQUEST+1;
  public static final int RECORDING_INCREMENT = USER_LIVE_STREAM_STATISTICS+1;  // 203
  public static final int GET_LOGGEDIN_USERS = RECORDING_INCREMENT+1;
  public static final int TRAFFIC_REQUEST = GET_LOGGEDIN_USERS+1;
  public static final int CAMERA_STATISTICS = TRAFFIC_REQUEST+1;
  public static final int ACURACII_MESSAGE = CAMERA_STATISTICS+1;
  public static final int DISTRIBUTED_STATISTICS = ACURACII_MESSAGE+1;
  public static final int RESET_ALL_STATISTICS = DISTRIBUTED_STATISTICS+1; // 209
  public static final int GET_NEXT_ID = RESET_ALL_STATISTICS+1;
  public static final int PERFORM_UPLOAD_TEST = GET_NEXT_ID+1;
  public static final int CAMERA_DISCOVERY = PERFORM_UPLOAD_TEST+1;
  public static final int FETCH_CAPABILITIES_REQUEST = CAMERA_DISCOVERY+1;
  public static final int FETCH_IO_CAPABILITIES = FETCH_CAPABILITIES_REQUEST+1; // 214
  public static final int FETCH_CAPABILITIES_RESPONSE = FETCH_IO_CAPABILITIES+1; // 215
  public static final int STREAM_NOT_FOUND = FETCH_CAPABILITIES_RESPONSE+1; // 216
  
  /**
   * Inclusive bounds used by getType and getTypeAsString. Adding a type after STREAM_NOT_FOUND
   * means moving MAX_TYPE_INDEX, appending a name to fMessageNames and adding matching cases to
   * both switches; otherwise the new code is reported as UNKNOWN. A MIN_TYPE_INDEX of 2 puts
   * UNKNOWN itself outside the range.
   */
  public static final int MAX_TYPE_INDEX = STREAM_NOT_FOUND;
  public static final int MIN_TYPE_INDEX = 2;
  
  /**
   * Sets the limiter that send falls back to when the bandwidth manager returns none for the
   * target stream; send only consults either limiter when the service ID is 9.
   */
  public void setByteAmountLimiter(ByteAmountLimiter limiter) {
    fByteAmountLimiter = limiter;
  }
  
  
  public ByteAmountLimiter getByteAmountLimiter() {
    return fByteAmountLimiter;
  }

  /**
   * Builds an empty UNKNOWN message; sendData writes it as the type int followed directly by the
   * trailer, since UNKNOWN has no body.
   */
  public ArmsMessage()
  {
    this(UNKNOWN);
  }
  
  /**
   * @param type the message type
   */
  public ArmsMessage(int type)
  {
	this(type,false);
  }
  
  
  public ArmsMessage(int type,boolean reuseImageBuffer)
  {
	
	fMessageType = type;  
	fBody = new Vector();
	
    
    // In a process with service ID 9, the first message created builds the shared AMSG-BWL
    // monitor. The second null check inside the lock stops two threads that both passed the outer
    // check from creating two monitors. In other services the monitor stays null, and send then
    // skips monitoring.
    if (Core.getServiceID()==9 && fAmsgBwlCM==null)
      synchronized(fAmsgBwlCMMonitor)
      {
        if (fAmsgBwlCM==null)
          fAmsgBwlCM = CommunicationMonitorServer.createCommunicationMonitor("AMSG-BWL");
      }
  }
  
  /**
   * super.clone copies every field, including the message number, the sending counter and the
   * sender IP. An image message is then deep-copied into a fresh ReusableImageMessage; otherwise
   * the body Vector is cloned. Vector.clone is shallow, so byte arrays and other elements stay
   * shared with the original, and when an image message exists the body Vector itself stays
   * shared. The ShakedContainer is shared too, so shaker's encode-once check sees one flag for
   * both copies.
   */
  public synchronized Object clone()
  {
    ArmsMessage msg = null;
    try
    {
      msg = (ArmsMessage) super.clone();
      msg.setType(fMessageType);
      msg.fShakedFlagContainer = fShakedFlagContainer;
      if (fImageMessage!=null)
      {
        msg.fImageMessage = new ReusableImageMessage();
        msg.fImageMessage.copy(fImageMessage);
      }
      else
      {
        msg.setBody((Vector)fBody.clone());
      }
    }
    catch (CloneNotSupportedException ex)
    {
      LOGGER.error("failed to clone:  {}", ex);   // cannot happen
    }
    return msg;
  }  
  
  /**
   * Get the image message within the Amsg.
   * 
   * @return The image message within the Amsg.
   */
  public ReusableImageMessage getImageMessage() {
    // Non-null after receiveData reads an IMAGE_RESULT, which allocates a new one every time, or
    // after setImageMessage or clone. For IMAGE_RESULT, sendData and toString read this object
    // instead of the body.
    return fImageMessage;
  }


  /**
   * Set the image message within the Amsg.
   * 
   * @param rim The image message within the Amsg.
   */
  public void setImageMessage(ReusableImageMessage rim) {
    fImageMessage = rim;
  }  

  

  /**
   * Set the file buffer pool manager.
   * 
   * @param fbpm The file buffer pool manager.
   */
  public void setFileBufferPoolManager(FileBufferPoolManager fbpm) {
    // With a manager set, receiveData reads FILE_TRANSFER payloads into pooled buffers, exposed
    // through getFileBuffer, instead of into the body Vector.
    fFileBufferPoolManager = fbpm;
  }  

  

  /**
   * Get the file buffer.
   * 
   * @return The file buffer.
   */
  public FileBufferPoolManager.FileBuffer getFileBuffer() {
    // Null until a FILE_TRANSFER is read with a pool manager set. It is reset to null at the start
    // of each such read, so a skipped or failed read leaves no buffer from an earlier message.
    return fFileBuffer;
  }  

  

  /**
   * This method sets the message type.
   * @param type the message type
   */
  public void setType(int type)
  {
    // No validation: an out-of-range value is kept, getType reports it as UNKNOWN, and sendData
    // writes the type int and then fails in its default branch.
    fMessageType = type;
  }

  /**
   * This method sets the message body.
   * @param contents the body
   */
  public void setBody(Vector contents)
  {
    // Keeps the caller's Vector rather than a copy, so later changes by the caller show up in this
    // message; its elements must follow the order sendData reads for the current type.
    fBody = contents;
  }
  
  public void setBodyAt(Object contents, int position)
  {
    // The slot must already exist; Vector.setElementAt throws ArrayIndexOutOfBoundsException for a
    // position at or past the current size.
    fBody.setElementAt(contents, position);
  }

  /**
   * This method adds an item to the body.
   * @param contents the item being added
   */
  public void addToBody(Object contents)
  {
    // Elements must be appended in wire order and with the boxed types sendData casts to. For
    // example, a CAMERA_EVENT needs Integer, Integer, Long, then three Integers; a wrong type
    // surfaces as a ClassCastException that sendData catches and reports as failure.
    fBody.addElement(contents);
  }

  /**
   * This method gets the message type.
   * @returns message type
   */
  public int getType()
  {
    // Codes from 2 through MAX_TYPE_INDEX are returned unchanged. UNKNOWN, RECEIVING_INTERRUPTED
    // and any other value below 2 map silently to UNKNOWN, while values above the range are logged
    // as errors before mapping. To see RECEIVING_INTERRUPTED, use receive's return value, not
    // getType.
    if (fMessageType>=MIN_TYPE_INDEX && fMessageType <= MAX_TYPE_INDEX)
      return fMessageType;
    if (fMessageType > MAX_TYPE_INDEX)
      LOGGER.error("Unknown arms message type {}", fMessageType);
    return UNKNOWN;
  }

  /**
   * This method gets the message type name.
   * @return message type name
   */
  public String getTypeAsString()
  {
    // fMessageNames is indexed by type minus one, so REGISTER_FOR_RECONFIG (21) reads slot 20. The
    // table needs one entry per code, placeholders included, for the lookup to stay aligned.
    if (fMessageType>=MIN_TYPE_INDEX && fMessageType <= MAX_TYPE_INDEX)
      return fMessageNames[fMessageType-1];
    return "UNKNOWN";
  }

  /**
   * This method gets the body of the message.
   * @return message body
   */
  public Vector getBody()
  {
    return fBody;
  }

  /**
   * This method gets item at the given index.
   * @returns item at the index
   */
  public <K> K get(int index)
  {
    // Unchecked cast: the caller chooses K, and a mismatch only throws ClassCastException where
    // the result is assigned, for example when a Long slot is read as an Integer.
    return (K)fBody.get(index);
  }

  /**
   * This method resets the message.
   */
  public void reset()
  {
    // Clears only the body. Type, message number, sending counter and any image or file buffer are
    // kept, so a reset message that is sent again keeps its number.
    fBody.removeAllElements();
  }

  /**
   * This method sends the message to the socket.
   * @return success flag
   */
  public boolean send(OutputStream os)
  {
    // Returns true only when serialization and every write succeed. Any Throwable on either path
    // is logged and turned into false.
    boolean success=false;
    // Remembered so the SEND log line in sendData can name the target stream.
    fOSHashCode = os.hashCode();
    try {
      ByteAmountLimiter limiter=null;
      // Limiting applies only when the service ID is 9. There, the bandwidth manager's limiter for
      // this stream takes precedence and the message's own limiter is the fallback; in every other
      // case the limiter stays null and the buffered direct path is used.
      if (Core.getServiceID()==9) {
        limiter = CommonService.getBandwidthManager().shouldDoLimit(os);
        if (limiter==null) {
          limiter = fByteAmountLimiter;
        }
      }
      ByteArrayOutputStream baos=null;
      DataOutputStream out=null;
      // A limited send first serializes the whole message into memory, so its total byte count is
      // known before any byte reaches os.
      if (limiter!=null) {
        baos = new ByteArrayOutputStream();
        out = new DataOutputStream(baos);
      } else {
        // use buffered output stream by default
        BufferedOutputStream rbos = new BufferedOutputStream(os);
        // The BufferedOutputStream is local, so the flush after sendData is what pushes the bytes
        // to os. Without that flush, a message smaller than the buffer would never leave it.
        out = new DataOutputStream(rbos);
      }
      try
      {
        success = sendData(out);
        out.flush();
      }
      catch (IOException e)
      {
        // sendData catches its own exceptions, so an IOException here comes from flush. It is
        // logged only when not running server side.
        if (!Core.isServerSide())
          LOGGER.error("create/send data failed", e);
        success=false;
      }
      // Whatever reached baos is paced out to os even if serialization reported failure; success
      // stays false in that case.
      if (baos!=null) {
        byte[] bytes = baos.toByteArray();
        int bytesToSend = bytes.length;
        int offset = 0;
        // Each round asks the bandwidth manager how many of the remaining bytes may go now, writes
        // that many from offset, and advances. Example: 10,000 bytes granted 4,000, 4,000 and
        // 2,000 are written at offsets 0, 4,000 and 8,000. A grant of zero writes nothing and asks
        // again, and a failed write ends the loop with success false.
        while (bytesToSend>0) {
          // The monitor brackets only the getNextAmount call, not the write, and is handed the
          // granted amount.
          if (fAmsgBwlCM!=null)
            fAmsgBwlCM.beforeCall();
          int bytesMayBeSent = CommonService.getBandwidthManager().getNextAmount(bytesToSend, limiter);
          if (fAmsgBwlCM!=null)
            fAmsgBwlCM.afterCall(bytesMayBeSent);
          if (bytesMayBeSent > 0) {
            try {
              os.write(bytes, offset, bytesMayBeSent);
              os.flush();
            } catch (IOException e) {
              LOGGER.error("bandwidth limited write failed", e);
              success = false; 
              break;
            }
            bytesToSend=bytesToSend-bytesMayBeSent;
            offset = offset + bytesMayBeSent;
          }
        }
      } 
    } catch (Throwable e) {
      LOGGER.error("send failed", e);
      success = false;
    }
    return success;
  }

  public boolean send(DataOutputStream dos)
  {
    // Writes straight to the caller's stream, with no limiter and no extra buffering. Since
    // sendData catches its own errors, this catch covers the flush, and failures here are returned
    // as false without logging.
    boolean success=false;
    try
    {
      success = sendData(dos);
      dos.flush();
    }
    catch (Exception e) {
      success = false;
    }
    return success;
  }
  
  public DataOutputStream sendNoFlush(OutputStream os)
  {
    // Wraps os in a new buffer and does not flush, so the caller must flush the returned stream,
    // possibly after appending more messages. Returns null when sendData fails, leaving whatever
    // was buffered unflushed.
    fOSHashCode = os.hashCode();
    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os));
    if (sendData(dos))
      return dos;
    return null;
  }

  public DataOutputStream sendNoFlush(DataOutputStream dos)
  {
    // Reuses the caller's stream, so several messages can be written before a single flush; null
    // signals that sendData failed.
    if (sendData(dos))
      return dos;
    return null;
  }

  /**
   * This method reads the message from the socket.
   * @return message type
   */
  public int receive(DataInputStream dis) {
	// receivingStarted separates a failure on the type int, which gives UNKNOWN, from a failure
	// inside the body, which gives RECEIVING_INTERRUPTED (-1). In both cases the trailer fields
	// and the body are cleared so no half-read values remain. The raw fMessageType is returned, so
	// callers can see -1.
	boolean receivingStarted =false;
    try {
      receiveType(dis);
      receivingStarted=true;
      // Passing false stops receiveData from logging, so the check below logs each message once,
      // whether it succeeded or failed.
      receiveData(dis, false);
    } catch (IOException e) {
      if (receivingStarted)
      {
        LOGGER.error("---!--!---!---!---!-- ERROR IOEx, RECEIVING_INTERRUPTED", e);
        fMessageType = RECEIVING_INTERRUPTED;
      }
      else
      {
        fMessageType = UNKNOWN;
      }
      fCurrentMessageNr = 0;
      fCurrentSenderIP = "UNKNOWN";
      fBody.clear();
    }
    if (Logger.isSet(8)) {
      log("RECEIVE");
    }
    return fMessageType;
  }
  
  public void receiveType(DataInputStream dis) throws IOException
  {
    // Reads only the 4-byte type. receiveData switches on it, so receiveType must come first when
    // a caller uses the public receiveData directly.
    fMessageType = dis.readInt();
  }
  public void receiveData(DataInputStream in) throws IOException
  {
    // Entry point for callers that read the type themselves. Unlike receive, it logs inside
    // receiveData and lets IOException propagate without clearing any state.
    receiveData(in, true);
  }
  /**
   * This method reads the message contents from the socket.
   * @param in the socket input stream
   */
  private void receiveData(DataInputStream in, boolean logMessage) throws IOException
  {
    // Each case reads exactly the fields sendData writes for that type, in the same order, and
    // appends them to fBody in that order. A change on one side must be mirrored on the other, or
    // every later field and the trailer are misread. fBody is appended to, not cleared, so a
    // reused message needs reset first.
    switch(fMessageType)
    {
      // Types with no body: only the trailer follows the type int.
      case UNKNOWN:
      case GET_CONFIG:
      case GET_STATE:
      case DUMP_FATAL:
      case GET_SERVER_TIME:
      case GET_VERSION:
      case DUMMY:
      case END_FILE:
      case END_COPY_FILE:
      case GET_USERS:
      case GET_SERVICE_STATES:
      case REGISTRATION_OK:
      case REGISTRATION_FAILED:
      case REPLICATION_OK:
      case GET_EVENT_CLASS_TREE:
      case GET_HOSTS_CACHE:
      case GET_GUEST_USER_TIMEOUT:
      case GET_LOCAL_HID:
      case UNKNOWN_HID:
      case GET_STARTER_VERSION:
      case CHECK_TCP_CHANNEL:
      case END_OF_ARCHIVE_QUERY:
      case GET_LOGGEDIN_USERS:
      case RESET_ALL_STATISTICS:
        break;

      // Length-prefixed blob: the Integer length goes to index 0 and the bytes to index 1, where
      // sendData reads them back. readBody rejects a negative length with an IOException.
      case CONFIG_RESULT:
      case FILE_CHUNK:
      case RESOURCE_LOCK_REQUEST:
      case SRV_STATISTICS:
      case PTZ_CONTROL:
      case VIDEO_CONTROL:
      case SNAPEVENT:
      case SESSION_CONTROL:
      case ATTACH_EVENT_TO_FRAME:
      case LICENSE_REQUEST:
      case BROADCAST:
      case RESOURCE_LOCK_RESULT:
      case ACTIVE_DIRECTORY_LOGIN:
      case ICON_DIRECTORY:
      case NNS_REQUEST:
      case ACTIVE_DIRECTORY_TEST:
      case NES_REQUEST:
      case USER_LIVE_STREAM_STATISTICS:
      case TRAFFIC_REQUEST:
      case ACURACII_MESSAGE:
      case DISTRIBUTED_STATISTICS:
      case GET_NEXT_ID:
      case CAMERA_DISCOVERY:
      case FETCH_CAPABILITIES_REQUEST:
      case FETCH_IO_CAPABILITIES:
      case FETCH_CAPABILITIES_RESPONSE:
      {
        // OK, let's receive.
        int data = in.readInt();
        fBody.addElement(data);
        byte[] body = readBody(in, data);
        fBody.addElement(body);
        break;  // break OUT
      }

      // A single Integer at index 0.
      case STATE_RESULT:
      case RESTART_ICA:
      case CLOSE_SESSION:
      case BULK:
      case FATAL_CONDITION:
      case STREAM_OPEN:
      case STREAM_CLOSE:
      case CAMERA_STREAM_DELETED:
      case EVENT_CANCEL_QUERY:
      case EVENT_GET_NEXT:
      case GUEST_USER_TIMEOUT:
      case MARK_END_OF_STREAM:
      case FORCE_IMAGE_DB_FLUSH:
      case GET_USER_CONFIG_DATA:
      case TIMED_SAVING_IS_UP:
      case FORCE_REFERENCE_STAT:
      case IS_LOW_BW_MODE:
      case MASTER_SLAVE_HANDSHAKE:
      case MASTER_SLAVE_INTERNAL_STATUS_CHANGE:
      {
        int data = in.readInt();
        fBody.addElement(data);
        break;  // break OUT
      }

      // The first int decides the layout: only when it is 4 do a further int, an id count and that
      // many ids follow. Example: 4, 7, 2, 11, 12 stores five Integers, while any other first
      // value stores just itself.
      case SET_STATE:  // quite complicated
      {
        int data = in.readInt();
        fBody.addElement(data);
        if (data==4) {
          data = in.readInt();
          fBody.addElement(data);
          int ids = in.readInt();
          fBody.addElement(ids);
          for (int i =0; i < ids; i++) {
            data = in.readInt();
            fBody.addElement(data);
          }
        }
        break;  // break OUT
      }

      // Three header ints, then rows times cols strings stored flat from index 3. For 2 rows and 3
      // cols that is six strings at indexes 3 to 8; a product of zero or less reads none.
      case DB_RESULT:  // quite complicated
      {
        int data = in.readInt();
        fBody.addElement(data);
        int rows = in.readInt();
        fBody.addElement(rows);
        int cols = in.readInt();
        fBody.addElement(cols);
        for (int i=0;i<rows*cols;i++)
        {
          String res = in.readUTF();
          fBody.addElement(res);
        }
        break;  // break OUT
      }

      // An int, then a count at index 1 and that many UTF strings starting at index 2.
      case COMPOUND_CMD:  // quite complicated
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        for (int i=0;i<data;i++)
        {
          String res = in.readUTF();
          fBody.addElement(res);
        }
        break;  // break OUT
      }


      // Without a pool manager, session ID, mode, length and bytes go into body indexes 0 to 3.
      // With a manager, they go into a pooled FileBuffer and the body stays empty, so callers must
      // check getFileBuffer.
      case FILE_TRANSFER:  // quite complicated
      {
        if (fFileBufferPoolManager==null) {
          int sessionID = in.readInt();
          fBody.addElement(sessionID);
          int mode = in.readInt();
          fBody.addElement(mode);
          int data = in.readInt();
          fBody.addElement(data);
          byte[] body = readBody(in, data);
          fBody.addElement(body);
        }
        else {
          // Cleared first so that, if no buffer is free or a read throws, getFileBuffer does not
          // return the buffer of an earlier message.
          fFileBuffer=null;
          FileBufferPoolManager.FileBuffer fb = fFileBufferPoolManager.getFreeBuffer();
          if (fb==null) {
            // With no free buffer the type becomes UNKNOWN, and the session ID, mode, length and
            // payload are not read here before the trailer read that follows the switch.
            fMessageType = UNKNOWN;   // do not care to read anything
            break;  // OOOOUT
          }
          fb.setSessionID(in.readInt());
          fb.setMode(in.readInt());
          int data = in.readInt();
          // A negative length is rejected before it sizes the pooled buffer, and fFileBuffer is
          // only set after readFully has filled all data bytes.
          checkLength(data);
          fb.setSize(data);
          byte[] body = fb.getBuffer(data);
          in.readFully(body, 0, data);
          fFileBuffer = fb;
        }
        break;  // break OUT
      }
        
        
      // Three ints; ACTIVATE_CHANNEL below has the same layout in its own case.
      case CREATE_CHANNEL:
      case DESTROY_CHANNEL:
      {
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;
      }

      case ACTIVATE_CHANNEL:
      {
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // An int followed by a ControlChannel that reads its own fields from the stream. sendData
      // calls its writeTo, so that class defines this part of the layout on both sides.
      case CONTROL_CHANNEL:
      {
        int data = in.readInt();
        fBody.addElement(data);
        fBody.addElement(new ControlChannel(in));
        break;  // break OUT
      }

      // Three ints followed by a fixed 4096-byte block that is read and thrown away. sendData
      // writes 4096 zero bytes here, and the two sizes must match for the trailer to line up.
      case CONTROL:
      {
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        byte[] dummy = new byte[4096];
        in.readFully(dummy,0,dummy.length);
        break;  // break OUT
      }


      // A UTF string at index 0, then an int at index 1.
      case REGISTER_CLIENT:
      {
        String data = in.readUTF();
        fBody.addElement(data);
        int data1 = in.readInt();
        fBody.addElement(data1);
        break;
      }

      case REGISTER_FOR_RECONFIG:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // A new ReusableImageMessage is allocated on every read, and the body Vector is left
      // untouched. The field order is entity ID, frame descriptor as a UTF string, user ID,
      // original frame size value, timestamp, status, image length and bytes, then the stream key.
      case IMAGE_RESULT:
      {
        fImageMessage = new ReusableImageMessage();
        fImageMessage.setEid(in.readInt());
        fImageMessage.setImd(VideoFrameDescriptorSerializer.fromString(in.readUTF()));
        fImageMessage.setUserID(in.readInt());
        fImageMessage.setOrigFrameWH(in.readInt());
        fImageMessage.setTimestamp(in.readLong());
        fImageMessage.setStatus(in.readInt());
        int data = in.readInt();
        // The length is checked before it sizes the image buffer; readFully then blocks until
        // every byte arrives or throws EOFException.
        checkLength(data);
        fImageMessage.setImageSize(data);
        byte[] body = fImageMessage.createImageBufferWithSize(data);
        in.readFully(body, 0, data);
        // the stream key is appended at the end
        fImageMessage.setStreamKey(StringKey.create(in.readUTF()));
        break;  // break OUT
      }

      // A count followed by that many ScheduleRequest objects, each reading itself. The count is
      // not stored, so sendData writes the body size in its place, and every element must be a
      // ScheduleRequest.
      case START_ICA:
      case STOP_ICA:
      case SCHEDULE_REQUEST:
      case START_EVTR:
      case STOP_EVTR:
      {
        int length = in.readInt();
        for (int i=0;i<length;i++)
        {
          fBody.addElement(new ScheduleRequest(in));
        }
        break;  // break OUT
      }

      // Three ints, a count at index 3, then five ints per entry stored flat; a count of 2 reads
      // ten ints into indexes 4 to 13.
      case MOTION_ADD:
      {
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        int length = in.readInt();
        fBody.addElement(length);
        for (int i=0;i<length*5;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // Two ints, a count at index 2 and that many ints from index 3.
      case MOTION_DELETE:
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        int length = in.readInt();
        fBody.addElement(length);
        for (int i=0;i<length;i++)
        {
          data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // Three UTF strings at indexes 0 to 2, then an int at index 3.
      case OPEN_SESSION:
      {
        for (int i=0;i<3;i++)
        {
          String data = in.readUTF();
          fBody.addElement(data);
        }
        int p_id = in.readInt();
        fBody.addElement(p_id);
        break;  // break OUT
      }

      // Two ints at indexes 0 and 1.
      case START_STREAMING:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }


      case STOP_STREAMING:
      case RELEASE_ENTITY:
      case ENABLE_SAVING:
      case DISABLE_SAVING:
      case MARK_START_OF_STREAM:
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        break;  // break OUT
      }


      case READ_CHANNEL:
      case GET_USER_PROPERTIES:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // A long stored as Long at index 0, then a string. sendData casts index 0 to Long, so a body
      // built with an Integer there fails to send.
      case SERVER_TIME:
      {
        long data = in.readLong();
        fBody.addElement(data);
        String res = in.readUTF();
        fBody.addElement(res);
        break;  // break OUT
      }

      // Two ints, a long, then three ints; the Long sits at index 2.
      case CAMERA_EVENT:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        long time = in.readLong();
        fBody.addElement(time);
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // A count at index 0 followed by that many ints.
      case SCHEDULE_RESPONSE:
      {
        int length = in.readInt();
        fBody.addElement(length);
        for (int i=0;i<length;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // An int, a string, two longs at indexes 2 and 3, and a final int at index 4.
      case REMOVE_IMAGES:
      {
        int data = in.readInt();
        fBody.addElement(data);
        String res = in.readUTF();
        fBody.addElement(res);
        long time = in.readLong();
        fBody.addElement(time);
        time = in.readLong();
        fBody.addElement(time);
        data = in.readInt();
        fBody.addElement(data);
        break;  // break OUT
      }

      case START_COPY_FILE:
      case FREE_DISK_RESULT:
      case REMOVE_IMAGES_RESULT:
      {
        int data = in.readInt();
        fBody.addElement(data);
        break;  // break OUT
      }


      // Four ints, where the last one read also gives the number of UTF strings that follow. With
      // 10, 3, 0, 2, two strings are read and stored at indexes 4 and 5.
      case SYSTEM_EVENT:
      {
        int length = 0;
        for (int i=0;i<4;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
          length = data;
        }
        for (int i=0;i<length;i++)
        {
          String res = in.readUTF();
          fBody.addElement(res);
        }
        break;  // break OUT
      }

      case VERSION:
      {
        for (int i=0;i<5;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }


      // One UserProperties object that reads its own fields; sendData expects exactly this one
      // element.
      case USER_PROPERTIES:
      {
    	  UserProperties userProperties = new UserProperties(in);
    	  fBody.add(userProperties);
    	  break; // OUT
      }  
      
      
      case STREAM_IMAGES:
      case SET_DELAY:
      {
        for (int i=0;i<3;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // Two ints, three strings, then two counted string lists, each preceded by its count. With a
      // first list of two strings, the second count lands at index 8 and its strings follow from
      // index 9, the same offsets sendData walks with off.
      case MAIL_MESSAGE:
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        for (int i=0;i<3;i++)
        {
          String res = in.readUTF();
          String rr = new String(res);
          fBody.addElement(rr);
        }
        data = in.readInt();
        fBody.addElement(data);
        for (int i=0;i<data;i++)
        {
          String res = in.readUTF();
          fBody.addElement(res);
        }
        data = in.readInt();
        fBody.addElement(data);
        for (int i=0;i<data;i++)
        {
          String res = in.readUTF();
          fBody.addElement(res);
        }
        break;  // break OUT
      }

      case SERVICE_IS_UP:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      // A single UTF string at index 0; GET_FREE_DISK below reads the same layout.
      case START_FILE: // file name
      {
        String res = in.readUTF();
        fBody.addElement(res);
        break;  // break OUT
      }


      case GET_FREE_DISK: // partition
      {
        String res = in.readUTF();
        fBody.addElement(res);
        break;  // break OUT
      }

      case GET_TREE_PROPERTIES:
      {
        for (int i=0;i<2;i++)
        {
          int data = in.readInt();
          fBody.addElement(data);
        }
        break;  // break OUT
      }

      case ANY_RESULT:
      case USER_CONFIG_DATA:
      {
        int data = in.readInt();
        fBody.addElement(data);
        String res = in.readUTF();
        fBody.addElement(res);
        break;  // break OUT
      }


      // Two ints, a pair count at index 2, then two ints per pair; a count of 3 adds six Integers
      // after it.
      case TREE_PROPERTIES:
      {
		fBody.addElement(in.readInt());
		fBody.addElement(in.readInt());
		int nrVPP = in.readInt(); 
		fBody.addElement(nrVPP);
		for(int i=0;i<nrVPP;i++)
		{
			fBody.addElement(in.readInt());
			fBody.addElement(in.readInt());
		}
		break;
      }

      // A count at index 0, then that many ints.
      case LOGGEDIN_USERS:
      {
        int data = in.readInt();
        fBody.addElement(new Integer(data));
        for (int i=0;i<data;i++)
        {
          int el = in.readInt();
          fBody.addElement(new Integer(el));
        }
        break;
      }

      case SLAVE_CONTROL:
      {
        fBody.addElement(in.readInt());
        fBody.addElement(in.readUTF());
        break;
      }

      // A count of pairs, then two ints per pair, matching sendData's loop over twice the count.
      case SERVICE_STATE_RESULT:
      {
        int data = in.readInt();
        fBody.addElement(data);
        for (int i=0;i<data;i++)
        {
          fBody.addElement(in.readInt());
          fBody.addElement(in.readInt());
        }
        break;
      }

      // REGISTER_LISTENER carries an extra leading string and two ints; after that, all six types
      // share a string, two ints and a length-prefixed blob. The blob's index therefore depends on
      // the type: 4 normally, and 7 for REGISTER_LISTENER.
      case INITIAL_EVENT_BULK:
      case REGISTER_LISTENER:
      case REGISTER_PRODUCER:
      case EVENT:
      case ACTION:
      case EVENT_QUERY_RESULT:
      {
        if (fMessageType==REGISTER_LISTENER)
        {
          String data = in.readUTF();
          fBody.addElement(data);
          for (int i=0;i<2;i++)
          {
            int d = in.readInt();
            fBody.addElement(d);
          }
        }
        String da = in.readUTF();
        fBody.addElement(da);
        for (int i=0;i<2;i++)
        {
          int d = in.readInt();
          fBody.addElement(d);
        }
        int data = in.readInt();
        fBody.addElement(data);
        byte[] body = readBody(in, data);
        fBody.addElement(body);
        break;  // break OUT
      }

      // Two ints, two longs at indexes 2 and 3, an int, then two strings at indexes 5 and 6.
      case SET_PERSISTENCY:
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        long stamp = in.readLong();
        fBody.addElement(stamp);
        stamp = in.readLong();
        fBody.addElement(stamp);
        data = in.readInt();
        fBody.addElement(data);
        String res = in.readUTF();
        fBody.addElement(res);
        res = in.readUTF();
        fBody.addElement(res);
        break;  // break OUT
      }

      // An ID, a length, a shake flag and the blob. The flag is not stored in the body, so the
      // blob sits at index 2. When the flag is set, shaker reverses the sender's byte swaps in
      // place, using the length both as seed and as size.
      case EVENT_QUERY:
      case GENERAL_ARCHIVE_QUERY:
      case HOSTS_CACHE_MESSAGE:
      case GET_HOST_STATUS:
      case AUDIO_MESSAGE:
      case REQUESTED_STREAMS:
      case ARCHIVE_MD_REQUEST:
      case ARCHIVE_MD_RESPONSE:
      case TEST_MD_REQUEST:
      case TEST_MD_RESPONSE:
      case EVENT_STATISTIC_REQUEST:
      case EVENT_STATISTIC:
      case FILE_CONTAINER:
      case MAP_ITEM_LIST:
      case GET_ANALYTICS_STREAM:
      case ANALYTICS_STREAM:
      case FILE_CONTAINER_CHUNK_VERSION:
      case SERVER_STATISTICS:
      case RECORDING_INCREMENT:
      {
    	int id = in.readInt();
        boolean shake = false;
        fBody.addElement(id);
        int data = in.readInt();
        fBody.addElement(data);
        shake = in.readBoolean();  
        byte[] body = readBody(in, data);
        // undo the byte shuffling of the sender
        if (shake)
          shaker(data,body,data,false);
        fBody.addElement(body);
        break;  // break OUT
      }

      // Four ints at indexes 0 to 3.
      case EVENT_RESULT:
      {
        for (int i=0;i<4;i++)
        {
          fBody.addElement(in.readInt());
        }
        break;
      }

      case MAINTENANCE_REQUEST:
      case GET_MAP_ITEM_LIST:
      {
        int data = in.readInt();
        fBody.addElement(data);
        data = in.readInt();
        fBody.addElement(data);
        long time = in.readLong();
        fBody.addElement(time);
        time = in.readLong();
        fBody.addElement(time);
        break;  // break OUT
      }

      // Four ints, then a long at index 4.
      case HTTP_WIRE_CONTROL:
      {
        for (int i=0;i<4;i++)
          fBody.addElement(in.readInt());
        fBody.addElement(in.readLong());
        break;
      }

      // A key string, a required length-prefixed blob, then a second length. The second blob is
      // read only when that length is positive, so a zero or negative length leaves four body
      // elements instead of five.
      case GENERIC:
      {
        String key = in.readUTF();
        fBody.addElement(key);
        int data = in.readInt();
        fBody.addElement(data);
        byte[] body = readBody(in, data);
        fBody.addElement(body);
        data = in.readInt();
        fBody.addElement(data);
        if (data > 0)
        {
          body = readBody(in, data);
          fBody.addElement(body);
        }
        break;
      }

      case LOCAL_HID:
      {
        fBody.addElement(in.readLong());
        break;
      }
      
      case STORAGE_STATE:
      {
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        break;
      }

      case SET_REMOTE_USER:
      {
        fBody.addElement(in.readInt());
        fBody.addElement(in.readUTF());
        fBody.addElement(in.readUTF());
        break;
      }
      
      case STREAMING_MODE_REQUEST:
      case CAMERA_STATISTICS:
      {
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        break;
      }

      case GET_MASTER_SLAVE_DATA:
      {
    	  fBody.addElement(in.readInt());
    	  fBody.addElement(in.readUTF());
          break;
      }
      
      case MASTER_SLAVE_DATA:
      {
          fBody.addElement(in.readUTF());
          int length = in.readInt();
          fBody.addElement(length);
          byte[] body = readBody(in, length);
          fBody.addElement(body);
    	  break;
      }
      
      // The string is wrapped in a StringKey, so sendData expects a StringKey at index 1, not a
      // String.
      case STREAM_CONTROL:
      {
        fBody.addElement(in.readInt());
        fBody.addElement(StringKey.create(in.readUTF()));
        fBody.addElement(in.readInt());
        fBody.addElement(in.readLong());
        break;
      }
      
      // As above, the key at index 0 is stored as a StringKey, and sendData writes it back with
      // getKey.
      case CONTROL_ARCHIVE_QUERY:
      {
        fBody.addElement(StringKey.create(in.readUTF()));
        fBody.addElement(in.readInt());
        fBody.addElement(in.readInt());
        fBody.addElement(in.readLong());
        break;
      }
      
      // The sign of the size selects the payload: positive reads that many bytes, negative reads
      // one UTF string, and zero reads nothing more. The IOException is logged and rethrown, so
      // receive still marks the message as interrupted.
      case PERFORM_UPLOAD_TEST:
      {
        try
        {
          Integer arraySize = in.readInt();
          fBody.addElement(arraySize);
          if (arraySize > 0)
          {
            byte[] serialized = readBody(in, arraySize);
            fBody.addElement(serialized);
          }
          else if (arraySize < 0)
          {
            fBody.addElement(in.readUTF());
          }
        }
        catch (IOException e)
        {
          LOGGER.error("Could not send upload test data", e);
          throw e;
        }
        break;
      }
      
      // Filler bytes are read and discarded; nothing is added to the body.
      case BIGDUMMY:
      {
        byte[] body = new byte[BIGDUMMY_SIZE];
        in.readFully(body, 0, BIGDUMMY_SIZE);
        break;
      }

      case STREAM_NOT_FOUND:
      {
        StreamNotFound streamNotFound = new StreamNotFound(in);
        fBody.add(streamNotFound);
        break;
      }
      
      // A code with no case here, such as EXECUTE_QUERY or MULTI_IMAGE, becomes UNKNOWN with no
      // body read, and the trailer read then starts right after the type int.
      default:
      {
        fMessageType = UNKNOWN;
      }
    }
    
    // Every message ends with the sender's message number and IP. A failure here is not rethrown:
    // the fields become 0 and UNKNOWN, and the body already read is kept.
    try
    {
      fCurrentMessageNr=in.readInt();
      fCurrentSenderIP=in.readUTF();
      if (Logger.isSet(8) && logMessage)
        log("RECEIVE");
    }
    catch (Throwable e)
    {
      fCurrentMessageNr=0;
      fCurrentSenderIP="UNKNOWN";
      LOGGER.error("failed to read required message parameters: {}", this, e);
    }
  }


  /**
   * Only negative lengths are rejected; zero passes, and no upper bound is enforced.
   */
  private static void checkLength(int length) throws IOException
  {
    if (length < 0)
      throw new IOException("invalid body length " + length);
  }

  /**
   * Grows the array as data arrives instead of allocating the declared length up front: it starts
   * at min(length, 65536) and doubles up to length. For 200,000 bytes the array goes 65,536, then
   * 131,072, then 200,000. A stream that ends early throws EOFException, and a length of 0 returns
   * an empty array without reading.
   */
  private static byte[] readBody(DataInputStream in, int length) throws IOException
  {
    checkLength(length);
    byte[] body = new byte[Math.min(length, 65536)];
    int filled = 0;
    while (filled < length)
    {
      // The array grows only once it is full; the long arithmetic keeps the doubling from
      // overflowing int before it is capped at length.
      if (filled == body.length)
        body = Arrays.copyOf(body, (int)Math.min((long)length, 2L*body.length));
      // read may return fewer bytes than requested, so the loop repeats until filled reaches
      // length.
      int n = in.read(body, filled, body.length - filled);
      if (n < 0)
        throw new EOFException();
      filled += n;
    }
    return body;
  }

  /**
   * This method sends a data to the socket.
   * @param out the socket output stream
   * @return success flag
   */
  private boolean sendData(DataOutputStream out)
  {
    // Writes type, body and trailer in that order and returns false instead of throwing. Every
    // exception is logged, including a ClassCastException from a body element of the wrong type,
    // and bytes written before the failure stay in out.
    boolean success = true;

    try
    {
      // this numbering only for sending.
      // If a sender sends the same message to many recipients
      // it will have the same number for all of them
      if (fCurrentMessageNr==0)
      {
        // The class lock guards the shared counter, which runs from 1 to 999,999 and then restarts
        // at 1, so 0 keeps meaning not yet numbered.
        synchronized (ArmsMessage.class)
        {
          fCurrentMessageNr = fGlobalMessageNr++;
          if (fGlobalMessageNr==1000000) // do not overflow number
            fGlobalMessageNr = 1;
        }
      }
      // Each send after the first adds 1,000,000 times the sending counter, but only while the
      // number is below 1,000,000. A message numbered 42 goes out as 42, then 1000042, and stays
      // 1000042 on later sends.
      if (fSendingCounter>0)    // for multiple send
      {
        if (fCurrentMessageNr<1000000)
          fCurrentMessageNr+=1000000*fSendingCounter;
      }
      fSendingCounter++;
      // The type goes out before the switch, so a body that fails still leaves its type int on the
      // stream.
      out.writeInt(fMessageType);

      switch(fMessageType)
      {
        case UNKNOWN:
        case GET_CONFIG:
        case GET_STATE:
        case DUMP_FATAL:
        case GET_SERVER_TIME:
        case GET_VERSION:
        case DUMMY:
        case END_FILE:
        case END_COPY_FILE:
        case GET_USERS:
        case GET_SERVICE_STATES:
        case REGISTRATION_OK:
        case REGISTRATION_FAILED:
        case REPLICATION_OK:
        case GET_EVENT_CLASS_TREE:
        case GET_HOSTS_CACHE:
        case GET_GUEST_USER_TIMEOUT:
        case GET_LOCAL_HID:
        case UNKNOWN_HID:
        case GET_STARTER_VERSION:
        case CHECK_TCP_CHANNEL:
        case END_OF_ARCHIVE_QUERY:
        case GET_LOGGEDIN_USERS:
        case RESET_ALL_STATISTICS:
          break;

        case CONFIG_RESULT:
        case FILE_CHUNK:
        case RESOURCE_LOCK_REQUEST:
        case SRV_STATISTICS:
        case PTZ_CONTROL:
        case VIDEO_CONTROL:
        case SNAPEVENT:
        case SESSION_CONTROL:
        case ATTACH_EVENT_TO_FRAME:
        case LICENSE_REQUEST:
        case BROADCAST:
        case RESOURCE_LOCK_RESULT:
        case ACTIVE_DIRECTORY_LOGIN:
        case ICON_DIRECTORY:
        case NNS_REQUEST:
        case ACTIVE_DIRECTORY_TEST:
        case NES_REQUEST:
        case USER_LIVE_STREAM_STATISTICS:
        case TRAFFIC_REQUEST:
        case ACURACII_MESSAGE:
        case DISTRIBUTED_STATISTICS:
        case GET_NEXT_ID:
        case CAMERA_DISCOVERY:
        case FETCH_CAPABILITIES_REQUEST:
        case FETCH_IO_CAPABILITIES:
        case FETCH_CAPABILITIES_RESPONSE:
        {
          // OK, let's send.
          int size = (Integer)fBody.elementAt(0);
          // Exactly size bytes are written from the array at index 1. An array shorter than size
          // throws, and the send fails.
          out.writeInt(size); 	
          out.write((byte[])fBody.elementAt(1), 0, size);
          break;  // break OUT
        }

        case STATE_RESULT:
        case RESTART_ICA:
        case CLOSE_SESSION:
        case BULK:
        case FATAL_CONDITION:
        case STREAM_OPEN:
        case STREAM_CLOSE:
        case CAMERA_STREAM_DELETED:
        case EVENT_CANCEL_QUERY:
        case EVENT_GET_NEXT:
        case GUEST_USER_TIMEOUT:
        case MARK_END_OF_STREAM:
        case FORCE_IMAGE_DB_FLUSH:
        case GET_USER_CONFIG_DATA:
        case TIMED_SAVING_IS_UP:
        case FORCE_REFERENCE_STAT:
        case IS_LOW_BW_MODE:
        case MASTER_SLAVE_HANDSHAKE:
        case MASTER_SLAVE_INTERNAL_STATUS_CHANGE:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          break;  // break OUT
        }

        // Mirrors the receive side: the extra int, count and ids are written only when the first
        // value is 4, with the ids from index 3.
        case SET_STATE:
        {
          int i = (Integer)fBody.elementAt(0);
          out.writeInt(i);
          if (i==4) {
            out.writeInt((Integer)fBody.elementAt(1));
            int ids = (Integer)fBody.elementAt(2);
            out.writeInt(ids);
            for (i =0; i < ids; i++) {
              out.writeInt((Integer)fBody.elementAt(3+i));
            }
          }
          break;  // break OUT
        }

        case DB_RESULT://1, 3, .....
        {
          out.writeInt((Integer)fBody.elementAt(0));
          int rows = (Integer)fBody.elementAt(1);
          int cols = (Integer)fBody.elementAt(2);
          out.writeInt(rows);
          out.writeInt(cols);
          for (int i=0;i<rows*cols;i++)
          {
            out.writeUTF((String)fBody.elementAt(3+i));
          }
          break;  // break OUT
        }

        case COMPOUND_CMD://1, 2, .....
        {
          out.writeInt((Integer)fBody.elementAt(0));
          int pars = (Integer)fBody.elementAt(1);
          out.writeInt(pars);
          for (int i=0;i<pars;i++)
          {
            out.writeUTF((String)fBody.elementAt(2+i));
          }
          break;  // break OUT
        }


        // Writes from body indexes 0 to 3 only; a pooled FileBuffer is not consulted here.
        case FILE_TRANSFER:  // quite complicated
        {
          out.writeInt((Integer)fBody.elementAt(0)); // sessionID
          out.writeInt((Integer)fBody.elementAt(1)); // mode
          int size = (Integer)fBody.elementAt(2);
          out.writeInt(size);
          out.write((byte[])fBody.elementAt(3), 0, size);
          // The payload plus the three 4-byte ints before it, so 1,000 payload bytes count as
          // 1,012.
          fSentByteCount = size+12;
          break;  // break OUT
        }

        
        case CREATE_CHANNEL:
        case DESTROY_CHANNEL:
        {
          for (int i=0;i<3;i++)
          {
            out.writeInt((Integer)fBody.elementAt(i));
          }
          break;
        }

        case ACTIVATE_CHANNEL:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          break;  // break OUT
        }

        case CONTROL_CHANNEL:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          ((ControlChannel)fBody.elementAt(1)).writeTo(out);
          break;  // break OUT
        }

        case CONTROL:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          // Zero padding whose size must match the 4096 bytes receiveData discards.
          byte[] dummy = new byte[4096];
          out.write(dummy, 0, dummy.length);
          break;  // break OUT
        }


        case REGISTER_CLIENT:
        {
          out.writeUTF((String)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;
        }

        case REGISTER_FOR_RECONFIG:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;  // break OUT
        }

        // With an image message the layout matches receiveData's IMAGE_RESULT case, ending with
        // the stream key, and fSentByteCount is left unchanged.
        case IMAGE_RESULT:
        {
          if (fImageMessage!=null) {
            out.writeInt(fImageMessage.getEid());
            out.writeUTF(VideoFrameDescriptorSerializer.toString(fImageMessage.getImd()));
            out.writeInt(fImageMessage.getUserID());
            out.writeInt(fImageMessage.getOrigFrameWH());
            out.writeLong(fImageMessage.getTimestamp());
            out.writeInt(fImageMessage.getStatus());
            out.writeInt(fImageMessage.getImageSize());
            out.write(fImageMessage.getImage(),0,fImageMessage.getImageSize());
            // the stream key is appended at the end
            out.writeUTF(fImageMessage.getStreamKey().getKey());
            break;
          }
          // Without an image message the body is written instead: four ints, a long, an int, the
          // length, the bytes and a trailing long. Only this path records the image length in
          // fSentByteCount.
          int bidx=0;
          for (int i=0;i<4;i++)
            out.writeInt((Integer)fBody.elementAt(bidx++));
          out.writeLong((Long)fBody.elementAt(bidx++));
          out.writeInt((Integer)fBody.elementAt(bidx++));
          int size = (Integer)fBody.elementAt(bidx++);
          out.writeInt(size);
          byte[] body = (byte[])fBody.elementAt(bidx++);
          out.write(body,0,size);
          out.writeLong((Long)fBody.elementAt(bidx++));
          fSentByteCount = size;
          break;  // break OUT
        }

        case START_ICA:
        case STOP_ICA:
        case SCHEDULE_REQUEST:
        case START_EVTR:
        case STOP_EVTR:
        {
          // The body size serves as the count, so an empty body sends a count of 0 and nothing
          // else.
          int size = fBody.size();
          out.writeInt(size);
          for (Object elem : fBody) {
            ((ScheduleRequest)elem).writeTo(out);
          }

          break;  // break OUT
        }

        case MOTION_ADD:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          int size = (Integer)fBody.elementAt(3);
          out.writeInt(size);
          for (int i=0;i<size*5;i++)
          {
            out.writeInt((Integer)fBody.elementAt(4+i));
          }
          break;  // break OUT
        }

        case MOTION_DELETE:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          int size = (Integer)fBody.elementAt(2);
          out.writeInt(size);
          for (int i=0;i<size;i++)
          {
            out.writeInt((Integer)fBody.elementAt(3+i));
          }
          break;  // break OUT
        }

        case OPEN_SESSION:
        {
          out.writeUTF((String)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          out.writeUTF((String)fBody.elementAt(2));
          out.writeInt((Integer)fBody.elementAt(3));
          break;  // break OUT
        }

        case START_STREAMING:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;  // break OUT
        }

        case STOP_STREAMING:
        case RELEASE_ENTITY:
        case ENABLE_SAVING:
        case DISABLE_SAVING:
        case GET_TREE_PROPERTIES:
        case MARK_START_OF_STREAM:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;  // break OUT
        }

        case READ_CHANNEL:
        case GET_USER_PROPERTIES:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;  // break OUT
        }

        case SERVER_TIME:
        {
          out.writeLong((Long)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          break;  // break OUT
        }

        case CAMERA_EVENT:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeLong((Long)fBody.elementAt(2));
          out.writeInt((Integer)fBody.elementAt(3));
          out.writeInt((Integer)fBody.elementAt(4));
          out.writeInt((Integer)fBody.elementAt(5));
          break;  // break OUT
        }

        case SCHEDULE_RESPONSE:
        {
          int size = (Integer)fBody.elementAt(0);
          out.writeInt(size);
          for (int i=0;i<size;i++)
          {
            out.writeInt((Integer)fBody.elementAt(1+i));
          }
          break;  // break OUT
        }

        case REMOVE_IMAGES:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          out.writeLong((Long)fBody.elementAt(2));
          out.writeLong((Long)fBody.elementAt(3));
          out.writeInt((Integer)fBody.elementAt(4));
          break;  // break OUT
        }

        case START_COPY_FILE:
        case FREE_DISK_RESULT:
        case REMOVE_IMAGES_RESULT:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          break;  // break OUT
        }


        case SYSTEM_EVENT:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          int pars = (Integer)fBody.elementAt(3);
          out.writeInt(pars);
          for (int i=0;i<pars;i++)
          {
            out.writeUTF((String)fBody.elementAt(4+i));
          }
          break;  // break OUT
        }

        case VERSION:
        {
          for (int i=0;i<5;i++)
          {
            out.writeInt((Integer)fBody.elementAt(i));
          }
          break;  // break OUT
        }


        case USER_PROPERTIES:
        {
        	// A body with more than one element only triggers a warning; just element 0 is
        	// written.
        	if (fBody.size()!=1)
        		LOGGER.warn("Invalid USER_PROPERTIES message (size != 1): {}", this);
        	UserProperties userProperties = (UserProperties)fBody.get(0);
        	userProperties.writeTo(out);
        	break; // out
        }
        

        case SET_DELAY:
        case STREAM_IMAGES:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          break;  // break OUT
        }

        case MAIL_MESSAGE:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeUTF((String)fBody.elementAt(2));
          out.writeUTF((String)fBody.elementAt(3));
          out.writeUTF((String)fBody.elementAt(4));
          int pars = (Integer)fBody.elementAt(5);
          out.writeInt(pars);
          // off walks both counted lists, so the second count is taken from the slot right after
          // the last string of the first list.
          int off=6;
          for (int i=0;i<pars;i++)
          {
            out.writeUTF((String)fBody.elementAt(off++));
          }
          pars = (Integer)fBody.elementAt(off++);
          out.writeInt(pars);
          for (int i=0;i<pars;i++)
          {
            out.writeUTF((String)fBody.elementAt(off++));
          }
          break;  // break OUT
        }

        case SERVICE_IS_UP:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          break;  // break OUT
        }

        case START_FILE: // file name
        case GET_FREE_DISK: // free disk partition
        {
          out.writeUTF((String)fBody.elementAt(0));
          break;  // break OUT
        }

        case SLAVE_CONTROL:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          break;  // break OUT
        }

        case LOGGEDIN_USERS:
        {
          int pars = (Integer)fBody.elementAt(0);
          out.writeInt(pars);
          int offset=1;
          for (int i=0;i<pars;i++)
          {
            out.writeInt((Integer)fBody.elementAt(offset++));
          }
          break;
        }

        case SERVICE_STATE_RESULT:
        {
          int pars = (Integer)fBody.elementAt(0);
          out.writeInt(pars);
          int off=1;
          // pars counts pairs, so twice that many ints follow it.
          for (int i=0;i<pars*2;i++)
          {
            out.writeInt((Integer)fBody.elementAt(off++));
          }
          break;
        }

        case BIGDUMMY:
        {
          // Zero-filled filler whose size must match BIGDUMMY_SIZE on the reading side.
          byte[] body = new byte[BIGDUMMY_SIZE];
          out.write(body, 0, BIGDUMMY_SIZE);
          fSentByteCount = BIGDUMMY_SIZE;
          break;
        }
        
        case SET_PERSISTENCY:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeLong((Long)fBody.elementAt(2));
          out.writeLong((Long)fBody.elementAt(3));
          out.writeInt((Integer)fBody.elementAt(4));
          out.writeUTF((String)fBody.elementAt(5));
          out.writeUTF((String)fBody.elementAt(6));
          break;
        }

        case INITIAL_EVENT_BULK:
        case REGISTER_PRODUCER:
        case EVENT:
        case ACTION:
        case EVENT_QUERY_RESULT:
        case REGISTER_LISTENER:
        {
          // off skips the three REGISTER_LISTENER prefix elements when they are present, so the
          // common part is read from index 3 instead of 0.
          int off = 0;
          if (fMessageType==REGISTER_LISTENER)
          {
            out.writeUTF((String)fBody.elementAt(off++));
            for (int i=0;i<2;i++)
            {
              out.writeInt((Integer)fBody.elementAt(off++));
            }
          }
          out.writeUTF((String)fBody.elementAt(off++));
          for (int i=0;i<2;i++)
          {
            out.writeInt((Integer)fBody.elementAt(off++));
          }
          int size = (Integer)fBody.elementAt(off++);
          out.writeInt(size);
          out.write((byte[])fBody.elementAt(off++), 0, size);
          break;
        }

        case EVENT_QUERY:
        case GENERAL_ARCHIVE_QUERY:
      	case HOSTS_CACHE_MESSAGE:
      	case GET_HOST_STATUS:
      	case AUDIO_MESSAGE:
      	case REQUESTED_STREAMS:
      	case ARCHIVE_MD_REQUEST:
      	case ARCHIVE_MD_RESPONSE:
      	case TEST_MD_REQUEST:
      	case TEST_MD_RESPONSE:
      	case EVENT_STATISTIC_REQUEST:
      	case EVENT_STATISTIC:
      	case FILE_CONTAINER:
      	case MAP_ITEM_LIST:
      	case GET_ANALYTICS_STREAM:
      	case ANALYTICS_STREAM:
        case FILE_CONTAINER_CHUNK_VERSION:
        case SERVER_STATISTICS:
        case RECORDING_INCREMENT:
		{ 
		  out.writeInt((Integer)fBody.elementAt(0));
		  int size = (Integer)fBody.elementAt(1);
		  out.writeInt(size); 
      	  byte[] body = (byte[])fBody.elementAt(2);
          // The shake flag is always written as false, so payloads sent from here go out
          // unshuffled and receivers never run shaker on them.
          out.writeBoolean(false);
		  out.write(body, 0, size);
    	  break;  // break OUT
		}  

        case EVENT_RESULT:
        {
          for (int i=0;i<4;i++)
            out.writeInt((Integer)fBody.elementAt(i));
          break;
        }

		case MAINTENANCE_REQUEST:
		case GET_MAP_ITEM_LIST:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeLong((Long)fBody.elementAt(2));
          out.writeLong((Long)fBody.elementAt(3));
          break;
        }

        case HTTP_WIRE_CONTROL:
        {
          for (int i=0;i<4;i++)
            out.writeInt((Integer)fBody.elementAt(i));
          out.writeLong((Long)fBody.elementAt(4));
          break;
        }

        // The second length is always written; its blob at index 4 is only written, and only needs
        // to exist, when that length is positive.
        case GENERIC:
        {
          out.writeUTF((String)fBody.elementAt(0));
          int size = (Integer)fBody.elementAt(1);
          out.writeInt(size);
          out.write((byte[])fBody.elementAt(2), 0, size);
          size = (Integer)fBody.elementAt(3);
          out.writeInt(size);
          if (size>0)
            out.write((byte[])fBody.elementAt(4), 0, size);
          break;
        }

        case LOCAL_HID:
        {
          out.writeLong((Long)fBody.elementAt(0));
          break;
        }

        case TREE_PROPERTIES:
        {
          int idx = 0;
          out.writeInt((Integer)fBody.elementAt(idx++));
		  out.writeInt((Integer)fBody.elementAt(idx++));
          int nrVPP = (Integer)fBody.elementAt(idx++);
          out.writeInt(nrVPP);
          for (int i=0;i<nrVPP;i++)
          {
            out.writeInt((Integer)fBody.elementAt(idx++));
            out.writeInt((Integer)fBody.elementAt(idx++));
          }
          break;
        }

        case ANY_RESULT:
        case USER_CONFIG_DATA:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          break; 
        }
        case STORAGE_STATE:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          out.writeInt((Integer)fBody.elementAt(3));
          break; 
        }

        case SET_REMOTE_USER:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          out.writeUTF((String)fBody.elementAt(2));
          break; 
        }
        
        case STREAMING_MODE_REQUEST:
        case CAMERA_STATISTICS:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          break;  // break OUT
        }

        case STREAM_CONTROL:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF(((StringKey)fBody.elementAt(1)).getKey());
          out.writeInt((Integer)fBody.elementAt(2));
          out.writeLong((Long)fBody.elementAt(3));
          break;  // break OUT
        }

        case CONTROL_ARCHIVE_QUERY:
        {
          out.writeUTF(((StringKey)fBody.elementAt(0)).getKey());
          out.writeInt((Integer)fBody.elementAt(1));
          out.writeInt((Integer)fBody.elementAt(2));
          out.writeLong((Long)fBody.elementAt(3));
          break;  // break OUT
        }

        case GET_MASTER_SLAVE_DATA:
        {
          out.writeInt((Integer)fBody.elementAt(0));
          out.writeUTF((String)fBody.elementAt(1));
          break;  // break OUT
        }

        case MASTER_SLAVE_DATA:
        {
          out.writeUTF((String)fBody.elementAt(0));	//from whom
          // OK, let's send.
          int size = (Integer)fBody.elementAt(1);
          out.writeInt(size);
          out.write((byte[])fBody.elementAt(2), 0, size);
          break;  // break OUT
        }

        // A positive size writes the whole array at index 1, not just size bytes, so the array
        // length must equal size for the receiver to stay aligned. A negative size sends the
        // string at index 1.
        case PERFORM_UPLOAD_TEST:
        {
          Integer objSize = (Integer) fBody.elementAt(0);
          out.writeInt(objSize);
          if (objSize >0)
            out.write((byte[])fBody.elementAt(1));
          else if (objSize<0)
            out.writeUTF((String)fBody.elementAt(1));
          break;
        }
        case STREAM_NOT_FOUND:
        {
          if (fBody.size() != 1)
            LOGGER.warn("Invalid STREAM_NOT_FOUND message (size != 1): {}", this);
          StreamNotFound streamNotFound = (StreamNotFound) fBody.get(0);
          streamNotFound.writeTo(out);
          break;
        }
        
        // The type int has already been written, so the stream holds a type with no body. The
        // trailer is still written after it, and the call reports failure.
        default:
        {
          LOGGER.error("wrong message type to send: {}", fMessageType);
          success = false;
        }
      }

      // The trailer carries the number chosen above and the process-wide sender IP, which is also
      // copied into this message so its log line shows it.
      out.writeInt(fCurrentMessageNr);
      fCurrentSenderIP = fGlobalSenderIP;
      out.writeUTF(fCurrentSenderIP);
    }
    catch (Exception e)
    {
      if (!Core.isServerSide())
        LOGGER.debug("parsing message body failed", e);
      LOGGER.error("failed sending {}", this, e);
      success = false;
    }
    if (Logger.isSet(8)) {
      log("SEND-"+fOSHashCode);
    }
    return success;
  }

  public String toStringInternal()
  {
    // Builds a one-line debug view: the type name in brackets, then each body element, with some
    // slots translated through lookup tables of other classes. DB_RESULT stops after its three
    // header values, and any output stops once it passes 200 characters.
    StringBuilder builder = new StringBuilder("["+getTypeAsString()+"] ");
    int size = fBody.size();
    for (int idx=0; idx<size; idx++) {
      Object elem = fBody.elementAt(idx);
      // The branches test getType, not fMessageType, so a message with an out-of-range type prints
      // its body elements plainly.
      if (getType()==CONTROL && idx==1) {
        builder.append(ARMS.fCONTROL[(Integer)elem]).append(" ");
      } else if (getType()==SLAVE_CONTROL && idx==0) {
      	builder.append(ARMS.fSLAVE_CONTROL[(Integer)elem]).append(" ");
      } else if (getType()==DB_RESULT && idx>2) {
        builder.append("...");
        break;
      } else if (getType()==SYSTEM_EVENT && idx==1) {
        builder.append(ArmsEvent.fSYSTEM_EVENT[(Integer)elem]).append(" ");  
      } else if (getType()==STATE_RESULT && idx==0) {
        builder.append(Log.getStateString((Integer)elem)).append(" ");
      } else if (getType()==HTTP_WIRE_CONTROL && idx==0) {
		builder.append(HttpWire.fCMDtexts[(Integer)elem]).append(" ");
      } else if (elem instanceof byte[]) {
        builder.append("byte[").append(((byte[])elem).length).append("] ");
      } else if (elem instanceof String) {
        builder.append("'").append(elem).append("' ");
      } else if (getType()==SRV_STATISTICS && idx>=1) {
        builder.append("...");
        break;
      } else if (getType()==CONTROL_ARCHIVE_QUERY && idx==0) {
        builder.append(((StringKey)elem).getKey()).append(" - "); 
      } else if (getType()==MASTER_SLAVE_HANDSHAKE && idx==0) {
    	builder.append(MasterSlaveManager.fMasterSlaveHandshake[(Integer)elem]).append(" ");
      } else if (getType()==MASTER_SLAVE_INTERNAL_STATUS_CHANGE && idx==0) {
      	builder.append(MSManager.stateTxt((Integer)elem)).append(" ");
      } else if (getType()==NNS_REQUEST && idx==0) {
    	// The packet is built from this whole message, not just the element at index 0.
    	NNSPacket packet = new NNSPacket(this);
    	builder.append(packet.getDebugInfo()).append(" ");
      } else if (getType()==STORAGE_STATE && idx==0) {
        // Only the exact values 0, 1, 2, 4 and 8 are named; any other value, such as 3, prints as
        // UNLOGGED ID with the number.
        if ((Integer)elem == 0)
          builder.append("STORAGE_OK ");
        else if ((Integer)elem==1)
          builder.append("GLOBAL_STORAGE_FULL ");
        else if ((Integer)elem==2)
          builder.append("STORAGE_REMOVING_FILE ");
        else if ((Integer)elem==4)
          builder.append("PARTITION_FULL ");
        else if ((Integer)elem==8)
          builder.append("ANY_WRITABLE_ENABLED ");
        else 
          builder.append("UNLOGGED ID: ").append(elem).append(" ");
      } else {
        builder.append(elem).append(" ");
      }
      // The length is checked after each element, so the text can pass 200 characters by one
      // element before the ellipsis is added.
      if (builder.length() > 200) {
        builder.append("...");
        break;
      }
    }
    return builder.toString();
  }

  private void log(String leadingTxt)
  {
    // IMAGE_RESULT, FILE_CHUNK and DUMMY are never logged here, whatever the flag. Other messages
    // log as the leading text, then M#number-IP, then toString.
    if (getType()==IMAGE_RESULT || getType() == FILE_CHUNK || getType()==DUMMY)
    {
      return;
    }
    LOGGER.debug("{} M#{}-{}: {}", leadingTxt, fCurrentMessageNr, fCurrentSenderIP, this);
  }

  public void log()
  {
    // Only GENERIC messages are logged, and only when log flag 2 is set. The payload is
    // instantiated through Core and asked to log itself with its level raised for the call. An
    // exception is caught and logged, and decrLogLevel is skipped when log throws.
    if (getType()==GENERIC)
    {
      if (Logger.isSet(2))
      {
        try
        {
          Instantiable i = Core.instantiate(this);
          i.incrLogLevel();
          i.log();
          i.decrLogLevel();
        }
        catch (Exception e)
        {
          LOGGER.error("log() failed", e);
        }
      }
    }
  }

  /**
   * Swaps bytes of the buffer at positions derived from the seed; decoding
   * replays the swaps of encoding in reverse order.
   */
  private boolean shaker(long seed, byte[] buf, int size, boolean encode)
  {
    // Encoding returns early when the shared flag says the buffer is already shaken, so sending a
    // message twice, or sending a clone that shares the container, does not scramble it twice.
    // Buffers of 500 bytes or fewer, and encoding outside service 9, are left as they are and
    // clear the flag.
    synchronized (fShakedFlagContainer) {
      if (encode && fShakedFlagContainer.fShaked)
        return true;
      if (size<=500 || (encode&&Core.getServiceID()!=9)) {
        fShakedFlagContainer.fShaked=false;
        return false;
      }
      // The position array is allocated once per message and refilled on each call; it holds 50
      // swap pairs.
      if (fShakerPositions==null)
        fShakerPositions = new int[100];
      // The seed picks the starting slot in POSES. Seed 1000 gives 1000 & 255 = 232 and 232 / 5 =
      // 46, so the first partner is POSES[46]. Starts range from 0 to 51, and the index wraps to 0
      // when it reaches NUM_POSES.
      int start = (int)(seed&255) / 5;
      int j=0;
      // Pairs 1 to 10 swap bytes 0 to 9 with table positions, pairs 11 and 12 do the same for the
      // last two bytes, and the remaining 38 pairs swap one table position with another. POSES
      // entries must stay below 501 so every index fits a buffer of more than 500 bytes.
      for (int i=0;i<10;i++) {
        fShakerPositions[j++] = i;
        fShakerPositions[j++] = POSES[start++];
        start = (start>=NUM_POSES)?0:start;
      }
      fShakerPositions[j++] = size-2;
      fShakerPositions[j++] = POSES[start++];
      start = (start>=NUM_POSES)?0:start;
      fShakerPositions[j++] = size-1;
      fShakerPositions[j++] = POSES[start++];
      start = (start>=NUM_POSES)?0:start;
      for (int i=0;i<38;i++) {
        fShakerPositions[j++] = POSES[start++];
        start = (start>=NUM_POSES)?0:start;
        fShakerPositions[j++] = POSES[start++];
        start = (start>=NUM_POSES)?0:start;
      }
      int from,to;
      // Each swap undoes itself, so decoding walks the same pairs from last to first to restore
      // the original byte order.
      if (encode)
        j=0;
      else
        j=fShakerPositions.length-1;
      for (int i=0;i<fShakerPositions.length/2;i++) {
        if (encode) {
          from = fShakerPositions[j++];
          to = fShakerPositions[j++];
        }
        else {
          to = fShakerPositions[j--];
          from = fShakerPositions[j--];
        }
        byte c= buf[to];
        buf[to] = buf[from];
        buf[from] = c;
      }
      if (encode)
        fShakedFlagContainer.fShaked = true;
      return true;
    }
  }

  /**
   * Must equal the number of entries in POSES, because the start index wraps at this value.
   */
  private static final int NUM_POSES = 200;
  private static final int POSES[] = {57,190,246,276,285,427,212,290,405,26,378,484,394,50,487,412,316,130,130
                                      ,147,362,366,232,82,395,305,368,51,245,476,464,108,334,434,330,214,246
                                      ,377,309,191,128,465,258,402,375,177,483,113,108,286,196,153,383,232
                                      ,73,170,296,156,299,162,417,468,263,495,417,283,209,169,252,308,15,150
                                      ,330,294,238,398,98,199,282,483,357,109,346,98,87,398,161,357,66,344
                                      ,321,12,149,261,326,471,488,121,295,117,363,74,134,406,16,482,218,436
                                      ,155,232,323,61,194,148,369,18,258,189,60,71,277,56,228,470,424,495
                                      ,118,330,109,193,428,173,103,194,67,92,442,472,198,19,387,176,414,248
                                      ,280,218,468,176,172,395,111,333,258,381,65,300,493,374,186,450,441,59,128
                                      ,27,36,232,349,99,336,5,198,348,340,39,51,258,178,284,5,478,269,237
                                      ,302,174,497,123,285,25,53,238,398,135,319,390,179,321,498,16,340
                                      ,99};


  /**
   * Set only by FILE_TRANSFER, by the body path of IMAGE_RESULT and by BIGDUMMY. Other types leave
   * the value from an earlier send, or 0.
   */
  public int getSentByteCount()
  {
      return fSentByteCount;
  }

  /**
   * Created on the first toString of a non-JPEG image and then reused, so its label keeps the
   * entity, hash and stream key from that first call.
   */
  private AVFrameLogger fFrameLogger = null;
  
  public String toString()
  {
    // IMAGE_RESULT reads fImageMessage directly, so an image message must be set. JPEG frames
    // print a short summary, and frames of other codecs are described by AVFrameLogger from the
    // raw bytes.
    if (getType()==IMAGE_RESULT)
    {
      int entity = fImageMessage.getEid();
      VideoFrameDescriptor imd = fImageMessage.getImd();
      long stamp = fImageMessage.getTimestamp();
      int msgLen = fImageMessage.getImageSize();
      byte[] msgBuf = fImageMessage.getImage();
      StringKey sKey = fImageMessage.getStreamKey();
      
      if (imd.getCodec()!=VideoCodec.JPEG)
      {
        if (fFrameLogger==null)
        {
          fFrameLogger = new AVFrameLogger("CAM-"+entity+" "+this.hashCode()+" key:"+sKey);
        }
        return fFrameLogger.toString(msgBuf,msgLen);        
      }
      return "JPEG eid:"+entity+" len:"+msgLen+" stamp:"+stamp;
    }
    // Archive queries are rebuilt as an ArchiveQuery from this message only for display.
    if (getType()==GENERAL_ARCHIVE_QUERY)
    {
      ArchiveQuery aq = new ArchiveQuery(this);
      return aq.toString();
    }
    // A GENERIC payload that cannot be instantiated is logged and shown as GENERIC no instance
    // instead of throwing.
    if (getType()==GENERIC)
    {
      String ret = "GENERIC no instance";
      
      TransportData td = null;
      try
      {
        td = Core.instantiate(this);
        ret = "GENERIC: "+td.getClass().getSimpleName()+" "+td.toString();
      }
      catch (Throwable e)
      {
        LOGGER.error("exception while instantiating GENERIC", e);
      }
      return ret;
    }
    return toStringInternal();
  }

  public int getFrameSequenceNumber()
  {
    // Returns -2 for non-image messages and -1 for JPEG frames; otherwise it returns the counter
    // read from the AVFrame header at the start of the image buffer, narrowed to int.
    if (getType()==IMAGE_RESULT)
    {
      VideoFrameDescriptor imd = fImageMessage.getImd();
      byte[] msgBuf = fImageMessage.getImage();
      if (imd.getCodec()!=VideoCodec.JPEG)
      {
        AVFrame avf = new AVFrame();
        avf.readHeader(msgBuf);
        return (int)avf.getCounter();
      }
      else
        return -1;
    }
    else
      return -2;
  }
  
  public long getLastImageReadMillis()
  {
	  // Always 0 in this class, as is getLastImageBufferAllocationMillis below.
	  return 0;
  }
  
  public long getLastImageBufferAllocationMillis()
  {
	  return 0;
  }
  
  /**
   * Mutable holder for the shake flag. clone copies the reference, so a message and its clones
   * share one flag, and shaker synchronizes on it.
   */
  protected class ShakedContainer {
    public boolean fShaked=false;
  }
  private int fSentByteCount;
  private ByteAmountLimiter fByteAmountLimiter=null;
  private final long fLastImageReadMillis = 0;
  private final long fLastImageBufferAllocationMillis = 0;
  /**
   * 0 is reserved for a message not yet numbered; sendData takes numbers from this counter under
   * the class lock.
   */
  private static volatile int fGlobalMessageNr = 1; // leave 0 for not yet numbered
  /**
   * Counts sendData calls on this message; from the second send on, it pushes the message number
   * into the millions.
   */
  private int fSendingCounter=0;
  private int fCurrentMessageNr = 0;
  /**
   * Static, so one setSenderIP call changes the IP written by every later send in the process; it
   * reads UNSET until then.
   */
  private static String fGlobalSenderIP = "UNSET";
  private String fCurrentSenderIP;
  /**
   * Hash of the last OutputStream passed to send or sendNoFlush, used only to tag the SEND log
   * line. Sends through a DataOutputStream keep the previous value.
   */
  private int fOSHashCode=0;
  /**
   * Indexed by type code minus one, with NOT_USED and UNUSED placeholders for unassigned codes.
   * Entry k names code k + 1; for example, slot 215 names code 216, STREAM_NOT_FOUND.
   */
  private static final String[] fMessageNames = {"NOT_USED"
    ,"GET_CONFIG"
    ,"CONFIG_RESULT"
    ,"GET_STATE"
    ,"STATE_RESULT"
    ,"SET_STATE"
    ,"EXECUTE_QUERY"
    ,"EXECUTE_UPDATE"
    ,"DB_RESULT"
    ,"COMPOUND_CMD"
    ,"CREATE_CHANNEL"
    ,"DESTROY_CHANNEL"
    ,"ACTIVATE_CHANNEL"
    ,"CONTROL_CHANNEL"
    ,"CONTROL"
    ,"REGISTER_CLIENT"
    ,"DUMP_FATAL"
    ,"UNUSED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"REGISTER_FOR_RECONFIG"
    ,"TAKE_IMAGE"
    ,"IMAGE_RESULT"
    ,"START_ICA"
    ,"STOP_ICA"
    ,"MOTION_ADD"
    ,"MOTION_DELETE"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"OPEN_SESSION"
    ,"CLOSE_SESSION"
    ,"NOT_USED"
    ,"LOG_EVENT"
    ,"LOG_QUERY"
    ,"LOG_GET_NEXT"
    ,"LOG_RESULT"
    ,"START_STREAMING"
    ,"STOP_STREAMING"
    ,"READ_CHANNEL"
    ,"NOT_USED"
    ,"DELAY"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"GET_SERVER_TIME"
    ,"SERVER_TIME"
    ,"UNUSED"
    ,"CAMERA_EVENT"
    ,"SCHEDULE_REQUEST"
    ,"SCHEDULE_RESPONSE"
    ,"REMOVE_IMAGES"
    ,"REMOVE_IMAGES_RESULT"
    ,"SYSTEM_EVENT"
    ,"UNUSED"
    ,"VERSION"
    ,"GET_VERSION"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"USER_PROPERTIES"
    ,"GET_USER_PROPERTIES"
    ,"BULK"
    ,"MULTI_IMAGE"
    ,"STREAM_IMAGES"
    ,"RELEASE_ENTITY"
    ,"ENABLE_SAVING"
    ,"DISABLE_SAVING"
    ,"DUMMY"
    ,"SET_DELAY"
    ,"RESTART_DGTZ_SRV"
    ,"MAIL_MESSAGE"
    ,"FATAL_CONDITION"
    ,"SERVICE_IS_UP"
    ,"STREAM_OPEN"
    ,"STREAM_CLOSE"
    ,"CAMERA_STREAM_DELETED"
    ,"CREATE_AVI_REQUEST"
    ,"NOT_USED"
    ,"START_COPY_FILE"
    ,"START_FILE"
    ,"FILE_CHUNK"
    ,"END_FILE"
    ,"END_COPY_FILE"
    ,"LOG_CANCEL_QUERY"
    ,"RESOURCE_LOCK_REQUEST"
    ,"LOGGEDIN_USERS"
    ,"GET_USERS"
    ,"SLAVE_CONTROL"
    ,"SRV_STATISTICS"
    ,"GET_SERVICE_STATES"
    ,"SERVICE_STATE_RESULT"
    ,"BIGDUMMY"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"GET_FREE_DISK"
    ,"FREE_DISK_RESULT"
    ,"NOT_USED"
    ,"SET_PERSISTENCY"
    ,"NOT_USED"
    ,"REGISTER_LISTENER"
    ,"REGISTER_PRODUCER"
    ,"EVENT"
    ,"ACTION"
    ,"REGISTRATION_OK"
    ,"REGISTRATION_FAILED"
    ,"START_SENDING_FIELD_VALUES"
    ,"STOP_SENDING_FIELD_VALUES"
    ,"FIELD_VALUES"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"EVENT_QUERY"
    ,"EVENT_CANCEL_QUERY"
    ,"EVENT_RESULT"
    ,"EVENT_GET_NEXT"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"PTZ_CONTROL"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"MAINTENANCE_REQUEST"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"EVENT_QUERY_RESULT"
    ,"INITIAL_EVENT_BULK"
    ,"REPLICATION_OK"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"NOT_USED"
    ,"GET_EVENT_CLASS_TREE"
    ,"GENERAL_ARCHIVE_QUERY"
    ,"FILE_TRANSFER"
    ,"NOT_USED"
    ,"HTTP_WIRE_CONTROL"
    ,"GET_EVENT_MAPPING_CACHE"
    ,"EVENT_MAPPING_MESSAGE"
    ,"GET_HOSTS_CACHE"
    ,"HOSTS_CACHE_MESSAGE"
    ,"GET_HOST_STATUS"
    ,"GENERIC"
    ,"VIDEO_CONTROL"
    ,"GET_GUEST_USER_TIMEOUT"
    ,"GUEST_USER_TIMEOUT"
    ,"GET_LOCAL_HID"
    ,"LOCAL_HID"
    ,"UNKNOWN_HID"
    ,"GET_TREE_PROPERTIES"
    ,"TREE_PROPERTIES"
    ,"BROADCAST_STREAM_OPEN"
    ,"MARK_START_OF_STREAM"
    ,"MARK_END_OF_STREAM"
    ,"SNAPEVENT"
    ,"FORCE_IMAGE_DB_FLUSH"
    ,"ANY_RESULT"
    ,"SESSION_CONTROL"
    ,"USER_CONFIG_DATA"
    ,"GET_USER_CONFIG_DATA"
    ,"AUDIO_MESSAGE"
    ,"REQUESTED_STREAMS"
    ,"TIMED_SAVING_IS_UP"
    ,"ATTACH_EVENT_TO_FRAME"
    ,"ARCHIVE_MD_REQUEST"
    ,"ARCHIVE_MD_RESPONSE"
    ,"TEST_MD_REQUEST"
    ,"TEST_MD_RESPONSE"
    ,"EVENT_STATISTIC_REQUEST"
    ,"EVENT_STATISTIC"
    ,"GET_STARTER_VERSION"
    ,"LICENSE_REQUEST"
    ,"FILE_CONTAINER"
    ,"GET_MAP_ITEM_LIST"
    ,"MAP_ITEM_LIST"
    ,"STORAGE_STATE"
    ,"SET_REMOTE_USER"
    ,"GET_ANALYTICS_STREAM"
    ,"ANALYTICS_STREAM"
    ,"START_EVTR"
    ,"STOP_EVTR"
    ,"FILE_CONTAINER_CHUNK_VERSION"
    ,"FORCE_REFERENCE_STAT"
    ,"BROADCAST"
    ,"STREAMING_MODE_REQUEST"
    ,"CHECK_TCP_CHANNEL"
    ,"IS_LOW_BW_MODE"
    ,"STREAM_CONTROL"
    ,"RESOURCE_LOCK_RESULT"
    ,"SERVER_STATISTICS"
    ,"END_OF_ARCHIVE_QUERY"
    ,"CONTROL_ARCHIVE_QUERY"
    ,"ACTIVE_DIRECTORY_LOGIN"
    ,"NUA4.0"   // slot 193
    ,"ICON_DIRECTORY"
    ,"NNS_REQUEST"
    ,"ACTIVE_DIRECTORY_TEST"
    ,"MASTER_SLAVE_HANDSHAKE"
    ,"MASTER_SLAVE_INTERNAL_STATUS_CHANGE" //198
    ,"GET_MASTER_SLAVE_DATA"
    ,"MASTER_SLAVE_DATA"
    ,"NES_REQUEST"
    ,"USER_LIVE_STREAM_STATISTICS"
    ,"RECORDING_INCREMENT" //203
    ,"GET_LOGGEDIN_USERS"
    ,"TRAFFIC_REQUEST"
    ,"CAMERA_STATISTICS"
    ,"ACURACII_MESSAGE"
    ,"DISTRIBUTED_STATISTICS"  // 208
    ,"RESET_ALL_STATISTICS"
    ,"GET_NEXT_ID"
    ,"PERFORM_UPLOAD_TEST"
    ,"CAMERA_DISCOVERY_REQUEST"
    ,"FETCH_CAPABILITIES_REQUEST"
    ,"FETCH_IO_CAPABILITIES" // 214
    ,"FETCH_CAPABILITIES_RESPONSE"
    ,"STREAM_NOT_FOUND" // 216
  };

  /**
   * Set through setFileBufferPoolManager; when non-null it switches FILE_TRANSFER reads from the
   * body to pooled buffers.
   */
  private FileBufferPoolManager fFileBufferPoolManager=null;
  private FileBufferPoolManager.FileBuffer fFileBuffer=null;
  
  private ReusableImageMessage fImageMessage=null;
  private int fMessageType;
  private Vector fBody;
  private int[] fShakerPositions;
  /**
   * Each new message gets its own holder; only clones share it.
   */
  private ShakedContainer fShakedFlagContainer = new ShakedContainer();
  /**
   * Static and created at most once, by the constructor in service 9. It is null elsewhere, in
   * which case send skips monitoring.
   */
  private static CommunicationMonitor fAmsgBwlCM;
  /**
   * Lock for the lazy creation of fAmsgBwlCM in the constructor.
   */
  private static Object fAmsgBwlCMMonitor = new Object();

  public static final byte ARMS_MESSAGE_MAGIC=(byte)0x7B;
  
  public static void setSenderIP(String senderIP)
  {
	  // Takes effect at each message's next sendData, which copies the current value into that
	  // message's trailer.
	  fGlobalSenderIP = senderIP;
  }
  
} //end of class
