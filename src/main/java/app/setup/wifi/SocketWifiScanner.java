/*
 * Talks to a thermostat over a raw TCP socket at the host:port stored in prefs, using framed
 * binary packets: a 0x55 start byte, a two-byte little-endian length, two command bytes, any
 * payload and a one-byte additive checksum. The socket is opened lazily by openSocket, which also
 * reads and checks a greeting packet, and is reused across reads and writes until closeSocket
 * clears it. sendCommandWithPayload writes one packet and reads one reply; getMacAddress,
 * scanNetworks and connectToNetwork build on it, and a successful configure is followed by stopAp,
 * which closes the socket. Errors are logged and surface as null, an empty list or false.
 */
package app.setup.wifi;

import app.support.DebugLog;
import app.support.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.model.WifiSecurityType;

public class SocketWifiScanner implements WifiConnector {
  public static final String TAG = SocketWifiScanner.class.getSimpleName();
  /**
   * Key lengths taken as ASCII WEP keys; a WEP password of one of these lengths is sent as its raw
   * bytes.
   */
  public static final List<Integer> asciiWepLengths = Collections.unmodifiableList(Arrays.asList(5, 13, 16, 29));
  /**
   * Hex WEP key lengths, each twice the matching ASCII length; such keys are packed two hex digits
   * per byte before sending.
   */
  public static final List<Integer> hexWepLengths = Collections.unmodifiableList(Arrays.asList(10, 26, 32, 58));
  /**
   * Connection reused by every read and write; null means openSocket connects anew, and
   * closeSocket sets it back to null.
   */
  public Socket socket;
  public final PrefsStore prefs;

  public SocketWifiScanner(PrefsStore prefs) {
    this.prefs = prefs;
  }

  @Override
  public String getMacAddress() {
    byte[] macAddress = sendCommand(Command.GET_MAC);
    if (macAddress == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (byte mac : macAddress) {
      // Each byte becomes two lowercase hex digits with no separators, e.g. bytes 0A 1B give 0a1b.
      sb.append(String.format("%02x", mac));
    }
    DebugLog.debug(TAG, "Got MAC address: " + sb.toString());
    return sb.toString();
  }

  @Override
  public List<WifiNetwork> scanNetworks() {
    List<WifiNetwork> networks = new ArrayList<>();
    byte[] scannedResult = sendCommand(Command.GET_LIST);
    if (scannedResult == null) {
      return networks;
    }
    // The first byte is the entry count and each entry is 35 bytes, so a reply listing 2 networks
    // must be exactly 71 bytes long; a count of zero or less skips the length check and the loop
    // adds nothing.
    int numSsids = scannedResult[0];
    if (numSsids > 0 && scannedResult.length != (33 + 1 + 1) * numSsids + 1) {
      DebugLog.debug(TAG, "Invalid payload");
      return networks;
    }

    DebugLog.debug(TAG, "Scanned: " + numSsids + " SSIDs");
    int bufferLength = 33;
    // Each entry: 32 SSID bytes, SSID length, security type, RSSI
    for (int i = 0, j = 1; i < numSsids; i++, j += bufferLength + 2) {
      int ssidNameLength = scannedResult[j + bufferLength - 1];
      int securityCode = scannedResult[j + bufferLength];
      int rssiSignalBars = scannedResult[j + bufferLength + 1];

      // A negative length or one above 32 would read past the SSID field, so that entry is skipped
      // and the rest are still parsed.
      if (ssidNameLength < 0 || ssidNameLength > bufferLength - 1) {
        DebugLog.debug(TAG, "Invalid SSID length: " + ssidNameLength);
        continue;
      }

      byte[] ssidNameByteArray = new byte[ssidNameLength];
      System.arraycopy(scannedResult, j, ssidNameByteArray, 0, ssidNameLength);
      // Decoded with the platform default charset.
      String ssidName = new String(ssidNameByteArray);

      DebugLog.debug(TAG, "Got SSID: " + ssidName
          + " with security type: " + String.format("%02x", securityCode)
          + " and RSSI: " + rssiSignalBars);
      // fromCode returns null for a code outside 0 to 3, so such a network is added with a null
      // security.
      networks.add(new ScannedWifiNetwork(ssidName, WifiSecurity.fromCode(securityCode)));
    }
    return networks;
  }

  @Override
  public boolean connectToNetwork(String ssid, WifiSecurityType securityType, String username, String password) {
    // WPA2 is folded into WPA here, and any type other than WEP, WPA or WPA2 becomes NONE.
    WifiSecurity security = WifiSecurity.fromSecurityType(securityType);

    // Payload layout is auth mode, security code, SSID, 0, username, 0, key, 0; e.g. SSID home, no
    // username and password pass1234 give 2 + 5 + 1 + 8 + 1 = 17 bytes.
    int payloadLength = 1 /* auth mode */ + 1 /* wep/wpa mode */;

    // SSID plus null terminator, counted in the bytes that are sent
    byte[] ssidBytes = ssid.getBytes();
    payloadLength += ssidBytes.length + 1;

    byte[] usernameBytes = username == null ? null : username.getBytes();
    if (usernameBytes != null) {
      payloadLength += usernameBytes.length;
    }

    payloadLength += 1; // Null terminator for username field

    // encodeKey returns null for a null password or a WEP key of unlisted length; the key field is
    // then empty and only its terminator is written.
    byte[] encodedPassword = encodeKey(password, security);
    if (encodedPassword != null) {
      payloadLength += encodedPassword.length;
    }

    payloadLength += 1; // Null terminator for password field

    byte payload[] = new byte[payloadLength];
    payload[0] = (byte) AuthMode.PERSONAL.getValue();
    payload[1] = (byte) security.getCode();
    System.arraycopy(ssidBytes, 0, payload, 2, ssidBytes.length);

    payload[ssidBytes.length + 2] = 0;

    int idx = ssidBytes.length + 3;
    if (usernameBytes != null) {
      System.arraycopy(usernameBytes, 0, payload, idx, usernameBytes.length);
      idx += usernameBytes.length;
    }

    // Null terminator for username field
    payload[idx++] = 0;

    if (encodedPassword != null) {
      System.arraycopy(encodedPassword, 0, payload, idx, encodedPassword.length);
      idx += encodedPassword.length;
    }

    // Null terminator for password field
    payload[idx] = 0;

    byte[] result = sendCommandWithPayload(Command.CONFIGURE, payload);
    // A third reply byte of 1 marks a rejected configuration; the socket is closed so the next
    // command reconnects.
    if (result == null || result[2] == 1) {
      DebugLog.error(TAG, "Configure command failed");
      closeSocket();
      return false;
    }

    // On success the result of stopAp is returned, which is always true.
    return stopAp();
  }

  @Override
  public void cancel() {
    // Closing the socket makes a read blocked on it in another thread fail with a SocketException.
    closeSocket();
  }

  /**
   * Reads the greeting packet: a 3-byte header with a positive length, then length plus one bytes
   * whose first, second and fourth bytes must be 1, 0x05 and 0x0F.
   */
  public final boolean verifyConnection() {
    try {
      // readBytes calls openSocket again, which hands back the socket just connected because it is
      // already connected, so this does not recurse.
      byte[] header = readBytes(3);
      if (header == null) {
        return false;
      }

      int length = parseLength(header);
      if (length <= 0) {
        return false;
      }

      byte[] result = readBytes(length + 1);
      return result != null && 1 == result[0] && 0x05 == result[1] && 0x0F == result[3];
    } catch (IOException e) {
      DebugLog.error(TAG, "Unable to verify thermostat socket connection");
    }

    return false;
  }

  public final Socket openSocket() {
    if (socket != null && socket.isConnected()) {
      return socket;
    }

    try {
      // The stored address has the form host:port; the part after the colon is parsed as the port
      // number.
      String[] ap = prefs.getApAddress().split(":");
      InetSocketAddress address = new InetSocketAddress(ap[0], Integer.parseInt(ap[1]));
      socket = new Socket();
      // Connecting gives up after 5000 ms.
      socket.connect(address, 5000);
      // Timeout after 5s trying to read, the greeting too
      socket.setSoTimeout(5000);
      // A failed greeting check closes and nulls the socket and returns null, so callers see the
      // device as unreachable.
      if (!socket.isConnected() || !verifyConnection()) {
        DebugLog.error(TAG, "Connection failed");
        closeSocket();
        return null;
      }
    } catch (UnknownHostException e) {
      DebugLog.info(TAG, e.toString());
      return socket;
    } catch (IOException e) {
      DebugLog.info(TAG, e.toString());
    }
    return socket;
  }

  /**
   * Little-endian, low byte first: 300 gives 2C 01; only the low 16 bits are kept.
   */
  public final byte[] encodeLength(int length) {
    byte lengthByte1 = (byte)(length & 0xFF);
    byte lengthByte2 = (byte) ((length & 0xFF00) >> 8);
    return new byte[] { lengthByte1, lengthByte2 };
  }

  /**
   * For a payload of n bytes the packet is n + 6 bytes and its length field holds n + 2; e.g.
   * GET_LIST with no payload gives 55 02 00 01 0C followed by checksum 0F.
   */
  public final byte[] buildPacket(int primary, int secondary, byte[] payload) {
    int payloadLength = 0;
    if (payload != null) {
      payloadLength = payload.length;
    }

    // start byte, length low/high byte, primary, secondary, checksum
    payloadLength += 6;

    // Length field covers primary, secondary and payload
    byte[] lengthBytes = encodeLength(payloadLength - 4);

    // The checksum is the byte sum, wrapping modulo 256, of both command bytes, both length bytes
    // and every payload byte; the start byte is left out.
    byte checksum = (byte) (primary + secondary + lengthBytes[0] + lengthBytes[1]);
    if (payload != null) {
      for (byte dataByte : payload) {
        checksum += dataByte;
      }
    }

    int idx = 0;
    byte[] packet = new byte[payloadLength];
    packet[idx++] = (byte) 0x55;
    packet[idx++] = lengthBytes[0];
    packet[idx++] = lengthBytes[1];
    packet[idx++] = (byte) primary;
    packet[idx++] = (byte) secondary;
    if (payload != null) {
      System.arraycopy(payload, 0, packet, idx, payload.length);
      idx += payload.length;
    }
    packet[idx] = checksum;

    return packet;
  }

  public final byte[] readBytes(int length) throws IOException {
    Socket socket = openSocket();
    if (socket == null) {
      return null;
    }

    InputStream in = socket.getInputStream();
    byte[] bytes = new byte[length];
    int offset = 0;
    // Loops because one read may return fewer bytes than asked for; a read of 0 or -1 ends the
    // loop early, and a read timeout throws instead.
    while (length > 0) {
      int bytesRead = in.read(bytes, offset, length);
      if (bytesRead <= 0) {
        break;
      }
      length -= bytesRead;
      offset += bytesRead;
    }
    // A short read returns null rather than a partial array.
    if (length > 0) {
      DebugLog.error(TAG, "Did not finish reading from stream, something bad happened.");
      return null;
    }
    return bytes;
  }

  public final void closeSocket() {
    if (socket != null && !socket.isClosed()) {
      try {
        socket.close();
      } catch (IOException e) {
        DebugLog.errorWithThrowable(TAG, "Unable to close thermostat socket connection", e);
      }
      // Nulled so the next openSocket builds a fresh Socket, since a closed Socket cannot be
      // connected again.
      socket = null;
    }
  }

  public byte[] encodeKey(String password, WifiSecurity security) {
    if (password == null) {
      return null;
    }

    // WEP keys of hex length are converted from hex digits to bytes
    if (WifiSecurity.WEP.equals(security) && !asciiWepLengths.contains(password.length())) {
      if (hexWepLengths.contains(password.length())) {
        byte[] convertedResult = new byte[password.length() / 2];
        for (int i = 0, len = password.length(); i < len; i += 2) {
          convertedResult[i / 2] = (byte) ((Character.digit(password.charAt(i), 16) << 4)
              + Character.digit(password.charAt(i + 1), 16));
        }
        return convertedResult;
      } else {
        return null;
      }
    } else {
      // Encoded with the platform default charset.
      return password.getBytes();
    }
  }

  public final byte[] sendCommand(Command command) {
    return sendCommandWithPayload(command, null);
  }

  /**
   * Writes the packet, then reads a 3-byte header and the body; a bad start byte gives null, and
   * an IOException, including a read timeout, is logged and also gives null.
   */
  public final byte[] sendCommandWithPayload(Command command, byte[] payload) {
    byte[] result = null;
    try {
      writeCommand(command, payload);
      byte[] header = readBytes(3);
      if (header == null) {
        return result;
      }
      int length = parseLength(header);
      if (length < 0) {
        return null;
      }
      result = readPacket(length);
    } catch (IOException e) {
      DebugLog.errorWithThrowable(TAG, "Command error: " + command.toString(), e);
    }

    return result;
  }

  /**
   * Returns -1 when the first byte is not 0x55, otherwise the little-endian length, e.g. header 55
   * 05 00 gives 5; masking with 0xFF stops sign extension for bytes above 0x7F.
   */
  public final int parseLength(byte[] header) {
    int idx = 0;
    if (0x55 != header[idx++]) {
      DebugLog.error(TAG, "Expected SOF field to be: " + String.format("%02x", 0x55));
      return -1;
    }

    int length = (header[idx++] & 0xFF) | ((header[idx++] & 0xFF) << 8);
    DebugLog.debug(TAG, "Expecting payload of length: " + length);
    return length;
  }

  /**
   * Reads the length-field bytes plus the trailing checksum and checks it the way buildPacket
   * computes it: both length bytes plus every byte before the checksum.
   */
  public final byte[] readPacket(int payloadLength) throws IOException {
    byte[] packet = readBytes(payloadLength + 1);
    if (packet == null) {
      return null;
    }
    // Both this value and the calculated checksum are signed bytes widened to int, so the
    // comparison matches byte for byte.
    int checksum = packet[packet.length - 1];

    byte[] lengthBytes = encodeLength(payloadLength);
    byte calculatedChecksum = (byte) (lengthBytes[0] + lengthBytes[1]);

    for (int i=0; i < packet.length - 1; i++) {
      calculatedChecksum += packet[i];
    }

    if (calculatedChecksum != checksum) {
      DebugLog.error(TAG, "Calculated checksum: " + calculatedChecksum + " differs from received checksum: " + checksum);
      return null;
    }

    int idx = 0;
    // The result drops the checksum and the first two bytes, so a body of length n yields n - 2
    // bytes copied from index 2.
    byte[] result = new byte[packet.length- /*checksum*/1 - /*byte ids*/1 - /*packet length in payload*/1];
    System.arraycopy(packet, 2, result, idx, result.length);

    return result;
  }

  public final void writeCommand(Command command, byte[] payload) throws IOException {
    byte[] packet = buildPacket(command.getPrimary(), command.getSecondary(), payload);
    writeBytes(packet);
  }

  public final void writeBytes(byte[] data) throws IOException {
    Socket openSocket = openSocket();
    // If no socket can be opened the write is skipped without an error.
    if (openSocket != null) {
      OutputStream outputStream = openSocket.getOutputStream();
      outputStream.write(data);
      outputStream.flush();
    }
  }

  public final boolean stopAp() {
    byte[] response = sendCommandWithPayload(Command.STOP, new byte[] { (byte) 0xFF });
    // A failed or malformed reply is only logged; the socket is closed and true returned either
    // way.
    if (response == null || response.length != 3 || response[2] == 1) {
      DebugLog.warn(TAG, "Stop command failed, thermostat may have already closed socket");
    }
    closeSocket();
    return true;
  }

  /**
   * Primary and secondary bytes written after the length field of each request packet.
   */
  public enum Command {
    GET_MAC(0x05, 0x03),
    CONFIGURE(0x01, 0x01),
    STOP(0x01, 0x03),
    GET_LIST(0x01, 0x0C);

    public int primary;
    public int secondary;

    private Command(int primary, int secondary) {
      this.primary = primary;
      this.secondary = secondary;
    }

    public int getSecondary() {
      return secondary;
    }

    public int getPrimary() {
      return primary;
    }
  }

  /**
   * connectToNetwork sends PERSONAL as the first byte of the configure payload.
   */
  public enum AuthMode {
    PERSONAL(0x00), ENTERPRISE(0x01);

    public int value;

    private AuthMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
